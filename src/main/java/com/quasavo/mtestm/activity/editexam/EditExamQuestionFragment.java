/*
 * Builds the editing screen for one exam item, either a section or a question, at a fixed position
 * in the exam held by the host EditExamQuestionActivity. onCreateView reads the position from the
 * arguments and fetches the exam from the activity. initRows then turns the item's kind, its
 * question type and its existing descriptions into an ordered list of ListRow entries, inserting
 * an empty text description into the model wherever a required description list is empty. Each row
 * becomes one BaseEditQuestionView, stacked in a scrolling column and kept in mQuestionViews in
 * the same order. The fragment passes itself to every view as its IEditQuestionView callback and
 * forwards those callbacks to the activity, while reloadData, willDisappear and the
 * updateQuestionDesc methods fan the activity's calls out to the views.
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
import com.quasavo.mtestm.activity.editexam.view.EditQuestionActionView;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionDescView;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionScoreView;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionTypeView;
import com.quasavo.mtestm.activity.editexam.view.EditResponsesCountView;
import com.quasavo.mtestm.activity.editexam.view.EditSectionActionView;
import com.quasavo.mtestm.activity.editexam.view.EditSectionTitleView;
import com.quasavo.mtestm.activity.editexam.view.EditShortAnswerView;
import com.quasavo.mtestm.activity.editexam.view.EditTrueFalseAnswerView;
import com.quasavo.mtestm.activity.editexam.view.IEditQuestionView;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements IEditQuestionView so every row view built in onCreateView reports user actions
 * through this fragment, which forwards them to the activity.
 */
public class EditExamQuestionFragment extends Fragment implements IEditQuestionView {
    /**
     * Row kinds stored in ListRow.type, used to pick which view class onCreateView builds. Being
     * private, they are read only here, but 4 and 5 are also passed on as the descType of section
     * and main description views.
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

    /**
     * Argument key. The position is stored as a String and parsed back with Integer.parseInt, so
     * the fragment must be created through newInstance, or the key must hold a decimal integer.
     */
    static final String ARG_POSITION_NO = "ARG_POSITION_NO";

    /**
     * Exam model obtained from the activity in onCreateView. initRows and the lookup helpers at
     * the end of the class read it.
     */
    private MTOEditExam mExam;
    /**
     * Cleared in onDetach. While it is null, getMActivity falls back to getActivity().
     */
    protected EditExamQuestionActivity mActivity;
    /**
     * Row plan filled by initRows. The views in mQuestionViews are created in exactly this order.
     */
    private ArrayList<ListRow> mRows;
    /**
     * Index of the item in mExam that this fragment edits, handed to every row view.
     */
    int mPosition;
    /**
     * Stays null until onCreateView runs, which is why reloadData and willDisappear check for
     * null.
     */
    List<BaseEditQuestionView> mQuestionViews;

    /**
     * Outermost layout returned from onCreateView. The scroll view is its only child.
     */
    LinearLayout mRootLayout;
    ScrollView mScrollView;

    final String TAG = getClass().getSimpleName();

    /**
     * Public no-argument constructor lets the framework recreate the fragment. The position
     * travels in the arguments, not the constructor.
     */
    public EditExamQuestionFragment() {}

    /**
     * Packs positionNo into the arguments as text, so 7 is stored as "7". The value survives
     * recreation of the fragment.
     */
    public static EditExamQuestionFragment newInstance(int positionNo) {
        Bundle args = new Bundle();
        args.putString(ARG_POSITION_NO, String.valueOf(positionNo));

        EditExamQuestionFragment fragment = new EditExamQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds three levels: the colored outer LinearLayout, a ScrollView filling it, and an inner
     * vertical column holding one view per row plus a bottom spacer. An attached
     * EditExamQuestionActivity is required here because the exam comes from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(lp);
        rootLayout.setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));

        // A missing argument makes getString return null, and parseInt then throws
        // NumberFormatException.
        mPosition = Integer.parseInt(getArguments().getString(ARG_POSITION_NO));

        mQuestionViews = new ArrayList<>();
        mExam = getMActivity().getExam();
        mRows = new ArrayList<>();
        mRootLayout = rootLayout;
        // Must run after mExam and mPosition are set. Because it may insert empty descriptions
        // into the item, the model already holds every entry a row points at before any view reads
        // it.
        initRows();

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setVerticalScrollBarEnabled(false);
        mRootLayout.addView(scrollView);
        mScrollView = scrollView;

        // The local rootLayout is reused for the inner column, while mRootLayout still holds the
        // outer layout that is returned.
        rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(rootLayout);

        // Maps each row to its view, adding it both to the screen and to mQuestionViews in row
        // order. A row type with no branch here adds no view.
        for (ListRow row : mRows) {
            if (row.type == ItemType_QuestionType) {
                EditQuestionTypeView questionTypeView = new EditQuestionTypeView(getMActivity(), mPosition, this);
                rootLayout.addView(questionTypeView);
                mQuestionViews.add(questionTypeView);
            }
            else if (row.type == ItemType_MaterialType) {
                EditMaterialTypeView materialTypeView = new EditMaterialTypeView(getMActivity(), mPosition, true, this);
                rootLayout.addView(materialTypeView);
                mQuestionViews.add(materialTypeView);
            }
            else if (row.type == ItemType_OptionsCount) {
                EditOptionsCountView optionsCountView = new EditOptionsCountView(getMActivity(), mPosition, this);
                rootLayout.addView(optionsCountView);
                mQuestionViews.add(optionsCountView);
            }
            else if (row.type == ItemType_BlanksCount) {
                EditBlanksCountView blanksCountView = new EditBlanksCountView(getMActivity(), mPosition, this);
                rootLayout.addView(blanksCountView);
                mQuestionViews.add(blanksCountView);
            }
            else if (row.type == ItemType_ResponsesCount) {
                EditResponsesCountView responsesCountView = new EditResponsesCountView(getMActivity(), mPosition, this);
                rootLayout.addView(responsesCountView);
                mQuestionViews.add(responsesCountView);
            }
            else if (row.type == ItemType_SectionTitle) {
                EditSectionTitleView sectionTitleView = new EditSectionTitleView(getMActivity(), mPosition, this);
                rootLayout.addView(sectionTitleView);
                mQuestionViews.add(sectionTitleView);
            }
            else if (row.type == ItemType_SectionDesc) {
                // Section descriptions get descType ItemType_QuestionDesc (4) and main
                // descriptions get ItemType_OptionDesc (5), while question, option, response and
                // explanation descriptions use 0 to 3. The updateQuestionDesc methods match views
                // by descType, so callers must pass these same numbers.
                EditQuestionDescView sectionDescView = new EditQuestionDescView(getMActivity(), mPosition, ItemType_QuestionDesc, row.optionNo, row.no, this);
                rootLayout.addView(sectionDescView);
                mQuestionViews.add(sectionDescView);
            }
            else if (row.type == ItemType_MainDesc) {
                EditQuestionDescView mainDescView = new EditQuestionDescView(getMActivity(), mPosition, ItemType_OptionDesc, row.optionNo, row.no, this);
                rootLayout.addView(mainDescView);
                mQuestionViews.add(mainDescView);
            }
            else if (row.type == ItemType_QuestionDesc) {
                EditQuestionDescView questionDescView = new EditQuestionDescView(getMActivity(), mPosition, 0, row.optionNo, row.no, this);
                rootLayout.addView(questionDescView);
                mQuestionViews.add(questionDescView);
            }
            else if (row.type == ItemType_OptionDesc) {
                // For option and response rows, row.optionNo is 1-based and row.no is the index
                // within that option's description list.
                EditQuestionDescView optionDescView = new EditQuestionDescView(getMActivity(), mPosition, 1, row.optionNo, row.no, this);
                rootLayout.addView(optionDescView);
                mQuestionViews.add(optionDescView);
            }
            else if (row.type == ItemType_ResponseDesc) {
                EditQuestionDescView responseDescView = new EditQuestionDescView(getMActivity(), mPosition, 2, row.optionNo, row.no, this);
                rootLayout.addView(responseDescView);
                mQuestionViews.add(responseDescView);
            }
            else if (row.type == ItemType_ChoiceCorrectAnswer) {
                EditChoiceAnswerView choiceAnswerView = new EditChoiceAnswerView(getMActivity(), mPosition, this);
                rootLayout.addView(choiceAnswerView);
                mQuestionViews.add(choiceAnswerView);
            }
            else if (row.type == ItemType_TrueFalseAnswer) {
                EditTrueFalseAnswerView trueFalseAnswerView = new EditTrueFalseAnswerView(getMActivity(), mPosition, this);
                rootLayout.addView(trueFalseAnswerView);
                mQuestionViews.add(trueFalseAnswerView);
            }
            else if (row.type == ItemType_FillInBlankAnswer) {
                EditBlankAnswerView blankAnswerView = new EditBlankAnswerView(getMActivity(), mPosition, this);
                rootLayout.addView(blankAnswerView);
                mQuestionViews.add(blankAnswerView);
            }
            else if (row.type == ItemType_ShortAnswer) {
                EditShortAnswerView shortAnswerView = new EditShortAnswerView(getMActivity(), mPosition, this);
                rootLayout.addView(shortAnswerView);
                mQuestionViews.add(shortAnswerView);
            }
            else if (row.type == ItemType_MatchingAnswer) {
                EditMatchAnswerView matchAnswerView = new EditMatchAnswerView(getMActivity(), mPosition, this);
                rootLayout.addView(matchAnswerView);
                mQuestionViews.add(matchAnswerView);
            }
            else if (row.type == ItemType_Score) {
                EditQuestionScoreView scoreView = new EditQuestionScoreView(getMActivity(), mPosition, this);
                rootLayout.addView(scoreView);
                mQuestionViews.add(scoreView);
            }
            else if (row.type == ItemType_ExplanationDesc) {
                EditQuestionDescView explanationDescView = new EditQuestionDescView(getMActivity(), mPosition, 3, row.optionNo, row.no, this);
                rootLayout.addView(explanationDescView);
                mQuestionViews.add(explanationDescView);
            }
            else if (row.type == ItemType_QuestionAction) {
                EditQuestionActionView questionActionView = new EditQuestionActionView(getMActivity(), mPosition, this);
                rootLayout.addView(questionActionView);
                mQuestionViews.add(questionActionView);
            }
            else if (row.type == ItemType_SectionAction) {
                EditSectionActionView sectionActionView = new EditSectionActionView(getMActivity(), mPosition, this);
                rootLayout.addView(sectionActionView);
                mQuestionViews.add(sectionActionView);
            }
            else if (row.type == ItemType_CorrectionDesc) {
                EditCorrectionDescView correctionDescView = new EditCorrectionDescView(getMActivity(), mPosition, this);
                rootLayout.addView(correctionDescView);
                mQuestionViews.add(correctionDescView);
            }
            else if (row.type == ItemType_CorrectionAnswer) {
                EditCorrectionAnswerView correctionAnswerView = new EditCorrectionAnswerView(getMActivity(), mPosition, this);
                rootLayout.addView(correctionAnswerView);
                mQuestionViews.add(correctionAnswerView);
            }
        }

        // Spacer added after all rows. Its 290dp bottom padding lets the last rows scroll well
        // above the bottom edge of the screen.
        rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.setPadding(0, 0, 0, Globals.dpToPx(290.0));
        ((LinearLayout)scrollView.getChildAt(0)).addView(rootLayout);

        return mRootLayout;
    }

    /**
     * Refreshes every row view from the model each time the fragment starts, so changes made to
     * the exam while it was stopped are shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        reloadData();
    }

    /**
     * Does nothing before onCreateView has created the views. Otherwise each view reloads from the
     * model, in row order.
     */
    public void reloadData() {
        if (mQuestionViews != null) {
            for (BaseEditQuestionView questionView : mQuestionViews) {
                questionView.reloadData();
            }
        }
    }

    /**
     * Scans the views for the first description view whose reported descType, optionNo and no all
     * match, then tells it to refresh and stops. If nothing matches, nothing happens. For example,
     * a view reporting descType 1, optionNo 2 and no 0 is reached by updateQuestionDesc(1, 2, 0).
     */
    public void updateQuestionDesc(int descType, int optionNo, int no) {
        for (BaseEditQuestionView questionView : mQuestionViews) {
            if (questionView instanceof EditQuestionDescView) {
                EditQuestionDescView questionDescView = (EditQuestionDescView)questionView;
                if (questionDescView.getDescType() == descType && questionDescView.getOptionNo() == optionNo && questionDescView.getNo() == no) {
                    questionDescView.updateQuestionDesc();
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as updateQuestionDesc, but hands the new image width to the matching view.
     */
    public void updateQuestionDescImageWidth(int descType, int optionNo, int no, float width) {
        for (BaseEditQuestionView questionView : mQuestionViews) {
            if (questionView instanceof EditQuestionDescView) {
                EditQuestionDescView questionDescView = (EditQuestionDescView)questionView;
                if (questionDescView.getDescType() == descType && questionDescView.getOptionNo() == optionNo && questionDescView.getNo() == no) {
                    questionDescView.updateQuestionDescImageWidth(width);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup again, this time for the image height.
     */
    public void updateQuestionDescImageHeight(int descType, int optionNo, int no, float height) {
        for (BaseEditQuestionView questionView : mQuestionViews) {
            if (questionView instanceof EditQuestionDescView) {
                EditQuestionDescView questionDescView = (EditQuestionDescView)questionView;
                if (questionDescView.getDescType() == descType && questionDescView.getOptionNo() == optionNo && questionDescView.getNo() == no) {
                    questionDescView.updateQuestionDescImageHeight(height);
                    break;
                }
            }
        }
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Builds the row plan for the item at mPosition. A section yields its title, one row per
     * description and an action row. A question yields, in order: type, material, main
     * descriptions in Exist mode, count rows for its type, descriptions, option and response
     * descriptions, a correction description, at most one answer row, a score row when the exam
     * has scores, explanations and the action row.
     */
    private void initRows() {
        // Cleared first, so a repeated call rebuilds the plan rather than appending to it.
        mRows.clear();
        int optionNo;
        int no;

        MTOEditExamItem item = mExam.getItem(mPosition);
        if (item.isSection()) {
            ListRow row = new ListRow();    //Section Title
            row.type = ItemType_SectionTitle;
            mRows.add(row);

            boolean hasDesc = false;
            // getDesc returns 1 while index no exists. The fresh MTOInteger and MTOString only
            // receive output that is discarded here, so the loop just counts descriptions, and no
            // ends equal to that count.
            for (no = 0; item.getDesc(no, new MTOInteger(), new MTOString()) == 1; no++) {
                row = new ListRow();     //Section Description
                row.type = ItemType_SectionDesc;
                row.no = no;
                mRows.add(row);

                hasDesc = true;
            }
            // An empty list gets an empty text description inserted at index no, which is 0 here.
            // The editor then always shows at least one description row backed by a real entry,
            // though opening the item alters the exam.
            if (!hasDesc) {
                item.insertDesc(no, MTOQuestion.MTDescType_Text, "");

                row = new ListRow();     //Section Description
                row.type = ItemType_SectionDesc;
                row.no = 0;
                mRows.add(row);
            }

            row = new ListRow();    //Section Action
            row.type = ItemType_SectionAction;
            mRows.add(row);
            return;
        }

        // Question path, since the section path returned above.
        ListRow row = new ListRow();    //Question Type
        row.type = ItemType_QuestionType;
        mRows.add(row);

        row = new ListRow();    //Material Type
        row.type = ItemType_MaterialType;
        mRows.add(row);

        // Main descriptions appear only in Exist mode, and get the same scan-then-insert fallback
        // as the other description lists.
        if (item.mainDescMode() == MTOEditExamItem.MTEditMainDescMode_Exist) {     //Question Main Description
            boolean hasDesc = false;
            for (no = 0; item.getMainDesc(no, new MTOInteger(), new MTOString()) == 1; no++) {
                row = new ListRow();     //Question Main Description
                row.type = ItemType_MainDesc;
                row.no = no;
                mRows.add(row);

                hasDesc = true;
            }
            if (!hasDesc) {
                item.insertMainDesc(no, MTOQuestion.MTDescType_Text, "");

                row = new ListRow();     //Question Main Description
                row.type = ItemType_MainDesc;
                row.no = 0;
                mRows.add(row);
            }
        }

        // Choice types, Matching and Correction get an options count row. Correction gets this
        // row, but the option description block below does not include it.
        if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_Matching
                || item.questionType() == MTOQuestion.MTQuestionType_Correction) {
            row = new ListRow();    //Options Count
            row.type = ItemType_OptionsCount;
            mRows.add(row);
        }
        // Only the four fill-in-blank variants get a blanks count row.
        if (item.questionType() == MTOQuestion.MTQuestionType_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            row = new ListRow();    //Blanks Count
            row.type = ItemType_BlanksCount;
            mRows.add(row);
        }
        // Matching gets a responses count row in addition to its options count row.
        if (item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            row = new ListRow();    //Responses Count
            row.type = ItemType_ResponsesCount;
            mRows.add(row);
        }

        // Question descriptions always yield at least one row, using the same fallback as
        // sections.
        boolean hasDesc = false;
        for (no = 0; item.getDesc(no, new MTOInteger(), new MTOString()) == 1; no++) {
            row = new ListRow();     //Question Description
            row.type = ItemType_QuestionDesc;
            row.no = no;
            mRows.add(row);

            hasDesc = true;
        }
        if (!hasDesc) {
            item.insertDesc(no, MTOQuestion.MTDescType_Text, "");

            row = new ListRow();     //Question Description
            row.type = ItemType_QuestionDesc;
            row.no = 0;
            mRows.add(row);
        }

        // Option description rows for the choice types and Matching. For example, a single-choice
        // question with 4 options, one description each, no main description, on an exam with
        // scores yields 12 rows: type, material, options count, question description, four option
        // descriptions, choice answer, score, explanation and action.
        if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            // optionNo runs from 1 to choiceOptionsCount inclusive, so a count of 0 adds no option
            // rows.
            for (optionNo = 1; optionNo <= item.choiceOptionsCount(); optionNo++) {
                hasDesc = false;
                for (no = 0; item.getOptionDesc(optionNo, no, new MTOInteger(), new MTOString()) == 1; no++) {
                    row = new ListRow();     //Option Description
                    row.type = ItemType_OptionDesc;
                    row.no = no;
                    row.optionNo = optionNo;
                    mRows.add(row);

                    hasDesc = true;
                }
                if (!hasDesc) {
                    // The fallback passes 0 and an empty string, inserting at index no, which is 0
                    // when the scan found nothing. The single row then points at that new entry.
                    item.insertOptionDesc(optionNo, 0, no, "");

                    row = new ListRow();     //Option Description
                    row.type = ItemType_OptionDesc;
                    row.no = 0;
                    row.optionNo = optionNo;
                    mRows.add(row);
                }
            }
        }

        // Response descriptions are planned per matching option, from 1 to matchingOptionsCount,
        // with the same empty fallback.
        if (item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            for (optionNo = 1; optionNo <= item.matchingOptionsCount(); optionNo++) {
                hasDesc = false;
                for (no = 0; item.getMatchingDesc(optionNo, no, new MTOInteger(), new MTOString()) == 1; no++) {
                    row = new ListRow();     //Response Description
                    row.type = ItemType_ResponseDesc;
                    row.no = no;
                    row.optionNo = optionNo;
                    mRows.add(row);

                    hasDesc = true;
                }
                if (!hasDesc) {
                    item.insertMatchingDesc(optionNo, 0, no, "");

                    row = new ListRow();     //Response Description
                    row.type = ItemType_ResponseDesc;
                    row.no = 0;
                    row.optionNo = optionNo;
                    mRows.add(row);
                }
            }
        }

        // Correction questions get this description row here and their answer row in the chain
        // below.
        if (item.questionType() == MTOQuestion.MTQuestionType_Correction) {
            row = new ListRow();    //Correction Description
            row.type = ItemType_CorrectionDesc;
            mRows.add(row);
        }

        // This is an else-if chain, so at most one answer row is added. A question type matched by
        // none of its branches gets no answer row.
        if (item.questionType() == MTOQuestion.MTQuestionType_TrueFalse) {
            row = new ListRow();    //True/False Answer
            row.type = ItemType_TrueFalseAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            row = new ListRow();    //Fill in the Blank Answer
            row.type = ItemType_FillInBlankAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_ShortAnswer
                || item.questionType() == MTOQuestion.MTQuestionType_Essay) {
            row = new ListRow();    //Short Answer
            row.type = ItemType_ShortAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_Correction) {
            row = new ListRow();    //Corrections Answer
            row.type = ItemType_CorrectionAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            row = new ListRow();    //Matching Answer
            row.type = ItemType_MatchingAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            row = new ListRow();    //Choice Correct Answer
            row.type = ItemType_ChoiceCorrectAnswer;
            mRows.add(row);
        }

        // Whether a score row appears depends on the exam-wide setting, not on the item.
        if (mExam.hasScore()) {
            row = new ListRow();    //Score
            row.type = ItemType_Score;
            mRows.add(row);
        }

        hasDesc = false;
        // Explanations follow the same scan-then-insert pattern, so at least one explanation row
        // always exists.
        for (no = 0; item.getExplanationDesc(no, new MTOInteger(), new MTOString()) == 1; no++) {
            row = new ListRow();     //Explanation Description
            row.type = ItemType_ExplanationDesc;
            row.no = no;
            mRows.add(row);

            hasDesc = true;
        }
        if (!hasDesc) {
            item.insertExplanationDesc(no, MTOQuestion.MTDescType_Text, "");

            row = new ListRow();     //Explanation Description
            row.type = ItemType_ExplanationDesc;
            row.no = 0;
            mRows.add(row);
        }

        // The action row is always added last, so its view sits at the bottom with only the spacer
        // below it.
        row = new ListRow();    //Question Action
        row.type = ItemType_QuestionAction;
        mRows.add(row);
    }

    /**
     * Tells each row view, in order, that the page is going away. Does nothing before the views
     * exist.
     */
    public void willDisappear() {
        if (mQuestionViews != null) {
            for (BaseEditQuestionView questionView : mQuestionViews) {
                questionView.willDisappear();
            }
        }
    }

    /**
     * Notifies the views before the framework processes the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        willDisappear();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Views are notified after super.onDetach, and mActivity is then cleared. From then on
     * getMActivity relies on getActivity(), which returns null while detached, so the null-checked
     * forwarding methods below do nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        willDisappear();
        mActivity = null;
    }

    /**
     * Prefers the cached mActivity, otherwise casts the host. A host of any other class would make
     * the cast throw ClassCastException.
     */
    protected EditExamQuestionActivity getMActivity() {
        return mActivity != null? mActivity : (EditExamQuestionActivity)getActivity();
    }

    //IEditQuestionView
    public void onChangeMaterialType(int materialType) {
        // Forwarded without a null check, so this callback needs the fragment attached when it
        // fires.
        getMActivity().onChangeMaterialType(materialType);
    }

    public void onChangeQuestionType(int newQuestionType) {
        getMActivity().onChangeQuestionType(newQuestionType);
    }

    /**
     * This and most callbacks below reach the activity only while attached. When detached, the
     * call is dropped.
     */
    public void onChangeOptionsCount(int newOptionsCount) {
        if (getMActivity() != null) {
            getMActivity().onChangeOptionsCount(newOptionsCount);
        }
    }

    public void onChangeResponsesCount(int newResponsesCount) {
        if (getMActivity() != null) {
            getMActivity().onChangeResponsesCount(newResponsesCount);
        }
    }

    public void onChangeBlanksCount(int newBlanksCount) {
        if (getMActivity() != null) {
            getMActivity().onChangeBlanksCount(newBlanksCount);
        }
    }

    public void onChangeCorrectionsCount(int newCorrectionsCount) {
        if (getMActivity() != null) {
            getMActivity().onChangeCorrectionsCount(newCorrectionsCount);
        }
    }

    /**
     * descType, optionNo and descNo identify a description with the same key used by
     * updateQuestionDesc.
     */
    public void willChangeDesc(int descType, int optionNo, int descNo) {
        if (getMActivity() != null) {
            getMActivity().willChangeDesc(descType, optionNo, descNo);
        }
    }

    public void enlargeImage(View anchor, String filePath) {
        if (getMActivity() != null) {
            getMActivity().enlargeImage(anchor, filePath);
        }
    }

    public void didChangeDescAudio(File descAudioRecord) {
        if (getMActivity() != null) {
            getMActivity().didChangeDescAudio(descAudioRecord);
        }
    }

    /**
     * Insert and delete requests for sections and questions are passed straight to the activity
     * with no data of their own. The position is implied by the activity's current page.
     */
    public void onInsertSectionAbove() {
        if (getMActivity() != null) {
            getMActivity().onInsertSectionAbove();
        }
    }

    public void onInsertQuestionAbove() {
        if (getMActivity() != null) {
            getMActivity().onInsertQuestionAbove();
        }
    }

    public void onInsertQuestionBelow() {
        if (getMActivity() != null) {
            getMActivity().onInsertQuestionBelow();
        }
    }

    public void onDeleteQuestion() {
        if (getMActivity() != null) {
            getMActivity().onDeleteQuestion();
        }
    }

    public void onDeleteSection() {
        if (getMActivity() != null) {
            getMActivity().onDeleteSection();
        }
    }

    /**
     * insertDescBelow and deleteDesc are declared by IEditQuestionView. They forward the same
     * three-part description key.
     */
    @Override
    public void insertDescBelow(int descType, int optionNo, int descNo) {
        if (getMActivity() != null) {
            getMActivity().insertDescBelow(descType, optionNo, descNo);
        }
    }

    @Override
    public void deleteDesc(int descType, int optionNo, int descNo) {
        if (getMActivity() != null) {
            getMActivity().deleteDesc(descType, optionNo, descNo);
        }
    }

    /**
     * Lookups used by the row views. They read mExam directly, so onCreateView must have run
     * first.
     */
    public MTOEditExamItem getEditItem(int positionNo) {
        return mExam.getItem(positionNo);
    }

    /**
     * Returns the section number for a section item and the question number for a question item,
     * both computed by the exam from the position.
     */
    public int getSectionOrQuestionNo(int positionNo) {
        return mExam.getItem(positionNo).isSection()? mExam.getSectionNo(positionNo) : mExam.getQuestionNo(positionNo);
    }

    public int getOptionNoType() {
        return mExam.optionNoType();
    }

    public boolean hasSection() {
        return mExam.hasSection();
    }

    /**
     * Forwards the request with an extra true argument. The request is dropped when the fragment
     * is detached.
     */
    public void requestPermission(String permission, String rationale, BaseActivity.RequestPermissionCallBack requestPermissionCallBack) {
        if (getMActivity() != null)
            getMActivity().requestPermission(permission, rationale, true, requestPermissionCallBack);
    }

    /**
     * One planned row. type is an ItemType_ constant. optionNo is the 1-based option or response
     * for option and response description rows, and 0 otherwise. no is the 0-based index within
     * the description list for description rows, and 0 for the rest.
     */
    public class ListRow {
        public int type;
        public int optionNo;
        public int no;
    }
}
