/*
 * Shows a question's note in an editable field and, below it, the question's content built as
 * views at run time, so the user can mark highlights on its plain-text parts. The note goes
 * through the view model. The back button stores the trimmed text and asks whether it changed. The
 * done button asks it to save, and onSaveNoteSuccess then returns RESULT_OK with the question
 * number. Each plain-text description becomes a DescTextView that keeps its description id, number
 * and sub-number. It sends selected ranges to the view model to highlight or unhighlight, then
 * redraws its background spans from the highlights the view model stores.
 */
package com.quasavo.mtestm.activity.udb;

import android.app.Activity;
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
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOCorrectAnswerDesc;
import com.quasavo.mtestm.common.MTODescHL;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.viewinterface.udb.IUDBEditQuestionNoteView;
import com.quasavo.mtestm.viewmodel.udb.UDBEditQuestionNoteViewModel;

import java.util.Locale;

public class UDBEditQuestionNoteActivity extends BaseActivity<IUDBEditQuestionNoteView, UDBEditQuestionNoteViewModel> implements IUDBEditQuestionNoteView {

    static final String TAG = "UDBEditQuestionNote";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_question_note);
        ButterKnife.bind(this);

        mNote = findViewById(R.id.edit_note);
        mHLLayout = findViewById(R.id.highlight_content_layout);

        // Caps the note at 400 characters; longer typed or pasted input is cut by the filter.
        mNote.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(400)});
        mNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the cursor visible once the user taps into the note.
                mNote.setCursorVisible(true);
            }
        });

        createNavigationBar(R.layout.actionbar_edit_question_note, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.question_note));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the trimmed text first so isNoteChanged compares the current edit, not
                // whatever note was last set in the view model.
                getViewModel().setNote(mNote.getText().toString().trim());
                if (getViewModel().isNoteChanged()) {
                    // Only a changed note asks for confirmation; the listener given here finishes
                    // the screen without saving.
                    alertMessage(getString(R.string.want_to_discard_edit_question_note),
                        getString(R.string.yes), getString(R.string.no),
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
                // This handler does not close the screen itself; closing happens in
                // onSaveNoteSuccess once the view model reports success.
                getViewModel().saveNote();
            }
        });

        setModelView(this);

        // Filled after setModelView has attached this view, from the note the view model holds.
        mNote.setText(getViewModel().getNote());

        createHLViews();
    }

    @Override
    public void onSaveNoteSuccess() {
        // Reuses the starting Intent as the result and adds the question number under
        // ARG_QUESTION_NO so the caller can tell which question's note was saved.
        Intent i = getIntent();
        setResult(Activity.RESULT_OK, i);
        i.putExtra("ARG_QUESTION_NO", getViewModel().getQuestionNo());

        finish();
    }

    @Override
    public Class<UDBEditQuestionNoteViewModel> getViewModelClass() {
        return UDBEditQuestionNoteViewModel.class;
    }

    /**
     * Text view for one plain-text description; descId, no and subNo together are the key under
     * which the view model stores and looks up its highlights.
     */
    private class DescTextView extends TextView {
        public String descId;
        public int no;
        public int subNo;

        public DescTextView(Context context) {
            super(context);
        }

        public DescTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void refreshText() {
            // Copies the current text and drops every span, so highlights removed in the view
            // model disappear, then adds one background span per stored highlight.
            SpannableStringBuilder text = new SpannableStringBuilder(this.getText());
            text.clearSpans();
            MTODescHL[] hls = getViewModel().getQuestionHL().getDescHLs(descId, no, subNo);
            for (int i = 0; i < hls.length; i++) {
                MTODescHL hl = hls[i];
                // Skips ranges that do not fit the text: on 10 characters a highlight with start 8
                // and length 3 ends at 11 and is not drawn, and negative starts or zero lengths
                // are skipped as well.
                if (hl.start() >=0 && hl.len() > 0 && (hl.start() + hl.len() <= this.getText().toString().length())) {
                    text.setSpan(new BackgroundColorSpan(Globals.getColor(R.color.text_highlight_bg)), hl.start(), hl.start() + hl.len(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            this.setText(text);
        }

        public void setSelectionAction() {
            this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Replaces the system's selection actions with the highlight menu each time
                    // the action mode is prepared.
                    menu.clear();

                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.highlight_menu, menu);

                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.menu_highlight) {
                        // The selection is sent as start and length: selecting characters 4 to 9
                        // gives start 4 and length 5. The view then redraws from the updated
                        // highlights.
                        int start = getSelectionStart();
                        int e = getSelectionEnd();
                        LogUtil.d("TAG", "highlight start=" + start + " end=" + e);
                        getViewModel().highlight(descId, no, subNo, start, e - start);
                        refreshText();
                    } else if (item.getItemId() == R.id.menu_unhighlight){
                        // Uses the same start-and-length form as highlight, then redraws so the
                        // removed range loses its background.
                        int start = getSelectionStart();
                        int e = getSelectionEnd();
                        LogUtil.d("TAG", "unhighlight start=" + start + " end=" + e);
                        getViewModel().unhighlight(descId, no, subNo, start, e - start);
                        refreshText();
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }
            });
        }
    }

    /**
     * Both are set in onCreate. mNote holds the note being edited, and mHLLayout receives every
     * generated label and description view unless a row layout is passed.
     */
    EditText mNote;
    LinearLayout mHLLayout;

    /**
     * Adds views in a fixed order: type title, main description, description, one row per option,
     * then a responses heading with one row per matching item. After that come the correct-answer
     * heading with its answer and the explanation heading with its text. Adds nothing when the
     * view model has no question.
     */
    void createHLViews() {
        MTOQuestion question = getViewModel().getQuestion();
        if (question == null) {
            return;
        }

        createLabelView(Globals.questionTypeTitle(this, question.type()));
        if (question.mainDescs().length > 0) {
            createDescView(question.mainDescs(), question.mainDescId());
        }
        if (question.descs().length > 0) {
            createDescView(question.descs(), question.descId());
        }

        if (question.optionDescs().length > 0) {
            int[] optionNoes = question.getAllOptionNoes();
            for (int no : optionNoes) {
                // Correction questions number their rows from 1, so option 0 shows as 1; other
                // types use the exam util's option label.
                String orderNo = (question.type() == MTOQuestion.MTQuestionType_Correction) ?
                        String.format(Locale.US, "%d", no + 1):
                        new MTOExamUtil().stringOfOptionNo(0, no);
                // Each row is a horizontal layout with a 16dp label column and the description
                // filling the rest of the width.
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                createLabelView(orderNo, layout, Globals.dpToPx(16));
                createDescView(question.optionDescs(), question.optionDescId(), no, layout, LinearLayout.LayoutParams.MATCH_PARENT);
                mHLLayout.addView(layout);
            }
        }

        if (question.matchingDescs().length > 0) {
            createLabelView(getString(R.string.responses));
            int[] noes = question.getAllMatchingNoes();
            for (int no : noes) {
                String orderNo = new MTOExamUtil().stringOfOptionNo(0, no);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                createLabelView(orderNo, layout, Globals.dpToPx(16));

                createDescView(question.matchingDescs(), question.matchDescId(), no, layout, LinearLayout.LayoutParams.MATCH_PARENT);
                mHLLayout.addView(layout);
            }
        }

        createLabelView(getString(R.string.question_correct_answer));
        // Fill-in-blank and correction types list each correct answer as its own numbered row of
        // plain labels, which cannot be highlighted. Choice and matching types show one combined
        // label, and short answer and essay show the stored answer. Any other type gets the
        // heading alone.
        if (question.type() == MTOQuestion.MTQuestionType_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank  ||
                question.type() == MTOQuestion.MTQuestionType_Correction) {
            MTOCorrectAnswerDesc[] descs = question.correctAnswers();
            for (int i = 0; i < descs.length; i++) {
                String orderNo = new MTOExamUtil().stringOfOptionNo(2, i);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                createLabelView(orderNo, layout, Globals.dpToPx(16));
                createLabelView(descs[i].answer(), layout, LinearLayout.LayoutParams.MATCH_PARENT);
                mHLLayout.addView(layout);
            }
        } else if (question.type() == MTOQuestion.MTQuestionType_SingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_MultipleChoice ||
                question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore ||
                question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice ||
                question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            int[] indexes = question.getChoiceAnswers();
            String answers = new MTOExamUtil().stringOfOptionNoes(indexes);
            createLabelView(answers);
        } else if (question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            String[] tfs = question.getTrueFalseAnswers();
            // Shows true when the first answer equals T in any case, false for any other first
            // value, and an empty label when there is no answer.
            createLabelView((tfs != null && tfs.length > 0) ?
                    ((tfs[0].compareToIgnoreCase("T") == 0) ? getString(R.string._true) : getString(R.string._false)) : "");
        } else if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            int[] chs = question.getMatchingAnswers();
            createLabelView(new MTOExamUtil().stringOfOptionNoes(chs));
        } else if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer ||
                question.type() == MTOQuestion.MTQuestionType_Essay) {
            createLabelView(question.getAnswer());
        }
        createLabelView(getString(R.string.explanation));
        if (question.explanationDescs().length > 0) {
            createDescView(question.explanationDescs(), question.explDescId());
        }
    }

    /**
     * A no of -1 adds every description in the array; a no of 0 or more adds only descriptions
     * with that number, so an option row gets just its own text. A null array or id adds nothing.
     */
    void createDescView(MTOQuestionDesc[] descs, String descId, int no, LinearLayout layout, int width) {
        if (descs == null || descId == null) {
            return;
        }

        for (MTOQuestionDesc desc : descs) {
            if (no >= 0 && desc.no() != no) {
                continue;
            }

            // only plain-text descriptions can be highlighted
            if (desc.type() == MTOQuestion.MTDescType_Text && !StringUtil.isHTMLString(desc.textDesc())) {
                DescTextView descView = new DescTextView(this);
                descView.descId  = descId;
                descView.no = desc.no();
                descView.subNo = desc.subNo();
                descView.setTextSize(18);
                descView.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = Globals.dpToPx(5);
                lp.leftMargin = Globals.dpToPx(5);

                descView.setText(desc.textDesc());
                // Selectable text lets the user pick the range that the highlight menu acts on.
                descView.setTextIsSelectable(true);
                layout.addView(descView, lp);

                // The menu and spans are set after the view has its key and text, since
                // refreshText looks up highlights by descId, no and subNo.
                descView.setSelectionAction();
                descView.refreshText();
            }
        }
    }

    /**
     * These overloads pass -1 so every description is added, either into the given layout or into
     * mHLLayout at full width.
     */
    void createDescView(MTOQuestionDesc[] descs, String descId, LinearLayout layout, int width) {
        createDescView(descs, descId, -1, layout, width);
    }
    void createDescView(MTOQuestionDesc[] descs, String descId) {
        createDescView(descs, descId, -1, mHLLayout, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * A null label becomes an empty string, so a blank label view is still added.
     */
    void createLabelView(String label, LinearLayout layout, int width) {
        if (label == null) {
            label = "";
        }
        TextView labelView = new TextView(this);
        labelView.setTextSize(18);
        labelView.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, Globals.getColor(R.color.mt_text_light)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Globals.dpToPx(5);
        lp.leftMargin = Globals.dpToPx(5);
        labelView.setText(label);
        layout.addView(labelView, lp);
    }

    void createLabelView(String label) {
        createLabelView(label, mHLLayout, LinearLayout.LayoutParams.MATCH_PARENT);
    }
}
