/*
 * Builds the scrollable view of one question page for the question-set answer screen. onCreateView
 * resolves the page's item path through the answer-sheet manager and, only when the path, item,
 * public-question interface and question all exist, stacks component views in a fixed order: the
 * optional MTOASCPQFaNoView, main description, title, description, the answer views that match the
 * question type, explanation, note, question number and add-to-UDB view, then a bottom spacer.
 * Every component goes into both the layout and mComponentViews. The main description's height and
 * scroll offset are read from a preference kept per exam, description and screen orientation, and
 * ascMainDescViewDidChangeHeight writes them back.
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
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCAddToUDBView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCChoiceView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCCorrectionView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCExplanationView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCFillBlankView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMatchView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCPQFaNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCPQQuestionNoView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCQuestionNoteView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCShortAnswerView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTitleView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCTrueFalseView;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOQuestion;

import java.util.ArrayList;

public class MTOPQAnswerQuestionFragment extends MTOAnswerQuestionFragment<MTOPQAnswerQuestionActivity> {

    ScrollView mScrollView;

    static public MTOPQAnswerQuestionFragment newInstance()
    {
        MTOPQAnswerQuestionFragment ret = new MTOPQAnswerQuestionFragment();
        ret.setPageNo(0);
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // mainLayout is returned on every path, so an early return still yields a page with the
        // themed background.
        LinearLayout mainLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(layoutParams);
        mainLayout.setBackgroundColor( ((BaseActivity)getActivity()).getAttrColor(R.attr.mt_question_view_bg));

        // A fresh list on each view creation means mComponentViews only holds the components of
        // the view being built.
        mComponentViews = new ArrayList<>();
        MTOBaseASItemIndexPath asIndexPath = asManager().getItemIndexPathAtNo(mItemNo);
        // These early returns happen before the scroll view exists; on a first creation
        // mScrollView stays null, so getScrollY gives 0 and setScrollY does nothing.
        if (asIndexPath == null) return mainLayout;
        if (asManager().getItemAtIndexPath(asIndexPath) == null) return mainLayout;
        if (asManager().publicQuestionASInterface() == null) return mainLayout;

        ScrollView scrollView = new ScrollView(getContext());
        mScrollView =  scrollView;
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.setVerticalScrollBarEnabled(false);
        mainLayout.addView(scrollView);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(layout);


        MTOQuestion question = asManager().getQuestion(asIndexPath);
        // The scroll view is already attached here, so a missing question leaves an empty
        // scrolling area.
        if (question == null) return mainLayout;

        // The view is left out when the activity was started with ARG_Hidden_FaNo set to true.
        if( ! getMActivity().hiddenFaNo() )
        {
            MTOASCPQFaNoView ascFaNoView = new MTOASCPQFaNoView(getMActivity(), asManager(), asIndexPath, this);
            layout.addView(ascFaNoView);
            mComponentViews.add(ascFaNoView);
        }

        // The main description view is added only when the question has at least one main
        // description.
        if( question.mainDescs().length > 0 )
        {
            // Defaults of 200dp height and offset 0 are kept unless the preference lookup returns
            // 1.
            int mainDescHeight = Globals.dpToPx(200);
            int mainDescScrollY = 0;
            MTOFloat fy = new MTOFloat();
            MTOFloat fh = new MTOFloat();
            // The orientation is part of the preference key, so portrait and landscape keep
            // separate sizes for the same description.
            Configuration config = MTestMApplication.sContext.getResources().getConfiguration();
            int orientation = config.orientation;
            if( Globals.examManager().localGetPreferenceMainDescHeight( asManager().answer().examId(), question.mainDescId(), orientation, fy, fh) == 1 )
            {
                // Stored floats are rounded to whole pixels, for example 152.6 becomes 153.
                mainDescScrollY = Math.round(fy.value);
                mainDescHeight = Math.round(fh.value);
            }

            MTOASCMainDescView ascMainDescView = new MTOASCMainDescView(getMActivity(), asManager(), asIndexPath, this, mainDescScrollY, mainDescHeight, Globals.dpToPx(120), scrollView, this);
            layout.addView(ascMainDescView);
            mComponentViews.add(ascMainDescView);
        }

        MTOASCTitleView ascTitleView = new MTOASCTitleView(getMActivity(), asManager(), asIndexPath, this);
        layout.addView(ascTitleView);
        mComponentViews.add(ascTitleView);

        MTOASCDescView ascDescView = new MTOASCDescView(getMActivity(), asManager(), asIndexPath, this);
        layout.addView(ascDescView);
        mComponentViews.add(ascDescView);

        // Each type check stands alone, so a question passing more than one check gets every
        // matching view, in this order.
        if( question.isChoiceQuestion() )
        {
            MTOASCChoiceView ascChoiceView = new MTOASCChoiceView(getMActivity(), asManager(), asIndexPath, this);
            layout.addView(ascChoiceView);
            mComponentViews.add(ascChoiceView);
        }

        if( question.isFillBlankQuestion() )
        {
            MTOASCFillBlankView ascFillBlankView = new MTOASCFillBlankView(getMActivity(), asManager(), asIndexPath, this);
            layout.addView(ascFillBlankView);
            mComponentViews.add(ascFillBlankView);
        }

        if( question.isTrueFalseQuestion() )
        {
            MTOASCTrueFalseView ascTrueFalseView = new MTOASCTrueFalseView(getMActivity(), asManager(), asIndexPath, this);
            layout.addView(ascTrueFalseView);
            mComponentViews.add(ascTrueFalseView);
        }

        if( question.type() == MTOQuestion.MTQuestionType_Correction )
        {
            MTOASCCorrectionView ascCorrectionView = new MTOASCCorrectionView(getMActivity(), asManager(), asIndexPath, this);
            layout.addView(ascCorrectionView);
            mComponentViews.add(ascCorrectionView);
        }

        if( question.type() == MTOQuestion.MTQuestionType_Matching )
        {
            MTOASCMatchView ascMatchView = new MTOASCMatchView(getMActivity(), asManager(), asIndexPath, this);
            layout.addView(ascMatchView);
            mComponentViews.add(ascMatchView);
        }

        // Short answer and essay questions share the same view.
        if( question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay )
        {
            MTOASCShortAnswerView ascShortAnswerView = new MTOASCShortAnswerView(getMActivity(), asManager(), asIndexPath, this);
            layout.addView(ascShortAnswerView);
            mComponentViews.add(ascShortAnswerView);
        }

        // The views from here on are added for every question, whatever its type.
        MTOASCExplanationView ascExplanationView = new MTOASCExplanationView(getMActivity(), asManager(), asIndexPath, this);
        layout.addView(ascExplanationView);
        mComponentViews.add(ascExplanationView);

        MTOASCQuestionNoteView ascQuestionNoteView = new MTOASCQuestionNoteView(getMActivity(), asManager(), asIndexPath, this);
        layout.addView(ascQuestionNoteView);
        mComponentViews.add(ascQuestionNoteView);

        MTOASCPQQuestionNoView ascQuestionNoView = new MTOASCPQQuestionNoView(getMActivity(), asManager(), asIndexPath, this);
        layout.addView(ascQuestionNoView);
        mComponentViews.add(ascQuestionNoView);

        MTOASCAddToUDBView ascAddToUDBView = new MTOASCAddToUDBView(getMActivity(), asManager(), asIndexPath, this);
        layout.addView(ascAddToUDBView);
        mComponentViews.add(ascAddToUDBView);

        // empty layout adding bottom padding at the end of the scroll content
        LinearLayout scrollViewPaddingLayout = new LinearLayout(getContext());
        scrollViewPaddingLayout.setOrientation(LinearLayout.VERTICAL);
        scrollViewPaddingLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 600dp of bottom padding lets the last components scroll well above the bottom edge.
        scrollViewPaddingLayout.setPadding(0, 0, 0, Globals.dpToPx(600));
        layout.addView(scrollViewPaddingLayout);

        return mainLayout;
    }


    @Override
    public int getScrollY(){
        // Returns 0 when no scroll view was built for this page.
        if( mScrollView != null ) return mScrollView.getScrollY();
        else return 0;
    }

    @Override
    public void setScrollY( int scrollY ){
        // Zero and negative values are ignored; posting defers scrollTo until the queued layout
        // work has run, so it acts on measured content.
        if( mScrollView != null && scrollY > 0 )
        {
            mScrollView.post(new Runnable(){
                @Override
                public void run(){
                    mScrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView ascMainDescView, int offsetY, int descHeight)
    {
        // The orientation is read at the moment of the change, matching the key used when the view
        // was built.
        Configuration config = MTestMApplication.sContext.getResources().getConfiguration();
        int orientation = config.orientation;

        // Same checks as in onCreateView; if any part is missing, the change is dropped and
        // nothing is saved.
        MTOQuestion question = asManager().getQuestion(ascMainDescView.asIndexPath);
        if (question == null) return;
        if (asManager().getItemAtIndexPath(ascMainDescView.asIndexPath) == null) return;
        if (asManager().publicQuestionASInterface() == null) return;

        // The setter takes the offset before the height, the order in which the getter fills fy and fh.
        Globals.examManager().localSetPreferenceMainDescHeight(asManager().answer().examId(), question.mainDescId(), orientation, offsetY, descHeight);
    }
}
