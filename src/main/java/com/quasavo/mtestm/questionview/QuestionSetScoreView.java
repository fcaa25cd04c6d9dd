/*
 * Builds a manual-marking editor for one question of an exam: rows of numeric score inputs, plus
 * rows with on/off switches for selecting the question and for marking options. The constructor
 * loads the stored marking option and score from Globals.examManager(), works out from the
 * question type how many score inputs are needed, and adds rows only when a stored score exists.
 * Any edit or toggle sets mIsModify. When that flag is set, fillData parses each input back into
 * mQuestionScore, saves it, saves the marking option for free-text and blank types, and reports
 * through mQVInterface. modifyScore writes the inputs into the score but does not check the flag
 * or save anything.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionScore;

import java.util.ArrayList;

public class QuestionSetScoreView<T extends IQuestionView> extends BaseQuestionView<T>
{
    /**
     * Stays null when no stored score exists. In that case no rows are built, and mIsModify can
     * only become true through listeners on those rows, so fillData never reaches this field while
     * it is null.
     */
    MTOQuestionScore mQuestionScore = null;
    /**
     * Entry i is the input for score slot i, because rows are added with ascending index and only
     * rows below mScoreCount get an input.
     */
    ArrayList<EditText> mEditTexts;
    /**
     * Number of score inputs. Rows whose index is mScoreCount or more carry only a switch and no
     * input.
     */
    int mScoreCount;
    /**
     * Starting state of the select switch on row 0, copied from the stored score.
     */
    boolean defaultSelected;

    String mExamId;
    /**
     * Per-question flags for allowing marking, image upload and audio upload. The allow switches
     * read and write it, and fillData saves it.
     */
    MTOQuesionMarkingOption mMarkOption;
    /**
     * Set by any text change or switch toggle after the rows are built. fillData does nothing
     * while it is false.
     */
    boolean mIsModify = false;


    public QuestionSetScoreView(Context context, int no, MTOQuestion question, String examId, T qvInterface)
    {
        super(context, no, question, qvInterface);

        mExamId = examId;
        // Loaded before any rows are built, because the allow switches read their starting state
        // from it.
        mMarkOption = Globals.examManager().localGetQuestionManualMarking(mExamId, mQuestion.no());

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setPadding(Globals.dpToPx(10),0,Globals.dpToPx(10),0);


        mEditTexts = new ArrayList<EditText>();
        // number of score inputs depends on the question type
        mScoreCount = 1;
        // For example, a fill-in-blank question with three correct answers gives 3 inputs, and a
        // matching question gets one input per entry of getAllOptionNoes(). Any type not listed in
        // this chain keeps the default of 1.
        if(question.type() == MTOQuestion.MTQuestionType_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_Correction) {
            mScoreCount = question.correctAnswers().length;
        }
        else if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            mScoreCount = question.getAllOptionNoes().length;
        }
        else if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer
                || question.type() == MTOQuestion.MTQuestionType_Essay) {
            mScoreCount = 1;
        }
        else if(question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                || question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore) {
            // Both one-or-more multiple-choice types always get two inputs.
            mScoreCount = 2;
        }

        // mScoreCount can be 0 if the answer or option array is empty; then no rows are added and
        // the view stays empty.
        if(mScoreCount > 0) {
            MTOQuestionScore qScore = Globals.examManager().localGetQuestionScore(examId, question.no());
            if (qScore != null) {
                mQuestionScore = qScore;
                defaultSelected = qScore.selected();
                // rows to add; extra rows hold the marking option switches
                int length = mScoreCount;
                // Short answer and essay have 1 input but need rows 1 to 3 for the allow-mark,
                // image and audio switches, so 4 rows are built. Blank-style types need at least
                // row 1 for the allow-mark switch. For example, a fill-in-blank question with one
                // answer gets row 0 (input plus select switch) and row 1 (switch only). With three
                // answers, length stays 3 and the switch shares row 1 with the second input.
                if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay) {
                    length = 4;
                } else if (question.type() == MTOQuestion.MTQuestionType_FillInBlank
                        || question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                        || question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                        || question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                        || question.type() == MTOQuestion.MTQuestionType_Correction) {
                    if (length < 2) {
                        length = 2;
                    }
                }

                for (int i = 0; i < length; i++) {
                    addSetScoreView(i);
                }
            }
        }
    }

    /**
     * Builds one 44 dp horizontal row. If index is below mScoreCount, the row gets a numbered
     * badge, a numeric input and a label. The switch on index then adds at most one switch: select
     * on row 0, allow-mark on row 1, and image or audio upload on rows 2 and 3, each only for the
     * types checked below. The constructor calls this with ascending index, and mEditTexts relies
     * on that order.
     */
    void addSetScoreView(int index)
    {
        LinearLayout qlayout = new LinearLayout(mContext);
        qlayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Globals.dpToPx(44));
        qlayout.setLayoutParams(bottomParams);

        qlayout.setFocusable(true);
        qlayout.setFocusableInTouchMode(true);


        if(index < mScoreCount) {
            Button bn = new Button(mContext);
            bn.setBackgroundResource(android.R.color.transparent);
            bn.setPadding(0,0,0,0);
            bn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            bn.setTextColor(this.textColorBlue());
            bn.setGravity(Gravity.CENTER);

            // The badge is 1-based, so index 0 shows "1".
            bn.setText("" + (index + 1));
            LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(Globals.dpToPx(30),Globals.dpToPx(30));
            lp0.gravity = Gravity.CENTER_VERTICAL;
            qlayout.addView(bn, lp0);

            EditText edit = new EditText(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(60),Globals.dpToPx(35));
            lp.leftMargin = Globals.dpToPx(6);
            lp.gravity = Gravity.CENTER_VERTICAL;
            qlayout.addView(edit, lp);
            ColorDrawable cDraw = new ColorDrawable();
            cDraw.setRadius(0);
            cDraw.setColor(Color.TRANSPARENT);
            cDraw.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
            cDraw.setStrokeDashWidth(Globals.dpToPx(1));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                edit.setBackgroundDrawable(cDraw.getDrawable());
            }
            else {
                edit.setBackground(cDraw.getDrawable());
            }

            edit.setPadding(Globals.dpToPx(5), 0, 0, 0);
            edit.setTextSize(19 * mTextSizeRatio);
            edit.setSingleLine();
            // Rows are only built after mQuestionScore has been set, so this check passes on the
            // constructor path and the input is prefilled from slot index.
            if(mQuestionScore != null) {
                float score = mQuestionScore.getScore(index);
                // A stored score of zero or less is shown as 1. String.valueOf always uses a dot
                // decimal point and keeps every digit, so Double.parseDouble reads the same value
                // back. For example, 2.5 becomes "2.5" and 3 becomes "3.0".
                if(score <= 0) score = 1;
                edit.setText(String.valueOf(score));
            }

            // move the cursor to the end of the text
            CharSequence ctext = edit.getText();
            if (ctext instanceof Spannable) {
                Spannable spanText = (Spannable) ctext;
                Selection.setSelection(spanText, ctext.length());
            }
            // A number class with the decimal flag lets the keyboard enter values such as 2.5.
            // Without the signed flag, no minus sign is offered.
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // Only the last input gets a Done action. Pressing Done moves to the next question
            // through mQVInterface.nextQuestion, and returning true consumes the action; earlier
            // inputs keep the keyboard's default action.
            if (index == mScoreCount - 1 ) {
                edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            mQVInterface.nextQuestion();
                            return true;
                        }
                        return false;
                    }
                });
            }

            // The watcher is attached after setText, so prefilling the stored score does not set
            // mIsModify; only later user edits do.
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mIsModify = true;
                }
            });

            // Added in row order, so position i in mEditTexts lines up with setSocre(i, ...) in
            // fillData and modifyScore.
            mEditTexts.add(edit);

            TextView pointsLabel = new TextView(this.getContext());
            pointsLabel.setTextSize(19 * mTextSizeRatio);
            pointsLabel.setTextColor(this.textColorLight());
            pointsLabel.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Globals.dpToPx(35));
            llp.leftMargin = Globals.dpToPx(6);
            llp.gravity = Gravity.CENTER_VERTICAL;
            qlayout.addView(pointsLabel, llp);
        }
        // A row above 3 gets no switch. A row whose index is above the last input, for example row
        // 2 of a short-answer question, holds only its switch.
        switch (index) {
            case 0: {
                createSelectButton(qlayout);
                break;
            }
            case 1: {
                // These are the same types whose marking option fillData saves, so the allow-mark
                // switch only appears where its change is stored.
                if(mQuestion.type() == MTOQuestion.MTQuestionType_ShortAnswer || mQuestion.type() == MTOQuestion.MTQuestionType_Essay
                        || mQuestion.type() == MTOQuestion.MTQuestionType_FillInBlank
                        || mQuestion.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Correction) {
                    createAllowMarkButton(qlayout);
                }
                break;
            }
            case 2: {
                if(mQuestion.type() == MTOQuestion.MTQuestionType_ShortAnswer
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Essay) {
                    createAllowUploadImageButton(qlayout);
                }
                break;
            }
            case 3: {
                if(mQuestion.type() == MTOQuestion.MTQuestionType_ShortAnswer
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Essay) {
                    createAllowUploadAudioButton(qlayout);
                }
                break;
            }

        }
        this.addView(qlayout);
    }

    /**
     * A zero-width spacer with weight 1 takes up all free width, pushing the label and the 24 dp
     * switch to the right end of the row. The switch starts from defaultSelected and shows the
     * selected or unselected image to match.
     */
    void createSelectButton(LinearLayout qlayout)
    {
        View v1 = new TextView(mContext);
        v1.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(Globals.dpToPx(0),LayoutParams.MATCH_PARENT);
        lp5.weight = 1;
        qlayout.addView(v1, lp5);

        {
            Button bn = new Button(mContext);
            bn.setBackgroundResource(android.R.color.transparent);
            bn.setPadding(0,0,0,0);
            bn.setSelected(defaultSelected);
            if(bn.isSelected()) {
                bn.setBackgroundResource(R.mipmap.btn_test_option_selected);
            }
            else {
                bn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            }
            bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        v.setSelected(!v.isSelected());
                    if (v.isSelected() == true) {
                        v.setBackgroundResource(R.mipmap.btn_test_option_selected);
                    } else {
                        v.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                    }
                        // The score's selected flag follows the switch on every toggle. Every
                        // toggle marks the view modified.
                        mQuestionScore.setSelected(v.isSelected());
                        mIsModify = true;

                }
            });

            TextView tv = new TextView(mContext);
            tv.setText(MTestMApplication.sContext.getString(R.string.select_me));
            tv.setTextSize(17 * mTextSizeRatio);
            tv.setBackgroundResource(android.R.color.transparent);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,Globals.dpToPx(24));
            lp1.gravity = Gravity.CENTER_VERTICAL;
            lp1.rightMargin = Globals.dpToPx(5);
            qlayout.addView(tv, lp1);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(24),Globals.dpToPx(24));
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.rightMargin = Globals.dpToPx(5);
            qlayout.addView(bn, lp);
        }
    }

    /**
     * Works like the select switch, but each toggle writes the new state to
     * mMarkOption.setAllowAnswer instead of to the score. The change is only stored when fillData
     * runs with mIsModify set.
     */
    void createAllowMarkButton(LinearLayout qlayout)
    {
        View v1 = new TextView(mContext);
        v1.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(Globals.dpToPx(0),LayoutParams.MATCH_PARENT);
        lp5.weight = 1;
        qlayout.addView(v1, lp5);

        Button bn = new Button(mContext);
        bn.setBackgroundResource(android.R.color.transparent);
        bn.setPadding(0, 0, 0, 0);
        bn.setSelected(mMarkOption.allowAnswer());
        if(bn.isSelected()) {
            bn.setBackgroundResource(R.mipmap.btn_test_option_selected);
        }
        else {
            bn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        }
        bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (v.isSelected() == true) {
                    v.setBackgroundResource(R.mipmap.btn_test_option_selected);
                } else {
                    v.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                }
                mIsModify = true;
                mMarkOption.setAllowAnswer(v.isSelected());

            }
        });

        TextView tv = new TextView(mContext);
        tv.setText(MTestMApplication.sContext.getString(R.string.allow_mark));
        tv.setTextSize(17 * mTextSizeRatio);
        tv.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,Globals.dpToPx(24));
        lp1.gravity = Gravity.CENTER_VERTICAL;
        lp1.rightMargin = Globals.dpToPx(5);
        qlayout.addView(tv, lp1);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(24),Globals.dpToPx(24));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.rightMargin = Globals.dpToPx(5);
        qlayout.addView(bn, lp);
    }

    /**
     * Same layout and toggle pattern as the allow-mark switch, bound to the image-upload flag of
     * mMarkOption. It is added only on row 2 of short-answer and essay questions.
     */
    void createAllowUploadImageButton(LinearLayout qlayout)
    {
        View v1 = new TextView(mContext);
        v1.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(Globals.dpToPx(0),LayoutParams.MATCH_PARENT);
        lp5.weight = 1;
        qlayout.addView(v1, lp5);

        Button bn = new Button(mContext);
        bn.setBackgroundResource(android.R.color.transparent);
        bn.setPadding(0, 0, 0, 0);
        bn.setSelected(mMarkOption.allowUploadImage());
        if(bn.isSelected()) {
            bn.setBackgroundResource(R.mipmap.btn_test_option_selected);
        }
        else {
            bn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        }
        bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (v.isSelected() == true) {
                    v.setBackgroundResource(R.mipmap.btn_test_option_selected);
                } else {
                    v.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                }
                mIsModify = true;
                mMarkOption.setAllowUploadImage(v.isSelected());

            }
        });

        TextView tv = new TextView(mContext);
        tv.setText(MTestMApplication.sContext.getString(R.string.allow_upload_image));
        tv.setTextSize(17 * mTextSizeRatio);
        tv.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,Globals.dpToPx(24));
        lp1.gravity = Gravity.CENTER_VERTICAL;
        lp1.rightMargin = Globals.dpToPx(5);
        qlayout.addView(tv, lp1);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(24),Globals.dpToPx(24));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.rightMargin = Globals.dpToPx(5);
        qlayout.addView(bn, lp);
    }

    /**
     * Same pattern, bound to the audio-upload flag of mMarkOption. It is added only on row 3 of
     * short-answer and essay questions.
     */
    void createAllowUploadAudioButton(LinearLayout qlayout)
    {
        View v1 = new TextView(mContext);
        v1.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(Globals.dpToPx(0),LayoutParams.MATCH_PARENT);
        lp5.weight = 1;
        qlayout.addView(v1, lp5);

        Button bn = new Button(mContext);
        bn.setBackgroundResource(android.R.color.transparent);
        bn.setPadding(0, 0, 0, 0);
        bn.setSelected(mMarkOption.allowUploadAudio());
        if(bn.isSelected()) {
            bn.setBackgroundResource(R.mipmap.btn_test_option_selected);
        }
        else {
            bn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        }
        bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (v.isSelected() == true) {
                    v.setBackgroundResource(R.mipmap.btn_test_option_selected);
                } else {
                    v.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                }
                mIsModify = true;
                mMarkOption.setAllowUploadAudio(v.isSelected());

            }
        });

        TextView tv = new TextView(mContext);
        tv.setText(MTestMApplication.sContext.getString(R.string.allow_upload_audio));
        tv.setTextSize(17 * mTextSizeRatio);
        tv.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
        lp1.gravity = Gravity.CENTER_VERTICAL;
        lp1.rightMargin = Globals.dpToPx(5);
        qlayout.addView(tv, lp1);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(24),Globals.dpToPx(24));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.rightMargin = Globals.dpToPx(5);
        qlayout.addView(bn, lp);
    }

    /**
     * With apply false this does nothing. With apply true, it parses each input into score slot i,
     * but it does not save the score or change mIsModify. Double.parseDouble throws
     * NumberFormatException on empty or non-numeric text, and that exception is not caught here.
     */
    void modifyScore(boolean apply)
    {
        if(apply) {
            for (int i = 0; i < mEditTexts.size(); i++) {
                EditText tEdit = mEditTexts.get(i);
                double db = Double.parseDouble(tEdit.getText().toString());
                // Narrows the parsed double to float, since scores are stored as float. A value
                // such as 2.5 comes through exactly.
                float score = Double.valueOf(db).floatValue();
                mQuestionScore.setSocre(i, score);
            }
        }
    }

    @Override
    public void fillData(){
        // Skips all saving when nothing was edited or toggled. This also covers the case where no
        // rows, and so no score, exist.
        if(mIsModify) {
                for (int i = 0; i < mEditTexts.size(); i++) {
                    EditText tEdit = mEditTexts.get(i);
                    // Text that does not parse, such as a cleared field, falls back to a score of
                    // 1. The same value is used for stored scores of zero or less when the inputs
                    // are prefilled.
                    try {
                        double db = Double.parseDouble(tEdit.getText().toString());
                        mQuestionScore.setSocre(i, Double.valueOf(db).floatValue());
                    }
                    catch (NumberFormatException e) {
                        mQuestionScore.setSocre(i, 1.0f);
                    }

                }
                // Saved only after every slot has been written, so the stored score reflects all
                // inputs at once.
                Globals.examManager().localUpdateQuestionScore(mExamId, mQuestionScore);
                // The marking option is saved only for the free-text and blank types that get an
                // allow-mark switch. For the other types, mMarkOption is not written back.
                if ((mQuestion.type() == MTOQuestion.MTQuestionType_ShortAnswer
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Essay
                        || mQuestion.type() == MTOQuestion.MTQuestionType_FillInBlank
                        || mQuestion.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                        || mQuestion.type() == MTOQuestion.MTQuestionType_Correction)
                        ) {
                    Globals.examManager().localCreateQuestionManualMarking(mExamId, mQuestion.no(), mMarkOption);
                }
                // Reports to the host that this question's score has been set; the flag passed is
                // always true.
                mQVInterface.questionViewSetScore(mQuestion, true);
        }
    }
}
