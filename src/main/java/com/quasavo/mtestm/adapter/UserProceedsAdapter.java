/*
 * Shows daily proceeds loaded a page at a time: setItems starts a fresh copy of the rows and
 * addItems appends later pages. A day that is split across two pages is kept as one row, by
 * comparing year, month and day of the page's first entry with the row shown last. Numbers are
 * formatted with Locale.US so digits and the decimal dot do not depend on the device locale.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUserDailyProceeds;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One row per day of my proceeds: date, number of sales, amount paid and my proceeds.
 */
public class UserProceedsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    ArrayList<MTOUserDailyProceeds> mItems = new ArrayList<MTOUserDailyProceeds>();

    public UserProceedsAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the rows, so later addItems calls do not change the caller's list.
     */
    public void setItems(ArrayList<MTOUserDailyProceeds> items) {
        mItems = new ArrayList<MTOUserDailyProceeds>(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a page. Its first day is skipped when it is the day already shown last: the view
     * model has merged that day's details into the row shown.
     */
    public void addItems(MTOUserDailyProceeds[] items) {
        for (int i = 0; i < items.length; i++) {
            // Only index 0 is checked, e.g. if the last shown row and items[0] share year, month
            // and day, a page of 5 adds 4 rows; with no rows yet nothing is skipped.
            if (i == 0 && mItems.size() > 0 && isSameDay(mItems.get(mItems.size() - 1), items[0])) {
                continue;
            }
            mItems.add(items[i]);
        }
        // An empty page adds nothing but still redraws.
        notifyDataSetChanged();
    }

    /**
     * Matches on calendar fields alone; the amounts of the two entries are not compared.
     */
    private static boolean isSameDay(MTOUserDailyProceeds a, MTOUserDailyProceeds b) {
        return a.year() == b.year() && a.month() == b.month() && a.day() == b.day();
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
            convertView = mInflater.inflate(R.layout.listitem_user_proceeds, parent, false);
            holder.dateTV = (TextView) convertView.findViewById(R.id.value_date);
            holder.transCountTV = (TextView) convertView.findViewById(R.id.value_trans_count);
            holder.amountTV = (TextView) convertView.findViewById(R.id.value_amount);
            holder.proceedsTV = (TextView) convertView.findViewById(R.id.value_proceeds);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MTOUserDailyProceeds item = mItems.get(position);
        // Zero-padded to a four-digit year and two-digit month and day, e.g. month 3 shows as
        // "03".
        holder.dateTV.setText(String.format(Locale.US, "%04d-%02d-%02d", item.year(), item.month(), item.day()));
        holder.transCountTV.setText(String.format(Locale.US, "%d", item.transCount()));
        // Two decimals, e.g. 12.5 shows "12.50".
        holder.amountTV.setText(String.format(Locale.US, "%.2f", item.amount()));
        holder.proceedsTV.setText(String.format(Locale.US, "%.2f", item.proceeds()));
        return convertView;
    }

    public class ViewHolder {
        TextView dateTV;
        TextView transCountTV;
        TextView amountTV;
        TextView proceedsTV;
    }
}
