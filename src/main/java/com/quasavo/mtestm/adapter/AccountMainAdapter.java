/*
 * Feeds a ListView of account settings with two row kinds: section headers and regular items with
 * an icon and a divider. getItemViewType reads each SettingItem's section flag, and
 * getViewTypeCount returns 2 so the ListView only recycles a row into a view of the same kind,
 * which lets getView trust the holder stored in the tag. setItems replaces the whole list and
 * triggers a rebind.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.SettingItem;

import java.util.ArrayList;

public class AccountMainAdapter extends BaseAdapter {

    /**
     * Section rows fill only titleView; iconImageView and dividerView stay null for them.
     */
    public static class ViewHolder {
        public TextView titleView;
        public View dividerView;
        public ImageView iconImageView;
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SECTION = 1;

    private LayoutInflater mInflater;

    /**
     * Starts empty so getCount is 0 before setItems; setItems keeps the caller's list, which must
     * not be null because getCount calls size on it.
     */
    private ArrayList<SettingItem> mItems = new ArrayList<>();

    public AccountMainAdapter(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<SettingItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getIsSection() ? TYPE_SECTION : TYPE_ITEM;
    }


    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position).getTitle();
    }

    @Override
    public long getItemId(int position) {
        // The item's own id, not its position; getView uses it to decide divider visibility.
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.listitem_account_main, null);
                    holder.titleView = (TextView) convertView.findViewById(R.id.value_title);
                    holder.iconImageView = (ImageView) convertView.findViewById(R.id.value_icon);
                    holder.dividerView = (View) convertView.findViewById(R.id.layout_divider);
                    break;
                case TYPE_SECTION:
                    convertView = mInflater.inflate(R.layout.listitem_simple_section, null);
                    holder.titleView = (TextView) convertView.findViewById(R.id.value_section);
                    break;
            }
            // The holder is stored on the row so a recycled view skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch (type) {
            case TYPE_ITEM:
                if(holder.titleView != null) {
                    holder.titleView.setText(mItems.get(position).getTitle());
                }
                // Item rows always have an icon view, so no null check is made here, unlike the
                // title.
                holder.iconImageView.setImageResource(mItems.get(position).getIconId());
                //隐藏分割线
                if(mItems.size()==4 && mItems.get(position).getId()==1) {
                    // Reached when the list has exactly four entries and this item's id is 1; ids
                    // 3 and 9 hide the divider at any size, and every other item shows it, which
                    // must be set explicitly because rows are recycled.
                    holder.dividerView.setVisibility(View.GONE);
                } else if (mItems.get(position).getId() == 9 ||
                        mItems.get(position).getId() == 3){
                    holder.dividerView.setVisibility(View.GONE);
                }else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_SECTION:
                if(holder.titleView != null) {
                    holder.titleView.setText(mItems.get(position).getTitle());
                }
                break;
        }

        return convertView;
    }
}
