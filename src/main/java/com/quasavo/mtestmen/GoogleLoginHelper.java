/*
 * Runs Google Sign-In and passes the resulting ID token, or a failure message, to a
 * caller-supplied callback. The calls must come in order: onActivityCreate stores the activity and
 * builds the sign-in client, addLoginButton stores the callback and adds a button that launches
 * the sign-in intent, and the hosting activity then forwards its result to onActivityResult.
 * handleSignInResult turns that result into onSuccess or onFail. signOut also depends on the
 * client built in onActivityCreate.
 */
package com.quasavo.mtestmen;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.util.AbstractGoogleLoginHelper;

public class GoogleLoginHelper extends AbstractGoogleLoginHelper {
    /**
     * Request code used both to launch sign-in and to recognise its result, so other activity
     * results pass through untouched.
     */
    private static final int RC_SIGN_IN = 3001;
    GoogleSignInClient mGoogleSignInClient;
    Activity mActivity;
    GoogleLoginCallback mCallback;

    @Override
    public void onActivityCreate(Activity activity) {
        mActivity = activity;
        // Configure sign-in to request the user's ID token and email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored, so the hosting activity can forward all
        // of its results here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which routes the
            // outcome to onFail instead of onSuccess.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The ID token is available because the options call requestIdToken.
            String idToken = account.getIdToken();
            mCallback.onSuccess(idToken);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("GoogleLogin", "signInResult:failed code=" + e.getStatusCode());
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public int addLoginButton(LinearLayout linearLayoutBottom, GoogleLoginCallback callback) {
        // The callback is stored here, so a sign-in result processed before addLoginButton would
        // find no callback.
        mCallback = callback;

        SignInButton loginButton = new SignInButton(mActivity);
        loginButton.setSize(SignInButton.SIZE_WIDE);
        // Only the exact theme string "night" selects the dark colour scheme, and any other value
        // keeps the default.
        if (MTOPrefs.getThemeMode().compareTo("night") == 0) {
            loginButton.setColorScheme(SignInButton.COLOR_DARK);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(Globals.dpToPx(30), Globals.dpToPx(10), Globals.dpToPx(30), Globals.dpToPx(10));

        linearLayoutBottom.addView(loginButton, layoutParams);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the client built in onActivityCreate, so that method must have run before
                // the button is clicked.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        return 0;
    }

    @Override
    public int signOut() {
        // The task returned by signOut is not observed, and 0 is returned at once.
        mGoogleSignInClient.signOut();
        return 0;
    }
}
