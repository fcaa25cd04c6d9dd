/*
 * Shows multi-exam entries as swipeable rows, each with a title, a total question count and a
 * chosen question count, plus a delete action revealed by swiping. The swipe base class calls
 * generateView to build a row and fillValues to bind it to a position. Taps on the row body and on
 * delete go to the callback as a row index, and the adapter does nothing else with them. setItems
 * replaces the list, addItems appends to it and removeItem shrinks it, and each one refreshes the
 * view.
 */
package com.quasavo.mtestm.adapter.multiexams;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.MultiExamItemModel;

import java.util.ArrayList;
import java.util.Locale;

public class MultiExamAdapter extends BaseSwipeAdapter {
    /**
     * Holds the list given to setItems itself, not a copy, so removeItem and addItems change the
     * caller's list too. It stays null until setItems or addItems provides one.
     */
    ArrayList<MultiExamItemModel> mItems;
    MultiExamAdapterCallBack mCallBack;
    private LayoutInflater mInflater;
    private Context mContext;

    public interface MultiExamAdapterCallBack {
        void onMultiExamClick(int position);
        void onMultiExamDelete(int position);
    }

    public MultiExamAdapter(Context context, MultiExamAdapterCallBack callBack) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = callBack;
        mContext = context;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row uses the same swipe view id, so the position argument is ignored.
        return R.id.swipe;
    }

    public void setItems(ArrayList<MultiExamItemModel> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Appends in array order after the existing items and creates the list on first use. A null
     * array changes nothing and triggers no refresh.
     */
    public void addItems(MultiExamItemModel[] items) {
        if (items == null) {
            return;
        }
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        for (int i = 0; i < items.length; i++) {
            mItems.add(items[i]);
        }
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before any items are set, the list shows as empty instead of failing.
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public MultiExamItemModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so an item's id changes when an item before it is removed.
        return position;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        // Inflated with no parent, so the row layout's root layout params are not applied at
        // inflate time.
        View v = LayoutInflater.from(mContext).inflate(R.layout.listitem_multiexam, null);
        SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
            }
        });
        return v;
    }

    /**
     * Runs every time a row is shown, possibly on a reused view, so every label and both listeners
     * are reset here. The listeners capture this call's position, so a recycled row reports the
     * index it now shows.
     */
    @Override
    public void fillValues(final int position, final View convertView)
    {
        TextView countLabel = (TextView)convertView.findViewById(R.id.count_label);
        TextView titleLabel = (TextView)convertView.findViewById(R.id.title_label);
        TextView selectedCountLabel = (TextView)convertView.findViewById(R.id.selected_count_label);

        titleLabel.setText(mItems.get(position).title());
        // Locale.US keeps the digits ASCII whatever the device locale. Each format string takes
        // one numeric argument.
        countLabel.setText(String.format(Locale.US, mContext.getString(R.string.total_questions_n), mItems.get(position).questionsCount()));
        int selectedCount = mItems.get(position).chosenCount();
        selectedCountLabel.setText(String.format(Locale.US, mContext.getString(R.string.selected_questions), selectedCount));

        final SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(getSwipeLayoutResourceId(position));

        // Delete
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter removes nothing itself; the list changes only through removeItem or
                // setItems. The swipe row is closed after the callback returns.
                mCallBack.onMultiExamDelete(position);
                swipeLayout.close();
            }
        });

        // Click
        convertView.findViewById(R.id.layout_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onMultiExamClick(position);
            }
        });
    }

    /**
     * A single row type lets any recycled row view be reused for any position.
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
