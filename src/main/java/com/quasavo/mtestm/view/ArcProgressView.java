/*
 * Draws a 270-degree ring gauge: a full grey background arc with a green arc on top whose sweep is
 * the progress fraction. The constructor reads progress and both colours from XML attributes
 * before init builds the two paints. onMeasure fixes a square area, centre and radius, and onDraw
 * paints both arcs. setProgress clamps to 0..1 but does not redraw, so call refresh afterwards.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.quasavo.mtestm.R;

public class ArcProgressView extends View{

    private static final int DEFAULT_PROGRESS_COLOR = Color.parseColor("#00B369"); //绿色圆弧
    private static final int DEFAULT_FILL_COLOR = Color.parseColor("#F5F6FA");// 灰色圆弧

    private Paint backArcPaint; //画灰色的圆弧
    private Paint fontArcPaint; //画绿色的圆弧

    private RectF rectF; //画圆弧的范围

    /**
     * Field initialisers run after the View constructor, so getContext is already available here.
     * The 6dp width is converted to pixels.
     */
    private float arcStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics()); //圆弧的宽度
    /**
     * Canvas angles run clockwise from 3 o'clock, so starting at 135 and sweeping 270 leaves a
     * 90-degree gap centred at the bottom.
     */
    private final int START_ANGLE = 135;//圆弧开始的位置
    private final int INNER_CIRCLE_SWEEP_ANGLE = 270; //圆弧总的范围

    private int centerX; //中心点 x 坐标
    private int centerY; //中心点y 坐标
    private int circleRadius; //圆弧的半径
    private int circleRectWidth; //包裹圆弧的矩形宽度

    private int mProgressColor = DEFAULT_PROGRESS_COLOR;
    private int mFillColor = DEFAULT_FILL_COLOR;

    /**
     * Fraction of the full sweep, kept within 0..1 by setProgress.
     */
    float mProgress; //进度(绿色圆弧的百分比)

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcProgressView);
        mProgress = a.getFloat(R.styleable.ArcProgressView_progress, 0f);
        mProgressColor = a.getColor(R.styleable.ArcProgressView_progress_color, mProgressColor);
        mFillColor = a.getColor(R.styleable.ArcProgressView_fill_color, mFillColor);

        a.recycle();

        // Must run after the attributes are read, so the paints pick up the configured colours.
        init();
    }

    private void init(){
        backArcPaint = new Paint();
        backArcPaint.setAntiAlias(true);
        backArcPaint.setColor(mFillColor);
        backArcPaint.setStrokeWidth(arcStrokeWidth);
        backArcPaint.setStyle(Paint.Style.STROKE);
        backArcPaint.setStrokeCap(Paint.Cap.ROUND); //圆弧的两边为圆角

        fontArcPaint = new Paint();
        fontArcPaint.setAntiAlias(true);
        fontArcPaint.setColor(mProgressColor);
        fontArcPaint.setStrokeWidth(arcStrokeWidth);
        fontArcPaint.setStyle(Paint.Style.STROKE);
        fontArcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int screenWidth, screenHeight;
        // AT_MOST on either side, as with wrap_content, falls back to a 200dp square.
        if(widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST){
            screenWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getContext().getResources().getDisplayMetrics());
            screenHeight = screenWidth; //将默认宽和高设置为 200dp
        }else{
            screenWidth = widthSpecSize;
            screenHeight = heightSpecSize;
        }

        circleRectWidth = Math.min(screenWidth, screenHeight);
        // At 45% there is room for half the stroke inside the square. At 400px, radius 180 and
        // centre 200 give an arc box from 20 to 380.
        circleRadius = (int) (circleRectWidth * 0.45f);
        centerX = circleRectWidth/2;
        centerY = circleRectWidth/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }


    private void drawChart(Canvas canvas){
        // Built once, on the first draw, from the centre and radius measured by then.
        if(rectF == null){
            rectF = new RectF(centerX - circleRadius,
                    centerY - circleRadius,
                    centerX + circleRadius,
                    centerY + circleRadius
            );
        }
        //绘制灰色圆弧，起始位置为圆弧起始位置，圆弧的长度为总长度
        canvas.drawArc(rectF, START_ANGLE, INNER_CIRCLE_SWEEP_ANGLE, false, backArcPaint);
        // Zero progress draws only the grey arc. A progress of 0.5 sweeps 135 degrees.
        if(mProgress > 0)
            canvas.drawArc(rectF, START_ANGLE, mProgress * INNER_CIRCLE_SWEEP_ANGLE, false, fontArcPaint);

    }

    /**
     * Values outside 0..1 are clamped, so -0.2 stores 0 and 1.5 stores 1.
     */
    public ArcProgressView setProgress(float progress){
        if(progress < 0){
            mProgress =  0;
        }else if(progress > 1){
            mProgress = 1;
        }else{
            this.mProgress = progress;
        }
        return this;
    }

    public void refresh(){
        invalidate();
    }
}
