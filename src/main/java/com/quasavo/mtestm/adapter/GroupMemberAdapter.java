/*
 * Lists group members in swipeable rows built on the AndroidSwipeLayout library, whose
 * BaseSwipeAdapter calls generateView to create a row and fillValues to bind it. Each row shows
 * the member's avatar, name and verification message, plus a status that appears as either a label
 * or an agree button; swiping reveals a delete control. Row taps, agree and delete pass the row
 * position to the MyCallBack given at construction. After acting, the host can call removeItem or
 * updateItemStatus, which change the list and redraw it.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.CircleImageView;

import java.util.ArrayList;

public class GroupMemberAdapter extends BaseSwipeAdapter {

    /**
     * Public and replaced wholesale by setItems, which may set it to null; getCount and getItem
     * handle null, but removeItem, updateItemStatus and fillValues do not.
     */
    public ArrayList<GroupMember> mList = new ArrayList<GroupMember>();
    private LayoutInflater mInflater;
    private Context mContext;
    MyCallBack myCallBack;

    /**
     * Implemented by the host; each method receives the adapter position of the row that was acted
     * on.
     */
    public interface MyCallBack {
        void showMoreInformation(int position);

        void agreeJoining(int position);

        void deleteMember(int position);
    }

    public GroupMemberAdapter(Context context, MyCallBack callBack) {
        myCallBack = callBack;
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the caller's list itself, so later changes to it show after the next redraw.
     */
    public void setItems(ArrayList<GroupMember> list) {
        mList = list;
        notifyDataSetChanged();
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
        if (mList == null) {
            return 0;
        }
        return mList.size();
    }

    @Override
    public GroupMember getItem(int position) {
        if (mList == null) {
            return null;
        }
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes by index and then redraws; the position must be valid for the current list.
     */
    public void removeItem(int position) {
        mList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Changes the status on the stored member in place, so the next fillValues shows the new label
     * or button.
     */
    public void updateItemStatus(int position, int status) {
        mList.get(position).status = status;
        notifyDataSetChanged();
    }

    /**
     * Every row uses the same id, which the library uses to find each row's SwipeLayout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        // Inflates the row without a parent; the open listener added below does nothing.
        View v = LayoutInflater.from(mContext).inflate(
                R.layout.listitem_group_member, null);
        SwipeLayout swipeLayout = (SwipeLayout) v
                .findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {

            }
        });
        return v;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        final View loadingView = convertView
                .findViewById(R.id.loading_thumbnail);
        final CircleImageView thumbnailIV = (CircleImageView) convertView
                .findViewById(R.id.thumbnail);
        TextView tvName = (TextView) convertView.findViewById(R.id.value_name);
        TextView value_verification_message = (TextView) convertView
                .findViewById(R.id.value_verification_message);
        Button btnAgree = (Button) convertView.findViewById(R.id.btn_agree);
        TextView tvState = (TextView) convertView.findViewById(R.id.tv_status);
        tvName.setText(mList.get(position).name);
        value_verification_message
                .setText(mList.get(position).verificationMessage);

        LinearLayout layoutMain = (LinearLayout) convertView.findViewById(R.id.layout_main);
        // Listeners are set on every bind, so a recycled row reports its current position.
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myCallBack.showMoreInformation(position);
            }
        });
        int status = mList.get(position).status;
        String thumbnailURL = "";

        // Only members flagged hasThumbnail get a URL; other members still go through
        // displayImage, with an empty URL. The listener captures this row's loading view and
        // avatar as final locals.
        if (mList.get(position).hasThumbnail) {
            thumbnailURL = Globals.contactManager().getThumbnailURL(
                    mList.get(position).id);
        }
        ImageLoader.getInstance().displayImage(thumbnailURL, thumbnailIV,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                        loadingView.setVisibility(View.VISIBLE);
                        thumbnailIV.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1,
                                                FailReason arg2) {
                        // Failure, cancellation and a completed load without a bitmap all fall
                        // back to the default avatar; every outcome shows the avatar and hides the
                        // loading view.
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
                });
        // Status 0 and 2 show a text label: manager for admins, otherwise joined or agreed. Status
        // 1 shows the agree button instead. Any other value leaves the label and button as the
        // recycled row had them.
        if (status == 0) {
            tvState.setVisibility(View.VISIBLE);
            btnAgree.setVisibility(View.GONE);
            if (mList.get(position).isAdmin) {
                tvState.setText(MTestMApplication.sContext.getString(R.string.group_manager));
            } else {
                tvState.setText(MTestMApplication.sContext.getString(R.string.joined));
            }
        } else if (status == 1) {
            tvState.setVisibility(View.GONE);
            btnAgree.setVisibility(View.VISIBLE);
            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myCallBack.agreeJoining(position);
                }
            });
        } else if (status == 2) {
            tvState.setVisibility(View.VISIBLE);
            btnAgree.setVisibility(View.GONE);
            if (mList.get(position).isAdmin) {
                tvState.setText(MTestMApplication.sContext.getString(R.string.group_manager));
            } else {
                tvState.setText(MTestMApplication.sContext.getString(R.string.agreed));
            }
        }
        // verificationMessage must be non-null, because equals is called on it; an empty message
        // hides its line.
        if (mList.get(position).verificationMessage.equals("")) {
            value_verification_message.setVisibility(View.GONE);
        } else {
            value_verification_message.setVisibility(View.VISIBLE);
        }
        final SwipeLayout swipeLayout = (SwipeLayout) convertView
                .findViewById(getSwipeLayoutResourceId(position));

        // Delete reports the position first and then closes the swipe layout, so the row slides
        // shut.
        convertView.findViewById(R.id.delete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myCallBack.deleteMember(position);
                        swipeLayout.close();
                    }
                });
    }

}
