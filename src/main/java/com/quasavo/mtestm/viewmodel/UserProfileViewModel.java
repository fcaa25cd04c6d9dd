/*
 * Holds the state behind a user profile screen. The creation arguments supply a contact id and an
 * optional group context, and binding a view starts a background load that copies the user's basic
 * info into the fields. Alias, don't-send-shares and hide-shares each keep a loaded copy and an
 * editable copy. The setters change only the editable copy, and saveProfile sends values that
 * differ from the loaded ones. Every background action (load, save, add contact, set group admin)
 * checks the shared mLoading flag, so a request made while another runs is dropped, and each
 * reports back through the view when one is bound.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.viewinterface.IUserProfileView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UserProfileViewModel extends AbstractViewModel<IUserProfileView> {
    /**
     * Keys read in onCreate. A key that is absent or holds null leaves the default: a null contact
     * id, an empty group id and false flags.
     */
    public static final String ARG_CONTACT_ID = "ARG_CONTACT_ID";
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    public static final String ARG_IS_GROUP_ADMIN = "ARG_IS_GROUP_ADMIN";
    public static final String ARG_CAN_EDIT_ISADMIN = "ARG_CAN_EDIT_ISADMIN";

    String mContactId;
    String mGroupId;
    boolean mIsGroupAdmin, mCanEditIsAdmin;

    String mDisplayedName;
    boolean mIsMyContact;

    /**
     * The Orig fields here and below keep the values as last loaded by reloadData, while their
     * partners hold the edits. saveProfile compares each pair to decide whether to send an update.
     */
    String mAliasOrig;
    String mAlias;

    boolean mDontSendShareOrig;
    boolean mDontSendShare;

    boolean mHideSharesOrig;
    boolean mHideShares;

    //Internal usage;
    String mWhatsUp;
    String mName;
    boolean mIsPaid;
    String mThumbnailURL;

    /**
     * True while a background task runs. It is set on the main thread before the task starts and
     * cleared in onPostExecute, so a second request made in between returns at once and is not
     * queued.
     */
    boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);;
        mLoading = false;

        mGroupId = "";
        mIsGroupAdmin = false;
        mCanEditIsAdmin = false;
        // arguments.get is checked before each getter, so a missing key keeps the default set
        // above; for the group id that means the empty string rather than the null getString would
        // give.
        if (arguments != null && arguments.get(ARG_CONTACT_ID) != null) {
            mContactId = arguments.getString(ARG_CONTACT_ID);
        }
        if (arguments != null && arguments.get(ARG_GROUP_ID) != null) {
            mGroupId = arguments.getString(ARG_GROUP_ID);
        }
        if (arguments != null && arguments.get(ARG_IS_GROUP_ADMIN) != null) {
            mIsGroupAdmin = arguments.getBoolean(ARG_IS_GROUP_ADMIN);
        }
        if (arguments != null && arguments.get(ARG_CAN_EDIT_ISADMIN) != null) {
            mCanEditIsAdmin = arguments.getBoolean(ARG_CAN_EDIT_ISADMIN);
        }

        //Initialize data
        mDisplayedName = null;
        mIsMyContact = false;

        mAlias = "";
        mAliasOrig = "";

        mDontSendShare = false;
        mDontSendShareOrig = false;

        mHideShares = false;
        mHideSharesOrig = false;

        mIsPaid = false;

        mThumbnailURL = "";
    }

    @Override
    public void onBindView(IUserProfileView view) {
        super.onBindView(view);
        // Every bind of a view starts a load, unless one is already running, in which case
        // reloadData returns without effect.
        reloadData();
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showProfile();
    }

    /**
     * Fetches the user's basic info on a pool thread and copies it into the fields, resetting each
     * editable value to the loaded one, which discards unsaved edits. If the user is null, the
     * manager's error is shown; otherwise the view is asked to show the profile.
     */
    public void reloadData() {
        if (mLoading)
            return;

        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                Context c = MTestMApplication.sContext;

                // A null result is how the manager signals failure; its error is then kept for
                // onPostExecute to show.
                MTOUser user = Globals.examManager().getUserBasicInfo(mContactId);
                if (user != null) {
                    mDisplayedName = user.displayedName();
                    mWhatsUp = user.desc();
                    mName = user.name();
                    mIsMyContact = user.isMyContact();

                    mAliasOrig = user.alias();
                    mAlias = mAliasOrig;

                    mIsPaid = user.isPaid();

                    mDontSendShareOrig = user.dontSendShares();
                    mDontSendShare = mDontSendShareOrig;

                    mHideSharesOrig = user.hideHisShares();
                    mHideShares = mHideSharesOrig;

                    mThumbnailURL = user.thumbnailUrl();
                } else {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The indicator is stopped on both success and failure, and mLoading is cleared
                // last so that only now can a new request start.
                if (getView() != null)
                    getView().stopIndicator();

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else {
                    showView();
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String contactId() {
        return mContactId;
    }
    public boolean isMyContact() {
        return mIsMyContact;
    }

    public String displayedName() {
        return mDisplayedName;
    }
    /**
     * Null or empty status text is replaced by the localized placeholder string.
     */
    public String whatsUp() {
        if (TextUtils.isEmpty(mWhatsUp))
            return MTestMApplication.sContext.getString(R.string.whatsup_not_set);
        else
            return mWhatsUp;
    }
    public boolean isPaid() { return mIsPaid; }
    public String name() { return mName; }
    public String thumbnailURL() {
        return mThumbnailURL;
    }

    /**
     * The placeholder is only for display; setAlias stores raw input, so mAlias itself can still
     * be empty and is compared as such in saveProfile.
     */
    public String alias() {
        if (TextUtils.isEmpty(mAlias))
            return MTestMApplication.sContext.getString(R.string.alias_not_set);
        else
            return mAlias;
    }
    public void setAlias(String alias) {
        mAlias = alias;
    }

    public boolean dontSendShare() {
        return mDontSendShare;
    }
    public void setDontSendShare(boolean dontSendShare) {
        mDontSendShare = dontSendShare;
    }

    public boolean hideShares() {
        return mHideShares;
    }
    public void setHideShares(boolean hideShares) {
        mHideShares = hideShares;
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

    /**
     * For a user already in contacts, alias, don't-send-shares and hide-shares may each be sent;
     * for anyone else only hide-shares is considered. The updates run one after another even after
     * a failure, so error ends up holding the last failure. On success a contacts-changed callback
     * is posted before the view is told the save completed.
     */
    public void saveProfile() {
        if (mLoading)
            return;

        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                if (mIsMyContact) {
                    // Each update is sent only when the value differs from the one loaded last; a
                    // non-zero return means it failed.
                    if (mAliasOrig.compareTo(mAlias) != 0 && Globals.contactManager().updateContactAlias(mContactId, mAlias) != 0)
                        error = Globals.contactManager().getError();

                    if (mDontSendShare != mDontSendShareOrig && Globals.contactManager().updateContactDontSendShares(mContactId, mDontSendShare) != 0)
                        error = Globals.contactManager().getError();

                    if (mHideShares != mHideSharesOrig && Globals.contactManager().updateContactHideHisShares(mContactId, mHideShares) != 0)
                        error = Globals.contactManager().getError();
                } else {
                    if (mHideShares != mHideSharesOrig && Globals.contactManager().updateContactHideHisShares(mContactId, mHideShares) != 0)
                        error = Globals.contactManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else {
                    //post contact changed callback.
                    MainListener.getInstance().postContactsChangedCallback();

                    if (getView() != null)
                        getView().saveProfileCompleted();
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gets the user via localGetContact when mIsMyContact is set and via getContact otherwise,
     * then passes it to addContact, where a non-zero result means failure. A null user also ends
     * with the manager's error. Unlike the other tasks, mLoading is cleared before the result is
     * reported to the view.
     */
    public void addContact() {
        if (mLoading)
            return;

        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {

                MTOUser user;
                if (mIsMyContact) {
                    user = Globals.contactManager().localGetContact(mContactId);
                } else {
                    user = Globals.contactManager().getContact(mContactId);
                }
                if (user != null) {
                    int ret = Globals.contactManager().addContact(user);
                    if (ret != 0) {
                        error = Globals.contactManager().getError();
                    }
                } else {
                    error = Globals.contactManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();
                mLoading = false;

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else {
                    //post contact changed callback.
                    MainListener.getInstance().postContactsChangedCallback();

                    if (getView() != null)
                        getView().addContactCompleted();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets or clears the user's administrator role in mGroupId. mIsGroupAdmin changes only after
     * the call returns 0, so on failure it keeps its previous value. isAdmin is final because the
     * anonymous task reads it.
     */
    public void setGroupAdmin(final boolean isAdmin) {
        if (mLoading)
            return;

        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {

                // A non-zero return is the failure signal; the exam manager's error is then read
                // for display.
                int ret = Globals.examManager().setMTGroupAdministrator(mGroupId, mContactId, isAdmin);
                if (ret != 0) {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();
                mLoading = false;

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else {
                    mIsGroupAdmin = isAdmin;

                    if (getView() != null)
                        getView().setGroupAdminSuccess();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
