/*
 * Lets the user change or set the account password by one of three verification modes: old
 * password, SMS code or email code. The active mode is held in ChangePwdViewModel. onCreate binds
 * the views, wires the listeners and calls refreshView. refreshView shows the panel for the
 * current mode and sets the footer link to name the mode a tap would switch to. Tapping that link
 * compares its text against known strings to choose the next mode, so the label written by
 * refreshView is what drives switching. The change button sends the new and confirm passwords plus
 * the mode's credential to the matching view-model call, and the view model answers through the
 * IChangePwdView callbacks.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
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
import com.quasavo.mtestm.viewinterface.IChangePwdView;
import com.quasavo.mtestm.viewmodel.ChangePwdViewModel;

public class ChangePwdActivity extends BaseActivity<IChangePwdView, ChangePwdViewModel> implements IChangePwdView {
    static final String TAG = "ChangePwdActivity";

    /**
     * Shown only in old-password mode, while the new and confirm password fields are read in every
     * mode.
     */
    ClearEditText mETOldPassword;
    ClearEditText mETNewPassword;
    ClearEditText mETConfirmPassword;
    Button mButtonChange;

    View mLayoutPasswordMode;

    View mLayoutMobileMode;
    TextView mTVMobileCountDown;
    EditText mMobileVerifyCode;
    /**
     * Count-down for the SMS code link; it is started only from getSMSVerifyCodeSuccess and
     * cancelled in onDestroy.
     */
    TimeCount mMobileTimeCount;

    View mLayoutEmailMode;
    TextView mTVEmailCountDown;
    EditText mEmailVerifyCode;
    /**
     * Same role as mMobileTimeCount, for the email code link.
     */
    TimeCount mEmailTimeCount;

    /**
     * Its text names the mode a tap switches to; refreshView writes it and the click listener
     * parses it back.
     */
    TextView mTVChangeMode;
    TextView mTVCurrentMode;
    /**
     * Holds the mode switch link, so hiding it removes the only way to change mode on this screen.
     */
    View mLayoutFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changepwd);
        ButterKnife.bind(this);

        mETOldPassword = (ClearEditText) findViewById(R.id.edit_old_password);
        mETNewPassword = (ClearEditText) findViewById(R.id.edit_new_password);
        mETConfirmPassword = (ClearEditText) findViewById(R.id.edit_confirm_password);
        mLayoutPasswordMode = findViewById(R.id.password_mode_layout);
        mLayoutMobileMode = findViewById(R.id.mobile_mode_layout);
        mLayoutEmailMode = findViewById(R.id.email_mode_layout);
        mLayoutFooter = findViewById(R.id.layout_footer);

        mTVMobileCountDown = (TextView) findViewById(R.id.tv_count_down);
        mMobileVerifyCode = (EditText) findViewById(R.id.edit_verification_code);
        // Both timers get the same arguments: 60 * 990 = 59400 as the first and 1000 as the
        // second, each bound to its own count-down TextView.
        mMobileTimeCount = new TimeCount(60 * 990L, 1000L, mTVMobileCountDown, getApplicationContext());

        mTVEmailCountDown = (TextView) findViewById(R.id.tv_email_count_down);
        mEmailVerifyCode = (EditText) findViewById(R.id.edit_email_verification_code);
        mEmailTimeCount = new TimeCount(60 * 990L, 1000L, mTVEmailCountDown, getApplicationContext());

        mTVChangeMode = (TextView) findViewById(R.id.tv_change_mode);
        mTVCurrentMode = (TextView) findViewById(R.id.tv_current_mode);

        mButtonChange = (Button) findViewById(R.id.button_change);

        mETOldPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is turned on only once the field has been tapped.
                mETOldPassword.setCursorVisible(true);
            }
        });

        String title = getString(R.string.change_password);
        // An account with no password yet gets the set-password title instead of change-password.
        if (Globals.account().pwdIsEmpty()) {
            title = getString(R.string.set_password);
        }
        createNavigationBar(R.layout.actionbar_change_pwd, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, title);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving from the navigation bar reports RESULT_CANCELED; only changePwdCompleted
                // reports RESULT_OK.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Runs after every view field is assigned and before refreshView, which reads
        // currentMode() from the view model.
        setModelView(this);
        // mode 0: old password, 1: SMS code, 2: email code
        mButtonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode passes a different first argument: the old password, the SMS code or
                // the email code. A mode matching none of the three does nothing.
                if (getViewModel().currentMode() == ChangePwdViewModel.MTOChangePassWordMode_OldPassword)
                {
                    getViewModel().changePwd(mETOldPassword.getText().toString(),
                            mETNewPassword.getText().toString(), mETConfirmPassword.getText().toString());
                }
                else if (getViewModel().currentMode() == ChangePwdViewModel.MTOChangePassWordMode_Mobile)
                {
                    getViewModel().changePwdByMobile(mMobileVerifyCode.getText().toString(),
                            mETNewPassword.getText().toString(), mETConfirmPassword.getText().toString());
                }
                else if (getViewModel().currentMode() == ChangePwdViewModel.MTOChangePassWordMode_Email)
                {
                    getViewModel().changePwdByEmail(mEmailVerifyCode.getText().toString(),
                            mETNewPassword.getText().toString(), mETConfirmPassword.getText().toString());
                }
            }
        });

        mTVMobileCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().getSMSVerifyCode();
            }
        });

        mTVEmailCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().getEmailVerifyCode();
            }
        });

        mTVChangeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label set by refreshView picks the target mode. For example, in old-password
                // mode with isMTestMCN() true and a verified mobile, the label reads
                // use_sms_verification_instead, so a tap switches to mobile mode and redraws.
                if (mTVChangeMode.getText().toString().compareTo(getString(R.string.use_sms_verification_instead)) == 0) {
                    getViewModel().setCurrentMode(ChangePwdViewModel.MTOChangePassWordMode_Mobile);
                    refreshView();
                } else if (mTVChangeMode.getText().toString().compareTo(getString(R.string.use_email_verification_instead)) == 0) {
                    getViewModel().setCurrentMode(ChangePwdViewModel.MTOChangePassWordMode_Email);
                    refreshView();
                } else if (mTVChangeMode.getText().toString().compareTo(getString(R.string.use_password_validation_instead)) == 0) {
                    getViewModel().setCurrentMode(ChangePwdViewModel.MTOChangePassWordMode_OldPassword);
                    refreshView();
                }
            }
        });

        // First render, for whatever mode the view model starts in.
        refreshView();
    }

    /**
     * Makes exactly one of the three mode panels visible and sets the current-mode caption and the
     * switch link to match that mode.
     */
    public void refreshView() {
        if (getViewModel().currentMode() == ChangePwdViewModel.MTOChangePassWordMode_OldPassword) {
            mTVCurrentMode.setText(getString(R.string.use_password_validation));

            mLayoutPasswordMode.setVisibility(View.VISIBLE);
            mLayoutMobileMode.setVisibility(View.GONE);
            mLayoutEmailMode.setVisibility(View.GONE);

            // SMS is offered only when isMTestMCN() is true and the mobile is verified; in every
            // other case old-password mode offers email instead.
            if (Globals.isMTestMCN())
            {
                if (Globals.account().mobileVerified())
                {
                    mTVChangeMode.setText(getString(R.string.use_sms_verification_instead));
                }
                else
                {
                    mTVChangeMode.setText(getString(R.string.use_email_verification_instead));
                }
            }
            else
            {
                mTVChangeMode.setText(getString(R.string.use_email_verification_instead));
            }

            mLayoutFooter.setVisibility(View.VISIBLE);
        } else if (getViewModel().currentMode() == ChangePwdViewModel.MTOChangePassWordMode_Mobile) {
            mTVCurrentMode.setText(getString(R.string.use_sms_verification));

            mLayoutPasswordMode.setVisibility(View.GONE);
            mLayoutMobileMode.setVisibility(View.VISIBLE);
            mLayoutEmailMode.setVisibility(View.GONE);

            // With no password set, the footer is hidden, so a code mode cannot switch back to
            // old-password mode; the link text is then left as it was.
            if (Globals.account().pwdIsEmpty())
            {
                mLayoutFooter.setVisibility(View.GONE);
            }
            else
            {
                mLayoutFooter.setVisibility(View.VISIBLE);
                mTVChangeMode.setText(getString(R.string.use_password_validation_instead));
            }
        } else if (getViewModel().currentMode() == ChangePwdViewModel.MTOChangePassWordMode_Email) {
            mTVCurrentMode.setText(getString(R.string.use_email_verification));

            mLayoutPasswordMode.setVisibility(View.GONE);
            mLayoutMobileMode.setVisibility(View.GONE);
            mLayoutEmailMode.setVisibility(View.VISIBLE);

            if (Globals.account().pwdIsEmpty())
            {
                mLayoutFooter.setVisibility(View.GONE);
            }
            else
            {
                mLayoutFooter.setVisibility(View.VISIBLE);
                mTVChangeMode.setText(getString(R.string.use_password_validation_instead));
            }
        }
    }

    @Override
    public void getSMSVerifyCodeSuccess() {
        // The count-down starts only when the view model reports the SMS code was sent, not when
        // the link is tapped.
        mMobileTimeCount.start();
    }

    @Override
    public void getEmailVerifyCodeSuccess() {
        mEmailTimeCount.start();
    }

    @Override
    public Class<ChangePwdViewModel> getViewModelClass() {
        return ChangePwdViewModel.class;
    }

    @Override
    public void onDestroy() {
        // Both timers are stopped before the activity is torn down.
        mMobileTimeCount.cancel();
        mEmailTimeCount.cancel();
        super.onDestroy();
    }

    @Override
    public void changePwdCompleted() {
        // RESULT_OK and finish happen only after the user dismisses the success alert.
        this.alertMessage(getString(R.string.update_pwd_success), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
