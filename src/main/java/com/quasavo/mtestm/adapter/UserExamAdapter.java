/*
 * Shows a growing list of exams, one row each, in a layout shared with another list: setItems
 * starts a new list from a copy and addItems appends further pages to it. Rows are read by
 * position, and getServerId gives the server id of the tapped row.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.UserExam;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Server exams of a filter list, in the same row as the local list: title, date, author and
 * "count/total", e.g. "3/20".
 */
public class UserExamAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Starts empty, so addItems also works before the first setItems.
     */
    ArrayList<UserExam> mItems = new ArrayList<UserExam>();

    public UserExamAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the rows, so later addItems calls do not change the caller's list.
     */
    public void setItems(ArrayList<UserExam> items) {
        mItems = new ArrayList<UserExam>(items);
        notifyDataSetChanged();
    }

    /**
     * Appends after the rows already shown, e.g. 20 rows plus a page of 10 gives positions 0 to
     * 29, and redraws.
     */
    public void addItems(ArrayList<UserExam> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Positions follow the order of setItems and then each addItems call.
     */
    public String getServerId(int position) {
        return mItems.get(position).serverId;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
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
            // Reuses the wrong-exam list row layout; its started field shows the creation date
            // here.
            convertView = mInflater.inflate(R.layout.listitem_wrong_exam, parent, false);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.startedTV = (TextView) convertView.findViewById(R.id.value_started);
            holder.authorTV = (TextView) convertView.findViewById(R.id.value_author);
            holder.countTV = (TextView) convertView.findViewById(R.id.value_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserExam exam = mItems.get(position);
        holder.titleTV.setText(exam.title);
        // The creation time, shown as a localized date without the time.
        holder.startedTV.setText(MTODataConverter.localizedDateFrom(exam.created));
        holder.authorTV.setText(exam.author);
        // Locale.US keeps ASCII digits, e.g. count 3 and total 20 give "3/20".
        holder.countTV.setText(String.format(Locale.US, "%d/%d", exam.count, exam.total));
        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        TextView startedTV;
        TextView authorTV;
        TextView countTV;
    }
}
