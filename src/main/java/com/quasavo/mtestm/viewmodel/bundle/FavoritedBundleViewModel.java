/*
 * Pages the current account's favorited exam bundles into a list for a bound view, in batches of
 * up to SEARCH_LIMIT fetched on a background executor. reloadData fetches the first page and
 * replaces the list, and loadMore fetches from mStart + 1 and appends to it. Results reach the
 * view on the UI thread. The mLoading flag keeps fetches one at a time. A refresh asked for during
 * a fetch waits in mRefreshPending and runs when that fetch finishes.
 */
package com.quasavo.mtestm.viewmodel.bundle;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.model.ExamBundle;
import com.quasavo.mtestm.viewinterface.bundle.IDownloadedBundleView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class FavoritedBundleViewModel extends AbstractViewModel<IDownloadedBundleView> {
	public final static String ARG_USER_ID = "ARG_USER_ID";
	final static String TAG = "FavoritedBundleVM";
	final static int SEARCH_LIMIT = 20;

	ArrayList<ExamBundle> mBundles;
	/**
	 * Index of the last bundle held, or -1 when nothing is loaded; the next offset is mStart + 1.
	 */
	int mStart;
	boolean mNoMoreData;
	boolean mLoading;
	boolean mRefreshPending;
	int mOrderByMode;
	/**
	 * Set from the account or from ARG_USER_ID, but the favorites query takes only mode, offset
	 * and limit.
	 */
	String mUserId;

	public FavoritedBundleViewModel() {
		
	}

	@Override
	public void onCreate(Bundle extras, Bundle savedInstanceState) {
		super.onCreate(extras, savedInstanceState);
		mBundles = null;
		mStart = -1;	// 0 based
		mNoMoreData = false;
		mLoading = false;
		mOrderByMode = 3;
		mUserId = Globals.account().userId();
		
		if(extras != null) {
			if(extras.get(ARG_USER_ID) != null) {
				mUserId = extras.getString(ARG_USER_ID);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onBindView(IDownloadedBundleView view) {
		super.onBindView(view);
		
		// Draws the held list, which is null before the first fetch ends.
		showView();
	}
	
	public boolean canDelete() {
		return false;
	}
	
	public void onRefresh() {
		// If a load is already running, the refresh runs once that load finishes.
		if(mLoading) {
			mRefreshPending = true;
			return;
		}
		// Resetting to -1 is what lets reloadData fetch offset 0 and rebuild the list.
		mStart = -1;
		mNoMoreData = false;
		
		reloadData();
	}
	
	public void setOrderByMode(int newMode) {
		// Choosing the mode already in use returns early, so no refetch happens.
		if(newMode == mOrderByMode) return;
		mOrderByMode = newMode;
		onRefresh();
	}
	
	@SuppressLint("StaticFieldLeak")
	public void reloadData() {
		if(mLoading) return;
		mLoading = true;

		new AsyncTask<Void, Void, Void>() {
			MTOError mError = null;

			@Override
			protected Void doInBackground(Void... voids) {
				MTOExamManager mgr = Globals.examManager();
				MTOBundle[] bles = null;
				
				// Fetches only with no list or after a reset; otherwise onPostExecute just redraws
				// what is held.
				if(mBundles == null || mStart == -1) {
					bles = mgr.getFavoritedBundles(mOrderByMode, mStart + 1, SEARCH_LIMIT);
					// An error leaves the previous list and mStart untouched.
					if((mError = mgr.getError()) != null) return null;

					if(bles != null) {
						// Fewer rows than the limit, for example 7 of 20, sets mNoMoreData.
						if(bles.length < SEARCH_LIMIT) mNoMoreData = true;
						mBundles = new ArrayList<>();
						for(int i = 0; i < bles.length; i++) {
							mBundles.add(new ExamBundle(bles[i]));
						}
						// Seven rows give mStart 6, so loadMore next asks from offset 7.
						mStart = mBundles.size() - 1;
					}
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				showView();
				// The flag is cleared before replaying the pending refresh, or onRefresh would
				// park it again.
				mLoading = false;
				if(mRefreshPending) {
					mRefreshPending = false;
					onRefresh();
				}
				
				// The alert comes after the held list has been redrawn.
				if(mError != null && getView() != null) {
					getView().alertMessage(mError);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@SuppressLint("StaticFieldLeak")
	public void loadMore() {
		if(mLoading) return;
		mLoading = true;

		new AsyncTask<Void, Void, Void>() {
			MTOError mError = null;
			// This field shadows the outer list, reached here through
			// FavoritedBundleViewModel.this.
			MTOBundle[] mBundles = null;

			@Override
			protected Void doInBackground(Void... voids) {
				MTOExamManager mgr = Globals.examManager();
				
				mBundles = mgr.getFavoritedBundles(mOrderByMode, mStart + 1, SEARCH_LIMIT);
				if((mError = mgr.getError()) != null) {
					// With an error no rows are appended and mStart stays on the last good page.
					mBundles = null;
					return null;
				}

				if(mBundles != null) {
					if(mBundles.length < SEARCH_LIMIT) mNoMoreData = true;
					
					if(FavoritedBundleViewModel.this.mBundles == null) {
						FavoritedBundleViewModel.this.mBundles = new ArrayList<>();
					}
					for(int i = 0; i < mBundles.length; i++) {
						FavoritedBundleViewModel.this.mBundles.add(new ExamBundle(mBundles[i]));
					}
					// For example, 40 held plus 20 new gives mStart 59, and the next request
					// starts at 60.
					mStart = FavoritedBundleViewModel.this.mBundles.size() - 1;
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mLoading = false;
				
				if(mError != null) {
					if(getView() != null) {
						getView().alertMessage(mError);
					}
				}
				else {
					if(getView() != null) {
						// Hands the view the full accumulated list rather than just the new rows.
						getView().loadMoreCompleted(FavoritedBundleViewModel.this.mBundles, true);
					}
				}
				// A refresh parked during this fetch runs only after the result has been
				// delivered.
				if(mRefreshPending) {
					mRefreshPending = false;
					onRefresh();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void showView() {
		if(getView() == null) return ;
		
		getView().showBundles(mBundles);
	}
	
	public boolean noMoreData() {
		return mNoMoreData;
	}
	
	public ExamBundle getBundle(int position) {
		// Needs a loaded list; positions at or beyond its size yield null.
		if(position >= mBundles.size()) return null;
		return mBundles.get(position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("start", mStart);
		outState.putBoolean("no_more_data", mNoMoreData);
		outState.putBoolean("loading", mLoading);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
