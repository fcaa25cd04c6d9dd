package com.quasavo.mtestm.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

/**
 * Google sign-in, filled in by the flavour that ships it (Globals.googleLoginHelper).
 */
public abstract class AbstractGoogleLoginHelper {

    public interface GoogleLoginCallback {
        void onSuccess(String idToken);

        void onFail(String message);
    }

    /**
     * Called from the hosting activity's onCreate, before addLoginButton and signOut.
     */
    public abstract void onActivityCreate(Activity activity);

    public abstract int addLoginButton(LinearLayout linearLayoutBottom, GoogleLoginCallback callback);

    /**
     * Must receive the hosting activity's onActivityResult.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract int signOut();
}
