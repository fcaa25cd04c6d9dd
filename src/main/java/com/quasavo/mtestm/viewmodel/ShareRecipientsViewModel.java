/*
 * Loads the recipients of one sent exam thread from the exam manager in pages of SEARCH_LIMIT on
 * background AsyncTasks and hands them to the bound IShareRecipientsView. reloadData builds the
 * first page into a new list. loadMore appends the next page and passes only that page to the
 * view. onRefresh resets paging before reloading. The mLoading flag lets one list task run at a
 * time, and mRefreshPending holds a refresh asked for during a task until that task's
 * onPostExecute. Thumbnails are fetched separately, one at a time, and reported back with their
 * list position.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.ShareRecipient;
import com.quasavo.mtestm.viewinterface.IShareRecipientsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ShareRecipientsViewModel extends AbstractViewModel<IShareRecipientsView> {

    public static final String ARG_THREAD_ID = "ARG_THREAD_ID";
    static final String TAG = "ShareRecipientsVM";
    static final int SEARCH_LIMIT = 20;

    String      mThreadId;
    ArrayList<ShareRecipient> mContacts;
    /**
     * Index of the last loaded recipient, so the next page starts at mStart + 1; -1 means nothing
     * is loaded and the next reloadData fetches from offset 0.
     */
    int         mStart;
    /**
     * Set once a page comes back shorter than SEARCH_LIMIT and cleared again by onRefresh.
     */
    boolean     mNoMoreData;
    boolean     mLoading;
    boolean     mRefreshPending;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        // Initialization code
        mContacts = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;

        // The thread id is read only when the key is present; without it mThreadId stays null and
        // is passed as such to every recipient query.
        if (arguments != null) {
            if (arguments.get(ARG_THREAD_ID) !=null) {
                mThreadId = (String) arguments.getSerializable(ARG_THREAD_ID);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IShareRecipientsView view) {
        super.onBindView(view);

        showView();
    }

    /**
     * A refresh asked for while a task runs is remembered rather than dropped, and replayed from
     * that task's onPostExecute once mLoading is cleared.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        // Resetting mStart to -1 is what makes reloadData fetch from offset 0 and replace the list
        // instead of only redisplaying it.
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }

    public void reloadData() {

        // mLoading is cleared only in onPostExecute on the main thread. A reloadData or loadMore
        // call made while a task runs is dropped; a refresh waits for the task instead.
        if (mLoading) {
            return;
        }

        mLoading = true;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager tm = Globals.examManager();

                // With a list already loaded and mStart not -1, nothing is fetched and
                // onPostExecute only redisplays the current list.
                if (mContacts == null || mStart == -1) {
                    MTOUser[] users = tm.getSentExamRecipients(mThreadId, (mStart + 1), SEARCH_LIMIT);
                    error = tm.getError();
                    if (error != null) {
                        // On error, the existing list is kept and mStart is set back to match it.
                        if (mContacts != null) {
                            mStart = mContacts.size() - 1;
                        }
                        return null;
                    }
                    if (users != null) {
                        if (users.length < SEARCH_LIMIT) {
                            mNoMoreData = true;
                        }
                        mContacts = new ArrayList<>();
                        for (int i=0 ; i<users.length ; ++i) {
                            ShareRecipient sr = new ShareRecipient();
                            sr.mId = users[i].Id();
                            sr.mName = users[i].name();
                            sr.thumbnail = null;
                            sr.hasThumbnail = users[i].hasThumbnail();
                            mContacts.add(sr);
                        }
                        // For a full page of 20 users mStart becomes 19, so the next loadMore asks
                        // for offset 20; a page of 7 sets mNoMoreData and leaves mStart at 6.
                        mStart = mContacts.size() - 1;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The list is shown before mLoading is cleared, and the pending refresh runs only
                // after it, since onRefresh called while mLoading is still set would just mark
                // itself pending again.
                showView();
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {

        if (mLoading) {
            return;
        }

        mLoading = true;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            ShareRecipient[] recipients = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager mm = Globals.examManager();
                // Continues from mStart + 1; if nothing was loaded yet, mStart is -1 and this asks
                // for offset 0.
                MTOUser[] users = mm.getSentExamRecipients(mThreadId, mStart + 1, SEARCH_LIMIT);
                error = mm.getError();
                // On error the list, mStart and recipients are left untouched, so the view
                // receives null from loadMoreCompleted before the alert is shown.
                if (error != null) {
                    return null;
                }
                if (users != null) {
                    if (users.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    if (mContacts == null) {
                        mContacts = new ArrayList<>();
                    }
                    // recipients holds just this page, in order, for the view to append, while the
                    // same objects also go into mContacts.
                    recipients = new ShareRecipient[users.length];
                    for (int i=0 ; i<users.length ; ++i) {
                        ShareRecipient sr = new ShareRecipient();
                        sr.mId = users[i].Id();
                        sr.mName = users[i].name();
                        sr.thumbnail = null;
                        sr.hasThumbnail = users[i].hasThumbnail();
                        recipients[i] = sr;
                        mContacts.add(sr);
                    }
                    mStart = mContacts.size() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().loadMoreCompleted(recipients);
                }
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up one contact's thumbnail and returns its file path together with the row position,
     * so the view can update that row. SERIAL_EXECUTOR runs these lookups one after another, on a
     * different executor from the list loads.
     */
    public void loadThumbnail(final int position, final String contactId) {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            String filePath = "";

            @Override
            protected Void doInBackground(Void... voids) {
                Globals.examManager();
                MTOInteger hasFoundLocalThumbnail = new MTOInteger();
                MTOString outThumbnailUrl = new MTOString();
                // Try the local cache first, then fetch from the server
                if (Globals.contactManager().localGetThumbnail(contactId, hasFoundLocalThumbnail, outThumbnailUrl) == 1) {
                    if (hasFoundLocalThumbnail.value == 1) {
                        filePath = outThumbnailUrl.value;
                    }
                } else {
                    if (Globals.contactManager().getThumbnail(contactId, hasFoundLocalThumbnail, outThumbnailUrl) == 1) {
                        if (hasFoundLocalThumbnail.value == 1) {
                            filePath = outThumbnailUrl.value;
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().loadThumbnailCompleted(position, filePath);
                }
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * mContacts is passed as is, so the view gets null before the first successful load.
     */
    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showContacts(mContacts);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        out.putInt("start", mStart);
        out.putBoolean("no_more_data", mNoMoreData);
        out.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
