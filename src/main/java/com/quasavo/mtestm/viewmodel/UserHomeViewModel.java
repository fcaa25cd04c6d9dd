/*
 * Loads one user's profile on a background AsyncTask and shows it through IUserHomeView, with
 * actions to follow or unfollow that user and to grant or revoke admin rights in the group named
 * by the arguments. reloadData runs on every bind and sets mUser; follow reads and changes mUser,
 * so it needs a successful load first. mLoading lets only one of the three requests run at a time,
 * and calls made meanwhile are dropped. A failed load shows an alert whose button closes the
 * screen, and so does a load that finds no user.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.viewinterface.IUserHomeView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UserHomeViewModel extends AbstractViewModel<IUserHomeView> {
    /**
     * Loaded profile; null until reloadData succeeds, and set back to null when it fails.
     */
    MTOUser mUser;
    String mUserId;
    /**
     * Stays empty when no group id was passed, and setGroupAdmin sends it as it is.
     */
    String mGroupId;
    boolean mIsGroupAdmin;
    boolean mCanEditIsAdmin;
    boolean mLoading;

    public static final String ARG_USER_ID = "ARG_USER_ID";
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    public static final String ARG_IS_GROUP_ADMIN = "ARG_IS_GROUP_ADMIN";
    public static final String ARG_CAN_EDIT_ISADMIN = "ARG_CAN_EDIT_ISADMIN";

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mLoading = false;
        mUserId = arguments.getString(ARG_USER_ID);
        mUser = null;
        mGroupId = "";
        mIsGroupAdmin = false;
        mCanEditIsAdmin = false;

        // Each optional group argument is read only when its key is present, so absent keys keep
        // the defaults set above. mUserId was already read without a null check, so arguments must
        // not be null.
        Bundle bundle = arguments;
        if (bundle != null) {
            if (bundle.get(ARG_GROUP_ID) != null) {
                mGroupId = bundle.getString(ARG_GROUP_ID);
            }
        }
        if (bundle != null) {
            if (bundle.get(ARG_IS_GROUP_ADMIN) != null) {
                mIsGroupAdmin = bundle.getBoolean(ARG_IS_GROUP_ADMIN);
            }
        }
        if (bundle != null) {
            if (bundle.get(ARG_CAN_EDIT_ISADMIN) != null) {
                mCanEditIsAdmin = bundle.getBoolean(ARG_CAN_EDIT_ISADMIN);
            }
        }

        if (savedInstanceState != null) {
            // The user is rebuilt from the handle stored by onSaveInstanceState, and the saved id
            // overrides the one from the arguments.
            long user_handle = savedInstanceState.getLong("user_handle");
            mUser = new MTOUser(user_handle);
            mUserId = savedInstanceState.getString("userId");
        }
    }

    @Override
    public void onBindView(IUserHomeView iView) {
        super.onBindView(iView);
        // Every bind triggers a reload, so a restored mUser is replaced by fresh data.
        reloadData();
    }

    void showView() {
        if (getView() == null) {
            return;
        }
        getView().showView(mUser);
    }

    public void reloadData() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;

                MTOUser user = Globals.examManager().getUserHome(mUserId);
                if (user != null) {
                    // mUser is set on the background thread and read in onPostExecute after the
                    // task ends.
                    mUser = user;
                } else {
                    mUser = null;
                    error = Globals.examManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }

                // Both a request error and a missing user show a dialog whose button calls finish
                // on the view.
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getView().finish();
                            }
                        });
                    }
                } else {
                    // No error but no user is the not-found case, shown with a local string.
                    if (mUser == null) {
                        if (getView() != null) {
                            getView().alertMessage(MTestMApplication.sContext.getString(R.string.not_found_user_account), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getView().finish();
                                }
                            });
                        }
                    } else {
                        showView();
                    }
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void follow() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;

                // Needs mUser from a successful load; its current flag chooses between unfollow
                // and follow for mUserId.
                if (mUser.isMyFollow()) {
                    ret = Globals.account().unfollowUser(mUserId);
                } else {
                    ret = Globals.account().followUser(mUserId);
                }
                // On a 0 result the flag and the follower count flip locally, e.g. 10 followers
                // become 11 after a follow.
                if (ret == 0) {
                    if (mUser.isMyFollow()) {
                        mUser.setIsMyFollow(false);
                        mUser.setFollowerCount(mUser.followerCount() - 1);
                    } else {
                        mUser.setIsMyFollow(true);
                        mUser.setFollowerCount(mUser.followerCount() + 1);
                    }
                } else {
                    error = Globals.account().getError();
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
                } else {
                    if (getView() != null) {
                        // The view gets the updated mUser itself.
                        getView().followCompleted(mUser);
                    }
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public MTOUser user() {
        return mUser;
    }

    public String userId() {
        return mUserId;
    }

    public String groupId() {
        return mGroupId;
    }

    public boolean isGroupAdmin() {
        return mIsGroupAdmin;
    }

    public boolean canEditIsAdmin() {
        return mCanEditIsAdmin;
    }

    public void setGroupAdmin(final boolean isAdmin) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Any nonzero result counts as failure, and the error is then read from the
                // manager.
                long res = Globals.examManager().setMTGroupAdministrator(mGroupId, mUserId, isAdmin);
                if (res != 0) {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                // mLoading is cleared before the view is told, so code the view runs in response
                // can start a new request.
                mLoading = false;

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    // The local flag changes only after the server accepted the change.
                    mIsGroupAdmin = isAdmin;
                    if (getView() != null) {
                        getView().setGroupAdminSuccess();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUser != null) {
            // The user is saved as its instance handle only when loaded, while the id is saved
            // every time.
            outState.putLong("user_handle", mUser.getInstanceHandle());
        }
        outState.putString("userId", mUserId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
