package com.quasavo.mtestm.util;

import android.app.Activity;

/**
 * Asks the user for a store review inside the app (Globals.inAppReviewHelper).
 */
public abstract class AbstractInAppReviewHelper {

    public interface InAppReviewHelperCallback {
        void onInAppReviewCompleted(boolean successful);
    }

    public abstract void launchInAppReview(Activity activity, InAppReviewHelperCallback callback);
}
