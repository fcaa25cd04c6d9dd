/*
 * Lists a level exam's entries in a ListView: every row uses the shared level-row layout with its
 * answer column hidden, and section rows are indented 20 dp beyond the layout's own left padding.
 * Rows are recycled through a ViewHolder kept in the view's tag. The holder also remembers the
 * layout's original left padding, so the indent is always worked out from that base.
 */
package com.quasavo.mtestm.adapter.levelexam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ExamLevelOrSection;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The levels of a level exam, each followed by its sections, indented: title and question count.
 */
public class LEExamLevelSectionAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * setItems replaces this list with the caller's own list rather than copying its elements.
     */
    ArrayList<ExamLevelOrSection> mItems = new ArrayList<ExamLevelOrSection>();

    public LEExamLevelSectionAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<ExamLevelOrSection> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list passed to setItems counts as empty, so the list never asks for a position.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public ExamLevelOrSection getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.listitem_le_exam_level, parent, false);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.detailTV = (TextView) convertView.findViewById(R.id.value_detail);
            holder.answerTV = (TextView) convertView.findViewById(R.id.value_answer);
            // The answer column is hidden once, when the row is inflated, and a recycled row comes
            // back with it still gone.
            holder.answerTV.setVisibility(View.GONE);
            // This is the padding before any indent is applied. Re-indenting a recycled row
            // therefore starts from the base and never adds up: a section row reused for a level
            // drops back to the base padding instead of keeping its 20 dp.
            holder.paddingLeft = convertView.getPaddingLeft();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ExamLevelOrSection item = mItems.get(position);
        int indent = item.isSection ? Globals.dpToPx(20) : 0;
        convertView.setPadding(holder.paddingLeft + indent, convertView.getPaddingTop(),
                convertView.getPaddingRight(), convertView.getPaddingBottom());
        holder.titleTV.setText(item.title);
        // Locale.US keeps the count in ASCII digits whatever the device locale is.
        holder.detailTV.setText(String.format(Locale.US, mContext.getString(R.string.n_questions), item.questionsCount));
        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        TextView detailTV;
        TextView answerTV;
        int paddingLeft;
    }
}
