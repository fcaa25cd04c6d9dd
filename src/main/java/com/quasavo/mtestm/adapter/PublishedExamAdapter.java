/*
 * Shows MTOUploadedExam items in swipeable rows. generateView inflates a row containing a
 * SwipeLayout once, and fillValues fills in the date, title, favorite and download counts and the
 * private marker. setItems keeps the caller's list and addItems appends to it, each followed by
 * notifyDataSetChanged. Taps pass the exam's serverId to PublishedExamCallBack, while delete
 * passes the row position, so the host finds the exam by position and then calls removeItem
 * itself.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOUploadedExam;

import java.util.ArrayList;

public class PublishedExamAdapter extends BaseSwipeAdapter {
    private Context mContext;

    private LayoutInflater mInflater;

    PublishedExamCallBack mCallBack;
    boolean mCanDelete;
    ArrayList<MTOUploadedExam> mItems;

    /**
     * Click reports an id string and delete reports a position, so the two methods identify the
     * exam in different ways.
     */
    public interface PublishedExamCallBack {
        void onPublishedExamClick(String id);
        void onPublishedExamDelete(int pos);
    }

    public PublishedExamAdapter(Context context, boolean canDelete, PublishedExamCallBack cb) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCallBack = cb;
        mContext  =  context;
        mCanDelete = canDelete;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same swipe child id is used in both generateView and fillValues, so the row layout
        // must contain a SwipeLayout with this id.
        return R.id.swipe;
    }


    public void setItems(ArrayList<MTOUploadedExam> items) {
        // Stores the passed list itself; passing null makes getCount return 0.
        mItems = items;
        notifyDataSetChanged();
    }

    public void addItems(MTOUploadedExam[] items){
        // Null arrays are ignored; otherwise items are appended in order, and the list is created
        // first if setItems never ran.
        if(items == null) return;
        if(mItems == null)
            mItems= new ArrayList<MTOUploadedExam>();

        for(int i = 0; i < items.length; i++){
            mItems.add(items[i]);
        }

        notifyDataSetChanged();
    }

    public void removeItem(int position){
        mItems.remove(position);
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
        // Returns the mtestmId string, which is a different value from the serverId passed to the
        // click callback.
        return mItems.get(position).mtestmId();
    }


    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when rows above it are removed.
        return position;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.listitem_published_exam, null);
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
        TextView tv_created = (TextView) convertView.findViewById(R.id.value_created);
        TextView tv_title = (TextView) convertView.findViewById(R.id.value_title);
        TextView tv_favorite_count = (TextView) convertView.findViewById(R.id.value_favorite_count);
        TextView tv_download_count = (TextView) convertView.findViewById(R.id.value_download_count);
        ImageView iv_private = (ImageView) convertView.findViewById(R.id.image_private);


        tv_created.setText(MTODataConverter.localizedDateFrom(mItems.get(position).created()));

        tv_title.setText(mItems.get(position).title());
        tv_favorite_count.setText(MTODataConverter.localizedCount(mItems.get(position).favorited()));
        tv_download_count.setText(MTODataConverter.localizedCount(mItems.get(position).downloaded()));
        // INVISIBLE rather than GONE keeps the icon's space, so public and private rows lay out
        // alike.
        if(mItems.get(position).isPrivate()) {
            iv_private.setVisibility(View.VISIBLE);
        } else {
            iv_private.setVisibility(View.INVISIBLE);
        }

        final SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(getSwipeLayoutResourceId(position));

        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the position captured when this row was bound, and closes the swipe after
                // the host is told.
                mCallBack.onPublishedExamDelete(position);
                swipeLayout.close();
            }
        });

        convertView.findViewById(R.id.layout_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The serverId is read when the tap happens, from whatever exam sits at that
                // position in mItems at that time.
                mCallBack.onPublishedExamClick(mItems.get(position).serverId());
            }
        });

        // Without delete rights, swiping is disabled and taps on the swipe layout open the exam as
        // well.
        if(!mCanDelete) {
            swipeLayout.setSwipeEnabled(false);
            swipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallBack.onPublishedExamClick(mItems.get(position).serverId());
                }
            });
        }
    }
}
