/*
 * Binds a list of ChooseGeneralQItem rows to recycled row views. Each row shows a question title,
 * its question count and two numeric fields that give a from/to range, and the first row of a
 * section also shows a header with a select-all checkbox. setItems replaces the list and records
 * which row and which field should take focus on the next bind. The text watchers check each edit,
 * write valid values straight into the shared item objects and report them to the callback by row
 * position. Checkbox clicks report the item's section number instead.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ChooseGeneralQItem;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseGeneralQSeqAdapter extends BaseAdapter {

    /**
     * Events the adapter reports: q is the row position in the list, and section is the item's
     * sectionNo.
     */
    public interface ChooseGeneralQSeqAdapterCallBack {
        void chooseGeneralQChangeSeqFrom(int q, int from);
        void chooseGeneralQChangeSeqTo(int q, int to);
        void chooseGeneralQSelectAll(int section);
        void chooseGeneralQUnselectAll(int section);
    }

    private ArrayList<ChooseGeneralQItem> list = new ArrayList<ChooseGeneralQItem>();

    private ChooseGeneralQSeqAdapterCallBack mCallback;
    private Context context;

    /**
     * mFocusPosition is the row whose field should get focus on bind, and -1 means no row.
     * mFocusEditText picks the field: 1 is the from field, 2 is the to field, and any other value
     * picks neither.
     */
    private int mFocusPosition,mFocusEditText;

    public ChooseGeneralQSeqAdapter(Context c, ChooseGeneralQSeqAdapterCallBack callback) {
        this.context = c;
        this.mCallback = callback;
        // -1 matches no row, so no field takes focus until setItems names one; mFocusEditText
        // starts at 0.
        this.mFocusPosition= -1;
    }

    /**
     * Keeps the caller's list by reference, so seqFrom and seqTo written by the watchers land in
     * the caller's objects. The whole list is then redrawn.
     */
    public void setItems(ArrayList<ChooseGeneralQItem> items,int focusPosition,int focusEditText) {
        this.list = items;
        mFocusPosition=focusPosition;
        mFocusEditText=focusEditText;
        notifyDataSetChanged();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int i) {
        return list.get(i);
    }

    /**
     * Ids are plain positions, so the same id can mean a different item after setItems.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Watchers are attached once per inflated row. They find their item through the position
        // tag on the field, so a recycled row needs no new listener.
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.listitem_general_q_seq, null);
            holder = new ViewHolder();
            holder.layout_section= view.findViewById(R.id.layout_section);
            holder.tv_section_title = (TextView) view.findViewById(R.id.tv_section_title);
            holder.cb_section_selectall = (CheckBox) view.findViewById(R.id.cb_section_selectall);
            holder.tv_title = (TextView) view.findViewById(R.id.value_title);
            holder.tv_total = (TextView) view.findViewById(R.id.value_total_count);
            holder.ed_seq_from = (EditText) view.findViewById(R.id.edit_seq_from);
            holder.ed_seq_to = (EditText) view.findViewById(R.id.edit_seq_to);
            holder.ed_seq_from.setInputType(InputType.TYPE_CLASS_NUMBER);
            holder.ed_seq_from.addTextChangedListener(new FromTextWatcher(holder));
            holder.ed_seq_to.setInputType(InputType.TYPE_CLASS_NUMBER);
            holder.ed_seq_to.addTextChangedListener(new ToTextWatcher(holder));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final ChooseGeneralQItem item = list.get(position);
        // The section header appears only on the first question of a section, that is a
        // non-negative sectionNo with generalQno 0.
        if (item.sectionNo >= 0 && item.generalQno == 0) {
            holder.layout_section.setVisibility(View.VISIBLE);
            holder.tv_section_title.setText(item.sectionTitle);
            // Checked only when a non-empty section has every question chosen. For example, totals
            // 5 and 5 check it, while 0 and 0 leave it clear.
            if (item.sectionTotalCount == item.sectionSeqChosenCount && item.sectionTotalCount > 0) {
                holder.cb_section_selectall.setChecked(true);
            } else {
                holder.cb_section_selectall.setChecked(false);
            }
            // The listener is replaced on every header bind, so a click uses the sectionNo of the
            // item now shown in this row.
            holder.cb_section_selectall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        mCallback.chooseGeneralQSelectAll(item.sectionNo);
                    } else {
                        mCallback.chooseGeneralQUnselectAll(item.sectionNo);
                    }
                }
            });
        } else {
            holder.layout_section.setVisibility(View.GONE);
        }
        int seqFrom = item.seqFrom;
        int seqTo = item.seqTo;

        // The tag must be set before the setText below, because setText fires FromTextWatcher,
        // which reads this tag to find the item.
        holder.ed_seq_from.setTag(Integer.valueOf(position));
        String seqFromText=String.valueOf(seqFrom);
        // Text is set only when it differs, so a rebind with the same value does not reset the
        // cursor or fire the watcher. A recycled row showing another item still gets new text.
        if(!holder.ed_seq_from.getText().toString().equals(seqFromText)) {
            holder.ed_seq_from.setText(seqFromText);
        }
            //edittext focus
            if(position==mFocusPosition&&mFocusEditText==1 && !holder.ed_seq_from.isFocused()) {
                holder.ed_seq_from.requestFocus();
                holder.ed_seq_from.setSelection(seqFromText.length());
            }

        holder.ed_seq_to.setTag(Integer.valueOf(position));
        String seqToText=String.valueOf(seqTo);
        if(!holder.ed_seq_to.getText().toString().equals(seqToText)) {
            holder.ed_seq_to.setText(seqToText);
        }
            //edittext focus
            if(position==mFocusPosition&&mFocusEditText==2 && !holder.ed_seq_to.isFocused()) {
                holder.ed_seq_to.requestFocus();
                holder.ed_seq_to.setSelection(seqToText.length());
            }

        holder.tv_title.setText(item.generalQTitle);
        // The resource string is used as a format pattern with totalCount; Locale.US fixes how the
        // number is written.
        holder.tv_total.setText(
                String.format(Locale.US, context.getString(R.string.questions_selected)
                        , item.totalCount));

        return view;
    }

    /**
     * Checks the from field and stores it in the item at the position taken from the field's tag.
     */
    private class FromTextWatcher implements TextWatcher {
        ViewHolder holder;

        public FromTextWatcher(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The list may have been replaced since the tag was set, so the position is checked
            // against the current size.
            int q = (Integer) holder.ed_seq_from.getTag();

            if (list == null) {
                return;
            }
            if (q >= list.size()) {
                return;
            }
            ChooseGeneralQItem item = list.get(q);
            int maxInput = item.totalCount;
            boolean isInvalid = false;
            int ii = 0;
            try {
                // Blank text counts as 0. Text that Integer.parseInt rejects, such as a number
                // beyond int range, marks the input invalid.
                if (s.toString().trim().compareTo("")==0) {
                    ii=0;
                }
                else {
                    ii = Integer.parseInt(s.toString().trim());
                }
            } catch (NumberFormatException e) {
                isInvalid = true;
            }
            // For an item with no questions only 0 is accepted. Otherwise the value must not
            // exceed seqTo, so with seqTo 10 a typed 12 is rejected.
            if (maxInput == 0) {
                if (ii != 0) {
                    isInvalid = true;
                }
            } else if (ii > item.seqTo) {
                ii = item.seqTo;
                isInvalid = true;
            }

            // On invalid input the item and the callback are left untouched, so the model keeps
            // its last accepted value while the field shows the error.
            if (isInvalid) {
                holder.ed_seq_from.setError(context.getString(R.string.invalid_input));
                return;
            }
            holder.ed_seq_from.setError(null);
            item.seqFrom = ii;
            if (isInvalid) {
                notifyDataSetChanged();
            }
            mCallback.chooseGeneralQChangeSeqFrom(q, item.seqFrom);
        }
    }

    /**
     * Checks the to field in the same way as FromTextWatcher, but against seqFrom and totalCount.
     */
    private class ToTextWatcher implements TextWatcher {
        ViewHolder holder;

        public ToTextWatcher(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int q = (Integer) holder.ed_seq_to.getTag();

            if (list == null) {
                return;
            }
            if (q >= list.size()) {
                return;
            }

            ChooseGeneralQItem item = list.get(q);
            int maxInput = item.totalCount;
            boolean isInvalid = false;
            int ii = 0;
            try {
                if (s.toString().trim().compareTo("")==0) {
                    ii=0;
                }
                else {
                    ii = Integer.parseInt(s.toString().trim());
                }
            } catch (NumberFormatException e) {
                isInvalid = true;
            }
            // With no questions only 0 is accepted. Otherwise the value must lie from seqFrom to
            // totalCount: with seqFrom 3 and totalCount 20, 2 and 21 are rejected and 3 to 20
            // pass. Blank text gives 0, which fails whenever seqFrom is above 0.
            if (maxInput == 0) {
                if (ii != 0) {
                    isInvalid = true;
                }
                ii = 0;
            } else if (ii > maxInput) {
                isInvalid = true;
            } else if (ii < item.seqFrom) {
                ii = item.seqFrom;
                isInvalid = true;
            }
            if (isInvalid) {
                holder.ed_seq_to.setError(context.getString(R.string.invalid_input));
                return;
            }
            holder.ed_seq_to.setError(null);
            // list.get(q) is the same object as item, so item.seqTo below reads the new value.
            list.get(q).seqTo = ii;
            if (isInvalid) {
                notifyDataSetChanged();
            }
            mCallback.chooseGeneralQChangeSeqTo(q, item.seqTo);
        }
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    public static class ViewHolder {
        View layout_section;
        TextView tv_section_title;
        CheckBox cb_section_selectall;
        TextView tv_title;
        TextView tv_total;
        EditText ed_seq_from;
        EditText ed_seq_to;
    }
}
