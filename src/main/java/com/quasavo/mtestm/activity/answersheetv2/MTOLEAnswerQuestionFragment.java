/*
 * Builds the page for one answer-sheet item number by resolving the item's index path through the
 * answer sheet manager. It then stacks component views in a vertical list inside a scroll view,
 * with a bar pinned to the bottom that can hold the answer buttons. Level and section items get
 * only their own header view. Question items get, in order, a status view, an optional main
 * description, the title, the description, one view per matching question kind, the answer
 * buttons, the explanation, the note, the sequence number and the MTOASCAddToUDBView. Most created
 * views are also collected in mComponentViews. The main description's height and offset are saved
 * per exam, description and orientation when they change, and are read back the next time the page
 * is built.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;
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
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCChoiceView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCCorrectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCExplanationView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCFillBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCLevelView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMatchView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCQuestionNoteView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSEQuestionNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCSectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShortAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTitleView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTrueFalseView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCWrFaNoMaView;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;

import java.util.ArrayList;

/**
 * Fragment for a single item page, bound to MTOLEAnswerQuestionActivity through the superclass
 * type parameter, with its scroll position exposed through getScrollY and setScrollY.
 */
public class MTOLEAnswerQuestionFragment extends MTOAnswerQuestionFragment<MTOLEAnswerQuestionActivity> {
    /**
     * Assigned only in onCreateView once the item is found. Until then it is null, so getScrollY
     * returns 0 and setScrollY does nothing.
     */
    ScrollView mScrollView;

    /**
     * The page number is always set to 0 here. The item number read as mItemNo in onCreateView is
     * not set by this factory.
     */
    public static MTOLEAnswerQuestionFragment newInstance() {
        MTOLEAnswerQuestionFragment fragment = new MTOLEAnswerQuestionFragment();
        fragment.setPageNo(0);
        return fragment;
    }

    public MTOLEAnswerQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Always returns the root RelativeLayout, even when nothing can be shown. If the index path or
     * item is missing, the root has only its background. If the question is missing, the root
     * holds an empty scroll view and an empty bottom bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getContext());
        ViewGroup.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(frameLayoutParams);
        layout.setBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.prac_content_bg));

        // Replaced on each call before any early return, so views from an earlier build are
        // dropped and a failed lookup leaves the list empty.
        mComponentViews = new ArrayList<>();

        MTOBaseASItemIndexPath asIndexPath = asManager().getItemIndexPathAtNo(mItemNo);
        if (asIndexPath == null) {
            return layout;
        }
        MTOBaseASItem asItem = asManager().getItemAtIndexPath(asIndexPath);
        if (asItem == null) {
            return layout;
        }

        LinearLayout buttonsLL = new LinearLayout(getContext());
        // A generated id is needed because the scroll view's ABOVE rule below refers to this bar
        // by id.
        buttonsLL.setId(View.generateViewId());
        buttonsLL.setOrientation(LinearLayout.VERTICAL);
        buttonsLL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                     ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams buttonsLLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the bar to the bottom edge so it stays visible while the list scrolls.
        buttonsLLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(buttonsLL, buttonsLLParams );

        mScrollView = new ScrollView(getContext());
        RelativeLayout.LayoutParams scrollViewLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scrollViewLayoutParams.addRule(RelativeLayout.ABOVE, buttonsLL.getId());
        // These FrameLayout params are replaced when the view is added with
        // scrollViewLayoutParams, so the ABOVE rule is what governs the final placement.
        mScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mScrollView.setVerticalScrollBarEnabled(false);
        layout.addView(mScrollView, scrollViewLayoutParams);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(llLayoutParams);
        mScrollView.addView(ll);

        // level item
        if (asItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Level) {
            // A level item shows only its level view plus a 90 dp spacer, then returns. No status,
            // question or button views are made, and the bottom bar stays empty.
            MTOASCLevelView levelView = new MTOASCLevelView(getMActivity(), asManager(), asIndexPath,
                                                                 this);
            ll.addView(levelView);
            mComponentViews.add(levelView);

            LinearLayout bll = new LinearLayout(getContext());
            bll.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams lvlLayoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            bll.setLayoutParams(lvlLayoutParams);
            // Bottom padding on an otherwise empty layout adds 90 dp of blank space below the
            // level view.
            bll.setPadding(0, 0, 0, Globals.dpToPx(90));
            ll.addView(bll);

            return layout;
        }

        // section item
        if (asItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Section) {
            // Section items follow the same pattern as level items: one header view, a 90 dp
            // spacer and an early return.
            MTOASCSectionView sectioView = new MTOASCSectionView(getMActivity(),
                                                                      asManager(),
                                                                      asIndexPath,
                                                                      this);
            ll.addView(sectioView);
            mComponentViews.add(sectioView);

            LinearLayout bll = new LinearLayout(getContext());
            bll.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams sctLayoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            bll.setLayoutParams(sctLayoutParams);
            bll.setPadding(0, 0, 0, Globals.dpToPx(90));
            ll.addView(bll);

            return layout;
        }

        // A missing question ends the build here, after the scroll view and bottom bar are already
        // attached but before any component view is created.
        MTOQuestion question = asManager().getQuestion(asIndexPath);
        if (question == null) {
            return layout;
        }

        // The status view is created for every question and always sits first in the list.
        MTOASCWrFaNoMaView statusView
                = new MTOASCWrFaNoMaView(getMActivity(), asManager(), asIndexPath, this);
        ll.addView(statusView);
        mComponentViews.add(statusView);

        // The main description block is built only when the question has at least one main
        // description.
        if (question.mainDescs().length > 0) {
            // Defaults used when nothing is saved for this exam, description and orientation: a
            // height of 200 dp and an offset of 0.
            int mainDescHeight = Globals.dpToPx(200);
            int mainDescScrollY = 0;
            MTOFloat scrollYHolder = new MTOFloat();
            MTOFloat heightHolder = new MTOFloat();
            int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
            // The saved offset and height are used only when the lookup returns 1. Otherwise they
            // stay 0 and 200 dp. Saved values are keyed by exam, main description and orientation,
            // so portrait and landscape keep separate values.
            if (Globals.examManager().localGetPreferenceMainDescHeight(asManager().answer().examId(),
                                                                       question.mainDescId(),
                                                                       orientation, scrollYHolder, heightHolder)
                == 1) {
                // Saved values are rounded to the nearest int. For example, a height of 250.6
                // becomes 251 and an offset of 40.4 becomes 40.
                mainDescHeight = Math.round(heightHolder.value);
                mainDescScrollY = Math.round(scrollYHolder.value);
            }

            // Receives the chosen offset and height, a fixed 120 dp value, and the page scroll
            // view. The fragment is passed in two argument positions.
            MTOASCMainDescView mainDescView = new MTOASCMainDescView(getMActivity(),
                    asManager(),
                    asIndexPath,
                    this,
                    mainDescScrollY,
                    mainDescHeight,
                    Globals.dpToPx(120),
                    mScrollView,
                    this);
            ll.addView(mainDescView);
            mComponentViews.add(mainDescView);
        }

        MTOASCTitleView titleView = new MTOASCTitleView(getMActivity(),
                                                                      asManager(),
                                                                      asIndexPath,
                                                                      this);
        ll.addView(titleView);
        mComponentViews.add(titleView);

        MTOASCDescView descView =
                new MTOASCDescView(getMActivity(),
                                                                    asManager(),
                                                                    asIndexPath,
                                                                    this);
        ll.addView(descView);
        mComponentViews.add(descView);

        // The kind checks are separate ifs, not else-if. A question that matches several checks
        // gets each matching view in this order, and one that matches none gets no answer input
        // view.
        if (question.isChoiceQuestion()) {
            final MTOASCChoiceView choicesView = new MTOASCChoiceView(getMActivity(),
                                                                                asManager(),
                                                                                asIndexPath,
                                                                                this);
            ll.addView(choicesView);
            mComponentViews.add(choicesView);
        }

        if (question.isFillBlankQuestion()) {
            final MTOASCFillBlankView fillBlankView = new MTOASCFillBlankView(getMActivity(),
                                                                                asManager(),
                                                                                asIndexPath,
                                                                                this);
            ll.addView(fillBlankView);
            mComponentViews.add(fillBlankView);
        }

        if (question.isTrueFalseQuestion()) {
            final MTOASCTrueFalseView tfView = new MTOASCTrueFalseView(getMActivity(),
                                                                                asManager(),
                                                                                asIndexPath,
                                                                                this);
            ll.addView(tfView);
            mComponentViews.add(tfView);
        }

        if (question.type() == MTOQuestion.MTQuestionType_Correction) {
            final MTOASCCorrectionView corrView = new MTOASCCorrectionView(getMActivity(),
                                                                                asManager(),
                                                                                asIndexPath,
                                                                                this);
            ll.addView(corrView);
            mComponentViews.add(corrView);
        }

        if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            final MTOASCMatchView matchView = new MTOASCMatchView(getMActivity(),
                    asManager(),
                    asIndexPath,
                    this);
            ll.addView(matchView);
            mComponentViews.add(matchView);
        }

        // Short answer and essay questions share the same input view.
        if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer
                || question.type() == MTOQuestion.MTQuestionType_Essay) {
            final MTOASCShortAnswerView shortAnswerView = new MTOASCShortAnswerView(getMActivity(),
                    asManager(),
                    asIndexPath,
                    this);
            ll.addView(shortAnswerView);
            mComponentViews.add(shortAnswerView);
        }

        final MTOASCAnswerButtonsView ashView = new MTOASCAnswerButtonsView(getMActivity(), asManager(), asIndexPath, this);
        // The preference decides where the answer buttons go. An empty value or "bottom" (matched
        // case-insensitively, so "Bottom" also counts) puts them in the pinned bar. Any other
        // non-empty value places them inline, right after the answer input views.
        String mosabtn = MTOPrefs.getPracticeShowAnswerButton();
        if (!TextUtils.isEmpty(mosabtn) && !mosabtn.equalsIgnoreCase("bottom")) {
            ll.addView(ashView);
            mComponentViews.add(ashView);
        } else {
            // In the bottom-bar case the buttons view is not added to mComponentViews, so code
            // that walks that list does not reach it.
            buttonsLL.addView(ashView);
        }

        final MTOASCExplanationView explanView = new MTOASCExplanationView(getMActivity(),
                                                                                asManager(),
                                                                                asIndexPath,
                                                                                this);
        ll.addView(explanView);
        mComponentViews.add(explanView);

        final MTOASCQuestionNoteView noteView = new MTOASCQuestionNoteView(getMActivity(),
                                                                                asManager(),
                                                                                asIndexPath,
                                                                                this);
        ll.addView(noteView);
        mComponentViews.add(noteView);

        final MTOASCSEQuestionNoView seqNoView = new MTOASCSEQuestionNoView(getMActivity(),
                asManager(),
                asIndexPath,
                this);
        ll.addView(seqNoView);
        mComponentViews.add(seqNoView);

        final MTOASCAddToUDBView addtoudbView = new MTOASCAddToUDBView(getMActivity(),
                                                                                asManager(),
                                                                                asIndexPath,
                                                                                this);
        ll.addView(addtoudbView);
        mComponentViews.add(addtoudbView);

        // A trailing spacer follows the last component so the content can scroll well past its
        // end.
        LinearLayout bll = new LinearLayout(getContext());
        bll.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lvlLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        bll.setLayoutParams(lvlLayoutParams);
        // The 600 dp here is larger than the 90 dp spacer used for level and section pages.
        bll.setPadding(0, 0, 0, Globals.dpToPx(600));
        ll.addView(bll);

        return layout;
    }

    /// PUBLIC methods
    @Override
    public int getScrollY() {
        // Reports 0 when the view has not been built yet, the same value as a list scrolled to the
        // top.
        if (mScrollView != null) {
            return mScrollView.getScrollY();
        }
        return 0;
    }

    @Override
    public void setScrollY(final int scrollY) {
        // Zero and negative offsets are ignored, so restoring 0 leaves the current position
        // unchanged instead of scrolling to the top.
        if (mScrollView == null || scrollY <= 0) {
            return;
        }
        // The scroll is posted to the view's queue so it runs after pending layout. An immediate
        // scrollTo before the content is measured could be clamped to a shorter height.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, scrollY);
            }
        });
    }

    /**
     * Persists the main description's new offset and height for later builds of this page.
     */
    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView view, int offsetY, int descHeight) {
        // Orientation is read at the time of the change, so both values are saved under whichever
        // orientation is current. Nothing is saved when the question cannot be loaded.
        int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
        // The question is looked up from the reporting view's own index path, not from this
        // fragment's item number.
        MTOQuestion question = asManager().getQuestion(view.asIndexPath);
        if (question == null) {
            return;
        }
        // Writes under the same exam id, main description id and orientation key that onCreateView
        // reads with localGetPreferenceMainDescHeight. The next page built for this description in
        // this orientation therefore starts at these values.
        Globals.examManager().localSetPreferenceMainDescHeight(asManager().answer().examId(),
                                                               question.mainDescId(),
                                                               orientation, offsetY, descHeight);
    }
}
