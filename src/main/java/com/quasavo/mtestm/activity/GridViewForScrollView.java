/*
 * A GridView that measures itself at the full height of all its rows, so it can sit inside a
 * scrolling parent that does the scrolling.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewForScrollView extends GridView {
    public GridViewForScrollView (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public GridViewForScrollView (Context context) {
        super (context);
    }
    public GridViewForScrollView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }
    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so Integer.MAX_VALUE >> 2 is the largest
        // size that fits. Under AT_MOST a GridView adds up its row heights up to that bound, which
        // means it takes its whole content height and never scrolls on its own.
        int heightMeasureSpec_custom = MeasureSpec.makeMeasureSpec (Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure (widthMeasureSpec, heightMeasureSpec_custom);
    }
}
