/*
 * Confirms a completed payment by showing the VIP expiry date read from preferences as yyyy-MM-dd.
 * It reports RESULT_OK whether the user leaves by the navigation button or the system back key.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.viewinterface.IPaySuccessView;
import com.quasavo.mtestm.viewmodel.PaySuccessViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PaySuccessActivity extends BaseActivity<IPaySuccessView, PaySuccessViewModel> implements IPaySuccessView {
    // region UI components
    TextView mVIPExpireIs;
    // endregion

    // region Constants
    static final String TAG = "PaySuccessActivity";
    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        ButterKnife.bind(this);
        mVIPExpireIs = (TextView)findViewById(R.id.tv_vip_expire_is);

        // The stored expiry is in seconds and Date needs milliseconds. The 1000L literal keeps the
        // multiply in long; 3,000,000 seconds is 3,000,000,000 ms, which is past the int limit of
        // 2,147,483,647.
        Date vipExpireTime = new Date(MTOPrefs.getUserVipExpired() * 1000L);
        // Formats with the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        mVIPExpireIs.setText(String.format(getString(R.string.your_vip_expire_is), sdf.format(vipExpireTime)));
        
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.title_pay_success));
        setModelView(this);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish, so the caller sees success.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK here as well, so leaving with the system back key reports success just
        // like the navigation button.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public Class<PaySuccessViewModel> getViewModelClass() {
        return PaySuccessViewModel.class;
    }
}
