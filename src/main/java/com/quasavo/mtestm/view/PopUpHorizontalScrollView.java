/*
 * A horizontal scroll view that paints its own popup-style background: a stroked and filled
 * outline with a small upward-pointing notch along its top edge, drawn beneath the scrolled
 * content. The setters only store geometry and colors in fields, which onDraw reads on every pass
 * to rebuild the outline. No setter calls invalidate, so new values show on the next redraw.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PopUpHorizontalScrollView extends HorizontalScrollView {


        /**
         * Created once in initView and reused by every onDraw, which resets style, color and
         * stroke width before each use.
         */
        private Paint paint             = null;
        private float arrowWidth        = 30;
        private float arrowStartX      = 30;
        private float arrowMarginTop   = 5;
        private float strokeWidth      = 3;

        private int     strokeColor     = Color.GRAY;
        private int     backgroundColor = Color.GRAY;

    public PopUpHorizontalScrollView(Context context) {
        super(context);
        initView(context);

    }
    public PopUpHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    void initView(Context context) {
        // Without this flag a ViewGroup may skip onDraw, and the custom outline would never be
        // painted.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setArrowWdith(float wdith){
        arrowWidth = wdith;
    }
    public void setArrowStartX(int x){
        arrowStartX = x;
    }
    public void setArrowMarginTop(float margin){
        arrowMarginTop = margin;
    }

    /**
     * Stores the color for the fill pass in onDraw instead of setting a view background.
     */
    @Override
    public void setBackgroundColor(int color){
        backgroundColor = color;
    }

    public void setStrokeWidth(int width){
        strokeWidth = width;
    }

    public void setStrokeColor(int color){
        strokeColor = color;
    }
    @Override
    protected void onDraw(Canvas canvas) {

        int weith  = getWidth();
        int height = getHeight();


        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);

        // With the defaults (margin 5, arrow 30, stroke 3, start 30) on a 200x100 view, the points
        // are (3,35), (30,35), the tip (45,30), (60,35), (197,35), (194,97) and (3,97), so the
        // notch rises arrowMarginTop pixels above the box top.
        float pathStartY = arrowMarginTop + arrowWidth;
        float pathWidth = weith + 0 - strokeWidth;
        // Adding pathStartY back cancels the earlier subtraction, so for an integer height this is
        // simply the view height.
        float pathHeight =  (int)(height - arrowMarginTop-arrowWidth) + pathStartY;
        float arrowEndX = arrowStartX + arrowWidth;
        float arrowMid = arrowStartX + (arrowWidth/2);
        float pathStartX = 0 + strokeWidth;

        Path path = new Path();
        path.moveTo(pathStartX, pathStartY);
        path.lineTo(arrowStartX, pathStartY);
        path.lineTo(arrowMid, arrowWidth);
        path.lineTo(arrowEndX,pathStartY);
        path.lineTo(pathWidth, pathStartY);
        path.lineTo(pathWidth-strokeWidth, pathHeight - strokeWidth);
        path.lineTo(pathStartX, pathHeight - strokeWidth);
        path.close();
        canvas.drawPath(path, paint);

        // The fill goes over the same path after the stroke, so it covers the inner half of the
        // stroke line, and super.onDraw then paints the children on top.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawPath(path, paint);

        super.onDraw(canvas);
    }
}
