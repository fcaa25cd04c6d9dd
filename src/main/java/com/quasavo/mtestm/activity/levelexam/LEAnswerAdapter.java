/*
 * Binds rows of a level-exam answer list from a list of string-keyed maps. Each row shows pass or
 * fail text and colour, a one-based level number and a date, plus either a dot or a delete icon
 * depending on the shared edit flag. Tapping the delete icon passes the row's "id" entry to the
 * callback given at construction; the adapter itself never removes the row. Row views are recycled
 * through a ViewHolder kept as the view tag.
 */
package com.quasavo.mtestm.activity.levelexam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LEAnswerAdapter extends BaseAdapter {
    private Context                 context;
    /**
     * Each map must hold "success" and "level_no" as Integer and "id" as String, while "date" can
     * be any object. getView casts these without checks, so a missing Integer fails on unboxing
     * and a wrongly typed value throws ClassCastException.
     */
    ArrayList<HashMap<String, Object>> mItems;
    /**
     * Static, so setEditing() switches every adapter instance at once, and each new adapter resets it
     * to false.
     */
    private static boolean          isEdit;

    /**
     * Called from delete-icon clicks and never null-checked.
     */
    LEAnswerAdapterCallBack         mCallBack;

    public interface LEAnswerAdapterCallBack {
        void deleteLEAnswer(String id);
    }

    public LEAnswerAdapter(ArrayList<HashMap<String, Object>> items, Context c, LEAnswerAdapterCallBack callback) {
        context = c;
        mItems = items;
        mCallBack = callback;
        isEdit = false;
    }

    public static void setEditing(boolean editing) {
        isEdit = editing;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the list changes.
        return position;
    }

    class ViewHolder {
        TextView mTVDate;
        TextView mTVSuccess;
        TextView mTVLevelTitle;
        ImageView mIVDot;
        ImageView mIVDelete;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_le_answer, null);
            holder = new ViewHolder();

            holder.mTVDate = (TextView) convertView.findViewById(R.id.value_date);
            holder.mTVSuccess = (TextView) convertView.findViewById(R.id.button_success);
            holder.mTVLevelTitle = (TextView) convertView.findViewById(R.id.value_level);
            holder.mIVDot = (ImageView) convertView.findViewById(R.id.image_dot);
            holder.mIVDelete = (ImageView) convertView.findViewById(R.id.imageview_delete);
            
            // Keeping the holder as the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int success = (Integer)mItems.get(position).get("success");
        // Only the value 1 counts as passed; 0 or any other number shows the not-passed text in
        // red.
        if (success == 1) {
            holder.mTVSuccess.setText(MTestMApplication.sContext.getString(R.string.passed_exam_level));
            holder.mTVSuccess.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.green_light, R.color.green_light));
        } else {
            holder.mTVSuccess.setText(MTestMApplication.sContext.getString(R.string.unpassed_exam_level));
            holder.mTVSuccess.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.light_red, R.color.light_red));
        }

        // level_no is zero-based, so a stored 0 is shown as level 1.
        int levelNo = (Integer)mItems.get(position).get("level_no");
        holder.mTVLevelTitle.setText(String.format(MTestMApplication.sContext.getString(R.string.level_no), (levelNo + 1)));

        holder.mTVDate.setText(mItems.get(position).get("date")+"");

        // The listener is replaced on every bind because the view may be recycled. It reads the id
        // at click time, so it takes whatever item then sits at the captured position.
        holder.mIVDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String id = (String) mItems.get(position).get("id");
                mCallBack.deleteLEAnswer(id);
            }
        });

        // Visibility is set on every bind so recycled rows follow the current flag. A call to
        // setEditing() only shows once rows are bound again.
        if (isEdit) {
            holder.mIVDot.setVisibility(View.GONE);
            holder.mIVDelete.setVisibility(View.VISIBLE);
        } else {
            holder.mIVDot.setVisibility(View.VISIBLE);
            holder.mIVDelete.setVisibility(View.GONE);
        }

        return convertView;
    }
}
