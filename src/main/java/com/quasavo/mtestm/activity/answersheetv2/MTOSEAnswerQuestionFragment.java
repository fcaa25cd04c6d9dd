/*
 * Builds one answer-sheet page in code: a root RelativeLayout with a bottom bar pinned to its
 * bottom and a ScrollView above it holding a vertical list of component views, each also recorded
 * in mComponentViews. A section item gets a section view and padding only. A question item gets
 * its description views first; the answer-related views come from createRemainingView, either at
 * once or later, depending on the practice "show rest" preference. When they come later, they are
 * added either after a delay posted on mShowRestHandler or when a component calls
 * asComponentViewShowRestContent. createRemainingView depends on the layouts saved by onCreateView
 * and returns without effect if mItemNo has changed in the meantime. The main description's scroll
 * offset and height are read from, and saved to, a store keyed by exam, description id and
 * orientation.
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
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCAddToUDBView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCAnswerButtonsView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCCTOriginQuestionNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCChoiceView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCCorrectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCExplanationView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCFillBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMatchView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCQuestionNoteView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSEQuestionNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShortAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShowCorrectAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShowRestBtnView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTitleView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTrueFalseView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCWrFaNoMaView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASComponentBaseView;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;

import java.util.ArrayList;

public class MTOSEAnswerQuestionFragment extends MTOAnswerQuestionFragment<MTOSEAnswerQuestionActivity> {

    /**
     * Bottom bar below the scroll view. Answer buttons, the show-correct-answer view and the
     * show-rest button go here when the answer-button preference is empty or "bottom".
     */
    LinearLayout mFixedBottomLayout;
    /**
     * Vertical content of the scroll view. createRemainingView appends to it after onCreateView
     * has returned.
     */
    LinearLayout mMainLayout;
    RelativeLayout mRootLayout;
    /**
     * Used by getScrollY and setScrollY, which return 0 or do nothing while it is null.
     */
    ScrollView mScrollView;
    /**
     * Runs the delayed "show rest" reveal on the main thread. Each onCreateView clears anything
     * still pending.
     */
    private final Handler mShowRestHandler = new Handler(Looper.getMainLooper());

    public static MTOSEAnswerQuestionFragment newInstance() {
        MTOSEAnswerQuestionFragment frag = new MTOSEAnswerQuestionFragment();
        frag.setPageNo(0);
        return frag;
    }

    /**
     * Every early return hands back the bare background root with mComponentViews already reset to
     * empty, so no stale views from an earlier build stay listed.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout rootLayout = new RelativeLayout(getContext());
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        rootLayout.setBackgroundColor(((BaseActivity)getActivity()).getAttrColor(R.attr.prac_content_bg));

        mComponentViews = new ArrayList<>();
        // A delayed reveal posted for a previous view of this fragment no longer applies.
        mShowRestHandler.removeCallbacksAndMessages(null);

        MTOBaseASItemIndexPath asIndexPath = asManager().getItemIndexPathAtNo(mItemNo);
        // Captured for the delayed Runnable. If mItemNo differs when it fires, createRemainingView
        // returns without adding anything.
        int savedItemNo = mItemNo;
        if (asIndexPath == null) {
            return rootLayout;
        }
        MTOBaseASItem item = asManager().getItemAtIndexPath(asIndexPath);
        if (item == null) {
            return rootLayout;
        }

        // Bottom bar that stays fixed below the scroll view
        LinearLayout fixedBottomLayout = new LinearLayout(getContext());
        // A generated id is needed so the scroll view's ABOVE rule below can point at this bar.
        fixedBottomLayout.setId(View.generateViewId());
        fixedBottomLayout.setOrientation(LinearLayout.VERTICAL);
        fixedBottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams fixedBottomLayoutRLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        fixedBottomLayoutRLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(fixedBottomLayout, fixedBottomLayoutRLP);
        mFixedBottomLayout = fixedBottomLayout;

        ScrollView scrollView = new ScrollView(getContext());
        mScrollView = scrollView;
        RelativeLayout.LayoutParams rootScrollViewRLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The scroll view ends at the top edge of the bar, so bar content is never covered by
        // scrolled content.
        rootScrollViewRLP.addRule(RelativeLayout.ABOVE, fixedBottomLayout.getId());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.setVerticalScrollBarEnabled(false);
        rootLayout.addView(scrollView, rootScrollViewRLP);

        // Content of the scroll view, holds the component views
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(mainLayout);

        // Kept in fields because createRemainingView may run later, from the handler or a
        // component callback, and must add to these same layouts.
        mRootLayout = rootLayout;
        mMainLayout = mainLayout;

        // Section items get only the section view and a spacer with 600 dp of bottom padding. The
        // method returns before any show-rest handling or answer views.
        if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section) {
            MTOASCSectionView sectionView = new MTOASCSectionView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(sectionView);
            mComponentViews.add(sectionView);

            LinearLayout blankLayout = new LinearLayout(getContext());
            blankLayout.setOrientation(LinearLayout.VERTICAL);
            blankLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            blankLayout.setPadding(0, 0, 0, Globals.dpToPx(600));
            mainLayout.addView(blankLayout);

            return rootLayout;
        }

        MTOQuestion aQuestion = asManager().getQuestion(asIndexPath);
        if (aQuestion == null) {
            return rootLayout;
        }

        // The marker view is added unless the activity reports it hidden.
        if (getMActivity().hiddenWrFaNoMa() == false) {
            MTOASCWrFaNoMaView wrfaView = new MTOASCWrFaNoMaView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(wrfaView);
            mComponentViews.add(wrfaView);
        }

        // 默认高度用固定的, 并且由 MTOASCMainDescView 的回调函数来固定高度

        if (aQuestion.mainDescs().length > 0) {
            // Default height when nothing is stored. For example, with no saved entry the view
            // starts at scroll offset 0 with a height of dpToPx(200).
            float mainDescViewHeight = Globals.dpToPx(200);
            MTOFloat mainDescViewScrollYHolder = new MTOFloat();
            MTOFloat mainDescViewHeightHolder = new MTOFloat();

            int currentOrientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
            float mainDescViewScrollY;
            // Lookups are keyed by exam id, main description id and orientation, so portrait and
            // landscape keep separate values. On a hit (return 1), the first out value is passed
            // as the view's scroll offset and the second as its height.
            // ascMainDescViewDidChangeHeight writes an offset and a height under the same key.
            if (Globals.examManager().localGetPreferenceMainDescHeight(asManager().answer().examId(), aQuestion.mainDescId(), currentOrientation,
                    mainDescViewScrollYHolder, mainDescViewHeightHolder) == 1) {
                mainDescViewScrollY = mainDescViewScrollYHolder.value;
                mainDescViewHeight = mainDescViewHeightHolder.value;
            } else {
                mainDescViewScrollY = 0.0F;
            }

            // Stored float values are rounded to ints here. The fragment is passed both as the
            // component owner and again as a later argument; its ascMainDescViewDidChangeHeight
            // writes new values back.
            MTOASCMainDescView mainDescView = new MTOASCMainDescView(getMActivity(), asManager(), asIndexPath, this,
                    Math.round(mainDescViewScrollY), Math.round(mainDescViewHeight), Globals.dpToPx(120), scrollView, this);
            mainLayout.addView(mainDescView);
            mComponentViews.add(mainDescView);
        }

        MTOASCTitleView titleView = new MTOASCTitleView(getMActivity(), asManager(), asIndexPath, this);
        mainLayout.addView(titleView);
        mComponentViews.add(titleView);
        MTOASCDescView descView = new MTOASCDescView(getMActivity(), asManager(), asIndexPath, this);
        mainLayout.addView(descView);
        mComponentViews.add(descView);

        // "Show the rest": show a button ("m") or reveal the rest after a delay in seconds
        String isShowRest = MTOPrefs.getPracticeShowRest();
        // Deferral applies only when the preference is non-empty and not "0", there is an answer,
        // the answer is practice and it is not handed in. In every other case all views are built
        // immediately.
        if (!TextUtils.isEmpty(isShowRest) && !isShowRest.equalsIgnoreCase("0") && asManager().answer() != null && asManager().answer().isPractice() && !asManager().answer().handedIn()) {
            boolean isShowRestContent = true;
            // An item whose answer was already seen, or whose lastAnswerResult is non-zero, falls
            // through and shows everything at once.
            if (!item.answer().isSeenAnswer()) {
                if (item.lastAnswerResult() == 0) {
                    // "m" means a button the user taps. Any other value is read as a whole number
                    // of seconds.
                    if (isShowRest.equalsIgnoreCase("m")) {
                        MTOASCShowRestBtnView _configView = new MTOASCShowRestBtnView(getMActivity(), asManager(), asIndexPath, this);
                        //选择答案的按钮放在顶部还是底部
                        String showAnswerPosi = MTOPrefs.getPracticeShowAnswerButton();
                        // Placement rule shared with createRemainingView: an empty value or
                        // "bottom" puts the view in the fixed bar; any other value puts it inline
                        // in the scroll content.
                        if (!TextUtils.isEmpty(showAnswerPosi) && !showAnswerPosi.equalsIgnoreCase("bottom")) {
                            mainLayout.addView(_configView);
                            mComponentViews.add(_configView);
                        } else {
                            fixedBottomLayout.addView(_configView);
                            mComponentViews.add(_configView);
                        }
                    } else {
                        int delay = 0;
                        try {
                            // A non-numeric value leaves delay at 0, so the reveal is still
                            // posted, just with no wait, and runs after this method returns.
                            delay = Integer.parseInt(isShowRest);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        mShowRestHandler.postDelayed(new Runnable() {
                            public void run() {
                                createRemainingView(savedItemNo);
                            }
                        }, delay * 1000);
                    }

                    // Blank placeholder view, removed when the rest is shown
                    MTOASCBlankView blankView = new MTOASCBlankView(getMActivity(), asManager(), asIndexPath, this);
                    // The placeholder is added in both the button case and the timed case.
                    // createRemainingView removes the first MTOASCBlankView it finds.
                    mainLayout.addView(blankView);
                    mComponentViews.add(blankView);
                    isShowRestContent = false;
                }

            }
            if (isShowRestContent) {
                // Passes the current mItemNo, so the item check in createRemainingView always
                // passes here.
                createRemainingView(mItemNo);
            }
        } else {
            createRemainingView(mItemNo);
        }

        return rootLayout;
    }

    /**
     * Called directly from onCreateView, from the delayed Runnable and from
     * asComponentViewShowRestContent. It returns silently if the activity or manager is gone or
     * the item changed. Otherwise it removes at most one show-rest button and one blank
     * placeholder, then appends the answer views in a fixed order.
     */
    private void createRemainingView(int savedItemNo) {
        if (getMActivity() == null) {
            return;
        }
        if (asManager() == null) {
            return;
        }
        if (savedItemNo != mItemNo) {
            return;
        }

        LinearLayout mainLayout = mMainLayout;
        RelativeLayout rootLayout = mRootLayout;

        MTOBaseASItemIndexPath asIndexPath = asManager().getItemIndexPathAtNo(mItemNo);
        if (asIndexPath == null) {
            return;
        }
        MTOQuestion aQuestion = asManager().getQuestion(asIndexPath);
        if (aQuestion == null) {
            return;
        }

        // Removal from the list is safe only because the loop breaks right after it. removeView is
        // called on both containers, since the button may sit in either; removing a view that is
        // not a child does nothing.
        for (int i = 0; i < mComponentViews.size(); i++) {
            MTOASComponentBaseView view = mComponentViews.get(i);
            if (view instanceof MTOASCShowRestBtnView) {
                mainLayout.removeView(view);
                mFixedBottomLayout.removeView(view);
                mComponentViews.remove(view);
                break;
            }
        }
        // The placeholder is always added to mainLayout, so only that container is searched.
        for (int i = 0; i < mComponentViews.size(); i++) {
            MTOASComponentBaseView view = mComponentViews.get(i);
            if (view instanceof MTOASCBlankView) {
                mainLayout.removeView(view);
                mComponentViews.remove(view);
                break;
            }
        }

        // The type checks are independent, so every view whose check matches is added, in this
        // order.
        if (aQuestion.isChoiceQuestion()) {
            MTOASCChoiceView view = new MTOASCChoiceView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(view);
            mComponentViews.add(view);
        }
        if (aQuestion.isFillBlankQuestion()) {
            MTOASCFillBlankView view = new MTOASCFillBlankView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(view);
            mComponentViews.add(view);
        }
        if (aQuestion.isTrueFalseQuestion()) {
            MTOASCTrueFalseView view = new MTOASCTrueFalseView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(view);
            mComponentViews.add(view);
        }
        if (aQuestion.type() == MTOQuestion.MTQuestionType_Correction) {
            MTOASCCorrectionView view = new MTOASCCorrectionView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(view);
            mComponentViews.add(view);
        }
        if (aQuestion.type() == MTOQuestion.MTQuestionType_Matching) {
            MTOASCMatchView view = new MTOASCMatchView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(view);
            mComponentViews.add(view);
        }

        if (aQuestion.type() == MTOQuestion.MTQuestionType_ShortAnswer || aQuestion.type() == MTOQuestion.MTQuestionType_Essay) {
            MTOASCShortAnswerView shortView = new MTOASCShortAnswerView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(shortView);
            mComponentViews.add(shortView);
        }

        MTOASCAnswerButtonsView answerButtons = new MTOASCAnswerButtonsView(getMActivity(), asManager(), asIndexPath, this);

        // Same placement rule as the show-rest button: an empty value or "bottom" means the fixed
        // bar.
        String showAnswerPosi = MTOPrefs.getPracticeShowAnswerButton();
        if (!TextUtils.isEmpty(showAnswerPosi) && !showAnswerPosi.equalsIgnoreCase("bottom")) {
            mainLayout.addView(answerButtons);
            mComponentViews.add(answerButtons);
        } else {
            mFixedBottomLayout.addView(answerButtons);
            mComponentViews.add(answerButtons);
        }

        MTOASCExplanationView explanationView = new MTOASCExplanationView(getMActivity(), asManager(), asIndexPath, this);
        mainLayout.addView(explanationView);
        mComponentViews.add(explanationView);

        MTOASCShowCorrectAnswerView showCorrectAnswerView = new MTOASCShowCorrectAnswerView(getMActivity(), asManager(), asIndexPath, this);
        String showCorrectAnswerPosi = MTOPrefs.getPracticeShowAnswerButton();
        if (!TextUtils.isEmpty(showCorrectAnswerPosi) && !showCorrectAnswerPosi.equalsIgnoreCase("bottom")) {
            mainLayout.addView(showCorrectAnswerView);
            mComponentViews.add(showCorrectAnswerView);
        } else {
            mFixedBottomLayout.addView(showCorrectAnswerView);
            mComponentViews.add(showCorrectAnswerView);
        }

        MTOASCQuestionNoteView questionNoteView = new MTOASCQuestionNoteView(getMActivity(), asManager(), asIndexPath, this);
        mainLayout.addView(questionNoteView);
        mComponentViews.add(questionNoteView);

        // Custom tests show the original question number instead of the question number
        if (null == asManager().singleExamASInterface() || false == asManager().singleExamASInterface().exam().isCustomTest()) {
            MTOASCSEQuestionNoView seqView = new MTOASCSEQuestionNoView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(seqView);
            mComponentViews.add(seqView);
        }
        if (null != asManager().singleExamASInterface() && asManager().singleExamASInterface().exam().isCustomTest()) {
            MTOASCCTOriginQuestionNoView ctOriginQuestionNoView = new MTOASCCTOriginQuestionNoView(getMActivity(), asManager(), asIndexPath, this);
            mainLayout.addView(ctOriginQuestionNoView);
            mComponentViews.add(ctOriginQuestionNoView);
        }

        MTOASCAddToUDBView addView = new MTOASCAddToUDBView(getMActivity(), asManager(), asIndexPath, this);
        mainLayout.addView(addView);
        mComponentViews.add(addView);

        // A blank view closes the list after all other components.
        MTOASCBlankView test_blankView = new MTOASCBlankView(getMActivity(), asManager(), asIndexPath, this);
        mainLayout.addView(test_blankView);
        mComponentViews.add(test_blankView);

        // Redraw after views were added, possibly long after the first layout.
        rootLayout.invalidate();
    }

    /**
     * Returns 0 until a scroll view exists.
     */
    @Override
    public int getScrollY() {
        if (mScrollView != null) {
            return mScrollView.getScrollY();
        }
        return 0;
    }

    /**
     * Only positive offsets are applied, since 0 is already the top. The scroll is posted so it
     * runs after the pending layout, once the added content has a height.
     */
    @Override
    public void setScrollY(int y) {
        if (mScrollView != null && y > 0) {
            mScrollView.post(new Runnable() {
                public void run() {
                    mScrollView.scrollTo(0, y);
                }
            });
        }
    }

    /**
     * Stores values under the same exam, description and orientation key that onCreateView reads.
     * Nothing is stored if the view's question cannot be found.
     */
    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView view, int offsetY, int descHeight) {
        // Save new height to local cache
        int currentOrientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
        MTOQuestion mEXQuestion = asManager().getQuestion(view.asIndexPath);
        if (mEXQuestion == null) {
            return;
        }

        Globals.examManager().localSetPreferenceMainDescHeight(asManager().answer().examId(), mEXQuestion.mainDescId(), currentOrientation,
                offsetY, descHeight);
    }

    /**
     * The calling view is not used; the rest is revealed for whatever item this fragment currently
     * shows.
     */
    @Override
    public void asComponentViewShowRestContent(MTOASComponentBaseView view) {
        createRemainingView(mItemNo);
    }
}
