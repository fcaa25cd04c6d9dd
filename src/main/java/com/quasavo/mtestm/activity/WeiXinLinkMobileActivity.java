/*
 * Links a phone number to the account using an SMS code. The user types a phone number and a code;
 * tapping the count-down label hands the phone number to the view model and asks for a code, and
 * the change button hands over both code and phone number before calling linkMobile. The view
 * model answers through sendSuccess, which starts the count-down, and linkSuccess, which returns
 * RESULT_OK and closes. The count-down timer is shared by those callbacks and onDestroy.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.TimeCount;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IWeiXinLinkMobileView;
import com.quasavo.mtestm.viewmodel.WeiXinLinkMobileViewModel;

public class WeiXinLinkMobileActivity extends BaseActivity<IWeiXinLinkMobileView, WeiXinLinkMobileViewModel> implements IWeiXinLinkMobileView {

    ClearEditText mPhoneNumber;
    ClearEditText mPassword;
    EditText mVerificationCode;
    Button mChangeMobile;
    TextView mTVCountTime;
    TimeCount timeCount;

    /**
     * Set only in onCreate, to the navigation bar title.
     */
    String title = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weixin_link_mobile);
        ButterKnife.bind(this);

        getIntent();

        mPhoneNumber = (ClearEditText) findViewById(R.id.edit_phone_number);
        mVerificationCode = (EditText) findViewById(R.id.edit_verification_code);

        mTVCountTime=(TextView)findViewById(R.id.tv_count_down);
        // Built before the listeners are set, so sendSuccess and onDestroy always find it
        // assigned.
        timeCount = new TimeCount(59400, 1000,mTVCountTime,getApplicationContext());

        mChangeMobile = (Button) findViewById(R.id.button_change);
        mChangeMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are set before linkMobile, which takes no arguments and so works
                // from what the view model already holds.
                getViewModel().setVerificationCode(mVerificationCode.getText().toString());
                getViewModel().setPhoneNumber(mPhoneNumber.getText().toString());
                getViewModel().linkMobile();
            }
        });


        mTVCountTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number is set again here so the code goes to the number typed now,
                // even if it was edited after an earlier request.
                getViewModel().setPhoneNumber(mPhoneNumber.getText().toString());
                getViewModel().getCode();

            }
        });

        title = getString(R.string.link_to_phone);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, title);

        setModelView(this);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels the count-down tied to this screen's label before the activity goes away.
        timeCount.cancel();
        super.onDestroy();
    }

    @Override
    public Class<WeiXinLinkMobileViewModel> getViewModelClass()
    {
        return WeiXinLinkMobileViewModel.class;
    }

    @Override
    public void linkSuccess() {
        // The intent that started this screen is returned as the result data, so the caller gets
        // its own extras back.
        setResult(RESULT_OK,getIntent());
        finish();
    }

    @Override
    public void sendSuccess() {
        timeCount.start();
    }
}
