/*
 * Lets the user edit a free-text note for a question and mark highlight ranges in the question's
 * plain-text descriptions. onCreate sets up the note field and the navigation buttons, attaches
 * this view with setModelView, loads the stored note and then calls createHLViews. createHLViews
 * appends labels and selectable DescTextViews to one vertical container. Each DescTextView keeps a
 * descId/no/subNo key that its selection menu passes to the view model's highlight and
 * unhighlight, and then redraws its spans from getDescHLs. The right button saves the trimmed
 * note, and onSaveNoteSuccess closes the screen with RESULT_OK.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOCorrectAnswerDesc;
import com.quasavo.mtestm.common.MTODescHL;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.viewinterface.IPQEditQuestionNoteView;
import com.quasavo.mtestm.viewmodel.PQEditQuestionNoteViewModel;

import java.util.Locale;

public class PQEditQuestionNoteActivity extends BaseActivity<IPQEditQuestionNoteView, PQEditQuestionNoteViewModel>
        implements IPQEditQuestionNoteView {

    // region UI components
    EditText mNote;
    /**
     * Parent for every generated view; the createLabelView and createDescView overloads that take
     * no layout append here, so views appear in the order they are created.
     */
    LinearLayout mHLLayout;
    // endregion

    // region Constants
    final static String TAG = "PQEditQuestionNote";
    // endregion

    private class DescTextView extends TextView {

        /**
         * descId, no and subNo together form the key for this text's highlight ranges; the same
         * triple goes to getDescHLs, highlight and unhighlight.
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
         * Copies the current text and clears every span first, so ranges removed in the view model
         * disappear too. It then adds one background span per stored range and sets the result
         * back on the view.
         */
        public void refreshText() {
            SpannableStringBuilder builder = new SpannableStringBuilder(getText());
            builder.clearSpans();
            MTODescHL[] descHLs = getViewModel().getQuestionHL().getDescHLs(descId, no, subNo);
            for (int i = 0; i < descHLs.length; i++) {
                MTODescHL descHL = descHLs[i];
                // Skips ranges that have a negative start or zero length, or that run past the
                // text; setSpan would throw on out-of-range indices. For example, with 10
                // characters, start 8 and length 3 reaches 11 and is skipped.
                if (descHL.start() >= 0 && descHL.len() > 0 && descHL.start() + descHL.len() <= getText().toString().length()) {
                    builder.setSpan(new BackgroundColorSpan(Globals.getColor(R.color.text_highlight_bg)),
                                    descHL.start(), descHL.start() + descHL.len(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            setText(builder);
        }

        /**
         * Replaces the view's text-selection action menu, so selecting text offers the highlight
         * menu items.
         */
        public void setSelectionAction() {
            ActionMode.Callback customSelectionActionModeCallback = new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Clears the default selection items before inflating highlight_menu, so only
                    // the highlight actions are shown.
                    menu.clear();
                    mode.getMenuInflater().inflate(R.menu.highlight_menu, menu);
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.menu_highlight) {
                        int start = getSelectionStart();
                        int end = getSelectionEnd();
                        LogUtil.d("TAG", "highlight start=" + start + " end=" + end);
                        // The range is passed as start and length. For example, selecting
                        // characters 3 to 7 sends start 3 and length 4.
                        getViewModel().highlight(descId, no, subNo, start, end - start);
                        // Redraws at once so the new span shows without rebuilding the view.
                        refreshText();
                    } else if (item.getItemId() == R.id.menu_unhighlight) {
                        int start = getSelectionStart();
                        int end = getSelectionEnd();
                        LogUtil.d("TAG", "unhighlight start=" + start + " end=" + end);
                        // Sends the selected range in the same start and length form as highlight;
                        // the view model decides how it changes the stored ranges.
                        getViewModel().unhighlight(descId, no, subNo, start, end - start);
                        refreshText();
                    }
                    return false;
                }

                public void onDestroyActionMode(ActionMode mode) {
                }
            };
            setCustomSelectionActionModeCallback(customSelectionActionModeCallback);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_question_note);
        ButterKnife.bind(this);

        mNote = (EditText)findViewById(R.id.edit_note);
        mHLLayout = (LinearLayout)findViewById(R.id.highlight_content_layout);

        // Caps the note at 400 characters. Typed or pasted text beyond that is cut off by the
        // filter.
        mNote.setFilters(new InputFilter[] { new InputFilter.LengthFilter(400) });
        mNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the cursor once the user taps the note field.
                mNote.setCursorVisible(true);
            }
        });

        createNavigationBar(R.layout.actionbar_edit_question_note, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.question_note));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current trimmed text in the view model before calling isNoteChanged,
                // so the check compares the latest edits.
                getViewModel().setNote(mNote.getText().toString().trim());
                if (getViewModel().isNoteChanged()) {
                    PQEditQuestionNoteActivity a = PQEditQuestionNoteActivity.this;
                    // finish is called only from the dialog listener, so the screen stays open
                    // unless the user takes that choice.
                    alertMessage(a.getString(R.string.want_to_discard_edit_question_note), a.getString(R.string.yes), a.getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                } else {
                    finish();
                }
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().setNote(mNote.getText().toString().trim());
                // Saving does not close the screen here; closing happens in onSaveNoteSuccess.
                getViewModel().saveNote();
            }
        });

        // The note text and the highlight views are filled only after this view is attached to the
        // view model.
        setModelView(this);

        // Puts the stored note into the field. The back button compares the field's trimmed text
        // against it via isNoteChanged.
        mNote.setText(getViewModel().getNote());

        createHLViews();
    }

    @Override
    public void onSaveNoteSuccess() {
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        // The launching intent is returned with the view model's PQ index under ARG_PQ_INDEX.
        intent.putExtra("ARG_PQ_INDEX", getViewModel().getPQIndex());
        finish();
    }

    @Override
    public Class<PQEditQuestionNoteViewModel> getViewModelClass() {
        return PQEditQuestionNoteViewModel.class;
    }

    /**
     * Builds the views in a fixed order: type label, main and body descriptions, one row per
     * option, matching responses, the correct answer formatted by question type, and the
     * explanation. It adds nothing when the question is null.
     */
    void createHLViews() {
        MTOQuestion question = getViewModel().getQuestion();
        if (question == null)
            return;

        // create label view for question type
        createLabelView(Globals.questionTypeTitle(this, question.type()));

        // create desc views
        if (question.mainDescs().length > 0) {
            createDescView(question.mainDescs(), question.mainDescId());
        }
        if (question.descs().length > 0) {
            createDescView(question.descs(), question.descId());
        }

        // create views for options.
        if (question.optionDescs().length > 0) {
            int[] optionNoes = question.getAllOptionNoes();
            for (int no : optionNoes) {
                String label;
                if (question.type() == MTOQuestion.MTQuestionType_Correction) {
                    // Correction questions number options from 1, so option no 0 shows as "1".
                    // Other types use ABC lettering.
                    label = String.format(Locale.US, "%d", no + 1);
                } else {
                    label = (new MTOExamUtil()).stringOfOptionNo(MTOExam.MTExamOptionNoType_ABC, no);
                }
                LinearLayout optionLayout = new LinearLayout(this);
                optionLayout.setOrientation(LinearLayout.HORIZONTAL);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the width and
                // wraps its height.
                optionLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                // The row label gets a fixed 16dp width; the description added next uses width -1
                // to fill the row.
                createLabelView(label, optionLayout, Globals.dpToPx(16));

                // Passing the option number limits this row to descriptions whose no matches it.
                createDescView(question.optionDescs(), question.optionDescId(), no, optionLayout, -1);

                mHLLayout.addView(optionLayout);
            }
        }
        // create views for matching
        if (question.matchingDescs().length > 0) {
            createLabelView(getString(R.string.responses));
            int[] matchNoes = question.getAllMatchingNoes();
            for (int no : matchNoes) {
                String label = (new MTOExamUtil()).stringOfOptionNo(MTOExam.MTExamOptionNoType_ABC, no);
                LinearLayout optionLayout = new LinearLayout(this);
                optionLayout.setOrientation(LinearLayout.HORIZONTAL);
                optionLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                createLabelView(label, optionLayout, Globals.dpToPx(16));

                // Same row layout as options, keyed by matching number under the matchDescId.
                createDescView(question.matchingDescs(), question.matchDescId(), no, optionLayout, -1);

                mHLLayout.addView(optionLayout);
            }
        }
        // create answer view
        createLabelView(getString(R.string.question_correct_answer));
        // For fill-in-blank and correction types, each accepted answer is shown as a plain label
        // numbered from the 123 style. These labels cannot be highlighted.
        if (question.type() == MTOQuestion.MTQuestionType_FillInBlank || question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_Correction) {
            MTOCorrectAnswerDesc[] answerDescs = question.correctAnswers();
            for (int i = 0; i < answerDescs.length; i++) {
                String label = (new MTOExamUtil()).stringOfOptionNo(MTOExam.MTExamOptionNoType_123, i);
                LinearLayout optionLayout = new LinearLayout(this);
                optionLayout.setOrientation(LinearLayout.HORIZONTAL);
                optionLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                createLabelView(label, optionLayout, Globals.dpToPx(16));
                
                createLabelView(answerDescs[i].answer(), optionLayout, -1);

                mHLLayout.addView(optionLayout);
            }
        }
        else if (question.type() == MTOQuestion.MTQuestionType_SingleChoice
                 || question.type() == MTOQuestion.MTQuestionType_MultipleChoice
                 || question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                 || question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice
                 || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                 || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            int[] answers = question.getChoiceAnswers();
            // All choice answers are joined into one label by stringOfOptionNoes.
            createLabelView((new MTOExamUtil()).stringOfOptionNoes(answers));
        } else if (question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            String label = "";
            String[] answers = question.getTrueFalseAnswers();
            if (answers != null && answers.length > 0) {
                // Only the first answer is read. "T" in any case shows as true, anything else as
                // false, and a null or empty array leaves the label blank.
                label = answers[0].compareToIgnoreCase("T") == 0 ? getString(R.string._true) : getString(R.string._false);
            }
            createLabelView(label);
        } else if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            int[] answers = question.getMatchingAnswers();
            String label = (new MTOExamUtil()).stringOfOptionNoes(answers);
            createLabelView(label);
        } else if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer
                || question.type() == MTOQuestion.MTQuestionType_Essay) {
            // Short-answer and essay answers are shown as a single plain label; a null answer
            // becomes empty in createLabelView.
            createLabelView(question.getAnswer());
        }

        // create explanation view
        createLabelView(getString(R.string.explanation));
        if (question.explanationDescs().length > 0) {
            createDescView(question.explanationDescs(), question.explDescId());
        }
    }

    /**
     * A negative no takes every description; otherwise only descriptions with that no. Only
     * text-type, non-HTML descriptions get a view; the rest are skipped without a placeholder.
     * Nothing is added if descs or descId is null.
     */
    void createDescView(MTOQuestionDesc[] descs, String descId, int no, LinearLayout layout, int width) {
        if (descs == null || descId == null)
            return;

        for (MTOQuestionDesc desc: descs) {
            if (no < 0 || desc.no() == no) {
                // only plain text descriptions can be highlighted
                if (desc.type() == MTOQuestion.MTDescType_Text && !StringUtil.isHTMLString(desc.textDesc())) {
                    DescTextView descTextView = new DescTextView(this);
                    descTextView.descId = descId;
                    // The key fields come from each description, not the no argument, so with no =
                    // -1 each view still records its own no and subNo.
                    descTextView.no = desc.no();
                    descTextView.subNo = desc.subNo();
                    descTextView.setTextSize(18.0f);
                    descTextView.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark)));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2);
                    params.topMargin = Globals.dpToPx(5);
                    params.leftMargin = Globals.dpToPx(5);
                    descTextView.setText(desc.textDesc());
                    descTextView.setTextIsSelectable(true);
                    layout.addView(descTextView, params);
                    // refreshText runs after setText because it reads the current text to build
                    // and bounds-check the spans.
                    descTextView.setSelectionAction();
                    descTextView.refreshText();
                }
            }
        }
    }

    void createDescView(MTOQuestionDesc[] descs, String descId, LinearLayout layout, int width) {
        // Uses -1 for no, so all descriptions are included.
        createDescView(descs, descId, -1, layout, width);
    }

    void createDescView(MTOQuestionDesc[] descs, String descId) {
        // Includes all descriptions at full width in the main container.
        createDescView(descs, descId, -1, mHLLayout, -1);
    }

    void createLabelView(String label, LinearLayout layout, int width) {
        // A null label is shown as an empty line instead of being skipped, so headings and row
        // numbers still line up.
        label = label == null ? "" : label;
        TextView labelView = new TextView(this);
        labelView.setTextSize(18.0f);
        labelView.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, Globals.getColor(R.color.mt_text_light)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2);
        params.topMargin = Globals.dpToPx(5);
        params.leftMargin = Globals.dpToPx(5);
        labelView.setText(label);
        layout.addView(labelView, params);
    }

    void createLabelView(String label) {
        createLabelView(label, mHLLayout, -1);
    }

}
