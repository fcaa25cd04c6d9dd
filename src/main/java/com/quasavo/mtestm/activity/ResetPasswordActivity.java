/*
 * Shows a password-reset screen with an email mode and a phone mode, and passes the entered values
 * to ResetPasswordViewModel. Two segment buttons toggle between the email field and the phone
 * layout, recording the choice in mRegisterType and in the view model's reset type. The reset
 * button copies only the current mode's fields before calling resetPassword(). In phone mode a
 * verification code is requested through the countdown view, and sendSuccess starts the timer.
 * Either success callback shows a dialog whose button closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.TimeCount;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IResetPasswordView;
import com.quasavo.mtestm.viewmodel.ResetPasswordViewModel;

public class ResetPasswordActivity extends BaseActivity<IResetPasswordView, ResetPasswordViewModel>
        implements IResetPasswordView {

    static final String TAG = "ResetPasswordActivity";

    TimeCount time;

    ClearEditText mETEmailAddress;
    Button mButtonReset;
    Button mResetPwdEmail, mResetPwdPhone;
    /**
     * Reset mode despite its name: 0 for email, 1 for phone. It is set to 0 in onCreate and
     * changed only by the segment buttons.
     */
    int mRegisterType;
    LinearLayout mLayoutPhone;
    TextView mTVCountTime;
    EditText mETVerificationCode;
    ClearEditText mETPhoneNumber;
    ClearEditText mETPassword;
    ClearEditText mETConfirmPassword;
    LinearLayout mLayoutMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        ButterKnife.bind(this);
        mETEmailAddress = (ClearEditText) findViewById(R.id.edit_email_address);
        mRegisterType = 0;
        mLayoutPhone = (LinearLayout) findViewById(R.id.layout_phone);
        mResetPwdEmail = (Button) findViewById(R.id.button_email);
        mResetPwdPhone = (Button) findViewById(R.id.button_phone);
        mTVCountTime = (TextView) findViewById(R.id.tv_count_down);
        mETPhoneNumber = (ClearEditText) findViewById(R.id.edit_phone_number);
        mETVerificationCode = (EditText) findViewById(R.id.edit_verification_code);
        mETPassword = (ClearEditText) findViewById(R.id.edit_phone_password);
        mETConfirmPassword = (ClearEditText) findViewById(R.id.edit_phone_confirm_password);
        mButtonReset = (Button) findViewById(R.id.button_reset);
        mLayoutMode = (LinearLayout) findViewById(R.id.layout_mode);

        // With the selector hidden, the mode can never leave 0, so only email reset is reachable.
        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            mLayoutMode.setVisibility(View.INVISIBLE);
        }

        // Uses the same timer setup as the registration screen; it is started in sendSuccess and
        // cancelled in onDestroy.
        time = new TimeCount(59400, 1000, mTVCountTime, getApplicationContext());

        mResetPwdEmail.setText(getString(R.string.by_email));
        mResetPwdPhone.setText(getString(R.string.by_mobile));

        // Email mode hides the whole phone layout and shows only the address field. The local mode
        // and the view model's type are updated together so the reset button and the view model
        // agree.
        mResetPwdEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mETEmailAddress.setVisibility(View.VISIBLE);
                mLayoutPhone.setVisibility(View.GONE);
                mResetPwdEmail.setTextColor(Color.WHITE);
                mResetPwdEmail.setBackgroundResource(R.drawable.seg_left_full);
                mResetPwdPhone.setTextColor(getAttrColor(R.attr.navigation_background_color));
                mResetPwdPhone.setBackgroundResource(getAttrResourceId(R.attr.seg_right));
                mRegisterType = 0;
                getViewModel().setResetPwdType(0);
            }
        });

        mResetPwdPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mETEmailAddress.setVisibility(View.GONE);
                mLayoutPhone.setVisibility(View.VISIBLE);
                mResetPwdEmail.setTextColor(getAttrColor(R.attr.navigation_background_color));
                mResetPwdEmail.setBackgroundResource(getAttrResourceId(R.attr.seg_left));
                mResetPwdPhone.setTextColor(getAttrColor(R.attr.white));
                mResetPwdPhone.setBackgroundResource(R.drawable.seg_right_full);
                mRegisterType = 1;
                getViewModel().setResetPwdType(1);
            }
        });

        // Sends the number currently in the field, so a code can be requested before the reset
        // button has ever been pressed.
        mTVCountTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //点击获取验证码
                getViewModel().setPhoneNumber(mETPhoneNumber.getText().toString());
                getViewModel().getCode();

            }
        });

        mETEmailAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mETEmailAddress.setCursorVisible(true);
            }
        });

        createNavigationBar( R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.reset_password));
        setModelView(this);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mButtonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email mode sets only the address. Phone mode sets the number, the code and both
                // passwords, so every phone field is re-read on each tap.
                if(mRegisterType==0){
                    getViewModel().setEmailAddress(mETEmailAddress.getText().toString());
                }else if(mRegisterType==1){
                    getViewModel().setPhoneNumber(mETPhoneNumber.getText().toString());
                    getViewModel().setVerificationCode(mETVerificationCode.getText().toString());
                    getViewModel().setPhonePassword(mETPassword.getText().toString());
                    getViewModel().setPhoneConfirmPassword(mETConfirmPassword.getText().toString());
                }
                getViewModel().resetPassword();
            }
        });
    }

    @Override
    public Class<ResetPasswordViewModel> getViewModelClass() {
        return ResetPasswordViewModel.class;
    }

    @Override
    public void resetPwdSuccessByEmail() {
        alertMessage(String.format(getString(R.string.reset_password_success), getViewModel().emailAddress()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void resetPwdSuccessByPhone() {
        alertMessage(getString(R.string.reset_password_true), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void sendSuccess() {
        time.start();
    }

    @Override
    public void onDestroy() {
        // Stops the countdown before the activity is torn down. Unlike the registration screen,
        // there is no null check here.
        time.cancel();
        super.onDestroy();
        if (!Globals.isMTestMCN()) {
            Globals.isMTestMEECN();
        }
    }
}
