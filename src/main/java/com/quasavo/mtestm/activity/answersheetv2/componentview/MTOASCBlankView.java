/*
 * A fixed-height empty spacer: it is always available, never reports a status change, and on each
 * build only sets vertical orientation and a full-width height of calViewHeight(600) converted by
 * dpToPx.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.widget.LinearLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;

public class MTOASCBlankView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T>{

    public MTOASCBlankView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath asIndexPath, T asComponentViewInterface) {
        super(context, asManager, asIndexPath, asComponentViewInterface);

        if (isAvailable())
        {
            createSubViews();
        }
    }

    @Override
    public void createSubViews()
    {
        removeAllViews();

        if (!isAvailable())
        {
            return;
        }

        this.setOrientation(LinearLayout.VERTICAL);
        // The height is the spacer's whole effect, since no children are added.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(600))));
    }

    @Override
    public void layoutViews()
    {
        super.layoutViews();
    }

    @Override
    public boolean isAvailable() {
        // Unconditionally available, so the constructor always builds it.
        return true;
    }

    @Override
    public boolean isStatusChanged() {
        return false;
    }
}
