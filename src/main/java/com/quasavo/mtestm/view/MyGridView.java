package com.quasavo.mtestm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure all rows so the grid can sit inside a scrolling parent
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The top two bits of a MeasureSpec carry the mode, so MAX_VALUE >> 2 is the largest size
        // it can hold.
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
