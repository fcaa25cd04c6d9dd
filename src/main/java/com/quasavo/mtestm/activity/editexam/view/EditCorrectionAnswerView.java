/*
 * Edits the correct texts of each blank of an item. It shows a heading and then one row per blank,
 * each with a numbered badge and a multi-line EditText. Pressing Next or Enter in a field moves
 * focus to the next field. mAnswers holds the stored texts, read at construction and after each
 * save. reloadData fills the initially empty fields from mAnswers. willDisappear rewrites every
 * blank only when a field differs, and it keeps each blank's score.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.view.ColorDrawable;

import java.util.ArrayList;
import java.util.Locale;

public class EditCorrectionAnswerView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    final static String TAG = "EditCorrectionAnswerView";

    /**
     * One field per blank in blank order. The editor listener also uses this list to find the next
     * field.
     */
    ArrayList<EditText> mETBlanks;
    /**
     * Baseline of the stored texts, one per blank, used for change detection.
     */
    ArrayList<String> mAnswers;

    @SuppressWarnings("deprecation")
    public EditCorrectionAnswerView(Context context, int position, T qInterface) {
        super(context, position, qInterface);
        this.setOrientation(VERTICAL);
        this.setPadding(Globals.dpToPx(5), Globals.dpToPx(10), Globals.dpToPx(5), Globals.dpToPx(10));
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.profile_bg, R.color.profile_bg));

        TextView tv = new TextView(context);
        tv.setTextSize(17);
        tv.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.bottomMargin = Globals.dpToPx(10);
        this.addView(tv, params);

        tv.setText(context.getString(R.string.question_correct_answer));

        // Rows are built only here, so the number of fields is fixed by fillInBlankCount at
        // construction.
        mAnswers = getAnswers();
        mETBlanks = new ArrayList<>();
        for (int i=0; i<mAnswers.size(); i++) {
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(HORIZONTAL);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Globals.dpToPx(12);
            ll.setLayoutParams(lp);
            Button btn = new Button(context);
            btn.setBackgroundResource(android.R.color.transparent);
            btn.setPadding(0, 0, 0, 0);
            btn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size));
            // The badge shows the 1-based blank number, and Locale.US keeps the digits ASCII.
            btn.setText(String.format(Locale.US, "%d", i+1));
            lp = new LayoutParams(Globals.dpToPx(32), Globals.dpToPx(32));
            // The badge is top-aligned so it stays level with the first line as the field grows
            // taller.
            lp.gravity = Gravity.TOP;
            ll.addView(btn, lp);
            EditText et = new EditText(context);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            lp.leftMargin = Globals.dpToPx(6);
            et.setLayoutParams(lp);

            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size));
            // The field is multi-line and grows from a 40dp minimum height.
            et.setSingleLine(false);
            et.setMinimumHeight(Globals.dpToPx(40));
            // Asks the keyboard for a Next action, which the listener below handles.
            et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Handles both the Next action and a hardware Enter key event. Returning true
                    // marks the event as consumed, and any other action is left to the default
                    // handling.
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || i == EditorInfo.IME_ACTION_NEXT) {
                        textView.clearFocus();
                        if (mETBlanks != null) {
                            // Finds this field's index by identity and focuses the following one.
                            // On the last field, focus is only cleared. For example, Next in field
                            // 0 of 3 moves focus to field 1.
                            for (int j=0; j<mETBlanks.size(); j++) {
                                if (mETBlanks.get(j) == textView) {
                                    if (j+1<mETBlanks.size()) {
                                        mETBlanks.get(j + 1).requestFocus();
                                        break;
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setRadius(0);
            colorDrawable.setColor(0x00000000);
            colorDrawable.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
            colorDrawable.setStrokeDashWidth(Globals.dpToPx(1));
            et.setBackground(colorDrawable.getDrawable());
            et.setPadding(Globals.dpToPx(5), 0, 0, 0);
            ll.addView(et);
            mETBlanks.add(et);
            this.addView(ll);
        }
    }

    @Override
    public void willDisappear() {
        boolean isChanged = false;
        // Compares up to the shorter list and stops at the first mismatch. For example, fields
        // "x","y" against answers "x","z" stop at index 1.
        for (int j=0; j<mETBlanks.size(); j++) {
            if (j<mAnswers.size()) {
                if (mETBlanks.get(j).getText().toString().compareTo(mAnswers.get(j)) != 0) {
                    isChanged = true;
                    break;
                }
            } else break;
        }

        if (isChanged) {
            // Scores are collected before clearAnswer so each blank can be re-added with the score
            // it had.
            int blanksCount = mItem.fillInBlankCount();
            ArrayList<String> texts = new ArrayList<>();
            ArrayList<Float> scores = new ArrayList<>();
            for (int i = 0; i < blanksCount; i++) {
                MTOString text = new MTOString();
                MTOFloat score = new MTOFloat();
                mItem.getFillInBlankAnswer(i, text, score);
                scores.add(score.value);
            }

            mItem.clearAnswer();
            // Rewrites every blank in order, and a blank with no matching field gets "". For
            // example, a count of 2 with 1 field writes text0 and "".
            for (int i=0; i<blanksCount; i++) {
                String text = "";
                if (i < mETBlanks.size()) {
                    text = mETBlanks.get(i).getText().toString();
                }
                mItem.addFillInBlankAnswer(text, scores.get(i));
            }
            // Refreshes the baseline so a later call with no further edits finds no change.
            mAnswers = getAnswers();
        }
    }

    @Override
    public void reloadData() {
        // Any field past the end of the answer list is set to "".
        for (int i=0; i<mETBlanks.size(); i++) {
            mETBlanks.get(i).setText(i < mAnswers.size() ? mAnswers.get(i) : "");
        }
    }

    ArrayList<String> getAnswers() {
        // Reads each blank's text by index. A return other than 1 adds "", so the list length
        // equals fillInBlankCount.
        int blanksCount = mItem.fillInBlankCount();
        ArrayList<String> answers = new ArrayList<>();
        for (int i=0; i<blanksCount; i++) {
            MTOString text = new MTOString();
            MTOFloat score = new MTOFloat();
            if (mItem.getFillInBlankAnswer(i, text, score) == 1) {
                answers.add(text.value);
            } else {
                answers.add("");
            }
        }
        return answers;
    }
}
