/*
 * Covers its area with a translucent black layer and cuts transparent rounded-rectangle holes at
 * the given rectangles, so parts of the screen beneath stand out. Setting the rectangles or the
 * corner radius requests a redraw.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quasavo.mtestm.Globals;

import java.util.ArrayList;
import java.util.List;

public class HollowGuideView extends View {

    private Paint mPaint;
    private List<RectF> mHollowRectList = new ArrayList<>();

    private int mBackgroundColor;
    private PorterDuffXfermode mXfermode;

    private float mRadius;

    public HollowGuideView(Context context) {
        super(context);
        initLayout();
    }

    public HollowGuideView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initLayout();
    }

    private void initLayout() {
        getResources();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColor = Color.parseColor("#B0000000");
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        mRadius = (float) Globals.dpToPx(8.0);
    }

    public void setRadius(float radius) {
        mRadius = radius;
        postInvalidate();
    }

    /**
     * A null or empty list is ignored and the previous holes stay. Otherwise the list is replaced
     * and holds the same RectF objects the caller passed.
     */
    public void setRectList(List<RectF> rectList) {
        if (rectList != null && !rectList.isEmpty()) {
            mHollowRectList.clear();
            for (RectF rect : rectList) {
                mHollowRectList.add(rect);
            }
            postInvalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The offscreen layer confines CLEAR to the dimming drawn here. Restoring it composites
        // the layer, holes included, back over what lies beneath.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(mBackgroundColor);
        // punch transparent rounded holes into the dimmed layer
        if (mHollowRectList != null) {
            for (RectF rect : mHollowRectList) {
                mPaint.setXfermode(mXfermode);
                canvas.drawRoundRect(rect, mRadius, mRadius, mPaint);
            }
        }

        // Resetting the xfermode stops later draws with mPaint from also clearing pixels.
        mPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }


}
