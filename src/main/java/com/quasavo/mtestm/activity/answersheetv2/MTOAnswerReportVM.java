/*
 * Holds the answer-sheet manager for the report screen, read from the arguments, and sets its
 * weak-reference flag, which defaults to true unless the arguments supply a value.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;

import com.quasavo.mtestm.common.MTOAnswerSheetManager;

import eu.inloop.viewmodel.AbstractViewModel;

public class MTOAnswerReportVM extends AbstractViewModel<MTOAnswerReportVMInterface> {
    public static final String ARG_ASMANAGER = "ARG_ASMANAGER";
    public static final String ARG_ASMANAGER_IS_WEAK_REFERENCE = "ARG_ASMANAGER_IS_WEAK_REFERENCE";
    MTOAnswerSheetManager asManager;
    boolean isASManagerWeakReference = true;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        isASManagerWeakReference = true;
        // ARG_ASMANAGER must be present, because setWeakReference is called on the result without
        // a null check.
        asManager = (MTOAnswerSheetManager) arguments.getSerializable(ARG_ASMANAGER);
        // The default of true applies only when the key is absent; an explicit false overrides it.
        if (arguments.containsKey(ARG_ASMANAGER_IS_WEAK_REFERENCE)) {
            isASManagerWeakReference = arguments.getBoolean(ARG_ASMANAGER_IS_WEAK_REFERENCE);
        }
        asManager.setWeakReference(isASManagerWeakReference);
    }

    @Override
    public void onBindView(MTOAnswerReportVMInterface view) {
        super.onBindView(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public MTOAnswerSheetManager asManager() {
        return asManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
