package com.quasavo.mtestm.util;

import android.app.Activity;

/**
 * Shares a link through a social network (Globals.facebookShareHelper).
 */
public abstract class AbstractShareHelper {

    public abstract int shareUrl(Activity activity, String url);
}
