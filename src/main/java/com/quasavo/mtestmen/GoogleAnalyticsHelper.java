/*
 * Records practice and exam-source events through Firebase Analytics. getInstance returns the
 * FirebaseAnalytics object as a plain Object, and callers pass it back into the log methods.
 */
package com.quasavo.mtestmen;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quasavo.mtestm.util.AbstractAnalyticsHelper;

public class GoogleAnalyticsHelper extends AbstractAnalyticsHelper {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public Object getInstance(Activity activity) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // Collection is switched on every time an instance is fetched.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        return firebaseAnalytics;
    }

    @Override
    public void logExamPractice(Object firebaseAnalytics, String practiceType) {
        // The log methods ignore a null handle and any object that is not a FirebaseAnalytics, so
        // a wrong handle logs nothing.
        if (firebaseAnalytics == null) {
            return;
        }
        if (firebaseAnalytics instanceof FirebaseAnalytics) {
            Bundle bundle = new Bundle();
            bundle.putString("practice_type", practiceType);
            ((FirebaseAnalytics) firebaseAnalytics).logEvent("exam_practice", bundle);
        }
    }

    @Override
    public void logExamSource(Object firebaseAnalytics, Boolean localSource, Boolean deletedPublic) {
        if (firebaseAnalytics == null) {
            return;
        }
        if (firebaseAnalytics instanceof FirebaseAnalytics) {
            Bundle bundle = new Bundle();
            bundle.putString("is_local", localSource.booleanValue() ? "true" : "false");
            // The flag is inverted. logExamSource(x, true, true) logs is_local "true" and
            // is_public "false", while deletedPublic false gives is_public "true".
            bundle.putString("is_public", deletedPublic.booleanValue() ? "false" : "true");
            ((FirebaseAnalytics) firebaseAnalytics).logEvent("exam_source", bundle);
        }
    }
}
