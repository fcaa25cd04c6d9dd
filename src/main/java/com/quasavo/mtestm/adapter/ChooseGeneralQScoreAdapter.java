/*
 * Binds a list of ChooseGeneralQItem rows into list rows where the user sets, per question group,
 * how many questions to draw and the score for each, and reports edits to a callback owner.
 * setItems copies the items into an array and refreshes the list. getView reuses a ViewHolder per
 * recycled row, shows a section header with a select-all checkbox on section-leading rows, and
 * picks which score editors and labels appear from the group type and whether the row is a
 * material sub-question. Each EditText carries its current adapter position as its tag, which the
 * watchers and the focus listener read to find the item they edit. Valid score edits are written
 * into the item and reported at once, while a valid chosen count is stored on each keystroke but
 * reported only when its field loses focus.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOGeneralQuestion;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseGeneralQScoreAdapter extends BaseAdapter {

    private Context     context;

    /**
     * Stays null until the first setItems call, so getCount returns 0 and every watcher returns
     * early before that. The elements are the caller's own item objects, so the watchers' writes
     * to randomCount, eachScore and eachPartScore are visible through the caller's list too.
     */
    private ChooseGeneralQItem[] list;

    private ChooseGeneralQScoreAdapterCallBack mCallback = null;

    private int mFocusPosition; // adapter position
    private int mFocusEditText; // 0: ed_chosen_count; 1: ed_each_score; 2: ed_each_part_score
    private int mFocusSelection;

    /**
     * Select-all and unselect-all are keyed by section number, while the three change methods are
     * keyed by adapter position in the current array.
     */
    public interface ChooseGeneralQScoreAdapterCallBack {
        void chooseGeneralQSelectAll(int sectionNo);
        void chooseGeneralQUnselectAll(int sectionNo);
        void chooseGeneralQChangeChosenCount(int position, int count);
        void chooseGeneralQChangeEachScore(int position, float score);
        void chooseGeneralQChangeEachPartScore(int position, float score);
    }

    public ChooseGeneralQScoreAdapter(Context context, ChooseGeneralQScoreAdapterCallBack callback) {
        this.context = context;
        mCallback = callback;
        // -1 matches no position, so getView never moves focus until a caller passes a focus
        // target through the three-argument setItems.
        mFocusPosition = -1;
    }

    public void setItems(ArrayList<ChooseGeneralQItem> items) {

        // Only references are copied into a fresh array, so later changes to the caller's
        // ArrayList do not reach the adapter until setItems runs again.
        list = new ChooseGeneralQItem[items.size()];
        for (int i = 0; i < items.size(); i++) {
            list[i] = items.get(i);
        }

        // Makes the list call getView again for the visible rows, which is where the stored focus
        // target is applied.
        notifyDataSetChanged();
    }

    /**
     * The focus target is kept after this call because the one-argument setItems does not reset
     * it. For example, focusPosition 3 with focusEditText 1 makes row 3's each-score field take
     * focus with the cursor at the end, but only on a bind where that field's text actually
     * changes.
     */
    public void setItems(ArrayList<ChooseGeneralQItem> items, int focusPosition, int focusEditText) {

        mFocusPosition = focusPosition;
        mFocusEditText = focusEditText;

        LogUtil.d("TAG", "mFocusPosition = " + mFocusPosition + " mFocusEditText = " + mFocusEditText);

        setItems(items);
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById, and the layout_* groups
     * are shown or hidden whole for each kind of row.
     */
    public static class ViewHolder {
        View layout_section;
        View layout_general_title;
        View layout_general_sub_title;
        View layout_general_chosen_count;
        TextView tv_section_title;
        CheckBox cb_section_selectall;
        TextView tv_title;
        TextView tv_sub_title;
        TextView tv_total_score;
        TextView tv_total_count;
        EditText ed_chosen_count;
        View layout_each_score;
        TextView tv_each_score_label;
        EditText ed_each_score;
        View layout_each_part_score;
        TextView tv_each_part_score_label;
        EditText ed_each_part_score;
    }

    @Override
    public int getCount() {
        if (list == null)
            return 0;
        return list.length;
    }

    @Override
    public Object getItem(int position) {
        if (list == null)
            return null;
        // Out-of-range positions at or past the end give null instead of throwing.
        if (position >= list.length)
            return null;
        return list[position];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the root layout params of the row layout are not
            // applied by the inflater.
            rowView = inflater.inflate(R.layout.listitem_general_q_score, null);
            // configure view holder
            viewHolder = new ViewHolder();

            viewHolder.layout_section = rowView.findViewById(R.id.layout_section);
            viewHolder.layout_general_title = rowView.findViewById(R.id.layout_general_title);
            viewHolder.layout_general_sub_title = rowView.findViewById(R.id.layout_general_sub_title);
            viewHolder.layout_general_chosen_count = rowView.findViewById(R.id.layout_general_chosen_count);
            viewHolder.tv_section_title = rowView.findViewById(R.id.tv_section_title);
            viewHolder.cb_section_selectall = rowView.findViewById(R.id.cb_section_selectall);
            viewHolder.tv_title = rowView.findViewById(R.id.tv_title);
            viewHolder.tv_sub_title = rowView.findViewById(R.id.tv_sub_title);
            viewHolder.tv_total_score = rowView.findViewById(R.id.tv_total_score);
            viewHolder.tv_total_count = rowView.findViewById(R.id.tv_total_count);
            viewHolder.ed_chosen_count = rowView.findViewById(R.id.edit_chosen_count);

            // Listeners are attached only when a row is first created, so they outlive any single
            // item. They find their item through the view's tag, which getView updates on every
            // bind, so a recycled row always edits the position it currently shows.
            viewHolder.ed_chosen_count.addTextChangedListener(new ChosenCountTextWatcher(viewHolder));
            viewHolder.ed_chosen_count.setOnFocusChangeListener(new ChosenCountFocusListener(viewHolder));

            viewHolder.layout_each_score = rowView.findViewById(R.id.layout_each_score);
            viewHolder.tv_each_score_label = rowView.findViewById(R.id.tv_each_score_label);
            viewHolder.ed_each_score = rowView.findViewById(R.id.edit_each_score);

            viewHolder.ed_each_score.addTextChangedListener(new EachScoreTextWatcher(viewHolder));

            viewHolder.layout_each_part_score = rowView.findViewById(R.id.layout_each_part_score);
            viewHolder.tv_each_part_score_label = rowView.findViewById(R.id.tv_each_part_score_label);
            viewHolder.ed_each_part_score = rowView.findViewById(R.id.edit_each_part_score);

            viewHolder.ed_each_part_score.addTextChangedListener(new EachPartScoreTextWatcher(viewHolder));

            rowView.setTag(viewHolder);
        }
        else {
            // A recycled row keeps the old text, errors and visibilities, which the bind code
            // below either overwrites or compares against.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // set viewHolder content
        final ChooseGeneralQItem item = list[position];

        // The section header appears only on rows with sectionNo at least 0, generalQno 0 and a
        // negative generalSubno. Every other row hides it.
        if (item.sectionNo >= 0 && item.generalQno == 0 && item.generalSubno < 0) {
            viewHolder.layout_section.setVisibility(View.VISIBLE);

            viewHolder.tv_section_title.setText(item.sectionTitle);
            // The box is checked only when the whole section is chosen. For example, total 10 with
            // chosen 10 is checked, but total 0 with chosen 0 stays unchecked because of the
            // positive-total test.
            if (item.sectionTotalCount == item.sectionChosenCount
                    && item.sectionTotalCount > 0) {
                viewHolder.cb_section_selectall.setChecked(true);
            }
            else {
                viewHolder.cb_section_selectall.setChecked(false);
            }
            // The listener is replaced on every bind so it captures this row's item. It reads the
            // checkbox state after the click, so a tap that checks the box selects all and a tap
            // that clears it unselects all.
            viewHolder.cb_section_selectall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox)view;
                    if (cb.isChecked()) {
                        mCallback.chooseGeneralQSelectAll(item.sectionNo);
                    }
                    else {
                        mCallback.chooseGeneralQUnselectAll(item.sectionNo);
                    }
                }
            });
        }
        else {
            viewHolder.layout_section.setVisibility(View.GONE);
        }

        viewHolder.tv_title.setText(item.generalQTitle);
        viewHolder.tv_total_count.setText(String.format(Locale.US,
                MTestMApplication.sContext.getString(R.string.total_questions_n), item.totalCount));
        viewHolder.tv_total_score.setText(String.format(Locale.US,
                MTestMApplication.sContext.getString(R.string.item_score), item.totalScore));

        // The tag is set before any setText call because setText fires the watcher, which must
        // read this row's position and not the one the recycled view showed before.
        viewHolder.ed_chosen_count.setTag(position);
        // Sub-question rows skip this block, and their chosen-count layout is hidden below, so the
        // field keeps whatever text the recycled view had.
        if (item.generalSubno < 0) {
            String strRandomCount = String.valueOf(item.randomCount);
            // Rewriting only when the text differs keeps the watcher from firing again and the
            // cursor from jumping while the user types a value that already matches the item.
            if (!viewHolder.ed_chosen_count.getText().toString().equals(strRandomCount)) {
                viewHolder.ed_chosen_count.setText(String.valueOf(item.randomCount));
                // while adapter setItems(), set focus for mFocusEditText
                if (position == mFocusPosition && mFocusEditText == 0) {
                    viewHolder.ed_chosen_count.requestFocus();
                    // Puts the cursor after the last digit. For example, randomCount 12 gives "12"
                    // and selection 2.
                    viewHolder.ed_chosen_count.setSelection(strRandomCount.length());
                    LogUtil.d("TAG", "position = " + position + " isFocused, setSelection = " + strRandomCount.length());
                }
            }
        }

        viewHolder.ed_each_score.setTag(position);
        viewHolder.ed_each_part_score.setTag(position);

        // Resets to the default layout on every bind because a recycled view may still show the
        // sub-question layout from its previous row.
        viewHolder.layout_general_title.setVisibility(View.VISIBLE);
        viewHolder.layout_general_chosen_count.setVisibility(View.VISIBLE);
        viewHolder.layout_general_sub_title.setVisibility(View.GONE);

        // For material groups, the group row shows title and chosen count with no score editors.
        // Its sub-question rows hide those and show a sub-title and score editors labelled by
        // generalSubType.
        if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_Material) {
            if (item.generalSubno >= 0) {
                viewHolder.layout_general_title.setVisibility(View.GONE);
                viewHolder.layout_general_chosen_count.setVisibility(View.GONE);
                viewHolder.layout_general_sub_title.setVisibility(View.VISIBLE);
                viewHolder.layout_each_score.setVisibility(View.VISIBLE);

                if (item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_FillInBlank) {
                    viewHolder.tv_each_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_blank));
                } else if (item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_Matching
                        || item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_Correction) {
                    viewHolder.tv_each_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_item));
                } else if (item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore) {
                    viewHolder.tv_each_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_total_correct));
                } else {
                    viewHolder.tv_each_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_question));
                }
                // Scores are shown with two decimals in US format, for example 2.5 becomes "2.50".
                // A typed "2.5" therefore differs and is rewritten to "2.50" on the next bind,
                // which fires the watcher again with the same value.
                String strEachScore = String.format(Locale.US,"%.2f", item.eachScore);
                if (!viewHolder.ed_each_score.getText().toString().equals(strEachScore)) {
                    viewHolder.ed_each_score.setText(String.format(Locale.US,"%.2f", item.eachScore));
                    if (position == mFocusPosition && mFocusEditText == 1) {
                        viewHolder.ed_each_score.requestFocus();
                        viewHolder.ed_each_score.setSelection(strEachScore.length());
                        LogUtil.d("TAG", "position = " + position + " isFocused, setSelection = " + strEachScore.length());
                    }
                }

                viewHolder.tv_each_part_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_partial_correct));

                String strEachPartScore = String.format(Locale.US, "%.2f", item.eachPartScore);
                if (!viewHolder.ed_each_part_score.getText().toString().equals(strEachPartScore)) {
                    viewHolder.ed_each_part_score.setText(String.format(Locale.US, "%.2f", item.eachPartScore));
                    if (position == mFocusPosition && mFocusEditText == 2) {
                        viewHolder.ed_each_part_score.requestFocus();
                        viewHolder.ed_each_part_score.setSelection(strEachPartScore.length());
                        LogUtil.d("TAG", "position = " + position + " isFocused, setSelection = " + strEachPartScore.length());
                    }
                }

                // Unlike the score fields, this format passes no locale, so it uses the device
                // default locale.
                String strGeneralSubCount =
                        String.format(MTestMApplication.sContext.getString(R.string.n_questions), item.generalSubCount);
                // Joins the group title and the formatted sub-question count as "title(count
                // text)".
                viewHolder.tv_sub_title.setText(String.format("%s(%s)", item.generalQTitle, strGeneralSubCount));

                // The partial-score editor appears only for multiple-choice-one-or-more
                // sub-questions, the one type whose label above speaks of total correct.
                if (item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore) {
                    viewHolder.layout_each_part_score.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.layout_each_part_score.setVisibility(View.GONE);
                }
            }
            else {
                // The material group row itself carries no per-question score, so both score
                // editors are hidden.
                viewHolder.layout_each_score.setVisibility(View.GONE);
                viewHolder.layout_each_part_score.setVisibility(View.GONE);
            }
        }
        else {
            // Non-material groups always show the each-score editor, and only the
            // multiple-choice-one-or-more type adds the partial-score editor.
            viewHolder.layout_each_score.setVisibility(View.VISIBLE);

            if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore) {
                viewHolder.layout_each_part_score.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.layout_each_part_score.setVisibility(View.GONE);
            }

            if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_FillInBlank) {
                viewHolder.tv_each_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_blank));
            } else if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_Matching
                    || item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_Correction) {
                viewHolder.tv_each_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_item));
            } else if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore) {
                viewHolder.tv_each_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_total_correct));
            } else {
                viewHolder.tv_each_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_question));
            }
            // The same compare-then-set and focus rules as in the material branch apply to the
            // non-material editors.
            String strEachScore = String.format(Locale.US,"%.2f", item.eachScore);
            if (!viewHolder.ed_each_score.getText().toString().equals(strEachScore)) {
                viewHolder.ed_each_score.setText(strEachScore);
                if (position == mFocusPosition && mFocusEditText == 1) {
                    viewHolder.ed_each_score.requestFocus();
                    viewHolder.ed_each_score.setSelection(strEachScore.length());
                    LogUtil.d("TAG", "position = " + position + " isFocused, setSelection = " + strEachScore.length());
                }
            }

            viewHolder.tv_each_part_score_label.setText(MTestMApplication.sContext.getText(R.string.score_each_partial_correct));

            String strEachPartScore = String.format(Locale.US,"%.2f", item.eachPartScore);
            if (!viewHolder.ed_each_part_score.getText().toString().equals(strEachPartScore)) {
                viewHolder.ed_each_part_score.setText(strEachPartScore);
                if (position == mFocusPosition && mFocusEditText == 2) {
                    viewHolder.ed_each_part_score.requestFocus();
                    viewHolder.ed_each_part_score.setSelection(strEachPartScore.length());
                    LogUtil.d("TAG", "position = " + position + " isFocused, setSelection = " + strEachPartScore.length());
                }
            }
        }

        return rowView;
    }

    private class ChosenCountTextWatcher implements TextWatcher {
        ChooseGeneralQScoreAdapter.ViewHolder holder;

        public ChosenCountTextWatcher(ChooseGeneralQScoreAdapter.ViewHolder h) {
            holder = h;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The tag holds a boxed Integer set by getView, and the cast unboxes it. It is always
            // set before this runs because getView tags the field before its first setText.
            int position = (int)holder.ed_chosen_count.getTag();
            if (list == null)
                return;
            if (position >= list.length)
                return;

            ChooseGeneralQItem item = list[position];

            // The accepted range is 0 to totalCount inclusive. For example, with totalCount 5, "7"
            // and "-1" get the error, while "3", "" and "abc" pass, the last two as 0.
            int maxCount = item.totalCount;
            int count = 0;
            boolean isInvalid = false;

            try {
                // Blank or whitespace-only text counts as 0 instead of reaching parseInt.
                if (s.toString().trim().compareTo("") != 0)
                    count = Integer.parseInt(s.toString().trim());

            }
            catch (NumberFormatException e2) {
                count = 0;
            }

            if (count > maxCount)
                isInvalid = true;
            else if (count < 0)
                isInvalid = true;

            if (isInvalid) {
                holder.ed_chosen_count.setError(context.getString(R.string.invalid_input));
            }
            else {
                holder.ed_chosen_count.setError(null);

                // The item changes on each valid keystroke, but the callback waits for focus loss
                // in ChosenCountFocusListener.
                item.randomCount = count;
                LogUtil.d("TAG", "position = " + position + " ChangeChosenCount = " + count);
            }
        }
    }

    private class ChosenCountFocusListener implements View.OnFocusChangeListener {
        ChooseGeneralQScoreAdapter.ViewHolder holder;

        public ChosenCountFocusListener(ChooseGeneralQScoreAdapter.ViewHolder h) {
            holder = h;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                int position = (int)holder.ed_chosen_count.getTag();
                if (list == null)
                    return;
                if (position >= list.length)
                    return;

                // Reports only when the field shows no error, and sends the last valid count
                // stored in the item. For example, with totalCount 5, typing "3" stores 3, then
                // "30" sets the error, and leaving the field sends nothing while the item keeps 3.
                if (holder.ed_chosen_count.getError() == null) {
                    ChooseGeneralQItem item = list[position];
                    // This fires on every valid focus loss, even when the count did not change
                    // since the last report.
                    mCallback.chooseGeneralQChangeChosenCount(position, item.randomCount);
                }
            }
        }
    }

    private class EachScoreTextWatcher implements TextWatcher {
        ChooseGeneralQScoreAdapter.ViewHolder holder;

        public EachScoreTextWatcher(ChooseGeneralQScoreAdapter.ViewHolder h) {
            holder = h;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int position = (int)holder.ed_each_score.getTag();
            if (list == null)
                return;
            if (position >= list.length)
                return;

            ChooseGeneralQItem item = list[position];
            float score = 0;
            try {
                if (s.toString().trim().compareTo("") != 0)
                    score = Float.parseFloat(s.toString().trim());

            }
            catch (NumberFormatException e2) {
                score = 0;
            }
            // An each score must be above 0, no lower than the item's current eachPartScore, and
            // at most 100. For example, with eachPartScore 1.0, "0.5" and "" fail, while "2"
            // passes.
            boolean isInvalid = false;
            if (score <= 0)
                isInvalid = true;
            else if (score < item.eachPartScore)
                isInvalid = true;
            else if (score > 100)
                isInvalid = true;

            if (isInvalid) {
                holder.ed_each_score.setError(context.getString(R.string.invalid_input));
                // Returning here leaves the item and the callback untouched, so the item keeps its
                // last valid score.
                return;
            }

            holder.ed_each_score.setError(null);

            item.eachScore = score;
            // Reported on every valid change, including the rewrite getView makes when it
            // reformats the field to two decimals.
            mCallback.chooseGeneralQChangeEachScore(position, score);
        }
    }

    private class EachPartScoreTextWatcher implements TextWatcher {
        ChooseGeneralQScoreAdapter.ViewHolder holder;

        public EachPartScoreTextWatcher(ChooseGeneralQScoreAdapter.ViewHolder h) {
            holder = h;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int position = (int)holder.ed_each_part_score.getTag();
            if (list == null)
                return;
            if (position >= list.length)
                return;

            ChooseGeneralQItem item = list[position];
            float score = 0;
            try {
                if (s.toString().trim().compareTo("") != 0)
                    score = Float.parseFloat(s.toString().trim());

            }
            catch (NumberFormatException e2) {
                score = 0;
            }
            // A partial score may be 0, unlike the each score, but must not exceed the item's
            // current eachScore or 100. For example, with eachScore 2, "0" and "2" pass, while
            // "2.5" fails.
            boolean isInvalid = false;
            if (score < 0) {
                isInvalid = true;
            }
            else if (score > item.eachScore) {
                isInvalid = true;
            }
            else if (score > 100) {
                isInvalid = true;
            }

            if (isInvalid) {
                holder.ed_each_part_score.setError(context.getString(R.string.invalid_input));
                return;
            }

            holder.ed_each_part_score.setError(null);

            item.eachPartScore = score;
            // Both score checks read the other score from the item, so the range accepted here
            // moves with the last valid each score, and an error already shown on the other field
            // is left as it is.
            mCallback.chooseGeneralQChangeEachPartScore(position, score);
        }
    }
}
