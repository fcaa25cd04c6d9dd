/*
 * Builds the answer page for one question item: onCreateView makes a root RelativeLayout with a
 * bar pinned to the bottom and a ScrollView above it holding a vertical column, then adds the
 * header components. The remaining answer components are then added in one of three ways: at once
 * through createRemainingView, later when a reveal button is pressed, or from a delayed
 * main-thread callback. Every component added is also recorded in mComponentViews. The main
 * description's scroll offset and height are read from a local store keyed by question id and
 * screen orientation, and are written back when the description view reports a new height.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCAnswerButtonsView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCChoiceView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCCorrectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCExplanationView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCFillBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMatchView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCQuestionNoteView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShortAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShowCorrectAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShowRestBtnView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTitleView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTrueFalseView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCUDBAnswerStatisView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCUDBQuestionNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCWrFaNoMaView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASComponentBaseView;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;

import java.util.ArrayList;

/**
 * Answer page for a single item; the item shown is the one at mItemNo in asManager().
 */
public class MTOUDBAnswerQuestionFragment extends MTOAnswerQuestionFragment<MTOUDBAnswerQuestionActivity> {

    /**
     * Bar pinned to the bottom of the root; answer buttons go here when the button setting is
     * empty or "bottom". Set in onCreateView only after the item and question number are found.
     */
    LinearLayout mFixedBottomLayout;
    /**
     * Vertical column inside the scroll view that receives most component views, in display order.
     */
    LinearLayout mMainLayout;
    RelativeLayout mRootLayout;
    /**
     * Kept so getScrollY and setScrollY can read and restore the page's scroll position; stays
     * null if onCreateView returned early.
     */
    ScrollView mScrollView;
    /**
     * Runs the delayed reveal of the remaining components on the main thread. Its queue is cleared
     * each time the view is rebuilt.
     */
    private final Handler mRestHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the fragment with page number 0.
     */
    public static MTOUDBAnswerQuestionFragment newInstance() {
        MTOUDBAnswerQuestionFragment fragment = new MTOUDBAnswerQuestionFragment();
        fragment.setPageNo(0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout rootLayout = new RelativeLayout(getContext());
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.prac_content_bg));

        // Starts a fresh list so components from an earlier view of this fragment are not kept.
        mComponentViews = new ArrayList<>();
        // Drops any reveal still pending from an earlier build. Otherwise an old callback for the
        // same item would pass the item check in createRemainingView and add a second set of
        // components.
        mRestHandler.removeCallbacksAndMessages(null);

        MTOBaseASItemIndexPath indexPath = asManager().getItemIndexPathAtNo(mItemNo);
        // Copied so the immediate call to createRemainingView below uses the same number this
        // build looked up.
        int itemNo = mItemNo;


        // Each early return yields an empty, coloured root. The bottom bar and column are not
        // created yet, so createRemainingView is never reached on these paths.
        if (indexPath == null) {
            return rootLayout;
        }

        MTOBaseASItem item = asManager().getItemAtIndexPath(indexPath);
        if (item == null) {
            return rootLayout;
        }

        if (asManager().udbASInterface() == null) {
            return rootLayout;
        }

        MTOUDBQuestionNo questionNo = asManager().udbASInterface().getQuestionNoFromKey(item.key());
        if (questionNo == null) {
            return rootLayout;
        }

        // The bar gets a generated id so the scroll view can be placed above it with
        // RelativeLayout.ABOVE.
        LinearLayout bottomView = new LinearLayout(getContext());
        int bottomViewId = View.generateViewId();
        bottomView.setId(bottomViewId);
        bottomView.setOrientation(LinearLayout.VERTICAL);
        bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomView, rlParams);
        mFixedBottomLayout = bottomView;

        ScrollView scrollView = new ScrollView(getContext());
        rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the scrolling area from sliding under the bottom bar; these params are the ones
        // applied by the addView call below.
        rlParams.addRule(RelativeLayout.ABOVE, bottomViewId);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setVerticalScrollBarEnabled(false);
        rootLayout.addView(scrollView, rlParams);
        mScrollView = scrollView;

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scrollView.addView(linearLayout);
        mMainLayout = linearLayout;

        mRootLayout = rootLayout;

        // The containers exist from here on, so a missing question leaves an empty scroll view and
        // an empty bar.
        MTOQuestion question = asManager().getQuestion(indexPath);
        if (question == null) {
            return rootLayout;
        }

        // The first component in the column, added before the main description, title and
        // description.
        MTOASCWrFaNoMaView wrFaNoMaView = new MTOASCWrFaNoMaView(getMActivity(), asManager(), indexPath, this);
        linearLayout.addView(wrFaNoMaView);
        mComponentViews.add(wrFaNoMaView);

        // The resizable main description view is added only when the question has at least one
        // main description.
        if (question.mainDescs().length > 0) {

            // Defaults are offset 0 and a 200 dp height. They are replaced only when the stored
            // lookup returns 1.
            float mainDescViewScrollY = 0.0F;
            float mainDescDefaultHeight = (float) (Globals.dpToPx(200.0));

            MTOFloat scrollYHolder = new MTOFloat();
            MTOFloat heightHolder = new MTOFloat();
            int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
            // Orientation is part of the key, so portrait and landscape keep separate offsets and
            // heights. Only a return value of 1 replaces the defaults; any other value keeps
            // offset 0 and 200 dp.
            int ret = Globals.examManager().udbLocalGetMainDescHeight(questionNo.questionId(), orientation, scrollYHolder, heightHolder);
            if (ret == 1) {
                mainDescViewScrollY = scrollYHolder.value;
                mainDescDefaultHeight = heightHolder.value;
            }

            // The stored floats are rounded to whole pixels; for example, a stored height of 350.6
            // becomes 351. This fragment is passed in twice, and height changes come back through
            // ascMainDescViewDidChangeHeight.
            MTOASCMainDescView mainDescView = new MTOASCMainDescView(getMActivity(), asManager(), indexPath, this, Math.round(mainDescViewScrollY), Math.round(mainDescDefaultHeight), Globals.dpToPx(120.0), scrollView, this);
            linearLayout.addView(mainDescView);
            mComponentViews.add(mainDescView);
        }


        MTOASCTitleView titleView = new MTOASCTitleView(getMActivity(), asManager(), indexPath, this);
        linearLayout.addView(titleView);
        mComponentViews.add(titleView);

        MTOASCDescView descView = new MTOASCDescView(getMActivity(), asManager(), indexPath, this);
        linearLayout.addView(descView);
        mComponentViews.add(descView);


        // An empty setting or "0" turns off holding back. "m" (any case) means a manual reveal
        // button; any other value is parsed as a number of seconds.
        String showRetString = MTOPrefs.getPracticeShowRest();
        if (!TextUtils.isEmpty(showRetString) && !showRetString.equalsIgnoreCase("0")) {
            // Holding back applies only to a practice answer that has not been handed in. It also
            // needs the item's last result to be 0 and its answer not yet seen.
            if (asManager().answer() != null && asManager().answer().isPractice()) {
                if (!asManager().answer().handedIn()) {
                    boolean haveAnswerSeen = item.answer().isSeenAnswer();
                    // hold back the rest of the question until it is revealed manually or after a delay
                    if (item.lastAnswerResult() == 0 && !haveAnswerSeen) {

                        if (showRetString.equalsIgnoreCase("m")) {

                            MTOASCShowRestBtnView showRestBtnView = new MTOASCShowRestBtnView(getMActivity(), asManager(), indexPath, this);

                            String showBtnString = MTOPrefs.getPracticeShowAnswerButton();
                            // Placement rule, repeated for every button view: an empty value or
                            // "bottom" (any case) puts the view in the bottom bar; any other value
                            // puts it inline in the column.
                            if (!TextUtils.isEmpty(showBtnString) && !showBtnString.equalsIgnoreCase("bottom")) {
                                linearLayout.addView(showRestBtnView);
                                mComponentViews.add(showRestBtnView);
                            } else {
                                bottomView.addView(showRestBtnView);
                                mComponentViews.add(showRestBtnView);
                            }
                        } else {
                            // If the setting does not parse, the delay stays 0 and the reveal is
                            // posted to run as soon as the main loop reaches it. For example, "5"
                            // gives a delay of 5000 ms.
                            int restSecond = 0;
                            try {
                                restSecond = Integer.parseInt(showRetString);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Captures the item number at scheduling time; createRemainingView
                            // compares it with mItemNo and does nothing if the fragment has moved
                            // to another item.
                            final int savedItemNo = mItemNo;
                            mRestHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    createRemainingView(savedItemNo);
                                }
                            }, restSecond * 1000);
                        }

                        // Placeholder at the end of the column. createRemainingView removes it
                        // before adding the answer components.
                        MTOASCBlankView blankView = new MTOASCBlankView(getMActivity(), asManager(), indexPath, this);
                        linearLayout.addView(blankView);
                        mComponentViews.add(blankView);

                        // Returns with only the header, the reveal button if any, and the
                        // placeholder. The rest is added later.
                        return rootLayout;
                    }
                }
            }
        }


        // Nothing is held back, so the answer components are added straight away.
        createRemainingView(itemNo);

        return rootLayout;
    }

    /**
     * Adds the answer components below the header. It is called directly from onCreateView, by the
     * delayed callback, and by asComponentViewShowRestContent.
     */
    private void createRemainingView(int itemNo) {
        if (getMActivity() == null) {
            return;
        }

        if (asManager() == null) {
            return;
        }

        // Ignores a reveal that was scheduled for a different item than the one now shown.
        if (itemNo != mItemNo) {
            return;
        }

        // Relies on the containers set by onCreateView; this method is only reached after both
        // have been assigned.
        LinearLayout mainLayout = mMainLayout;
        LinearLayout bottomView = mFixedBottomLayout;

        MTOBaseASItemIndexPath indexPath = asManager().getItemIndexPathAtNo(mItemNo);
        if (indexPath == null) {
            return;
        }

        MTOQuestion question = asManager().getQuestion(indexPath);
        if (question == null) {
            return;
        }

        // The reveal button may sit in either the column or the bottom bar, depending on the
        // setting, so removal is attempted from both.
        for (int i = 0; i < mComponentViews.size(); i++) {
            MTOASComponentBaseView componentView = mComponentViews.get(i);
            if (componentView instanceof MTOASCShowRestBtnView) {
                mainLayout.removeView(componentView);
                bottomView.removeView(componentView);
                mComponentViews.remove(componentView);
            }
        }

        // The trailing placeholder is removed so the new components come right after the header. A
        // fresh placeholder is added at the very end.
        for (int i = 0; i < mComponentViews.size(); i++) {
            MTOASComponentBaseView componentView = mComponentViews.get(i);
            if (componentView instanceof MTOASCBlankView) {
                mainLayout.removeView(componentView);
                mComponentViews.remove(componentView);
            }
        }


        // The type checks are separate ifs, so a question that satisfies more than one check gets
        // each matching view, in this order.
        if (question.isChoiceQuestion()) {
            MTOASCChoiceView choiceView = new MTOASCChoiceView(getMActivity(), asManager(), indexPath, this);
            mainLayout.addView(choiceView);
            mComponentViews.add(choiceView);
        }


        if (question.isFillBlankQuestion()) {
            MTOASCFillBlankView fillBlankView = new MTOASCFillBlankView(getMActivity(), asManager(), indexPath, this);
            mainLayout.addView(fillBlankView);
            mComponentViews.add(fillBlankView);
        }

        if (question.isTrueFalseQuestion()) {
            MTOASCTrueFalseView trueFalseView = new MTOASCTrueFalseView(getMActivity(), asManager(), indexPath, this);
            mainLayout.addView(trueFalseView);
            mComponentViews.add(trueFalseView);
        }


        // correction
        if (question.type() == MTOQuestion.MTQuestionType_Correction) {
            MTOASCCorrectionView correctionView = new MTOASCCorrectionView(getMActivity(), asManager(), indexPath, this);
            mainLayout.addView(correctionView);
            mComponentViews.add(correctionView);
        }


        // matching
        if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            MTOASCMatchView matchView = new MTOASCMatchView(getMActivity(), asManager(), indexPath, this);
            mainLayout.addView(matchView);
            mComponentViews.add(matchView);
        }


        // short answer
        if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay) {
            MTOASCShortAnswerView shortAnswerView = new MTOASCShortAnswerView(getMActivity(), asManager(), indexPath, this);
            mainLayout.addView(shortAnswerView);
            mComponentViews.add(shortAnswerView);
        }


        // Answer buttons follow the same placement setting as the reveal button.
        MTOASCAnswerButtonsView answerButtonsView = new MTOASCAnswerButtonsView(getMActivity(), asManager(), indexPath, this);
        String showBtnString = MTOPrefs.getPracticeShowAnswerButton();
        if (!TextUtils.isEmpty(showBtnString) && !showBtnString.equalsIgnoreCase("bottom")) {
            mainLayout.addView(answerButtonsView);
            mComponentViews.add(answerButtonsView);
        } else {
            bottomView.addView(answerButtonsView);
            mComponentViews.add(answerButtonsView);
        }

        MTOASCExplanationView explanationView = new MTOASCExplanationView(getMActivity(), asManager(), indexPath, this);
        mainLayout.addView(explanationView);
        mComponentViews.add(explanationView);

        // Reads the same setting again and places this view by the same rule, so it ends up in the
        // same container as the answer buttons.
        MTOASCShowCorrectAnswerView showCorrectAnswerView = new MTOASCShowCorrectAnswerView(getMActivity(), asManager(), indexPath, this);
        String correctAnswerButtonSetting = MTOPrefs.getPracticeShowAnswerButton();
        if (!TextUtils.isEmpty(correctAnswerButtonSetting) && !correctAnswerButtonSetting.equalsIgnoreCase("bottom")) {
            mainLayout.addView(showCorrectAnswerView);
            mComponentViews.add(showCorrectAnswerView);
        } else {
            bottomView.addView(showCorrectAnswerView);
            mComponentViews.add(showCorrectAnswerView);
        }


        MTOASCQuestionNoteView questionNoteView = new MTOASCQuestionNoteView(getMActivity(), asManager(), indexPath, this);
        mainLayout.addView(questionNoteView);
        mComponentViews.add(questionNoteView);


        // answer statistics
        MTOASCUDBAnswerStatisView answerStatisView = new MTOASCUDBAnswerStatisView(getMActivity(), asManager(), indexPath, this);
        mainLayout.addView(answerStatisView);
        mComponentViews.add(answerStatisView);


        MTOASCUDBQuestionNoView questionNoView = new MTOASCUDBQuestionNoView(getMActivity(), asManager(), indexPath, this);
        mainLayout.addView(questionNoView);
        mComponentViews.add(questionNoView);


        // A blank view again ends the column, as it did in the held-back layout.
        MTOASCBlankView blankView = new MTOASCBlankView(getMActivity(), asManager(), indexPath, this);
        mainLayout.addView(blankView);
        mComponentViews.add(blankView);
    }

    /**
     * Returns 0 when the view was never built or returned before the scroll view existed.
     */
    @Override
    public int getScrollY() {
        if (mScrollView != null) {
            return mScrollView.getScrollY();
        }
        return 0;
    }

    /**
     * Only positive offsets are applied. The scroll is posted so it runs after layout; before
     * layout the content has no height and the position would be limited to 0.
     */
    @Override
    public void setScrollY(final int y) {
        if (mScrollView != null) {
            if (y > 0) {
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, y);
                    }
                });
            }
        }
    }

    /**
     * Saves the description's new offset and height under the question id and the current
     * orientation, matching the lookup in onCreateView. The item is found from the view's own
     * index path rather than from mItemNo.
     */
    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView view, int offsetY, int descHeight) {

        int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;

        MTOQuestion question = asManager().getQuestion(view.asIndexPath);
        if (question == null) {
            return;
        }

        MTOBaseASItem item = asManager().getItemAtIndexPath(view.asIndexPath);
        if (item == null) {
            return;
        }

        if (asManager().udbASInterface() == null) {
            return;
        }

        MTOUDBQuestionNo questionNo = asManager().udbASInterface().getQuestionNoFromKey(item.key());
        if (questionNo == null) {
            return;
        }

        Globals.examManager().udbLocalSetMainDescHeight(questionNo.questionId(), orientation, offsetY, descHeight);
    }

    /**
     * Called when the reveal button is used. It passes the current mItemNo, so the item check in
     * createRemainingView always passes here.
     */
    @Override
    public void asComponentViewShowRestContent(MTOASComponentBaseView details) {
        createRemainingView(mItemNo);
    }
}
