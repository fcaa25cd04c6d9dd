/*
 * Sets up the build-specific Globals helpers right after the base onCreate. That includes a crash
 * restart helper that reopens this launcher as a new task. Then it starts the Facebook SDK and the
 * core, in that order, before handing control back to the base splash. The helpers must be in
 * place before appInit, so each setup step here runs before the core starts.
 */
package com.quasavo.mtestmen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.SDKInitHelper;
import com.quasavo.mtestm.util.AbstractStartSplashActivityHelper;

/**
 * Launcher of the international build: fills the Globals helper slots this build has helpers for,
 * starts the core (appInit), then lets the base splash decide what to show.
 */
public class SplashActivity extends com.quasavo.mtestm.activity.SplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Globals.facebookLoginHelper = new FacebookLoginHelper();
        Globals.googleLoginHelper = new GoogleLoginHelper();
        Globals.facebookShareHelper = new FacebookShareHelper();
        Globals.analyticsHelper = new GoogleAnalyticsHelper();
        Globals.payPresentHelper = new GooglePayPresentHelper();
        Globals.adPresentHelper = new NoAdPresentHelper();
        // Reopens this launcher from the application context and marks the intent as started after
        // a crash; FLAG_ACTIVITY_NEW_TASK is needed because the caller is not an activity.
        Globals.startSplashActivityHelper = new AbstractStartSplashActivityHelper() {
            @Override
            public void startSplashActivity() {
                Context context = MTestMApplication.sContext;
                Intent intent = new Intent(context, SplashActivity.class);
                intent.putExtra("started_after_crash", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };
        // Starts the Facebook SDK (its login button needs it) without its automatic event logging.
        Globals.sdkInitHelper = new SDKInitHelper() {
            @Override
            public void sdkInit(Context context) {
                // The check makes a repeated call a no-op once the SDK is set up.
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
                    FacebookSdk.setClientToken("YOUR_FACEBOOK_CLIENT_TOKEN");
                    FacebookSdk.setAutoInitEnabled(false);
                    FacebookSdk.setAutoLogAppEventsEnabled(false);
                    FacebookSdk.setAdvertiserIDCollectionEnabled(false);
                    FacebookSdk.sdkInitialize(context.getApplicationContext());
                }
            }
        };
        // The SDK is started here, before appInit, and stays reachable through Globals for later
        // callers.
        Globals.sdkInitHelper.sdkInit(this);

        MTestMApplication.getInstance().appInit();
        // Runs after the core is ready, so the base splash can choose its next screen from a
        // started app.
        afterOnCreate();
    }
}
