/*
 * Base Android view for one answer-sheet component, from which subclasses build their own layouts.
 * It holds the answer-sheet manager, an index path and a callback interface. It fetches the
 * section, question and item lazily from the manager, and decides from the exam mode and the
 * question's answer state whether answering, scores, correct answers and notes are allowed. It
 * also builds description views from text, HTML, image, GIF, audio and video entries. The
 * constructor runs initData, and recreateSubViews runs initData again before createSubViews. The
 * audio player list and the video frame and duration caches are shared across rebuilds.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.FullScreenPhotoViewActivity;
import com.quasavo.mtestm.activity.FullScreenVideoViewActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTODescHL;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.common.MTOQuestionHighLight;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.view.AudioPlayerView;
import com.quasavo.mtestm.view.ColorDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MTOASComponentBaseView<T extends MTOASComponentInterface> extends LinearLayout
{
	protected Context mContext;
	protected MTOAnswerSheetManager asManager;
    /**
     * Key passed to every asManager lookup in section, question and item.
     */
    public MTOBaseASItemIndexPath asIndexPath;
    /**
     * Callback that turns a description's relative url into a local file path for image, audio and
     * video entries.
     */
    T mASComponentViewInterface;
    /**
     * Audio players created by createDescViewWith; willDisappear and initData stop them so
     * playback does not outlive the shown views.
     */
    private ArrayList<AudioPlayerView> mAudioPlayerViews;

    /**
     * Multiplier on the base text sizes: 16 px in HTML descriptions and 18 sp in plain text.
     */
    double mFontSizeRatio;
	/**
	 * Lazy caches filled by section, question and item; initData sets them back to null so the
	 * next call asks the manager again.
	 */
	MTOQuestionSection mSection;
    MTOQuestion mQuestion;
    MTOBaseASItem mItem;

    /**
     * First video frame per id "questionId_no_subNo"; an entry is only added after a successful
     * read, so failed videos are retried on the next build.
     */
    HashMap<String, Object> mVideoFirstFrames;
    HashMap<String, String> mVideoDurations;

    /**
     * initData is an overridable method called here, so a subclass override runs before that
     * subclass's own field initializers and constructor body.
     */
    public MTOASComponentBaseView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T componentViewInterface)
    {
        super(context);
        mContext = context;
        this.asManager = asManager;
        asIndexPath = indexPath;
        mASComponentViewInterface = componentViewInterface;

        initData();
    }

    /**
     * Empty here; recreateSubViews calls it after initData, so overrides can rely on fresh font
     * ratio and cleared caches.
     */
    public void createSubViews()
    {
    }

    public void layoutViews()
    {
    }

    public void fillData()
    {
    }
    
    /**
     * Resets per-build state: reloads the font ratio, drops cached section, question and item, and
     * swaps in a new audio list after stopping the old players. The video caches are kept.
     */
    public void initData()
    {
        MTODouble d = new MTODouble();
        // d is filled as an out-parameter, and 1.0 is passed with it.
        Globals.examManager().localGetPreferenceExamFontSizeRatio(d, 1.0);
        mFontSizeRatio = d.value;

        mSection = null;
        mQuestion = null;
        mItem = null;

        // The list is null only on the first call, from the constructor.
        if (mAudioPlayerViews != null) {
            for (AudioPlayerView v : mAudioPlayerViews) {
                v.finishOrOverPlayer();
            }
        }
        mAudioPlayerViews = new ArrayList<>();
    }

    // leave a MTOASComponentBaseView
    public void willDisappear()
    {
        // Stops every audio player created by createDescViewWith since the list was last reset,
        // then forgets them. initData stops the players of the list it replaces.
        if (mAudioPlayerViews != null) {
            for (AudioPlayerView v : mAudioPlayerViews) {
                v.finishOrOverPlayer();
            }

            // The same list instance is kept, so later createDescViewWith calls keep registering
            // players in it.
            mAudioPlayerViews.clear();
        }
    }

    public void close()
    {
    }
    
    public void stopEditing()
    {
    }
    
    /**
     * Order matters: initData must clear the cached section, question and item before
     * createSubViews reads them.
     */
    public void recreateSubViews()
    {
        initData();
    	createSubViews();
    }

    public boolean isAvailable()
    {
        return true;
    }

    /**
     * When the hide option is off, the answer is never hidden. When it is on, a per-question show
     * flag wins, then test mode hides, handed-in shows, and view mode hides. In practice mode, a
     * correct answer shows and a wrong one hides except for true/false questions; an unanswered
     * question hides unless its answer was seen. Expects option() and answer() to be non-null;
     * canShowCorrectAnswer checks both before calling it.
     */
    public boolean isCorrectAnswerHidden()
    {
    	MTOBaseASItem asItem = item();
    	if (asItem == null)
    		return false;
    	MTOQuestionAnswer questionAnswer = asItem.answer();
        MTOExamAnswer examAnswer = asManager.answer();
        if (asManager.option().isCorrectAnswerHidden())
        {
            if (questionAnswer != null && questionAnswer.isCorrectAnswerShow()) {
                return false;
            }
            else if (examAnswer.isTest()) {
                return true;
            }
            else if (examAnswer.handedIn()) {
                return false;
            }
            else if (examAnswer.isView()) {
                return true;
            }
            else {
                if (questionAnswer != null && questionAnswer.isAnswered()) {
                    if (questionAnswer.isCorrect()) {
                        return false;
                    }
                    else {
                        // Example: a wrong answer to a true/false question gives !true, which is
                        // false, so the correct answer is not hidden.
                        return !question().isTrueFalseQuestion();
                    }
                }
                else {
                    return questionAnswer == null || !questionAnswer.isSeenAnswer();
                }
            }
        }
        return false;
    }

    // Show Correct Answer
    public boolean canShowCorrectAnswer()
    {
        MTOBaseASItem asItem = item();
        if (asItem == null)
        	return false;
        MTOQuestionAnswer questionAnswer = asItem.answer();
        MTOExamAnswer examAnswer = asManager.answer();
        if (asManager.option() == null) {
            return false;
        }

        if (examAnswer == null) {
            return false;
        }

        if (isCorrectAnswerHidden()) {
            return false;
        } else {
            if (examAnswer.isView() || examAnswer.handedIn()) {
                return true;
            } else {
                if (questionAnswer == null) {
                    return false;
                }
                if (questionAnswer.isSeenAnswer())
                    return true;
                else if (examAnswer.isTest())
                    return false;
                else {
                    if (questionAnswer.isAnswered())
                        return true;
                    else
                        return false;
                }
            }
        }
    }

    /**
     * View and handed-in modes are read-only, and test mode always allows answering. Practice
     * allows it only while the answer is unseen and lastAnswerResult is 0, for example before the
     * first check.
     */
    public boolean canAnswer()
    {
        MTOBaseASItem asItem = item();
        if (asItem == null)
            return false;
        MTOExamAnswer examAnswer = asManager.answer();
        MTOQuestionAnswer questionAnswer = asItem.answer();
        if (examAnswer == null) {
            return false;
        }

        if (examAnswer.isView() || examAnswer.handedIn()) {
            return false;
        } else {
            if (examAnswer.isTest())
                return true;
            else {

                if (questionAnswer == null) {
                    return false;
                }

                if (questionAnswer.isSeenAnswer())
                    return false;
                else {
                    if (asItem.lastAnswerResult() == 0)
                        return true;
                    else
                        return false;
                }
            }
        }
    }

    /**
     * In practice mode with a question answer present, this is the exact opposite of canAnswer:
     * the score shows once the answer was seen or lastAnswerResult is non-zero. Handed-in shows;
     * view and test do not.
     */
    public boolean canShowScore()
    {
        MTOBaseASItem asItem = item();
        if (asItem == null)
            return false;
        MTOExamAnswer examAnswer = asManager.answer();
        MTOQuestionAnswer questionAnswer = asItem.answer();
        if (examAnswer == null) {
            return false;
        }

        if (examAnswer.isView()) {
            return false;
        } else if (examAnswer.handedIn()) {
            return true;
        } else if (examAnswer.isTest()) {
            return false;
        } else {
            if (questionAnswer == null) {
                return false;
            }
            if (questionAnswer.isSeenAnswer())
                return true;
            else {
                if (asItem.lastAnswerResult() != 0)
                    return true;
                else
                    return false;
            }
        }
    }

    public boolean isStatusChanged()
    {
        return false;
    }

    /**
     * Only for noted items of question type. isCorrectAnswerHidden is called only after
     * canShowCorrectAnswer passes, so its null preconditions hold. createDescViewWith uses this to
     * decide whether stored highlights are drawn.
     */
    public boolean isNoteAvailable() {
        MTOBaseASItem item = item();
        if (item == null)
            return false;
        if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question && item.noted()) {
            if (canShowCorrectAnswer() && !isCorrectAnswerHidden())
                return true;
            if (item.isGivenHint())
                return true;
            return false;
        }
        return false;
    }

    /**
     * A null result from the manager is not cached, so it is fetched again on every call; question
     * and item follow the same pattern.
     */
    public MTOQuestionSection section()
    {
        if (mSection == null) {
            mSection = asManager.getQuestionSection(asIndexPath);
        }
        return mSection;
    }

    public MTOQuestion question()
    {
        if (mQuestion == null) {
            mQuestion = asManager.getQuestion(asIndexPath);
        }
        return mQuestion;
    }

    public MTOBaseASItem item()
    {
        if (mItem == null) {
            mItem = asManager.getItemAtIndexPath(asIndexPath);
        }
        return mItem;
    }

    /**
     * Most colors here come from the current theme attribute, with the color resource as fallback.
     * textColorRed and textColorGreen read the resource only.
     */
    public int textColorDark()
    {
        return MTestMApplication.getInstance().getAttrColor(R.attr.prac_text_dark, Globals.getColor(R.color.prac_text_dark));
    }

    public int textColorLight()
    {
        return MTestMApplication.getInstance().getAttrColor(R.attr.prac_text_light, Globals.getColor(R.color.prac_text_light));
    }

    public int textColorRed()
    {
        return Globals.getColor(R.color.red);
    }

    public int textColorBlue()
    {
        return MTestMApplication.getInstance().getAttrColor(R.attr.light_blue, Globals.getColor(R.color.light_blue));
    }

    public int textColorGreen()
    {
        return Globals.getColor(R.color.green);
    }

    public int textColorWhite()
    {
        return MTestMApplication.getInstance().getAttrColor(R.attr.white, Globals.getColor(R.color.white));
    }

    public int tintBackgroundColor()
    {
        return MTestMApplication.getInstance().getAttrColor(R.attr.prac_tint_bg, Globals.getColor(R.color.prac_tint_bg));
    }

    public int answerCorrectColor()
    {
        return MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_correct, Globals.getColor(R.color.prac_answer_correct));
    }

    public int answerWrongColor()
    {
        return MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_wrong, Globals.getColor(R.color.prac_answer_wrong));
    }

    public int sectionBackgroundColor()
    {
        return MTestMApplication.getInstance().getAttrColor(R.attr.prac_section_bg, Globals.getColor(R.color.prac_section_bg));
    }

    /**
     * Transparent fill (color 0), square corners, and a stroke in the given color with a 2 dp dash
     * width.
     */
    public Drawable getEditTextBackgroundDrawable(int color) {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setRadius(0);
        colorDrawable.setColor(0);
        colorDrawable.setStrokeColor(color);
        colorDrawable.setStrokeDashWidth(Globals.dpToPx(2.0));

        Drawable d = colorDrawable.getDrawable();

        return d;
    }

    /**
     * Returns a vertical layout of the requested size with one RelativeLayout row per chosen
     * description. A negative descNo keeps all entries. Text becomes a WebView for HTML or a
     * TextView with highlights; images and GIFs are sized from their decoded bitmap; audio and
     * video appear only if their file exists. questionId is used for the highlight lookup and the
     * video cache key.
     */
    public final View createDescViewWith(final String questionId, int viewWidth, int viewHeight, MTOQuestionDesc[] descList, boolean isCenter, int descNo)
    {
        LinearLayout resultView = new LinearLayout(getContext());
        resultView.setOrientation(LinearLayout.VERTICAL);
        resultView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
        for (MTOQuestionDesc desc : descList) {
            if (descNo >= 0 && desc.no() != descNo) {
                continue;
            }
            RelativeLayout contentView = new RelativeLayout(getContext());
            contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            if (desc.type() == MTOQuestion.MTDescType_Text) {
                if (StringUtil.isHTMLString(desc.textDesc())) {
                    // Load html string
                    WebView webView = new WebView(getContext());
                    try {
                        // Removes any interfaces registered under these names; a failure is
                        // ignored so the WebView is still used.
                        webView.removeJavascriptInterface("searchBoxJavaBridge_");
                        webView.removeJavascriptInterface("accessibility");
                        webView.removeJavascriptInterface("accessibilityTraversal");
                    } catch (Exception e) {
                    }
                    // Transparent so the parent's background shows behind the HTML.
                    webView.setBackgroundColor(0x00000000);
                    int MTTextDarkColor = MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark));
                    // The mask drops the alpha byte, leaving six hex digits for the CSS color,
                    // e.g. 0xFF333333 gives "333333".
                    String style = String.format(Locale.US, "%06x", MTTextDarkColor & 0x00ffffff);
                    // Font size is 16 × ratio rounded down after adding 0.5; for example, ratio
                    // 1.2 gives (int)19.7 = 19 px.
                    webView
                            .loadDataWithBaseURL(
                                    null,
                                    String.format(Locale.US,
                                            "<html style=\"color: #%s; font-size: %dpx; line-height:1.4;\"> <body> %s </body></html>",
                                            style, (int) (16 * mFontSizeRatio + 0.5),
                                            desc.textDesc()), "text/html", "UTF-8",
                                    null);
                    ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    webView.setMinimumHeight(Globals.dpToPx(42.0));
                    contentView.addView(webView, layoutParams);
                } else {
                    TextView textView = new TextView(getContext());
                    // setTextSize(float) takes sp units, so the plain-text base is 18 sp while
                    // HTML uses 16 px.
                    textView.setTextSize((float)(18 * mFontSizeRatio));
                    textView.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark)));
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams) layoutParams).topMargin = Globals.dpToPx(0.0);
                    // Empty text gets no minimum height, so an empty row collapses.
                    if (!StringUtils.isEmpty(desc.textDesc()))
                        textView.setMinimumHeight(Globals.dpToPx(42.0));
                    textView.setText(desc.textDesc());

                    // check desc HL
                    MTOBaseASItem item = item();
                    String jsonHL = item == null ? null : item.jsonHL();
                    // Highlights are drawn only when the item has non-empty JSON, questionId is
                    // non-empty and notes are available; the && order keeps questionId from being
                    // read when item or JSON is missing.
                    if (item != null && jsonHL != null && jsonHL.length() > 0 && questionId.length() > 0 && isNoteAvailable()) {
                        MTOQuestionHighLight questionHL = MTOQuestionHighLight.newWithJsonHL(jsonHL);
                        if (questionHL != null) {
                            SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());
                            builder.clearSpans();
                            MTODescHL[] hls = questionHL.getDescHLs(questionId, desc.no(), desc.subNo());
                            for (int i = 0; i < hls.length; ++i) {
                                MTODescHL hl = hls[i];
                                // Out-of-range spans are skipped: with 10 characters, start 8 and
                                // len 3 ends at 11, so it is not drawn.
                                if (hl.start() >= 0 && hl.len() > 0 && (hl.start() + hl.len()) <= (textView.getText().toString().length()))
                                    builder.setSpan(new BackgroundColorSpan(Globals.getColor(R.color.text_highlight_bg)), hl.start(), hl.start()+hl.len(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            textView.setText(builder);
                        }
                    }

                    contentView.addView(textView, layoutParams);
                }
            } else if (desc.type() == MTOQuestion.MTDescType_Image) {
                String filePath = mASComponentViewInterface.getAttachedFilePath(desc.imageDesc().url(), this);
                // decodeFile returns null if the file cannot be decoded. For GIFs the bitmap is
                // used only for its size.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (filePath.toLowerCase().endsWith(".gif")) {
                    // load gif
                    try {
                        GifDrawable gifDrawable = new GifDrawable(filePath);
                        GifImageView imgView = new GifImageView(getContext());
                        imgView.setImageDrawable(gifDrawable);

                        ViewGroup.LayoutParams layoutParams;
                        if (bitmap != null) {
                            float viewWidth2 = bitmap.getWidth();
                            float viewHeight2 = bitmap.getHeight();
                            // A width or height of 1 or less counts as unset. With both unset, the
                            // bitmap's pixel size is used as dp. With one set, the other keeps the
                            // aspect ratio, e.g. a 400×300 bitmap with width 200 gives height 150.
                            // With both set, both are used.
                            if (desc.imageDesc().width() <= 1 && desc.imageDesc().height() <= 1) {

                            } else if (desc.imageDesc().width() > 1 && desc.imageDesc().height() <= 1) {
                                viewWidth2 = desc.imageDesc().width();
                                viewHeight2 = (float) (viewWidth2 * 1.0 * bitmap.getHeight() / bitmap.getWidth());
                            } else if (desc.imageDesc().width() <= 1 && desc.imageDesc().height() > 1) {
                                viewHeight2 = desc.imageDesc().height();
                                viewWidth2 = (float) (viewHeight2 * 1.0 * bitmap.getWidth() / bitmap.getHeight());
                            } else {
                                viewWidth2 = desc.imageDesc().width();
                                viewHeight2 = desc.imageDesc().height();
                            }

                            // Sizes are truncated to int before the dp conversion.
                            int viewWidth3 = Globals.dpToPx((int) viewWidth2);
                            int viewHeight3 = Globals.dpToPx((int) viewHeight2);
                            layoutParams = new RelativeLayout.LayoutParams(viewWidth3, viewHeight3);

                            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                            // Shrinks to the screen width while keeping the aspect ratio, e.g.
                            // 1350×900 on a 1080 px screen gives ratio 0.8 and 1080×720.
                            if (viewWidth3 > dm.widthPixels) {
                                float ratio = dm.widthPixels * 1.0f / viewWidth3;
                                viewWidth3 = (int) (ratio * viewWidth3 + 0.5);
                                viewHeight3 = (int) (viewHeight3 * ratio + 0.5);
                                layoutParams = new RelativeLayout.LayoutParams(viewWidth3, viewHeight3);
                            }

                            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            // An undecodable file falls back to a 200 dp square.
                            layoutParams = new RelativeLayout.LayoutParams(Globals.dpToPx(200.0), Globals.dpToPx(200.0));
                        }
                        if (isCenter) {
                            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        }

                        contentView.addView(imgView, layoutParams);
                    } catch (IOException e) {
                        // On failure no view is added, but the empty row is still appended below.
                        e.printStackTrace();
                    }
                } else {
                    ImageView imgView = new ImageView(getContext());
                    imgView.setImageBitmap(bitmap);

                    ViewGroup.LayoutParams layoutParams;
                    // Stays 1 unless the image was shrunk to the screen width; it decides below
                    // whether a tap opens the full-screen view.
                    float ratio = 1;
                    if (bitmap != null) {
                        float viewWidth2 = bitmap.getWidth();
                        float viewHeight2 = bitmap.getHeight();

                        if (desc.imageDesc().width() <= 1 && desc.imageDesc().height() <= 1)
                        {

                        } else if (desc.imageDesc().width() > 1 && desc.imageDesc().height() <= 1) {
                            viewWidth2 = desc.imageDesc().width();
                            viewHeight2 = (float) (viewWidth2 * 1.0 * bitmap.getHeight() / bitmap.getWidth());
                        } else if (desc.imageDesc().width() <= 1 && desc.imageDesc().height() > 1) {
                            viewHeight2 = desc.imageDesc().height();
                            viewWidth2 = (float) (viewHeight2 * 1.0 * bitmap.getWidth() / bitmap.getHeight());
                        } else {
                            viewWidth2 = desc.imageDesc().width();
                            viewHeight2 = desc.imageDesc().height();
                        }

                        int viewWidth3 = Globals.dpToPx((int) viewWidth2);
                        int viewHeight3 = Globals.dpToPx((int) viewHeight2);
                        layoutParams = new RelativeLayout.LayoutParams(viewWidth3, viewHeight3);

                        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                        if (viewWidth3 > dm.widthPixels) {
                            ratio = dm.widthPixels * 1.0f / viewWidth3;
                            viewWidth3 = (int) (ratio * viewWidth3 + 0.5);
                            viewHeight3 = (int) (viewHeight3 * ratio + 0.5);
                            layoutParams = new RelativeLayout.LayoutParams(viewWidth3, viewHeight3);
                        }

                        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else {
                        ratio = 1;
                        layoutParams = new RelativeLayout.LayoutParams(Globals.dpToPx(200.0), Globals.dpToPx(200.0));
                    }
                    if (isCenter) {
                        ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    }

                    // Images scaled down noticeably can be opened full screen
                    if (ratio < 0.8)
                    {
                        // Example: a 1440 px result on a 1080 px screen gives ratio 0.75, so a tap
                        // listener is set; a ratio of exactly 0.8 gets none.
                        final String finalFilePath = filePath;
                        imgView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), FullScreenPhotoViewActivity.class);
                                intent.putExtra("ARG_PHOTO_FILE_PATH", finalFilePath);
                                getContext().startActivity(intent);
                            }
                        });
                    }
                    contentView.addView(imgView, layoutParams);
                }
            } else if (desc.type() == MTOQuestion.MTDescType_Audio) {
                String filePath = mASComponentViewInterface.getAttachedFilePath(desc.audioDesc().url(), this);
                System.out.println("filePath = " + filePath);

                if (FileUtil.existFilePath(filePath)) {
                    AudioPlayerView audioPlayerView = new AudioPlayerView(getContext(), filePath);
                    contentView.addView(audioPlayerView);

                    // Registered so willDisappear or the next initData stops this player.
                    mAudioPlayerViews.add(audioPlayerView);
                }
            } else if (desc.type() == MTOQuestion.MTDescType_Video) {
                // 播放器布局参数
                String filePath = mASComponentViewInterface.getAttachedFilePath(desc.videoDesc().url(), this);
                // Video rows fill the width and are 200 dp high.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(200.0));
                if (isCenter) {
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                }

                if (FileUtil.existFilePath(filePath)) {
                    // The key "questionId_no_subNo", e.g. "q1_2_0", lets a rebuilt view reuse the
                    // cached frame and duration.
                    asyncShowVideoView(contentView, layoutParams, filePath, questionId + "_" + desc.no() + "_" + desc.subNo());
                }
            }

            // Added even when nothing was placed in it, such as a missing audio file or an unknown
            // type.
            resultView.addView(contentView);
        }
        return resultView;
    }

    /**
     * Inflates a placeholder holding an image, a duration text and a progress bar into parentView.
     * On a cache miss, a pooled background task reads the duration and first frame, and
     * onPostExecute, on the main thread, caches them and fills the placeholder. On a hit, it fills
     * the placeholder at once. Tapping the image opens the full-screen video activity in both
     * cases.
     */
    private void asyncShowVideoView(final RelativeLayout parentView, final RelativeLayout.LayoutParams lp, final String filePath, final String videoId) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.user_feedback_video_load, parentView, false);
        parentView.addView(view, lp);
        final ImageView ivImage = view.findViewById(R.id.iv_image);
        final TextView tvDuration = view.findViewById(R.id.tv_duration);
        final ProgressBar pbLoading = view.findViewById(R.id.pb_loading);

        // Both maps are created together, so checking one is enough.
        if (mVideoFirstFrames == null) {
            mVideoFirstFrames = new HashMap<>();
            mVideoDurations = new HashMap<>();
        }
        if (!mVideoFirstFrames.containsKey(videoId)) {
            new AsyncTask<Void, Void, Void>() {
                int ret = 0;
                Bitmap videoFirstFrame = null;
                String durationStr = "";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // The caller creates the caches on the main thread before starting this task,
                    // and starts a task only for a video that has no cache entry yet.
                    if (!TextUtils.isEmpty(filePath)) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(filePath);
                            // Milliseconds are cut to whole seconds, e.g. 125900 gives 125. A
                            // missing duration makes parseLong throw, which leaves ret at 0.
                            int duration = (int) (Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
                            durationStr = MTODataConverter.localizedTimerDuration(duration);
                            videoFirstFrame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                            // Set only after duration and frame were both read without an
                            // exception.
                            ret = 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Released in finally so the retriever is freed on success and on
                                // failure.
                                mmr.release();
                            } catch (Exception e) {
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Failures are not cached, so the next build of this view tries again.
                    if (ret == 1) {
                        mVideoFirstFrames.put(videoId, videoFirstFrame);
                        mVideoDurations.put(videoId, durationStr);
                    }
                    //隐藏loading
                    pbLoading.setVisibility(View.GONE);
                    //显示第一帧
                    if (videoFirstFrame != null) {
                        ivImage.setImageBitmap(videoFirstFrame);
                    }
                    // durationStr is still empty if reading the duration failed, so the text is
                    // cleared.
                    tvDuration.setText(durationStr);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            pbLoading.setVisibility(View.GONE);
            // Cache hit: a null frame or duration leaves the placeholder image or duration as
            // inflated.
            Bitmap bitmap = (Bitmap) mVideoFirstFrames.get(videoId);
            if (bitmap != null)
                ivImage.setImageBitmap(bitmap);

            String duration = mVideoDurations.get(videoId);
            if (duration != null)
                tvDuration.setText(duration);
        }

        // Set in both branches, so cached and freshly loaded videos open the same way.
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(filePath)) {
                    //打开视频播放器显示此视频文件
                    Intent intent = new Intent();
                    intent.setClass(getContext(), FullScreenVideoViewActivity.class);
                    intent.putExtra("ARG_VIDEO_FILE_PATH", filePath);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Same as the full overload with isCenter false.
     */
    public final View createDescViewWith(String questionId, int viewWidth, int viewHeight, MTOQuestionDesc[] descList, int descNo) {
        return createDescViewWith(questionId, viewWidth, viewHeight, descList, false, descNo);
    }

    /**
     * Example: subViewHeight 100 and ratio 1 give 100 - 8 + 10 × tan(48°) ≈ 92 + 11.11, and adding
     * 0.5 truncates to 103.
     */
    public int calViewHeight(int subViewHeight)
    {
        return (int) (subViewHeight - 8 + 10 * mFontSizeRatio * Math.tan(Math.toRadians(48)) + 0.5);
    }
}
