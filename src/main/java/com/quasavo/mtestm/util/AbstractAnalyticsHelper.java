package com.quasavo.mtestm.util;

import android.app.Activity;

/**
 * Usage events (Globals.analyticsHelper). getInstance returns the handle that the log methods take.
 */
public abstract class AbstractAnalyticsHelper {

    public abstract Object getInstance(Activity activity);

    public abstract void logExamPractice(Object instance, String practiceType);

    public abstract void logExamSource(Object instance, Boolean localSource, Boolean deletedPublic);
}
