/*
 * Lists exam levels, showing each level's title and detail in a row layout that also has an answer
 * field, which is kept hidden. The list handed in by setItems is used as is and redrawn at once,
 * and getItem gives the level at a tapped position.
 */
package com.quasavo.mtestm.adapter.levelexam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ExamLevel;

import java.util.ArrayList;

/**
 * The levels of a level exam, to pick one for editing: title and pass rule.
 */
public class LEExamLevelAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Starts empty so the list can be drawn before any setItems call.
     */
    ArrayList<ExamLevel> mItems = new ArrayList<ExamLevel>();

    public LEExamLevelAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list itself; changes to it show after the next notifyDataSetChanged.
     */
    public void setItems(ArrayList<ExamLevel> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public ExamLevel getItem(int position) {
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
            // Hidden once when the row is inflated; nothing in this adapter shows it again, so
            // recycled rows keep it hidden.
            holder.answerTV.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ExamLevel level = mItems.get(position);
        // Title and detail are the only fields bound per row.
        holder.titleTV.setText(level.title);
        holder.detailTV.setText(level.detail);
        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        TextView detailTV;
        TextView answerTV;
    }
}
