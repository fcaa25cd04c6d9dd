/*
 * Shows one row per MTOImportSheetResult and marks the rows whose exam was saved. setItems and
 * setSuccessSaveExamIds only store their arrays, and neither refreshes the list by itself. getView
 * builds the row text from the result and checks its exam id against the saved ids.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOImportSheetResult;

import java.util.Arrays;
import java.util.Locale;

/**
 * One row per imported sheet: its name and exam title, the number of questions, the first
 * problem found (if any) and a mark once the sheet has been saved as an exam.
 */
public class ImportSheetResultAdapter extends BaseAdapter {

    /**
     * Kept so getView can read the question-count format string.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    MTOImportSheetResult[] mItems;
    /**
     * Exam ids saved so far; null means none, so no row is marked.
     */
    String[] mSuccessSaveExamIds;

    public ImportSheetResultAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(MTOImportSheetResult[] items) {
        mItems = items;
    }

    public void setSuccessSaveExamIds(String[] examIds) {
        mSuccessSaveExamIds = examIds;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_import_sheet_result, parent, false);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.detailTV = (TextView) convertView.findViewById(R.id.value_detail);
            holder.errorTV = (TextView) convertView.findViewById(R.id.value_error);
            holder.savedView = convertView.findViewById(R.id.iv_saved);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MTOImportSheetResult item = mItems[position];
        holder.titleTV.setText(item.sheetName() + " - " + item.title());
        // The n_questions string is used as a format that takes the integer count; Locale.US keeps
        // the number in ASCII digits.
        holder.detailTV.setText(String.format(Locale.US, mContext.getString(R.string.n_questions), item.questionsCount()));
        String error = item.localizedErrorMessage();
        holder.errorTV.setText(error);
        // An empty message hides the error line with GONE, so the row shrinks.
        holder.errorTV.setVisibility(error.length() > 0 ? View.VISIBLE : View.GONE);
        // Each bind wraps the id array as a list and scans it, so the check takes time in
        // proportion to the number of saved ids.
        boolean saved = mSuccessSaveExamIds != null && Arrays.asList(mSuccessSaveExamIds).contains(item.examId());
        // INVISIBLE keeps the mark's space whether or not the sheet is saved.
        holder.savedView.setVisibility(saved ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        TextView detailTV;
        TextView errorTV;
        View savedView;
    }
}
