/*
 * Verifies the user's ID by reading a certificate number and a holder name, passing both to the
 * shared helper in Globals and reporting the outcome to the caller through the activity result. A
 * tap on the verify button trims both fields and calls verify on the helper. Success shows a
 * dialog and returns RESULT_OK once it is dismissed. A waiting state returns RESULT_CANCELED
 * straight away. Failure shows a message and keeps the screen open so the user can edit and try
 * again. The back button also returns RESULT_CANCELED.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.AbstractIDVerifyHelper;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IUserIDVerifyView;
import com.quasavo.mtestm.viewmodel.UserIDVerifyViewModel;

/**
 * 证件验证 页面
 */
public class UserIDVerifyActivity extends BaseActivity<IUserIDVerifyView, UserIDVerifyViewModel> implements IUserIDVerifyView{

    ClearEditText mETCertNo;
    ClearEditText mETCertName;
    Button mButtonVerify;

    @Override
    public Class<UserIDVerifyViewModel> getViewModelClass() {
        return UserIDVerifyViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_idverify);

        ButterKnife.bind(this);

        // The fields are looked up with findViewById after setContentView, so they do not depend
        // on ButterKnife annotations.
        mETCertNo = findViewById(R.id.edit_certno);
        mETCertName = findViewById(R.id.edit_certname);

        mButtonVerify = findViewById(R.id.button_verify);

        mButtonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are trimmed, so input that is only spaces reaches
                // the helper as an empty string.
                String certNo = mETCertNo.getText().toString().trim();
                String certName = mETCertName.getText().toString().trim();

                // This runs on every tap, before the helper is checked, so it happens even when no
                // verification can start.
                MTestMApplication.getInstance().refreshLastSplashAdTime();
                // With no helper installed the tap does nothing more, and the screen gives no
                // feedback.
                if (Globals.idVerifyHelper != null) {
                    Globals.idVerifyHelper.verify(UserIDVerifyActivity.this, certName, certNo, new AbstractIDVerifyHelper.OnIDVerifiedListener() {
                        @Override
                        public void onIDVerifiedSuccess(String certName, String certNo) {
                            String successMessage = getString(R.string.id_verify_success);
                            alertMessage(successMessage, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The result is sent only after the user dismisses the success
                                    // dialog; the detail screen reloads on RESULT_OK.
                                    setResult(Activity.RESULT_OK, getIntent());
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onIDVerifiedWaiting() {
                            // The waiting state is reported as a cancel, with no dialog, so the
                            // caller does not reload.
                            setResult(Activity.RESULT_CANCELED, getIntent());
                            finish();
                        }

                        @Override
                        public void onIDVerifiedFailed(int errorCode, String errorMessage) {
                            // An empty or null message from the helper is replaced by the generic
                            // failure string.
                            String failMessage = TextUtils.isEmpty(errorMessage) ? getString(R.string.id_verify_failed) : errorMessage;
                            // The empty listener only lets the dialog close; the activity stays
                            // open for a retry.
                            alertMessage(failMessage, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                    });
                }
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
                // Leaving with the back bar always reports a cancel and passes back the launching
                // intent.
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
