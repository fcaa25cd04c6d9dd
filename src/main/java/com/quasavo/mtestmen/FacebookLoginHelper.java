/*
 * Adds a Facebook login button to a given layout and reports a successful login's user id and
 * token to the caller's callback. The button registers with a static CallbackManager, which
 * onActivityResult feeds, so the hosting activity must forward its results here for the login to
 * finish. clearAccessToken drops the SDK's current token.
 */
package com.quasavo.mtestmen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.util.AbstractFacebookLoginHelper;
import com.quasavo.mtestm.util.LogUtil;

import java.util.Arrays;

public class FacebookLoginHelper extends AbstractFacebookLoginHelper {
    /**
     * Shared across all instances and replaced on each addLoginButton call, so only the most
     * recently added button receives results.
     */
    public static CallbackManager callbackManager;

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results arriving before any button was added are ignored rather than dereferencing null.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int addLoginButton(Activity activity, LinearLayout linearLayoutBottom, final FacebookLoginCallback callback) {
        LoginButton loginButton = new LoginButton(activity);
        loginButton.setPermissions(Arrays.asList("email", "public_profile"));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(Globals.dpToPx(30), Globals.dpToPx(10), Globals.dpToPx(30), Globals.dpToPx(10));

        linearLayoutBottom.addView(loginButton, layoutParams);

        // The manager is created before registerCallback, because the callback must be tied to the
        // same manager that onActivityResult later feeds.
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LogUtil.d("TAG", "facebook login success");

                // A success without an access token does not reach the callback, so the caller
                // hears nothing in that case.
                if (loginResult.getAccessToken() != null) {
                    callback.onSuccess(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
                }
            }

            @Override
            public void onCancel() {
                // Cancellation and errors are only logged, and the caller's callback is never
                // notified of either.
                LogUtil.d("TAG", "facebook login cancelled");

            }

            @Override
            public void onError(FacebookException exception) {
                LogUtil.d("TAG", "facebook login exception");
                exception.printStackTrace();
            }
        });

        return 0;
    }

    @Override
    public int clearAccessToken(Context context) {
        // Setting the current token to null only when one exists leaves a logged-out state
        // untouched.
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.setCurrentAccessToken(null);
        }
        return 0;
    }
}
