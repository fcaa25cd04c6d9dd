/*
 * Builds a scrollable editor page for one question of the exam that the hosting activity is
 * editing. When the view is created, it reads the question position from the fragment arguments.
 * initRows then turns the item's type and content into an ordered list of row descriptors, and
 * onCreateView creates one editor view per row inside a vertical container in a ScrollView. The
 * row step also changes the model: it inserts an empty text description wherever a description
 * list is empty. Section callbacks do nothing here, and the other callbacks from child views are
 * passed on to the activity, most of them only when an activity is present. onStart reloads every
 * child view, and configuration changes and detaching call willDisappear on every child.
 */
package com.quasavo.mtestm.activity.editexam;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.editexam.view.BaseEditQuestionView;
import com.quasavo.mtestm.activity.editexam.view.EditBlankAnswerView;
import com.quasavo.mtestm.activity.editexam.view.EditBlanksCountView;
import com.quasavo.mtestm.activity.editexam.view.EditChoiceAnswerView;
import com.quasavo.mtestm.activity.editexam.view.EditCorrectionAnswerView;
import com.quasavo.mtestm.activity.editexam.view.EditCorrectionDescView;
import com.quasavo.mtestm.activity.editexam.view.EditMatchAnswerView;
import com.quasavo.mtestm.activity.editexam.view.EditMaterialTypeView;
import com.quasavo.mtestm.activity.editexam.view.EditOptionsCountView;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionDescView;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionScoreView;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionTypeView;
import com.quasavo.mtestm.activity.editexam.view.EditResponsesCountView;
import com.quasavo.mtestm.activity.editexam.view.EditSectionActionView;
import com.quasavo.mtestm.activity.editexam.view.EditSectionTitleView;
import com.quasavo.mtestm.activity.editexam.view.EditShortAnswerView;
import com.quasavo.mtestm.activity.editexam.view.EditTrueFalseAnswerView;
import com.quasavo.mtestm.activity.editexam.view.EditUDBQuestionActionView;
import com.quasavo.mtestm.activity.editexam.view.IEditQuestionView;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUDBEditQuestion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page per question position, acting as the IEditQuestionView callback target for every child
 * editor view it creates, so all edits from those views go through this fragment to the activity.
 */
public class EditUDBQuestionFragment extends Fragment implements IEditQuestionView {

    /**
     * Read only through getMActivity, which falls back to the host activity when this is null;
     * onDetach resets it to null.
     */
    protected EditUDBQuestionActivity mActivity;

    //数据
    int mPosition;
    /**
     * Set from the activity's edit question each time onCreateView runs.
     */
    private MTOUDBEditQuestion mEditQuestion;
    /**
     * Ordered row descriptors rebuilt by initRows; onCreateView turns each one into a view in the
     * same order, so the on-screen order is exactly the list order.
     */
    private ArrayList<ListRow> mRows;

    //UI
    LinearLayout mRootLayout;
    /**
     * Holds every editor row; the last child of its container is a bottom spacer.
     */
    ScrollView mScrollView;

    /**
     * Child editor views in the same order as the rows that produced them; null until onCreateView
     * runs, which is why reloadData checks for null before looping.
     */
    List<BaseEditQuestionView> mQuestionViews;

    final String TAG = this.getClass().getSimpleName();
    /**
     * Bundle key under which newInstance stores the position as a string, parsed back in
     * onCreateView.
     */
    static final String ARG_POSITION_NO = "ARG_POSITION_NO";

    /**
     * The position is stored as text and turned back into an int with Integer.parseInt, so
     * position 3 becomes "3" and later 3 again; a fragment created without this factory has no
     * arguments and fails in onCreateView.
     */
    public static EditUDBQuestionFragment newInstance(int positionNo) {
        Bundle args = new Bundle();
        args.putString(ARG_POSITION_NO, String.valueOf(positionNo));
        EditUDBQuestionFragment fragment = new EditUDBQuestionFragment();

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Row kinds used only inside this fragment: initRows tags each ListRow with one of them, and
     * the chain in onCreateView maps each to a view class.
     */
    private static final int ItemType_QuestionType = 0;
    private static final int ItemType_OptionsCount = 1;
    private static final int ItemType_BlanksCount = 2;
    private static final int ItemType_ResponsesCount = 3;
    private static final int ItemType_QuestionDesc = 4;
    private static final int ItemType_OptionDesc = 5;
    private static final int ItemType_ResponseDesc = 6;
    private static final int ItemType_ExplanationDesc = 7;
    private static final int ItemType_Score = 8;
    private static final int ItemType_ChoiceCorrectAnswer = 9;
    private static final int ItemType_TrueFalseAnswer = 10;
    private static final int ItemType_FillInBlankAnswer = 11;
    private static final int ItemType_MatchingAnswer = 12;
    private static final int ItemType_SectionTitle = 13;
    private static final int ItemType_SectionDesc = 14;
    private static final int ItemType_QuestionAction = 15;
    private static final int ItemType_SectionAction = 16;
    private static final int ItemType_CorrectionDesc = 17;
    private static final int ItemType_CorrectionAnswer = 18;
    private static final int ItemType_MaterialType = 19;
    private static final int ItemType_MainDesc = 20;
    private static final int ItemType_ShortAnswer = 21;

    @Override
    public boolean hasSection(){
        return false; //UDB无Section
    }
    /**
     * Returns the fixed value 0 to the child views that ask for it.
     */
    @Override
    public int getOptionNoType(){
        return 0;
    }
    /**
     * With no sections the question number maps to itself, so an input of 5 returns 5.
     */
    @Override
    public int getSectionOrQuestionNo(int questionNo){
        //UDB无Section
        return questionNo;
    }
    @Override
    public void onInsertSectionAbove(){
        //UDB无Section
    }
    @Override
    public void onDeleteSection(){
        //UDB无Section
    }

    /**
     * Builds the page in a fixed order: reads the position, captures the edit question, computes
     * rows, then creates the scroll container and one view per row. Rows must exist before the
     * view loop runs, and the position must be parsed before initRows, which looks the item up by
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        // Uses the theme attribute colour when it resolves, with the resource colour as the
        // fallback.
        layout.setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));

        // Requires the arguments set by newInstance; getString returns null without them and
        // parseInt would then throw.
        mPosition = Integer.parseInt(getArguments().getString(ARG_POSITION_NO));
        mQuestionViews = new ArrayList<>();
        mEditQuestion = getMActivity().getEditQuestion();
        mRows = new ArrayList<>();
        mRootLayout = layout;
        // Rebuilds mRows from the current item; this may insert empty descriptions into the item,
        // so the model can change just from opening the page.
        initRows();

        //功能区域
        ScrollView scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams scrollLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollLP);
        // Hides the vertical scroll bar; scrolling itself still works.
        scrollView.setVerticalScrollBarEnabled(false);
        mRootLayout.addView(scrollView);
        mScrollView = scrollView;

        // WRAP_CONTENT height lets the container grow past the screen so the ScrollView has
        // something to scroll.
        LinearLayout containerLayout = new LinearLayout(getContext());
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(containerLayout);

        // Each row yields at most one view, added both to the layout and to mQuestionViews, so
        // both keep the row order. A row type with no matching branch adds nothing.
        for (ListRow row : mRows) {
            if (row.type == ItemType_QuestionType) {
                EditQuestionTypeView view = new EditQuestionTypeView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_MaterialType) {
                EditMaterialTypeView view = new EditMaterialTypeView(this.getMActivity(), mPosition, false, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_OptionsCount) {
                EditOptionsCountView view = new EditOptionsCountView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_BlanksCount) {
                EditBlanksCountView view = new EditBlanksCountView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_ResponsesCount) {
                EditResponsesCountView view = new EditResponsesCountView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_SectionTitle) {
                EditSectionTitleView view = new EditSectionTitleView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_SectionDesc) {
                // The description views share one class and are told apart by the third argument:
                // section text 4, main text 5, question 0, option 1, response 2, explanation 3.
                // The updateQuestionDesc methods match on this same code.
                EditQuestionDescView view = new EditQuestionDescView(this.getMActivity(), mPosition, 4, row.optionNo, row.no, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_MainDesc) {
                EditQuestionDescView view = new EditQuestionDescView(this.getMActivity(), mPosition, 5, row.optionNo, row.no, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_QuestionDesc) {
                EditQuestionDescView view = new EditQuestionDescView(this.getMActivity(), mPosition, 0, row.optionNo, row.no, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_OptionDesc) {
                // row.optionNo gives the 1-based option this description belongs to, and row.no
                // its position inside that option's list.
                EditQuestionDescView view = new EditQuestionDescView(this.getMActivity(), mPosition, 1, row.optionNo, row.no, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_ResponseDesc) {
                EditQuestionDescView view = new EditQuestionDescView(this.getMActivity(), mPosition, 2, row.optionNo, row.no, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_ChoiceCorrectAnswer) {
                EditChoiceAnswerView view = new EditChoiceAnswerView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_TrueFalseAnswer) {
                EditTrueFalseAnswerView view = new EditTrueFalseAnswerView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_FillInBlankAnswer) {
                EditBlankAnswerView view = new EditBlankAnswerView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            }  else if (row.type == ItemType_ShortAnswer) {
                EditShortAnswerView view = new EditShortAnswerView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_MatchingAnswer) {
                EditMatchAnswerView view = new EditMatchAnswerView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_Score) {
                EditQuestionScoreView view = new EditQuestionScoreView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_ExplanationDesc) {
                EditQuestionDescView view = new EditQuestionDescView(this.getMActivity(), mPosition, 3, row.optionNo, row.no, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_QuestionAction) {
                // The material flag is read once here and passed into the action view; later
                // changes are not seen until the views are rebuilt.
                EditUDBQuestionActionView view = new EditUDBQuestionActionView(this.getMActivity(), mPosition, this.getHasMaterial(), this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_SectionAction) {
                EditSectionActionView view = new EditSectionActionView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_CorrectionDesc) {
                EditCorrectionDescView view = new EditCorrectionDescView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            } else if (row.type == ItemType_CorrectionAnswer) {
                EditCorrectionAnswerView view = new EditCorrectionAnswerView(this.getMActivity(), mPosition, this);
                containerLayout.addView(view);
                mQuestionViews.add(view);
            }
        }

        // Empty spacer with 290 dp of bottom padding, so the last rows can be scrolled well above
        // the bottom edge of the screen.
        LinearLayout containerLayout2 = new LinearLayout(getContext());
        containerLayout2.setOrientation(LinearLayout.VERTICAL);
        containerLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        containerLayout2.setPadding(0, 0, 0, Globals.dpToPx(290.0));
        containerLayout.addView(containerLayout2); // 下方留空
        return layout;
    }

    /**
     * Runs each time the fragment starts, including the first time after onCreateView, so every
     * child shows the model's current values.
     */
    @Override
    public void onStart(){
        super.onStart();
        reloadData();
    }


    /**
     * Asks each child to refresh itself from the model; before onCreateView there are no children,
     * and the null check makes the call do nothing.
     */
    public void reloadData(){
        if (mQuestionViews!=null){
            for(BaseEditQuestionView v : mQuestionViews){
                v.reloadData();
            }
        }
    }

    /**
     * Searches the children in row order for the description view whose (descType, optionNo, no)
     * matches, and refreshes only the first hit. For example, (1, 2, 0) finds the first
     * description of option 2; if nothing matches, nothing happens.
     */
    public void updateQuestionDesc(int descType, int optionNo, int no){
        for (BaseEditQuestionView v : mQuestionViews){
            if (v instanceof EditQuestionDescView){
                EditQuestionDescView qv = (EditQuestionDescView)(v);
                if (qv.getDescType() == descType && qv.getOptionNo() == optionNo && qv.getNo() == no){
                    ((EditQuestionDescView)(v)).updateQuestionDesc();
                    break;
                }
            }
        }

    }

    /**
     * Same lookup as updateQuestionDesc, but passes the new image width to the matching
     * description view.
     */
    public void updateQuestionDescImageWidth(int descType, int optionNo, int no, float imageWidth){
        for (BaseEditQuestionView v : mQuestionViews){
            if (v instanceof EditQuestionDescView){
                EditQuestionDescView qv = (EditQuestionDescView)(v);
                if (qv.getDescType() == descType && qv.getOptionNo() == optionNo && qv.getNo() == no){
                    ((EditQuestionDescView)(v)).updateQuestionDescImageWidth(imageWidth);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as updateQuestionDesc, but passes the new image height to the matching
     * description view.
     */
    public void updateQuestionDescImageHeight(int descType, int optionNo, int no, float imageHeight){
        for (BaseEditQuestionView v : mQuestionViews){
            if (v instanceof EditQuestionDescView){
                EditQuestionDescView qv = (EditQuestionDescView)(v);
                if (qv.getDescType() == descType && qv.getOptionNo() == optionNo && qv.getNo() == no){
                    ((EditQuestionDescView)(v)).updateQuestionDescImageHeight(imageHeight);
                    break;
                }
            }
        }
    }


    public int getPosition() {
        return mPosition;
    }

    /**
     * Defines the page order: question type, material rows, count rows, question descriptions,
     * option descriptions, response descriptions, correction text, answer, score, explanations,
     * then actions. Only the question type, at least one question description, score, at least one
     * explanation and the action row appear for every question type; the rest depend on the type.
     */
    private void initRows(){
        // Clearing first keeps a repeated call from appending a second copy of every row.
        mRows.clear();

        ListRow r = new ListRow();
        r.type = ItemType_QuestionType;
        mRows.add(r);

        MTOEditExamItem item = getEditItem(mPosition);
        // Material rows depend on the activity's edit question, while the rest of the rows come
        // from the item at mPosition.
        if (getMActivity().getEditQuestion().hasMaterial()){
            ListRow r1 = new ListRow();
            r1.type = ItemType_MaterialType;
            mRows.add(r1);
            // Main descriptions are listed only in the Exist mode; other modes get the material
            // type row alone.
            if (item.mainDescMode() == MTOEditExamItem.MTEditMainDescMode_Exist){
                MTOInteger type = new MTOInteger();
                MTOString content = new MTOString();
                int no = 0;
                boolean found = false;
                // getMainDesc returns 1 while index no exists, so three main descriptions give
                // rows numbered 0, 1 and 2, and the loop stops when index 3 is asked for.
                while (item.getMainDesc(no, type, content)==1) {
                    ListRow r2 = new ListRow();
                    r2.type = ItemType_MainDesc;
                    r2.no = no;
                    mRows.add(r2);
                    found = true;
                    no++;
                }
                // With no main description, an empty text one is inserted into the item at index
                // 0, so there is always a row to edit.
                if(!found) {
                    item.insertMainDesc(0, MTOQuestion.MTDescType_Text, "");
                    ListRow r2 = new ListRow();
                    r2.type = ItemType_MainDesc;
                    r2.no = 0;
                    mRows.add(r2);
                }
            }
        }

        // Choice, matching and correction questions get an option count row; matching uses it for
        // its left-hand options.
        if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
        ||  item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
        ||  item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
        ||  item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
        ||  item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
        ||  item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
        ||  item.questionType() == MTOQuestion.MTQuestionType_Matching
        ||  item.questionType() == MTOQuestion.MTQuestionType_Correction) {
            ListRow r3 = new ListRow();
            r3.type = ItemType_OptionsCount;
            mRows.add(r3);
        }

        // Each of the four fill-in-blank variants gets a blank count row instead.
        if (item.questionType() == MTOQuestion.MTQuestionType_FillInBlank
        ||  item.questionType() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
        ||  item.questionType() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
        ||  item.questionType() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank){
            ListRow r4 = new ListRow();
            r4.type = ItemType_BlanksCount;
            mRows.add(r4);
        }

        // Only matching questions have a second list, so only they get a response count row.
        if (item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            ListRow r5 = new ListRow();
            r5.type = ItemType_ResponsesCount;
            mRows.add(r5);
        }

        MTOInteger descType = new MTOInteger();
        MTOString descContent = new MTOString();
        int descNo = 0;
        boolean descFound = false;
        // Same probe pattern as the main descriptions: rows 0..n-1 are added until getDesc stops
        // returning 1.
        while (item.getDesc(descNo, descType, descContent)==1) {
            ListRow r6 = new ListRow();
            r6.type = ItemType_QuestionDesc;
            r6.no = descNo;
            mRows.add(r6);
            descFound = true;
            descNo++;
        }

        // A question with no description gets an empty text description inserted at index 0, so at
        // least one question description row is always shown.
        if(!descFound) {
            item.insertDesc(0, MTOQuestion.MTDescType_Text, "");
            ListRow r7 = new ListRow();
            r7.type = ItemType_QuestionDesc;
            r7.no = 0;
            mRows.add(r7);
        }

        // Correction is left out here, so its options get no per-option description rows from this
        // block.
        if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
        ||  item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
        ||  item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
        ||  item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
        ||  item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
        ||  item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
        ||  item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            // Option numbers are 1-based and run up to choiceOptionsCount inclusive; a count of 4
            // visits options 1, 2, 3 and 4, each holding its own list of descriptions starting at
            // 0.
            int optionNo = 1;
            while( optionNo <= item.choiceOptionsCount() ) {
                MTOInteger type = new MTOInteger();
                MTOString content = new MTOString();
                int no = 0;
                boolean found = false;
                while (item.getOptionDesc(optionNo, no, type, content)==1) {
                    ListRow r8 = new ListRow();
                    r8.type = ItemType_OptionDesc;
                    r8.no = no;
                    r8.optionNo = optionNo;
                    mRows.add(r8);
                    found = true;
                    no++;
                }

                // An option with no description gets an empty text one at index 0 of that option,
                // so every option shows at least one row.
                if(!found) {
                    item.insertOptionDesc(optionNo, 0, MTOQuestion.MTDescType_Text, "");
                    ListRow r9 = new ListRow();
                    r9.type = ItemType_OptionDesc;
                    r9.no = 0;
                    r9.optionNo = optionNo;
                    mRows.add(r9);
                }

                optionNo++;
            }
        }

        // Response rows follow all option rows, are numbered 1 to matchingOptionsCount, and use
        // the same fill-empty rule.
        if (item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            int optionNo = 1;
            while( optionNo <= item.matchingOptionsCount() ) {
                MTOInteger type = new MTOInteger();
                MTOString content = new MTOString();
                int no = 0;
                boolean found = false;
                while (item.getMatchingDesc(optionNo, no, type, content)==1) {
                    ListRow r10 = new ListRow();
                    r10.type = ItemType_ResponseDesc;
                    r10.no = no;
                    r10.optionNo = optionNo;
                    mRows.add(r10);
                    found = true;
                    no++;
                }

                if(!found) {
                    item.insertMatchingDesc(optionNo, 0, MTOQuestion.MTDescType_Text, "");
                    ListRow r11 = new ListRow();
                    r11.type = ItemType_ResponseDesc;
                    r11.no = 0;
                    r11.optionNo = optionNo;
                    mRows.add(r11);
                }

                optionNo++;
            }
        }


        // The correction text row comes after descriptions and before the answer row.
        if (item.questionType() == MTOQuestion.MTQuestionType_Correction){
            ListRow r12 = new ListRow();
            r12.type = ItemType_CorrectionDesc;
            mRows.add(r12);
        }

        // At most one answer row is added, because these branches are exclusive; short answer and
        // essay share a view, and a type that none of them lists gets no answer row.
        if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore){
            ListRow r13 = new ListRow();
            r13.type = ItemType_ChoiceCorrectAnswer;
            mRows.add(r13);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_TrueFalse){
            ListRow r13 = new ListRow();
            r13.type = ItemType_TrueFalseAnswer;
            mRows.add(r13);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank){
            ListRow r13 = new ListRow();
            r13.type = ItemType_FillInBlankAnswer;
            mRows.add(r13);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_Correction){
            ListRow r13 = new ListRow();
            r13.type = ItemType_CorrectionAnswer;
            mRows.add(r13);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_Matching){
            ListRow r13 = new ListRow();
            r13.type = ItemType_MatchingAnswer;
            mRows.add(r13);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_ShortAnswer || item.questionType() == MTOQuestion.MTQuestionType_Essay){
            ListRow r13 = new ListRow();
            r13.type = ItemType_ShortAnswer;
            mRows.add(r13);
        }
        // The score row is added for every question type.
        ListRow r14 = new ListRow();
        r14.type = ItemType_Score;
        mRows.add(r14);

        MTOInteger explanationType = new MTOInteger();
        MTOString explanationContent = new MTOString();
        int explanationNo = 0;
        boolean explanationFound = false;
        // Explanations use the same probe-and-number pattern, starting at index 0.
        while (item.getExplanationDesc(explanationNo, explanationType, explanationContent) == 1) {
            ListRow r15 = new ListRow();
            r15.type = ItemType_ExplanationDesc;
            r15.no = explanationNo;
            mRows.add(r15);
            explanationFound = true;
            explanationNo++;
        }

        // A missing explanation is filled with an empty text entry at index 0, so the explanation
        // row always exists.
        if (!explanationFound) {
            item.insertExplanationDesc(0, MTOQuestion.MTDescType_Text, "");
            ListRow r16 = new ListRow();
            r16.type = ItemType_ExplanationDesc;
            r16.no = 0;
            mRows.add(r16);
        }

        // The action row is always last, so the insert and delete controls sit at the bottom of
        // the page.
        ListRow r17 = new ListRow();
        r17.type = ItemType_QuestionAction;
        mRows.add(r17);
    }

    /**
     * Tells every child that the page is going away; this needs mQuestionViews to have been built
     * by onCreateView.
     */
    public void willDisappear() {
        for(BaseEditQuestionView view : mQuestionViews){
            view.willDisappear();
        }
    }

    /**
     * Children are notified before the framework handles the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        willDisappear();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * After super.onDetach, mActivity is cleared and getActivity returns null, so the guarded
     * forwards below then do nothing. getEditItem returns null and getHasMaterial returns false.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        willDisappear();
        mActivity = null;
    }

    /**
     * Prefers the stored field and otherwise casts the host activity, so the host must be an
     * EditUDBQuestionActivity or this throws ClassCastException.
     */
    protected EditUDBQuestionActivity getMActivity() {
        return mActivity!=null ? mActivity : (EditUDBQuestionActivity)(this.getActivity());
    }

    /**
     * Forwarded without a null check, so calling this after detach fails.
     */
    @Override
    public void onChangeMaterialType(final int mopt) {
        getMActivity().onChangeMaterialType(mopt);
    }

    /**
     * Also forwarded without a null check.
     */
    @Override
    public void onChangeQuestionType(final int mqt) {
        getMActivity().onChangeQuestionType(mqt);
    }

    /**
     * This and the following forwards run only while an activity is present and are silent no-ops
     * otherwise.
     */
    @Override
    public void onChangeOptionsCount(final int count){
        if (getMActivity()!=null){
            getMActivity().onChangeOptionsCount(count);
        }
    }

    @Override
    public void onChangeResponsesCount(final int count){
        if (getMActivity()!=null){
            getMActivity().onChangeResponsesCount(count);
        }
    }

    @Override
    public void onChangeBlanksCount(final int count){
        if (getMActivity()!=null){
            getMActivity().onChangeBlanksCount(count);
        }
    }

    @Override
    public void onChangeCorrectionsCount(final int count){
        if (getMActivity() != null) {
            getMActivity().onChangeCorrectionsCount(count);
        }
    }

    /**
     * Passes the description coordinates (type, option number, index) unchanged so the activity
     * can locate the entry.
     */
    @Override
    public void willChangeDesc(final int type, final int optionNo, final int no) {
        if (getMActivity()!=null){
            getMActivity().willChangeDesc(type, optionNo, no);
        }
    }

    @Override
    public void enlargeImage(View clickView, String imageFilePath){
        if (getMActivity()!=null){
            getMActivity().enlargeImage(clickView, imageFilePath);
        }
    }

    @Override
    public void didChangeDescAudio(File desAudioFile) {
        if (getMActivity() != null) {
            getMActivity().didChangeDescAudio(desAudioFile);
        }
    }

    @Override
    public void onInsertQuestionAbove(){
        if (getMActivity()!=null){
            getMActivity().onInsertQuestionAbove();
        }
    }


    @Override
    public void onInsertQuestionBelow(){
        if (getMActivity()!=null){
            getMActivity().onInsertQuestionBelow();
        }
    }

    @Override
    public void onDeleteQuestion(){
        if (getMActivity() != null) {
            getMActivity().onDeleteQuestion();
        }
    }

    /**
     * Uses the same coordinates as willChangeDesc to place a new description after the given one.
     */
    @Override
    public void insertDescBelow(final int type, final int optionNo, final int no) {
        if (getMActivity()!=null){
            getMActivity().insertDescBelow(type, optionNo, no);
        }
    }

    /**
     * Uses the same coordinates to remove one description entry.
     */
    @Override
    public void deleteDesc(final int type, final int optionNo, final int no) {
        if (getMActivity()!=null){
            getMActivity().deleteDesc(type, optionNo, no);
        }
    }

    /**
     * Returns null when no activity is present; initRows relies on a non-null item.
     */
    @Override
    public MTOEditExamItem getEditItem(int position) {
        return getMActivity()!=null ? getMActivity().getEditItem(position) : null;
    }

    /**
     * Returns false when no activity is present; read once per action row during onCreateView.
     */
    public boolean getHasMaterial(){
        return getMActivity()!=null ? getMActivity().getHasMaterial() : false;
    }

    /**
     * Passes the extra true argument through to the activity's four-argument overload.
     */
    @Override
    public void requestPermission(String permission, String description, BaseActivity.RequestPermissionCallBack callBack) {
        if (getMActivity() != null) {
            getMActivity().requestPermission(permission, description, true, callBack);
        }
    }

    /**
     * One page row. type is one of the ItemType constants; no is the index within a description
     * list; optionNo is the 1-based option or response number. Both indexes stay 0 for rows that
     * are not descriptions.
     */
    public class ListRow {
        public int type;
        public int no;
        public int optionNo;
    }
}
