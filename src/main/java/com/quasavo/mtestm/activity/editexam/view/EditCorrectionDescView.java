/*
 * Shows one editable text box per option of a correction question, each preceded by a numbered
 * badge, and writes the edited texts back to the question item. The constructor reads the current
 * descriptions through getDescs into mDescs and builds one row per entry, so mDescs and mETBlanks
 * have the same length and share indexes. reloadData copies mDescs into the boxes. willDisappear
 * saves only the boxes whose text changed, then updates mDescs to match. Enter or the keyboard's
 * Next action moves focus from one box to the following one.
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
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.view.ColorDrawable;

import java.util.ArrayList;
import java.util.Locale;

public class EditCorrectionDescView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    static final String TAG = "EditCorrectionDescView";

    /**
     * Last loaded or saved text for each option, with index i holding option number i+1, and an
     * empty string where the item had no description.
     */
    ArrayList<String> mDescs;
    /**
     * Text boxes in row order, filled in the constructor; the editor-action listener searches this
     * list to find the box after the current one.
     */
    ArrayList<EditText> mETBlanks;

    public EditCorrectionDescView(Context context, int adapterPos, T obj) {
        super(context, adapterPos, obj);

        setOrientation(LinearLayout.VERTICAL);
        setPadding(Globals.dpToPx(5),
                Globals.dpToPx(10),
                Globals.dpToPx(5),
                Globals.dpToPx(10));
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        int bgColor = MTestMApplication.getInstance().getAttrColor(R.attr.profile_bg,
                R.color.profile_bg);
        setBackgroundColor(bgColor);

        // This snapshot is taken here and updated by willDisappear whenever it saves. willDisappear
        // compares against it, so only boxes whose text differs from the last saved value are saved.
        mDescs = getDescs();

        mETBlanks = new ArrayList<>();
        for (int i=0; i<mDescs.size(); i++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // The bottom margin spaces the rows apart.
            rowLayoutParam.bottomMargin = Globals.dpToPx(12);
            rowLayout.setLayoutParams(rowLayoutParam);

            Button btnOptionIndex = new Button(context);
            btnOptionIndex.setBackgroundResource(android.R.color.transparent);
            btnOptionIndex.setPadding(0, 0, 0, 0);
            btnOptionIndex.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            btnOptionIndex.setGravity(Gravity.CENTER);
            // getDimension already returns pixels, so the size is set in pixel units to avoid
            // scaling it a second time.
            btnOptionIndex.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size));
            // Badges count from 1, so the first row shows "1"; Locale.US keeps the digits ASCII
            // whatever the device locale is.
            btnOptionIndex.setText(String.format(Locale.US, "%d", i + 1));
            LayoutParams numButtonParam = new LayoutParams(Globals.dpToPx(32), Globals.dpToPx(32));
            // Top gravity keeps the badge level with the first line when a multi-line box grows
            // taller.
            numButtonParam.gravity = Gravity.TOP;
            rowLayout.addView(btnOptionIndex, numButtonParam);

            EditText blankText = new EditText(context);
            LayoutParams editTextParam = new LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            editTextParam.gravity = Gravity.TOP;
            editTextParam.leftMargin = Globals.dpToPx(6);
            editTextParam.rightMargin = Globals.dpToPx(6);
            blankText.setLayoutParams(editTextParam);
            blankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size));
            blankText.setSingleLine(false);
            blankText.setMinimumHeight(Globals.dpToPx(40));
            // The box is multi-line but still offers Next on the soft keyboard, which the listener
            // below handles.
            blankText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            blankText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId,
                                              KeyEvent event) {
                    // Handles both a hardware Enter key event and the soft keyboard's Next action;
                    // event is null when the action comes from the keyboard's action button, hence
                    // the null check.
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            || (actionId == EditorInfo.IME_ACTION_NEXT))
                    {
                        // Focus is cleared first so that the last box, which has no successor,
                        // still ends up unfocused.
                        view.clearFocus();

                        // move focus to the next blank, if any
                        for (int i=0; mETBlanks!=null && i<mETBlanks.size(); i++) {
                            // Matches the box by identity, and focus goes to the box at i+1 if it
                            // exists; with three boxes the second moves to the third, and the
                            // third just loses focus.
                            if (mETBlanks.get(i) == view) {
                                int index = i+1;
                                if (index < mETBlanks.size()) {
                                    mETBlanks.get(index).requestFocus();
                                    return true;
                                }
                                break;
                            }
                        }
                        // Returns true even when there is no next box, so the action is consumed
                        // and the default Next handling does not run.
                        return true;
                    }

                    // Any other action is left to the default handling.
                    return false;
                }
            });
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setRadius(0);
            colorDrawable.setColor(0);
            // The box background is a stroked outline built with the app's drawable helper, using
            // a one-dp dash width.
            colorDrawable.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
            colorDrawable.setStrokeDashWidth(Globals.dpToPx(1));
            blankText.setBackground(colorDrawable.getDrawable());
            blankText.setPadding(Globals.dpToPx(5), 0, 0, 0);
            rowLayout.addView(blankText);
            mETBlanks.add(blankText);

            addView(rowLayout);
        }
    }

    /**
     * Asks the item for option numbers 1 through choiceOptionsCount, with 0 as the second
     * argument. A result of 1 means optionDesc was filled; any other result adds an empty string
     * so that indexes stay aligned. For example, three options where only option 2 lacks a
     * description give ["a", "", "c"]. With zero options the list is empty and no rows are built.
     */
    ArrayList<String> getDescs() {
        int optionsCount = mItem.choiceOptionsCount();

        ArrayList<String> descs = new ArrayList<>();
        for (int i = 1; i <= optionsCount; i++) {
            MTOInteger descMode = new MTOInteger();
            MTOString optionDesc = new MTOString();
            int result = mItem.getOptionDesc(i, 0,
                    descMode, optionDesc);
            if (result == 1) {
                descs.add(optionDesc.value);
            }else {
                descs.add("");
            }
        }
        return descs;
    }

    @Override
    public void reloadData() {
        // Relies on mDescs being at least as long as mETBlanks. This holds because both come from
        // the same constructor loop and willDisappear only replaces entries.
        for(int i=0; i< mETBlanks.size(); i++) {
            mETBlanks.get(i).setText(mDescs.get(i));
        }
    }

    @Override
    public void willDisappear() {
        // Stops at the shorter of the two lists as a guard, though they have equal length.
        for (int i=0; i<mETBlanks.size() && i<mDescs.size(); i++) {
            String desc = mETBlanks.get(i).getText().toString();
            // An unchanged box, such as "abc" against a saved "abc", compares as 0 and is skipped.
            // A box reading "abd" is written as option i+1 with the text description type, then
            // stored as the new saved value, so a second call writes nothing.
            if (0 != desc.compareTo(mDescs.get(i))) {
                mItem.updateOptionDesc(i+1, 0, MTOQuestion.MTDescType_Text, desc);
                mDescs.set(i, desc);
            }
        }
    }
}
