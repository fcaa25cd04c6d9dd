/*
 * A text view that draws its own bubble, a rounded rectangle with a triangular pointer on one
 * side, in the color taken from its original background. init reads that color and the optional
 * XML settings for direction and pointer position, then clears the real background. onMeasure
 * enlarges wrap-content sizes to make room for the pointer, and onDraw shrinks the rectangle on
 * the pointer's side and fills the triangle in the freed strip before the text is drawn on top.
 * Only setArrowDirection changes the pointer after construction, and it triggers a redraw.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.LogUtil;

public class RectArrowTextView extends TextView {

    /**
     * Pixel depth of the pointer; also half the width of its base, because the base points sit
     * this far to each side of the tip.
     */
    private float mArrowHeight;
    private float mRadius;
    private boolean  mArrowIsCenter;
    /**
     * In pixels after init: 0 means centered, a positive value is an offset from the left or top
     * edge, and a negative value is an offset back from the right or bottom edge.
     */
    private int mArrowLocation;
    private int mBgColor;
    private ArrowDirection mArrowDirection;

    public RectArrowTextView(Context context) {
        super(context);
        init(null);
    }

    public RectArrowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RectArrowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        mArrowHeight = Globals.dpToPx(10);//px
        mRadius = Globals.dpToPx(6);
        mArrowDirection = ArrowDirection.ArrowDirectionBottom;
        mArrowIsCenter = true;
        mArrowLocation = 0;

        // get background color, and clear all background
        ColorDrawable background = getBackground() instanceof ColorDrawable
                ? (ColorDrawable)(getBackground()) : null;
        mBgColor = background != null ? background.getColor() : Color.TRANSPARENT;
        setBackground(new ColorDrawable(Color.TRANSPARENT));

        // Views created in code keep the defaults: pointer at the bottom, centered, 10dp deep,
        // with a 6dp corner radius.
        if (attrs == null)
            return;

        // get parameters from xml
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RectArrowTextView,
                0, 0);
        for (int i = 0; i < a.getIndexCount(); ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.RectArrowTextView_arrow_direction) {
                // Matching ignores case; any other word leaves the current direction unchanged.
                String direction = a.getString(i);
                if (direction.equalsIgnoreCase("top")) {
                    mArrowDirection = ArrowDirection.ArrowDirectionTop;
                }
                else if (direction.equalsIgnoreCase("bottom")) {
                    mArrowDirection = ArrowDirection.ArrowDirectionBottom;
                }
                else if (direction.equalsIgnoreCase("left")) {
                    mArrowDirection = ArrowDirection.ArrowDirectionLeft;
                }
                else if (direction.equalsIgnoreCase("right")) {
                    mArrowDirection = ArrowDirection.ArrowDirectionRight;
                }
            }
            else if (attr == R.styleable.RectArrowTextView_arrow_location) {
                // The XML value is read as dp and converted, so for example -20 becomes the pixel
                // count of 20dp measured back from the far edge.
                mArrowLocation = a.getInteger(i, 0);
                mArrowLocation = Globals.dpToPx(mArrowLocation);

                if (mArrowLocation == 0) {
                    mArrowIsCenter = true;
                }
                else {
                    mArrowIsCenter = false;
                }
            }
        }
        a.recycle();
    }

    public void setArrowDirection(ArrowDirection direction) {
        mArrowDirection = direction;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Only wrap-content style measurement grows the size; with an exact size the pointer strip
        // is taken out of the space the text already has. Width grows only for left and right
        // pointers, height only for top and bottom ones.
        if (widthSpecMode == MeasureSpec.AT_MOST) {
            LogUtil.d("TAG", "widthSpecMode AT_MOST");
            if (mArrowDirection == ArrowDirection.ArrowDirectionLeft
                    || mArrowDirection == ArrowDirection.ArrowDirectionRight) {
                width += (int)mArrowHeight;
            }
        }

        if (heightSpecMode == MeasureSpec.AT_MOST) {
            LogUtil.d("TAG", "heightSpecMode AT_MOST");
            if (mArrowDirection == ArrowDirection.ArrowDirectionTop
                    || mArrowDirection == ArrowDirection.ArrowDirectionBottom) {
                height += (int)mArrowHeight;
            }
        }
        LogUtil.d("TAG", "width=" + width + ", height=" + height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true); // 抗锯齿
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE); // 填充并描边
        paint.setColor(mBgColor);

        int height = getHeight();
        int width = getWidth();
        RectF rect = new RectF(); // 实例化一个矩形
        float radius = mRadius;
        float arrowHeight = mArrowHeight;
        Point[] pointList = new Point[3];
        pointList[0] = new Point();
        pointList[1] = new Point();
        pointList[2] = new Point();

        rect.left = 0; // 矩形左边坐标
        rect.top = 0; // 矩形上面坐标
        rect.right = width; // 矩形右下角x坐标
        rect.bottom = height; // 矩形右下角y坐标

        // First places the tip along the edge the pointer sits on: x for top and bottom pointers,
        // y for left and right ones. The other coordinate is set in the direction switch below.
        if (mArrowIsCenter) {
            if (mArrowDirection == ArrowDirection.ArrowDirectionTop
                    || mArrowDirection == ArrowDirection.ArrowDirectionBottom) {
                pointList[0].x = width / 2;
            }
            else {
                pointList[0].y = height / 2;
            }
        }
        else {
            if (mArrowDirection == ArrowDirection.ArrowDirectionTop
                    || mArrowDirection == ArrowDirection.ArrowDirectionBottom) {
                if (mArrowLocation > 0) {
                    pointList[0].x = mArrowLocation;
                }
                else {
                    // With a negative location the tip is offset from the far edge; on a 200px
                    // wide view a location of -60px puts the tip at x = 140.
                    pointList[0].x = width + mArrowLocation;
                }
            }
            else {
                if (mArrowLocation > 0) {
                    pointList[0].y = mArrowLocation;
                }
                else {
                    pointList[0].y = height + mArrowLocation;
                }
            }
        }

        // 根据上下左右矩形值
        if (mArrowDirection == ArrowDirection.ArrowDirectionTop) {
            rect.top = arrowHeight;
            pointList[0].y = 0;
            pointList[1].x = (int) (pointList[0].x - arrowHeight);
            pointList[1].y = (int) rect.top;
            pointList[2].x = (int) (pointList[0].x + arrowHeight);
            pointList[2].y = (int) rect.top;
        }
        else if (mArrowDirection == ArrowDirection.ArrowDirectionBottom) {
            rect.bottom = rect.bottom - arrowHeight;
            pointList[0].y = height;
            pointList[1].x = (int) (pointList[0].x - arrowHeight);
            pointList[1].y = (int) rect.bottom;
            pointList[2].x = (int) (pointList[0].x + arrowHeight);
            pointList[2].y = (int) rect.bottom;
        }
        else if (mArrowDirection == ArrowDirection.ArrowDirectionLeft) {
            rect.left = arrowHeight;
            pointList[0].x = 0;
            pointList[1].x = (int)rect.left;
            pointList[1].y = (int)(pointList[0].y - mArrowHeight);
            pointList[2].x = (int)rect.left;
            pointList[2].y = (int)(pointList[0].y + arrowHeight);
        }
        else if (mArrowDirection == ArrowDirection.ArrowDirectionRight) {
            rect.right = width - arrowHeight;
            pointList[0].x = width;
            pointList[1].x = (int) rect.right;
            pointList[1].y = (int)(pointList[0].y - arrowHeight);
            pointList[2].x = (int) rect.right;
            pointList[2].y = (int)(pointList[0].y + arrowHeight);
        }

        // The rectangle and the triangle share one paint, and FILL_AND_STROKE with a 1px stroke
        // lets the triangle's base overlap the rectangle's edge so no seam shows.
        canvas.drawRoundRect(rect, radius, radius, paint); // 画圆角矩形
        LogUtil.d("TAG", "rect.x=" + rect.left + " y=" + rect.top);
        Path path = new Path();
        path.moveTo(pointList[0].x, pointList[0].y);// 此点为多边形的起点
        path.lineTo(pointList[1].x, pointList[1].y);
        path.lineTo(pointList[2].x, pointList[2].y);
        path.close(); // 使这些点构成封闭的多边形
        canvas.drawPath(path, paint);

        // The text is drawn last, over the bubble.
        super.onDraw(canvas);
    }

    /**
     * Which side of the view the pointer sticks out from.
     */
    public enum ArrowDirection {
        ArrowDirectionTop,
        ArrowDirectionBottom,
        ArrowDirectionLeft,
        ArrowDirectionRight
    }
}
