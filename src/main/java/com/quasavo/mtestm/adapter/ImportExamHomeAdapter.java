/*
 * Flattens sections of import choices into one row list and draws it with two row layouts.
 * setItems rebuilds mRows as each section followed by its items, and getItemViewType tells the two
 * kinds apart by class. getView inflates the matching layout and fills it. The two view types keep
 * a recycled row from being reused for the other kind.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.TableCellItem;
import com.quasavo.mtestm.model.TableCellSection;

import java.util.ArrayList;

/**
 * The import choices, grouped: each section's title row (view type 1) followed by its items
 * (view type 0). getItem gives the TableCellSection or the TableCellItem of the row.
 */
public class ImportExamHomeAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * A mixed list of TableCellSection and TableCellItem objects; its order is the display order.
     */
    ArrayList<Object> mRows = new ArrayList<Object>();

    public ImportExamHomeAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<TableCellSection> sections) {
        // Cleared first, so a second call replaces the rows rather than appending to them.
        mRows.clear();
        for (int i = 0; i < sections.size(); i++) {
            mRows.add(sections.get(i));
            // Sections A with two items and B with one give the rows A, a1, a2, B, b1, so
            // positions 0 and 3 are titles.
            mRows.addAll(sections.get(i).items());
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values getItemViewType returns, 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position) instanceof TableCellSection ? 1 : 0;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        boolean isSection = getItemViewType(position) == 1;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(isSection ? R.layout.listitem_import_exam_home_section
                    : R.layout.listitem_import_exam_home_item, parent, false);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.detailTV = (TextView) convertView.findViewById(R.id.value_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (isSection) {
            holder.titleTV.setText(((TableCellSection) mRows.get(position)).title());
        } else {
            TableCellItem item = (TableCellItem) mRows.get(position);
            holder.titleTV.setText(item.title());
            holder.detailTV.setText(item.detail());
        }
        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        TextView detailTV;
    }
}
