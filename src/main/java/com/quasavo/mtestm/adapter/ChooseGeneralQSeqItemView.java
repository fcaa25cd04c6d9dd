/*
 * Builds and binds one row of the same from/to range editor for a single ChooseGeneralQItem, and
 * reports edits for a position fixed at construction. createView inflates the row and fills
 * mHolder. onDataUpdated does nothing visible until createView has run. Text watchers check each
 * edit, write valid values into the current mItem and report them to the callback. When fullUpdate
 * is false, onDataUpdated refreshes the header and title but leaves the two fields alone.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ChooseGeneralQItem;

import java.util.Locale;

public class ChooseGeneralQSeqItemView extends LinearLayout {

    /**
     * Events this view reports: q is the position given to the constructor, and section is the
     * item's sectionNo.
     */
    public interface ChooseGeneralQSeqItemViewViewCallBack {
        void chooseGeneralQChangeSeqFrom(int q, int from);
        void chooseGeneralQChangeSeqTo(int q, int to);
        void chooseGeneralQSelectAll(int section);
        void chooseGeneralQUnselectAll(int section);
    }

    private ChooseGeneralQItem mItem;
    private ChooseGeneralQSeqItemViewViewCallBack mCallback;
    private Context mContext;
    /**
     * The position reported with every field change; it stays the same for the life of the view.
     */
    int mPosition;
    /**
     * Null until createView runs. onDataUpdated and chooseGeneralQClearFocus read the widgets
     * through it.
     */
    ViewHolder mHolder;

    public ChooseGeneralQSeqItemView(Context c, int position, ChooseGeneralQItem item
            , ChooseGeneralQSeqItemViewViewCallBack callback) {
        super(c);

        mContext = c;
        mCallback=callback;
        this.mPosition=position;
        this.mItem=item;
    }

    /**
     * Each call inflates a new row. The returned view holds the widgets and is not added to this
     * layout.
     */
    public View createView() {
        ViewHolder holder;
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.listitem_general_q_seq, null);
        holder = new ViewHolder();
        holder.layout_section= view.findViewById(R.id.layout_section);
        holder.tv_section_title = (TextView) view.findViewById(R.id.tv_section_title);
        holder.cb_section_selectall = (CheckBox) view.findViewById(R.id.cb_section_selectall);
        holder.tv_title = (TextView) view.findViewById(R.id.value_title);
        holder.tv_total = (TextView) view.findViewById(R.id.value_total_count);
        holder.ed_seq_from = (EditText) view.findViewById(R.id.edit_seq_from);
        holder.ed_seq_to = (EditText) view.findViewById(R.id.edit_seq_to);
        holder.ed_seq_from.setInputType(InputType.TYPE_CLASS_NUMBER);
        holder.ed_seq_to.setInputType(InputType.TYPE_CLASS_NUMBER);
        view.setTag(holder);

        mHolder=holder;
        // Binding runs before the watchers are attached, so the first setText calls do not send
        // values to the callback.
        onDataUpdated(mItem,true);

        holder.ed_seq_from.addTextChangedListener(new FromTextWatcher(holder));
        holder.ed_seq_to.addTextChangedListener(new ToTextWatcher(holder));

        holder.cb_section_selectall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                boolean isChecked=cb.isChecked();

                v.requestFocus();
                if (isChecked) {
                    mCallback.chooseGeneralQSelectAll(mItem.sectionNo);
                } else {
                    mCallback.chooseGeneralQUnselectAll(mItem.sectionNo);
                }
            }
        });

        return view;
    }

    /**
     * A null item is ignored. A non-null item is stored even before createView, and createView
     * then binds it.
     */
    public void onDataUpdated(ChooseGeneralQItem data,boolean fullUpdate) {
        if(data==null) {
            return;
        }
        mItem=data;

        ViewHolder holder=mHolder;
        if(holder==null) return;

        if (mItem.sectionNo >= 0 && mItem.generalQno == 0) {
            holder.layout_section.setVisibility(View.VISIBLE);
            holder.tv_section_title.setText(mItem.sectionTitle);
            if (mItem.sectionTotalCount == mItem.sectionSeqChosenCount && mItem.sectionTotalCount > 0) {
                holder.cb_section_selectall.setChecked(true);
            } else {
                holder.cb_section_selectall.setChecked(false);
            }
        } else {
            holder.layout_section.setVisibility(View.GONE);
        }

        // With fullUpdate false both fields keep their text. Once the watchers are attached, the
        // setText calls here fire them and report the values again.
        if(fullUpdate) {
            int seqFrom = mItem.seqFrom;
            int seqTo = mItem.seqTo;

            String seqFromText=String.valueOf(seqFrom);
            holder.ed_seq_from.setText(seqFromText);
            // Moves the cursor to the end of the new text only in the field being edited.
            if (holder.ed_seq_from.isFocused()) {
                holder.ed_seq_from.setSelection(seqFromText.length());
            }

            String seqToText=String.valueOf(seqTo);
            holder.ed_seq_to.setText(seqToText);
            if (holder.ed_seq_to.isFocused()) {
                holder.ed_seq_to.setSelection(seqToText.length());
            }
        }

        holder.tv_title.setText(mItem.generalQTitle);
        holder.tv_total.setText(
                String.format(Locale.US, mContext.getString(R.string.questions_selected)
                        , mItem.totalCount));
    }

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
            // Reads mItem when the edit happens, so after onDataUpdated the value goes into the
            // newest item.
            ChooseGeneralQItem item = mItem;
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
            // Same rule as the from field in the adapter: 0 only when there are no questions,
            // otherwise the value must not exceed seqTo.
            if (maxInput == 0) {
                if (ii != 0) {
                    isInvalid = true;
                }
            } else if (ii > item.seqTo) {
                ii = item.seqTo;
                isInvalid = true;
            }

            // On invalid input the item is left unchanged and nothing is reported.
            if (isInvalid) {
                holder.ed_seq_from.setError(mContext.getString(R.string.invalid_input));
                return;
            }
            holder.ed_seq_from.setError(null);
            item.seqFrom = ii;

            mCallback.chooseGeneralQChangeSeqFrom(mPosition, item.seqFrom);
        }
    }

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
            ChooseGeneralQItem item = mItem;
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
            // With no questions only 0 is accepted. Otherwise the value may not exceed totalCount,
            // and it is rejected for being below seqFrom only when it is positive. With seqFrom 5,
            // blank or 0 passes, 3 fails and 5 passes.
            if (maxInput == 0) {
                if (ii != 0) {
                    isInvalid = true;
                }
                ii = 0;
            } else if (ii > maxInput) {
                isInvalid = true;
            } else if (ii < item.seqFrom && ii>0) {
                isInvalid = true;
            }
            if (isInvalid) {
                holder.ed_seq_to.setError(mContext.getString(R.string.invalid_input));
                return;
            }
            holder.ed_seq_to.setError(null);
            item.seqTo = ii;

            mCallback.chooseGeneralQChangeSeqTo(mPosition, item.seqTo);
        }
    }

    /**
     * Clears focus from whichever field holds it, checking the from field first; createView must
     * have run first.
     */
    public void chooseGeneralQClearFocus() {
        if(mHolder.ed_seq_from.isFocused()) {
            mHolder.ed_seq_from.clearFocus();
        }
        else if(mHolder.ed_seq_to.isFocused()) {
            mHolder.ed_seq_to.clearFocus();
        }
    }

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
