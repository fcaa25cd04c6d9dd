/*
 * Shows a list of shared exams where each row can be swiped open to reveal a delete button. Each
 * item is a map of string values, read under the keys "id", "created", "title", "author",
 * "favorited", "downloaded" and "message". The swipe base class calls generateView to inflate a
 * row and fillValues to bind it. A tap on the delete button or on the row goes back to the host
 * through ShareHomeworkHistoryCallBack. The host then calls removeItem, or setItems again, to
 * update the list.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.quasavo.mtestm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareExamHistoryAdapter extends BaseSwipeAdapter {

    /**
     * Delete passes both the list position and the item's "id", so the host can remove the row and
     * the item held elsewhere; a row click passes only the "id".
     */
    public interface ShareHomeworkHistoryCallBack {
        public void onSentExamDelete(int position,String serverId);
        public void onSentExamClick(String serverId);
    }
    ShareHomeworkHistoryCallBack mCallBack;

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Null until setItems or addItems supplies a list; getCount reports 0 while it is null.
     */
    ArrayList<HashMap<String, Object>> mItems;

    public ShareExamHistoryAdapter(Context context, ShareHomeworkHistoryCallBack callBack) {
        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = callBack;
        mContext = context;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to it show up
     * at the next notifyDataSetChanged.
     */
    public void setItems(ArrayList<HashMap<String, Object>> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * A null argument changes nothing; otherwise the items are appended in order, and a list is
     * created first if none exists.
     */
    public void addItems(ArrayList<HashMap<String, Object>> items) {
        if (items == null) return;
        if (mItems == null) {
            mItems = new ArrayList<HashMap<String, Object>>();
        }
        for (int i = 0; i < items.size(); i++) {
            mItems.add(items.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * The list must already exist and position must be in range, or ArrayList.remove throws.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    /**
     * Returns the item's "id" value; a value that is not a String makes the cast throw
     * ClassCastException.
     */
    @Override
    public String getItem(int position) {
        return (String) mItems.get(position).get("id");
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row each time it is called; views are not reused here, so all binding happens
     * in fillValues.
     */
    @Override
    public View generateView(final int position, ViewGroup parent) {
        View view;
        view = LayoutInflater.from(mContext).inflate(R.layout.listitem_share_exam_history, null);

        return view;
    }

    /**
     * Every value is cast to String, so numeric counts must already be stored as text. Each call
     * replaces the listeners, so every listener refers to the position of the latest bind.
     */
    @Override
    public void fillValues(final int position, View convertView) {

        TextView createdTV = (TextView) convertView.findViewById(R.id.value_created);
        TextView titleTV = (TextView) convertView.findViewById(R.id.value_title);
        TextView authorTV = (TextView) convertView.findViewById(R.id.value_author);
        TextView favoriteCountTV = (TextView) convertView.findViewById(R.id.value_favorite_count);
        TextView downloadCountTV = (TextView) convertView.findViewById(R.id.value_download_count);
        TextView messageTV = (TextView) convertView.findViewById(R.id.value_message);

        createdTV.setText((String) mItems.get(position).get("created"));
        titleTV.setText((String) mItems.get(position).get("title"));
        authorTV.setText((String) mItems.get(position).get("author"));
        favoriteCountTV.setText((String) mItems.get(position).get("favorited"));
        downloadCountTV.setText(String.valueOf((String) mItems.get(position).get("downloaded")));
        if (!String.valueOf((String) mItems.get(position).get("message")).equals("")) {
            messageTV.setText(String.valueOf((String) mItems.get(position).get("message")));
            // a recycled row may have hidden the message view
            messageTV.setVisibility(View.VISIBLE);
        } else
            messageTV.setVisibility(View.GONE);

        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        // Closes the swipe after notifying the host, so the row does not stay open showing the
        // delete button.
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onSentExamDelete(position,(String) mItems.get(position).get("id"));
                swipeLayout.close();
            }
        });
        convertView.findViewById(R.id.layout_sent_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onSentExamClick((String) mItems.get(position).get("id"));
            }
        });
    }
}
