/*
 * Draws the image through a circular clip path that is rebuilt on each draw from the current width
 * and height, so the circle follows size changes.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image clipped to the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {
    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a view 100 wide and 60 high gets a circle of radius 30 centred at (50, 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // Save and restore limit the clip to this view's own image drawing.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
