/*
 * Fills a list with one row per ranked exam taker, showing rank, name, a correct-answer
 * percentage, a time or rank label and an avatar. setItems copies the given users into the
 * adapter's own list and asks the list to redraw, and getView then reads each entry by position.
 * Rows are recycled through a ViewHolder kept as the row's tag, so every bind resets the text and
 * visibility of the reused views. Avatars load asynchronously through Universal Image Loader,
 * whose listener switches between a loading indicator and the avatar and falls back to a default
 * icon.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ExamRankUser;
import com.quasavo.mtestm.view.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

public class ExamRankUserAdapter extends BaseAdapter {
    MyCallBack myCallBack;
    ArrayList<ExamRankUser> mItems;
    private Context mContext;
    private LayoutInflater mInflater;

    public interface MyCallBack {
    }

    public ExamRankUserAdapter(Context context, MyCallBack callBack) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        myCallBack = callBack;
        mItems = new ArrayList<ExamRankUser>();
    }

    /**
     * Clears and refills the adapter's own list one element at a time, so later changes to the
     * caller's list do not reach the adapter; users must not be null, since its size is read
     * directly.
     */
    public void setItems(ArrayList<ExamRankUser> users) {
        mItems.clear();
        for (int i = 0; i < users.size(); i++) {
            mItems.add(users.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public ExamRankUser getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Child views are inflated and looked up only for a new row; a recycled row already
        // carries its ViewHolder as its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_exam_rank_user,
                    parent, false);
            holder.loadingView = convertView
                    .findViewById(R.id.loading_thumbnail);
            holder.thumbnailView = (CircleImageView) convertView
                    .findViewById(R.id.thumbnail);
            holder.mRanking = (TextView) convertView
                    .findViewById(R.id.tv_ranking);
            holder.mName = (TextView) convertView.findViewById(R.id.value_name);
            holder.mDetail = (TextView) convertView
                    .findViewById(R.id.value_detail);
            holder.mRankValue = (TextView) convertView
                    .findViewById(R.id.tv_rank_value);
            holder.mTopSeparator = convertView
                    .findViewById(R.id.layout_top_separator);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ExamRankUser item = getItem(position);

        boolean isTop = item.isTop;
        // Top entries leave the ranking column blank and show the separator, while other entries
        // show their rank, e.g. rank 4 shows "4". Both branches set both views because a recycled
        // row may have been bound to the other kind before.
        if (isTop) {
            holder.mRanking.setText("");
            holder.mTopSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.mRanking.setText(item.rank + "");
            holder.mTopSeparator.setVisibility(View.GONE);
        }
        holder.mName.setText(item.name);
        int wrongs = item.questions > 0 ? item.wrongs : 0;
        int corrects = item.questions > 0 ? item.corrects : 0;
        int questions = item.questions > 0 ? item.questions : 0;

        // The ratio stays 0 when questions is zero or negative, so there is no division by zero;
        // e.g. 7 corrects of 10 questions gives 0.7.
        float correctratio = 0;
        if (item.questions > 0) {
            correctratio = (float) item.corrects / (float) item.questions;
        }

        // goodTime is duration / 60 and hour is duration / 3600, both floored at 0. A duration of
        // 3900 gives 65 and 1, so min = (3900 - 3600) / 60 = 5 and the hours-and-minutes string is
        // used; 3600 gives min 0 and the hours-only string; 150 gives 2 with no hours and uses the
        // minutes string; anything under 60 leaves hourString empty.
        int goodTime = item.duration / 60 > 0 ? item.duration / 60 : 0;

        String hourString = "";
        long hour = item.duration / 60 / 60 > 0 ? item.duration / 60 / 60 : 0;
        long min = 0;
        if (goodTime > 0) {
            if (hour > 0) {
                min = (item.duration - hour * 3600) / 60;
                if (min > 0) {
                    hourString = String.format(Locale.US,
                            MTestMApplication.sContext
                                    .getString(R.string.rank_hours_mins),
                            hour, min);
                } else {
                    hourString = String.format(Locale.US,
                            MTestMApplication.sContext
                                    .getString(R.string.rank_hours), hour);
                }
            } else {
                hourString = String.format(Locale.US,
                        MTestMApplication.sContext
                                .getString(R.string.rank_mins), goodTime);
            }
        }

        holder.mRankValue.setText(hourString);
        // The percentage is the ratio times 100, e.g. 0.7 becomes 70.0, formatted with US digits
        // through the corrects_ratio resource.
        String subString = String.format(
                Locale.US,
                MTestMApplication.sContext.getString(R.string.corrects_ratio),
                correctratio * 100.0);
        // For top entries, the time text set just above is replaced by the rank_no string built
        // from the rank, so the time appears only on other rows; the detail line is shown in both
        // cases.
        if (item.isTop) {
            holder.mRankValue.setText(String
                    .format(Locale.US,
                            MTestMApplication.sContext
                                    .getString(R.string.rank_no),
                            item.rank));
            holder.mDetail.setText(subString);
            holder.mDetail.setVisibility(View.VISIBLE);
        } else {

            holder.mDetail.setVisibility(View.VISIBLE);
            holder.mDetail.setText(subString);
        }

        // Only entries flagged hasThumbnail get a URL from the contact manager; other entries
        // still pass through displayImage, with an empty URL.
        String thumbnailURL = "";
        if (item.hasThumbnail) {
            thumbnailURL = Globals.contactManager().getThumbnailURL(item.id);
        }
        // An anonymous class cannot take constructor arguments, so init stores this row's loading
        // view and avatar in fields and returns the listener itself for use inline.
        ImageLoader.getInstance().displayImage(thumbnailURL,
                holder.thumbnailView, new ImageLoadingListener() {

                    private View loadingView;
                    private CircleImageView thumbnailIV;

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                        loadingView.setVisibility(View.VISIBLE);
                        thumbnailIV.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1,
                                                FailReason arg2) {
                        // Failed and cancelled loads, and completed loads without a bitmap, show
                        // the default avatar; every outcome ends with the avatar visible and the
                        // loading view hidden.
                        thumbnailIV
                                .setImageResource(R.mipmap.icn_share_avatar_default);
                        thumbnailIV.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1,
                                                  Bitmap arg2) {
                        if (arg2 == null) {
                            thumbnailIV
                                    .setImageResource(R.mipmap.icn_share_avatar_default);
                        }
                        thumbnailIV.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {
                        thumbnailIV
                                .setImageResource(R.mipmap.icn_share_avatar_default);
                        thumbnailIV.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.INVISIBLE);
                    }

                    private ImageLoadingListener init(View loadingView,
                                                      CircleImageView thumbnailIV) {
                        this.loadingView = loadingView;
                        this.thumbnailIV = thumbnailIV;
                        return this;
                    }

                }.init(holder.loadingView, holder.thumbnailView));
        return convertView;
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById; each instance lives in
     * its row's tag.
     */
    public class ViewHolder {
        TextView mRanking;
        View loadingView;
        CircleImageView thumbnailView;
        TextView mName;
        TextView mDetail;
        TextView mRankValue;
        View mTopSeparator;
    }
}
