/*
 * Changes the locally stored test protection password after validating the input. changePwd runs
 * synchronously and stops at the first failing check. It toasts that check's message when a view
 * is bound, and returns 0 on success or a negative code on failure.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.viewinterface.IChangeProtectedPwdView;

import eu.inloop.viewmodel.AbstractViewModel;

public class ChangeProtectedPwdViewModel extends AbstractViewModel<IChangeProtectedPwdView> {
    public ChangeProtectedPwdViewModel() {
    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
    }

    @Override
    public void onBindView(IChangeProtectedPwdView view) {
        super.onBindView(view);
    }

    /**
     * Checks run in this order: old empty, new empty, new against confirm, old against the stored
     * value. So old "x", new "a", confirm "b" returns -3 without reading the stored password.
     * confirmPwd must not be null, because it is passed to compareTo.
     */
    public int changePwd(String oldPwd, String newPwd, String confirmPwd) {
        if (TextUtils.isEmpty(oldPwd)) {
            if (this.getView() != null) {
                this.getView().toastMessage(MTestMApplication.sContext.getString(R.string.old_password_is_empty));
            }
            // -1: 旧密码为空
            return -1;
        }

        if (TextUtils.isEmpty(newPwd)) {
            if (this.getView() != null) {
                this.getView().toastMessage(MTestMApplication.sContext.getString(R.string.new_password_is_empty));
            }
            // -2: 新密码为空
            return -2;
        }

        if (newPwd.compareTo(confirmPwd) != 0) {
            if (this.getView() != null) {
                this.getView().toastMessage(MTestMApplication.sContext.getString(R.string.password_not_match));
            }
            // -3: 新密码与确认密码不一致
            return -3;
        }

        String protectedPwd = MTOPrefs.getTestProtectedPassword();
        // compareTo returning 0 means an exact, case-sensitive match with the stored value.
        if (oldPwd.compareTo(protectedPwd) != 0) {
            if (this.getView() != null) {
                this.getView().toastMessage(MTestMApplication.sContext.getString(R.string.wrong_password));
            }
            // -4: 旧密码错误
            return -4;
        }

        // The new password is stored only after every check passes. Success shows no toast, so
        // callers act on the 0 return.
        MTOPrefs.setTestProtectedPassword(newPwd);

        return 0;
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
