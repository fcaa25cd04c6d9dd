/*
 * Lists one member's homework as MTOGroupHomework rows in the shared homework row layout. setItems
 * copies the caller's list and addItems appends more, and both refresh the list. getView fills the
 * title, time span and score.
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
import com.quasavo.mtestm.common.MTOGroupHomework;

import java.util.ArrayList;

/**
 * One member's homework in a group: title, time span and the member's score once handed in.
 */
public class MemberAnswerSituationAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    ArrayList<MTOGroupHomework> mItems = new ArrayList<MTOGroupHomework>();

    public MemberAnswerSituationAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the rows, so later addItems calls do not change the caller's list.
     */
    public void setItems(ArrayList<MTOGroupHomework> items) {
        // The copy is shallow: the rows are the caller's MTOGroupHomework objects.
        mItems = new ArrayList<MTOGroupHomework>(items);
        notifyDataSetChanged();
    }

    /**
     * Adds rows after the current ones, in array order.
     */
    public void addItems(MTOGroupHomework[] items) {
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
            // Tagging the holder lets recycled rows skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MTOGroupHomework homework = mItems.get(position);
        // This list keeps no read state, so the layout's unread dot is hidden on every row.
        holder.pointView.setVisibility(View.INVISIBLE);
        holder.titleTV.setText(homework.title());
        // Start and end use one short localized format, joined by " - ".
        holder.dateTV.setText(MTODataConverter.localizedDateTimeShortFrom(homework.started()) + " - "
                + MTODataConverter.localizedDateTimeShortFrom(homework.ended()));
        // The status is cleared before hand-in, so a recycled row does not keep another homework's
        // score.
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
