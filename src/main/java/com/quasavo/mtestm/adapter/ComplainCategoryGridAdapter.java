/*
 * Shows category names in a RecyclerView and highlights the one whose index the callback reports
 * as selected. A tapped row's position goes back to the callback. The adapter holds no selection
 * of its own and never refreshes itself after a click, so colors change only when rows are bound
 * again.
 */
package com.quasavo.mtestm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;

import java.util.ArrayList;

public class ComplainCategoryGridAdapter extends RecyclerView.Adapter<ComplainCategoryGridAdapter.Holder> {
    public ComplainCategoryGridAdapter(ArrayList<String> categories, ComplainCategoryGridAdapterCallBack callbackExam) {
        mCategories = categories;
        mCallback = callbackExam;
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_complain_category, parent, false);
        return new Holder(view);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        bindGridItem(holder, position);
    }

    /**
     * Both the text color and the click listener are set on every bind, so a reused row never
     * keeps the color or position of the row it showed before.
     */
    private void bindGridItem(Holder holder, final int position) {

        View gridItem = holder.itemView;

        TextView titleTv = gridItem.findViewById(R.id.title);
        titleTv.setText(mCategories.get(position));

        if (position == mCallback.getSelectedCategoryIndex())
        {
            titleTv.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.yellow, R.color.yellow));
        }
        else
        {
            titleTv.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
        }

        gridItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Passes the position captured at bind time, which is the index into the category
                // list.
                mCallback.onClickCategory(position);
            }
        });
    }

    @Override public int getItemCount() {
        return mCategories.size();
    }

    /**
     * A single view type, so every row uses the same layout.
     */
    @Override public int getItemViewType(int position) {
        return 0;
    }

    public interface ComplainCategoryGridAdapterCallBack {
        void onClickCategory(int category);
        int getSelectedCategoryIndex();
    }

    private ArrayList<String> mCategories;
    private ComplainCategoryGridAdapterCallBack mCallback;

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
