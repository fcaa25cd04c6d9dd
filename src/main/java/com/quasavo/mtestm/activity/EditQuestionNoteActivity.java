/*
 * Lets the user edit a free-text note for one question and mark highlighted ranges in the
 * question's plain-text descriptions. onCreate binds the views and wires the navigation buttons.
 * It then attaches this view with setModelView, and only after that fills the note field from the
 * view model and builds the highlight area with createHLViews. createHLViews reads the question
 * from the view model and appends labels and selectable DescTextView rows to mHLLayout. Each
 * DescTextView sends highlight edits to the view model under its descId, no and subNo, then
 * repaints its spans from the view model's stored highlights. The right button stores the trimmed
 * note, saves it, and returns the question number as the activity result.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOCorrectAnswerDesc;
import com.quasavo.mtestm.common.MTODescHL;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.viewinterface.IEditQuestionNoteView;
import com.quasavo.mtestm.viewmodel.EditQuestionNoteViewModel;

import java.util.Locale;

public class EditQuestionNoteActivity extends BaseActivity<IEditQuestionNoteView, EditQuestionNoteViewModel> implements IEditQuestionNoteView {
    final static String TAG = "EditQuestionNote";

    EditText mNote;
    LinearLayout mHLLayout;

    @Override
    public Class<EditQuestionNoteViewModel> getViewModelClass() {
        return EditQuestionNoteViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_question_note);
        ButterKnife.bind(this);

        mNote = findViewById(R.id.edit_note);
        mHLLayout = findViewById(R.id.highlight_content_layout);
        // Caps the note at 400 characters: typed or pasted input past that limit is cut off by the
        // filter.
        mNote.setFilters(new InputFilter[] { new InputFilter.LengthFilter(400)});
        // Tapping the field turns the cursor on; this listener is the only place in this class
        // that sets cursor visibility.
        mNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNote.setCursorVisible(true);
            }
        });

        createNavigationBar(R.layout.actionbar_edit_question_note, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area,
                getString(R.string.question_note));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back asks for confirmation only when the view model reports an edited note. The
                // dialog listener finishes without saving, and the return keeps the screen open
                // until the user answers. An unchanged note closes at once.
                if (getViewModel().isNoteChanged()) {
                    alertMessage(getString(R.string.want_to_discard_edit_question_note),
                            getString(R.string.yes), getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    return;
                }
                finish();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is trimmed before it is stored, so leading and trailing spaces and
                // newlines are never saved.
                getViewModel().setNote(mNote.getText().toString().trim());
                getViewModel().saveNote();
                // The result reuses the launching intent and adds the question number, so the
                // caller can tell which question's note was saved.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                intent.putExtra("ARG_QUESTION_NO", getViewModel().getQuestionNo());
                finish();
            }
        });

        setModelView(this);

        mNote.setText(getViewModel().getNote());
        createHLViews();
    }

    // Selectable description text that shows and edits highlight spans
    private class DescTextView extends TextView {
        /**
         * descId, no and subNo together name one description block. They are passed unchanged to
         * getDescHLs, highlight and unhighlight, so stored highlights always match the block they
         * were made on.
         */
        public String descId;
        public int no;
        public int subNo;

        public DescTextView(Context context) {
            super(context);
        }
        public DescTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Rebuilds every highlight from the view model instead of patching the old spans, so a
         * range that was just unhighlighted disappears on the next call.
         */
        public void refreshText() {
            SpannableStringBuilder sb = new SpannableStringBuilder(this.getText());
            // Clears all spans on the copy, not just highlight spans, before the stored ranges are
            // re-added.
            sb.clearSpans();
            MTODescHL[] hls = getViewModel().getQuestionHL().getDescHLs(this.descId, this.no, this.subNo);
            for (int i = 0; i < hls.length; ++i) {
                MTODescHL hl = hls[i];
                // Skips ranges that setSpan would reject: a negative start, a zero or negative
                // length, or an end past the text. For example, with a text length of 10, start 8
                // and length 3 give end 11, so that range is skipped instead of throwing.
                if (hl.start() < 0 || hl.len() <= 0 || (hl.start() + hl.len() > getText().toString().length())) continue;
                sb.setSpan(
                        new BackgroundColorSpan(Globals.getColor(R.color.text_highlight_bg)),
                        hl.start(), hl.start() + hl.len(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            setText(sb);
        }

        /**
         * Replaces the standard text-selection menu with the highlight menu, so selecting text
         * offers highlight and unhighlight.
         */
        public void setSelectionAction() {
            setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // The default items are cleared and the highlight menu is inflated each time
                    // the mode is prepared, so only highlight_menu entries appear.
                    menu.clear();
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.highlight_menu, menu);
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.menu_highlight) {
                        // The selection is turned into a start and a length. For example,
                        // selecting characters 4 to 9 calls highlight(descId, no, subNo, 4, 5).
                        // refreshText then shows the stored result.
                        int start = getSelectionStart();
                        int end = getSelectionEnd();
                        LogUtil.d("TAG", "highlight start=" + start + " end=" + end);
                        getViewModel().highlight(descId, no, subNo, start, end-start);
                        refreshText();
                    } else if (item.getItemId() == R.id.menu_unhighlight) {
                        // Unhighlight uses the same start-and-length conversion over the selected
                        // range, then repaints from the view model.
                        int start = getSelectionStart();
                        int end = getSelectionEnd();
                        LogUtil.d("TAG", "unhighlight start=" + start + " end=" + end);
                        getViewModel().unhighlight(descId, no, subNo, start, end-start);
                        refreshText();
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
    };

    /**
     * Builds the highlight area top to bottom: a type title, main and body descriptions, options,
     * matching responses, the correct answer, and the explanation. With no question, nothing is
     * added.
     */
    void createHLViews() {
        MTOQuestion question = getViewModel().getQuestion();
        if (question == null) return;

        createLabelView(Globals.questionTypeTitle(this, question.type()));
        if (question.mainDescs().length > 0) {
            createDescView(question.mainDescs(), question.mainDescId());
        }
        if (question.descs().length > 0) {
            createDescView(question.descs(), question.descId());
        }

        if (question.optionDescs().length > 0) {
            for (int i : question.getAllOptionNoes()) {
                // Correction questions number their options in decimal starting at 1 (option index
                // 0 shows "1"). Every other type uses the ABC numbering style from MTOExamUtil.
                String no = question.type() == MTOQuestion.MTQuestionType_Correction ?
                        String.format(Locale.US, "%d", i+1) : new MTOExamUtil().stringOfOptionNo(MTOExam.MTExamOptionNoType_ABC, i);

                // Each option is one horizontal row: a 16dp-wide label, then a description that
                // fills the remaining width.
                LinearLayout rowView = new LinearLayout(this);
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowView.setLayoutParams(params);

                createLabelView(no, rowView, Globals.dpToPx(16));
                createDescView(question.optionDescs(), question.optionDescId(), i, rowView, ViewGroup.LayoutParams.MATCH_PARENT);
                mHLLayout.addView(rowView);
            }
        }

        if (question.matchingDescs().length > 0) {
            createLabelView(getString(R.string.responses));
            // Matching responses follow the same row layout as options, always numbered in the ABC
            // style.
            for (int i : question.getAllMatchingNoes()) {
                String no = new MTOExamUtil().stringOfOptionNo(MTOExam.MTExamOptionNoType_ABC, i);

                LinearLayout rowView = new LinearLayout(this);
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowView.setLayoutParams(params);

                createLabelView(no, rowView, Globals.dpToPx(16));
                createDescView(question.matchingDescs(), question.matchDescId(), i, rowView, ViewGroup.LayoutParams.MATCH_PARENT);
                mHLLayout.addView(rowView);
            }
        }

        createLabelView(getString(R.string.question_correct_answer));
        // Fill-in-blank and correction answers appear one per row, numbered in the 123 style. They
        // are plain labels, so they cannot be highlighted.
        if (question.type() == MTOQuestion.MTQuestionType_FillInBlank || question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
            || question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank || question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
            || question.type() == MTOQuestion.MTQuestionType_Correction) {
            MTOCorrectAnswerDesc[] ans = question.correctAnswers();
            for (int i = 0; i < ans.length; ++i) {
                String no = new MTOExamUtil().stringOfOptionNo(MTOExam.MTExamOptionNoType_123, i);

                LinearLayout rowView = new LinearLayout(this);
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowView.setLayoutParams(params);

                createLabelView(no, rowView, Globals.dpToPx(16));
                createLabelView(ans[i].answer(), rowView, ViewGroup.LayoutParams.MATCH_PARENT);
                mHLLayout.addView(rowView);
            }
        } else if (question.type() == MTOQuestion.MTQuestionType_SingleChoice || question.type() == MTOQuestion.MTQuestionType_MultipleChoice
            || question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore || question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice
            || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            // Choice types show all correct option numbers in one label built by
            // stringOfOptionNoes.
            int[] choices = question.getChoiceAnswers();
            createLabelView(new MTOExamUtil().stringOfOptionNoes(choices));
        } else if (question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            String[] answers = question.getTrueFalseAnswers();
            String answer = "";
            // Only the first true/false answer is read: "T" in either case shows the true string,
            // and anything else shows false. A null or empty answer array leaves the label empty.
            if (answers != null && answers.length > 0) {
                answer = answers[0].compareToIgnoreCase("T") == 0 ?
                        getString(R.string._true) : getString(R.string._false);
            }
            createLabelView(answer);
        } else if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            int[] matches = question.getMatchingAnswers();
            createLabelView(new MTOExamUtil().stringOfOptionNoes(matches));
        } else if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay) {
            // A null short-answer or essay answer still adds a label, because createLabelView
            // turns null into an empty string. Types not listed here get the heading with no
            // answer.
            String answer = question.getAnswer();
            createLabelView(answer);
        }

        // The explanation heading is always added, even when the question has no explanation
        // descriptions.
        createLabelView(getString(R.string.explanation));
        if (question.explanationDescs().length > 0)
            createDescView(question.explanationDescs(), question.explDescId());
    }

    /**
     * A descNo of -1 means every description in the array; any value of 0 or more keeps only
     * descriptions with that number. Non-text descriptions and HTML text are skipped, so only
     * plain text becomes selectable and highlightable.
     */
    void createDescView(MTOQuestionDesc[] descs, String descId,
                        int descNo, LinearLayout rowView,
                        int width) {
        if (descs == null || descId == null) return;
        for (MTOQuestionDesc desc : descs) {
            if (descNo >= 0 && desc.no() != descNo) continue;
            if (desc.type() != MTOQuestion.MTDescType_Text) continue;
            if (StringUtil.isHTMLString(desc.textDesc())) continue;

            DescTextView tv = new DescTextView(this);
            tv.descId = descId;
            tv.no = desc.no();
            tv.subNo = desc.subNo();
            tv.setTextSize(18);
            tv.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark)));
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = Globals.dpToPx(5);
            labelParams.leftMargin = Globals.dpToPx(5);
            // The text must be set before refreshText, because refreshText copies getText() and
            // bounds-checks each range against it. On empty text, every stored range would be
            // skipped.
            tv.setText(desc.textDesc());
            tv.setTextIsSelectable(true);
            rowView.addView(tv, labelParams);
            tv.setSelectionAction();
            tv.refreshText();
        }
    }
    /**
     * Adds the descriptions to a caller-supplied row at the given width, with no number filter.
     */
    void createDescView(MTOQuestionDesc[] descs, String descId, LinearLayout rowView, int width) {
        createDescView(descs, descId, -1, rowView, width);
    }
    /**
     * Adds every description at full width straight to the highlight area.
     */
    void createDescView(MTOQuestionDesc[] descs, String descId) {
        createDescView(descs, descId, -1, mHLLayout, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    /**
     * Plain, non-selectable label in the light text color, set apart from the dark, highlightable
     * description text. The width is either MATCH_PARENT or a fixed pixel size such as the 16dp
     * number column.
     */
    void createLabelView(String text, LinearLayout rowView, int width) {
        if (text == null) text = "";
        TextView tv = new TextView(this);
        tv.setTextSize(18);
        tv.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, Globals.getColor(R.color.mt_text_light)));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = Globals.dpToPx(5);
        labelParams.leftMargin = Globals.dpToPx(5);
        tv.setText(text);
        rowView.addView(tv, labelParams);
    }
    void createLabelView(String text) {
        createLabelView(text, mHLLayout, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
