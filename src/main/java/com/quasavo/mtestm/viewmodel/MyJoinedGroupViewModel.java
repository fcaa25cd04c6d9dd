package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSentExam;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.SentExam;
import com.quasavo.mtestm.view.BadgeView;
import com.quasavo.mtestm.viewinterface.IMyJoinedGroupView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

/**
 * A group I joined: my homework in the group (tab 0) and the exams shared to it (tab 1), each
 * paged by SEARCH_LIMIT, plus the unread-share badge of the share tab.
 */
public class MyJoinedGroupViewModel extends AbstractViewModel<IMyJoinedGroupView> {
    static final int SEARCH_LIMIT = 20;

    String mGroupId;
    int mIsHomework;
    int mUnreadShareCount;

    ArrayList<MTOGroupHomework> mHomeworks;
    ArrayList<GroupHomework> mHomeworkItems;
    ArrayList<SentExam> mExams;
    /**
     * Index of the last loaded row of each list, -1 when nothing is loaded.
     */
    int mStart, mStart2;
    boolean mNoMoreData, mNoMoreData2;
    boolean mLoading;
    boolean mRefreshPending, mRefreshPending2;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mStart = -1;
        mStart2 = -1;
        if (arguments != null) {
            mGroupId = arguments.getString("group_id");
            mUnreadShareCount = arguments.getInt("unread_share_count", 0);
        }
        if (savedInstanceState != null) {
            mIsHomework = savedInstanceState.getInt("is_homework");
            mUnreadShareCount = savedInstanceState.getInt("unread_share_count");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("is_homework", mIsHomework);
        outState.putInt("unread_share_count", mUnreadShareCount);
    }

    public int getIsHomework() { return mIsHomework; }
    public void setIsHomework(int isHomework) { mIsHomework = isHomework; }
    public void setUnreadShareCount(int count) { mUnreadShareCount = count; }
    public boolean noMoreData() { return mNoMoreData; }
    public boolean noMoreData2() { return mNoMoreData2; }

    public int getHomeworkListSize() { return mHomeworks == null ? 0 : mHomeworks.size(); }
    public int getExamListSize() { return mExams == null ? 0 : mExams.size(); }

    public MTOGroupHomework getHomework(int position) {
        if (mHomeworks == null || position >= mHomeworks.size()) return null;
        return mHomeworks.get(position);
    }

    /**
     * Shows the unread share count on the badge; zero hides it.
     */
    public void setBadge(BadgeView badgeView) {
        if (mUnreadShareCount == 0) {
            badgeView.hide();
        } else {
            badgeView.setText(mUnreadShareCount > 99 ? ".." : "" + mUnreadShareCount);
            badgeView.setTextSize(12);
            badgeView.setBadgePosition(5);
            badgeView.show();
        }
    }

    /**
     * Marks the group's shares as read on the server.
     */
    public void ClearUnReadShareCount() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Globals.examManager().readMTGroupShares(mGroupId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks a homework as read; the app's badge total goes down by one.
     */
    public void readHomework(final int position) {
        final MTOGroupHomework homework = getHomework(position);
        if (homework == null) return;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                if (manager.readMTGroupHomework(homework.Id()) != 0) {
                    error = manager.getError();
                } else {
                    homework.setIsRead(true);
                    int n = MTOPrefs.getTotalBadges() - 1;
                    if (n < 0) {
                        n = 0;
                    }
                    MTOPrefs.setTotalBadges(n);
                    MainListener.getInstance().postNewSharesArrivedCallback(n);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the homework already loaded, without asking the server.
     */
    public void showHomeworkView() {
        if (mHomeworkItems != null && getView() != null) {
            getView().showHomework(mHomeworkItems);
        }
    }

    /**
     * Reloads the first page of the list of the current tab.
     */
    public void reloadData() {
        if (mIsHomework == 0) {
            onRefresh();
        } else {
            onRefresh2();
        }
    }

    public void onRefresh() {
        mRefreshPending = mLoading;
        if (mLoading) return;
        mStart = -1;
        mNoMoreData = false;
        loadHomeworks(false);
    }

    public void onRefresh2() {
        mRefreshPending2 = mLoading;
        if (mLoading) return;
        mStart2 = -1;
        mNoMoreData2 = false;
        loadShares(false);
    }

    /**
     * Appends the next page of the list of the current tab.
     */
    public void loadMore() {
        if (mIsHomework == 0) {
            loadHomeworks(true);
        } else {
            loadShares(true);
        }
    }

    void loadHomeworks(final boolean more) {
        if (mLoading) return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOGroupHomework[] items = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                items = manager.getMyMTGroupHomeworks(mGroupId, mStart + 1, SEARCH_LIMIT);
                if (items == null) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                GroupHomework[] page = null;
                if (items != null) {
                    if (items.length < SEARCH_LIMIT) mNoMoreData = true;
                    if (!more || mHomeworks == null) {
                        mHomeworks = new ArrayList<>();
                        mHomeworkItems = new ArrayList<>();
                    }
                    page = new GroupHomework[items.length];
                    for (int i = 0; i < items.length; i++) {
                        page[i] = new GroupHomework(items[i]);
                        mHomeworks.add(items[i]);
                        mHomeworkItems.add(page[i]);
                    }
                    mStart = mHomeworks.size() - 1;
                }
                mLoading = false;
                if (mRefreshPending) onRefresh();
                if (mRefreshPending2) onRefresh2();
                if (getView() == null) return;
                if (error != null) getView().alertMessage(error);
                if (more) {
                    getView().loadMoreCompleted(page);
                } else {
                    getView().showHomework(items == null ? null : mHomeworkItems);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void loadShares(final boolean more) {
        if (mLoading) return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOSentExam[] items = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                items = manager.getMTGroupShares(mGroupId, mStart2 + 1, SEARCH_LIMIT);
                if (items == null) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SentExam[] page = null;
                if (items != null) {
                    if (items.length < SEARCH_LIMIT) mNoMoreData2 = true;
                    if (!more || mExams == null) {
                        mExams = new ArrayList<>();
                    }
                    page = new SentExam[items.length];
                    for (int i = 0; i < items.length; i++) {
                        page[i] = new SentExam(items[i]);
                        mExams.add(page[i]);
                    }
                    mStart2 = mExams.size() - 1;
                }
                mLoading = false;
                if (mRefreshPending) onRefresh();
                if (mRefreshPending2) onRefresh2();
                if (getView() == null) return;
                if (error != null) getView().alertMessage(error);
                if (more) {
                    getView().loadMoreCompleted(page);
                } else {
                    getView().showShare(items == null ? null : new ArrayList<>(mExams));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
