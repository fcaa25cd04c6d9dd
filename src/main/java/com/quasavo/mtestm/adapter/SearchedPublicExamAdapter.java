/*
 * Shows PublicExam search results, with a title, author, favorite count and download count on each
 * row. setItems rebuilds the list as a copy of the given one, addItems appends further results,
 * and each then calls notifyDataSetChanged. getView recycles rows through a ViewHolder kept as the
 * view tag.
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
import com.quasavo.mtestm.model.PublicExam;

import java.util.ArrayList;

public class SearchedPublicExamAdapter extends BaseAdapter {
    public class ViewHolder {
        TextView titleTV;
        TextView authorTV;
        TextView favoriteCountTV;
        TextView downloadCountTV;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null before the first setItems or addItems, and getCount returns 0 then.
     */
    ArrayList<PublicExam> mItems;


    public SearchedPublicExamAdapter(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext  =  context;
    }

    public void setItems(ArrayList<PublicExam> items) {
        // A new list is built on each call, so the adapter is not tied to the caller's list; a
        // null argument leaves it empty with a count of 0. The PublicExam objects themselves are
        // shared, not copied.
        mItems = new ArrayList<PublicExam>();

        if(items != null){
            for(int i = 0; i < items.size(); i++) {
                mItems.add(items.get(i));
            }
        }

        notifyDataSetChanged();
    }

    public void addItems(PublicExam[] items){
        // Null is ignored with no redraw; the list is created here if setItems has not run yet.
        if(items == null) return;
        if(mItems == null)
            mItems= new ArrayList<PublicExam>();

        for(int i = 0; i < items.length; i++){
            mItems.add(items[i]);
        }

        notifyDataSetChanged();
    }

    public void removeItem(int position){
        // Removes by index, so every later row moves up one position.
        mItems.remove(position);
        notifyDataSetChanged();
    }


    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int pos) {
        return 0;
    }

    @Override
    public int getCount() {
        if(mItems == null) return 0;
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        // The item is the exam's serverId, not the PublicExam itself.
        return mItems.get(position).serverId;
    }


    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids do not stay the same across removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        // New rows are inflated against parent without being attached; recycled rows reuse the
        // ViewHolder found in their tag.
        if (v == null) {
            holder = new ViewHolder();
            v = mInflater.inflate(R.layout.listitem_server_exam, parent, false);

            holder.titleTV = (TextView) v.findViewById(R.id.value_title);
            holder.authorTV = (TextView) v.findViewById(R.id.value_author);
            holder.favoriteCountTV = (TextView) v.findViewById(R.id.value_favorite_count);
            holder.downloadCountTV = (TextView) v.findViewById(R.id.value_download_count);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        PublicExam pe = mItems.get(position);

        holder.titleTV.setText(mItems.get(position).title);
        holder.authorTV.setText(mItems.get(position).authorName);
        holder.favoriteCountTV.setText(MTODataConverter.localizedCount(mItems.get(position).favorited));
        holder.downloadCountTV.setText(MTODataConverter.localizedCount(mItems.get(position).downloaded));

        return v;
    }
}
