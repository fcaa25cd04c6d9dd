/*
 * Lets the user link or change the account's mobile number, confirmed by a verification code. The
 * isLink extra picks the wording: 0 means link, and anything else, including a missing extra,
 * means change. Tapping the countdown text passes the typed number to the view model and requests
 * a code. The countdown starts only when the view model reports sendSuccess. The submit button
 * passes the code, number and password to the view model and calls changeMobile. changeSuccess
 * then shows a message containing the number and, once it is acknowledged, returns RESULT_OK with
 * the launching intent before finishing.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.TimeCount;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IChangeMobileView;
import com.quasavo.mtestm.viewmodel.ChangeMobileViewModel;

/**
 * 修改手机界面
 */

public class ChangeMobileActivity extends BaseActivity<IChangeMobileView, ChangeMobileViewModel> implements IChangeMobileView {
    ClearEditText mPhoneNumber;
    EditText mVerificationCode;
    Button mChangeMobile;
    TextView mTVCountTime;
    ClearEditText mPassword;
    View mPasswordLayout;
    TimeCount timeCount;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        mPasswordLayout = findViewById(R.id.password_layout);
        mPassword = (ClearEditText) findViewById(R.id.edit_password);
        if (Globals.account().pwdIsEmpty()) // 密码为空，则隐藏输入密码框
            mPasswordLayout.setVisibility(View.GONE);

        mPhoneNumber = (ClearEditText) findViewById(R.id.edit_phone_number);
        mVerificationCode = (EditText) findViewById(R.id.edit_verification_code);
        mTVCountTime = (TextView) findViewById(R.id.tv_count_down);

        //获取验证码倒计时
        timeCount = new TimeCount(59400L, 1000L, mTVCountTime, getApplicationContext());

        mChangeMobile = (Button) findViewById(R.id.button_change);
        mChangeMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().setVerificationCode(mVerificationCode.getText().toString());
                getViewModel().setPhoneNumber(mPhoneNumber.getText().toString());
                getViewModel().setPassword(mPassword.getText().toString());
                getViewModel().changeMobile();
            }
        });
        mTVCountTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the phone number is pushed before a code is requested. The code and
                // password are sent on submit.
                getViewModel().setPhoneNumber(mPhoneNumber.getText().toString());
                getViewModel().getCode();
            }
        });
        if (intent.getIntExtra("isLink", 1) == 0) { // 关联手机
            title = getString(R.string.link_to_phone);
            mChangeMobile.setText(R.string.link_immediately);
        } else { // 更新手机
            title = getString(R.string.change_mobile_number);
            mChangeMobile.setText(R.string.change_immediately);
        }

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0, title);

        setModelView(this);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public Class<ChangeMobileViewModel> getViewModelClass() {
        return ChangeMobileViewModel.class;
    }

    /**
     * IChangeMobileView
     */
    @Override
    public void changeSuccess() {
        alertMessage(String.format(getString(R.string.link_mobile_success), getViewModel().getPhoneNumber()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The caller gets RESULT_OK back together with the intent it launched this screen
                // with, which tells it the number was linked or changed.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }

    @Override
    public void sendSuccess() {
        timeCount.start();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a running countdown so it does not keep going after the activity is
        // destroyed. The null check covers a destroy that happens before onCreate has created the
        // countdown.
        if (timeCount != null)
            timeCount.cancel();
        super.onDestroy();
    }
}
