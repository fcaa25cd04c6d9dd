/*
 * Binds a list of MTOBundle objects to swipeable rows. generateView inflates a row once for each
 * new view, and fillValues fills that row for a position with the logo, date, counts, privacy,
 * status and price. setItems sets the list and addItems grows it, and every method that changes
 * the list calls notifyDataSetChanged so the list redraws. Row taps and delete taps go back to the
 * host through PublishedBundleCallBack with the row position. The adapter never removes a row on
 * delete, so the host must call removeItem itself, and canDelete decides whether rows can be
 * swiped open.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTODataConverter;

import java.util.ArrayList;

public class PublishedBundleAdapter extends BaseSwipeAdapter {
    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Receives row clicks and delete requests and is called directly from the row listeners, so it
     * must be supplied before rows can be tapped.
     */
    PublishedBundleCallBack mCallBack;
    /**
     * When false, fillValues turns off swiping so the delete action cannot be revealed, and taps
     * on the swipe layout itself open the bundle.
     */
    boolean mCanDelete;
    /**
     * Null until setItems or addItems runs; getCount treats null as an empty list.
     */
    ArrayList<MTOBundle> mItems;

    public interface PublishedBundleCallBack {
        void onPublishedBundleClick(int index);
        void onPublishedBundleDelete(int index);
    }

    public PublishedBundleAdapter(Context context, boolean canDelete, PublishedBundleCallBack cb) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCallBack = cb;
        mContext  =  context;
        mCanDelete = canDelete;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the swipe library which child of each row is the SwipeLayout; generateView and
        // fillValues look it up by this same id, so the row layout must contain it.
        return R.id.swipe;
    }


    public void setItems(ArrayList<MTOBundle> items) {
        // Keeps the caller's list itself rather than a copy, so later changes the caller makes to
        // it show up at the next redraw.
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Appends in array order after the existing rows; a null array is ignored with no redraw,
     * while an empty array still redraws.
     */
    public void addItems(MTOBundle[] items){
        if(items == null) return;
        if(mItems == null)
            mItems= new ArrayList<MTOBundle>();

        for(int i = 0; i < items.length; i++){
            mItems.add(items[i]);
        }

        notifyDataSetChanged();
    }

    public void removeItem(int index){
        mItems.remove(index);
        notifyDataSetChanged();
    }


    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int pos) {
        return 0;
    }

    @Override
    public int getCount() {
        if(mItems == null) return 0;
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        // Returns the bundle's Id string rather than the bundle object.
        return mItems.get(position).Id();
    }


    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when rows are removed or the items are replaced.
        return position;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.listitem_published_bundle, null);
        SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
            }
        });
        return v;
    }

    @Override
    public void fillValues(final int position, final View convertView) {
        ImageView iv_logo = (ImageView)convertView.findViewById(R.id.iv_bundle_logo);
        TextView tv_created = (TextView) convertView.findViewById(R.id.tv_created);
        TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
        TextView tv_favorite_count = (TextView) convertView.findViewById(R.id.value_favorite_count);
        TextView tv_download_count = (TextView) convertView.findViewById(R.id.value_download_count);
        ImageView iv_private = (ImageView) convertView.findViewById(R.id.image_private);
        final Button btn_price = (Button) convertView.findViewById(R.id.button_price);
        TextView tv_reviewing = (TextView) convertView.findViewById(R.id.tv_reviewing);
        TextView tv_vip_free = (TextView) convertView.findViewById(R.id.tv_vip_free);

        MTOBundle bundle = mItems.get(position);

        ImageLoader imageLoader= ImageLoader.getInstance();
        imageLoader.displayImage(bundle.logoUrl(), iv_logo);

        tv_created.setText(MTODataConverter.localizedDateFrom(bundle.created()));

        tv_title.setText(bundle.title());
        tv_favorite_count.setText(MTODataConverter.localizedCount(bundle.favorited()));
        tv_download_count.setText(MTODataConverter.localizedCount(bundle.downloaded()));
        if(bundle.isPrivate()) {
            iv_private.setVisibility(View.VISIBLE);
        } else {
            iv_private.setVisibility(View.INVISIBLE);
        }

        // Cleared first because rows are recycled; without this, a bundle with no status text
        // would keep the label that this view last showed.
        tv_reviewing.setText("");
        // The reviewing text is written before the status check so that status 3 can overwrite it.
        // Outside editing, any non-zero status shows the suspended text, so status 3 on a bundle
        // that is not editing also shows suspended.
        if(bundle.isEditing()){
            tv_reviewing.setText(mContext.getString(R.string.reviewing));
            if(bundle.status() == 3) // status rejected
                tv_reviewing.setText(mContext.getString(R.string.bundle_status_rejected));
        }
        else if(bundle.status() != 0)  // status suspended
            tv_reviewing.setText(mContext.getString(R.string.status_suspended));

        btn_price.setText(bundle.priceTitle());

        //vip free exam
        if(bundle.priceTierId() > 0 && bundle.isVipFree()){
            tv_vip_free.setVisibility(View.VISIBLE);
        }
        else
            tv_vip_free.setVisibility(View.GONE);

        // Runs after the price and VIP-free settings above and can only hide them. Both stay
        // visible only when isMTestMCN is true and the current company id is null or empty; a
        // non-empty company id, or isMTestMCN being false, hides both.
        if(Globals.isMTestMCN()){
            String companyId = Globals.account().getCurrentCompanyId();
            if(companyId !=null && companyId.length() > 0) {
                btn_price.setVisibility(View.GONE);
                tv_vip_free.setVisibility(View.GONE);
            }
        } else {
            btn_price.setVisibility(View.GONE);
            tv_vip_free.setVisibility(View.GONE);
        }

        final SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(getSwipeLayoutResourceId(position));

        // Reports the delete with this row's position and then closes the swipe; the row stays in
        // the list until the host calls removeItem.
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallBack.onPublishedBundleDelete(position);
                swipeLayout.close();
            }
        });

        convertView.findViewById(R.id.layout_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallBack.onPublishedBundleClick(position);
            }
        });

        // With deleting off, swiping is disabled and a tap on the swipe layout opens the bundle,
        // the same as a tap on layout_publish.
        if(!mCanDelete) {
            swipeLayout.setSwipeEnabled(false);
            swipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallBack.onPublishedBundleClick(position);
                }
            });
        }
    }
}
