/*
 * Builds the answer area for a short-answer question: a text box capped at 600 characters, up to
 * three attached images, and up to ten voice recordings that may total at most 60 seconds,
 * followed by a reference answer when the correct answer may be seen. The constructor picks what
 * to show from canSeeCorrectAnswer and the manual-marking option. The two media name lists are
 * seeded from the saved answer, grown by choosedImageFile and the recorder, and shrunk by delete
 * taps. Each change rebuilds its section through updateAnswerImageLayout or
 * updateAnswerAudioLayout. fillData later sends the trimmed text to markShortAnswer and saves the
 * media names. Playback toggles on tap: the player is prepared on a background task and held in
 * mPlayer, with mPlayTask tracking the pending preparation.
 */
package com.quasavo.mtestm.questionview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.PhotoViewActivity;
import com.quasavo.mtestm.activity.editexam.AudioRecorderUtil;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswerMM;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.util.RecordingDialogUtil;
import com.quasavo.mtestm.util.TextUtil;
import com.quasavo.mtestm.view.RecordingDialog;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class QuestionShortAnswerView<T extends IQuestionView> extends BaseQuestionView<T> {
    LinearLayout mAnswerMMLayout;
    LinearLayout mAnswerTextLayout;
    EditText mEditText;

    AudioRecorderUtil mAudioRecorderUtil;
    /**
     * Shown only while the record button is held; it is dismissed on release or when the 60 second
     * total is reached.
     */
    RecordingDialog mRecordingDialog = null;
    MediaPlayer mPlayer = null;
    AsyncTask<Void, Void, MediaPlayer> mPlayTask = null;
    /**
     * Sum in milliseconds of the saved recordings' durations, recomputed on each audio rebuild and
     * read by the recorder listener to enforce the 60 second cap.
     */
    long mTotalAudioDuration = 0;

    ArrayList<String> mImageFileNames;
    ArrayList<String> mAudioFileNames;
    ArrayList<String> mVideoFileNames;
    MTOQuestionAnswerMM mAnswerMM;

    TextView mAnswerTextInfo;

    /**
     * Stays null when the question has no exam id; every check below treats null as answering not
     * allowed.
     */
    MTOQuesionMarkingOption mMarkOption = null;

    public QuestionShortAnswerView(Context context, int no, MTOQuestion question, MTOQuestionAnswerMM answerMM, final T questionView) {
        super(context, no, question, questionView);

        if(!StringUtils.isEmpty(mQuestion.examId())) {
            mMarkOption = Globals.examManager().localGetQuestionManualMarking(mQuestion.examId(), mQuestion.no());
        }

        mImageFileNames = new ArrayList<>();
        mAudioFileNames = new ArrayList<>();
        mVideoFileNames = new ArrayList<>();

        mAnswerMM = answerMM;
        if(mAnswerMM != null) {
            // Only non-empty names are kept, and a null array is skipped. Video names are never
            // seeded here.
            for(int i=0; (mAnswerMM.imageFileNames() != null) && i<mAnswerMM.imageFileNames().length; i++) {
                if(mAnswerMM.imageFileNames()[i].length() > 0) {
                    mImageFileNames.add(mAnswerMM.imageFileNames()[i]);
                }
            }

            for(int i=0; (mAnswerMM.audioFileNames() != null) && i<mAnswerMM.audioFileNames().length; i++) {
                if(mAnswerMM.audioFileNames()[i].length() > 0) {
                    mAudioFileNames.add(mAnswerMM.audioFileNames()[i]);
                }
            }
        }

        this.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParam);

        // With the correct answer hidden and answering not allowed, only a notice is shown and the
        // constructor returns early. mEditText and mAnswerMMLayout then stay null, which
        // reloadData and fillData tolerate. If the correct answer is visible but marking is null,
        // this branch is skipped, no editor is built, and only the reference answer below appears.
        if(!mQVInterface.canSeeCorrectAnswer(mNo) && (mMarkOption == null || !mMarkOption.allowAnswer())) {
            TextView textView = new TextView(this.getContext());
            textView.setTextSize(17.0f * mTextSizeRatio);
            textView.setTextColor(textColorLight());
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setText(context.getString(R.string.not_support_to_answer_question));
            textView.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
            this.addView(textView, layoutParams);

            return;
        }

        // The editor and media sections exist only in this branch, so mMarkOption is known
        // non-null for the two update methods called below.
        if(mMarkOption != null && mMarkOption.allowAnswer()) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout answerMMLayout = (LinearLayout) inflater.inflate(R.layout.layout_answer_mm, null);
            mAnswerMMLayout = answerMMLayout;

            mAnswerTextLayout = (LinearLayout) answerMMLayout.findViewById(R.id.layout_edit_answer);
            // In viewing mode the text box is hidden, and reloadData also skips loading saved text
            // there.
            if(mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                mAnswerTextLayout.setVisibility(View.GONE);
            }

            mAnswerTextInfo = (TextView) answerMMLayout.findViewById(R.id.info_answer_text);

            EditText editText = (EditText) answerMMLayout.findViewById(R.id.edit_answer);
            editText.setTextColor(textColorDark());
            editText.setTextSize(17.0f * mTextSizeRatio);
            // Text longer than 600 characters is rejected, the same 600 that the counter format
            // receives.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(600) });
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setRadius(0.0f);
            colorDrawable.setColor(Color.TRANSPARENT);
            colorDrawable.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
            colorDrawable.setStrokeDashWidth(Globals.dpToPx(1));
            // setBackground exists only from API 16, so older devices use the deprecated setter.
            if(Build.VERSION.SDK_INT < 16) {
                editText.setBackgroundDrawable(colorDrawable.getDrawable());
            } else {
                editText.setBackground(colorDrawable.getDrawable());
            }

            // When the correct answer is shown, the user's answer is displayed read-only with no
            // hint.
            if(mQVInterface.canSeeCorrectAnswer(mNo)) {
                editText.setEnabled(false);
                editText.setHint("");
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The counter is refreshed after each edit with the current length and the 600
                    // limit; for example, typing "hello" passes 5 and 600 to the format.
                    String text = s.toString();
                    int length = text.length();
                    if(mAnswerTextInfo != null) {
                        mAnswerTextInfo.setText(String.format(MTestMApplication.sContext.getString(R.string.n_words_left), length, 600));
                    }
                }
            });
            mEditText = editText;

            // Both rebuild methods read mAnswerMMLayout, so they must run after it is assigned
            // above.
            updateAnswerImageLayout();

            updateAnswerAudioLayout();

            this.addView(answerMMLayout);

            // Called after mEditText is set, so saved text can be put into the box and the counter
            // shows its length.
            reloadData();
        }

        if(!mQVInterface.canSeeCorrectAnswer(mNo)) {
            return;
        }

        // The reference header and text appear only when the question carries a non-empty answer.
        if(!TextUtil.isEmpty(mQuestion.getAnswer())) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // The header height comes from calViewHeight(40), converted from dp to pixels.
            LinearLayout.LayoutParams layoutParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40)));
            layoutParam1.bottomMargin = Globals.dpToPx(12);
            linearLayout.setLayoutParams(layoutParam1);
            linearLayout.setBackgroundColor(titleBackgroundColor());
            linearLayout.setPadding(Globals.dpToPx(10), Globals.dpToPx(5), Globals.dpToPx(10), Globals.dpToPx(5));
            this.addView(linearLayout);
            TextView textView = new TextView(this.getContext());
            textView.setTextSize(19.0f * mTextSizeRatio);
            textView.setTextColor(textColorLight());
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setText(context.getString(R.string.reference_answer));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1.0f;
            linearLayout.addView(textView, layoutParams);

            TextView ansTextView = new TextView(this.getContext());
            ansTextView.setTextSize(18.0f * mTextSizeRatio);
            ansTextView.setMinHeight(Globals.dpToPx(80));
            ansTextView.setTextColor(Globals.getColor(R.color.mt_text_dark));
            ansTextView.setGravity(Gravity.LEFT);
            ansTextView.setText(mQuestion.getAnswer());
            ansTextView.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.weight = 1.0f;
            this.addView(ansTextView, layoutParams1);
        }
    }

    @Override
    public void reloadData() {
        // Saved answers stay null in viewing mode, so the box is left untouched and the counter
        // reports 0.
        String[] fillInBlankAnswers = null;
        if(mQVInterface.answerModeType() != TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
            fillInBlankAnswers = mQVInterface.getFillInBlankAnswers(mNo, mQuestion);
        }
        int numWords = 0;
        // Only the first saved entry is used. A saved "abc" puts 3 into the counter and "abc" into
        // the box.
        if(mEditText != null && fillInBlankAnswers != null && fillInBlankAnswers.length > 0) {
            numWords = fillInBlankAnswers[0].length();
            mEditText.setText(fillInBlankAnswers[0]);
        }
        if(mAnswerTextInfo != null) {
            mAnswerTextInfo.setText(String.format(MTestMApplication.sContext.getString(R.string.n_words_left), numWords, 600));
        }
    }

    @Override
    public void fillData() {
        // Nothing is recorded in viewing or turned-in modes, or when the correct answer is shown.
        if(mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
                || mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
                || mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            return;
        }
        if(mQVInterface.canSeeCorrectAnswer(mNo)) {
            return;
        }
        // When answering is not allowed, an empty, unanswered result is still recorded for this
        // question.
        if(mMarkOption == null || !mMarkOption.allowAnswer()) {
            mQVInterface.markShortAnswer(mNo, mQuestion, "", false);
            return;
        }

        String userText = "";
        if (mEditText != null) {
            // Leading and trailing spaces are trimmed before the text is passed on.
            userText = mEditText.getText().toString().trim();
        }

        String[] imageFileNames = new String[mImageFileNames.size()];
        // isAnswered turns true only if at least one media name exists; the typed text goes to
        // markShortAnswer separately. For example, text with no files gives false, and one image
        // gives true.
        boolean isAnswered = false;
        for(int i=0; i<mImageFileNames.size(); i++) {
            imageFileNames[i] = mImageFileNames.get(i);
            isAnswered = true;
        }
        String[] audioFileNames = new String[mAudioFileNames.size()];
        for(int i=0; i<mAudioFileNames.size(); i++) {
            audioFileNames[i] = mAudioFileNames.get(i);
            isAnswered = true;
        }
        String[] videoFileNames = new String[mVideoFileNames.size()];
        for(int i=0; i<mVideoFileNames.size(); i++) {
            videoFileNames[i] = mVideoFileNames.get(i);
            isAnswered = true;
        }

        mQVInterface.markShortAnswer(mNo, mQuestion, userText, isAnswered);

        // The three name arrays are stored under the current answer id and question number. The
        // return code is only logged.
        int rc = Globals.examManager().localSaveExamQuestionAnswerMM(mQVInterface.getAnswerId(),
                mQuestion.no(),
                mQuestion.type(),
                imageFileNames,
                audioFileNames,
                videoFileNames);
        Log.d("TAG", "localSaveExamQuestionAnswerMM ret="+rc);
    }

    @Override
    public void choosedImageFile(String imageFilePath) {
        File file = new File(imageFilePath);
        long fileSize = file.length();
        // A file over 700 KB is only logged; it is still saved below.
        if(fileSize > 700*1024) {
            Log.d("TAG", "fileSize="+fileSize);
        }

        // MTOString acts as an output holder: the save call puts the stored file name into value.
        // An empty value means nothing is added, but the section is still rebuilt.
        MTOString mVar = new MTOString();
        mQVInterface.saveExamAnswerImageFile(imageFilePath, mQuestion.no(), mVar);
        if(mVar.value.length() > 0) {
            Log.d("TAG", "choosedImageFile:"+mVar.value);
            mImageFileNames.add(mVar.value);
        }

        updateAnswerImageLayout();
    }

    private void updateAnswerImageLayout() {
        // Relies on mAnswerMMLayout and mMarkOption being set, as they are in the constructor's
        // answer branch.
        LinearLayout answerMMLayout = mAnswerMMLayout;

        final View imagesLayout = answerMMLayout.findViewById(R.id.layout_images);
        final View imagesInfoText = answerMMLayout.findViewById(R.id.layout_info_images_text);

        if(mMarkOption.allowUploadImage()) {
            final View[] imageViewLayouts = new View[3];
            ImageView[] imageViews = new ImageView[3];
            View[] imageViewDeleteLayouts = new View[3];

            imageViewLayouts[0] = answerMMLayout.findViewById(R.id.layout_imageview_1);
            imageViews[0] = (ImageView) answerMMLayout.findViewById(R.id.imageview_1);
            imageViewDeleteLayouts[0] = answerMMLayout.findViewById(R.id.layout_delete_image_1);
            imageViewLayouts[1] = answerMMLayout.findViewById(R.id.layout_imageview_2);
            imageViews[1] = (ImageView) answerMMLayout.findViewById(R.id.imageview_2);
            imageViewDeleteLayouts[1] = answerMMLayout.findViewById(R.id.layout_delete_image_2);
            imageViewLayouts[2] = answerMMLayout.findViewById(R.id.layout_imageview_3);
            imageViews[2] = (ImageView) answerMMLayout.findViewById(R.id.imageview_3);
            imageViewDeleteLayouts[2] = answerMMLayout.findViewById(R.id.layout_delete_image_3);

            View addImageLayout = answerMMLayout.findViewById(R.id.layout_imageview_add);

            // All three slots are hidden first, so a slot whose image was deleted does not stay
            // visible after the rebuild.
            imageViewLayouts[0].setVisibility(View.GONE);
            imageViewLayouts[1].setVisibility(View.GONE);
            imageViewLayouts[2].setVisibility(View.GONE);

            int i;
            // At most three names are shown. Afterward, i holds the number of slots filled, from 0
            // to 3.
            for (i = 0; (i < mImageFileNames.size()) && i < 3; i++) {
                final String filePath = mQVInterface.getAnswerMMFilePath(mImageFileNames.get(i));

                final String fileName = mImageFileNames.get(i);

                File file = new File(filePath);
                Log.d("TAG", fileName + " size is " + file.length());

                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                // A slot becomes visible only if its file decodes. A file that fails to decode
                // still counts toward i and still gets listeners.
                if (bitmap != null) {
                    imageViews[i].setImageBitmap(bitmap);
                    imageViewLayouts[i].setVisibility(View.VISIBLE);
                }

                imageViewLayouts[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), PhotoViewActivity.class);
                        intent.putExtra("ARG_PHOTO_FILE_PATH", filePath);
                        getContext().startActivity(intent);
                    }
                });

                imageViewDeleteLayouts[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = (Activity) mContext;
                        final BaseActivity baseActivity = (BaseActivity) activity;

                        baseActivity.alertMessage(baseActivity.getString(R.string.really_delete_the_image),
                        baseActivity.getString(R.string.yes),
                        baseActivity.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored file is deleted first, then the first matching name
                                // is removed. break stops the loop right after the removal, so the
                                // shifted indexes are never visited.
                                Globals.examManager().localDeleteExamAnswerMMFile(mQuestion.examId(), mQVInterface.getAnswerId(), fileName);

                                for(int j=0; j<mImageFileNames.size(); j++) {
                                    if(mImageFileNames.get(j).equals(fileName)) {
                                        mImageFileNames.remove(j);
                                        updateAnswerImageLayout();
                                        break;
                                    }
                                }
                            }
                        });
                    }
                });
            }

            // Fewer than three images leaves room to add another. With 2 images, i is 2, so the
            // add button shows and the hint hides; with 0 images, both show.
            if (i < 3) {
                addImageLayout.setVisibility(View.VISIBLE);
                addImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MTestMApplication.getInstance().refreshLastSplashAdTime();

                        Intent intent = new Intent();
                        intent.setType("image/*");
                        // The picked image comes back through the activity's result callback under
                        // request code 1002, not in this view.
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        ((Activity) mContext).startActivityForResult(intent, 1002);
                    }
                });
                if (i == 0) {
                    imagesInfoText.setVisibility(View.VISIBLE);
                } else {
                    imagesInfoText.setVisibility(View.GONE);
                }
            } else {
                addImageLayout.setVisibility(View.GONE);
            }

            // When the correct answer is visible, images can be viewed but not added or deleted.
            if(mQVInterface.canSeeCorrectAnswer(mNo)) {
                imageViewDeleteLayouts[0].setVisibility(View.GONE);
                imageViewDeleteLayouts[1].setVisibility(View.GONE);
                imageViewDeleteLayouts[2].setVisibility(View.GONE);

                addImageLayout.setVisibility(View.GONE);
                imagesInfoText.setVisibility(View.GONE);
            }
        } else {
            imagesLayout.setVisibility(View.GONE);
        }
    }

    private void updateAnswerAudioLayout() {
        LinearLayout answerMMLayout = mAnswerMMLayout;

        final View audiosLayout = answerMMLayout.findViewById(R.id.layout_audios);
        final View audiosInfoText = answerMMLayout.findViewById(R.id.layout_info_audio_text);

        if(mMarkOption.allowUploadAudio()) {
            View recordActionLayout = answerMMLayout.findViewById(R.id.layout_record_action);

            LinearLayout recordLayout = (LinearLayout) answerMMLayout.findViewById(R.id.layout_records);
            // The rows are cleared first, so each rebuild lists every recording exactly once.
            recordLayout.removeAllViews();

            // The total is reset here and rebuilt from each file's duration in the loop below.
            mTotalAudioDuration = 0;
            int i;
            for (i = 0; i < mAudioFileNames.size(); i++) {
                final String filePath = mQVInterface.getAnswerMMFilePath(mAudioFileNames.get(i));
                final String fileName = mAudioFileNames.get(i);

                File file = new File(filePath);
                Log.d("TAG", fileName + " size is " + file.length());

                LayoutInflater inflater = LayoutInflater.from(mContext);
                LinearLayout recordView = (LinearLayout) inflater.inflate(R.layout.layout_answer_mm_record, null);

                View recordMainLayout = recordView.findViewById(R.id.layout_record_main);
                TextView durationText = (TextView) recordView.findViewById(R.id.layout_record_duration);

                // A temporary player is created only to read the duration and is released at once.
                // If creation fails, the duration is 0 and adds nothing to the total.
                MediaPlayer mp = MediaPlayer.create(mContext, Uri.fromFile(new File(filePath)));
                int duration = 0;
                if(mp != null) {
                    duration = mp.getDuration();
                    mTotalAudioDuration += duration;

                    mp.release();
                }
                // Locale.US keeps a decimal point: 2500 ms shows as 2.5 followed by a double-quote
                // mark.
                durationText.setText(String.format(Locale.US, "%.1f\"", duration/1000.0));

                recordMainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap toggles playback. If any player is active, even for another
                        // recording, it is stopped; otherwise this file plays. mPlayer is null
                        // while a player is still preparing, so a second tap then starts a new
                        // task instead.
                        String filePath = mQVInterface.getAnswerMMFilePath(fileName);
                        if(mPlayer != null) {
                            stopAudio();
                        } else {
                            playAudio(filePath);
                        }
                    }
                });

                View deleteActionLayout = recordView.findViewById(R.id.layout_delete_action);
                // The delete control is hidden when the correct answer is visible, but its
                // listener is still attached below.
                if(mQVInterface.canSeeCorrectAnswer(mNo)) {
                    deleteActionLayout.setVisibility(View.GONE);
                }
                deleteActionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = (Activity) mContext;
                        final BaseActivity baseActivity = (BaseActivity) activity;

                        baseActivity.alertMessage(baseActivity.getString(R.string.really_delete_the_recording),
                                baseActivity.getString(R.string.yes),
                                baseActivity.getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Globals.examManager().localDeleteExamAnswerMMFile(mQuestion.examId(), mQVInterface.getAnswerId(), fileName);

                                        // Same removal as for images: the first matching name is
                                        // removed, then the audio section is rebuilt, which
                                        // recomputes the total.
                                        for(int j=0; j<mAudioFileNames.size(); j++) {
                                            if(mAudioFileNames.get(j).equals(fileName)) {
                                                mAudioFileNames.remove(j);
                                                updateAnswerAudioLayout();
                                                break;
                                            }
                                        }
                                    }
                                });
                    }
                });

                recordLayout.addView(recordView);
            }
            answerMMLayout.requestLayout();

            {
                File cacheRootPath = new File(Globals.getCacheRootPath());
                File recordPath = new File(cacheRootPath, "record.tmp/");

                // Each rebuild creates a new recorder writing under the cache's record.tmp
                // directory, together with a new listener.
                mAudioRecorderUtil = new AudioRecorderUtil(recordPath.getAbsolutePath());
                mAudioRecorderUtil.setOnAudioStatusUpdateListener(new AudioRecorderUtil.OnAudioStatusUpdateListener() {
                    @Override
                    public void onUpdate(double volume, long duration) {
                        // all recordings of one answer together may last at most 60 seconds
                        if(mTotalAudioDuration + duration >= 60000L) {
                            if(mRecordingDialog != null) {
                                mRecordingDialog.dismiss();
                            }
                            mAudioRecorderUtil.stopRecord();
                        }
                        if(mRecordingDialog != null) {
                            mRecordingDialog.setProgress(String.format(mContext.getString(R.string.recorded_time_left), (60000L-mTotalAudioDuration-duration)/1000.0));
                        }
                    }

                    @Override
                    public void onStop(String filePath) {
                        Log.d("TAG", "AudioRecorderUtil onStop duration="+mAudioRecorderUtil.duration());
                        Log.d("TAG", "AudioRecorderUtil filePath="+filePath);
                        // Recordings shorter than one second are dropped without saving or
                        // rebuilding.
                        if(mAudioRecorderUtil.duration() < 1*1000) {
                            return;
                        }

                        MTOString mVar = new MTOString();
                        // The holder receives the stored name. An empty value is not listed, but
                        // the rebuild still runs.
                        mQVInterface.saveExamAnswerAudioFile(filePath, mQuestion.no(), mVar);
                        if(mVar.value.length() > 0) {
                            Log.d("TAG", "saveExamAnswerAudioFile:"+mVar.value);
                            mAudioFileNames.add(mVar.value);
                        }

                        updateAnswerAudioLayout();
                    }
                });
            }

            recordActionLayout.setVisibility(View.VISIBLE);
            // Recording is allowed only while fewer than ten recordings exist. The tenth disables
            // the button and hides the hint.
            if(mAudioFileNames.size() < 10) {
                recordActionLayout.setEnabled(true);
                recordActionLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("TAG", "event.getAction()=" + event.getAction());
                        switch (event.getAction()) {
                            // Press and hold: pressing dismisses any leftover dialog, opens a
                            // fresh one and starts recording. Release or cancel stops it, which
                            // leads to onStop.
                            case MotionEvent.ACTION_DOWN: {
                                if(mRecordingDialog != null) {
                                    mRecordingDialog.dismiss();
                                }
                                mRecordingDialog = RecordingDialogUtil.startWithProgress(mContext, "");

                                mAudioRecorderUtil.startRecord();
                            }
                            break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                if(mRecordingDialog != null) {
                                    mRecordingDialog.dismiss();
                                }
                                mAudioRecorderUtil.stopRecord();
                                break;
                            }
                        }
                        // Returning true consumes the press, so the matching ACTION_UP or
                        // ACTION_CANCEL reaches this listener.
                        return true;
                    }
                });
                // i equals the number of recordings here, so the hint appears only when none
                // exist.
                if (i == 0) {
                    audiosInfoText.setVisibility(View.VISIBLE);
                } else {
                    audiosInfoText.setVisibility(View.GONE);
                }
            } else {
                recordActionLayout.setEnabled(false);
                audiosInfoText.setVisibility(View.GONE);
            }

            // With the correct answer visible, existing recordings can be played but no new ones
            // recorded.
            if(mQVInterface.canSeeCorrectAnswer(mNo)) {
                recordActionLayout.setVisibility(View.GONE);

                audiosInfoText.setVisibility(View.GONE);
            }
        } else {
            audiosLayout.setVisibility(View.GONE);
        }
    }

    void stopAudio() {
        // cancel(false) does not interrupt the preparation already underway; its player is then
        // delivered to onCancelled and released there. Afterward both fields are null, so the next
        // tap plays.
        if (mPlayTask != null) {
            mPlayTask.cancel(false);
            mPlayTask = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
    /**
     * Any current player is stopped and released before the new one starts. The completion
     * listener clears mPlayer so the next tap plays again instead of stopping.
     */
    void playAudio(final String filePath) {
        // An earlier pending preparation is cancelled so that its player goes to onCancelled
        // instead of onPostExecute. Only the newest task can set mPlayer.
        if (mPlayTask != null) {
            mPlayTask.cancel(false);
        }
        AsyncTask<Void, Void, MediaPlayer> task = new AsyncTask<Void, Void, MediaPlayer>() {
            @Override
            protected MediaPlayer doInBackground(Void... params) {
                // create prepares the player synchronously, which is why it runs off the main
                // thread. It returns null when the file cannot be opened.
                MediaPlayer player = MediaPlayer.create(mContext, Uri.fromFile(new File(filePath)));
                if (player != null) {
                    Log.d("playAudio", "player is not null");
                    player.setLooping(false);
                    player.setVolume(100, 100);
                } else {
                    Log.d("playAudio", "player is null");
                }

                return player;
            }

            @Override
            protected void onCancelled(MediaPlayer player) {
                if (player != null) {
                    player.release();
                }
            }

            @Override
            protected void onPostExecute(MediaPlayer player) {
                super.onPostExecute(player);
                // The field is cleared only if it still points to this task, so a newer pending
                // task is not lost.
                if (mPlayTask == this) {
                    mPlayTask = null;
                }
                // A failed creation plays nothing and leaves any current player untouched.
                if (player == null) {
                    return;
                }
                if(mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
                mPlayer = player;
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        // The field is cleared only if it still refers to the finished player, so
                        // a newer player stays tracked.
                        if (mPlayer == mp) {
                            mPlayer = null;
                        }
                    }
                });
                mPlayer.start();
            }
        };
        mPlayTask = task;
        // The thread-pool executor lets this preparation run without waiting behind other tasks on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
