/*
 * Confirms the mobile number bound to the current account with an SMS code. onCreate looks up the
 * views, builds the back-title navigation bar, registers this activity as the view model's view
 * and wires two taps: the count-down label asks the view model to send a code, and the verify
 * button passes the typed code. The view model answers through getSMSVerifyCodeSuccess, which
 * starts the count-down, and verifyMobileCompleted, which returns RESULT_OK and closes. The
 * count-down timer is shared by those callbacks and onDestroy, which cancels it.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.TimeCount;
import com.quasavo.mtestm.viewinterface.IVerifyMobileView;
import com.quasavo.mtestm.viewmodel.VerifyMobileViewModel;

public class VerifyMobileActivity extends BaseActivity<IVerifyMobileView, VerifyMobileViewModel> implements IVerifyMobileView {
    static final String TAG = "VerifyMobileActivity";

    TextView mTVBoundMobile;
    EditText mMobileVerifyCode;
    TextView mTVMobileCountDown;
    Button mButtonVerify;
    TimeCount mMobileTimeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_mobile);
        ButterKnife.bind(this);
        mTVMobileCountDown = (TextView)findViewById(R.id.tv_count_down);
        mMobileVerifyCode = (EditText)findViewById(R.id.edit_verification_code);
        // The timer is built here, before any listener is set, so getSMSVerifyCodeSuccess always
        // finds it assigned.
        mMobileTimeCount = new TimeCount(59400, 1000, mTVMobileCountDown, getApplicationContext());

        mTVBoundMobile = (TextView)findViewById(R.id.tv_bound_mobile);
        mButtonVerify = (Button)findViewById(R.id.button_verify);

        String title = getString(R.string.title_verify_mobile);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, title);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back reports RESULT_CANCELED, so the caller can tell it apart from the
                // RESULT_OK set after a successful verification.
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        setModelView(this);
        mButtonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is passed as typed, untrimmed and possibly empty; any checking is left
                // to the view model.
                getViewModel().verifyMobile(mMobileVerifyCode.getText().toString());
            }
        });
        // The count-down label doubles as the send-code button.
        mTVMobileCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().getSMSVerifyCode();
            }
        });
        refreshView();
    }

    public void refreshView() {
        // The single %s in the format string is filled with the mobile number of the global
        // account.
        String boundMobile = String.format(getString(R.string.bound_mobile_is_s), Globals.account().mobile());
        mTVBoundMobile.setText(boundMobile);
    }

    @Override
    public void verifyMobileCompleted() {
        toastMessage(getString(R.string.success));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void getSMSVerifyCodeSuccess() {
        // The count-down begins only once the view model reports the code was sent, not when the
        // label is tapped.
        mMobileTimeCount.start();
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled so it stops working on this screen's label once the activity is
        // destroyed.
        if (mMobileTimeCount != null) {
            mMobileTimeCount.cancel();
        }
        super.onDestroy();
    }

    @Override
    public Class<VerifyMobileViewModel> getViewModelClass() {
        return VerifyMobileViewModel.class;
    }
}
