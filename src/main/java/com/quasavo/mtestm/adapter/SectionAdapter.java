/*
 * Binds a list of Section rows, each with a title, a total and an editable number field, and
 * writes what the user types back into each row's extractNum. getView pushes extractNum into the
 * field. A TextWatcher, attached once per inflated row, reads the edit back, clamps it to
 * 0..total, stores it and reports through the callback. The row position travels from getView to
 * the watcher through the EditText's tag, so the tag must be set before any text is written.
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
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.Section;

import java.util.ArrayList;
import java.util.Locale;

public class SectionAdapter extends BaseAdapter {

    /**
     * Host hooks: refreshView receives the list after a stored count changes, and isChange is told
     * whenever any row's field text changes.
     */
    public static interface  MySectionCallBack {
        void refreshView(ArrayList<Section> list);
        void  isChange(boolean isChange);
    }
    MySectionCallBack mySectionCallBack;

    private ArrayList<Section> list = new ArrayList<Section>();
    private Context context;

    public SectionAdapter(Context mContext, MySectionCallBack myCallBack){
        context = mContext;
        mySectionCallBack = myCallBack;
    }

    public void setItems(ArrayList<Section> sections){
        // The caller's list is held, not copied, so counts stored by the watcher show up in the
        // caller's list too.
        list = sections;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }


    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder{
        TextView tv_title;
        TextView tv_total;
        EditText ed_section;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row gets its holder and its single watcher here; recycled rows keep both, so
        // watchers are never stacked on one field.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_section,null);
            holder  = new ViewHolder();
            holder.tv_title = (TextView) convertView.findViewById(R.id.value_type);
            holder.tv_total = (TextView) convertView.findViewById(R.id.value_title);
            holder.ed_section = (EditText) convertView.findViewById(R.id.edit_section);
            holder.ed_section.setInputType(InputType.TYPE_CLASS_NUMBER);
            holder.ed_section.addTextChangedListener(new AttTextWatcher(holder));
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        int extractNum = list.get(position).extractNum;
        // Set before the setText below, because setText fires the watcher, which uses this tag to
        // choose the row to update.
        holder.ed_section.setTag(position);
        // Blank or unparseable text counts as 0 here, matching an extractNum of 0 that is shown as
        // an empty field.
        String rawNumber = holder.ed_section.getText().toString();
        if(rawNumber.trim().length() == 0)
            rawNumber = "0";
        int innerNumber = 0;
        try {
            innerNumber = Integer.parseInt(rawNumber.trim());
        }
        catch (NumberFormatException e){}
        // Text is only rewritten when it differs, so binding does not fire the watcher needlessly;
        // e.g. a recycled field showing "7" for a row with extractNum 3 becomes "3", while "" for
        // extractNum 0 is left alone.
        if(innerNumber != extractNum){
            if(extractNum == 0)
                holder.ed_section.setText("");
            else
                holder.ed_section.setText(String.valueOf(extractNum));
        }

        holder.tv_title.setText(list.get(position).title);
        holder.tv_total.setText(String.format(Locale.US, context.getString(R.string.questions_selected), list.get(position).total));

        return convertView;
    }

    /**
     * The watcher finds the row from the field's tag rather than a stored index, because the same
     * row view is reused for other positions.
     */
    private class AttTextWatcher implements TextWatcher{
        ViewHolder holder;
        public AttTextWatcher(ViewHolder holder){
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
            // Reported before any check, so it also fires when getView itself rewrites the text.
            mySectionCallBack.isChange(true);
            int position = (int)holder.ed_section.getTag();
            if(list == null)
                return;
            // A tag left from a longer list after setItems shrank it is ignored here.
            if(position >= list.size())
                return;
            try {
                int total = list.get(position).total;
                int editNum = Integer.parseInt(s.toString().trim());
                // Clamps to 0..total; e.g. with total 10, typing 15 stores 10.
                if(editNum > total)
                    editNum = total;
                else if(editNum < 0)
                    editNum = 0;

                // refreshView is only called when the stored value actually changes, so
                // re-entering the same number does nothing.
                if(list.get(position).extractNum != editNum) {
                    list.get(position).extractNum = editNum;
                    mySectionCallBack.refreshView(list);
                }
            }
            catch (NumberFormatException e){
                // Empty text lands here and counts as 0; digits too long to parse clamp to total.
                int editNum = s.toString().trim().matches("\\d+") ? list.get(position).total : 0;
                if(list.get(position).extractNum != editNum) {
                    list.get(position).extractNum = editNum;
                    mySectionCallBack.refreshView(list);
                }
            }
        }
    }



}
