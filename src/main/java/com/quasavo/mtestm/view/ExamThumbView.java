/*
 * Draws an exam summary card directly onto a canvas: four label/value text rows for author,
 * version, modification time and question count, then a row of four equal-width action cells, each
 * an icon with a caption. Callers fill the public fields and the view paints them in onDraw. Every
 * size is given in dp and turned into pixels at draw time through dp2px. convertViewToBitmap runs
 * the same drawing into an offscreen bitmap, so the card can be captured as an image once the view
 * has been laid out.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.quasavo.mtestm.R;

public class ExamThumbView extends View {
    public String title;
    public String authorName;
    public String version;
    public String modified;
    public int questionsCount;
    public String desc;

    /**
     * Every text field starts as an empty string, so onDraw never passes null to drawText unless a
     * caller later assigns null.
     */
    private void init() {
        title = "";
        authorName = "";
        version = "";
        modified = "";
        questionsCount = 0;
        desc = "";
    }
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 15dp gives
        // 22.5 + 0.5 = 23.0, so 23px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Kept for the string lookups and the density that dp2px reads during drawing.
     */
    Context mContext;

    public ExamThumbView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ExamThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ExamThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    // view2Bitmap
    public Bitmap convertViewToBitmap() {
        //利用bitmap生成画布
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap above takes the current laid-out size, so call this only after layout;
        // Bitmap.createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(bitmap);
        //把view中的内容绘制在画布上
        draw(canvas);
        return bitmap;
    }

    Paint mPaint;

    /**
     * The grey label is drawn at left and the value, in the given colour, labelWidth pixels
     * further right. Both use the same baseline, top, and 17dp text.
     */
    private void drawLabelValue(Canvas canvas, int top, int left, int labelWidth, String label, String value, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);// 设置画笔
        int textSize = dp2px(mContext, 17);
        paint.setStrokeWidth(dp2px(mContext, 1f));  // 设置画笔粗细
        paint.setTextSize(textSize);
        paint.setColor(0xFF888888);
        canvas.drawText(label, left, top, paint);
        paint.setColor(color);
        canvas.drawText(value, left + labelWidth, top, paint);
    }
    /**
     * Works like drawLabelValue, but wraps the value with a StaticLayout across rect.width() minus
     * labelWidth. It returns the wrapped text's height in pixels, so a caller can move down past a
     * value that spans several lines.
     */
    private float drawLabelValueArea(Canvas canvas, Rect rect, int labelWidth, String label, String value, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);// 设置画笔
        paint.setStrokeWidth(dp2px(mContext, 1f));  // 设置画笔粗细
        int textSize = dp2px(mContext, 17);
        paint.setTextSize(textSize);
        paint.setColor(0xFF888888);
        canvas.drawText(label, rect.left, rect.top, paint);

        TextPaint tp_des = new TextPaint();
        tp_des.setColor(color);
        int text_size_des = textSize;
        tp_des.setTextSize(text_size_des);
        tp_des.setAntiAlias(true);

        StaticLayout layout_des = new StaticLayout(value, tp_des, rect.width() - labelWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        float fContentHeight = layout_des.getHeight();
        canvas.save();
        // drawText treats rect.top as a baseline, while a StaticLayout draws from its top edge, so
        // shifting up by the text size roughly lines up the first wrapped line with the label.
        canvas.translate(rect.left + labelWidth, rect.top - text_size_des);

        layout_des.draw(canvas);
        canvas.restore();
        return fContentHeight;
    }

    private void drawAction(Canvas canvas, String label, Rect rect, Bitmap thumbnail) {
        // 缩放
        int rawWidth = thumbnail.getWidth();
        int requiredHeight = dp2px(mContext, 60);
        Matrix matrix = new Matrix();
        // One factor for both axes keeps the aspect ratio and makes the icon exactly 60dp wide: a
        // 120px-wide source at density 1 gives 60/120 = 0.5 for width and height.
        float scaleWidth = ((float) requiredHeight) / rawWidth;
        float scaleHeight = scaleWidth;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap drawingBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);// 设置画笔
        // The scaled image is requiredHeight wide, so it starts half the leftover cell width in
        // from rect.left, which centres it horizontally.
        canvas.drawBitmap(drawingBitmap, rect.left + (rect.width() - requiredHeight) / 2, rect.top, paint);

        paint.setStrokeWidth(dp2px(mContext, 1f));  // 设置画笔粗细
        paint.setTextSize(dp2px(mContext, 19));
        //字体颜色
        paint.setColor(0xFF888888);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

        // The caption box begins 10dp below the 60dp icon and is 30dp tall.
        int rectTop = rect.top + requiredHeight + dp2px(mContext, 10);
        Rect textRect = new Rect(rect.left, rectTop, rect.right, rectTop + dp2px(mContext, 30));

        // This centres the text vertically in textRect: with top 100, bottom 130, metrics top -20
        // and bottom 5, the baseline is (230 - 5 + 20) / 2 = 122.
        int baseLine = (textRect.bottom + textRect.top
                - fontMetrics.bottom - fontMetrics.top) / 2;
        // With CENTER alignment, the x passed to drawText is the text's midpoint, hence centerX.
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label,  textRect.centerX(), baseLine, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int aw = canvas.getWidth();
        int top, left, labelWidth;

        // draw text
        top = dp2px(mContext, 15);
        // The first baseline sits 15dp down and each later row is 30dp lower, with values starting
        // 120dp to the right of the labels.
        left = dp2px(mContext, 10);
        labelWidth = dp2px(mContext, 120);
        drawLabelValue(canvas, top, left, labelWidth, mContext.getString(R.string.author), authorName, 0xFF0000FF);
        top += dp2px(mContext, 30);
        drawLabelValue(canvas, top, left, labelWidth, mContext.getString(R.string.version), version, 0xFF000000);
        top += dp2px(mContext, 30);
        drawLabelValue(canvas, top, left, labelWidth, mContext.getString(R.string.modified), modified, 0xFF000000);
        top += dp2px(mContext, 30);
        drawLabelValue(canvas, top, left, labelWidth, mContext.getString(R.string.number_of_questions), String.format("%d", questionsCount), 0xFF000000);

        Rect rect;
        Bitmap thumbnail;
        int fholI = aw;
        top += dp2px(mContext, 30);

        // This leaves a further 15dp gap, on top of the 30dp step, between the last text row and
        // the action cells.
        top += dp2px(mContext, 15);
        new Paint(Paint.ANTI_ALIAS_FLAG);

        // draw action 1/4
        rect = new Rect(0, top, aw / 4, top + fholI / 4);
        // Each of the four cells spans a quarter of the canvas width and, since fholI equals aw, a
        // quarter of that width in height, so the cells are square.
        String actionName = mContext.getString(R.string.action_practice_sequential);
        // The icons are decoded from resources on every onDraw pass and rescaled in drawAction.
        thumbnail = BitmapFactory.decodeResource(this.getResources(), R.mipmap.exam_operate_item_1);
        drawAction(canvas, actionName, rect, thumbnail);

        // draw action 2/4
        rect = new Rect(aw / 4, top, aw / 2, top + fholI / 4);
        actionName = mContext.getString(R.string.action_practice_random);
        thumbnail = BitmapFactory.decodeResource(this.getResources(), R.mipmap.exam_operate_item_2);
        drawAction(canvas, actionName, rect, thumbnail);


        // draw action 3/4
        rect = new Rect(aw / 2, top, aw* 3 / 4, top + fholI / 4);
        actionName = mContext.getString(R.string.action_my_favorites);
        thumbnail = BitmapFactory.decodeResource(this.getResources(), R.mipmap.exam_operate_item_5);
        drawAction(canvas, actionName, rect, thumbnail);

        // draw action 4/4
        rect = new Rect(aw* 3 / 4, top, aw, top + fholI / 4);
        actionName = mContext.getString(R.string.action_my_wrongs);
        thumbnail = BitmapFactory.decodeResource(this.getResources(), R.mipmap.exam_operate_item_6);
        drawAction(canvas, actionName, rect, thumbnail);

    }
}
