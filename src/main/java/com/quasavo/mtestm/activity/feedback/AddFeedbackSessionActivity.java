/*
 * Edits one feedback session. A new feedback collects type, subject, description and contact info.
 * A continued one shows type and subject read-only and collects only a new description. Both can
 * carry images, videos and document attachments. Widget text is copied into the view model by
 * saveInput before the back-button change check and before submission, and the view model calls
 * back into showUI, doSubmitSuccess and successMessage. Files picked or captured in other apps
 * arrive in onActivityResult, are copied or re-encoded into the cache root directory, and are
 * added to the view model; the affected row is then rebuilt from the session.
 */
package com.quasavo.mtestm.activity.feedback;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.FullScreenPhotoViewActivity;
import com.quasavo.mtestm.activity.FullScreenVideoViewActivity;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.common.MTOFeedbackSession;
import com.quasavo.mtestm.common.MTOFeedbackSessionAttachment;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.util.ImageUtil;
import com.quasavo.mtestm.util.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves both as the screen and as the AddFeedbackSessionInterface implementation that is handed
 * to its own view model through setModelView.
 */
public class AddFeedbackSessionActivity extends BaseActivity<AddFeedbackSessionInterface, AddFeedbackSessionVM> implements AddFeedbackSessionInterface {
    static final String TAG = "AddFeedbackSessionActivity";

    /**
     * Request codes that onActivityResult uses to tell the four external pickers apart, so each
     * value must stay distinct.
     */
    static final int REQUEST_TAKE_PHOTO = 1002;
    static final int REQUEST_CHOOSE_PHOTO = 1003;
    static final int REQUEST_CHOOSE_VIDEO = 1004;
    static final int REQUEST_CHOOSE_ATTACHMENT = 1005;

    @Override
    public Class<AddFeedbackSessionVM> getViewModelClass() {
        return AddFeedbackSessionVM.class;
    }

    /**
     * Each editable layout has a read-only twin, and showUI shows exactly one of each pair
     * depending on whether the feedback is new.
     */
    View mLayoutType, mLayoutTypeReadonly, mLayoutSubject, mLayoutSubjectReadonly;
    Spinner mSpinnerType;
    TextView mTVTypeReadonly;
    EditText mEditSubject;
    TextView mTVSubjectLenTip, mTVSubjectReadonly;
    EditText mEditDesc, mEditContactInfo;
    TextView mTVDescLenTip, mTVContactInfoLenTip;
    View mLayoutImagesHeader, mLayoutVideosHeader, mLayoutAttachmentsHeader, mLayoutContactInfo;
    TextView mTVImagesCount, mTVAttachmentsCount, mTVVideosCount;
    LinearLayout mLayoutImages, mLayoutAttachments, mLayoutVideos;
    Button mButtonSubmit;
    TextView mTVTipInfo;

    TextView mBtnMyFeedbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_feedback_session);

        mLayoutType = findViewById(R.id.layout_type);
        mSpinnerType = findViewById(R.id.spinner_type);
        mLayoutTypeReadonly = findViewById(R.id.layout_type_readonly);
        mTVTypeReadonly = findViewById(R.id.tv_type_readonly);

        mLayoutSubject = findViewById(R.id.layout_subject);
        mEditSubject = findViewById(R.id.edit_subject);
        mTVSubjectLenTip = findViewById(R.id.tv_subject_len_tip);
        mLayoutSubjectReadonly = findViewById(R.id.layout_subject_readonly);
        mTVSubjectReadonly = findViewById(R.id.tv_subject_readonly);

        mEditDesc = findViewById(R.id.edit_desc);
        mTVDescLenTip = findViewById(R.id.tv_desc_len_tip);

        mLayoutImagesHeader = findViewById(R.id.layout_images_header);
        mTVImagesCount = findViewById(R.id.tv_images_count);
        mLayoutImages = findViewById(R.id.layout_images);

        mLayoutVideosHeader = findViewById(R.id.layout_videos_header);
        mTVVideosCount = findViewById(R.id.tv_videos_count);
        mLayoutVideos = findViewById(R.id.layout_videos);

        mLayoutAttachmentsHeader = findViewById(R.id.layout_attachments_header);
        mTVAttachmentsCount = findViewById(R.id.tv_attachments_count);
        mLayoutAttachments = findViewById(R.id.layout_attachments);

        mLayoutContactInfo = findViewById(R.id.layout_contact_info);
        mEditContactInfo = findViewById(R.id.edit_contact_info);
        mTVContactInfoLenTip = findViewById(R.id.tv_contact_info_len_tip);

        mButtonSubmit = findViewById(R.id.btn_submit);
        mTVTipInfo = findViewById(R.id.tv_tip_info);

        String title = getString(R.string.new_feedback);
        // The title is fixed once at creation from the view model's new-or-continue flag and is
        // not refreshed when showUI runs later.
        if (!getViewModel().isNewFeedback()) {
            title = getString(R.string.continue_feedback);
        }

        ActionBar actionBar = actionBar();
        createNavigationBar(R.layout.actionbar_back_title_right,
                R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_textview,
                title);

        // The generic right-hand text view of the custom action bar is reused as the "my
        // feedbacks" link, hidden by default and shown only when the view model asks for it.
        mBtnMyFeedbacks = actionBar.getCustomView().findViewById(R.id.navigation_right_textview);
        mBtnMyFeedbacks.setText(getString(R.string.my_feedbacks));
        mBtnMyFeedbacks.setVisibility(View.GONE);
        mBtnMyFeedbacks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AddFeedbackSessionActivity.this, UserFeedbacksActivity.class);
                startActivity(intent);
            }
        });

        if (getViewModel().isShowMyFeedbacks()) {
            mBtnMyFeedbacks.setVisibility(View.VISIBLE);
        }

        // Back navigation first pushes the widget text into the view model so isModified sees
        // current input. With no change the screen closes at once; otherwise only the "yes" choice
        // of the discard dialog closes it.
        setNavigationLeftBarButton(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        saveInput();
                        if (!getViewModel().isModified()) {
                            finish();
                            return;
                        }

                        String message = getString(R.string.want_discard_changes);
                        alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                    }
                }
        );

        // The length filter blocks input past the maximum, and the watcher rewrites the counter as
        // current length over maximum; a subject of 7 characters shows "7/" followed by the limit.
        // Because setText in showUI also fires this watcher, the counter is refreshed when a saved
        // subject is loaded.
        mEditSubject.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.FEEDBACK_SUBJECT_MAXLEN)});
        mEditSubject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int len = charSequence.length();
                mTVSubjectLenTip.setText(String.format(Locale.US, "%d/%d", len, Constants.FEEDBACK_SUBJECT_MAXLEN));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same cap-and-counter pattern as the subject, applied to the description with its own
        // maximum.
        mEditDesc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.FEEDBACK_DESC_MAXLEN)});
        mEditDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int len = charSequence.length();
                mTVDescLenTip.setText(String.format(Locale.US, "%d/%d", len, Constants.FEEDBACK_DESC_MAXLEN));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same cap-and-counter pattern again, applied to the contact info field.
        mEditContactInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.FEEDBACK_CONTACTINFO_MAXLEN)});
        mEditContactInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int len = charSequence.length();
                mTVContactInfoLenTip.setText(String.format(Locale.US, "%d/%d", len, Constants.FEEDBACK_CONTACTINFO_MAXLEN));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Spinner labels come from feedback_type, while codes come from feedback_type_code.
        // Position i of one must describe index i of the other, because every lookup here indexes
        // the code array with the spinner position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.feedback_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection immediately stores the matching numeric code in the view model;
                // saveInput stores it again from the current position before any check.
                int[] typeCodes = getResources().getIntArray(R.array.feedback_type_code);
                getViewModel().setType(typeCodes[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mSpinnerType.setAdapter(adapter);

        // Every occurrence of the highlight phrase in the tip text is coloured. Each search
        // resumes at the end of the previous match, so matches never overlap, and a phrase that is
        // absent (index -1) leaves the text plain.
        String tipInfo = getString(R.string.feedback_tip_info);
        SpannableStringBuilder mainspan = new SpannableStringBuilder(tipInfo);
        String key = getString(R.string.vip_members_in_feedback_tip_info);
        int start = tipInfo.indexOf(key);
        while (start != -1) {
            int end = start + key.length();
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getAttrColor(R.attr.dark_blue));
            mainspan.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = tipInfo.indexOf(key, end);
        }
        mTVTipInfo.setText(mainspan);

        // The view model is attached only after all views are bound and listeners set, so any
        // callback such as showUI arriving from this step finds its fields ready.
        setModelView(this);

        // Submission copies the input first. It then requires a non-blank subject only for new
        // feedback, since continued feedback has a fixed subject, and a non-blank description
        // always. Trimming makes whitespace-only text count as empty. The view model's doSubmit
        // runs only after the user confirms.
        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInput();

                MTOFeedback feedback = getViewModel().getFeedback();
                if (feedback.isNewFeedback() && TextUtils.isEmpty(feedback.subject().trim())) {
                    alertMessage(getString(R.string.feedback_subject_cannot_empty));
                    return;
                }

                if (TextUtils.isEmpty(getViewModel().getFeedbackSession().description().trim())) {
                    alertMessage(getString(R.string.feedback_desc_cannot_empty));
                    return;
                }

                String message = getString(R.string.want_submit_feedback);
                alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getViewModel().doSubmit();
                    }
                });
            }
        });

    }


    /**
     * Called by the view model after a successful submit; the screen closes when the thank-you
     * dialog is acknowledged.
     */
    @Override
    public void doSubmitSuccess() {
        String message = getString(R.string.thank_for_sumbit_feedback);
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }


    /**
     * Hides the keyboard and copies widget values into the view model. Type, subject and contact
     * info are written only for new feedback, because for a continued one those editors are hidden
     * and the stored values must not be overwritten. The description is written in both cases.
     */
    private void saveInput() {
        hideKeyboard();

        MTOFeedback feedback = getViewModel().getFeedback();
        if (feedback.isNewFeedback()) {
            int[] typeCodes = getResources().getIntArray(R.array.feedback_type_code);
            getViewModel().setType(typeCodes[mSpinnerType.getSelectedItemPosition()]);
            getViewModel().setSubject(mEditSubject.getText().toString());
            getViewModel().setContactInfo(mEditContactInfo.getText().toString());
        }

        getViewModel().setDesc(mEditDesc.getText().toString());
    }

    /**
     * Rebuilds the whole form from the view model's feedback and session. It does nothing until
     * both exist, so it is safe to call before loading finishes.
     */
    @Override
    public void showUI() {
        hideKeyboard();

        final MTOFeedback feedback = getViewModel().getFeedback();
        MTOFeedbackSession feedbackSession = getViewModel().getFeedbackSession();
        if (feedback == null || feedbackSession == null) {
            return;
        }

        if (feedback.isNewFeedback()) {
            mLayoutTypeReadonly.setVisibility(View.GONE);
            mLayoutSubjectReadonly.setVisibility(View.GONE);

            mLayoutType.setVisibility(View.VISIBLE);
            int[] typeCodes = getResources().getIntArray(R.array.feedback_type_code);
            // Maps the stored type code back to its spinner position. Passing false skips the
            // selection animation, and a code not found in the array leaves the spinner where it
            // was.
            for (int i = 0; i < typeCodes.length; i++) {
                if (feedback.type() == typeCodes[i]) {
                    mSpinnerType.setSelection(i, false);
                    break;
                }
            }

            mLayoutSubject.setVisibility(View.VISIBLE);
            mEditSubject.setText(feedback.subject());
            mEditContactInfo.setText(feedback.contactInfo());
        } else {
            mLayoutType.setVisibility(View.GONE);
            mLayoutSubject.setVisibility(View.GONE);

            mLayoutTypeReadonly.setVisibility(View.VISIBLE);
            mLayoutSubjectReadonly.setVisibility(View.VISIBLE);

            // Read-only mode looks up the label at the same index as the matching code. An unknown
            // code leaves the label text unchanged.
            String[] typeCodes = getResources().getStringArray(R.array.feedback_type);
            int[] typeIntCodes = getResources().getIntArray(R.array.feedback_type_code);
            for (int i = 0; i < typeIntCodes.length; i++) {
                if (feedback.type() == typeIntCodes[i]) {
                    mTVTypeReadonly.setText(typeCodes[i]);
                    break;
                }
            }
            mTVSubjectReadonly.setText(feedback.subject());
        }

        // The description editor is filled for both new and continued feedback, and this also
        // refreshes its length counter through the watcher.
        mEditDesc.setText(feedbackSession.description());

        // The contact row is made visible only when the account is not valid, or when it has
        // neither a mobile number nor an email address. Nothing here hides it again, so otherwise
        // it keeps whatever visibility it already has.
        if (!Globals.account().isValid()
                || (
                TextUtils.isEmpty(Globals.account().mobile())
                        && TextUtils.isEmpty(Globals.account().emailAddress())
        )
        ) {
            mLayoutContactInfo.setVisibility(View.VISIBLE);
        }

        // Each row's view shows its counter, the current count against its fixed limit, for
        // example "1/3". The same limits decide whether the add tile is drawn.
        showImagesView();

        showVideosView();

        showAttachmentsView();
    }

    /**
     * Clears the image row and reinflates one tile per session image plus, if room remains, an add
     * tile. Every tile is rebuilt on each call, so indexes captured by listeners always match the
     * session order at build time.
     */
    private void showImagesView() {
        mLayoutImages.removeAllViews();

        MTOFeedbackSession feedbackSession = getViewModel().getFeedbackSession();
        mTVImagesCount.setText(String.format(Locale.US, "%d/%d", feedbackSession.getImagesCount(), Constants.FEEDBACK_IMAGES_MAXCOUNT));
        for (int i = 0; i < feedbackSession.getImagesCount(); i++) {
            MTOFeedbackSessionAttachment attachment = feedbackSession.getImage(i);

            final String filePath = attachment.localFilePath();
            View viewItem = getLayoutInflater().inflate(R.layout.user_feedback_image_load, mLayoutImages, false);
            mLayoutImages.addView(viewItem);

            ImageView imageView = viewItem.findViewById(R.id.iv_image);
            ProgressBar progressBar = viewItem.findViewById(R.id.pb_loading);
            View layoutDeleteAction = viewItem.findViewById(R.id.layout_delete_action);

            layoutDeleteAction.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // The image is loaded straight from the cached local file, so no loading spinner is
            // needed and it is hidden.
            imageView.setImageURI(Uri.fromFile(new File(filePath)));

            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AddFeedbackSessionActivity.this, FullScreenPhotoViewActivity.class);
                    intent.putExtra("ARG_PHOTO_FILE_PATH", filePath);
                    startActivity(intent);
                }
            });

            // The index is captured per tile. It stays correct because each deletion rebuilds the
            // row right away, renumbering the remaining tiles.
            final int pos = i;
            layoutDeleteAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = getString(R.string.want_delete_image);
                    alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getViewModel().deleteImage(pos);
                            showImagesView();
                        }
                    });
                }
            });
        }

        // The add tile appears only below the limit; at exactly the maximum count no add tile is
        // drawn, so no more images can be picked.
        if (feedbackSession.getImagesCount() < Constants.FEEDBACK_IMAGES_MAXCOUNT) {
            View viewItem = getLayoutInflater().inflate(R.layout.user_feedback_attachment_add, mLayoutImages, false);
            mLayoutImages.addView(viewItem);

            ImageView imagePlus = viewItem.findViewById(R.id.iv_add);

            imagePlus.setImageResource(R.mipmap.icn_add);
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startGetPhotoForAdd();
                }
            });
        }
    }

    /**
     * Per-video thumbnail and duration text, keyed by attachment id. They are written from
     * background threads, which is why the writes are synchronized on the activity.
     */
    HashMap<String, Object> mVideoFirstFrames;
    HashMap<String, String> mVideoDurations;

    private void showVideosView() {
        mLayoutVideos.removeAllViews();

        // Both maps are replaced with empty ones on every rebuild of the video row.
        mVideoFirstFrames = new HashMap<>();
        mVideoDurations = new HashMap<>();

        MTOFeedbackSession feedbackSession = getViewModel().getFeedbackSession();
        mTVVideosCount.setText(String.format(Locale.US, "%d/%d", feedbackSession.getVideosCount(), Constants.FEEDBACK_VIDEOS_MAXCOUNT));

        for (int i = 0; i < feedbackSession.getVideosCount(); i++) {
            final MTOFeedbackSessionAttachment attachment = feedbackSession.getVideo(i);

            final String filePath = attachment.localFilePath();

            View viewItem = getLayoutInflater().inflate(R.layout.user_feedback_video_load, mLayoutVideos, false);
            mLayoutVideos.addView(viewItem);

            ImageView imageView = viewItem.findViewById(R.id.iv_image);
            TextView durationTV = viewItem.findViewById(R.id.tv_duration);
            ProgressBar progressBar = viewItem.findViewById(R.id.pb_loading);
            View layoutDeleteAction = viewItem.findViewById(R.id.layout_delete_action);

            layoutDeleteAction.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // One background task per video reads duration and first frame without blocking the UI
            // thread. The duration in milliseconds is divided by 1000 with truncation, so 95,400
            // ms becomes 95 seconds before formatting. If reading fails, durationStr stays empty
            // and the thumbnail stays at the layout default.
            AsyncTask<Void, Void, Void> asyncTask = (new AsyncTask<Void, Void, Void>() {
                String durationStr = "";
                int ret = 0;
                Bitmap videoFirstFrame = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // A video without a local path gets no metadata read, and its tile later shows
                    // an empty duration.
                    if (!TextUtils.isEmpty(attachment.localFilePath())) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(attachment.localFilePath());

                            //取得视频的长度(单位为毫秒 ms)
                            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            durationStr = MTODataConverter.localizedTimerDuration((int) (Long.parseLong(time) / 1000));

                            //取得视频的第一帧
                            videoFirstFrame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);

                            // The activity itself is the lock object, so these two puts stay
                            // paired even when several video tasks finish together.
                            synchronized (AddFeedbackSessionActivity.this) {
                                mVideoFirstFrames.put(attachment.attachmentId(), videoFirstFrame);
                                mVideoDurations.put(attachment.attachmentId(), durationStr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);

                    // Runs on the UI thread. The duration label is made visible even when empty,
                    // while the thumbnail is replaced only if a frame was obtained.
                    if (videoFirstFrame != null) {
                        imageView.setImageBitmap(videoFirstFrame);
                    }
                    durationTV.setText(durationStr);
                    durationTV.setVisibility(View.VISIBLE);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            // Tapping a video tile opens the full-screen player with the cached local path.
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AddFeedbackSessionActivity.this, FullScreenVideoViewActivity.class);
                    intent.putExtra("ARG_VIDEO_FILE_PATH", filePath);
                    startActivity(intent);
                }
            });

            // Same captured-index deletion pattern as images; the row is rebuilt after the view
            // model removes the video.
            final int pos = i;
            layoutDeleteAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = getString(R.string.want_delete_video);
                    alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getViewModel().deleteVideo(pos);
                            showVideosView();
                        }
                    });
                }
            });
        }

        // The video add tile follows the same below-limit rule as images, using the video maximum.
        if (feedbackSession.getVideosCount() < Constants.FEEDBACK_VIDEOS_MAXCOUNT) {
            View viewItem = getLayoutInflater().inflate(R.layout.user_feedback_attachment_add, mLayoutVideos, false);
            mLayoutVideos.addView(viewItem);

            ImageView imagePlus = viewItem.findViewById(R.id.iv_add);

            imagePlus.setImageResource(R.mipmap.icn_add);
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startGetVideoForAdd();
                }
            });
        }
    }

    /**
     * Rebuilds the attachment row the same way as the image and video rows. Each tile shows the
     * file name and an icon chosen by lowercase extension; names with any other extension keep the
     * layout's default icon.
     */
    private void showAttachmentsView() {
        mLayoutAttachments.removeAllViews();

        MTOFeedbackSession feedbackSession = getViewModel().getFeedbackSession();
        mTVAttachmentsCount.setText(String.format(Locale.US, "%d/%d", feedbackSession.getAttachmentsCount(), Constants.FEEDBACK_ATTACHMENTS_MAXCOUNT));
        for (int i = 0; i < feedbackSession.getAttachmentsCount(); i++) {
            final MTOFeedbackSessionAttachment attachment = feedbackSession.getAttachment(i);

            String filePath = attachment.localFilePath();
            View viewItem = getLayoutInflater().inflate(R.layout.user_feedback_attachment_load, mLayoutAttachments, false);
            mLayoutAttachments.addView(viewItem);

            ImageView imageView = viewItem.findViewById(R.id.iv_file_type);
            TextView textViewFileName = viewItem.findViewById(R.id.tv_file_name);
            ProgressBar progressBar = viewItem.findViewById(R.id.pb_loading);
            View layoutDeleteAction = viewItem.findViewById(R.id.layout_delete_action);

            layoutDeleteAction.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            String fileName = attachment.fileName();
            textViewFileName.setText(fileName);

            if (fileName.toLowerCase().endsWith(".xls")
                    || fileName.toLowerCase().endsWith(".xlsx")) {
                imageView.setImageResource(R.mipmap.icn_excel_file);
            } else if (fileName.toLowerCase().endsWith(".doc")
                    || fileName.toLowerCase().endsWith(".docx")) {
                imageView.setImageResource(R.mipmap.icn_word_file);
            } else if (fileName.toLowerCase().endsWith(".zip")) {
                imageView.setImageResource(R.mipmap.icn_zip_file);
            }

            // Opening a file needs a MIME type. It is derived from the extension, and any name
            // outside the five supported extensions is silently ignored.
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String fileName = attachment.fileName();
                    String filePath = attachment.localFilePath();
                    String mimeType = null;

                    if (fileName.toLowerCase().endsWith(".xls")) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
                    } else if (fileName.toLowerCase().endsWith(".xlsx")) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");
                    } else if (fileName.toLowerCase().endsWith(".doc")) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
                    } else if (fileName.toLowerCase().endsWith(".docx")) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
                    } else if (fileName.toLowerCase().endsWith(".zip")) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
                    } else {
                        return;
                    }

                    File file = new File(filePath);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority is the package name plus ".provider", which must match the
                    // FileProvider declared for the app. The read grant lets the external viewer
                    // open the content URI.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                    intent.setDataAndType(uri, mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // resolveActivity is checked first, so a device without a matching viewer
                    // shows a message instead of throwing when the activity starts.
                    if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        String message = getString(R.string.not_found_app_to_open_file);
                        alertMessage(message);
                    }
                }
            });

            final int pos = i;
            layoutDeleteAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = getString(R.string.want_delete_attachment);
                    alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getViewModel().deleteAttachment(pos);
                            showAttachmentsView();
                        }
                    });
                }
            });
        }

        if (feedbackSession.getAttachmentsCount() < Constants.FEEDBACK_ATTACHMENTS_MAXCOUNT) {
            View viewItem = getLayoutInflater().inflate(R.layout.user_feedback_attachment_add, mLayoutAttachments, false);
            mLayoutAttachments.addView(viewItem);

            ImageView imagePlus = viewItem.findViewById(R.id.iv_add);

            imagePlus.setImageResource(R.mipmap.icn_add);
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startGetAttachmentForAdd();
                }
            });
        }

    }

    /**
     * Offers two sources in a popup anchored on the image row. The gallery choice launches a plain
     * image picker. The camera choice asks for camera permission, whose explanation text is
     * non-empty only when Globals.isMTestMCN() is true, and then launches capture.
     * refreshLastSplashAdTime is called before each external launch.
     */
    private void startGetPhotoForAdd() {
        PopupMenu popupMenu = new PopupMenu(this, mLayoutImages);
        popupMenu.getMenuInflater().inflate(R.menu.change_thumbnail_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.choose_from_photos) {
                    MTestMApplication.getInstance().refreshLastSplashAdTime();

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                } else if (menuItem.getItemId() == R.id.take_photo) {
                    MTestMApplication.getInstance().refreshLastSplashAdTime();
                    String message = "";
                    if (Globals.isMTestMCN()) {
                        message = "访问相机，以便为反馈添加图片";
                    }

                    requestPermission(message, Manifest.permission.CAMERA, true, new RequestPermissionCallBack() {
                        @Override
                        public void requestPermissionCompleted(boolean success) {
                            if (!success) {
                                return;
                            }

                            MTestMApplication.getInstance().refreshLastSplashAdTime();
                            // The capture target is a fixed file name in the cache root.
                            // onActivityResult rebuilds the same path to read it back, so both
                            // places must keep the same name.
                            File cacheRootDir = new File(Globals.getCacheRootPath());
                            File tempFile = new File(cacheRootDir, "_camera_output.jpg");

                            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", tempFile);

                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera app writes into the FileProvider URI given as
                            // EXTRA_OUTPUT, so the result intent carries no image data for this
                            // request.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                        }
                    });
                }

                // Returning true marks the menu click as handled for both items.
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Launches a picker limited to openable video content; size and copying are handled when the
     * result arrives.
     */
    private void startGetVideoForAdd() {
        String message = null;
        if (Globals.isMTestMCN()) {
            message = "";
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CHOOSE_VIDEO);
    }

    private void startGetAttachmentForAdd() {
        String message = null;
        if (Globals.isMTestMCN()) {
            message = "";
        }

        // The picker is opened for any application type, so the actual file type is checked only
        // when the result arrives.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");

        String mimeType;
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CHOOSE_ATTACHMENT);
    }

    /**
     * Closes the screen once the user dismisses the success dialog shown for a view-model message.
     */
    @Override
    public void successMessage(String message) {
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Each branch handles only RESULT_OK for its request code, so cancelled pickers change
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            // The progress indicator covers the background decoding, and onPostExecute always
            // stops it, including on the early-return paths.
            startIndicatorWithMessage();

            (new AsyncTask<Void, Integer, Void>() {
                File imageFile = null;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Bitmap fullBitmap;
                        // The content stream is opened twice because decoding consumes it; a fresh
                        // stream is needed to read the rotation degree.
                        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                            fullBitmap = BitmapFactory.decodeStream(in);
                        }
                        if (fullBitmap == null) {
                            return null;
                        }

                        int degree;
                        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                            degree = ImageUtil.readPictureDegree(in);
                        }
                        // Rotation is applied only for a positive degree, so upright pictures skip
                        // the extra bitmap copy.
                        if (degree > 0) {
                            fullBitmap = ImageUtil.rotateImage(fullBitmap, degree);
                        }

                        // The bound passed to compressImage is 700 * 1024 = 716,800; a null result
                        // aborts without adding anything.
                        Bitmap thumbNailBitmap = ImageUtil.compressImage(fullBitmap, 700 * 1024);
                        if (thumbNailBitmap == null) {
                            return null;
                        }

                        File filesDir = new File(Globals.getCacheRootPath());
                        MTOString fileName = new MTOString();
                        MTOString fileNameAbsPath = new MTOString();
                        // Fills the two MTOString out-parameters: absolute path first, bare file
                        // name second. The name uses the "feedback_img" prefix with the jpg
                        // extension inside the cache root.
                        Globals.examManager().localGetAvailableFileName(filesDir.getAbsolutePath(), "feedback_img", "jpg", fileNameAbsPath, fileName);
                        // imageFile is assigned as soon as the target file is chosen, and
                        // onPostExecute rebuilds the image row only when it is non-null.
                        FileUtil.saveBitmap(thumbNailBitmap, (imageFile = new File(fileNameAbsPath.value)));
                        LogUtil.d(TAG, "file size=" + imageFile.length());
                        getViewModel().addImage(fileName.value, fileNameAbsPath.value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);
                    stopIndicator();
                    if (imageFile != null) {
                        showImagesView();
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The captured file's existence is checked on the UI thread before the indicator
            // starts, so a capture that wrote nothing just returns.
            File cacheRootDir = new File(Globals.getCacheRootPath());
            File tempFile = new File(cacheRootDir, "_camera_output.jpg");
            if (!tempFile.exists()) {
                return;
            }

            Uri uri = Uri.fromFile(tempFile);
            if (uri == null) {
                return;
            }

            startIndicatorWithMessage();
            (new AsyncTask<Void, Integer, Void>() {
                // Camera output is processed like a gallery pick, except the rotation degree is
                // read from the file path before decoding.
                File imageFile = null;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        File cacheRootDir = new File(Globals.getCacheRootPath());
                        File tempFile = new File(cacheRootDir, "_camera_output.jpg");
                        if (!tempFile.exists()) {
                            return null;
                        }

                        Uri uri = Uri.fromFile(tempFile);

                        int degree = ImageUtil.readPictureDegree(tempFile.getAbsolutePath());
                        Bitmap fullBitmap;
                        try (InputStream in = getContentResolver().openInputStream(uri)) {
                            fullBitmap = BitmapFactory.decodeStream(in);
                        }
                        if (fullBitmap != null && degree > 0) {
                            fullBitmap = ImageUtil.rotateImage(fullBitmap, degree);
                        }
                        if (fullBitmap == null) {
                            return null;
                        }

                        Bitmap thumbNailBitmap = ImageUtil.compressImage(fullBitmap, 700 * 1024);
                        if (thumbNailBitmap == null) {
                            return null;
                        }

                        File filesDir = new File(Globals.getCacheRootPath());
                        MTOString fileName = new MTOString();
                        MTOString fileNameAbsPath = new MTOString();
                        Globals.examManager().localGetAvailableFileName(filesDir.getAbsolutePath(), "feedback_img", "jpg", fileNameAbsPath, fileName);
                        FileUtil.saveBitmap(thumbNailBitmap, (imageFile = new File(fileNameAbsPath.value)));
                        LogUtil.d(TAG, "file size=" + imageFile.length());
                        getViewModel().addImage(fileName.value, fileNameAbsPath.value);
                        // The temporary capture file is deleted only after the image has been
                        // added; an exception before that point leaves it in place.
                        tempFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);
                    stopIndicator();
                    if (imageFile != null) {
                        showImagesView();
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (requestCode == REQUEST_CHOOSE_VIDEO && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            if (data == null) {
                return;
            }

            Uri fileUri = data.getData();
            if (fileUri == null) {
                return;
            }

            long size = FileUtil.getFileSizeFromUri(this, fileUri);
            // Videos larger than 20 * 1024 * 1024 = 20,971,520 bytes are rejected before any
            // copying.
            if (size > 20 * 1024 * 1024) {
                alertMessage(getString(R.string.feedback_video_size_too_big));
                return;
            }

            File cacheDir = new File(Globals.getCacheRootPath());
            MTOString videoFileName = new MTOString();
            MTOString videoFileAbsPath = new MTOString();
            // The copy always gets a generated "feedback_video" name with the mp4 extension,
            // whatever the source container.
            Globals.examManager().localGetAvailableFileName(cacheDir.getAbsolutePath(), "feedback_video", "mp4", videoFileAbsPath, videoFileName);

            // The video joins the session only when the copy succeeds; a failed copy is reported
            // as a file-access problem.
            if (FileUtil.copyFileUriToLocal(this, fileUri, videoFileAbsPath.value)) {
                getViewModel().addVideo(videoFileName.value, videoFileAbsPath.value);
                showVideosView();
            } else {
                alertMessage(getString(R.string.no_permission_to_access_file));
            }
        } else if (requestCode == REQUEST_CHOOSE_ATTACHMENT && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            Uri fileUri = data.getData();
            if (fileUri == null) {
                return;
            }

            // The type comes from the content resolver, not the file name. A lookup that throws or
            // returns null is treated as unsupported.
            String mimeType = null;

            try {
                mimeType = getContentResolver().getType(fileUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mimeType == null) {
                alertMessage(getString(R.string.feedback_add_attachments_tip));
                return;
            }

            // Only the five document types are accepted, each matched against the type the
            // platform maps to that extension. fileType later supplies the extension when a name
            // has to be generated.
            String fileType;
            if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"))) {
                fileType = "xls";
            } else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"))) {
                fileType = "xlsx";
            } else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"))) {
                fileType = "doc";
            } else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"))) {
                fileType = "docx";
            } else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"))) {
                fileType = "zip";
            } else {
                alertMessage(getString(R.string.feedback_add_attachments_tip));
                return;
            }

            // Attachments share the same 20,971,520-byte limit as videos, but use their own
            // message.
            long size = FileUtil.getFileSizeFromUri(this, fileUri);
            if (size > 20 * 1024 * 1024) {
                alertMessage(getString(R.string.feedback_file_size_too_big));
                return;
            }

            File cacheDir = new File(Globals.getCacheRootPath());
            // The display name is reduced to its final path component, so the copy lands directly
            // in the cache directory. Empty, "." and ".." fall back to a generated "feedback_file"
            // name.
            String fileName = FileUtil.getFileNameFromUri(this, fileUri);
            if (fileName != null) {
                fileName = new File(fileName).getName();
                if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                    fileName = null;
                }
            }
            String fileAbsPath = null;
            if (fileName == null) {
                MTOString videoFileName = new MTOString();
                MTOString videoFileAbsPath = new MTOString();
                Globals.examManager().localGetAvailableFileName(cacheDir.getAbsolutePath(), "feedback_file", fileType, videoFileAbsPath, videoFileName);
                fileName = videoFileName.value;
                fileAbsPath = videoFileAbsPath.value;
            } else {
                // An existing cache file with the same name is deleted so the copy starts from an
                // empty file.
                File localFile = new File(cacheDir, fileName);
                if (localFile.exists()) {
                    localFile.delete();
                }
                fileAbsPath = localFile.getAbsolutePath();
            }

            // Like videos, an attachment is added to the session and the row rebuilt only after a
            // successful copy.
            if (FileUtil.copyFileUriToLocal(this, fileUri, fileAbsPath)) {
                getViewModel().addAttachment(fileName, fileAbsPath);
                showAttachmentsView();
            } else {
                alertMessage(getString(R.string.no_permission_to_access_file));
            }
        }
    }

}
