/*
 * Lets the user change the protected password by entering the old password, a new one and a
 * confirmation. On tap, the three texts go to the view model's changePwd in that order. The screen
 * closes only when changePwd returns 0; any other value keeps it open with the fields as they were
 * typed. Tapping the old-password field makes its cursor visible.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IChangeProtectedPwdView;
import com.quasavo.mtestm.viewmodel.ChangeProtectedPwdViewModel;

/**
 * Change protected password activity.<br/>
 */
public class ChangeProtectedPwdActivity extends BaseActivity<IChangeProtectedPwdView, ChangeProtectedPwdViewModel> implements IChangeProtectedPwdView {
    static final String TAG = "ChangeProtectedPwd";

    ClearEditText mETOldPassword;
    ClearEditText mETNewPassword;
    ClearEditText mETConfirmPassword;
    Button mButtonChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_protected_pwd);

        ButterKnife.bind(this);

        //Find views
        mETOldPassword = (ClearEditText) findViewById(R.id.edit_old_password);
        mETNewPassword = (ClearEditText) findViewById(R.id.edit_new_password);
        mETConfirmPassword = (ClearEditText) findViewById(R.id.edit_confirm_password);

        mETOldPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the text cursor visible in the old-password field once it is tapped.
                mETOldPassword.setCursorVisible(true);
            }
        });

        mButtonChange = (Button)findViewById(R.id.button_change);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0,
                getString(R.string.change_password));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setModelView(this);

        mButtonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The argument order is old, new, then confirm, and changePwd receives them
                // positionally, so swapping fields here would swap their meaning.
                int ret = getViewModel().changePwd(mETOldPassword.getText().toString(),
                        mETNewPassword.getText().toString(),
                        mETConfirmPassword.getText().toString());
                // Only a return of 0 closes the screen. A non-zero result, such as 1 or -1, leaves
                // the entered values in place for another try.
                if (ret == 0) {
                    finish();
                }

            }
        });
    }

    @Override
    public Class<ChangeProtectedPwdViewModel> getViewModelClass() {
        return ChangeProtectedPwdViewModel.class;
    }
}
