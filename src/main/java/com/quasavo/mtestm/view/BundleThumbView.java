/*
 * Paints a summary card as a custom View: onDraw stacks label/value rows for author, certificate,
 * modified date, exam count and a wrapped description. All values are read from public fields that
 * the caller fills before drawing. Labels are gray at a 10dp left margin, and values start 120dp
 * to their right. convertViewToBitmap renders the same drawing into an off-screen bitmap, and
 * further helpers draw wrapped text into a given rectangle or a scaled icon with a centered
 * caption.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.quasavo.mtestm.R;

public class BundleThumbView extends View
{
    Context mContext;
    Paint mPaint;
    /**
     * Values shown by onDraw. init sets them to empty strings, so a fresh view draws blank rows
     * instead of passing null to drawText.
     */
    public String title;
    public String authorName;
    public String authorCertDesc;
    public String modified;
    public int    examsCount;
    public String desc;
    public BundleThumbView(Context context) {
        super(context);
        mContext = context;
        init();

    }

    public BundleThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public BundleThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * Uses the current laid-out size, so it must run after layout; a zero width or height makes
     * Bitmap.createBitmap throw.
     */
    public Bitmap convertViewToBitmap()
    {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        draw(new Canvas(bitmap));

        return bitmap;
    }

    private void init()
    {
        title = "";
        authorName = "";
        authorCertDesc = "";
        modified = "";
        examsCount = 0;
        desc = "";
    }

    /**
     * Rounds to the nearest pixel: 17dp at density 1.5 is 25.5 + 0.5, which becomes 26 px.
     */
    public static int dp2px(Context context, float dpValue)//根据手机的分辨率从 dp 的单位 转成为 px(像素)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Draws the label in gray at left and the value in the given color colLength further right.
     * top is a text baseline, not a top edge.
     */
    private void drawLabelValue(Canvas canvas, int left, int top, int colLength, String label, String value, int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//画笔

        int    fontSize = dp2px(mContext, 17);
        paint.setStrokeWidth(dp2px(mContext, 1));//笔宽1dp

        paint.setTextSize(fontSize);//设置字体大小

        paint.setColor(Color.GRAY);

        canvas.drawText(label, left, top, paint);//画出字符串

        paint.setColor(color);

        canvas.drawText(value, left + colLength, top, paint);//画出字符串
    }

    /**
     * Like drawLabelValue, but the value is wrapped by a StaticLayout to whatever canvas width
     * remains after left + colLength.
     */
    private void drawLabelValueMultiLines(Canvas canvas, int left, int top, int colLength, String label, String value, int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//画笔

        int    fontSize = dp2px(mContext, 17);
        paint.setStrokeWidth(dp2px(mContext, 1));//笔宽1dp

        paint.setTextSize(fontSize);//设置字体大小

        paint.setColor(Color.GRAY);

        canvas.drawText(label, left, top, paint);//画出字符串

        paint.setColor(color);


        int allWidth = canvas.getWidth();


        TextPaint textPaint = new TextPaint();
        textPaint.setColor(color);
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        StaticLayout myStaticLayout = new StaticLayout(value,textPaint,
                allWidth - left - colLength, Layout.Alignment.ALIGN_NORMAL,
                1.0F,0.0F, true);

        // StaticLayout draws from its top edge while drawText uses a baseline, so the wrapped
        // value starts below the label's baseline. save and restore confine the translation to
        // this one layout draw.
        canvas.save();
        canvas.translate(left + colLength, top);
        myStaticLayout.draw(canvas);//多行文本============
        canvas.restore();//还原之前的状态
    }

    /**
     * Draws a label and a wrapped value inside area and returns the wrapped text's height in
     * pixels, so a caller can stack areas.
     */
    private float drawLabelValueArea(Canvas canvas, Rect area, int colLength, String label, String value, int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//画笔

        paint.setStrokeWidth(dp2px(mContext, 1));//笔宽1dp

        int    fontSize = dp2px(mContext, 17);
        paint.setTextSize(fontSize);//设置字体大小

        paint.setColor(Color.GRAY);

        canvas.drawText(label, area.left, area.top, paint);//画出字符串

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(color);
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        StaticLayout myStaticLayout = new StaticLayout(value,textPaint,
                area.width() - colLength, Layout.Alignment.ALIGN_NORMAL,
                1.0F,0.0F, false);

        float lineHeight = (float)myStaticLayout.getHeight();

        canvas.save();
        // Shifting up by fontSize moves the layout's top edge about one line above area.top, which
        // brings its first line near the label's baseline.
        canvas.translate(area.left + colLength, area.top - fontSize);
        myStaticLayout.draw(canvas);//多行文本============
        canvas.restore();//还原之前的状态

        return lineHeight;
    }

    private void drawAction(Canvas canvas, String name, Rect aArea, Bitmap bitImage)
    {
        int width = bitImage.getWidth();
        int height = bitImage.getHeight();
        final int IMAGE_HEIGHT = dp2px(mContext, 60);

        Matrix matrix = new Matrix();
        // The scale maps the bitmap's width to 60dp and is applied to both axes to keep the aspect
        // ratio: a 240 px wide image, with 60dp equal to 120 px, gets 0.5.
        float resizeScale = IMAGE_HEIGHT / (float) width;
        matrix.postScale(resizeScale, resizeScale);

        Bitmap senceBMP = Bitmap.createBitmap(bitImage, 0, 0,
                bitImage.getWidth(), bitImage.getHeight(), matrix, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//画笔

        // Centers the scaled image horizontally in aArea and aligns it with the area's top.
        int imageLeft = aArea.left + (aArea.width() - IMAGE_HEIGHT) / 2;
        canvas.drawBitmap(senceBMP, imageLeft, aArea.top, paint);

        paint.setStrokeWidth(dp2px(mContext, 1));//笔宽1dp

        int    fontSize = dp2px(mContext, 19);
        paint.setTextSize(fontSize);

        paint.setColor(Color.GRAY);

        // 设置对齐类型 CENTER 居中对齐  LEFT 左对齐 RIGHT 右对齐
        // Rect rect  矩形 minX, minY, maxX, maxY
        int imageBottom = aArea.top + IMAGE_HEIGHT;
        int textTop = imageBottom + dp2px(mContext, 10);
        int height2 = dp2px(mContext, 30);
        Rect textRect = new Rect(aArea.left, textTop, aArea.right, textTop + height2);

        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Centers the text vertically in textRect: with top 0, bottom 60, fontMetrics.top -40 and
        // fontMetrics.bottom 10, the baseline is (60 + 0 - 10 + 40) / 2 = 45, so the glyphs span 5
        // to 55.
        int baseline = (textRect.bottom + textRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        // 下面这行是实现水平居中，drawText对应传入textRect.centerX()
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(name, textRect.centerX(), baseline, paint );

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width   = canvas.getWidth();

        int textTop = 0;
        int height  = dp2px(mContext, 15);
        int height2 = dp2px(mContext, 30);
        int left    = dp2px(mContext, 10);
        int colLength = dp2px(mContext, 120);

        // The first baseline sits at 15dp and each following row 30dp lower. The description comes
        // last because its height varies.
        textTop   += height;
        drawLabelValue(canvas, left, textTop, colLength, mContext.getString(R.string.author), authorName, Color.BLUE);
        textTop   += height2;
        drawLabelValue(canvas, left, textTop, colLength, mContext.getString(R.string.cert), authorCertDesc, Color.BLACK);
        textTop   += height2;
        drawLabelValue(canvas, left, textTop, colLength, mContext.getString(R.string.modified), modified, Color.BLACK);
        textTop   += height2;
        drawLabelValue(canvas, left, textTop, colLength, mContext.getString(R.string.number_of_exams), String.format("%d", examsCount), Color.BLACK);
        textTop   += height2;
        drawLabelValueMultiLines(canvas, left, textTop, colLength, mContext.getString(R.string.description), desc, Color.BLACK);

        height = dp2px(mContext, 80);
        textTop= height;


    }
}
