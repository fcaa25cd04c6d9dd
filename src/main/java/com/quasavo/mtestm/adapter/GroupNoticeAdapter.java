/*
 * Binds a list of GroupNotice rows to recycled list item views. setItems swaps in the caller's
 * list itself, not a copy, and refreshes the list. getView reuses a ViewHolder kept in the row's
 * tag, so each row's child views are looked up only when the row is first inflated, then fills
 * them from the notice at that position.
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
import com.quasavo.mtestm.model.GroupNotice;

import java.util.ArrayList;

/**
 * A group's notices: title, start of the text, author and date, a pin mark on notices kept on top
 * and a dot while unread.
 */
public class GroupNoticeAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Holds the caller's own list after setItems, so changes the caller makes to it show up at the
     * next refresh.
     */
    ArrayList<GroupNotice> mItems = new ArrayList<GroupNotice>();

    public GroupNoticeAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<GroupNotice> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list passed to setItems counts as empty.
        return mItems == null ? 0 : mItems.size();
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
            convertView = mInflater.inflate(R.layout.listitem_group_notice, parent, false);
            holder.topView = convertView.findViewById(R.id.iv_top);
            holder.pointView = convertView.findViewById(R.id.iv_point);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.bodyTV = (TextView) convertView.findViewById(R.id.value_body);
            holder.authorTV = (TextView) convertView.findViewById(R.id.value_author);
            holder.createdTV = (TextView) convertView.findViewById(R.id.value_created);
            // Tagging the holder lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupNotice notice = mItems.get(position);
        // The pin uses GONE, so the row closes the gap when it is hidden; the unread dot uses
        // INVISIBLE and keeps its space whether the notice is read or not.
        holder.topView.setVisibility(notice.isTop ? View.VISIBLE : View.GONE);
        holder.pointView.setVisibility(notice.isRead ? View.INVISIBLE : View.VISIBLE);
        holder.titleTV.setText(notice.title);
        holder.bodyTV.setText(notice.body);
        holder.authorTV.setText(notice.authorName);
        holder.createdTV.setText(MTODataConverter.localizedDateTimeShortFrom(notice.created));
        return convertView;
    }

    public class ViewHolder {
        View topView;
        View pointView;
        TextView titleTV;
        TextView bodyTV;
        TextView authorTV;
        TextView createdTV;
    }
}
