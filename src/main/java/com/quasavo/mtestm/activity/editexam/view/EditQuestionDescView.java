/*
 * Shows and edits one description block of an exam item (a question stem, option, matching
 * response, explanation, section or main material), stored as text, an image, audio or video.
 * setDesc reads the block from mItem using its kind, option number and index. It then switches the
 * visible sub-layout and rebinds every control's listener to those same coordinates; the type
 * chips write a new type back and call setDesc again to redraw. Choosing media, taking a photo,
 * editing image size or recording audio first passes the block's coordinates to
 * mQInterface.willChangeDesc, and the result is handed off through Activity results or
 * didChangeDescAudio rather than applied here. updateQuestionDesc re-reads the stored block and
 * redraws only its media. reloadData snapshots the text so that willDisappear can write back any
 * edit; willDisappear also releases the audio player.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.FullScreenVideoViewActivity;
import com.quasavo.mtestm.activity.editexam.AudioRecorderUtil;
import com.quasavo.mtestm.activity.editexam.EditPropertiesActivity;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.view.AudioPlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A compound view whose host, of type T, supplies the option numbering, permission requests, image
 * enlarging, insert and delete actions, and the willChangeDesc and didChangeDescAudio
 * notifications used around media changes.
 */
public class EditQuestionDescView<T extends IEditQuestionView> extends BaseEditQuestionView<T>
{
    static final String TAG = "EditQuestionDescView";
    
    /**
     * Kinds of block, which decide which mItem getter, type changer and updater is used.
     * DescType_Section has no dedicated branch in the type changers or updaters and falls through
     * to the same getDesc, changeDescType and updateDesc calls as DescType_Question.
     */
    public static final int DescType_Question = 0;
    public static final int DescType_Option = 1;
    public static final int DescType_Response = 2;
    public static final int DescType_Explanation = 3;
    public static final int DescType_Section = 4;
    public static final int DescType_MainDesc = 5;

    /**
     * One of the DescType_* constants, fixed at construction and used by reloadData,
     * updateQuestionDesc and willDisappear.
     */
    private int mDescType;
    /**
     * Option index passed to the option and matching accessors; the non-option kinds ignore it.
     */
    private int mOptionNo;
    /**
     * Index of this block within its list (stem, option, explanation and so on).
     */
    private int mNo;

    /**
     * Text snapshot taken by reloadData; willDisappear writes back only when the EditText differs
     * from it, and skips the write-back while this is still null.
     */
    private String mEditTextValue;
    /**
     * Requested display width and height read from the image JSON. A value of 1 or less counts as
     * unset, and the bitmap's aspect ratio then derives it.
     */
    private float mImagePropertyWidth = 0;
    private float mImagePropertyHeight = 0;
    /**
     * Type last loaded by setDesc; the type chips compare against it, so clicking the chip already
     * in use does nothing.
     */
    private int mType = MTOQuestion.MTDescType_Text;
    private TextView mTVDescLabel;
    private TextView mTVDescTypeText;
    private TextView mTVDescTypeImage;
    private TextView mTVDescTypeAudio;
    private TextView mTVDescTypeVideo;
    private View mLayoutDescText;
    private EditText mETDescText;
    private View mLayoutDescImage;
    private ImageView mIVDescImage;
    private TextView mTVChooseImage;
    private TextView mTVImageProperties;
    private LinearLayout mLayoutDescAudio;
    private RelativeLayout mLayoutAudioPlayer;
    /**
     * Created lazily for audio blocks, reused while the file path stays the same, and released and
     * nulled in willDisappear.
     */
    private AudioPlayerView mIVDescAudio = null;
    private TextView mTVChooseAudio;
    private TextView mTVRecord;
    private TextView mTVRecordingProgress;
    private LinearLayout mLayoutDescVideo;
    private RelativeLayout mLayoutVideoPlayer;
    private TextView mTVChooseVideo;
    private View mVAddDesc;
    private View mVDeleteDesc;

    /**
     * Image path last loaded, used by the image click to enlarge it; it stays null until an image
     * block has been read.
     */
    private String mImageFilePath = null;

    // recording audio
    AudioRecorderUtil mAudioRecorderUtil;

    /**
     * Only inflates and binds views and stores the block's coordinates. No data is shown and no
     * listener is set until setDesc runs through reloadData or one of the set*Desc helpers.
     */
    public EditQuestionDescView(Context context, int subOptionIndex, int descType, int optionNo, int descNo, T qInterface) {
        super(context, subOptionIndex, qInterface);
        
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as the root and attach on, the layout's children are added to this view and
        // the returned view is this itself.
        View itemView = inflater.inflate(R.layout.listitem_edit_question_desc, this);

        mTVDescLabel = (TextView)itemView.findViewById(R.id.tv_desc_label);
        mTVDescTypeText = (TextView)itemView.findViewById(R.id.tv_desc_type_text);
        mTVDescTypeImage = (TextView)itemView.findViewById(R.id.tv_desc_type_image);
        mTVDescTypeAudio = (TextView)itemView.findViewById(R.id.tv_desc_type_audio);
        mTVDescTypeVideo = (TextView)itemView.findViewById(R.id.tv_desc_type_video);
        mLayoutDescText = itemView.findViewById(R.id.layout_desc_text);
        mETDescText = (EditText)itemView.findViewById(R.id.et_desc_text);
        // While the text field has content to scroll, this stops the enclosing scroll container
        // from taking the gesture, so drags scroll the text instead of the page.
        mETDescText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_desc_text)
                {
                    // Prevent EditText can be scrolled inside of ScrollView
                    if(canVerticalScroll(mETDescText))
                    {
                        // Applied on every event, including ACTION_DOWN, so the parent stops
                        // intercepting from the start of the gesture.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Releases the parent once the finger lifts, so later gestures outside
                            // the field scroll the page again.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                // Returning false leaves normal EditText touch handling (cursor, selection, its
                // own scrolling) in place.
                return false;
            }
        });
        mLayoutDescImage = itemView.findViewById(R.id.layout_desc_image);
        mIVDescImage = (ImageView)itemView.findViewById(R.id.iv_desc_image);
        mTVChooseImage = (TextView) itemView.findViewById(R.id.tv_choose_image);
        mTVImageProperties = (TextView) itemView.findViewById(R.id.tv_image_properties);
        mLayoutDescAudio = (LinearLayout)itemView.findViewById(R.id.layout_desc_audio);
        mLayoutAudioPlayer = (RelativeLayout)itemView.findViewById(R.id.layout_audio_player);
        mTVChooseAudio = (TextView)itemView.findViewById(R.id.tv_choose_audio);
        mTVRecord = (TextView)itemView.findViewById(R.id.tv_record_audio);
        mTVRecordingProgress = (TextView)itemView.findViewById(R.id.tv_recording_progress);
        mTVRecordingProgress.setVisibility(VISIBLE);
        mLayoutDescVideo = (LinearLayout)itemView.findViewById(R.id.layout_desc_video);
        mLayoutVideoPlayer = (RelativeLayout) itemView.findViewById(R.id.layout_video_player);
        mTVChooseVideo = (TextView)itemView.findViewById(R.id.tv_choose_video);
        mVAddDesc = itemView.findViewById(R.id.iv_desc_add);
        mVDeleteDesc = itemView.findViewById(R.id.iv_desc_delete);
        
        mDescType = descType;
        mOptionNo = optionNo;
        mNo = descNo;
    }

    /**
     * Reports whether the text's laid-out height exceeds the visible area. Example: a layout 500
     * px tall in a 200 px view with 20 px top and bottom padding gives scrollRange 500 - 160 =
     * 340, and at scrollY 0 the test 0 < 339 returns true.
     */
    private boolean canVerticalScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight()
                - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        // Text that fits exactly gives a range of 0 and is treated as not scrollable.
        if (scrollRange == 0)
            return false;

        return (scrollY > 0 || scrollY < scrollRange - 1);
    }

    public int getDescType() {
        return mDescType;
    }
    public int getOptionNo() {
        return mOptionNo;
    }
    public int getNo() { return mNo; }

    @Override
    public void reloadData() {
        // Builds the option label from the host's numbering style and this option index, then
        // redraws the whole block.
        String subOptionNo = (new MTOExamUtil()).stringOfOptionNo(mQInterface.getOptionNoType(), mOptionNo);
        setDesc(mDescType, mOptionNo, subOptionNo, mNo);
        // Taken after setDesc has filled the EditText, so the baseline matches the stored text and
        // an untouched field is not saved back.
        mEditTextValue = mETDescText.getText().toString();
    }

    /**
     * Loads a block and rebuilds this view for it: sets the label, resets every type chip and
     * sub-layout to the text default, and then applies the stored type. It also reattaches every
     * listener with these arguments, replacing earlier ones; the type chips call it again after
     * changing the type.
     */
    void setDesc(final int descType, final int optionNo, final String subOptionNo, final int no) {
        // Out-parameters filled by the mItem getter; the getter's return value is treated as found
        // only when it equals 1.
        MTOInteger type = new MTOInteger();
        MTOString description = new MTOString();
        int ret = 0;
        // Set for every outcome other than a playable audio file, so an existing audio player is
        // paused when it is no longer the shown content.
        boolean needUpdateAudioPlayerView = false;
        if (descType == DescType_Option) {
            // The option and response labels insert subOptionNo into a formatted string; the other
            // kinds use fixed labels.
            mTVDescLabel.setText(String.format(Locale.US, mContext.getString(R.string.question_option_n), subOptionNo));
            ret = mItem.getOptionDesc(optionNo, no, type, description);
        } else if (descType == DescType_Response) {
            mTVDescLabel.setText(String.format(Locale.US, mContext.getString(R.string.question_response_n), subOptionNo));
            ret = mItem.getMatchingDesc(optionNo, no, type, description);
        } else if (descType == DescType_Explanation) {
            mTVDescLabel.setText(mContext.getString(R.string.explanation));
            ret = mItem.getExplanationDesc(no, type, description);
        } else if (descType == DescType_Section) {
            mTVDescLabel.setText(mContext.getString(R.string.section_description));
            ret = mItem.getDesc(no, type, description);
        } else if (descType == DescType_MainDesc) {
            mTVDescLabel.setText(mContext.getString(R.string.material_content));
            ret = mItem.getMainDesc(no, type, description);
        } else {
            mTVDescLabel.setText(mContext.getString(R.string.question_stem));
            ret = mItem.getDesc(no, type, description);
        }
        // Every chip is reset to the dark colour and only the text layout is made visible, so each
        // branch below only has to highlight its own chip and swap layouts.
        mTVDescTypeText.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
        mTVDescTypeImage.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
        mTVDescTypeAudio.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
        mTVDescTypeVideo.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
        mLayoutDescText.setVisibility(VISIBLE);
        mLayoutDescImage.setVisibility(GONE);
        mLayoutDescAudio.setVisibility(GONE);
        mLayoutDescVideo.setVisibility(GONE);
        mLayoutAudioPlayer.setVisibility(GONE);
        mLayoutVideoPlayer.setVisibility(GONE);
        mTVRecordingProgress.setVisibility(VISIBLE);

        // When the block is not found, the view keeps this default text state and mType keeps its
        // previous value.
        if (ret == 1) {
            mType = type.value;
            if (type.value == MTOQuestion.MTDescType_Text) {
                mTVDescTypeText.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.light_blue, R.color.light_blue));
                // The text branch only fills the EditText, because the text layout is already
                // visible from the reset above.
                mETDescText.setText(description.value);
                needUpdateAudioPlayerView = true;
            } else if (type.value == MTOQuestion.MTDescType_Image) {
                mTVDescTypeImage.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.light_blue, R.color.light_blue));
                mLayoutDescText.setVisibility(GONE);
                mLayoutDescImage.setVisibility(VISIBLE);
                mLayoutDescAudio.setVisibility(GONE);
                mLayoutDescVideo.setVisibility(GONE);
                // An empty description shows the placeholder image without reading any file.
                if (description.value.length() > 0) {
                    String filepath = null;
                    Bitmap bitmap = null;
                    mImagePropertyWidth = 0;
                    mImagePropertyHeight = 0;
                    try {
                        // The image description is either a JSON object with optional src, width
                        // and height, or a plain file path. Width and height are read as strings
                        // and then parsed as floats.
                        JSONObject jcon = new JSONObject(description.value);
                        if (jcon.has("src")) {
                            filepath = jcon.getString("src");
                            bitmap = BitmapFactory.decodeFile(filepath);
                            mImageFilePath = filepath;
                        }
                        if (jcon.has("width")) {
                            mImagePropertyWidth = Float.parseFloat(jcon.getString("width"));
                        }
                        if (jcon.has("height")) {
                            mImagePropertyHeight = Float.parseFloat(jcon.getString("height"));
                        }
                    } catch (JSONException e) {
                        // A string that is not valid JSON is used as the image file path itself.
                        bitmap = BitmapFactory.decodeFile(description.value);
                        mImageFilePath = description.value;
                    }
                    if (bitmap != null) {
                        mIVDescImage.setImageBitmap(bitmap);
                        // The bitmap's pixel size is used as a dp size unless properties override
                        // it.
                        float imageWidthInDP = bitmap.getWidth();
                        float imageHeightInDP = bitmap.getHeight();
                        // Both properties greater than 1 are used as given. With only one set, the
                        // other follows the bitmap ratio. Example: a 400x300 bitmap with width 150
                        // and height 0 gives a height of 150 * 300 / 400 = 112.5 dp, truncated to
                        // 112 at the conversion below.
                        if (mImagePropertyWidth > 1 && mImagePropertyHeight > 1)
                        {
                            imageWidthInDP = mImagePropertyWidth;
                            imageHeightInDP = mImagePropertyHeight;
                        }
                        else if (mImagePropertyWidth > 1 && mImagePropertyHeight <= 1)
                        {
                            imageWidthInDP = mImagePropertyWidth;
                            imageHeightInDP = (float) ((mImagePropertyWidth * 1.0) * bitmap.getHeight() / bitmap.getWidth());
                        }
                        else if (mImagePropertyWidth <= 1 && mImagePropertyHeight > 1)
                        {
                            imageHeightInDP = mImagePropertyHeight;
                            imageWidthInDP = (float)((mImagePropertyHeight * 1.0) * bitmap.getWidth() / bitmap.getHeight());
                        }
                        int imageWidth = Globals.dpToPx((int)imageWidthInDP);
                        int imageHeight = Globals.dpToPx((int)imageHeightInDP);
                        // Scales the image to fit a 200 x 80 dp box, keeping the smaller factor.
                        // Example, where dpToPx returns its input: a 400x300 image gives 80/300 =
                        // 0.267 for height and 200/400 = 0.5 for width, so 0.267 is kept and the
                        // result is 107 x 80. Images inside the box keep a factor of 1 and are
                        // never enlarged.
                        float percent = 1;
                        if (imageHeight > Globals.dpToPx(80)) {
                            percent = (float) Globals.dpToPx(80) / imageHeight;
                        }
                        if (imageWidth > Globals.dpToPx(200)) {
                            float t = (float) Globals.dpToPx(200) / imageWidth;
                            if (t < percent) {
                                percent = t;
                            }
                        }
                        // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                        // truncating.
                        imageWidth = (int) (imageWidth * percent + 0.5);
                        imageHeight = (int) (imageHeight * percent + 0.5);
                        ViewGroup.LayoutParams viewParams = mIVDescImage.getLayoutParams();
                        viewParams.width = imageWidth;
                        viewParams.height = imageHeight;
                        mIVDescImage.setLayoutParams(viewParams);
                    } else {
                        // An unreadable or missing file also falls back to the placeholder.
                        mIVDescImage.setImageResource(R.mipmap.img_select_default);
                    }
                } else {
                    mIVDescImage.setImageResource(R.mipmap.img_select_default);
                }
                needUpdateAudioPlayerView = true;
            } else if (type.value == MTOQuestion.MTDescType_Audio) {
                mTVDescTypeAudio.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.light_blue, R.color.light_blue));
                mLayoutDescText.setVisibility(GONE);
                mLayoutDescImage.setVisibility(GONE);
                mLayoutDescAudio.setVisibility(VISIBLE);
                mLayoutDescVideo.setVisibility(GONE);
                // A player is shown only for a non-empty path that FileUtil reports as existing;
                // otherwise the audio layout shows its choose and record controls with the player
                // container hidden.
                if (description.value.length() > 0 && FileUtil.existFilePath(description.value)) {
                    if (mIVDescAudio == null) {
                        mIVDescAudio = new AudioPlayerView(mContext, description.value);
                        mLayoutAudioPlayer.addView(mIVDescAudio);
                    } else if (mIVDescAudio.getFileName().compareTo(description.value) != 0) {
                        mIVDescAudio.finishOrOverPlayer();
                        mLayoutAudioPlayer.removeView(mIVDescAudio);
                        mIVDescAudio = new AudioPlayerView(mContext, description.value);
                        mLayoutAudioPlayer.addView(mIVDescAudio);
                    }
                    mIVDescAudio.setVisibility(VISIBLE);
                    mLayoutAudioPlayer.setVisibility(VISIBLE);
                    // The progress text is hidden while an existing recording can be played.
                    mTVRecordingProgress.setVisibility(GONE);
                } else {
                    needUpdateAudioPlayerView = true;
                }
            } else if (type.value == MTOQuestion.MTDescType_Video) {
                mTVDescTypeVideo.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.light_blue, R.color.light_blue));
                mLayoutDescText.setVisibility(GONE);
                mLayoutDescImage.setVisibility(GONE);
                mLayoutDescAudio.setVisibility(GONE);
                mLayoutDescVideo.setVisibility(VISIBLE);
                // The preview is built only for an existing file; otherwise the video player
                // container stays hidden from the reset.
                if (description.value.length() > 0 && FileUtil.existFilePath(description.value)) {
                    // The preview is 240 dp tall, with width wrapping its content, and centred
                    // horizontally.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Globals.dpToPx(240));
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    asyncShowVideoView(mLayoutVideoPlayer, params, description.value);
                    mLayoutVideoPlayer.setVisibility(VISIBLE);
                }
                needUpdateAudioPlayerView = true;
            } else {
                needUpdateAudioPlayerView = true;
            }
            // Pauses, but does not release, a player left over from an earlier audio state;
            // release happens in willDisappear.
            if (needUpdateAudioPlayerView && mIVDescAudio != null) {
                mIVDescAudio.pause();
            }
        }

        // The four chip handlers share one pattern: if the clicked type differs from mType, they
        // change the stored type for this kind of block and then call setDesc again to reload and
        // redraw.
        mTVDescTypeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType != MTOQuestion.MTDescType_Text) {
                    if (descType == DescType_Option) {
                        mItem.changeOptionDescType(optionNo, no, MTOQuestion.MTDescType_Text);
                    } else if (descType == DescType_Response) {
                        mItem.changeMatchingDescType(optionNo, no, MTOQuestion.MTDescType_Text);
                    } else if (descType == DescType_Explanation) {
                        mItem.changeExplanationDescType(no, MTOQuestion.MTDescType_Text);
                    } else if (descType == DescType_MainDesc) {
                        mItem.changeMainDescType(no, MTOQuestion.MTDescType_Text);
                    } else {
                        // Both question stems and section blocks reach this branch and change
                        // their type through changeDescType.
                        mItem.changeDescType(no, MTOQuestion.MTDescType_Text);
                    }
                    setDesc(descType, optionNo, subOptionNo, no);
                }
            }
        });

        mTVDescTypeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mType != MTOQuestion.MTDescType_Image) {
                    if (descType == DescType_Option) {
                        mItem.changeOptionDescType(optionNo, no, MTOQuestion.MTDescType_Image);
                    } else if (descType == DescType_Response) {
                        mItem.changeMatchingDescType(optionNo, no, MTOQuestion.MTDescType_Image);
                    } else if (descType == DescType_Explanation) {
                        mItem.changeExplanationDescType(no, MTOQuestion.MTDescType_Image);
                    } else if (descType == DescType_MainDesc) {
                        mItem.changeMainDescType(no, MTOQuestion.MTDescType_Image);
                    } else {
                        mItem.changeDescType(no, MTOQuestion.MTDescType_Image);
                    }
                    setDesc(descType, optionNo, subOptionNo, no);
                }
            }
        });

        mTVDescTypeAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mType != MTOQuestion.MTDescType_Audio) {
                    if (descType == DescType_Option) {
                        mItem.changeOptionDescType(optionNo, no, MTOQuestion.MTDescType_Audio);
                    } else if (descType == DescType_Response) {
                        mItem.changeMatchingDescType(optionNo, no, MTOQuestion.MTDescType_Audio);
                    } else if (descType == DescType_Explanation) {
                        mItem.changeExplanationDescType(no, MTOQuestion.MTDescType_Audio);
                    } else if (descType == DescType_MainDesc) {
                        mItem.changeMainDescType(no, MTOQuestion.MTDescType_Audio);
                    } else {
                        mItem.changeDescType(no, MTOQuestion.MTDescType_Audio);
                    }
                    setDesc(descType, optionNo, subOptionNo, no);
                }
            }
        });

        mTVDescTypeVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mType != MTOQuestion.MTDescType_Video) {
                    if (descType == DescType_Option) {
                        mItem.changeOptionDescType(optionNo, no, MTOQuestion.MTDescType_Video);
                    } else if (descType == DescType_Response) {
                        mItem.changeMatchingDescType(optionNo, no, MTOQuestion.MTDescType_Video);
                    } else if (descType == DescType_Explanation) {
                        mItem.changeExplanationDescType(no, MTOQuestion.MTDescType_Video);
                    } else if (descType == DescType_MainDesc) {
                        mItem.changeMainDescType(no, MTOQuestion.MTDescType_Video);
                    } else {
                        mItem.changeDescType(no, MTOQuestion.MTDescType_Video);
                    }
                    setDesc(descType, optionNo, subOptionNo, no);
                }
            }
        });

        mTVChooseImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is anchored to the image layout and offers the gallery or the camera.
                PopupMenu popup = new PopupMenu(mContext, mLayoutDescImage);
                popup.getMenuInflater().inflate(R.menu.change_thumbnail_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Called for either menu item before the branch, so the host knows which
                        // block the coming result is for.
                        mQInterface.willChangeDesc(descType, optionNo, no);

                        if( item.getItemId() == R.id.choose_from_photos) {
                            MTestMApplication.getInstance().refreshLastSplashAdTime();
                            Intent galleryIntent = new Intent();
                            galleryIntent.setType("image/*");
                            // Opens any image picker; the result arrives in the hosting Activity's
                            // onActivityResult with request code 1002.
                            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                            ((Activity) mContext).startActivityForResult(galleryIntent, 1002);
                        }
                        else if( item.getItemId() == R.id.take_photo ){
                            // Stays empty unless the Globals check passes, in which case a fixed
                            // explanation is passed to the permission request.
                            String purposeText = "";
                            if (Globals.isMTestMCN()) {
                                purposeText = "访问相机，以便为题目添加图片素材";
                            }
                            // The camera is launched only from the callback, after the host
                            // reports that the permission was granted.
                            mQInterface.requestPermission(purposeText, Manifest.permission.CAMERA, new BaseActivity.RequestPermissionCallBack() {
                                @Override
                                public void requestPermissionCompleted(boolean hasPermission) {
                                    if (hasPermission) {
                                        MTestMApplication.getInstance().refreshLastSplashAdTime();
                                        File outputDir = new File(Globals.getCacheRootPath());
                                        // Every capture writes to the same fixed file in the cache
                                        // root, replacing any earlier capture.
                                        File imageFile = new File(outputDir, "_camera_output.jpg");
                                        // The file is shared with the camera app through a content
                                        // URI whose FileProvider authority is the package name
                                        // plus ".provider".
                                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", imageFile);

                                        final Intent it = new Intent();
                                        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        it.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // With EXTRA_OUTPUT set, the camera writes the full image
                                        // to that URI, and the Activity gets request code 1001.
                                        it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        ((Activity) mContext).startActivityForResult(it, 1001);
                                    }
                                }
                            });
                        }
                        // Returning true marks the menu item as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });

        mTVImageProperties.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the property editor with the current width and height as integer
                // properties; its result returns under request code 1005.
                mQInterface.willChangeDesc(descType, optionNo, no);
                Intent pIntent = new Intent();
                pIntent.setClass(mContext, EditPropertiesActivity.class);
                ArrayList<MTOProperty> arrProperty = new ArrayList<>();
                // The float is truncated for display. Example: 150.7 is shown as "150", and an
                // unset value as "0".
                arrProperty.add(new MTOProperty("width", mContext.getString(R.string.width), "", "integer", String.valueOf((int)mImagePropertyWidth)));
                arrProperty.add(new MTOProperty("height", mContext.getString(R.string.height), "", "integer", String.valueOf((int)mImagePropertyHeight)));
                pIntent.putExtra("ARG_PROPERTIES", arrProperty);
                ((Activity) mContext).startActivityForResult(pIntent, 1005);
            }
        });

        mIVDescImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until an image path has been loaded.
                if (mImageFilePath != null) {
                    mQInterface.enlargeImage(mIVDescImage, mImageFilePath);
                }
            }
        });

        mTVChooseAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an openable audio picker after notifying the host; the result returns
                // under request code 1003.
                mQInterface.willChangeDesc(descType, optionNo, no);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((Activity) mContext).startActivityForResult(intent, 1003);
            }
        });

        // The recorder is created once and reused by later setDesc calls, always writing to the same path.
        File outputDir = new File(Globals.getCacheRootPath());
        // Recordings are always written to this fixed path in the cache root, so each new
        // recording overwrites the last.
        File outputFile= new File(outputDir,"record.tmp/");
        if (mAudioRecorderUtil == null) {
            mAudioRecorderUtil = new AudioRecorderUtil(outputFile.getAbsolutePath());
        }
        // Replaced on every setDesc call, so the callbacks act on the current views and this
        // block's coordinates.
        mAudioRecorderUtil.setOnAudioStatusUpdateListener(new AudioRecorderUtil.OnAudioStatusUpdateListener() {
            /**
             * @param db 当前分贝
             * @param time 录音时长 ms
             */
            @Override
            public void onUpdate(double db, long time) {
                mTVRecord.setText(MTestMApplication.sContext.getString(R.string.stop_recording));
                // The elapsed milliseconds are converted to whole seconds and shown against a
                // 60-second limit. Example: 12,500 ms shows as 12 of 60.
                int seconds = (int)(time / 1000);
                String sProgress = String.format(Locale.US, mContext.getString(R.string.recording_progress_n_seconds), seconds, 60);
                mTVRecordingProgress.setText(sProgress);

                // Stops the recorder automatically once 60,000 ms have elapsed, which caps a
                // recording at 60 seconds.
                if(time >= 60000) {
                    mAudioRecorderUtil.stopRecord();
                }
            }

            @Override
            public void onStop(String filePath) {
                mTVRecord.setText(MTestMApplication.sContext.getString(R.string.start_recording));
                // Shows the player container again and clears the progress text, whether or not
                // the recording is kept.
                mLayoutAudioPlayer.setVisibility(VISIBLE);
                mTVRecordingProgress.setVisibility(GONE);
                mTVRecordingProgress.setText("");

                // Only recordings whose duration() is at least 900 are passed to the host; shorter
                // ones are dropped without notice.
                if( mAudioRecorderUtil.duration() >= 900 ) {
                    File file = new File(filePath);
                    mQInterface.didChangeDescAudio(file);
                }

            }
        });

        // Uses a touch listener rather than a click listener, so the button reacts at the moment
        // of press.
        mTVRecord.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN triggers an action; each press toggles between starting and
                // stopping the recording.
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    String purposeText = "";
                    if (Globals.isMTestMCN()) {
                        purposeText = "录制音频，以便为题目添加音频素材";
                    }
                    mQInterface.requestPermission(purposeText, Manifest.permission.RECORD_AUDIO, new BaseActivity.RequestPermissionCallBack() {
                        @Override
                        public void requestPermissionCompleted(boolean hasPermission) {
                            if (hasPermission){
                                // If a recording is running, this press stops it, which triggers
                                // onStop above.
                                if( mAudioRecorderUtil.isStarted() ) {
                                    mAudioRecorderUtil.stopRecord();
                                }
                                else {
                                    mLayoutAudioPlayer.setVisibility(GONE);
                                    mTVRecordingProgress.setVisibility(VISIBLE);
                                    // The host is told which block is changing before recording
                                    // starts, just as with the pickers.
                                    mQInterface.willChangeDesc(descType, optionNo, no);
                                    mAudioRecorderUtil.startRecord();
                                }
                            }
                        }
                    });
                }
                // Consumes every touch event, so the view gets no click or long-press handling of
                // its own.
                return true;
            }
        });

        mTVChooseVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an openable video picker after notifying the host; the result returns
                // under request code 1004.
                mQInterface.willChangeDesc(descType, optionNo, no);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((Activity) mContext).startActivityForResult(intent, 1004);
            }
        });

        mVAddDesc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Insertion and deletion are left to the host, which receives this block's kind,
                // option and index.
                mQInterface.insertDescBelow(descType, optionNo, no);
            }
        });

        mVDeleteDesc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mQInterface.deleteDesc(descType, optionNo, no);
            }
        });
    }

    /**
     * The helpers without options pass option 0 and an empty label, both of which setDesc ignores
     * for those kinds.
     */
    public void setMainDesc(int no) {
        setDesc(DescType_MainDesc, 0, "", no);
    }

    public void setQuestionDesc(int desc_n) {
        setDesc(DescType_Question, 0, "", desc_n);
    }

    public void setOptionDesc(int optionNo, String subOptionNo, int desc_n) {
        setDesc(DescType_Option, optionNo, subOptionNo, desc_n);
    }

    public void setResponseDesc(int optionNo, String subOptionNo, int desc_n) {
        setDesc(DescType_Response, optionNo, subOptionNo, desc_n);
    }

    public void setExplanationDesc(int desc_n) {
        setDesc(DescType_Explanation, 0, "", desc_n);
    }

    public void setSectionDesc(int desc_n) {
        setDesc(DescType_Section, 0, "", desc_n);
    }

    /**
     * Only stores the value; nothing is redrawn until setDesc or updateQuestionDesc runs again.
     */
    public void updateQuestionDescImageWidth(float width) {
        mImagePropertyWidth = width;
    }

    public void updateQuestionDescImageHeight(float height) {
        mImagePropertyHeight = height;
    }

    /**
     * Re-reads the stored block at this view's fixed coordinates and refreshes only the image,
     * audio or video content. It leaves labels, chip colours, layout visibility and listeners as
     * they are, and a text block is not touched at all.
     */
    public void updateQuestionDesc() {
        MTOInteger type = new MTOInteger();
        MTOString desc = new MTOString();
        int ret = 0;
        if (mDescType == DescType_Option) {
            ret = mItem.getOptionDesc(mOptionNo, mNo, type, desc);
        } else if (mDescType == DescType_Response) {
            ret = mItem.getMatchingDesc(mOptionNo, mNo, type, desc);
        } else if (mDescType == DescType_Explanation) {
            ret = mItem.getExplanationDesc(mNo, type, desc);
        } else if (mDescType ==DescType_MainDesc) {
            ret = mItem.getMainDesc(mNo, type, desc);
        } else {
            ret = mItem.getDesc(mNo, type, desc);
        }

        // The image branch repeats the JSON-or-path parsing, property rules and 200 x 80 dp fit
        // described in setDesc.
        if (ret == 1) {
            if (type.value == MTOQuestion.MTDescType_Image) {
                if (desc.value.length() > 0) {
                    String filepath = null;
                    Bitmap bitmap = null;
                    mImagePropertyWidth = 0;
                    mImagePropertyHeight = 0;
                    try {
                        JSONObject jcon = new JSONObject(desc.value);
                        if (jcon.has("src")) {
                            filepath = jcon.getString("src");
                            bitmap = BitmapFactory.decodeFile(filepath);
                            mImageFilePath = filepath;
                        }
                        if (jcon.has("width")) {
                            mImagePropertyWidth = Float.parseFloat(jcon.getString("width"));
                        }
                        if (jcon.has("height")) {
                            mImagePropertyHeight = Float.parseFloat(jcon.getString("height"));
                        }
                    } catch (JSONException e) {
                        bitmap = BitmapFactory.decodeFile(desc.value);
                        mImageFilePath = desc.value;
                    }
                    FileUtil.existFilePath(mImageFilePath);
                    if (bitmap != null) {
                        mIVDescImage.setImageBitmap(bitmap);
                        float imageWidthInDP = bitmap.getWidth();
                        float imageHeightInDP = bitmap.getHeight();
                        if (mImagePropertyWidth > 1 && mImagePropertyHeight > 1)
                        {
                            imageWidthInDP = mImagePropertyWidth;
                            imageHeightInDP = mImagePropertyHeight;
                        }
                        else if (mImagePropertyWidth > 1 && mImagePropertyHeight <= 1)
                        {
                            imageWidthInDP = mImagePropertyWidth;
                            imageHeightInDP = (float)((mImagePropertyWidth * 1.0) * bitmap.getHeight() / bitmap.getWidth());
                        }
                        else if (mImagePropertyWidth <= 1 && mImagePropertyHeight > 1)
                        {
                            imageHeightInDP = mImagePropertyHeight;
                            imageWidthInDP = (float)((mImagePropertyHeight * 1.0) * bitmap.getWidth() / bitmap.getHeight());
                        }
                        int imageWidth = Globals.dpToPx((int)imageWidthInDP);
                        int imageHeight = Globals.dpToPx((int)imageHeightInDP);
                        float percent = 1;
                        if (imageHeight > Globals.dpToPx(80)) {
                            percent = (float) Globals.dpToPx(80) / imageHeight;
                        }
                        if (imageWidth > Globals.dpToPx(200)) {
                            float t = (float) Globals.dpToPx(200) / imageWidth;
                            if (t < percent) {
                                percent = t;
                            }
                        }
                        imageWidth = (int) (imageWidth * percent + 0.5);
                        imageHeight = (int) (imageHeight * percent + 0.5);
                        ViewGroup.LayoutParams viewParams = mIVDescImage.getLayoutParams();
                        viewParams.width = imageWidth;
                        viewParams.height = imageHeight;
                        mIVDescImage.setLayoutParams(viewParams);
                    } else {
                        mIVDescImage.setImageResource(R.mipmap.img_select_default);
                    }
                } else {
                    mIVDescImage.setImageResource(R.mipmap.img_select_default);
                }
            } else if (type.value == MTOQuestion.MTDescType_Audio) {
                // Reuses the player when the path is unchanged; otherwise the old player is
                // finished and replaced.
                if (mIVDescAudio == null) {
                    mIVDescAudio = new AudioPlayerView(mContext, desc.value);
                    mLayoutAudioPlayer.addView(mIVDescAudio);
                } else if (mIVDescAudio.getFileName().compareTo(desc.value) != 0) {
                    mIVDescAudio.finishOrOverPlayer();
                    mLayoutAudioPlayer.removeView(mIVDescAudio);
                    mIVDescAudio = new AudioPlayerView(mContext, desc.value);
                    mLayoutAudioPlayer.addView(mIVDescAudio);
                }
                mIVDescAudio.setVisibility(VISIBLE);
                mLayoutAudioPlayer.setVisibility(VISIBLE);
                mTVRecordingProgress.setVisibility(GONE);
            } else if (type.value == MTOQuestion.MTDescType_Video) {
                // Rebuilds the 240 dp video preview, which clears whatever the container showed
                // before.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Globals.dpToPx(240));
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                asyncShowVideoView(mLayoutVideoPlayer, params, desc.value);
                mLayoutVideoPlayer.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void willDisappear() {
        if (mIVDescAudio != null) {
            mIVDescAudio.finishOrOverPlayer();
            mIVDescAudio = null;
        }

        String curDescText = mETDescText.getText().toString();
        // Compares with the snapshot so that an unchanged field causes no write.
        if (mEditTextValue != null && mEditTextValue.compareTo(curDescText) != 0) {
            // desc text changed
            if (mDescType == DescType_Option) {
                // The edit is written with the text type through the updater for this kind of
                // block; section blocks use updateDesc.
                mItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Text, curDescText);
            } else if (mDescType == DescType_Response) {
                mItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Text, curDescText);
            } else if (mDescType == DescType_Explanation) {
                mItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Text, curDescText);
            } else if (mDescType == DescType_MainDesc){
                mItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Text, curDescText);
            } else {
                mItem.updateDesc(mNo, MTOQuestion.MTDescType_Text, curDescText);
            }
        }
    }

   /**
    * Shows a placeholder with a progress bar at once, then loads the video's duration and first
    * frame off the main thread and fills them in.
    */
   private void asyncShowVideoView(RelativeLayout containerView, RelativeLayout.LayoutParams params, String videoFilePath) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View loadView = inflater.inflate(R.layout.user_feedback_video_load, containerView, false);
        // Removes any earlier preview, so the container holds at most this loader view.
        containerView.removeAllViews();
        containerView.addView(loadView,params);

        final ImageView imageView = (ImageView) loadView.findViewById(R.id.iv_image);
        final TextView durationTV = (TextView) loadView.findViewById(R.id.tv_duration);
        ProgressBar progressLoading = (ProgressBar) loadView.findViewById(R.id.pb_loading);

        // Runs on the shared thread-pool executor, so several previews can load in parallel
        // instead of waiting on the serial default.
        new AsyncTask<Void,Void,Void>() {
            int ret = 0;
            Bitmap videoFirstFrame = null;
            String durationStr = "";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if( !TextUtils.isEmpty(videoFilePath)) {
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    try {
                        media.setDataSource(videoFilePath);
                        // The duration metadata is in milliseconds and is converted to whole
                        // seconds before formatting. Example: "125000" gives 125.
                        durationStr = MTODataConverter.localizedTimerDuration((int) (Long.parseLong(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000));
                        // OPTION_CLOSEST takes the frame nearest to time 0.
                        videoFirstFrame = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Release runs even after a failure, and its own exception is caught so
                        // the task still returns.
                        try {
                            media.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread. When loading failed, the frame is left empty and the
                // duration shows as an empty string.
                progressLoading.setVisibility(GONE);
                if (videoFirstFrame != null) {
                    imageView.setImageBitmap(videoFirstFrame);
                }
                durationTV.setText(durationStr);
                containerView.invalidate();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Tapping the preview opens the full-screen player with the file path, for any non-empty
        // path.
        imageView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                if( !TextUtils.isEmpty(videoFilePath)) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), FullScreenVideoViewActivity.class);
                    intent.putExtra("ARG_VIDEO_FILE_PATH", videoFilePath);
                    getContext().startActivity(intent);
                }
            }
        });
    }
}
