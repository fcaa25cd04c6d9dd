/*
 * Shows categories at nested levels as a flat list, one row per map, and indents each title by its
 * level. Rows that have children also show their fold state. Each row's data is read by key from a
 * plain map: "level", "title", "detail", "hassub" and "folded". A tap on the unfold button only
 * reports the position to the callback. The adapter never edits fold state or rows itself, so rows
 * change only when a new list arrives through setItems.
 */
package com.quasavo.mtestm.adapter.udb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UDBSimpleCategoryAdapter extends BaseAdapter {

    UDBSimpleCategoryAdapterCallBack mCallBack;
    /**
     * Starts empty so getCount works before setItems. setItems stores the caller's list itself.
     */
    private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
    private LayoutInflater mInflater;

    public static class ViewHolder {
        public TextView titleTV;
        public TextView detailTV;
        public Button unfoldClickTV;
        public ImageView unfoldIV;
    }

    public interface UDBSimpleCategoryAdapterCallBack {
        void onUnfoldCategoryClick(int position);
    }

    public UDBSimpleCategoryAdapter(Context context, UDBSimpleCategoryAdapterCallBack callBack) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = callBack;
    }

    public void setItems(ArrayList<HashMap<String, Object>> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        if (position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_udb_home_category, parent, false);

            holder.titleTV = (TextView)convertView.findViewById(R.id.tv_title);
            holder.detailTV = (TextView)convertView.findViewById(R.id.tv_detail);
            holder.unfoldClickTV = (Button)convertView.findViewById(R.id.tv_unfold_click);
            holder.unfoldIV = (ImageView)convertView.findViewById(R.id.image_unfold);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // These casts unbox the map values, so "level", "hassub" and "folded" must hold Integer or
        // Boolean values. A missing key throws a NullPointerException, and a value of another type
        // throws a ClassCastException.
        int level = (int)mItems.get(position).get("level");

        holder.titleTV.setText((String)mItems.get(position).get("title"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.titleTV.getLayoutParams();
        // The indent grows by dpToPx(15.0) per level on top of dpToPx(25.0); e.g. level 2 gives
        // dpToPx(25.0) plus twice dpToPx(15.0). It is set on every bind, so a reused row never
        // keeps another row's indent.
        lp.leftMargin = Globals.dpToPx(25.0) + level * Globals.dpToPx(15.0);
        holder.titleTV.setLayoutParams(lp);
        holder.detailTV.setText((String) mItems.get(position).get("detail"));

        boolean hasSub = (boolean)mItems.get(position).get("hassub");
        boolean fold = (boolean)mItems.get(position).get("folded");
        // A folded entry shows the unfold-more icon and an unfolded one shows unfold-less. The
        // icon and its button are both hidden when the entry has no children.
        if (fold) {
            holder.unfoldIV.setImageResource(R.mipmap.icn_unfold_more);
        } else {
            holder.unfoldIV.setImageResource(R.mipmap.icn_unfold_less);
        }
        holder.unfoldIV.setVisibility(hasSub ? View.VISIBLE : View.GONE);
        holder.unfoldClickTV.setVisibility(hasSub ? View.VISIBLE : View.GONE);
        // Set anew on each bind so the captured position matches the row now shown.
        holder.unfoldClickTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.onUnfoldCategoryClick(position);
            }
        });
        return convertView;
    }

    /**
     * A single row type, so any recycled row can show any level.
     */
    @Override
    public int getItemViewType(int i){
        return 0;
    }

    @Override
    public int getViewTypeCount(){
        return 1;
    }
}
