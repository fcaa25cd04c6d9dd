/*
 * Lists homework the user gave, one recycled row per GroupHomework, using the same row layout as
 * the homework list. setItems swaps in a copy of the caller's list and addItems appends more, and
 * both refresh the list. getView fills the title, time span and hand-in count.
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
import com.quasavo.mtestm.model.GroupHomework;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Homework I gave: title, time span and how many members handed in, e.g. "12/30".
 */
public class HomeworkHistoryAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    ArrayList<GroupHomework> mItems = new ArrayList<GroupHomework>();

    public HomeworkHistoryAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the rows, so later addItems calls do not change the caller's list.
     */
    public void setItems(ArrayList<GroupHomework> items) {
        // The copy is shallow: the rows are the same GroupHomework objects as in the caller's
        // list.
        mItems = new ArrayList<GroupHomework>(items);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows in array order and redraws.
     */
    public void addItems(GroupHomework[] items) {
        for (int i = 0; i < items.length; i++) {
            mItems.add(items[i]);
        }
        notifyDataSetChanged();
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
            convertView = mInflater.inflate(R.layout.listitem_homework, parent, false);
            holder.pointView = convertView.findViewById(R.id.iv_point);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.dateTV = (TextView) convertView.findViewById(R.id.value_date);
            holder.statusTV = (TextView) convertView.findViewById(R.id.value_status);
            // The tag carries the holder, so recycled rows skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupHomework homework = mItems.get(position);
        // The shared layout's unread dot is hidden on every row, since this list keeps no read
        // state.
        holder.pointView.setVisibility(View.INVISIBLE);
        holder.titleTV.setText(homework.title());
        // Start and end share one short localized format, joined by " - ".
        holder.dateTV.setText(MTODataConverter.localizedDateTimeShortFrom(homework.started()) + " - "
                + MTODataConverter.localizedDateTimeShortFrom(homework.ended()));
        // Locale.US keeps both counts in ASCII digits whatever the device locale.
        holder.statusTV.setText(String.format(Locale.US, "%d/%d", homework.totalHandedIn(), homework.total()));
        return convertView;
    }

    public class ViewHolder {
        View pointView;
        TextView titleTV;
        TextView dateTV;
        TextView statusTV;
    }
}
