/*
 * Holds the answer-sheet manager unpacked from the creation arguments and records whether item 0
 * is a level item, which the activity uses to shift grid positions by one. onCreate reads the
 * manager from args under ARG_ASMANAGER, so args must carry it; if it is absent, the
 * setWeakReference call on null throws.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;

import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;

import eu.inloop.viewmodel.AbstractViewModel;

public class MTOAnswerSheetVM extends AbstractViewModel<MTOAnswerSheetVMInterface> {
    public static final String ARG_ASMANAGER = "ARG_ASMANAGER";

    boolean mFirstItemIsLevel;
    MTOAnswerSheetManager asManager;

    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);
        this.asManager = (MTOAnswerSheetManager) args.getSerializable(ARG_ASMANAGER);
        this.asManager.setWeakReference(true);
        // The flag is reset on every onCreate and set again only when item 0 exists and is a level
        // item.
        this.mFirstItemIsLevel = false;
        MTOBaseASItem item = asManager.getItemAtIndex(0);
        // a leading level item (type 2) is not shown in the sheet
        if(item != null && item.type() == MTOAnswerSheetManager.MTBaseASItemType_Level)
            this.mFirstItemIsLevel = true;
    }

    @Override
    public void onBindView(MTOAnswerSheetVMInterface view) {
        super.onBindView(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public boolean firstItemIsLevel(){
        return mFirstItemIsLevel;
    }

    public MTOAnswerSheetManager asManager(){
        return asManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
