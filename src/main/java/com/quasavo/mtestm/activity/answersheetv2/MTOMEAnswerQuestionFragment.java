/*
 * Builds the page for one answer-sheet item in the multi-exam answering screen. The page is a root
 * layout with a bottom strip fixed to its base and a scroll view above it that holds a vertical
 * column. Component views are put into the column or the strip and recorded in mComponentViews. In
 * an unsubmitted practice, a "show rest" preference can hold back the answer part of an unanswered
 * question until a button is used or a delay ends. createRemainingView then removes the
 * placeholders and adds the type-specific input, answer buttons, explanation and notes. The main
 * description's scroll offset and height are saved per exam, per main description and per screen
 * orientation.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;
import android.os.Handler;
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
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCAddToUDBView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCAnswerButtonsView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCChoiceView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCCorrectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCExplanationView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCFillBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMEQuestionNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMatchView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCQuestionNoteView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShortAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShowCorrectAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShowRestBtnView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTitleView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTrueFalseView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCWrFaNoMaView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASComponentBaseView;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;

import java.util.ArrayList;

/**
 * The type parameter ties each component view to this fragment and to the multi-exam activity.
 */
public class MTOMEAnswerQuestionFragment extends MTOAnswerQuestionFragment<MTOMEAnswerQuestionActivity> {
    /**
     * These layouts are set during onCreateView and read by createRemainingView, which may run
     * later from a delayed callback.
     */
    LinearLayout mFixedBottomLayout;
    LinearLayout mMainLayout;
    RelativeLayout mRootLayout;
    ScrollView mScrollView;

    public MTOMEAnswerQuestionFragment() {
    }

    /**
     * Starts at page 0; the item number used when building comes from mItemNo, which the base
     * class holds.
     */
    public static MTOMEAnswerQuestionFragment newInstance() {
        MTOMEAnswerQuestionFragment instance = new MTOMEAnswerQuestionFragment();
        instance.setPageNo(0);
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams;
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(((BaseActivity)getActivity()).getAttrColor(R.attr.prac_content_bg));

        // The list is rebuilt on every view creation, so it always describes the current view tree
        // only.
        mComponentViews = new ArrayList<>();

        // Each missing piece up to this point returns the bare background layout, with no strip,
        // scroll view or components.
        MTOBaseASItemIndexPath indexPath = asManager().getItemIndexPathAtNo(mItemNo);
        int itemNo = mItemNo;
        if(indexPath == null) return layout;
        MTOBaseASItem asItem = asManager().getItemAtIndexPath(indexPath);
        if(asItem == null) return layout;
        if(asManager().multiExamASInterface() == null) return layout;
        MTOExamQuestionNo examQuestionNo = asManager().multiExamASInterface().getQuestionNoFromKey(asItem.key());
        if(examQuestionNo == null) return layout;


        // A generated id lets the scroll view be placed above this strip by a RelativeLayout rule.
        LinearLayout bottomLayout = new LinearLayout(getContext());
        int bottomLayoutId = View.generateViewId();
        bottomLayout.setId(bottomLayoutId);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams asMainLinearParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomLayout.setLayoutParams(asMainLinearParams);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(bottomLayout, layoutParams);
        mFixedBottomLayout = bottomLayout;


        // The scroll view fills the space left above the bottom strip, so the strip's contents
        // stay visible while the column scrolls.
        ScrollView scrollView = new ScrollView(getContext());
        mScrollView = scrollView;
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ABOVE, bottomLayoutId);
        FrameLayout.LayoutParams scrollLinearParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollLinearParams);
        scrollView.setVerticalScrollBarEnabled(false);
        layout.addView(scrollView, layoutParams);

        asMainLinearParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout mainLinear = new LinearLayout(getContext());
        mainLinear.setOrientation(LinearLayout.VERTICAL);
        mainLinear.setLayoutParams(asMainLinearParams);
        scrollView.addView(mainLinear);

        mRootLayout = layout;
        mMainLayout = mainLinear;

        // A missing question leaves the empty scroll view and strip in place.
        MTOQuestion question = asManager().getQuestion(indexPath);
        if(question == null) return layout;

        MTOASCWrFaNoMaView<MTOMEAnswerQuestionFragment> wrfaNoMaView = new MTOASCWrFaNoMaView<>(getMActivity(), asManager(), indexPath, this);
        mainLinear.addView(wrfaNoMaView);
        mComponentViews.add(wrfaNoMaView);

        // Without a saved preference, the offset is 0 and the scroller is 200dp. A saved value
        // applies only when the lookup returns 1, and it is keyed by exam, main description and
        // current orientation.
        if(question.mainDescs().length > 0) {
            int scrollY = 0;
            int scrollerHeight = Globals.dpToPx(200);
            MTOFloat fScrollY = new MTOFloat();
            MTOFloat fscrollerHeight = new MTOFloat();
            int preHeightRet = Globals.examManager().localGetPreferenceMainDescHeight(examQuestionNo.examId(), question.mainDescId(), MTestMApplication.sContext.getResources().getConfiguration().orientation, fScrollY, fscrollerHeight);
            if(preHeightRet == 1) {
                // The saved floats are rounded to whole pixels, so 123.6 becomes 124.
                scrollY = Math.round(fScrollY.value);
                scrollerHeight = Math.round(fscrollerHeight.value);
            }
            // The 120dp value is passed along with the saved offset and height. The scroll view
            // and this fragment are passed too, so the description view can work with the outer
            // scroll view and report height changes back.
            MTOASCMainDescView<MTOMEAnswerQuestionFragment> ascMainDescView = new MTOASCMainDescView<>(getMActivity(), asManager(), indexPath, this,
                    scrollY, scrollerHeight, Globals.dpToPx(120), mScrollView, this);
            mainLinear.addView(ascMainDescView);
            mComponentViews.add(ascMainDescView);
        }

        MTOASCTitleView<MTOMEAnswerQuestionFragment> ascTitleView = new MTOASCTitleView<>(getMActivity(), asManager(), indexPath, this);
        mainLinear.addView(ascTitleView);
        mComponentViews.add(ascTitleView);

        MTOASCDescView<MTOMEAnswerQuestionFragment> ascDescView = new MTOASCDescView<>(getMActivity(), asManager(), indexPath, this);
        mainLinear.addView(ascDescView);
        mComponentViews.add(ascDescView);

        String showRestStr = MTOPrefs.getPracticeShowRest();
        // An empty preference or "0" turns the deferral off, and the full page is built at once.
        if(!TextUtils.isEmpty(showRestStr) && !showRestStr.equalsIgnoreCase("0")) {
            if(asManager().answer() != null && asManager().answer().isPractice()) {
                if(!asManager().answer().handedIn()) {
                    boolean showRestBtn = false;
                    // The deferral applies only when the answer has not been revealed and the last
                    // result is 0.
                    boolean notSeenAnswer = !asItem.answer().isSeenAnswer();
                    if (notSeenAnswer) {
                        int lastAnswerResult = asItem.lastAnswerResult();
                        // not answered yet
                        if (lastAnswerResult == 0) {
                            showRestBtn = true;
                        }
                    }
                    if (showRestBtn) {
                        // "m" shows a button to reveal the rest. Any other value is read as a
                        // delay in whole seconds.
                        if (showRestStr.equalsIgnoreCase("m")) {
                            MTOASCShowRestBtnView<MTOMEAnswerQuestionFragment> btnView = new MTOASCShowRestBtnView<>(getMActivity(), asManager(), indexPath, this);
                            String showAnswerBtnStr = MTOPrefs.getPracticeShowAnswerButton();
                            // An empty answer-button preference or "bottom" puts the button in the
                            // fixed strip, and any other value puts it in the scrolling column.
                            if(TextUtils.isEmpty(showAnswerBtnStr) || showAnswerBtnStr.equalsIgnoreCase("bottom")) {
                                bottomLayout.addView(btnView);
                                mComponentViews.add(btnView);
                            }
                            else {
                                mainLinear.addView(btnView);
                                mComponentViews.add(btnView);
                            }
                        }
                        else {
                            int duration = 0;
                            try {
                                // A value that is not a number leaves the delay at 0, so the rest
                                // appears on the next message-loop pass.
                                duration = Integer.parseInt(showRestStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            final int savedItemNo = itemNo;
                            final LinearLayout savedMainLayout = mainLinear;
                            // For a preference of "5" the rest is built after 5 × 1000 = 5000 ms.
                            // The layout check skips the callback if this fragment has built a new
                            // view since, and createRemainingView also checks the item number.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(mMainLayout != savedMainLayout) return;
                                    createRemainingView(savedItemNo);
                                }
                            }, duration * 1000);
                        }
                        // A placeholder at the end of the column until the rest is built;
                        // createRemainingView removes it.
                        MTOASCBlankView<MTOMEAnswerQuestionFragment> blankView = new MTOASCBlankView<>(getMActivity(), asManager(), indexPath, this);
                        mainLinear.addView(blankView);
                        mComponentViews.add(blankView);
                        // Returns before createRemainingView, so the answer part is deferred in
                        // both the button and the timer cases.
                        return layout;
                    }
                }
            }
        }

        createRemainingView(itemNo);

        return layout;
    }

    /**
     * Adds the answer part of the page for the given item. It gives up if the activity or manager
     * is gone, or if the fragment now shows a different item.
     */
    private void createRemainingView(int savedItemNo) {
        if(this.getMActivity() == null) return;
        if(this.asManager() == null) return;
        if(savedItemNo != mItemNo) return;
        LinearLayout mainLinear = mMainLayout;
        LinearLayout bottomLinear = mFixedBottomLayout;
        MTOBaseASItemIndexPath indexPath = asManager().getItemIndexPathAtNo(mItemNo);
        if(indexPath == null) return;
        MTOQuestion question = asManager().getQuestion(indexPath);
        if(question == null) return;

        // The show-rest button may be in either container, so it is removed from both.
        for(int i = 0; i < mComponentViews.size(); i++) {
            MTOASComponentBaseView cmpView = mComponentViews.get(i);
            if(cmpView instanceof MTOASCShowRestBtnView) {
                mainLinear.removeView(cmpView);
                bottomLinear.removeView(cmpView);
                mComponentViews.remove(cmpView);
            }
        }
        // The placeholder was only put in the scrolling column, so it is removed from there.
        for(int i = 0; i < mComponentViews.size(); i++) {
            MTOASComponentBaseView cmpView = mComponentViews.get(i);
            if (cmpView instanceof MTOASCBlankView) {
                mainLinear.removeView(cmpView);
                mComponentViews.remove(cmpView);
            }
        }

        // The type checks are separate ifs, so a question for which several of them are true gets
        // one view for each.
        if(question.isChoiceQuestion()) {
            MTOASCChoiceView<MTOMEAnswerQuestionFragment> ascChoiceView = new MTOASCChoiceView<>(getMActivity(), asManager(), indexPath, this);
            mainLinear.addView(ascChoiceView);
            mComponentViews.add(ascChoiceView);
        }
        if(question.isFillBlankQuestion()) {
            MTOASCFillBlankView<MTOMEAnswerQuestionFragment> ascFillBlankView = new MTOASCFillBlankView<>(getMActivity(), asManager(), indexPath, this);
            mainLinear.addView(ascFillBlankView);
            mComponentViews.add(ascFillBlankView);
        }
        if(question.isTrueFalseQuestion()) {
            MTOASCTrueFalseView<MTOMEAnswerQuestionFragment> ascTrueFalseView = new MTOASCTrueFalseView<>(getMActivity(), asManager(), indexPath, this);
            mainLinear.addView(ascTrueFalseView);
            mComponentViews.add(ascTrueFalseView);
        }
        if(question.type() == MTOQuestion.MTQuestionType_Correction) {
            MTOASCCorrectionView<MTOMEAnswerQuestionFragment> ascCorrectionView = new MTOASCCorrectionView<>(getMActivity(), asManager(), indexPath, this);
            mainLinear.addView(ascCorrectionView);
            mComponentViews.add(ascCorrectionView);
        }
        if(question.type() == MTOQuestion.MTQuestionType_Matching) {
            MTOASCMatchView<MTOMEAnswerQuestionFragment> ascMatchView = new MTOASCMatchView<>(getMActivity(), asManager(), indexPath, this);
            mainLinear.addView(ascMatchView);
            mComponentViews.add(ascMatchView);
        }
        // Short-answer and essay questions share one text-answer view.
        if(question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay) {
            MTOASCShortAnswerView<MTOMEAnswerQuestionFragment> ascShortAnswerView = new MTOASCShortAnswerView<>(getMActivity(), asManager(), indexPath, this);
            mainLinear.addView(ascShortAnswerView);
            mComponentViews.add(ascShortAnswerView);
        }

        // Uses the same placement rule as the show-rest button: an empty preference or "bottom"
        // means the fixed strip.
        MTOASCAnswerButtonsView<MTOMEAnswerQuestionFragment> ascAnswerButtonsView = new MTOASCAnswerButtonsView<>(getMActivity(), asManager(), indexPath, this);
        String showAnswerBtnStr = MTOPrefs.getPracticeShowAnswerButton();
        if(TextUtils.isEmpty(showAnswerBtnStr) || showAnswerBtnStr.equalsIgnoreCase("bottom")) {
            bottomLinear.addView(ascAnswerButtonsView);
            mComponentViews.add(ascAnswerButtonsView);
        }
        else {
            mainLinear.addView(ascAnswerButtonsView);
            mComponentViews.add(ascAnswerButtonsView);
        }

        MTOASCExplanationView<MTOMEAnswerQuestionFragment> ascExplanationView = new MTOASCExplanationView<>(getMActivity(), asManager(), indexPath, this);
        mainLinear.addView(ascExplanationView);
        mComponentViews.add(ascExplanationView);

        MTOASCShowCorrectAnswerView<MTOMEAnswerQuestionFragment> ascShowCorrectAnswerView = new MTOASCShowCorrectAnswerView<>(getMActivity(), asManager(), indexPath, this);
        // The preference is read again, and the same rule places the show-correct-answer view.
        showAnswerBtnStr = MTOPrefs.getPracticeShowAnswerButton();
        if(TextUtils.isEmpty(showAnswerBtnStr) || showAnswerBtnStr.equalsIgnoreCase("bottom")) {
            bottomLinear.addView(ascShowCorrectAnswerView);
            mComponentViews.add(ascShowCorrectAnswerView);
        }
        else {
            mainLinear.addView(ascShowCorrectAnswerView);
            mComponentViews.add(ascShowCorrectAnswerView);
        }

        MTOASCQuestionNoteView<MTOMEAnswerQuestionFragment> ascQuestionNoteView = new MTOASCQuestionNoteView<>(getMActivity(), asManager(), indexPath, this);
        mainLinear.addView(ascQuestionNoteView);
        mComponentViews.add(ascQuestionNoteView);

        MTOASCMEQuestionNoView<MTOMEAnswerQuestionFragment> ascMEQuestionNoView = new MTOASCMEQuestionNoView<>(getMActivity(), asManager(), indexPath, this);
        mainLinear.addView(ascMEQuestionNoView);
        mComponentViews.add(ascMEQuestionNoView);

        MTOASCAddToUDBView<MTOMEAnswerQuestionFragment> ascAddToUDBView = new MTOASCAddToUDBView<>(getMActivity(), asManager(), indexPath, this);
        mainLinear.addView(ascAddToUDBView);
        mComponentViews.add(ascAddToUDBView);

        // The page ends with a blank component after the others in the column.
        MTOASCBlankView<MTOMEAnswerQuestionFragment> ascBlankView = new MTOASCBlankView<>(getMActivity(), asManager(), indexPath, this);
        mainLinear.addView(ascBlankView);
        mComponentViews.add(ascBlankView);
    }


    @Override
    public int getScrollY() {
        if(mScrollView != null) {
            return mScrollView.getScrollY();
        }
        return 0;
    }

    @Override
    public void setScrollY(final int scrollY) {
        if(mScrollView != null) {
            // Zero or negative offsets are ignored. A positive offset is posted, so the scroll
            // runs on a later message-loop pass instead of during this call.
            if(scrollY > 0) {
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, scrollY);
                    }
                });
            }
        }
    }

    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView mainDescView, int offsetY, int descHeight) {
        // The current orientation is part of the key, so portrait and landscape keep separate
        // saved sizes. It matches the key that onCreateView reads back.
        int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
        MTOQuestion question = asManager().getQuestion(mainDescView.asIndexPath);
        if(question == null) return;
        MTOBaseASItem asItem = asManager().getItemAtIndexPath(mainDescView.asIndexPath);
        if(asItem == null) return;
        if(asManager().multiExamASInterface() == null) return;
        MTOExamQuestionNo examQuestionNo = asManager().multiExamASInterface().getQuestionNoFromKey(asItem.key());
        if(examQuestionNo == null) return;
        // Stores the offset and height against the exam id and main description id, which is the
        // key the saved-preference lookup in onCreateView uses.
        Globals.examManager().localSetPreferenceMainDescHeight(examQuestionNo.examId(), question.mainDescId(), orientation, offsetY, descHeight); //preference by orientation
    }

    @Override
    public void asComponentViewShowRestContent(MTOASComponentBaseView componentView) {
        // Builds the rest for the item this fragment shows now, with no delay.
        createRemainingView(this.mItemNo);
    }

}
