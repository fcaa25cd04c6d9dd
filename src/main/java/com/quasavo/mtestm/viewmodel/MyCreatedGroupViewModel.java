/*
 * Loads the details of one group the user created for a bound view, and dismisses or leaves that
 * group, each on a background AsyncTask. showGroup copies the fetched MTOGroup both into a
 * GroupMain handed to the view and into separate fields read through the getters. The three
 * operations share the mLoading flag, so a call made while another runs is dropped, with nothing
 * queued. Account and group changes reported by MainListener reload the group unless the account
 * has expired, and both listeners are unregistered in onDestroy.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.GroupListener;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.viewinterface.IMyCreatedGroupView;

import eu.inloop.viewmodel.AbstractViewModel;

public class MyCreatedGroupViewModel extends AbstractViewModel<IMyCreatedGroupView> implements AccountListener, GroupListener {
    /**
     * Snapshot of the last loaded group passed to the view; null until showGroup first succeeds,
     * which is why getOrgId checks it.
     */
    GroupMain groupTemp;

    /**
     * Set while showGroup, dismissGroup or exitGroup runs; each returns at once when it is set, so
     * a group update arriving during a task causes no reload.
     */
    boolean mLoading = false;
    /**
     * Result code of the last dismiss or exit call; any nonzero value is treated as failure.
     */
    int ret;
    MTOGroup mtoGroup;
    String mGroupId;
    String mId;
    public String getId() { return mId; }
    String mPublicId;
    public String getPublicId() {return mPublicId;}
    String mGroupName;
    public String getGroupName() {return mGroupName;}
    String mDesc;
    public String getDesc() {return mDesc;}
    /**
     * Raw joining-way code from the group, while the GroupMain sent to the view holds its text
     * form from getGroupJoiningWay.
     */
    int mJoiningWays;
    public int getJoiningWay() {return mJoiningWays;}
    int mMemberCount;
    public int getMemberCount() {return mMemberCount;}
    String mAdminName;
    public String getOrgId() { if (groupTemp == null) {return null;} else { return groupTemp.orgId; } }
    public String getAdminName() {return mAdminName;}

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        ret = -1;
        mMemberCount = 0;

        // mGroupId comes only from the group_id argument and identifies the group for every fetch,
        // dismiss and exit call.
        if (arguments != null) {
            mGroupId = arguments.getString("group_id");
        }
        MainListener.getInstance().registAccountListener(this);
        MainListener.getInstance().registGroupListener(this);
    }

    @Override
    public void onBindView(IMyCreatedGroupView view) {
        super.onBindView(view);
        showGroup();
    }

    /**
     * Fetches the group by mGroupId; the indicator starts here on the calling thread and is
     * stopped in onPostExecute on both success and failure.
     */
    public void showGroup() {
        if(mLoading) {
            return;
        }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                mtoGroup = manager.getCreatedMTGroup(mGroupId);
                // A null group means failure and the manager's error is shown; otherwise the
                // fields are filled in the background and read in onPostExecute, which runs after
                // doInBackground completes.
                if (mtoGroup == null) {
                    error = manager.getError();
                } else {
                    mId = mGroupId;
                    groupTemp = new GroupMain();
                    groupTemp.mGroupId = mtoGroup.Id();
                    groupTemp.mGroupPublicId = mtoGroup.publicId();
                    mPublicId = mtoGroup.publicId();
                    groupTemp.mGroupName = mtoGroup.name();
                    mGroupName = mtoGroup.name();
                    groupTemp.mDesc= mtoGroup.desc();
                    mDesc = mtoGroup.desc();
                    // GroupMain receives the display text for the joining way, while mJoiningWays
                    // below keeps the numeric code.
                    groupTemp.joiningWay = getGroupJoiningWay(mtoGroup.joiningWay());
                    mJoiningWays = mtoGroup.joiningWay();
                    groupTemp.mMemberCount = mtoGroup.memberCount();
                    mMemberCount = mtoGroup.memberCount();
                    groupTemp.mHomeworkCount = mtoGroup.homeworkCount();
                    groupTemp.mJoinedMemberCount = mtoGroup.joinedMemberCount();
                    groupTemp.mUnreadShareCount = mtoGroup.unreadShareCount();
                    groupTemp.sharesCount = mtoGroup.sharesCount();
                    groupTemp.noticesCount = mtoGroup.noticesCount();
                    groupTemp.unreadNoticesCount = mtoGroup.unreadNoticesCount();
                    groupTemp.orgId = mtoGroup.orgId();
                    groupTemp.orgName = mtoGroup.orgName();
                    groupTemp.orgLogoUrl = mtoGroup.orgLogoUrl();
                    groupTemp.adminId = mtoGroup.adminId();
                    groupTemp.adminName = mtoGroup.adminName();
                    mAdminName = mtoGroup.adminName();
                    groupTemp.isAdmin =mtoGroup.isAdmin();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // On success the view receives the group and the action bar shows its name.
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else if (getView() != null) {
                    getView().showGroup(groupTemp);
                    getView().setActionbarTitle(mGroupName);
                }
                mLoading = false;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps joining-way codes 0, 1 and 2 to localized labels through the application context; any
     * other code gives an empty string.
     */
    public String getGroupJoiningWay(int joiningWay) {
        if(joiningWay == 0) {
            return MTestMApplication.sContext.getString(R.string.everybody_can_join);
        } else if(joiningWay == 1) {
            return MTestMApplication.sContext.getString(R.string.need_verification);
        } else if(joiningWay == 2) {
            return MTestMApplication.sContext.getString(R.string.nobo_can_join);
        } else {
            return "";
        }
    }

    /**
     * Dismisses the group mGroupId; a result of 0 means success, reported through
     * dismissGroupSuccess.
     */
    public void dismissGroup() {
        if(mLoading) {
            return;
        }
        mLoading = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null) {
                    getView().startIndicatorWithMessage();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                ret = manager.dismissMTGroup(mGroupId);
                if (ret != 0) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else if (getView() != null) {
                    getView().dismissGroupSuccess();
                }
                mLoading = false;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Leaves the group mGroupId; success is reported through the same dismissGroupSuccess callback
     * as dismissGroup, with the same indicator handling.
     */
    public void exitGroup() {
        if(mLoading) {
            return;
        }
        mLoading = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null) {
                    getView().startIndicatorWithMessage();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                ret = manager.exitMTGroup(mGroupId);
                if (ret != 0) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else if (getView() != null) {
                    getView().dismissGroupSuccess();
                }
                mLoading = false;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAccountLoginLogout() {
        // An expired account closes the view; any other login or logout change reloads the group
        // details.
        if (Globals.account().isExpired()) {
            if (getView() != null) {
                getView().finish();
            }
        } else {
            showGroup();
        }
    }

    @Override
    public void onAccountProfileChanged() {

    }

    @Override
    public void onGroupUpdated() {
        showGroup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both listeners registered in onCreate are removed here.
        MainListener.getInstance().unRegistAccountListener(this);
        MainListener.getInstance().unRegistGroupListener(this);
    }
}
