/*
 * Drives a paged list of a user's proceeds grouped by day for an IUserProceedsView, plus a total
 * that comes with the first page. Paging counts single detail entries rather than days: both
 * loaders get the fetch offset by summing detailsCount over the loaded days. reloadData replaces
 * the list and shows a progress indicator. loadMore appends a page and merges its first day into
 * the last loaded day when the two match. mLoading keeps the two loaders from overlapping.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOUserDailyProceeds;
import com.quasavo.mtestm.common.MTOUserTotalProceeds;
import com.quasavo.mtestm.viewinterface.IUserProceedsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UserProceedsViewModel extends AbstractViewModel<IUserProceedsView> {
	/**
	 * Page size in detail entries; a page whose entries sum to fewer than this marks the end.
	 */
	static final int SEARCH_LIMIT = 20;
	
	ArrayList<MTOUserDailyProceeds> mDetails;
	/**
	 * Restored from saved state in onCreate, but each fetch recomputes it from the loaded entries
	 * before use.
	 */
	int mStart;
	boolean mNoMoreData;
	boolean mLoading;
	
	/**
	 * Fetched only when a page starts at offset 0, and set back to null by any page with a later
	 * offset.
	 */
	MTOUserTotalProceeds mTotalProceeds;
	
	public void onCreate(Bundle arguments, Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);
		
		mDetails = new ArrayList<MTOUserDailyProceeds>();
		mStart = -1;
		mNoMoreData = false;
		mLoading = false;
		mTotalProceeds = null;
		
		if( savedInstanceState != null ) {
			mStart = savedInstanceState.getInt("start");
		}
	}

	public int getListSize() {
		return mDetails.size();
	}
	
	void showView() {
		if( getView() == null ) {
			return;
		}
		getView().showDetails(mDetails, mTotalProceeds);
	}

	@Override
	public void onBindView(IUserProceedsView view) {
		super.onBindView(view);
		
		if( mDetails != null ) {
			showView();
		}
	}
	
	public void reloadData() {
		if( mLoading ) {
			return;
		}
		
		mLoading = true;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void> () {
			MTOError error = null;
			MTOUserDailyProceeds[] details = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if( getView() != null ) {
					getView().startIndicatorWithMessage();
                }
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				MTOExamManager mgr = Globals.examManager();
				int count = 0;
				// The offset is the number of detail entries already loaded, not the number of
				// days. With an empty list it is 0, which also fetches the total.
				for( int idx = 0; idx < mDetails.size(); idx ++ ) {
					count += mDetails.get(idx).detailsCount();
				}
				
				mStart = count;
				details = mgr.getUserProceeds(mStart, SEARCH_LIMIT);
				// On error the remaining steps are skipped, and mTotalProceeds keeps its previous
				// value.
				if( (error = mgr.getError()) != null ) {
					return null;
				}
				
				if( mStart == 0 ) {
					mTotalProceeds = mgr.getTotalProceeds();
				} else {
					mTotalProceeds = null;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if( getView() != null ) {
					getView().stopIndicator();
                }
				
				if( details != null ) {
					int count = 0;
					
					for( int idx = 0; idx < details.length; idx ++ ) {
						count += details[idx].detailsCount();
					}
					
					// Counts entries across all returned days. For example, three days holding 8,
					// 7 and 5 entries make 20, which is not below the limit, so mNoMoreData stays
					// false.
					if( count < SEARCH_LIMIT ) {
						mNoMoreData = true;
					}
					
					mDetails = new ArrayList<MTOUserDailyProceeds>();
					for( int idx = 0; idx < details.length; idx ++ ) {
						mDetails.add(details[idx]);
					}
					
					// Set here to the last day's index, but the next fetch recomputes it from
					// entry counts.
					mStart = mDetails.size() - 1;
				}
				
				showView();
				
				mLoading = false;

				if( error != null ) {
					if( getView() != null ) {
						getView().alertMessage(error);
	                }
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void loadMore() {
		if( mLoading ) {
			return;
		}
		
		mLoading = true;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void> () {
			MTOError error = null;
			MTOUserDailyProceeds[] details = null;

			@Override
			protected Void doInBackground(Void... arg0) {
				MTOExamManager mgr = Globals.examManager();
				int count = 0;
				for( int idx = 0; idx < mDetails.size(); idx ++ ) {
					count += mDetails.get(idx).detailsCount();
				}
				
				mStart = count;
				details = mgr.getUserProceeds(mStart, SEARCH_LIMIT);
				if( (error = mgr.getError()) != null ) {
					return null;
				}
				
				if( mStart == 0 ) {
					mTotalProceeds = mgr.getTotalProceeds();
				} else {
					mTotalProceeds = null;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if( details != null ) {
					int count = 0;
					for( int idx = 0; idx < details.length; idx ++ ) {
						count += details[idx].detailsCount();
					}
					
					if( count < SEARCH_LIMIT ) {
						mNoMoreData = true;
					}
					
					if( mDetails == null ) {
						mDetails = new ArrayList<MTOUserDailyProceeds>();
					}
					if( mDetails.size() == 0 ) {
						for( int idx = 0; idx < details.length; idx ++ ) {
							mDetails.add(details[idx]);
						}
					} else if( details.length > 0 ) {
						// merge the first new day into the last loaded day when they match
						MTOUserDailyProceeds pp = mDetails.get(mDetails.size() - 1);
						// If the last loaded day and the first new day are the same, the new day's
						// entries are folded into the existing day and that day is skipped. The
						// list then never holds two objects for one day.
						if( pp.addDetailsIfSameDay(details[0]) ) {
							for( int idx = 1; idx < details.length; idx ++ ) {
								mDetails.add(details[idx]);
							}
						} else {
							for( int idx = 0; idx < details.length; idx ++ ) {
								mDetails.add(details[idx]);
							}
						}
					}
				}
				
				if( getView() != null ) {
					// The view gets a copy of just the new page, not the whole list, together with
					// the total, which is null unless this page started at offset 0.
					MTOUserDailyProceeds[] details1 = null;
					if( details != null ) {
						details1 = new MTOUserDailyProceeds[details.length];
						for( int idx = 0; idx < details.length; idx ++ ) {
							details1[idx] = details[idx];
						}
					}
					
					getView().loadMoreCompleted(details1, mTotalProceeds);
                }
				
				// Cleared only after the view is told, so a loadMore call made inside
				// loadMoreCompleted would return early.
				mLoading = false;
				
				if( error != null ) {
					if( getView() != null ) {
						getView().alertMessage(error);
	                }
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public boolean noMoreData() {
		return mNoMoreData;
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("start", mStart);
		outState.putBoolean("no_more_data", mNoMoreData);
		outState.putBoolean("loading", mLoading);
	}
}
