/*
 * Builds the page for one answer-sheet item: it finds the item by mItemNo through asManager() and
 * stacks component views inside a vertical scroll view. A section item gets a section view, while
 * a question gets a score header, an optional main description, a title, a description,
 * type-specific answer views, an explanation and trailing padding. Every component view is also
 * kept in mComponentViews in the order it is added. The fragment serves as callback target for its
 * views: score edits mark the activity as modified, and main-description size changes are saved
 * per exam, main description and screen orientation.
 */
package com.quasavo.mtestm.activity.answersheetv2;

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
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMatchView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSetQuestionScoreView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShortAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTitleView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTrueFalseView;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOQuestion;

import java.util.ArrayList;

public class MTOSQSAnswerQuestionFragment extends MTOAnswerQuestionFragment<MTOSQSAnswerQuestionActivity> implements
        MTOASCSetQuestionScoreView.MTOASCSetQuestionScoreViewInterface {

    /**
     * Creates the fragment with page number 0; no arguments bundle is set here.
     */
    public static MTOSQSAnswerQuestionFragment newInstance() {
        MTOSQSAnswerQuestionFragment fragment = new MTOSQSAnswerQuestionFragment();
        fragment.setPageNo(0);
        return fragment;
    }

    /**
     * Stays null when onCreateView returns before an item is found, so getScrollY and setScrollY
     * check it before use.
     */
    ScrollView mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This outer layout is returned on every path, including the early returns, so the
        // fragment always has a view with the themed background even when no item exists.
        LinearLayout layout = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams LayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(LayoutParams);
        layout.setBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.mt_question_view_bg));

        // A fresh list on each view creation keeps components of an earlier view out of the list.
        this.mComponentViews = new ArrayList<>();

        // A missing index path or item yields only the empty background layout, with no scroll
        // view.
        MTOBaseASItemIndexPath itemIndexPath = asManager().getItemIndexPathAtNo(this.mItemNo);
        if (itemIndexPath == null) return layout;

        MTOBaseASItem item = asManager().getItemAtIndexPath(itemIndexPath);
        if (item == null) return layout;

        mScrollView = new ScrollView(this.getContext());
        mScrollView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mScrollView.setVerticalScrollBarEnabled(false);
        layout.addView(mScrollView);

        // WRAP_CONTENT height lets the content grow past the viewport so the ScrollView has
        // something to scroll.
        LinearLayout contentLayout = new LinearLayout(this.getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(contentLayout);

        // item type 1 is a section header
        if (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section) {
            MTOASCSectionView sectionView = new MTOASCSectionView<>(
                    getMActivity(),
                    asManager(),
                    itemIndexPath,
                    this);
            contentLayout.addView(sectionView);
            this.mComponentViews.add(sectionView);

            // The empty view's 90dp bottom padding adds blank space below the section view inside
            // the scrollable content.
            LinearLayout paddingView = new LinearLayout(this.getContext());
            paddingView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paddingView.setLayoutParams(layoutParams);
            paddingView.setPadding(0, 0, 0, Globals.dpToPx(90));

            contentLayout.addView(paddingView);
        } else {
            // Reaching here with no question returns the layout with an empty scroll view already
            // attached.
            MTOQuestion question = asManager().getQuestion(itemIndexPath);
            if (question == null) return layout;

            // The fragment is passed twice; it implements this view's interface, whose callback
            // ascSetQuestionScoreViewOnModified is below.
            MTOASCSetQuestionScoreView refreshHeaderView = new MTOASCSetQuestionScoreView<>(
                    getMActivity(),
                    asManager(),
                    itemIndexPath,
                    this,
                    this
            );
            contentLayout.addView(refreshHeaderView);
            this.mComponentViews.add(refreshHeaderView);

            // The main description block appears only when the question has at least one main
            // description; otherwise the title comes directly after the score header.
            if (question.mainDescs().length > 0) {
                float mainDescHeight = Globals.dpToPx(200);
                float mainDescScrollY = 0;
                MTOFloat scrollYHolder = new MTOFloat();
                MTOFloat heightHolder = new MTOFloat();
                // Orientation is read at creation; ascMainDescViewDidChangeHeight reads it again
                // at save time, so a size saved in landscape is looked up again only in landscape.
                int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
                // The saved size is keyed by exam, main description and orientation, so portrait
                // and landscape keep separate sizes. The defaults of 200dp and offset 0 stay unless
                // the lookup returns 1, in which case the holders supply the offset and the height.
                if (Globals.examManager().localGetPreferenceMainDescHeight(
                        asManager().answer().examId(),
                        question.mainDescId(),
                        orientation,
                        scrollYHolder,
                        heightHolder) == 1) {
                    mainDescScrollY = scrollYHolder.value;
                    mainDescHeight = heightHolder.value;
                }
                // Stored values are floats but the view takes ints: an offset of 1.6 rounds to 2,
                // and a height of 412.5 rounds to 413.
                MTOASCMainDescView mainDescView =
                        new MTOASCMainDescView<>(
                                getMActivity(),
                                asManager(),
                                itemIndexPath,
                                this,
                                Math.round(mainDescScrollY),
                                Math.round(mainDescHeight),
                                Globals.dpToPx(120),
                                mScrollView,
                                this);
                // The view gets the restored offset and height, the scroll view and this fragment;
                // ascMainDescViewDidChangeHeight below stores the offset and height it reports
                // under the key used for the lookup above.
                contentLayout.addView(mainDescView);
                this.mComponentViews.add(mainDescView);
            }

            // Title and description are added for every question, whatever its type.
            MTOASCTitleView titleView = new MTOASCTitleView<>(
                    getMActivity(),
                    asManager(),
                    itemIndexPath,
                    this);
            contentLayout.addView(titleView);
            this.mComponentViews.add(titleView);

            MTOASCDescView descView = new MTOASCDescView<>(
                    getMActivity(),
                    asManager(),
                    itemIndexPath,
                    this);
            contentLayout.addView(descView);
            this.mComponentViews.add(descView);

            // These checks are separate ifs rather than else-if, so a question matching several of
            // them gets every matching view, stacked in this fixed order: choice, fill-blank,
            // true/false, correction, match, short answer.
            if (question.isChoiceQuestion()) {
                MTOASCChoiceView choiceView = new MTOASCChoiceView<>(
                        getMActivity(),
                        asManager(),
                        itemIndexPath,
                        this);
                contentLayout.addView(choiceView);
                this.mComponentViews.add(choiceView);
            }

            if (question.isFillBlankQuestion()) {
                MTOASCFillBlankView fillBlankView = new MTOASCFillBlankView<>(
                        getMActivity(),
                        asManager(),
                        itemIndexPath,
                        this);
                contentLayout.addView(fillBlankView);
                this.mComponentViews.add(fillBlankView);
            }

            if (question.isTrueFalseQuestion()) {
                MTOASCTrueFalseView trueFalseView = new MTOASCTrueFalseView<>(
                        getMActivity(),
                        asManager(),
                        itemIndexPath,
                        this);
                contentLayout.addView(trueFalseView);
                this.mComponentViews.add(trueFalseView);
            }

            // question type 14: correction question
            if (question.type() == MTOQuestion.MTQuestionType_Correction) {
                MTOASCCorrectionView correctionView = new MTOASCCorrectionView<>(
                        getMActivity(),
                        asManager(),
                        itemIndexPath,
                        this);
                contentLayout.addView(correctionView);
                this.mComponentViews.add(correctionView);
            }

            // question type 5: match question
            if (question.type() == MTOQuestion.MTQuestionType_Matching) {
                MTOASCMatchView matchView = new MTOASCMatchView<>(
                        getMActivity(),
                        asManager(),
                        itemIndexPath,
                        this);
                contentLayout.addView(matchView);
                this.mComponentViews.add(matchView);
            }

            // question types 0 and 7 take a short answer
            if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer ||
                    question.type() == MTOQuestion.MTQuestionType_Essay) {
                MTOASCShortAnswerView shortAnswerView = new MTOASCShortAnswerView<>(
                        getMActivity(),
                        asManager(),
                        itemIndexPath,
                        this);
                contentLayout.addView(shortAnswerView);
                this.mComponentViews.add(shortAnswerView);
            }

            // The explanation always comes after the answer views and before the padding.
            MTOASCExplanationView explanationView = new MTOASCExplanationView<>(
                    getMActivity(),
                    asManager(),
                    itemIndexPath,
                    this);
            contentLayout.addView(explanationView);
            this.mComponentViews.add(explanationView);

            // The 600dp bottom padding adds far more blank space below a question than the 90dp
            // used for a section.
            LinearLayout paddingView = new LinearLayout(this.getContext());
            paddingView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paddingView.setLayoutParams(layoutParams);
            paddingView.setPadding(0, 0, 0, Globals.dpToPx(600));

            contentLayout.addView(paddingView);
        }

        return layout;
    }

    @Override
    public int getScrollY() {
        // With no scroll view built, the position reported is the top, 0.
        if (mScrollView != null) {
            return mScrollView.getScrollY();
        } else {
            return 0;
        }
    }

    @Override
    public void setScrollY(final int scrollY) {
        // Only positive offsets are applied, because a new scroll view already starts at 0 and a
        // zero or negative value needs no scroll.
        if (mScrollView != null && scrollY > 0) {
            // Posting defers the scroll through the view's message queue so it runs after pending
            // layout; scrolling at once could be clamped to 0 while the content has not been
            // measured.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // scrollY is final so the Runnable can capture it; for example, a value of 480
                    // restores a page 480 pixels down.
                    mScrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView mainDescView, int offsetY, int descHeight) {
        // Reading orientation here keys the saved size the same way onCreateView keys its lookup.
        int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
        MTOQuestion question = asManager().getQuestion(mainDescView.asIndexPath);
        // With no question at this index path, nothing is saved.
        if (question == null) return;
        // The int offset and height are saved and read back later as floats through MTOFloat
        // holders in onCreateView.
        Globals.examManager().localSetPreferenceMainDescHeight(asManager().answer().examId(),
                question.mainDescId(), orientation, offsetY, descHeight);
    }

    @Override
    public void ascSetQuestionScoreViewOnModified(MTOASCSetQuestionScoreView view, boolean isModified) {
        // Only true is forwarded; a false report never clears the activity's modified flag.
        if (isModified) {
            // The activity can be null when the fragment is not attached, so the flag is then not
            // set.
            if (this.getMActivity() != null) {
                getMActivity().setDataIsModified(isModified);
            }
        }
    }
}
