/*
 * Builds one scrollable answer-sheet page for the item at mItemNo and relays the page's
 * component-view callbacks to its activity. onCreateView resolves the item through asManager() and
 * stacks the component views into a vertical layout inside a ScrollView. Every view added to the
 * layout is also appended to mComponentViews. Section items get only a section view. Questions get
 * views chosen by the activity's mark-score and statistics flags and by the question's type. The
 * main-description height and scroll offset are read from a per-exam, per-main-description,
 * per-orientation preference when the page is built, and written back by
 * ascMainDescViewDidChangeHeight.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCChoiceView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCCorrectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCExplanationView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCFillBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCGMHWMarkScoreView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCHWQuestionStatisView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMarkerCommentView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMatchView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSEQuestionNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShortAnswerAlAnView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTitleView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTrueFalseView;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOQuestion;

import java.util.ArrayList;

/**
 * Acts as both the mark-score view's listener and the short-answer view's listener, so the views
 * built below report back to this fragment.
 */
public class MTOGMHWAnswerQuestionFragment extends MTOAnswerQuestionFragment<MTOGMHWAnswerQuestionActivity> implements MTOASCGMHWMarkScoreView.MTOASCGMHWMarkScoreViewInterface, MTOASCShortAnswerAlAnView.MTOASCShortAnswerAlAnViewInterface {

    public static MTOGMHWAnswerQuestionFragment newInstance() {
        MTOGMHWAnswerQuestionFragment fragment = new MTOGMHWAnswerQuestionFragment();
        // New instances always start at page 0.
        fragment.setPageNo(0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout is created before any lookup so that a themed, empty page can still be
        // returned when the item or question cannot be resolved.
        LinearLayout mainView = new LinearLayout(getContext());
        LinearLayout.LayoutParams mainViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setLayoutParams(mainViewLayoutParams);
        mainView.setBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.mt_question_view_bg));

        // Recreated on every onCreateView so the list holds only the views of the layout being
        // built now.
        this.mComponentViews = new ArrayList<>();
        MTOBaseASItemIndexPath itemIndexPath = asManager().getItemIndexPathAtNo(mItemNo);
        // On these early returns no ScrollView is created and mScrollView is not assigned.
        if (itemIndexPath == null) return mainView;
        MTOBaseASItem item = asManager().getItemAtIndexPath(itemIndexPath);
        if (item == null) return mainView;

        ScrollView scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        // Kept so getScrollY and setScrollY can read and restore this page's scroll position.
        this.mScrollView = scrollView;
        scrollView.setVerticalScrollBarEnabled(false);
        mainView.addView(scrollView);

        LinearLayout scrollContentView = new LinearLayout(getContext());
        scrollContentView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams scrollContentViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollContentView.setLayoutParams(scrollContentViewLayoutParams);
        scrollView.addView(scrollContentView);

        // item type 1: section
        if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section) {
            MTOASCSectionView sectionView = new MTOASCSectionView(getMActivity(), asManager(), itemIndexPath, this);
            scrollContentView.addView(sectionView);
            mComponentViews.add(sectionView);

            LinearLayout heightView = new LinearLayout(getContext());
            heightView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams heightViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            heightView.setLayoutParams(heightViewLayoutParams);
            // The bottom padding adds 90dp of empty space below the section content.
            heightView.setPadding(0, 0, 0, Globals.dpToPx(90));
            scrollContentView.addView(heightView);

            return mainView;
        }

        MTOQuestion question = asManager().getQuestion(itemIndexPath);
        if (question == null) {
            return mainView;
        }

        // Added first so the mark-score view sits at the top of the page, above the statistics and
        // question content.
        if (getMActivity().isMarkScore()) {
            MTOASCGMHWMarkScoreView markScoreView = new MTOASCGMHWMarkScoreView(getMActivity(), asManager(), itemIndexPath, this, this);
            scrollContentView.addView(markScoreView);
            mComponentViews.add(markScoreView);
        }
        if (getMActivity().isIncludeQuestionStatis()) {
            MTOASCHWQuestionStatisView statisView = new MTOASCHWQuestionStatisView(getMActivity(), asManager(), itemIndexPath, this);
            scrollContentView.addView(statisView);
            mComponentViews.add(statisView);
        }
        // The defaults are 200dp of height and a scroll of 0. Both are replaced only when the
        // preference lookup returns 1, filling the two MTOFloat holders as out-parameters. For
        // example, a stored 350.4 height and 12.6 scroll become 350 and 13 after Math.round.
        if (question.mainDescs().length > 0) {
            float mainDescViewHeight = Globals.dpToPx(200);
            float curScrollY = 0;
            MTOFloat mainDescHeightHolder = new MTOFloat();
            MTOFloat scrollYHolder = new MTOFloat();
            // The orientation is part of the preference key, so portrait and landscape keep
            // separate saved heights for the same main description.
            Configuration configuration = MTestMApplication.sContext.getResources().getConfiguration();
            if (Globals.examManager().localGetPreferenceMainDescHeight(asManager().answer().examId(), question.mainDescId(), configuration.orientation, scrollYHolder, mainDescHeightHolder) == 1) {
                curScrollY = scrollYHolder.value;
                mainDescViewHeight = mainDescHeightHolder.value;
            }
            // The page's ScrollView is passed in along with the restored offset and height.
            MTOASCMainDescView mainDescView = new MTOASCMainDescView(getMActivity(), asManager(), itemIndexPath, this, Math.round(curScrollY), Math.round(mainDescViewHeight), Globals.dpToPx(120), scrollView, this);
            scrollContentView.addView(mainDescView);
            mComponentViews.add(mainDescView);
        }
        MTOASCTitleView titleView = new MTOASCTitleView(getMActivity(), asManager(), itemIndexPath, this);
        scrollContentView.addView(titleView);
        mComponentViews.add(titleView);

        MTOASCDescView descView = new MTOASCDescView(getMActivity(), asManager(), itemIndexPath, this);
        scrollContentView.addView(descView);
        mComponentViews.add(descView);

        // The type checks below are independent ifs, not an else chain, so a question that
        // satisfies several of them gets each matching answer view in this order.
        if (question.isChoiceQuestion()) {
            MTOASCChoiceView choiceView = new MTOASCChoiceView(getMActivity(), asManager(), itemIndexPath, this);
            scrollContentView.addView(choiceView);
            mComponentViews.add(choiceView);
        }
        if (question.isFillBlankQuestion()) {
            MTOASCFillBlankView fillBlankView = new MTOASCFillBlankView(getMActivity(), asManager(), itemIndexPath, this);
            scrollContentView.addView(fillBlankView);
            mComponentViews.add(fillBlankView);
        }
        if (question.isTrueFalseQuestion()) {
            MTOASCTrueFalseView trueFalseView = new MTOASCTrueFalseView(getMActivity(), asManager(), itemIndexPath, this);
            scrollContentView.addView(trueFalseView);
            mComponentViews.add(trueFalseView);
        }
        // question type 14: correction
        if (question.type() == MTOQuestion.MTQuestionType_Correction) {
            MTOASCCorrectionView choiceView = new MTOASCCorrectionView(getMActivity(), asManager(), itemIndexPath, this);
            scrollContentView.addView(choiceView);
            mComponentViews.add(choiceView);
        }
        // question type 5: match
        if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            MTOASCMatchView matchView = new MTOASCMatchView(getMActivity(), asManager(), itemIndexPath, this);
            scrollContentView.addView(matchView);
            mComponentViews.add(matchView);
        }
        // question types 0 and 7: short answer / analysis
        if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer ||
                question.type() == MTOQuestion.MTQuestionType_Essay) {
            // The fragment is passed twice: once as the general component owner and once as the
            // short-answer listener that receives image-choice requests.
            MTOASCShortAnswerAlAnView saView = new MTOASCShortAnswerAlAnView(getMActivity(), asManager(), itemIndexPath, this, this);
            scrollContentView.addView(saView);
            mComponentViews.add(saView);
        }
        // The marker comment view appears only when not in mark-score mode, the reverse of the
        // mark-score view at the top.
        if (!getMActivity().isMarkScore()) {
            MTOASCMarkerCommentView markerCommentView = new MTOASCMarkerCommentView(getMActivity(), asManager(), itemIndexPath, this);
            scrollContentView.addView(markerCommentView);
            mComponentViews.add(markerCommentView);
        }
        MTOASCExplanationView explanationView = new MTOASCExplanationView(getMActivity(), asManager(), itemIndexPath, this);
        scrollContentView.addView(explanationView);
        mComponentViews.add(explanationView);

        MTOASCSEQuestionNoView questionNoView = new MTOASCSEQuestionNoView(getMActivity(), asManager(), itemIndexPath, this);
        scrollContentView.addView(questionNoView);
        mComponentViews.add(questionNoView);

        LinearLayout heightView = new LinearLayout(getContext());
        heightView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams heightViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        heightView.setLayoutParams(heightViewLayoutParams);
        // The 600dp bottom padding leaves room to scroll the last question views well up the
        // screen.
        heightView.setPadding(0, 0, 0, Globals.dpToPx(600));
        scrollContentView.addView(heightView);

        return mainView;
    }

    //region ScrollView
    ScrollView mScrollView;
    @Override
    public int getScrollY() {
        // Returns 0 when no ScrollView was built, for example on a page whose item could not be
        // resolved.
        if(mScrollView != null) {
            return mScrollView.getScrollY();
        }
        else {
            return 0;
        }
    }

    @Override
    public void setScrollY(final int scrollY) {
        // Values of 0 or below are ignored. The scroll is posted to run after the current layout
        // pass, so scrollTo acts on measured content instead of an empty ScrollView.
        if(mScrollView != null && scrollY > 0) {
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(0, scrollY);
                }
            });
        }
    }
    //endregion

    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView mainDescView, int mainDescViewScrollY, int mainDescViewHeight) {
        // Writes the new offset and height under the same exam ID, main-description ID and
        // orientation key that onCreateView reads. The next build of a page with this main
        // description then restores them.
        Configuration configuration = MTestMApplication.sContext.getResources().getConfiguration();
        MTOQuestion question = asManager().getQuestion(mainDescView.asIndexPath);
        // If the question cannot be resolved, nothing is saved.
        if (question == null) return;
        Globals.examManager().localSetPreferenceMainDescHeight(asManager().answer().examId(), question.mainDescId(), configuration.orientation, mainDescViewScrollY, mainDescViewHeight);
    }

    @Override
    public void ascGMHWMarkScoreViewOnModified(MTOASCGMHWMarkScoreView view, boolean modified) {
        // Only a true value is forwarded. A false report never clears the activity's modified
        // flag, and nothing happens if the fragment is detached from its activity.
        if(modified && getMActivity() != null) {
            getMActivity().setDataIsModified(modified);
        }
    }

    @Override
    public void ascShortAnswerAlAnViewChooseImage(MTOASCShortAnswerAlAnView saView) {

    }
}
