/*
 * Combines two drawables into one that switches between them on the checked state.
 */
package com.quasavo.mtestm.questionview;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds state-list drawables for the option buttons.
 */
public class LayerDrawable {
    public static Drawable createDrawableStateListChecked(Drawable normal, Drawable checked) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, checked);
        // The empty state set matches any state, so it has to come after the checked entry,
        // because the first matching entry wins.
        drawable.addState(new int[]{}, normal);
        return drawable;
    }
}
