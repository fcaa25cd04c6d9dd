/*
 * Lists the user's groups in two sections: groups the user manages come first, followed by groups
 * the user has joined. setItems supplies the list together with the index where the joined section
 * begins, stored as beginCount. getView uses that index to pick the section header and the fields
 * each row shows. Each row also carries a badge with the group's unread homework and share counts
 * added together.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.view.BadgeView;

import java.util.ArrayList;

public class GroupMainAdapter extends BaseAdapter {

    private ArrayList<GroupMain> mGroupMain = new ArrayList<GroupMain>();
    boolean isMyGroup = true;
    boolean isAddedGroup = true;
    private LayoutInflater mInflater;
    int beginCount = 0;
    public Context context;

    public GroupMainAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static class ViewHolder {
        public TextView tvTitle;
        public TextView tvName;
        public TextView tvMaster;
        public TextView tvState;
        public TextView tvOrgName;
        public ImageView imgBadge;
        public BadgeView bg;
    }

    /**
     * Keeps a reference to the caller's list, not a copy. joinedCount is the number of managed
     * groups at the front; e.g. 3 means positions 0 to 2 are managed and position 3 starts the
     * joined section.
     */
    public void setItems(ArrayList<GroupMain> groups, int joinedCount) {
        beginCount = joinedCount;
        mGroupMain = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGroupMain.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupMain.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_group_main,
                    parent, false);
            holder.tvName = (TextView) convertView
                    .findViewById(R.id.tv_group_name);
            holder.tvMaster = (TextView) convertView
                    .findViewById(R.id.tv_master);
            holder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.my_group);
            holder.imgBadge = (ImageView) convertView
                    .findViewById(R.id.img_badge);
            // Creates one BadgeView per inflated row, attached to the badge image and reused on
            // later binds.
            holder.bg = new BadgeView(context, holder.imgBadge);
            holder.tvOrgName = (TextView) convertView
                    .findViewById(R.id.tv_org_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The joined-section check comes first, so with joinedCount 0, position 0 gets the joined
        // header and no managed header appears.
        if (position == beginCount) {
            holder.tvTitle.setText(MTestMApplication.sContext.getString(R.string.joined_groups));
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else if (position == 0) {
            holder.tvTitle.setText(MTestMApplication.sContext.getString(R.string.managed_groups));
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else {
            holder.tvTitle.setVisibility(View.GONE);
        }
        // Joined rows show the master name, the status and, when orgId is non-empty, the
        // organization name. Managed rows hide the status and organization and show a manager or
        // owner label chosen by isAdmin.
        if (position >= beginCount) {
            holder.tvMaster.setVisibility(View.VISIBLE);
            holder.tvState.setVisibility(View.VISIBLE);
            String orgId = mGroupMain.get(position).orgId;
            if(orgId != null && orgId.length() > 0){
                holder.tvOrgName.setVisibility(View.VISIBLE);
                holder.tvOrgName
                        .setText(mGroupMain.get(position).orgName
                        );
            } else {
                holder.tvOrgName.setVisibility(View.GONE);
            }
            holder.tvMaster.setText(mGroupMain.get(position).mMaster);
        } else {
            holder.tvMaster.setVisibility(View.VISIBLE);
            holder.tvState.setVisibility(View.GONE);
            holder.tvOrgName.setVisibility(View.GONE);
            if (mGroupMain.get(position).isAdmin) {
                holder.tvMaster
                        .setText(MTestMApplication.sContext.getString(R.string.group_manager));
            } else {
                holder.tvMaster.setText(MTestMApplication.sContext.getString(R.string.group_owner));
            }
        }
        holder.tvName.setText(mGroupMain.get(position).mGroupName);
        holder.tvState.setText(mGroupMain.get(position).mStatus);

        int count = mGroupMain.get(position).mUnreadHomeworkCount
                + mGroupMain.get(position).mUnreadShareCount;
        setBadge(holder.bg, count);

        return convertView;
    }

    /**
     * A count of 0 hides the badge. Other counts up to 99 show the number, e.g. 5 shows "5", and
     * anything above 99, e.g. 150, shows "..".
     */
    public void setBadge(BadgeView bg, int count) {
        if (count == 0) {
            bg.hide();
        } else {
            if (count > 99) {
                bg.setText("..");
            } else {
                bg.setText(count + "");
            }

            bg.setTextColor(Color.WHITE);
            bg.setTextSize(12);
            // 设置位置
            bg.setBadgePosition(BadgeView.POSITION_CENTER);
            // 显示
            bg.show();
        }

    }

    public interface MyCallBack {
        void setBadges(int position);
    }
}
