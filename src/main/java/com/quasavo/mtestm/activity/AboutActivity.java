/*
 * Runs the About screen, which shows the app version and links out to the update check, feedback,
 * terms of use and privacy policy. When Globals.isMTestMCN() is true it also shows a licence row,
 * a web-version row and a support-email row. Each of these rows is filled in and shown here.
 * Clicks are forwarded to the view model, which reports back through showAbout and
 * checkNewVersionCompleted after setModelView has attached this activity as its view. The update
 * dialog sends the user to the app-store page for this package, or shows a toast if no store app
 * can open it.
 */
package com.quasavo.mtestm.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.feedback.AddFeedbackSessionActivity;
import com.quasavo.mtestm.activity.feedback.UserFeedbacksActivity;
import com.quasavo.mtestm.viewinterface.IAboutView;
import com.quasavo.mtestm.viewmodel.AboutViewModel;

public class AboutActivity extends BaseActivity<IAboutView, AboutViewModel> implements IAboutView {
    static final String TAG = "AboutActivity";
    static final String WEB_VERSION_URL = "https://webapp.example";
    /**
     * Shown as-is in the licence row, and only when isMTestMCN() is true.
     */
    static final String CNAPPICP_LicenseNo = "粤ICP备15028995号-5A";
    static final String CNAPPICP_URL = "https://beian.miit.gov.cn/";
    /**
     * Shown as plain text only; unlike the licence and web rows, its row gets no click listener.
     */
    static final String SUPPORT_EMAIL = "support@app.example";

    TextView mTVVersion;
    TextView mButtonCheckNewVersion;
    TextView mButtonFeedback;
    TextView mButtonPrivacyPolicy;
    TextView mButtonTermsOfUse;
    TextView mTVCNICP;
    View mLayoutCNICP;
    TextView mTVWebVersion;
    View mLayoutWebVersion;
    TextView mTVSupportEmail;
    View mLayoutSupportEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        // None of the fields above carries @BindView, so the bind call fills nothing here and each
        // view is looked up by id below.
        ButterKnife.bind(this);

        mTVVersion = findViewById(R.id.value_version);
        mButtonCheckNewVersion = findViewById(R.id.button_check_new_version);
        mButtonFeedback = findViewById(R.id.button_feedback);
        mButtonPrivacyPolicy = findViewById(R.id.button_privacy_policy);
        mButtonTermsOfUse = findViewById(R.id.button_term_of_use);
        mLayoutCNICP = findViewById(R.id.layout_cnicp);
        mTVCNICP = findViewById(R.id.value_cnicp);
        // These three rows are only made visible under isMTestMCN(); in other builds they keep
        // whatever visibility the layout gives them.
        if (Globals.isMTestMCN()) {
            mLayoutCNICP.setVisibility(View.VISIBLE);
            mTVCNICP.setText(CNAPPICP_LicenseNo);
            mLayoutCNICP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CNAPPICP_URL));
                    startActivity(webIntent);
                }
            });
        }

        mLayoutWebVersion = findViewById(R.id.layout_web_version);
        mTVWebVersion = findViewById(R.id.value_web_version);
        if (Globals.isMTestMCN()) {
            mLayoutWebVersion.setVisibility(View.VISIBLE);
            mTVWebVersion.setText(WEB_VERSION_URL);
            mLayoutWebVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_VERSION_URL));
                    startActivity(webIntent);
                }
            });
        }

        mLayoutSupportEmail = findViewById(R.id.layout_support_email);
        mTVSupportEmail = findViewById(R.id.value_support_email);
        if (Globals.isMTestMCN()) {
            mLayoutSupportEmail.setVisibility(View.VISIBLE);
            mTVSupportEmail.setText(SUPPORT_EMAIL);
        }

        // The title string depends on isMTestMEECN(), a separate check from the isMTestMCN() rows
        // above.
        if (Globals.isMTestMEECN()) {
            createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.about_ee));
        } else {
            createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.about));
        }
        // Registers this activity as the IAboutView, so the view model's showAbout and
        // checkNewVersionCompleted calls land on the methods below.
        setModelView(this);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {finish();
            }
        });

        mButtonCheckNewVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No UI changes here; the outcome arrives later through checkNewVersionCompleted.
                getViewModel().checkNewVersion();
            }
        });

        mButtonFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-in user (valid account) sees their feedback list first, while anyone
                // else goes straight to the screen that starts a new feedback session.
                if (Globals.account().isValid()) {
                    Intent intent = new Intent();
                    intent.setClass(AboutActivity.this, UserFeedbacksActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(AboutActivity.this, AddFeedbackSessionActivity.class);
                    startActivity(intent);
                }
            }
        });

        mButtonTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AboutActivity.this, WebViewActivity.class);
                // Both policy buttons open the same WebViewActivity and differ only in the URL
                // from the view model and the title string.
                intent.putExtra("ARG_SOURCE", getViewModel().getTermsOfUseUrl());
                intent.putExtra("ARG_TITLE", getString(R.string.terms_of_use));
                startActivity(intent);
            }
        });

        mButtonPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("ARG_SOURCE", getViewModel().getPrivacyPolicyUrl());
                intent.putExtra("ARG_TITLE", getString(R.string.privacy_policy));
                startActivity(intent);
            }
        });
    }

    @Override
    public Class<AboutViewModel> getViewModelClass() {
        return AboutViewModel.class;
    }

    /**
     * The if unboxes hasNewer, so a null value would throw a NullPointerException instead of
     * reaching either branch.
     */
    @Override
    public void checkNewVersionCompleted(Boolean hasNewer, final String version, String description) {
        if (hasNewer) {
            // The resource format receives version first and description second; for example,
            // version "2.1" and description "fixes" fill its two placeholders in that order.
            String message = String.format(getString(R.string.whats_new_in_version), version, description);
            alertMessage(getString(R.string.update_available), message, getString(R.string.download), getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            // Reached when no installed app handles the market scheme, so the user
                            // gets a toast instead of a crash.
                            toastMessage(getString(R.string.not_found_app_market));
                        }
                    }
            });
        } else {
            // Single-message alert with no download action.
            alertMessage(getString(R.string.app_is_up_to_date));
        }
    }

    @Override
    public void showAbout(String version) {
        // Only fills the version label; the view model decides what text to send.
        mTVVersion.setText(version);
    }
}
