/*
 * Lists SentExam records in a plain row layout, with no swipe. Rows are reused: the first bind
 * inflates a row and caches its text views in a ViewHolder tag, and later binds only set values.
 * The created date is formatted in the default locale. Favorite and download counts go through
 * MTODataConverter.localizedCount. The message line is hidden when the message is empty.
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
import com.quasavo.mtestm.model.SentExam;

import java.text.DateFormat;
import java.util.ArrayList;

public class ShareHomeworkAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    ArrayList<SentExam> mItems;

    public ShareHomeworkAdapter(Context context) {
        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * Keeps the caller's list, not a copy; passing null makes getCount return 0.
     */
    public void setItems(ArrayList<SentExam> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Lets callers get the server id without casting the Object that getItem returns.
     */
    public String getServerId(int position){
        return mItems.get(position).serverId();
    }
    /**
     * A null array is ignored; otherwise the elements are appended and the list is created if
     * needed.
     */
    public void addItems(SentExam[] items) {
        if (items == null) return;
        if (mItems == null) {
            mItems = new ArrayList<SentExam>();
        }
        for (int i = 0; i < items.length; i++) {
            mItems.add(items[i]);
        }
        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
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

    /**
     * The tag set on a new row is read back when the row is reused, so both must keep the same
     * ViewHolder type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_share_homework, parent, false);

            holder.createdTV = (TextView) convertView.findViewById(R.id.value_created);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.authorTV = (TextView) convertView.findViewById(R.id.value_author);
            holder.favoriteCountTV = (TextView) convertView.findViewById(R.id.value_favorite_count);
            holder.downloadCountTV = (TextView) convertView.findViewById(R.id.value_download_count);
            holder.messageTV = (TextView) convertView.findViewById(R.id.value_message);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A new medium-style date formatter for the default locale is made on each bind.
        java.text.DateFormat dateFormat = DateFormat.getDateInstance();
        holder.createdTV.setText(dateFormat.format(mItems.get(position).created()));
        holder.titleTV.setText(mItems.get(position).title());
        holder.authorTV.setText(mItems.get(position).authorName());
        holder.favoriteCountTV.setText(MTODataConverter.localizedCount(mItems.get(position).favorited()));
        holder.downloadCountTV.setText(MTODataConverter.localizedCount(mItems.get(position).downloaded()));
        // message() must not be null here, or equals throws NullPointerException.
        if (!mItems.get(position).message().equals("")) {
            holder.messageTV.setText(mItems.get(position).message());
            // a recycled row may have hidden the message view
            holder.messageTV.setVisibility(View.VISIBLE);
        } else
            holder.messageTV.setVisibility(View.GONE);

        return convertView;
    }

    public class ViewHolder {
        TextView createdTV;
        TextView titleTV;
        TextView authorTV;
        TextView favoriteCountTV;
        TextView downloadCountTV;
        TextView messageTV;
    }
}
