/*
 * Shows and edits a student's answer to an essay or short-answer question on an answer sheet:
 * typed text, up to three displayed images and recorded audio clips. The constructor copies the
 * stored image and audio file names into lists. createSubViews then builds either an answering
 * layout or a read-only review layout with score and reference answer, chosen by canAnswer. Images
 * are picked by the host through the callback interface and come back through
 * onChooseImageFinished, while recordings come from a hold-to-record button. fillData sends the
 * trimmed text to the question's marking and saves the current file-name lists through the answer
 * sheet manager.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.FullScreenPhotoViewActivity;
import com.quasavo.mtestm.activity.editexam.AudioRecorderUtil;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.util.RecordingDialogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.util.TextUtil;
import com.quasavo.mtestm.view.ColorDrawable;
import com.quasavo.mtestm.view.RecordingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Component view for one question item. It is built only when isAvailable holds, and it is rebuilt
 * by createSubViews whenever the answering or review status changes.
 */
public class
MTOASCShortAnswerAlAnView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T>
{

    /**
     * Snapshots of canShowScore, canShowCorrectAnswer and canAnswer taken in createSubViews;
     * isStatusChanged compares them with the live values to decide whether a rebuild is needed.
     */
    protected boolean stCanShowScore;
    protected boolean stCanShowCorrectAnswer;
    protected boolean stCanAnswer;

    /**
     * Marking option of the item, read once when the instance is initialised. isAvailable requires
     * it to be non-null, and the image and audio sections consult its upload flags.
     */
    private MTOQuesionMarkingOption markOption = item().answerMMOption();

    // text, image
    LinearLayout                    mAnswerTextLayout;
    /**
     * Counter label under the text box, refreshed by the text watcher and by setAnswers.
     */
    TextView                        mAnswerTextInfo;
    EditText                        mEditText;
    /**
     * Stored names (not full paths) of attached media for this item; full paths are resolved
     * through asManager.getAnswerMMFilePath. These lists are created only when isAvailable is
     * true.
     */
    ArrayList<String>               mImageFileNames;
    ArrayList<String>               mAudioFileNames;
    ArrayList<String>               mVideoFileNames;
    // audio
    AudioRecorderUtil               mAudioRecorderUtil;
    /**
     * Sum in milliseconds of the durations of the listed recordings, recomputed by each
     * updateAnswerAudioLayout call and checked against the recording limit while recording.
     */
    long                            mTotalAudioDuration;
    // component
    LinearLayout                    mAnswerMMLayout;
    /**
     * Host callback used when the user taps the add-image slot; the chosen file is expected back
     * through onChooseImageFinished.
     */
    private MTOASCShortAnswerAlAnViewInterface ascShortAnswerAlAnViewInterface;

    public
    interface MTOASCShortAnswerAlAnViewInterface{
        /**
         * Receives this view so the host can call onChooseImageFinished on the same instance after
         * the user picks an image.
         */
        void ascShortAnswerAlAnViewChooseImage(MTOASCShortAnswerAlAnView view);
    }

    /**
     * The callback is stored before the availability check, so it is set even on an unavailable
     * view, which stays empty and has no file lists.
     */
    public MTOASCShortAnswerAlAnView(Context context, MTOAnswerSheetManager answerSheetManager, MTOBaseASItemIndexPath type, T asComponent, MTOASCShortAnswerAlAnViewInterface componentViewInterface)
    {
        super(context, answerSheetManager, type, asComponent);
        ascShortAnswerAlAnViewInterface = componentViewInterface;
        if (isAvailable()) {
            //load mm
            mImageFileNames = new ArrayList<String>();
            mAudioFileNames = new ArrayList<String>();
            mVideoFileNames = new ArrayList<String>();
            if (item().answerMM() != null) {
                // The null check sits in the loop condition, so a missing array skips the loop;
                // empty names are dropped, so an array like {"a.jpg", ""} yields one entry.
                for (int i = 0; item().answerMM().imageFileNames() != null && i < item().answerMM().imageFileNames().length; i++) {
                    if (item().answerMM().imageFileNames()[i].length() > 0) {
                        mImageFileNames.add(item().answerMM().imageFileNames()[i]);
                    }
                }
                for (int i = 0; item().answerMM().audioFileNames() != null && i < item().answerMM().audioFileNames().length; i++) {
                    if (item().answerMM().audioFileNames()[i].length() > 0) {
                        mAudioFileNames.add(item().answerMM().audioFileNames()[i]);
                    }
                }
            }
            //ui
            createSubViews();
        }
    }

    /**
     * True only for an answer-sheet item of question type whose question is essay or short answer
     * and whose marking option allows answers; a null item, question or option gives false.
     */
    @Override
    public boolean isAvailable() {
        MTOBaseASItem asitem = item();
        if(null == asitem){
            return false;
        }
        MTOQuestion question = question();
        if(null == question){
            return false;
        }
        if(asitem.type() == MTOAnswerSheetManager.MTBaseASItemType_Question &&
                (question.type() == MTOQuestion.MTQuestionType_Essay || question.type() == MTOQuestion.MTQuestionType_ShortAnswer)){
            if(null!=markOption && markOption.allowAnswer()){
                return true;
            }
        }
        return false;
    }

    /**
     * Any difference between the snapshot and a current flag, for example canAnswer turning false
     * after submission, reports a change so the caller can rebuild this view.
     */
    @Override
    public boolean isStatusChanged() {
        return this.stCanShowCorrectAnswer != canShowCorrectAnswer() || this.stCanAnswer != canAnswer() || this.stCanShowScore != canShowScore();
    }

    /**
     * Does nothing unless the view is available and still answerable, so the review layout never
     * overwrites the stored answer.
     */
    @Override
    public void fillData() {
        if(!isAvailable()){
            return;
        }
        if(!canAnswer()){
            return;
        }
        // Marks the answer as having media when any of the three lists is non-empty, even if the
        // text is blank.
        boolean bMM = (mImageFileNames.size()>0 || mAudioFileNames.size()>0 || mVideoFileNames.size()>0);
        String answer = mEditText!=null?mEditText.getText().toString().trim():"";
        // Text is trimmed before marking, and an uncreated text box counts as an empty answer.
        question().markShortAnswer(answer, item().answer(), bMM);
        // save image / audio file name
        String[] imageArray = new String[mImageFileNames.size()];
        String[] audioArray = new String[mAudioFileNames.size()];

        // The zero-length arrays only set the element type; toArray fills the correctly sized
        // arrays with the list contents.
        asManager.saveQuestionAnswerMM(asIndexPath, mImageFileNames.toArray(imageArray), mAudioFileNames.toArray(audioArray));
    }

    /**
     * Rebuilds everything from scratch. The answering branch shows the editable text, images and
     * recordings and then loads the stored text. The review branch shows either a hidden-answer
     * notice or the read-only media, an optional score box and the reference answer.
     */
    @Override
    public void createSubViews() {
        // Clearing first lets this method be called again for a status change without stacking
        // duplicate children.
        this.removeAllViews();
        if(!isAvailable()){
            return;
        }

        // The snapshot is taken before the availability-dependent layout is built, so
        // isStatusChanged compares against the state this layout reflects.
        stCanShowCorrectAnswer = canShowCorrectAnswer();
        stCanAnswer = canAnswer();
        stCanShowScore = canShowScore();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams layoutParams = null;

        // The answering branch ends with reloadData so the box shows the stored text;
        // recreateSubViews later overrides that with the text typed before the rebuild.
        if(this.canAnswer() ) {
            if (!markOption.allowAnswer()) {
                //不允许回答，提示图文均不允许
                TextView textView = new TextView(getContext());
                textView.setTextSize((float) (17 * mFontSizeRatio));
                textView.setTextColor(textColorLight());
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setText(mContext.getString(R.string.not_support_to_answer_question));
                textView.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                this.addView(textView, layoutParams);
                return;
            }
            //有图片或有音频
            createAnswerTextView();
            // The image and audio helpers both read mAnswerMMLayout, so createAnswerTextView must
            // run first to inflate it.
            updateAnswerImageLayout();
            updateAnswerAudioLayout();
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.addView(mAnswerMMLayout, layoutParams);

            // setAnswers runs after inflation; before this point mEditText and mAnswerTextInfo
            // would still point at the previous layout or be null.
            reloadData();
        }else {
            // When the correct answer is hidden, only a notice is shown and the student's own
            // media and text are not rendered.
            if(this.isCorrectAnswerHidden()) {
                TextView textView = new TextView(getContext());
                textView.setTextSize((float) (17 * mFontSizeRatio));
                textView.setTextColor(textColorLight());
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setText(mContext.getString(R.string.correct_answer_hidden));
                textView.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.addView(textView, layoutParams);
                return;
            }
            //有图片或有音频
            createAnswerTextView();
            // Same media sections as when answering, but canAnswer is false here, so the helpers
            // hide the delete, add and record controls and the text box is disabled.
            updateAnswerImageLayout();
            updateAnswerAudioLayout();
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.addView(mAnswerMMLayout, layoutParams);

            // The score box appears only when the question has a positive full score and a stored
            // answer exists; a zero-point question shows no score.
            if(this.canShowScore()){
                //分数
                MTOQuestion question = this.question();
                float score = question.getScore();
                MTOQuestionAnswer answer = this.item().answer();
                if (null != question && null != answer && score > 0) {
                    LinearLayout scoreLayout = new LinearLayout(this.getContext());
                    scoreLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams layoutParamsHI = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsHI.topMargin = Globals.dpToPx(5);
                    layoutParamsHI.leftMargin = Globals.dpToPx(10);
                    layoutParamsHI.rightMargin = Globals.dpToPx(10);
                    this.addView(scoreLayout, layoutParamsHI);
                    scoreLayout.setPadding(Globals.dpToPx(5), Globals.dpToPx(10), Globals.dpToPx(5), Globals.dpToPx(10));
                    scoreLayout.setBackgroundColor(tintBackgroundColor());
                    //分数
                    String studentScore = StringUtil.scoreToString(answer.getScore());
                    // The resource string is formatted with the student's score and the question
                    // total, both rendered by StringUtil.scoreToString, using Locale.US.
                    String scoreString = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.your_score_is), studentScore, StringUtil.scoreToString(score));
                    TextView textView = new TextView(this.getContext());
                    textView.setTextSize((float) (16 * mFontSizeRatio));
                    textView.setTextColor(textColorLight());
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    textView.setText(scoreString);
                    // indexOf finds the first occurrence of the student's score text inside the
                    // formatted sentence so that span alone can be enlarged and coloured.
                    int pos = scoreString.indexOf(studentScore);
                    // A position of -1 (not found) or 0 (at the very start) leaves the plain,
                    // unstyled text in place.
                    if (pos > 0) {
                        Spannable span = new SpannableString(scoreString);
                        span.setSpan(
                                new AbsoluteSizeSpan((int) (Globals.dpToPx(19) * mFontSizeRatio)),
                                pos, pos + studentScore.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(answerCorrectColor()), pos, pos + studentScore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(span);
                    }
                    LinearLayout.LayoutParams layoutParamsHInner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsHInner.topMargin = Globals.dpToPx(0);
                    scoreLayout.addView(textView, layoutParamsHInner);
                }
            }//end of showing score

            // Loads the stored text into the disabled box so the reviewed answer is visible.
            this.reloadData();
            //参考答案
            if(!TextUtil.isEmpty(question().getAnswer())) {
                // Reference-answer block, built only when the question has a non-empty answer
                // text: a heading line followed by the answer itself on a tinted background.
                LinearLayout basicInfoLayout = new LinearLayout(this.getContext());
                basicInfoLayout.setOrientation(LinearLayout.VERTICAL);
                basicInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                basicInfoLayout.setBackgroundColor(tintBackgroundColor());
                LinearLayout.LayoutParams layoutParamsHInner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsHInner.topMargin = Globals.dpToPx(5);
                layoutParamsHInner.leftMargin = Globals.dpToPx(10);
                layoutParamsHInner.rightMargin = Globals.dpToPx(10);
                this.addView(basicInfoLayout, layoutParamsHInner);
                basicInfoLayout.setPadding(Globals.dpToPx(5),Globals.dpToPx(5),Globals.dpToPx(5),Globals.dpToPx(5));
                //参考答案
                {
                    TextView textView = new TextView(this.getContext());
                    textView.setTextSize((float)(17 * mFontSizeRatio));
                    textView.setTextColor(textColorDark());
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    textView.setText(mContext.getString(R.string.reference_answer));
                    LinearLayout.LayoutParams layoutParamsHInner1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    basicInfoLayout.addView(textView, layoutParamsHInner1);
                }
                //具体答案
                {
                    TextView textView = new TextView(this.getContext());
                    textView.setTextSize((float)(17 * mFontSizeRatio));
                    textView.setTextColor(Globals.getColor(R.color.mt_text_dark));
                    textView.setGravity(Gravity.LEFT);
                    textView.setText(mQuestion.getAnswer());
                    LinearLayout.LayoutParams layoutParamsHInner1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    basicInfoLayout.addView(textView, layoutParamsHInner1);
                }
            }
        }
    }

    /**
     * Inflates the shared media layout and prepares the text box; the other helpers look up their
     * views inside the layout assigned here, so it must be the first call of each build.
     */
    protected void createAnswerTextView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; createSubViews attaches it later with its own layout
        // parameters.
        LinearLayout answerMMLayout = (LinearLayout) inflater.inflate(R.layout.layout_answer_mm, null);
        mAnswerMMLayout = answerMMLayout;

        //text
        mAnswerTextLayout = (LinearLayout) answerMMLayout.findViewById(R.id.layout_edit_answer);
        mAnswerTextInfo = (TextView) answerMMLayout.findViewById(R.id.info_answer_text);

        //setting
        EditText editText = (EditText) answerMMLayout.findViewById(R.id.edit_answer);
        editText.setTextColor(textColorDark());
        editText.setTextSize((float) (17 * mFontSizeRatio));
        // Caps the typed text at Constants.MAX_ANSWER_TEXT characters, so setText or pasting
        // longer input is cut to that length.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.MAX_ANSWER_TEXT)});
        //background
        ColorDrawable bg = new ColorDrawable();
        bg.setRadius(0);
        bg.setColor(0);
        bg.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
        bg.setStrokeDashWidth(Globals.dpToPx(1));
        editText.setBackground(bg.getDrawable());

        // In review mode the box is disabled and its hint cleared, so an empty answer shows as
        // blank rather than as a prompt.
        if(!canAnswer()) {
            editText.setEnabled(false);
            editText.setHint("");
        }
        // add textwatcher
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Counts characters of the untrimmed text, including spaces, and shows that count
                // next to the maximum; for example 12 typed characters show 12 with
                // MAX_ANSWER_TEXT.
                int count = editable.toString().length();
                if(mAnswerTextInfo!=null) {
                    mAnswerTextInfo.setText(String.format(MTestMApplication.sContext.getString(R.string.n_words_left), count, Constants.MAX_ANSWER_TEXT));
                }
            }
        });
        mEditText = editText;
    }

    /**
     * Redraws the three fixed image slots from mImageFileNames and wires their view, delete and
     * add actions. It is re-run after every add or delete so the slots always mirror the list.
     */
    private void updateAnswerImageLayout() {
        LinearLayout answerMMLayout = mAnswerMMLayout;
        View imagesLayout = answerMMLayout.findViewById(R.id.layout_images);
        View imagesInfoLayout = answerMMLayout.findViewById(R.id.layout_info_images_text);
        if(markOption.allowUploadImage()) {
            // The layout holds exactly three slots, so the arrays are indexed 0 to 2 in step with
            // the list.
            View[] imageViewLayouts = new View[3];
            ImageView[] imageViews = new ImageView[3];
            View[] deleteLayouts = new View[3];
            imageViewLayouts[0] = answerMMLayout.findViewById(R.id.layout_imageview_1);
            imageViews[0] = (ImageView) answerMMLayout.findViewById(R.id.imageview_1);
            deleteLayouts[0] = answerMMLayout.findViewById(R.id.layout_delete_image_1);

            imageViewLayouts[1] = answerMMLayout.findViewById(R.id.layout_imageview_2);
            imageViews[1] = (ImageView) answerMMLayout.findViewById(R.id.imageview_2);
            deleteLayouts[1] = answerMMLayout.findViewById(R.id.layout_delete_image_2);

            imageViewLayouts[2] = answerMMLayout.findViewById(R.id.layout_imageview_3);
            imageViews[2] = (ImageView) answerMMLayout.findViewById(R.id.imageview_3);
            deleteLayouts[2] = answerMMLayout.findViewById(R.id.layout_delete_image_3);

            View addImageView = answerMMLayout.findViewById(R.id.layout_imageview_add);

            // All slots start hidden, so a slot left over from a longer list disappears when an
            // image is deleted.
            imageViewLayouts[0].setVisibility(View.GONE);
            imageViewLayouts[1].setVisibility(View.GONE);
            imageViewLayouts[2].setVisibility(View.GONE);

            int imageCount = 0;
            // Only the first three names are drawn. imageCount rises even when decoding fails, so
            // an unreadable file still takes up a slot and counts toward the limit while staying
            // hidden.
            for (int i = 0; i < mImageFileNames.size() && i < 3; i++) {
                imageCount++;

                final String filePath = asManager.getAnswerMMFilePath(asIndexPath, mImageFileNames.get(i));
                final String fileName = mImageFileNames.get(i);

                long size = new File(filePath).length();

                // Decodes the full file on the UI thread; a null bitmap leaves the slot hidden.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    imageViews[i].setImageBitmap(bitmap);
                    imageViewLayouts[i].setVisibility(View.VISIBLE);
                }

                // Tapping a slot opens the full-screen viewer, passing the resolved path under the
                // key ARG_PHOTO_FILE_PATH.
                imageViewLayouts[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(MTOASCShortAnswerAlAnView.this.getContext(), FullScreenPhotoViewActivity.class);
                        intent.putExtra("ARG_PHOTO_FILE_PATH", filePath);
                        MTOASCShortAnswerAlAnView.this.getContext().startActivity(intent);
                    }
                });

                // Delete asks for confirmation through the hosting BaseActivity, so mContext must
                // be a BaseActivity for this cast to succeed.
                deleteLayouts[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final BaseActivity activity = (BaseActivity)mContext;
                        activity.alertMessage(activity.getString(R.string.really_delete_the_image), activity.getString(R.string.yes), activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The file is deleted through the manager first. Then the first
                                // list entry with the same name is removed and the slots are
                                // redrawn. If no entry matches, the list and the layout are left
                                // as they are.
                                asManager.deleteAnswerMMFile(asIndexPath, fileName);
                                for (int j = 0; j < mImageFileNames.size(); j++) {
                                    if (mImageFileNames.get(j).equals(fileName)) {
                                        mImageFileNames.remove(j);
                                        updateAnswerImageLayout();
                                        break;
                                    }
                                }
                            }
                        });
                    }   //onClick
                });

            }//for

            // The add slot is offered only below three images. For example, with two images it is
            // visible and the empty-state hint is hidden; with none, both the add slot and the
            // hint show.
            if (imageCount < 3) {
                addImageView.setVisibility(View.VISIBLE);
                addImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ascShortAnswerAlAnViewInterface.ascShortAnswerAlAnViewChooseImage(MTOASCShortAnswerAlAnView.this);
                    }
                });
                // The empty-state hint shows only when no image is attached.
                if (imageCount == 0)
                    imagesInfoLayout.setVisibility(View.VISIBLE);
                else
                    imagesInfoLayout.setVisibility(View.GONE);
            } else {
                addImageView.setVisibility(View.GONE);
            }

            // Applied last, so in review mode it overrides the visibility set above and hides
            // every editing control even when fewer than three images exist.
            if (!canAnswer()) {
                deleteLayouts[0].setVisibility(View.GONE);
                deleteLayouts[1].setVisibility(View.GONE);
                deleteLayouts[2].setVisibility(View.GONE);
                addImageView.setVisibility(View.GONE);
                imagesInfoLayout.setVisibility(View.GONE);
            }
        }else{
            // When the marking option disallows image upload, the whole image section is hidden,
            // including any stored images.
            imagesLayout.setVisibility(View.GONE);
        }
    }
    // called when successfully choosen an image
    public void onChooseImageFinished(String path) {
        // On a zero result the manager reports the stored file name through names.value, which is
        // appended and drawn; any other result leaves the list unchanged.
        MTOString names = new MTOString();
        // The image call passes 1 and the recording callback passes 2 to the same save method;
        // only a zero return is treated as success.
        if(asManager.saveAnswerMMFile(asIndexPath, path, 1, names) == 0)
        {
            mImageFileNames.add(names.value);
            updateAnswerImageLayout();
        }
    }

    /**
     * Rebuilds the recording list from mAudioFileNames, recomputes the total duration and sets up
     * a new recorder and record button. It is re-run after each save or delete so the rows and the
     * total stay in sync.
     */
    private void updateAnswerAudioLayout() {
        LinearLayout answerMMLayout = mAnswerMMLayout;
        View audiosLayout = answerMMLayout.findViewById(R.id.layout_audios);
        View audiosInfoLayout = answerMMLayout.findViewById(R.id.layout_info_audio_text);
        if(markOption.allowUploadAudio()) {
            View recordLayout = answerMMLayout.findViewById(R.id.layout_record_action);
            LinearLayout recordsLayout = (LinearLayout) answerMMLayout.findViewById(R.id.layout_records);
            // Rows are added dynamically, unlike the fixed image slots, so old rows are removed
            // before the list is rebuilt.
            recordsLayout.removeAllViews();
            // Reset before summing, otherwise each refresh would add the same clips again and end
            // recording too early.
            mTotalAudioDuration = 0;
            int recordCount = 0;
            for (int i = 0; i < mAudioFileNames.size(); i++) {
                recordCount++;

                final String filePath = asManager.getAnswerMMFilePath(asIndexPath, mAudioFileNames.get(i));
                final String fileName = mAudioFileNames.get(i);

                long size = new File(filePath).length();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout recordLayoutItem = (LinearLayout) inflater.inflate(R.layout.layout_answer_mm_record, null);
                View recordLayoutMain = recordLayoutItem.findViewById(R.id.layout_record_main);
                TextView textViewDuration = (TextView) recordLayoutItem.findViewById(R.id.layout_record_duration);

                int duration = 0;
                // Opens each file with MediaPlayer only to read its length in milliseconds and
                // then releases it; a file that cannot be opened counts as zero.
                MediaPlayer p = MediaPlayer.create(mContext, Uri.fromFile(new File(filePath)));
                if (p != null) {
                    duration = p.getDuration();
                    mTotalAudioDuration += duration;
                    p.release();
                }
                // Shown in seconds with one decimal and a trailing double quote, for example 3450
                // ms as 3.5".
                textViewDuration.setText(String.format(Locale.US, "%.1f\"", (double)duration / 1000.0));

                // Tapping any row acts as a toggle: if a clip is playing it stops, otherwise this
                // row's file starts. So tapping a second row while one plays only stops the first.
                recordLayoutMain.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String playFilePath = asManager.getAnswerMMFilePath(asIndexPath, fileName);
                        if(mPlayer != null)
                            stopAudio();
                        else
                            playAudio(playFilePath);
                    }
                });

                View deleteView = recordLayoutItem.findViewById(R.id.layout_delete_action);
                if (!canAnswer()) {
                    deleteView.setVisibility(View.GONE);
                }

                // The listener is attached even when the delete control is hidden for review mode;
                // a hidden view receives no taps.
                deleteView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final BaseActivity activity = (BaseActivity)mContext;
                        activity.alertMessage(activity.getString(R.string.really_delete_the_recording), activity.getString(R.string.yes), activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Same pattern as image delete: the manager deletes the file, then
                                // the first matching name is removed and the section is rebuilt,
                                // which also recomputes mTotalAudioDuration.
                                asManager.deleteAnswerMMFile(asIndexPath, fileName);
                                for (int j = 0; j < mAudioFileNames.size(); j++) {
                                    if (mAudioFileNames.get(j).equals(fileName)) {
                                        mAudioFileNames.remove(j);
                                        updateAnswerAudioLayout();
                                        break;
                                    }
                                }
                            }
                        });
                    }   //onClick
                });

                recordsLayout.addView(recordLayoutItem);
            }//for

            // Asks for a new layout pass because rows were added to or removed from an already
            // attached view.
            mAnswerMMLayout.requestLayout();


            // init the audio recorder
            File cacheDir = new File(Globals.getCacheRootPath());
            // Recordings are first written under a temporary folder in the app cache root, then
            // copied in through saveAnswerMMFile when recording stops.
            File sessionDir = new File(cacheDir, "record.tmp/");
            // Each refresh replaces the recorder and its listener, so callbacks reach the instance
            // created by the most recent rebuild.
            mAudioRecorderUtil = new AudioRecorderUtil(sessionDir.getAbsolutePath());
            mAudioRecorderUtil.setOnAudioStatusUpdateListener(new AudioRecorderUtil.OnAudioStatusUpdateListener() {
                @Override
                public void onUpdate(double db, long duration) {
                    // duration is the length of the clip in progress, so the limit applies to the
                    // saved clips plus the current one combined.
                    if (mTotalAudioDuration + duration >= Constants.MAX_ANSWER_AUDIO_DURATION) {//总时长超过60秒
                        if(mRecordingDialog != null) {
                            mRecordingDialog.dismiss();
                        }
                        mAudioRecorderUtil.stopRecord();
                    }
                    if(mRecordingDialog != null) {
                        // Remaining seconds equal 60000 ms minus the saved total and the current
                        // clip, divided by 1000; for example 20000 ms saved and 5000 ms recorded
                        // shows 35.0.
                        mRecordingDialog.setProgress(String.format(mContext.getString(R.string.recorded_time_left), (60.0 * 1000 - mTotalAudioDuration - duration) / 1000.0));
                    }
                }

                @Override
                public void onStop(String fileFullName) {
                    // Clips shorter than one second are dropped: the method returns before saving
                    // and before rebuilding the list.
                    if(mAudioRecorderUtil.duration() < 1000){
                        return;
                    }
                    MTOString names = new MTOString();
                    // A successful save adds the stored name only when it is non-empty. The
                    // section is rebuilt either way so the new recorder and the totals are
                    // refreshed.
                    if(asManager.saveAnswerMMFile(asIndexPath, fileFullName, 2, names) == 0)
                    {
                        if(names.value.length() > 0) {
                            mAudioFileNames.add(names.value);
                        }
                    }
                    updateAnswerAudioLayout();
                }
            });


            // The record control is shown here and hidden again below in review mode.
            recordLayout.setVisibility(View.VISIBLE);
            // disable the record action once ten recordings exist
            if (recordCount < 10) {
                // Below ten recordings the button records while held, with the press and release
                // handled in the touch listener.
                recordLayout.setEnabled(true);
                // Every touch event first goes through the runtime permission request. The
                // captured event's action is then handled in the callback, so nothing records if
                // permission is denied.
                recordLayout.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, final MotionEvent event) {
                        final String statementRequestPermissionMTestMCN = "录制音频，以便将音频作为回答的一部分";
                        // A rationale message is passed only when Globals.isMTestMCN() is true;
                        // otherwise an empty string is passed.
                        MTOASCShortAnswerAlAnView.this.mASComponentViewInterface.getMainFragment().getMActivity().requestPermission(Globals.isMTestMCN()?statementRequestPermissionMTestMCN:"", Manifest.permission.RECORD_AUDIO, true, new BaseActivity.RequestPermissionCallBack() {
                            @Override
                            public void requestPermissionCompleted(boolean granted) {
                                if(!granted){
                                    return;
                                }
                                // Press dismisses any leftover dialog, opens a new progress dialog
                                // and starts recording. Release or cancel closes the dialog and
                                // stops, which leads to onStop saving the clip.
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        if (mRecordingDialog != null) {
                                            mRecordingDialog.dismiss();
                                        }
                                        mRecordingDialog = RecordingDialogUtil.startWithProgress(mContext, "");
                                        mAudioRecorderUtil.startRecord();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        if (mRecordingDialog != null) {
                                            mRecordingDialog.dismiss();
                                        }
                                        mAudioRecorderUtil.stopRecord();
                                        break;
                                }
                            }
                        });
                        // Consuming every event keeps the up and cancel events coming to this
                        // listener after the down event.
                        return true;
                    }
                });
                //显示信息
                if(recordCount == 0) {
                    // The empty-state hint is shown only before the first recording exists.
                    audiosInfoLayout.setVisibility(View.VISIBLE);
                }else{
                    audiosInfoLayout.setVisibility(View.GONE);
                }
            } else {
                // At ten or more recordings the button is disabled and no touch listener is set in
                // this pass.
                recordLayout.setEnabled(false);
                audiosInfoLayout.setVisibility(View.GONE);
            }

            // Review mode hides the record button and hint, leaving only the playable rows.
            if (!canAnswer()) {
                recordLayout.setVisibility(View.GONE);
                audiosInfoLayout.setVisibility(View.GONE);
            }
        }else{
            audiosLayout.setVisibility(View.GONE);
        }
    }

    //录音对话框
    RecordingDialog mRecordingDialog = null;
    /**
     * The clip currently playing, or null. It is set only on the UI thread in onPostExecute and
     * cleared by stopAudio or on completion.
     */
    MediaPlayer mPlayer = null;
    // stop playing audio
    void stopAudio() {
        // Stop and release free the native player; clearing the field makes the next row tap start
        // playback instead of stopping.
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
    // to play an audio file
    void playAudio(final String filePath) {
        // MediaPlayer.create prepares the file off the UI thread; a null result for an unreadable
        // file means nothing plays.
        AsyncTask<Void, Void, MediaPlayer> playAudioTask = new AsyncTask<Void, Void, MediaPlayer>() {
            @Override
            protected MediaPlayer doInBackground(Void... params) {
                return MediaPlayer.create(mContext, Uri.fromFile(new File(filePath)));
            }
            @Override
            protected void onPostExecute(MediaPlayer player) {
                super.onPostExecute(player);
                // Stops any player already running before the new one takes the field, so at most
                // one clip plays through this field at a time.
                stopAudio();
                mPlayer = player;
                if (mPlayer != null) {
                    mPlayer.setLooping(false);
                    mPlayer.setVolume(100, 100);
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                            // The player releases itself when done, and the field is cleared only
                            // if it still refers to that player. A newer player started meanwhile
                            // is left untouched.
                            if (mPlayer == mediaPlayer) {
                                mPlayer = null;
                            }
                        }
                    });
                    mPlayer.start();
                }
            }
        };

        // Runs on the thread pool rather than the serial executor, so preparing a clip does not
        // wait behind other AsyncTasks.
        playAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Always returns a one-element array, with the trimmed text or an empty string before the text
     * box exists, to match the array form used by setAnswers.
     */
    public String[] getAnswers() {
        String[] answer = new String[1];
        answer[0] = "";
        if (mEditText != null) {
            answer[0] = mEditText.getText().toString().trim();
        }
        return answer;
    }

    /**
     * Only the first element is used. The counter is reset to zero when there is no text box or no
     * answer, so a null or empty array shows zero characters used.
     */
    public void setAnswers(String[] answers) {
        int answerCount = 0;
        if (mEditText != null && answers != null && answers.length > 0) {
            // The counter uses the length of the given string, which may be longer than what the
            // length filter lets setText keep.
            answerCount = answers[0].length();
            mEditText.setText(answers[0]);
        }
        // Written explicitly because the text watcher does not run if the text box is null or no
        // answer is given.
        if(mAnswerTextInfo!=null)
            mAnswerTextInfo.setText(String.format(MTestMApplication.sContext.getString(R.string.n_words_left), answerCount, Constants.MAX_ANSWER_TEXT));
    }

    /**
     * Reads the stored text through getFillInBlankAnswers and passes null when the item has no
     * answer yet, which clears the counter to zero.
     */
    public void reloadData()
    {
        MTOQuestionAnswer questionAnswer = this.item().answer();
        this.setAnswers(questionAnswer!=null?questionAnswer.getFillInBlankAnswers():null);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    /**
     * Rebuilds the layout while keeping unsaved typed text. createSubViews ends by loading the
     * stored answer, so the text captured beforehand is written back afterwards.
     */
    @Override
    public void recreateSubViews() {
        this.initData();
        // Captured before createSubViews replaces mEditText; the text is trimmed, so surrounding
        // whitespace is not kept.
        String[] prevAnswers = this.getAnswers();
        this.createSubViews();
        // Overrides the stored text that reloadData put in during createSubViews; if the new
        // layout has no text box, nothing is set.
        this.setAnswers(prevAnswers);
    }
}
