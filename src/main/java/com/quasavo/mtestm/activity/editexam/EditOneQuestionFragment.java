/*
 * Builds a scrolling editor for one exam question. It reads the question item from the host
 * EditOneQuestionActivity and works out an ordered list of row descriptors from the question type,
 * the material mode and the descriptions that already exist. It then creates one child editor view
 * per row, in that order. While building the rows, initRows may insert empty text descriptions
 * into the item so that each description group has at least one entry to edit. The fragment is the
 * callback object for every child view: it forwards most edit events to the activity and routes
 * description refreshes back to the one child whose (descType, optionNo, no) matches. reloadData
 * on start, and willDisappear on configuration change or detach, are passed on to every child view
 * in turn.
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
import com.quasavo.mtestm.activity.editexam.view.IEditQuestionView;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a question in EditOneQuestionActivity
 */
public class EditOneQuestionFragment extends Fragment implements IEditQuestionView {
    final String TAG = getClass().getSimpleName();

    /**
     * Describes one editor row. type is one of the ItemType_ constants; no is the index of a
     * description within its group; optionNo is the 1-based option or response number for option
     * and response description rows. Rows that don't set a field keep Java's int default of 0.
     */
    public class ListRow {
        public int type;
        public int no;
        public int optionNo;
    }

    /**
     * Row kinds are used only to choose which view onCreateView builds. The on-screen order comes
     * from the order initRows appends rows, not from these numeric values.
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
     * Bundle key for the question position. newInstance stores the position as a String, so it
     * must be read back with getString and parsed.
     */
    static final String ARG_POSITION_NO = "ARG_POSITION_NO";
    /**
     * Index of the question this fragment edits. It is passed to every child view and to
     * getEditItem.
     */
    int mPosition;
    /**
     * getMActivity prefers this reference when it is set and otherwise falls back to
     * getActivity(). onDetach resets it to null.
     */
    protected EditOneQuestionActivity mActivity;
    LinearLayout mRootLayout;
    ScrollView mScrollView;
    /**
     * Child editor views in the same order as mRows, except that QuestionAction rows create no
     * view, so this list can be shorter than mRows. reloadData, willDisappear and the update
     * methods walk this list.
     */
    List<BaseEditQuestionView> mQuestionViews;

    private MTOEditExamOneQuestion mEditQuestion;
    /**
     * Row descriptors rebuilt by initRows on each onCreateView. They are read only by the
     * view-building loop there.
     */
    private ArrayList<ListRow> mRows;

    /**
     * Returns a new instance of EditOneQuestionFragment
     */
    public static EditOneQuestionFragment newInstance(int pos) {
        // The position is stored as a String; for example, pos 3 becomes "3", and onCreateView
        // turns it back into 3 with Integer.parseInt.
        Bundle args = new Bundle();
        args.putString(ARG_POSITION_NO, String.valueOf(pos));

        EditOneQuestionFragment fragment = new EditOneQuestionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the view tree: an outer vertical layout holding a ScrollView, which holds a vertical
     * list of child editors plus a padded spacer. mPosition must be parsed before initRows runs,
     * because initRows looks up the item through getEditItem(mPosition), and the rows must exist
     * before the loop that creates views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);
        // The background comes from the application's theme-colour helper, so the editor follows
        // the current theme.
        layout.setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));

        // This requires the fragment to have been created through newInstance; otherwise the
        // argument bundle has no position to parse.
        mPosition = Integer.parseInt(getArguments().getString(ARG_POSITION_NO));
        mQuestionViews = new ArrayList<>();

        mEditQuestion = getMActivity().getEditQuestion();

        mRows = new ArrayList<>();
        mRootLayout = layout;
        // Must run before the loop below, which reads mRows; it may also add empty descriptions to
        // the item.
        initRows();

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The ScrollView fills the outer layout and hides its scrollbar. Its single child is the
        // vertical subLayout added below, as a ScrollView allows only one direct child.
        scrollView.setVerticalScrollBarEnabled(false);
        mRootLayout.addView(scrollView);
        mScrollView = scrollView;

        LinearLayout subLayout = new LinearLayout(getContext());
        subLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLayout.setLayoutParams(linearLayoutParams);
        scrollView.addView(subLayout);

        // Maps each row to its editor view and adds it both to the screen and to mQuestionViews.
        // Every view gets this fragment as its callback, so child events come back through the
        // methods further down.
        for (ListRow row: mRows) {
            if (row.type == ItemType_QuestionType) {
                EditQuestionTypeView view = new EditQuestionTypeView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_MaterialType) {
                // The material type view is the only child here that takes an extra boolean
                // argument, passed as false.
                EditMaterialTypeView view = new EditMaterialTypeView(getMActivity(), mPosition, false, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_OptionsCount) {
                EditOptionsCountView view = new EditOptionsCountView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_BlanksCount) {
                EditBlanksCountView view = new EditBlanksCountView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_ResponsesCount) {
                EditResponsesCountView view = new EditResponsesCountView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_SectionTitle) {
                EditSectionTitleView view = new EditSectionTitleView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_SectionDesc) {
                // desc type 4: section
                EditQuestionDescView view = new EditQuestionDescView(getMActivity(), mPosition, 4, row.optionNo, row.no, this);
                // Every description view is built with descType, row.optionNo and row.no. These
                // three values are the key the update methods use to find it again, and initRows
                // produces each combination at most once per question.
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_MainDesc) {
                // desc type 5: main (material)
                EditQuestionDescView view = new EditQuestionDescView(getMActivity(), mPosition, 5, row.optionNo, row.no, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_QuestionDesc) {
                // desc type 0: question
                EditQuestionDescView view = new EditQuestionDescView(getMActivity(), mPosition, 0, row.optionNo, row.no, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_OptionDesc) {
                // desc type 1: option
                EditQuestionDescView view = new EditQuestionDescView(getMActivity(), mPosition, 1, row.optionNo, row.no, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_ResponseDesc) {
                // desc type 2: response
                EditQuestionDescView view = new EditQuestionDescView(getMActivity(), mPosition, 2, row.optionNo, row.no, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_ExplanationDesc) {
                // desc type 3: explanation
                EditQuestionDescView view = new EditQuestionDescView(getMActivity(), mPosition, 3, row.optionNo, row.no, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_Score) {
                EditQuestionScoreView view = new EditQuestionScoreView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_ChoiceCorrectAnswer) {
                EditChoiceAnswerView view = new EditChoiceAnswerView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_CorrectionDesc) {
                EditCorrectionDescView view = new EditCorrectionDescView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_CorrectionAnswer) {
                EditCorrectionAnswerView view = new EditCorrectionAnswerView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_TrueFalseAnswer) {
                EditTrueFalseAnswerView view = new EditTrueFalseAnswerView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_FillInBlankAnswer) {
                EditBlankAnswerView view = new EditBlankAnswerView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_ShortAnswer) {
                EditShortAnswerView view = new EditShortAnswerView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_MatchingAnswer) {
                EditMatchAnswerView view = new EditMatchAnswerView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_SectionAction) {
                EditSectionActionView view = new EditSectionActionView(getMActivity(), mPosition, this);
                subLayout.addView(view);
                mQuestionViews.add(view);
            }
            else if (row.type == ItemType_QuestionAction) {
                // do nothing
            }
        }

        // The spacer adds 290 dp of empty space after the last editor. This lets the final rows be
        // scrolled up past the bottom edge of the screen.
        LinearLayout extraLayout = new LinearLayout(getContext());
        extraLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        extraLayout.setLayoutParams(linearLayoutParams);
        extraLayout.setPadding(0, 0, 0, Globals.dpToPx(290));
        subLayout.addView(extraLayout);

        // The outer layout is returned, not the ScrollView; mScrollView keeps a separate reference
        // to the scroller.
        return layout;
    }

    /**
     * Reloads on every start, so the children show the item's current data after the activity has
     * changed it while this fragment was stopped.
     */
    public void onStart() {
        super.onStart();
        reloadData();
    }

    /**
     * The null check lets this be called before onCreateView has created the view list; in that
     * case nothing happens.
     */
    public void reloadData() {
        if (mQuestionViews != null) {
            for (BaseEditQuestionView view: mQuestionViews) {
                view.reloadData();
            }
        }
    }

    /**
     * Linear search for the one description view with this key, stopping at the first match; if
     * none matches, nothing is refreshed. For example, the second description of option 2 has key
     * (1, 2, 1), since desc type 1 means option and no counts from 0.
     */
    public void updateQuestionDesc(int descType, int optionNo, int no) {
        for (BaseEditQuestionView questionView: mQuestionViews) {
            if (!(questionView instanceof EditQuestionDescView))
                continue;

            EditQuestionDescView descView = (EditQuestionDescView)questionView;
            if (descView.getDescType() == descType && descView.getOptionNo() == optionNo && descView.getNo() == no) {
                descView.updateQuestionDesc();
                break;
            }
        }
    }

    /**
     * Same key lookup as updateQuestionDesc, but passes a new image width to the matching
     * description view.
     */
    public void updateQuestionDescImageWidth(int descType, int optionNo, int no, float imageWidth) {
        for (BaseEditQuestionView questionView: mQuestionViews) {
            if (!(questionView instanceof EditQuestionDescView))
                continue;

            EditQuestionDescView descView = (EditQuestionDescView)questionView;
            if (descView.getDescType() == descType && descView.getOptionNo() == optionNo && descView.getNo() == no) {
                descView.updateQuestionDescImageWidth(imageWidth);
                break;
            }
        }
    }

    /**
     * Same key lookup as updateQuestionDesc, but passes a new image height to the matching
     * description view.
     */
    public void updateQuestionDescImageHeight(int descType, int optionNo, int no, float imageHeight) {
        for (BaseEditQuestionView questionView: mQuestionViews) {
            if (!(questionView instanceof EditQuestionDescView))
                continue;

            EditQuestionDescView descView = (EditQuestionDescView)questionView;
            if (descView.getDescType() == descType && descView.getOptionNo() == optionNo && descView.getNo() == no) {
                descView.updateQuestionDescImageHeight(imageHeight);
                break;
            }
        }
    }

    /**
     * This fragment edits one question without sections, so the number is returned unchanged; for
     * example, 5 gives 5.
     */
    public int getSectionOrQuestionNo(int questionNo) {
        return questionNo;
    }

    /**
     * Always reports option numbering type 0.
     */
    public int getOptionNoType() {
        return 0;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * This editor never shows sections, which is consistent with the empty section handlers below.
     */
    public boolean hasSection() {
        return false;
    }

    /**
     * Builds mRows in the fixed on-screen order: question type; material type and main
     * descriptions (only when the question has material); options, blanks and responses count
     * rows; question descriptions; option descriptions; response descriptions; correction
     * description; one answer row; explanation descriptions; and the question action row.
     */
    private void initRows() {
        // Clearing first means a second call replaces the rows instead of appending duplicates.
        mRows.clear();

        {
            // The question type selector is always the first row, whatever the item's type.
            ListRow row = new ListRow();
            row.type = ItemType_QuestionType;
            mRows.add(row);
        }

        // The same item is read and, where descriptions are missing, changed in place by the steps
        // below.
        MTOEditExamItem item = getEditItem(mPosition);

        // Material presence is read from the activity's edit question rather than from the item.
        // Main description rows are added only when the item's main description mode is
        // MTEditMainDescMode_Exist.
        if (getMActivity().getEditQuestion().hasMaterial()) {
            ListRow row = new ListRow();
            row.type = ItemType_MaterialType;
            mRows.add(row);

            if (item.mainDescMode() == MTOEditExamItem.MTEditMainDescMode_Exist) {
                boolean hasDesc = false;
                // Counts descriptions by probing indexes from 0 until getMainDesc stops returning
                // 1. For example, with two main descriptions, indexes 0 and 1 succeed and give
                // rows no=0 and no=1, and index 2 ends the loop.
                for (int i = 0; ; i++) {
                    MTOString desc = new MTOString();
                    if (item.getMainDesc(i, new MTOInteger(), desc) != 1)
                        break;

                    row = new ListRow();
                    row.type = ItemType_MainDesc;
                    row.no = i;
                    mRows.add(row);

                    hasDesc = true;
                }

                // With no main description, an empty text description is inserted into the item at
                // index 0. This change is kept in the data, so the user always has one field to
                // type into.
                if (!hasDesc) {
                    item.insertMainDesc(0, MTOQuestion.MTDescType_Text, "");
                    row = new ListRow();
                    row.type = ItemType_MainDesc;
                    row.no = 0;
                    mRows.add(row);
                }
            }
        }

        // Choice, matching and correction questions get an options count row; correction questions
        // get it even though option description rows are built only for choice and matching types.
        if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_Matching
                || item.questionType() == MTOQuestion.MTQuestionType_Correction) {
            ListRow row = new ListRow();
            row.type = ItemType_OptionsCount;
            mRows.add(row);
        }

        // All four fill-in-the-blank variants share one blanks count row.
        if (item.questionType() == MTOQuestion.MTQuestionType_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            ListRow row = new ListRow();
            row.type = ItemType_BlanksCount;
            mRows.add(row);
        }

        // Matching questions get both an options count row and this responses count row, in that
        // order.
        if (item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            ListRow row = new ListRow();
            row.type = ItemType_ResponsesCount;
            mRows.add(row);
        }

        {
            // Question descriptions are always listed, using the same probe-until-not-1 loop; an
            // empty text description is inserted when the item has none.
            boolean hasDesc = false;
            for (int i = 0; ; i++) {
                MTOString desc = new MTOString();
                if (item.getDesc(i, new MTOInteger(), desc) != 1)
                    break;

                ListRow row = new ListRow();
                row.type = ItemType_QuestionDesc;
                row.no = i;
                mRows.add(row);

                hasDesc = true;
            }

            if (!hasDesc) {
                item.insertDesc(0, MTOQuestion.MTDescType_Text, "");
                ListRow row = new ListRow();
                row.type = ItemType_QuestionDesc;
                row.no = 0;
                mRows.add(row);
            }
        }

        // Option descriptions for choice and matching types. Options are numbered from 1 up to
        // choiceOptionsCount inclusive. For example, with four options where option 3 has two
        // descriptions, option 3 contributes rows (3,0) and (3,1), and each other option
        // contributes at least (j,0).
        if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            for (int j = 1; j <= item.choiceOptionsCount(); j ++) {
                boolean hasDesc = false;
                for (int i = 0; ; i++) {
                    MTOString desc = new MTOString();
                    if (item.getOptionDesc(j, i, new MTOInteger(), desc) != 1)
                        break;

                    ListRow row = new ListRow();
                    row.type = ItemType_OptionDesc;
                    row.no = i;
                    row.optionNo = j;
                    mRows.add(row);

                    hasDesc = true;
                }

                // A description-less option gets an empty text description inserted at index 0 for
                // that option number, so each option has an editor.
                if (!hasDesc) {
                    item.insertOptionDesc(j, 0, MTOQuestion.MTDescType_Text,"");
                    ListRow row = new ListRow();
                    row.type = ItemType_OptionDesc;
                    row.no = 0;
                    row.optionNo = j;
                    mRows.add(row);
                }
            }
        }

        // Matching responses are numbered 1 to matchingOptionsCount and use getMatchingDesc. They
        // become ResponseDesc rows, which onCreateView builds as desc type 2.
        if (item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            for (int j = 1; j <= item.matchingOptionsCount(); j++) {
                boolean hasDesc = false;
                for (int i = 0; ; i++) {
                    MTOString desc = new MTOString();
                    if (item.getMatchingDesc(j, i, new MTOInteger(), desc) != 1)
                        break;

                    ListRow row = new ListRow();
                    row.type = ItemType_ResponseDesc;
                    row.no = i;
                    row.optionNo = j;
                    mRows.add(row);

                    hasDesc = true;
                }

                if (!hasDesc) {
                    item.insertMatchingDesc(j, 0, MTOQuestion.MTDescType_Text,"");
                    ListRow row = new ListRow();
                    row.type = ItemType_ResponseDesc;
                    row.no = 0;
                    row.optionNo = j;
                    mRows.add(row);
                }
            }
        }

        // Correction questions get one correction description row, placed after the option rows
        // and before the answer row.
        if (item.questionType() == MTOQuestion.MTQuestionType_Correction) {
            ListRow row = new ListRow();
            row.type = ItemType_CorrectionDesc;
            mRows.add(row);
        }

        // The else-if chain adds at most one answer row. Choice types, correction,
        // fill-in-the-blank, true/false, short answer or essay, and matching each map to their own
        // answer editor. A type not listed here gets no answer row.
        if (item.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || item.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || item.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            ListRow row = new ListRow();
            row.type = ItemType_ChoiceCorrectAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_Correction) {
            ListRow row = new ListRow();
            row.type = ItemType_CorrectionAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || item.questionType() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            ListRow row = new ListRow();
            row.type = ItemType_FillInBlankAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_TrueFalse) {
            ListRow row = new ListRow();
            row.type = ItemType_TrueFalseAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_ShortAnswer
                || item.questionType() == MTOQuestion.MTQuestionType_Essay) {
            ListRow row = new ListRow();
            row.type = ItemType_ShortAnswer;
            mRows.add(row);
        }
        else if (item.questionType() == MTOQuestion.MTQuestionType_Matching) {
            ListRow row = new ListRow();
            row.type = ItemType_MatchingAnswer;
            mRows.add(row);
        }

        {
            // Explanation descriptions always appear, with the same insert-if-empty rule, so every
            // question has at least one explanation field.
            boolean hasDesc = false;
            for (int i = 0; ; i++) {
                MTOString desc = new MTOString();
                if (item.getExplanationDesc(i, new MTOInteger(), desc) != 1)
                    break;

                ListRow row = new ListRow();
                row.type = ItemType_ExplanationDesc;
                row.no = i;
                mRows.add(row);

                hasDesc = true;
            }

            if (!hasDesc) {
                item.insertExplanationDesc(0, MTOQuestion.MTDescType_Text,"");
                ListRow row = new ListRow();
                row.type = ItemType_ExplanationDesc;
                row.no = 0;
                mRows.add(row);
            }
        }

        {
            // Always added last. onCreateView skips this row kind, so it produces no view.
            ListRow row = new ListRow();
            row.type = ItemType_QuestionAction;
            mRows.add(row);
        }
    }

    /**
     * Lets every child view react before the fragment's views go away; called from
     * onConfigurationChanged and onDetach.
     */
    public void willDisappear() {
        for (BaseEditQuestionView view: mQuestionViews) {
            view.willDisappear();
        }
    }

    /**
     * Children are notified before the superclass handles the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        willDisappear();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Children are notified after the superclass detaches. Clearing mActivity makes getMActivity
     * fall back to getActivity(), which the guarded callbacks below check for null.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        willDisappear();
        mActivity = null;
    }

    /**
     * The result can be null once the fragment has no activity, which is why most forwarding
     * methods test it before use.
     */
    protected EditOneQuestionActivity getMActivity() {
        if (mActivity == null) return (EditOneQuestionActivity) getActivity();
        else return mActivity;
    }

    /**
     * Section handlers do nothing here, since hasSection reports false for this fragment.
     */
    public void onInsertSectionAbove() {
    }

    public void onDeleteSection() {
    }

    /**
     * Material type changes are handed straight to the activity, with no null check on the
     * activity.
     */
    public void onChangeMaterialType(int newMaterialType) {
        getMActivity().onChangeMaterialType(newMaterialType);
    }

    /**
     * Question type changes are also forwarded without a null check; the row layout built by
     * initRows depends on the question type.
     */
    public void onChangeQuestionType(int newQuestionType) {
        getMActivity().onChangeQuestionType(newQuestionType);
    }

    /**
     * The count-change callbacks below are forwarded only while an activity is available;
     * otherwise the event is dropped silently.
     */
    public void onChangeOptionsCount(int newNum) {
        if (getMActivity() != null) getMActivity().onChangeOptionsCount(newNum);
    }

    public void onChangeResponsesCount(int newNum) {
        if (getMActivity() != null) getMActivity().onChangeResponsesCount(newNum);
    }

    public void onChangeBlanksCount(int newNum) {
        if (getMActivity() != null) getMActivity().onChangeBlanksCount(newNum);
    }

    public void onChangeCorrectionsCount(int newNum) {
        if (getMActivity() != null) getMActivity().onChangeCorrectionsCount(newNum);
    }

    /**
     * The (descType, option or response number, description number) triple passed here is the same
     * key that updateQuestionDesc and the image size methods use to find a description view.
     */
    public void willChangeDesc(int descType, int optionOrResponseNo, int descNo) {
        if (getMActivity() != null) getMActivity().willChangeDesc(descType, optionOrResponseNo, descNo);
    }

    /**
     * Image enlargement and audio changes are delegated to the activity, with the same rule of
     * doing nothing when no activity is available.
     */
    public void enlargeImage(View view, String path) {
        if (getMActivity() != null) getMActivity().enlargeImage(view, path);
    }

    public void didChangeDescAudio(File audioFile) {
        if (getMActivity() != null) getMActivity().didChangeDescAudio(audioFile);
    }

    /**
     * Question insert and delete actions are forwarded to the activity when one is available.
     */
    public void onInsertQuestionAbove() {
        if (getMActivity() != null) getMActivity().onInsertQuestionAbove();
    }

    public void onInsertQuestionBelow() {
        if (getMActivity() != null) getMActivity().onInsertQuestionBelow();
    }

    public void onDeleteQuestion() {
        if (getMActivity() != null) getMActivity().onDeleteQuestion();
    }

    /**
     * Description insert and delete use the same key triple and are dropped when no activity is
     * available.
     */
    public void insertDescBelow(int descType, int optionOrResponseNo, int descNo) {
        if (getMActivity() != null) getMActivity().insertDescBelow(descType, optionOrResponseNo, descNo);
    }

    public void deleteDesc(int descType, int optionOrResponseNo, int descNo) {
        if (getMActivity() != null) getMActivity().deleteDesc(descType, optionOrResponseNo, descNo);
    }

    /**
     * Returns null when no activity is available; initRows uses the result without checking it.
     */
    public MTOEditExamItem getEditItem(int questionNo) {
        return getMActivity() != null? getMActivity().getEditItem(questionNo): null;
    }

    /**
     * Reports false when no activity is available.
     */
    public boolean getHasMaterial() {
        return getMActivity() != null? getMActivity().getHasMaterial(): false;
    }

    /**
     * Forwards to the activity's four-argument requestPermission, inserting true as the third
     * argument; the call is skipped when no activity is available.
     */
    public void requestPermission(String permission, String context, BaseActivity.RequestPermissionCallBack callBack) {
        if (getMActivity() != null) {
            getMActivity().requestPermission(permission, context, true, callBack);
        }
    }
}
