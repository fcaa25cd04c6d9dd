/*
 * Lists uploaded exams that are in the trash, each in a swipe row that reveals a recover button.
 * The swipe base class inflates a new row in generateView and binds it in fillValues. Recover and
 * row clicks go back to the host through TrashExamCallBack. The host is expected to call
 * removeItem or setItems afterwards. A lock icon marks private exams.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOUploadedExam;

import java.util.ArrayList;

public class TrashExamAdapter extends BaseSwipeAdapter {

    /**
     * Recover passes only the list position, so the host must look up the exam in its own list; a
     * row click passes the exam's serverId.
     */
    public interface TrashExamCallBack {
        public void onTrashExamRecover(int position);
        public void onTrashExamClick(String serverId);
    }
    TrashExamCallBack mCallBack;

    private LayoutInflater mInflater;
    private Context mContext;
    ArrayList<MTOUploadedExam> mItems;

    public TrashExamAdapter(Context context, TrashExamCallBack callBack) {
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

    public void setItems(ArrayList<MTOUploadedExam> items) {
        mItems = items;
        notifyDataSetChanged();
    }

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
     * Returns mtestmId, not the serverId that a row click passes to the host.
     */
    @Override
    public String getItem(int position) {
        return mItems.get(position).mtestmId();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        View view;
        view = LayoutInflater.from(mContext).inflate(R.layout.listitem_trash_exam, null);

        return view;
    }

    @Override
    public void fillValues(final int position, View convertView) {

        TextView createdTV = (TextView) convertView.findViewById(R.id.value_created);
        TextView titleTV = (TextView) convertView.findViewById(R.id.value_title);
        TextView favoriteCountTV = (TextView) convertView.findViewById(R.id.value_favorite_count);
        TextView downloadCountTV = (TextView) convertView.findViewById(R.id.value_download_count);
        ImageView lock = (ImageView) convertView.findViewById(R.id.image_private);

        createdTV.setText(MTODataConverter.localizedDateFrom(mItems.get(position).created()));
        titleTV.setText(mItems.get(position).title());
        favoriteCountTV.setText(MTODataConverter.localizedCount(mItems.get(position).favorited()));
        downloadCountTV.setText(MTODataConverter.localizedCount(mItems.get(position).downloaded()));

        // INVISIBLE rather than GONE keeps the lock's space, so the layout of public and private
        // rows stays the same.
        if (mItems.get(position).isPrivate()) {
            lock.setVisibility(View.VISIBLE);
        } else {
            lock.setVisibility(View.INVISIBLE);
        }


        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        convertView.findViewById(R.id.recover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe is closed after the host is told, so the recover button is hidden
                // again on that row.
                mCallBack.onTrashExamRecover(position);
                swipeLayout.close();
            }
        });
        convertView.findViewById(R.id.layout_trash_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item when the row is clicked, not when it is bound, so the id comes
                // from whatever is at this position at that moment.
                mCallBack.onTrashExamClick(mItems.get(position).serverId());
            }
        });
    }
}
