/*
 * Lists exam bundles in swipeable rows with a logo, date, author, counts and a price label, and
 * swiping reveals a delete action when deletion is allowed. setItems and addItems fill the
 * adapter's own list. generateView inflates a row, and fillValues binds a bundle to it and wires
 * its delete and open clicks to the callback by row index. The adapter never removes a row on
 * delete; the list changes only through setItems, addItems and removeItem.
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
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.ExamBundle;

import java.util.ArrayList;

public class DownloadedBundleAdapter extends BaseSwipeAdapter {
	
	public interface DownloadedBundleCallBack {
	    void onDownloadedBundleDelete(int index);
	    void onDownloadedBundleClick(int index);
    }
	
	private LayoutInflater mInflater;
	private Context mContext;
	ArrayList<ExamBundle> mItems;
	DownloadedBundleCallBack mCallBack;
	boolean mCanDelete;
	
	public DownloadedBundleAdapter(Context context, boolean canDelete, DownloadedBundleCallBack callBack) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallBack = callBack;
		mContext = context;
		mCanDelete = canDelete;
	}

	@Override
	public int getSwipeLayoutResourceId(int i) {
		return R.id.swipe;
	}
	
	/**
	 * Copies the given bundles into a new list, so later changes to the caller's list do not reach
	 * the adapter; null gives an empty list.
	 */
	public void setItems(ArrayList<ExamBundle> items) {
		mItems = new ArrayList<>();
		
		if (items != null)
		{
			int count = items.size();
			
			for (int i = 0; i < count; i ++)
			{
				mItems.add(items.get(i));
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the current list, creating it first if none exists yet; a null array changes
	 * nothing.
	 */
	public void addItems(ExamBundle[] items) {
		
		if (items == null) return;
		
		if (mItems == null) mItems = new ArrayList<>();
		
		int count = items.length;
		
		for(int i = 0; i < count; i ++)
		{
			mItems.add(items[i]);
		}
		
		notifyDataSetChanged();
	}
	
	public void removeItem(int index) {
		mItems.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mItems == null) return 0;
		return mItems.size();
	}

	/**
	 * Returns the bundle's Id string rather than the bundle itself.
	 */
	@Override
	public String getItem(int index) {
		return mItems.get(index).Id;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View generateView(int index, ViewGroup viewGroup) {
		// Inflates without a parent; the swipe layout inside is found by the single id that
		// getSwipeLayoutResourceId returns for every row.
		View view = LayoutInflater.from(mContext).inflate(R.layout.listitem_downloaded_bundle, null);
		SwipeLayout swipeLayout = view.findViewById(getSwipeLayoutResourceId(index));
		
		swipeLayout.addSwipeListener(new SimpleSwipeListener() {
			    @Override
			    public void onOpen(SwipeLayout layout) {
			    }
			});
		return view;
	}

	@Override
	public void fillValues(final int index, final View view) {
		
		ImageView imageLogo = view.findViewById(R.id.iv_bundle_logo);
		TextView tvCreated = view.findViewById(R.id.tv_created);
		TextView tvAuthor = view.findViewById(R.id.tv_author);
		TextView tvTitle = view.findViewById(R.id.tv_title);
		TextView tvFavoriteCount = view.findViewById(R.id.value_favorite_count);
		TextView tvDownloadCount = view.findViewById(R.id.value_download_count);
		Button btnPrice = view.findViewById(R.id.button_price);
		TextView tvVipFree = view.findViewById(R.id.tv_vip_free);

		ExamBundle item = mItems.get(index);
		
		ImageLoader.getInstance().displayImage(item.logoUrl, imageLogo);
		tvCreated.setText(MTODataConverter.localizedDateShortFrom(item.created));
		tvAuthor.setText(item.author);
		tvTitle.setText(item.title);
		tvFavoriteCount.setText(MTODataConverter.localizedCount(item.favorited));
		tvDownloadCount.setText(MTODataConverter.localizedCount(item.downloaded));

		// For owned bundles the purchased label replaces the price title. The VIP-free label needs
		// both a positive priceTierId and isVipFree.
		btnPrice.setText(item.priceTitle);
		
		if (item.purchased) {
			btnPrice.setText(MTestMApplication.sContext.getString(R.string.purchased));
		}
		if ((item.priceTierId > 0) && item.isVipFree) {
			tvVipFree.setVisibility(View.VISIBLE);
		} else {
			tvVipFree.setVisibility(View.GONE);
		}
		
		// The price button and VIP label stay only when Globals.isMTestMCN() is true and the
		// current company id is null or empty. With a non-empty company id, or when that check is
		// false, both are hidden.
		if (Globals.isMTestMCN())
		{
			String companyId = Globals.account().getCurrentCompanyId();
			
			if ((companyId != null) && (companyId.length() > 0)) {
				btnPrice.setVisibility(View.GONE);
				tvVipFree.setVisibility(View.GONE);
			}
		}
		else
		{
			btnPrice.setVisibility(View.GONE);
			tvVipFree.setVisibility(View.GONE);
		}
		
		final SwipeLayout swipeLayout = view.findViewById(getSwipeLayoutResourceId(index));
		
		view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Reports only the index and closes the swipe; the caller decides whether to call
	            // removeItem.
	            mCallBack.onDownloadedBundleDelete(index);
	            swipeLayout.close();
	            
	        }
	    });
		
		view.findViewById(R.id.layout_publish).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            mCallBack.onDownloadedBundleClick(index);
	        }
	    });
		
		// Without deletion the swipe is disabled, so a tap anywhere on the swipe layout opens the
		// bundle instead.
		if (!mCanDelete)
		{
			swipeLayout.setSwipeEnabled(false);
			swipeLayout.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            mCallBack.onDownloadedBundleClick(index);
		        }
		    });
		}
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int index) {
		return 0;
	}
}
