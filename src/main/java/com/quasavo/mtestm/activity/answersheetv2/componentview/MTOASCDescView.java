/*
 * Shows the question's description as one full-width row with 10 dp side padding, built by the
 * base helper createDescViewWith from the question's descId and descs. The view is available
 * whenever a question exists, and isStatusChanged always returns false, so it never reports a need
 * to rebuild.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;

public class MTOASCDescView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    public MTOASCDescView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T asComponentViewInterface) {
        super(context, asManager, indexPath, asComponentViewInterface);
        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        return question() != null;
    }

    @Override
    public boolean isStatusChanged() {
        return false;
    }

    @Override
    public void createSubViews() {
        // Views are cleared before the availability check, so an unavailable instance ends up
        // empty instead of keeping an earlier description.
        removeAllViews();
        if (!isAvailable()) {
            return;
        }

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setPadding(Globals.dpToPx(10.0), 0, Globals.dpToPx(10.0), 0);


        View descsTextView = createDescViewWith(question().descId(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, mQuestion.descs(), true, -1);
        this.addView(descsTextView);

    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }


}
