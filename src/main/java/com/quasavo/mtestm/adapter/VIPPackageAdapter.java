/*
 * Lists the packages passed to setItems and marks the one whose id matches what the callback
 * reports as selected. The adapter keeps no selection of its own: it reads the selected id from
 * the callback on each bind, so the owner must redraw the list after the selection changes. Each
 * row shows either the store's price text or the amounts computed from hundredths.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.VIPPackage;

import java.util.Locale;

/**
 * The VIP packages to choose from: title, price (the store's localized price when there is one,
 * otherwise the amount in hundredths, e.g. 1999 shows "19.99"), the crossed-out original price
 * when it is higher, and a mark on the package the callback reports as selected.
 */
public class VIPPackageAdapter extends BaseAdapter {

    public interface VIPPackageCallBack {
        String getSelectedVIPackageId();
        void onSelectVIPPackageId(String id);
    }

    private LayoutInflater mInflater;
    VIPPackageCallBack mCallBack;
    /**
     * Null until setItems; getCount then reports no rows.
     */
    VIPPackage[] mItems;

    public VIPPackageAdapter(Context context, VIPPackageCallBack callBack) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = callBack;
    }

    public void setItems(VIPPackage[] items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public VIPPackage getItem(int position) {
        return mItems[position];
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
            convertView = mInflater.inflate(R.layout.listitem_vip_package, parent, false);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.priceTV = (TextView) convertView.findViewById(R.id.value_price);
            holder.originalPriceTV = (TextView) convertView.findViewById(R.id.value_original_price);
            holder.selectedView = convertView.findViewById(R.id.iv_selected);
            // Strike-through is set once when the row is inflated and stays on the recycled view,
            // so it is not repeated on later binds.
            holder.originalPriceTV.setPaintFlags(holder.originalPriceTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VIPPackage item = mItems[position];
        holder.titleTV.setText(item.title());
        // A non-empty store price replaces the computed prices, and the original price is hidden.
        if (item.localiedPrice().length() > 0) {
            holder.priceTV.setText(item.localiedPrice());
            holder.originalPriceTV.setVisibility(View.GONE);
        } else {
            // Divides by 100.00 so the result is a double with cents, e.g. 2999 shows "29.99".
            holder.priceTV.setText(String.format(Locale.US, "%.2f", item.price() / 100.00));
            holder.originalPriceTV.setText(String.format(Locale.US, "%.2f", item.originalPrice() / 100.00));
            // Shown only when it is higher, e.g. original 2999 and price 1999 shows "29.99"
            // crossed out; an equal or lower original price is hidden.
            holder.originalPriceTV.setVisibility(item.originalPrice() > item.price() ? View.VISIBLE : View.GONE);
        }
        // If the callback returns null, equals is false and no row is marked; INVISIBLE keeps the
        // mark's space so titles stay aligned.
        holder.selectedView.setVisibility(item.Id().equals(mCallBack.getSelectedVIPackageId()) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        TextView priceTV;
        TextView originalPriceTV;
        View selectedView;
    }
}
