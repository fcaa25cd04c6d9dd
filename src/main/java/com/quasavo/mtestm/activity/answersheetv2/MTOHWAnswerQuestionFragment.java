/*
 * Builds one answer-sheet page entirely in code. It looks up the item for mItemNo through
 * asManager(), then stacks component views for either a section or a question into a scroll view
 * that sits above a bottom strip. Each view placed in the scroll content is also added to the
 * inherited mComponentViews list. When the main description view is resized, its scroll offset and
 * height are saved per exam, main description and screen orientation, and read back on the next
 * build. Short-answer and essay views can ask for an image, which is decoded, rotated, compressed
 * and cached off the main thread before its path is handed back.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCAddToUDBView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCAnswerButtonsView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCChoiceView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCCorrectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCExplanationView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCFillBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMarkerCommentView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMatchView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCQuestionNoteView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSEQuestionNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShortAnswerAlAnView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTitleView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTrueFalseView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCWrFaNoMaView;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.util.ImageUtil;
import com.quasavo.mtestm.util.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Answer page bound to MTOHWAnswerQuestionActivity; it also serves as the image-choice callback
 * for the short-answer view.
 */
public class MTOHWAnswerQuestionFragment extends MTOAnswerQuestionFragment<MTOHWAnswerQuestionActivity>
        implements MTOASCShortAnswerAlAnView.MTOASCShortAnswerAlAnViewInterface {
    /**
     * Created in onCreateView and null before then, which is why getScrollY and setScrollY check
     * it.
     */
    ScrollView mScrollView;
    /**
     * Only the most recent requester is kept; onPostExecute delivers the chosen image to this
     * view.
     */
    private MTOASCShortAnswerAlAnView mShortAnswerAlAnView;

    /**
     * The page number starts at 0; the item shown is taken from mItemNo when the view is built.
     */
    public static MTOHWAnswerQuestionFragment newInstance() {
        MTOHWAnswerQuestionFragment fragment = new MTOHWAnswerQuestionFragment();
        fragment.setPageNo(0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctxt = getContext();
        RelativeLayout v = new RelativeLayout(ctxt);
        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The root takes its background from the hosting activity's theme attribute, so the
        // activity must be a BaseActivity.
        v.setBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.prac_content_bg));

        // A fresh list on every build, so views from an earlier build are not kept.
        mComponentViews = new ArrayList<>();

        // If the index path or the item cannot be resolved, the page is just the coloured
        // background with no components.
        MTOBaseASItemIndexPath asIndexPath = asManager().getItemIndexPathAtNo(mItemNo);
        if (asIndexPath == null) {
            return v;
        }
        MTOBaseASItem item = asManager().getItemAtIndexPath(asIndexPath);
        if (item == null) {
            return v;
        }

        LinearLayout bottomLayout = new LinearLayout(ctxt);
        // A generated id is needed so the scroll view below can be placed ABOVE this strip.
        bottomLayout.setId(View.generateViewId());
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        v.addView(bottomLayout, rllp);

        mScrollView = new ScrollView(ctxt);
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The scroll view fills everything above the bottom strip; the rllp passed to addView is
        // the layout params that takes effect inside the RelativeLayout.
        rllp.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
        mScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mScrollView.setVerticalScrollBarEnabled(false);
        v.addView(mScrollView, rllp);

        LinearLayout scrollContentLayout = new LinearLayout(ctxt);
        scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollContentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(scrollContentLayout);

        // A section page holds only the section view, followed by a 90dp blank spacer at the end
        // of the scrolling content.
        if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section) {
            MTOASCSectionView sectionView = new MTOASCSectionView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(sectionView);
            mComponentViews.add(sectionView);

            LinearLayout addLayout = new LinearLayout(ctxt);
            addLayout.setOrientation(LinearLayout.VERTICAL);
            addLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            addLayout.setPadding(0, 0, 0, Globals.dpToPx(90.0));
            scrollContentLayout.addView(addLayout);
        } else {
            MTOQuestion question = asManager().getQuestion(asIndexPath);
            // With no question, the page keeps the empty scroll view and bottom strip.
            if (question == null) return v;

            // The first component of every question page.
            MTOASCWrFaNoMaView wrFaNoMaView = new MTOASCWrFaNoMaView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(wrFaNoMaView);
            mComponentViews.add(wrFaNoMaView);

            MTOASCMainDescView mainDescView;
            // A main description block is added only when the question has at least one main
            // description.
            if (question.mainDescs().length > 0) {
                // Defaults are a 200dp height and scroll offset 0; a return of 1 replaces both
                // with the saved values, e.g. a saved height of 350.6 and offset of 40.2 become
                // 351 and 40 after Math.round.
                float defMainDescHeight = Globals.dpToPx(200.0);
                MTOFloat scrollYHolder = new MTOFloat();
                MTOFloat heightHolder = new MTOFloat();

                // Orientation is part of the lookup key, so portrait and landscape keep separate
                // saved sizes.
                int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
                int ret = Globals.examManager().localGetPreferenceMainDescHeight(asManager().answer().examId(), question.mainDescId(), orientation, scrollYHolder, heightHolder);
                float mainDescScrollY;
                if (ret == 1) {
                    mainDescScrollY = scrollYHolder.value;
                    defMainDescHeight = heightHolder.value;
                } else {
                    mainDescScrollY = 0.0f;
                }
                // The page scroll view and this fragment are passed in, and this fragment receives
                // the view's height-change callback.
                mainDescView = new MTOASCMainDescView<>(getMActivity(),
                        asManager(), asIndexPath, this, Math.round(mainDescScrollY),
                        Math.round(defMainDescHeight), Globals.dpToPx(120.0), mScrollView, this);
                scrollContentLayout.addView(mainDescView);
                mComponentViews.add(mainDescView);
            }
            MTOASCTitleView titleView = new MTOASCTitleView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(titleView);
            mComponentViews.add(titleView);

            MTOASCDescView descView = new MTOASCDescView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(descView);
            mComponentViews.add(descView);

            // The type checks that follow are independent, so a question matching more than one
            // adds each matching view, in this order.
            if (question.isChoiceQuestion()) {
                MTOASCChoiceView choiceView = new MTOASCChoiceView<>(getMActivity(),
                        asManager(), asIndexPath, this);
                scrollContentLayout.addView(choiceView);
                mComponentViews.add(choiceView);
            }

            if (question.isFillBlankQuestion()) {
                MTOASCFillBlankView fillBlankView = new MTOASCFillBlankView<>(getMActivity(),
                        asManager(), asIndexPath, this);
                scrollContentLayout.addView(fillBlankView);
                mComponentViews.add(fillBlankView);
            }

            if (question.isTrueFalseQuestion()) {
                MTOASCTrueFalseView trueFalseView = new MTOASCTrueFalseView<>(getMActivity(),
                        asManager(), asIndexPath, this);
                scrollContentLayout.addView(trueFalseView);
                mComponentViews.add(trueFalseView);
            }

            if (question.type() == MTOQuestion.MTQuestionType_Correction) {
                MTOASCCorrectionView correctionView = new MTOASCCorrectionView<>(getMActivity(),
                        asManager(), asIndexPath, this);
                scrollContentLayout.addView(correctionView);
                mComponentViews.add(correctionView);
            }

            if (question.type() == MTOQuestion.MTQuestionType_Matching) {
                MTOASCMatchView matchView = new MTOASCMatchView<>(getMActivity(),
                        asManager(), asIndexPath, this);
                scrollContentLayout.addView(matchView);
                mComponentViews.add(matchView);
            }

            // Short-answer and essay questions share one view; this fragment is passed twice, as
            // host and as image-choice listener.
            if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer
                    || question.type() == MTOQuestion.MTQuestionType_Essay) {
                MTOASCShortAnswerAlAnView shortAnswerAlAnView = new MTOASCShortAnswerAlAnView<>(getMActivity(),
                        asManager(), asIndexPath, this, this);
                scrollContentLayout.addView(shortAnswerAlAnView);
                mComponentViews.add(shortAnswerAlAnView);
            }

            // Added for every question, whatever its type.
            MTOASCMarkerCommentView markerAndCommentView = new MTOASCMarkerCommentView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(markerAndCommentView);
            mComponentViews.add(markerAndCommentView);

            MTOASCAnswerButtonsView answerButtonsView = new MTOASCAnswerButtonsView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            String showAnswerPosition = MTOPrefs.getPracticeShowAnswerButton();
            // An empty preference or "bottom" (any case) pins the buttons in the fixed strip
            // outside the scroll and leaves them out of mComponentViews; any other value, such as
            // "top", places them inline and records them.
            if (TextUtils.isEmpty(showAnswerPosition) || showAnswerPosition.equalsIgnoreCase("bottom")) {
                bottomLayout.addView(answerButtonsView);
            } else {
                scrollContentLayout.addView(answerButtonsView);
                mComponentViews.add(answerButtonsView);
            }

            MTOASCExplanationView explanationView = new MTOASCExplanationView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(explanationView);
            mComponentViews.add(explanationView);

            MTOASCQuestionNoteView questionNoteView = new MTOASCQuestionNoteView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(questionNoteView);
            mComponentViews.add(questionNoteView);

            MTOASCSEQuestionNoView seQuestionNoView = new MTOASCSEQuestionNoView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(seQuestionNoView);
            mComponentViews.add(seQuestionNoView);

            MTOASCAddToUDBView addToUDBView = new MTOASCAddToUDBView<>(getMActivity(),
                    asManager(), asIndexPath, this);
            scrollContentLayout.addView(addToUDBView);
            mComponentViews.add(addToUDBView);

            LinearLayout addLayout = new LinearLayout(ctxt);
            addLayout.setOrientation(LinearLayout.VERTICAL);
            addLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // A 600dp blank spacer ends the scrolling content of a question page.
            addLayout.setPadding(0, 0, 0, Globals.dpToPx(600.0));
            scrollContentLayout.addView(addLayout);
        }

        return v;
    }

    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView view, int offsetY, int descHeight) {
        // The orientation is read when the callback fires, so values are stored under the same key
        // onCreateView reads for the current orientation.
        int currentOrientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
        MTOQuestion question = asManager().getQuestion(view.asIndexPath);
        // If the question can no longer be resolved, nothing is saved.
        if (question == null) return;

        Globals.examManager().localSetPreferenceMainDescHeight(asManager().answer().examId(), question.mainDescId(), currentOrientation, offsetY, descHeight);
    }

    @Override
    public int getScrollY() {
        if (mScrollView != null) {
            return mScrollView.getScrollY();
        }
        return 0;
    }

    @Override
    public void setScrollY(final int scrollY) {
        // Zero and negative offsets are ignored. The scroll is posted to the view's queue, so it
        // runs later on the UI thread rather than during the current call.
        if (mScrollView != null && scrollY > 0) {
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    @Override
    public void ascShortAnswerAlAnViewChooseImage(MTOASCShortAnswerAlAnView view) {
        // Remembered so the result, which arrives asynchronously, can be routed back to the view
        // that asked.
        mShortAnswerAlAnView = view;

            MTestMApplication.getInstance().refreshLastSplashAdTime();
            Intent intent = new Intent();
            /* 開啟Pictures畫面Type設定為image */
            intent.setType("image/*");
            /* 使用Intent.ACTION_GET_CONTENT這個Action */
            intent.setAction(Intent.ACTION_GET_CONTENT);
            /* 取得相片後返回本畫面 */
            startActivityForResult(intent, 15);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with code 15 is handled; a cancelled pick starts no indicator and
        // sends no callback.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            // The indicator started here is stopped in onPostExecute; because doInBackground
            // catches its exceptions and returns normally, that stop is reached on every path.
            getMActivity().startIndicatorWithMessage();

            new AsyncTask<Void, Integer, Void>() {
                int ret = 0;
                // Stays null on any failure, and onPostExecute treats null as "nothing to
                // deliver".
                File imageFile = null;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        data.getData();
                        Bitmap photo;
                        // The first stream is closed by try-with-resources after decoding. A
                        // second stream is opened below to read the rotation, because this one has
                        // already been consumed.
                        try (InputStream photoStream = getMActivity().getContentResolver().openInputStream(data.getData())) {
                            photo = BitmapFactory.decodeStream(photoStream);
                        }
                        // An undecodable image returns early with imageFile still null, so no
                        // callback is made.
                        if (photo == null) return null;
                        InputStream inputStream4ExifInterface = getMActivity().getContentResolver().openInputStream(data.getData());
                        int rotatedDegree = ImageUtil.readPictureDegree(inputStream4ExifInterface);
                        // Rotation is applied only for a positive degree; 0 leaves the bitmap as
                        // decoded.
                        if (rotatedDegree > 0) {
                            photo = ImageUtil.rotateImage(photo, rotatedDegree);
                        }
                        // The bitmap is reduced to Constants.MAX_ANSWER_IMAGE_SIZE before it is
                        // written.
                        photo = ImageUtil.compressImage(photo, Constants.MAX_ANSWER_IMAGE_SIZE);
                        File rootPath = new File(Globals.getCacheRootPath());
                        // A fixed name in the cache root, so each pick overwrites the previous
                        // image file.
                        imageFile = new File(rootPath, "answerimg.jpg");
                        FileUtil.saveBitmap(photo, imageFile);
                        LogUtil.d("AnswerQuestionFrag", "file size=" + imageFile.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageFile = null;
                    }
                    return null;
                }

                /* (non-Javadoc)
                * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
                */
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    getMActivity().stopIndicator();
                    // The path is delivered only when both a requesting view and a saved file
                    // exist.
                    if (mShortAnswerAlAnView != null && imageFile != null)
                        mShortAnswerAlAnView.onChooseImageFinished(imageFile.getAbsolutePath());
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
