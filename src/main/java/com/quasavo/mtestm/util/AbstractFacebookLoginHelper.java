package com.quasavo.mtestm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

/**
 * Facebook sign-in, filled in by the flavour that ships it (Globals.facebookLoginHelper).
 */
public abstract class AbstractFacebookLoginHelper {

    public interface FacebookLoginCallback {
        void onSuccess(String userId, String accessToken);
    }

    /**
     * Adds the login button to the layout; a successful login reaches the callback.
     */
    public abstract int addLoginButton(Activity activity, LinearLayout linearLayoutBottom, FacebookLoginCallback callback);

    /**
     * Must receive the hosting activity's onActivityResult.
     */
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract int clearAccessToken(Context context);
}
