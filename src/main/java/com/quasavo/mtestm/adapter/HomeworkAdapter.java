/*
 * Shows the homework rows of the current user, one recycled row per GroupHomework. setItems
 * replaces the rows with a copy of the caller's list and addItems appends more, and both refresh
 * the list. getPointVisibility and setPointVisibility read and set each row's read flag, which
 * getView turns into the unread dot.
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

/**
 * Homework given to me: title, time span, my score once handed in, and a dot while it is unread.
 */
public class HomeworkAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    ArrayList<GroupHomework> mItems = new ArrayList<GroupHomework>();

    public HomeworkAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the rows, so later addItems calls do not change the caller's list.
     */
    public void setItems(ArrayList<GroupHomework> items) {
        mItems = new ArrayList<GroupHomework>(items);
        notifyDataSetChanged();
    }

    /**
     * Appends in array order after the current rows; setItems with [a, b] followed by addItems
     * with [c] shows a, b, c.
     */
    public void addItems(GroupHomework[] items) {
        for (int i = 0; i < items.length; i++) {
            mItems.add(items[i]);
        }
        notifyDataSetChanged();
    }

    /**
     * True once the homework is read, that is when its unread dot is hidden.
     */
    public boolean getPointVisibility(int position) {
        // Reads the flag straight from the model, so it reflects setPointVisibility at once.
        return mItems.get(position).isRead();
    }

    /**
     * Marks the homework read and hides its dot.
     */
    public void setPointVisibility(int position) {
        // Changes the GroupHomework object itself, which setItems' shallow copy shares with the
        // caller's list; notifyDataSetChanged then redraws the row without its dot.
        mItems.get(position).setIsRead(true);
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
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupHomework homework = mItems.get(position);
        // INVISIBLE rather than GONE keeps the dot's space in the row whether it shows or not.
        holder.pointView.setVisibility(homework.isRead() ? View.INVISIBLE : View.VISIBLE);
        holder.titleTV.setText(homework.title());
        // Both ends of the span use the same short localized format, joined by " - ".
        holder.dateTV.setText(MTODataConverter.localizedDateTimeShortFrom(homework.started()) + " - "
                + MTODataConverter.localizedDateTimeShortFrom(homework.ended()));
        // Before hand-in the status is set empty rather than left alone, so a recycled row never
        // keeps another homework's score.
        holder.statusTV.setText(homework.isHandedIn() ? MTODataConverter.localizedScore(homework.score(), false) : "");
        return convertView;
    }

    public class ViewHolder {
        View pointView;
        TextView titleTV;
        TextView dateTV;
        TextView statusTV;
    }
}
