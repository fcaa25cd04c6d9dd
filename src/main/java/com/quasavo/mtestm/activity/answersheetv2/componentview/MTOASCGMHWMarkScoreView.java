/*
 * Builds the marking panel for one homework answer from a group member. The panel has one row per
 * score slot, each with a numbered badge and a decimal score field, plus a "marked" toggle on the
 * first row and a comment box below. The constructor picks the slot count from the question type,
 * loads the stored answer mark for this homework, member and question, and builds the rows. Any
 * edit to a field, or a tap on the toggle, sets mIsModified. fillData then parses the fields back
 * into the mark, flags close-enough scores as corrected, saves the mark locally and notifies the
 * observer.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOHomeworkAnswerMark;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.view.ColorDrawable;

import java.util.ArrayList;

/**
 * The view is itself a vertical LinearLayout; createSubViews sets its orientation and adds the
 * rows and the comment box directly to it.
 */
public class MTOASCGMHWMarkScoreView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Set by any text change in a score or comment field and by a toggle tap; fillData does
     * nothing unless it is true.
     */
    boolean mIsModified = false;
    /**
     * Number of score rows; stays 1 for question types not matched in the constructor.
     */
    int mScoreCount;
    String mHomeworkId;
    String mMemberId;
    EditText mEditMarkComment;
    /**
     * Score fields in row order; index i here is score slot i of mAnswerMark when fillData writes
     * back.
     */
    ArrayList<EditText> mEditTexts;

    /**
     * Called from fillData after the mark has been saved.
     */
    public interface MTOASCGMHWMarkScoreViewInterface {
        void ascGMHWMarkScoreViewOnModified(MTOASCGMHWMarkScoreView view, boolean isAnswerModified);
    }
    MTOASCGMHWMarkScoreViewInterface ascGMHWMarkScoreViewInterface;

    /**
     * Loaded once in the constructor; when it is null, createSubViews adds no views. Edits and
     * toggle taps write into this object.
     */
    MTOHomeworkAnswerMark mAnswerMark;
    public MTOASCGMHWMarkScoreView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T obj, MTOASCGMHWMarkScoreViewInterface obServer) {
        super(context, asManager, indexPath, obj);

        ascGMHWMarkScoreViewInterface = obServer;
        // When not available, the ids and mark are left unset and no views are built.
        if(isAvailable()) {

            mScoreCount = 1;
            mHomeworkId = asManager.groupMemberHomeworkASInterface().homeworkId();
            mMemberId = asManager.groupMemberHomeworkASInterface().memberId();
            // one score per blank / option / part, depending on the question type
            if(question().isFillBlankQuestion() || question().type() == MTOQuestion.MTQuestionType_Correction){
                // One score per correct answer, so a fill-in question with three blanks gets three
                // rows.
                mScoreCount = question().correctAnswers().length;

            } else {
                if (question().type() == MTOQuestion.MTQuestionType_Matching) {
                    mScoreCount = question().getAllOptionNoes().length;
                } else if (question().type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore ||
                        question().type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore) {
                    // Multiple-choice-one-or-more questions get exactly two rows, whatever their
                    // option count.
                    mScoreCount = 2;
                } else if (question().type() == MTOQuestion.MTQuestionType_ShortAnswer ||
                        question().type() == MTOQuestion.MTQuestionType_Essay) {
                    mScoreCount = 1;
                }
            }

            // Looked up after mScoreCount is fixed, because createSubViews, called next, reads
            // both.
            mAnswerMark = Globals.examManager().localGetHomeworkAnswerMark(mHomeworkId, mMemberId, mQuestion.no());
            createSubViews();
        }

    }

    @Override
    public boolean isAvailable() {
        // The constructor calls groupMemberHomeworkASInterface() for ids only after this check has
        // passed.
        if(asManager.groupMemberHomeworkASInterface() == null) return false;

        MTOBaseASItem item = item();
        if(item == null) return false;

        return (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question);
    }

    @Override
    public void createSubViews() {
        // Clearing first means a repeated call rebuilds the panel instead of appending a second
        // copy.
        removeAllViews();

        if(!isAvailable()) return;
        if(mAnswerMark == null) return;
        
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

        // Recreated on each build so list positions line up with the new rows.
        mEditTexts = new ArrayList<>();
        // With zero rows, the comment box is not added either, and mEditMarkComment is not
        // assigned here.
        if (mScoreCount > 0) {
            for (int i = 0; i < mScoreCount; i++) {
                addSetScoreView(i);
            }

            addMarkComment();
        }

        reloadData();
    }

    void addMarkComment() {

        //label
        TextView lbMark = new TextView(mContext);
        lbMark.setText(MTestMApplication.sContext.getString(R.string.mark_comment));
        lbMark.setTextSize((float)(17.0 * mFontSizeRatio));
        lbMark.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lbMarkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
        lbMarkParams.gravity = Gravity.CENTER_VERTICAL;
        lbMarkParams.rightMargin = Globals.dpToPx(5);
        addView(lbMark, lbMarkParams);

        EditText editText = new EditText(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(100));
        layoutParams.topMargin = Globals.dpToPx(2);
        layoutParams.bottomMargin = Globals.dpToPx(5);
        addView(editText, layoutParams);

        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setRadius(0);
        colorDrawable.setColor(Color.TRANSPARENT);
        colorDrawable.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
        colorDrawable.setStrokeDashWidth(Globals.dpToPx(1));
        editText.setBackground(colorDrawable.getDrawable());
        editText.setPadding(Globals.dpToPx(5), 0, 0, 0);
        editText.setTextSize((float)(17.0 * mFontSizeRatio));

        // Prefilled before the listener is attached, so loading the stored comment does not count
        // as a modification.
        editText.setText(mAnswerMark.markerComment());
        editText.setGravity(Gravity.TOP);
        editText.setHint(mContext.getString(R.string.input_mark_comment_hint));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mIsModified = true;
            }
        });

        mEditMarkComment = editText;
    }

    void addSetScoreView(int i) {
        LinearLayout line = new LinearLayout(mContext);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));
        line.setFocusable(true);
        line.setFocusableInTouchMode(true);

        // Always true when called from createSubViews, whose loop keeps i below mScoreCount.
        if (i < mScoreCount) {
            //option
            Button btnOption = new Button(mContext);
            btnOption.setBackgroundResource(android.R.color.transparent);
            btnOption.setPadding(0, 0, 0, 0);

            btnOption.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            btnOption.setTextColor(textColorBlue());
            btnOption.setGravity(Gravity.CENTER);
            // Badge numbers are 1-based: slot 0 shows "1".
            btnOption.setText("" + (i + 1));
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
            optionParams.gravity = Gravity.CENTER_VERTICAL;
            line.addView(btnOption, optionParams);

            //score value
            EditText editText = new EditText(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Globals.dpToPx(60), Globals.dpToPx(35));
            layoutParams.leftMargin = Globals.dpToPx(6);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            line.addView(editText, layoutParams);

            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setRadius(0);
            colorDrawable.setColor(Color.TRANSPARENT);
            colorDrawable.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
            colorDrawable.setStrokeDashWidth(Globals.dpToPx(1));
            editText.setBackground(colorDrawable.getDrawable());
            editText.setPadding(Globals.dpToPx(5), 0, 0, 0);
            editText.setTextSize((float)(19.0 * mFontSizeRatio));

            editText.setSingleLine();
            // Reads the stored score for slot i of the mark.
            float score = mAnswerMark.getScore(i);
            // String.valueOf always uses '.' and keeps every digit, so Double.parseDouble in
            // fillData reads the same value back; a score of 2.5 shows as "2.5".
            editText.setText(String.valueOf(score));
            CharSequence content = editText.getText();
            if (content instanceof Spannable) {
                Spannable spanText = (Spannable)content;
                // Moves the caret to the end, so typing continues after the prefilled value, e.g.
                // after "2.5".
                Selection.setSelection(spanText, content.length());
            }
            // Numeric keyboard with a decimal point; no signed flag is set, so a minus key is not
            // requested.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Attached after setText, so the initial value does not set mIsModified; only later
            // user edits do.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    mIsModified = true;
                }
            });

            // Added at position i, matching the slot index that fillData uses.
            mEditTexts.add(editText);

            //score label
            TextView scoreLabel = new TextView(getContext());
            scoreLabel.setTextSize((float)(19.0 * mFontSizeRatio));
            scoreLabel.setTextColor(textColorLight());
            scoreLabel.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Globals.dpToPx(35));
            scoreParams.leftMargin = Globals.dpToPx(6);
            scoreParams.gravity = Gravity.CENTER_VERTICAL;
            line.addView(scoreLabel, scoreParams);

        }

        // Only the first row gets the marked toggle, placed at its right end.
        if (i == 0) {
            createMarkButton(line);
        }

        addView(line);
    }

    void createMarkButton(LinearLayout linearLayout) {

        //spacer
        TextView blankView = new TextView(mContext);
        blankView.setBackgroundResource(android.R.color.transparent);
        // A zero-width view with weight 1 takes up the leftover width and pushes the label and
        // button to the right edge.
        LinearLayout.LayoutParams blankParams = new LinearLayout.LayoutParams(Globals.dpToPx(0), LinearLayout.LayoutParams.MATCH_PARENT);
        blankParams.weight = 1;
        linearLayout.addView(blankView, blankParams);

        Button btnMark = new Button(mContext);
        btnMark.setBackgroundResource(android.R.color.transparent);
        btnMark.setPadding(0, 0, 0, 0);
        // Selection mirrors the stored marked flag, and the background image is chosen from it.
        btnMark.setSelected(mAnswerMark.marked());

        if (btnMark.isSelected()) {
            btnMark.setBackgroundResource(R.mipmap.btn_test_option_selected);
        } else {
            btnMark.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        }
        btnMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state and swaps the image. The new flag goes into mAnswerMark right
                // away but is saved only when fillData runs.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    v.setBackgroundResource(R.mipmap.btn_test_option_selected);
                } else {
                    v.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                }

                mIsModified = true;
                mAnswerMark.setMarked(v.isSelected());
            }
        });

        //label
        TextView lbMarked = new TextView(mContext);
        lbMarked.setText(MTestMApplication.sContext.getString(R.string.marked));
        lbMarked.setTextSize((float)(17.0 * mFontSizeRatio));
        lbMarked.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams lbMarkedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
        lbMarkedParams.gravity = Gravity.CENTER_VERTICAL;
        lbMarkedParams.rightMargin = Globals.dpToPx(5);
        linearLayout.addView(lbMarked, lbMarkedParams);

        // The button is added after its label, so the label sits to its left.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(Globals.dpToPx(24), Globals.dpToPx(24));
        btnParams.gravity = Gravity.CENTER_VERTICAL;
        btnParams.rightMargin = Globals.dpToPx(5);
        linearLayout.addView(btnMark, btnParams);

    }

    public void reloadData() {

    }

    /**
     * Writes the panel back into the answer mark and saves it, but only after some edit or toggle
     * tap.
     */
    @Override
    public void fillData() {

        if(mIsModified){

            mQuestion.getScores();
            float[] correctScores = mQuestion.getScores();
            for (int i = 0; i < mEditTexts.size(); i ++) {
                EditText editText = mEditTexts.get(i);
                try {
                    // Text such as "2.5" parses to 2.5f. Empty or non-numeric text throws
                    // NumberFormatException, and the catch stores 0 and not corrected for that
                    // slot.
                    double value = Double.parseDouble(editText.getText().toString());
                    float score = Float.valueOf((float)value);
                    mAnswerMark.setScore(i, score);

                    boolean corrected = false;
                    // A slot counts as corrected when the question has an expected score for it
                    // within 0.01. An expected 2.0 and an entered 1.995 match; a slot beyond the
                    // end of correctScores never does.
                    if (i < correctScores.length && Math.abs(correctScores[i] - score) < 0.01) {
                        corrected = true;
                    }
                    mAnswerMark.setCorrected(i, corrected);
                } catch (NumberFormatException ex) {
                    mAnswerMark.setScore(i, 0);
                    mAnswerMark.setCorrected(i, false);
                }
            }

            // Stores the comment text and the current account's user id as the marker.
            mAnswerMark.setMarkerComment(mEditMarkComment.getText().toString());
            mAnswerMark.setMarkerId(Globals.account().userId());

            // Saved under the same homework, member and question number used to load it in the
            // constructor.
            Globals.examManager().localSaveHomeworkAnswerMark(mHomeworkId, mMemberId, question().no(), mAnswerMark);

            // The flag passed is always true here; it is not cleared, so later fillData calls save
            // and notify again.
            ascGMHWMarkScoreViewInterface.ascGMHWMarkScoreViewOnModified(this, mIsModified);

        }

    }

    @Override
    public void layoutViews() {
        super.layoutViews();

    }

    /**
     * This view always reports no status change.
     */
    @Override
    public boolean isStatusChanged() {
        return false;
    }
}
