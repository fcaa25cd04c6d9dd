/*
 * Drives a paged list of user notices for an IUserNoticesView. Pages of up to SEARCH_LIMIT are
 * fetched from the exam manager on AsyncTask worker threads, and the results are applied in
 * onPostExecute. reloadData loads the first page and replaces the list, loadMore appends the next
 * page, and onRefresh resets paging before it reloads. mLoading lets only one of these loads run
 * at a time, and a refresh asked for meanwhile is replayed when that load ends. readAllNotices and
 * readNotice mark notices read on the server and keep the stored unread count and its listeners in
 * step.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOUserNotice;
import com.quasavo.mtestm.viewinterface.IUserNoticesView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UserNoticesViewModel extends
		AbstractViewModel<IUserNoticesView> {
	static final String TAG = "UserNoticesViewModel";

	/**
	 * Page size; a page shorter than this marks the end of the list.
	 */
	static final int SEARCH_LIMIT = 20;
	/**
	 * Loaded notices, null until the first page arrives; showView hands that null to the view as
	 * is.
	 */
	ArrayList<MTOUserNotice> mNotices;
	/**
	 * Index of the last loaded notice, or -1 before any load, so the next page starts at mStart +
	 * 1. After a first page of 20 notices it is 19, and loadMore then asks for offset 20.
	 */
	int mStart;
	boolean mNoMoreData;
	boolean mLoading;
	/**
	 * Set by onRefresh while a load runs; the completion of either load clears it and calls
	 * onRefresh again.
	 */
	boolean mRefreshPending;
	
	public void onCreate(Bundle arguments, Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);
		
		mNotices = null;
		mStart = -1;
		mNoMoreData = false;
		mLoading = false;
	}

	public void onStart() {
		super.onStart();
	}
	
	public void onBindView(IUserNoticesView view) {
		super.onBindView(view);
		
		showView();
	}
	
	public void onRefresh() {
		// If a load is already running, the refresh runs once that load finishes.
		if( mLoading ) {
			mRefreshPending = true;
			return;
		}
		// Resetting mStart to -1 makes reloadData fetch from offset 0 and treat the result as the
		// first page.
		mStart = -1;
		mNoMoreData = false;
		reloadData();
	}

	
	public void reloadData() {
		if( mLoading ) {
			return;
		}
		
		mLoading = true;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void> () {
			MTOError error = null;
			MTOUserNotice[] notices = null;
			MTOInteger unreadNoticeCount = new MTOInteger();

			@Override
			protected Void doInBackground(Void... params) {
				MTOExamManager mgr = Globals.examManager();
				// If a list is loaded and mStart is past -1, no fetch runs. notices then stays
				// null, and the completion only redraws the current list.
				if( mNotices == null || mStart == -1 ) {
					notices = mgr.getUserNotices(mStart + 1, SEARCH_LIMIT, unreadNoticeCount);
					error = mgr.getError();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if( error == null ) {
					int curUnreadCount = MTOPrefs.getUnreadNoticeCount();
					// Only a fetch from offset 0 syncs the stored unread count, and listeners are
					// told only when that count differs from the stored one.
					if( mStart + 1 == 0 ) {
						if( unreadNoticeCount.value != curUnreadCount ) {
							MTOPrefs.setUnreadNoticeCount(unreadNoticeCount.value);
							MainListener.getInstance().postUnreadUserNoticeChangedCallback();
						}
					}
					
					if( notices != null ) {
						if( notices.length < SEARCH_LIMIT ) {
							mNoMoreData = true;
						}
						
						// The first page replaces any earlier list rather than being appended to
						// it.
						mNotices = new ArrayList<MTOUserNotice>();
						for( int idx = 0; idx < notices.length; idx ++ ) {
							mNotices.add(notices[idx]);
						}
						mStart = mNotices.size() - 1;
					}
				}
				
				// The view is redrawn and mLoading cleared even on error, so a failed load does
				// not block later loads.
				showView();
				// mLoading is cleared before the pending refresh runs, so the onRefresh call below
				// starts a load instead of being deferred again.
				mLoading = false;
				if( mRefreshPending ) {
					mRefreshPending = false;
					onRefresh();
				}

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
			MTOUserNotice[] notices = null;
			MTOInteger unreadNoticeCount = new MTOInteger();

			@Override
			protected Void doInBackground(Void... params) {
				MTOExamManager mgr = Globals.examManager();
				// Fetches the page after the last loaded notice; mNoMoreData is not checked here.
				notices = mgr.getUserNotices(mStart + 1, SEARCH_LIMIT, unreadNoticeCount);
				error = mgr.getError();
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Cleared first so that a pending refresh replayed at the end can start a new
				// load.
				mLoading = false;
				
				if( error != null ) {
					// A failed page is dropped so that nothing partial is appended.
					notices = null;
				}
				
				if( notices != null ) {
					if( notices.length < SEARCH_LIMIT ) {
						mNoMoreData = true;
					}
					
					if( mNotices == null ) {
						mNotices = new ArrayList<MTOUserNotice>();
					}
					for( int idx = 0; idx < notices.length; idx ++ ) {
						mNotices.add(notices[idx]);
					}
					mStart = mNotices.size() - 1;
				}
				
				if( error != null ) {
					if( getView() != null ) {
						getView().alertMessage(error);
	                }
				} else {
					if( getView() != null ) {
						// Passes the whole accumulated list, not just the new page.
						getView().loadMoreCompleted(mNotices, true);
	                }
				}
				if( mRefreshPending ) {
					mRefreshPending = false;
					onRefresh();
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void readAllNotices() {
		int curUnreadCount = MTOPrefs.getUnreadNoticeCount();
		// Nothing is sent when the stored unread count is already zero.
		if( curUnreadCount == 0 ) {
			return;
		}

		if( getView() != null ) {
			getView().startIndicatorWithMessage();
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void> () {
			MTOError error = null;
			MTOInteger unreadNoticeCount = new MTOInteger();
			int ret;

			@Override
			protected Void doInBackground(Void... params) {
				MTOExamManager mgr = Globals.examManager();
				ret = mgr.readAllUserNotices(unreadNoticeCount);
				if( ret != 0 ) {
					error = mgr.getError();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// On success the server's remaining unread count is stored, and every loaded
				// notice is marked read locally, so the list matches without a reload.
				if( ret == 0 ) {
					MTOPrefs.setUnreadNoticeCount(unreadNoticeCount.value);
					MainListener.getInstance().postUnreadUserNoticeChangedCallback();
					
					// the list may not have been loaded yet
					if( mNotices != null ) {
						for( int idx = 0; idx < mNotices.size(); idx ++ ) {
							mNotices.get(idx).setIsRead(true);
						}
					}
				}

				if( getView() != null ) {
					getView().stopIndicator();
                }

				if( error == null ) {
					if( getView() != null ) {
						getView().readAllCompleted();
                    }					
				} else {
					if( getView() != null ) {
						getView().alertMessage(error);
	                }
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}
	
	public void readNotice(final MTOUserNotice notice) {
		// An already read notice completes at once, with no server call and no indicator.
		if( notice.isRead() ) {
			if( getView() != null ) {
				getView().readNoticeCompleted(notice);
            }
			return;
		}

		if( getView() != null ) {
			getView().startIndicatorWithMessage();
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void> () {
			MTOError error = null;
			MTOInteger unreadNoticeCount = new MTOInteger();
			int ret;

			@Override
			protected Void doInBackground(Void... params) {
				MTOExamManager mgr = Globals.examManager();
				ret = mgr.readUserNotice(notice.noticeId(), unreadNoticeCount);
				// Unlike readAllNotices, this method updates the stored count, the listener
				// callback and the notice's read flag here on the worker thread, before
				// onPostExecute runs.
				if( ret == 0 ) {
					MTOPrefs.setUnreadNoticeCount(unreadNoticeCount.value);
					MainListener.getInstance().postUnreadUserNoticeChangedCallback();
					
					notice.setIsRead(true);
				} else {
					error = mgr.getError();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if( getView() != null ) {
					getView().stopIndicator();
                }

				if( error == null ) {
					if( getView() != null ) {
						getView().readNoticeCompleted(notice);
                    }					
				} else {
					if( getView() != null ) {
						getView().alertMessage(error);
	                }
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}

	void showView() {
		if( getView() == null ) {
			return;
		}
		getView().showNotices(mNotices);
	}
	
	public boolean noMoreData() {
		return mNoMoreData;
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
