/*
 * Lists GroupMember rows with an avatar loaded through Universal Image Loader. setItems swaps in
 * the caller's list and refreshes it. getView binds the text fields and asks ImageLoader to fill
 * the avatar, showing a loading view until the load ends one way or another.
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
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Group members with their homework: avatar, name, number of homework handed in and total score.
 */
public class MemberExamAnswerAdapter extends BaseAdapter {

    /**
     * Declares no methods; the instance is only stored.
     */
    public interface MyCallBack {
    }

    public class ViewHolder {
        View loadingView;
        CircleImageView thumbnailView;
        TextView nameView;
        TextView handedInView;
        TextView scoreView;
    }

    private LayoutInflater mInflater;
    MyCallBack mCallBack;
    ArrayList<GroupMember> mItems = new ArrayList<GroupMember>();

    public MemberExamAnswerAdapter(Context context, MyCallBack callBack) {
        mCallBack = callBack;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list itself, not a copy; null is allowed and shows no rows.
     */
    public void setItems(ArrayList<GroupMember> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Returns GroupMember rather than Object, narrowing BaseAdapter's signature so callers need no
     * cast.
     */
    @Override
    public GroupMember getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.listitem_member_exam_answer, parent, false);
            holder.loadingView = convertView.findViewById(R.id.loading_thumbnail);
            holder.thumbnailView = (CircleImageView) convertView.findViewById(R.id.thumbnail);
            holder.nameView = (TextView) convertView.findViewById(R.id.value_name);
            holder.handedInView = (TextView) convertView.findViewById(R.id.value_handed_in);
            holder.scoreView = (TextView) convertView.findViewById(R.id.value_score);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupMember member = mItems.get(position);

        // The thumbnail URL is looked up only for members that have one.
        String url = "";
        if (member.hasThumbnail) {
            url = Globals.contactManager().getThumbnailURL(member.id);
        }
        // Copied to final locals so the anonymous listener can reach this row's views.
        final View loadingView = holder.loadingView;
        final CircleImageView thumbnailIV = holder.thumbnailView;
        ImageLoader.getInstance().displayImage(url, thumbnailIV, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                // While a load runs, the loading view shows and the avatar is hidden.
                loadingView.setVisibility(View.VISIBLE);
                thumbnailIV.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failed load is handled as a finished load with no bitmap, so the default
                // avatar is shown.
                onLoadingComplete(s, view, null);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Without a bitmap, the default avatar is set here.
                if (bitmap == null) {
                    thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                }
                thumbnailIV.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // A cancelled load also ends with the default avatar shown and the loading view
                // hidden.
                onLoadingComplete(s, view, null);
            }
        });

        holder.nameView.setText(member.name);
        // Locale.US keeps the count in ASCII digits.
        holder.handedInView.setText(String.format(Locale.US, "%d", member.handedInCount));
        // The total score shows two decimals, so 87.5 shows as "87.50"; Locale.US keeps a dot as
        // the separator.
        holder.scoreView.setText(String.format(Locale.US, "%.2f", member.totalScore));
        return convertView;
    }
}
