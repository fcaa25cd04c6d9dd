/*
 * Button that, once setSupport(true) is called, paints a rounded bar behind its text, split left
 * to right into the correct color up to correctPercent and the wrong color beyond it. The bar can
 * have an optional border. The setters only store values, so a change shows on the next draw.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonProgressView extends Button{
    int   wrongColor = Color.parseColor("#EF6B6C");   //错误颜色设为#EF6B6C
    int   correctColor = Color.parseColor("#4FAB58");    //正确颜色设为#4FAB58
    /**
     * Fraction from 0 to 1, used as a gradient stop position.
     */
    float correctPercent = 0f;
    boolean isSupport = false;
    float radius = 25.0f;
    float strokeWidth = 0.0f;
    //灰色
    int strokeColor = Color.parseColor("#A1A1A1");

    public ButtonProgressView(Context context) {
        super(context);
        initView(context);
    }

    public ButtonProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    void initView(Context context)
    {
        // Makes the background transparent so only the bar drawn in onDraw shows behind the text.
        setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
    }

    public void setCorrectPercent(float correctPercent) {
        this.correctPercent = correctPercent;
    }

    public void setSupport(boolean support) {
        isSupport = support;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setCorrectColor(int correctColor) {
        this.correctColor = correctColor;
    }

    public void setWrongColor(int wrongColor) {
        this.wrongColor = wrongColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(isSupport){
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            if(strokeWidth>0){
                // Inset by half the stroke so that the centered stroke stays inside the view
                // bounds.
                RectF strokeRect = new RectF(strokeWidth/2,strokeWidth/2, getWidth()-strokeWidth/2, getHeight()-strokeWidth/2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                paint.setStrokeWidth(strokeWidth);
                canvas.drawRoundRect(strokeRect,radius,radius,paint);
            }
            RectF rect = new RectF(strokeWidth,strokeWidth, getWidth()-strokeWidth, getHeight()-strokeWidth);

            // Repeated stops make a hard edge instead of a blend: 0.3 gives stops 0, 0.3, 0.3, 1,
            // which means solid correct color over the left 30% and wrong color after.
            LinearGradient linearGradient = new LinearGradient(rect.left, rect.top, rect.right, rect.top, new int[]{correctColor, correctColor,wrongColor, wrongColor}, new float[]{0, correctPercent,correctPercent,1}, Shader.TileMode.MIRROR);

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(linearGradient);
            // The fill is inset by the full stroke width, and its corner radius shrinks by the
            // same amount, so it follows the border's inner edge.
            canvas.drawRoundRect(rect,radius-strokeWidth,radius-strokeWidth,paint);
        }
        // Called last so the button's text draws on top of the bar.
        super.onDraw(canvas);
    }
}
