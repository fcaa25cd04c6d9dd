/*
 * Shows the user's verified certificate name and number, queried through the shared helper in
 * Globals when the screen opens. The update button opens the verify screen for a result. When that
 * screen returns RESULT_OK, the query runs again and refreshes both fields. If the query reports
 * waiting or failure, this screen closes itself with RESULT_CANCELED.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.AbstractIDVerifyHelper;
import com.quasavo.mtestm.viewinterface.IUserIDVerifyDetailView;
import com.quasavo.mtestm.viewmodel.UserIDVerifyDetailViewModel;

/**
 * 证件验证详情 页面
 */
public class UserIDVerifyDetailActivity extends BaseActivity<IUserIDVerifyDetailView, UserIDVerifyDetailViewModel> implements IUserIDVerifyDetailView{

    /**
     * Request code that ties the result from the verify screen back to this screen in
     * onActivityResult.
     */
    static final int REQUEST_IDVERIFY = 1002;

    TextView mTVCertNo;
    TextView mTVCertName;
    Button mButtonUpdate;

    @Override
    public Class<UserIDVerifyDetailViewModel> getViewModelClass() {
        return UserIDVerifyDetailViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_idverify_detail);

        ButterKnife.bind(this);

        mTVCertNo = findViewById(R.id.tv_certno);
        mTVCertName = findViewById(R.id.tv_certname);

        mButtonUpdate = findViewById(R.id.button_update);

        mButtonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserIDVerifyDetailActivity.this, UserIDVerifyActivity.class);
                // Launched for a result, so a successful re-verification triggers a reload here.
                startActivityForResult(intent, REQUEST_IDVERIFY);
            }
        });

        createNavigationBar(R.layout.actionbar_back_title,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.title_id_verify));

        setModelView(this);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The first query runs only after the views and navigation bar are set up, so the
        // callbacks can fill the text views.
        reloadData();
    }

    /**
     * Queries the current verification through the helper and writes the name and number into the
     * text views on success. It does nothing when no helper is installed.
     */
    private void reloadData() {
        if (Globals.idVerifyHelper != null) {
            Globals.idVerifyHelper.queryVerify(UserIDVerifyDetailActivity.this, new AbstractIDVerifyHelper.OnIDVerifiedListener() {
                @Override
                public void onIDVerifiedSuccess(String certName, String certNo) {
                    mTVCertName.setText(certName);
                    mTVCertNo.setText(certNo);
                }

                @Override
                public void onIDVerifiedWaiting() {
                    // There is nothing verified to show yet, so the screen closes instead of
                    // showing empty fields.
                    setResult(Activity.RESULT_CANCELED, getIntent());
                    finish();
                }

                @Override
                public void onIDVerifiedFailed(int errorCode, String errorMessage) {
                    setResult(Activity.RESULT_CANCELED, getIntent());
                    finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed re-verification leaves the values already on screen unchanged.
        if ((requestCode == REQUEST_IDVERIFY) && (resultCode == Activity.RESULT_OK)) {
            reloadData();
        }
    }
}
