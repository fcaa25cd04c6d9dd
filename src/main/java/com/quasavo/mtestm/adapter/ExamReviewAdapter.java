/*
 * Shows exam reviews, each with its author, date, rating, exam title and version, review text, an
 * optional reply and optional region labels. Data enters through setItems (replace), addItems
 * (append) or updateItem (patch a reply in place), and each change ends with notifyDataSetChanged
 * so the list redraws. getView binds a recycled row for each position through a ViewHolder kept in
 * the row's tag. A complain icon forwards its row position to the ExamReviewAdapterCallBack given
 * at construction.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.ExamReview;

import java.util.ArrayList;
import java.util.Locale;

public class ExamReviewAdapter extends BaseAdapter {

    private ArrayList<ExamReview> mItems = new ArrayList<ExamReview>();
    private ExamReviewAdapterCallBack mCallback;

    private LayoutInflater mInflater;

    public ExamReviewAdapter(Context context, ExamReviewAdapterCallBack callback){
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallback = callback;
    }

    /**
     * Builds a fresh list and copies the entries into it; a null argument leaves the adapter empty
     * instead of failing.
     */
    public void setItems(ArrayList<ExamReview> items){
        mItems = new ArrayList<ExamReview>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                mItems.add(items.get(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends in array order after the existing entries; a null array changes nothing and triggers
     * no redraw.
     */
    public void addItems(ExamReview[] items){
        if (items == null) {
            return;
        }
        if (mItems == null) {
            mItems = new ArrayList<ExamReview>();
        }
        for (int i=0; i<items.length; i++) {
            mItems.add(items[i]);
        }
        notifyDataSetChanged();
    }

    /**
     * Entries match on both serverId and userId, which must be non-null on the argument because
     * equals is called on them; each match gets the new reply and reply date. The list redraws
     * only if at least one entry matched.
     */
    public void updateItem(ExamReview review){
        boolean needRefresh = false;
        for (ExamReview r: mItems) {
            if (review.serverId().equals(r.serverId())
                    && review.userId().equals(r.userId())) {
                r.setReply(review.reply());
                r.setReplyModified(review.replyModified());
                needRefresh = true;
            }
        }
        if (needRefresh) {
            notifyDataSetChanged();
        }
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
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ExamReview getItem(int position) {
        // Positions past the end return null instead of throwing; a negative position still throws
        // from ArrayList.get.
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
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.listitem_exam_review, parent, false);
            holder.userView = (TextView) convertView.findViewById(R.id.value_username);
            holder.modifiedView = (TextView) convertView.findViewById(R.id.value_modified);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.value_rating);
            holder.versionView = (TextView) convertView.findViewById(R.id.value_version);
            holder.reviewView = (TextView) convertView.findViewById(R.id.value_review);
            holder.replyModifiedView = (TextView) convertView.findViewById(R.id.value_reply_modified);
            holder.replyView = (TextView) convertView.findViewById(R.id.value_reply);
            holder.replyLayout = convertView.findViewById(R.id.layout_reply);
            holder.ipRegionView = (TextView) convertView.findViewById(R.id.value_ip_region);
            holder.replyIPRegionView = (TextView) convertView.findViewById(R.id.value_reply_ip_region);
            holder.complainView = (ImageView) convertView.findViewById(R.id.iv_complain);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.userView.setText(mItems.get(position).userName());
        holder.modifiedView.setText(MTODataConverter.localizedDateFrom(mItems.get(position).modified()));
        holder.ratingBar.setRating(mItems.get(position).rating());

        String title = mItems.get(position).examTitle();
        String version = mItems.get(position).version();
        // The label joins title and version, e.g. title Algebra with version 2 gives "Algebra V2";
        // a null or empty title shows the version alone.
        if (title == null || title.length() == 0) {
            holder.versionView.setText(version);
        } else {
            holder.versionView.setText(String.format("%s V%s", title, version));
        }
        holder.reviewView.setText(mItems.get(position).review());
        // The reply block is hidden when there is no reply text. Visibility is set in both
        // branches because a recycled row keeps its previous state.
        if(TextUtils.isEmpty(mItems.get(position).reply())){
            holder.replyView.setVisibility(View.GONE);
            holder.replyLayout.setVisibility(View.GONE);
        }else{
            holder.replyView.setVisibility(View.VISIBLE);
            holder.replyLayout.setVisibility(View.VISIBLE);
            holder.replyView.setText(mItems.get(position).reply());
            holder.replyModifiedView.setText(MTODataConverter.localizedDateFrom(mItems.get(position).replyModified()));
        }
        // Each region label is shown only when its value is non-empty, formatted through the
        // from_region_s string.
        if (TextUtils.isEmpty(mItems.get(position).ipRegion())) {
            holder.ipRegionView.setVisibility(View.GONE);
        } else {
            holder.ipRegionView.setVisibility(View.VISIBLE);
            holder.ipRegionView.setText(String.format(Locale.US,
                    MTestMApplication.sContext.getString(R.string.from_region_s),
                    mItems.get(position).ipRegion()));
        }
        if (TextUtils.isEmpty(mItems.get(position).replyIPRegion())) {
            holder.replyIPRegionView.setVisibility(View.GONE);
        } else {
            holder.replyIPRegionView.setVisibility(View.VISIBLE);
            holder.replyIPRegionView.setText(String.format(Locale.US,
                    MTestMApplication.sContext.getString(R.string.from_region_s),
                    mItems.get(position).replyIPRegion()));
        }

        // The complain icon appears only when Globals.isMTestMCN() holds and the signed-in
        // account's userId differs from the review author's, compared with compareTo.
        if (Globals.isMTestMCN() && Globals.account().userId().compareTo(mItems.get(position).userId()) != 0) {
            holder.complainView.setVisibility(View.VISIBLE);
        } else {
            holder.complainView.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so a recycled row reports its current position
        // to the callback.
        holder.complainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onClickComplain(position);
            }
        });
        return convertView;
    }

    /**
     * Holds the row's child views, which are found once when the row is inflated.
     */
    public static class ViewHolder {
        public TextView userView;
        public TextView modifiedView;
        public RatingBar ratingBar;
        public TextView versionView;
        public TextView reviewView;
        public TextView replyModifiedView;
        public TextView replyView;
        public View replyLayout;
        public TextView ipRegionView;
        public TextView replyIPRegionView;
        public ImageView complainView;

    }

    /**
     * Implemented by the host to act on the complain icon for the given row position.
     */
    public static interface ExamReviewAdapterCallBack{
        void onClickComplain(int position);
    }
}
