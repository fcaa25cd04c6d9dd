/*
 * Shows notices one per row: the unread dot, title and creation time of each notice are read from
 * the model every time a row is bound. The list is handed in by setItems and redrawn at once.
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
import com.quasavo.mtestm.common.MTOUserNotice;

import java.util.ArrayList;

/**
 * My notices: title, date, and a dot while a notice is unread.
 */
public class UserNoticeAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    ArrayList<MTOUserNotice> mItems = new ArrayList<MTOUserNotice>();

    public UserNoticeAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list itself; later changes to it show after the next
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList<MTOUserNotice> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public MTOUserNotice getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.listitem_user_notice, parent, false);
            // A plain View, since only its visibility is changed.
            holder.pointView = convertView.findViewById(R.id.iv_point);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.createdTV = (TextView) convertView.findViewById(R.id.value_created);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MTOUserNotice notice = mItems.get(position);
        // INVISIBLE rather than GONE keeps the dot's space, so read and unread titles stay lined
        // up.
        holder.pointView.setVisibility(notice.isRead() ? View.INVISIBLE : View.VISIBLE);
        holder.titleTV.setText(notice.title());
        // Date and time are both shown here, unlike the date-only rows of the exam lists.
        holder.createdTV.setText(MTODataConverter.localizedDateTimeFrom(notice.created()));
        return convertView;
    }

    public class ViewHolder {
        View pointView;
        TextView titleTV;
        TextView createdTV;
    }
}
