/*
 * Rebuilds a user notice from the handle passed in the arguments and gives it to
 * IUserNoticeDetailView on each bind.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.Bundle;

import com.quasavo.mtestm.common.MTOUserNotice;
import com.quasavo.mtestm.viewinterface.IUserNoticeDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UserNoticeDetailViewModel extends AbstractViewModel<IUserNoticeDetailView> {
    MTOUserNotice mNotice;

    public static final String ARG_USER_NOTICE_HANDLE = "ARG_USER_NOTICE_HANDLE";

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        Bundle bundle = arguments;
        // Without this key mNotice stays null, and the view is then given null.
        if (bundle.containsKey(ARG_USER_NOTICE_HANDLE)) {
            long handle = bundle.getLong(ARG_USER_NOTICE_HANDLE);
            mNotice = new MTOUserNotice(handle);
            // The wrapper is flagged with setWeakReference(true) right after it is built and
            // before any view sees it.
            mNotice.setWeakReference(true);
        }
    }

    @Override
    public void onBindView(IUserNoticeDetailView iView) {
        super.onBindView(iView);

        showUserNotice();
    }

    public void showUserNotice() {
        if (getView() != null) {
            getView().showUserNotice(mNotice);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
