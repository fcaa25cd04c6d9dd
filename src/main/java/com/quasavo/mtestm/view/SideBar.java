/*
 * Splits its height into 27 equal slots, one per letter. It maps the touch's y coordinate to a
 * slot index, and the choose index links that touch to drawing. Each change of slot highlights the
 * letter, calls the listener and fills the optional TextView. Lifting the finger clears both the
 * highlight and the TextView.
 */
package com.quasavo.mtestm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A vertical strip of the letters A-Z and "#" beside a contact list. Touching or dragging over it
 * reports the letter under the finger and shows it in the given TextView until the finger lifts.
 */
public class SideBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * -1 means no letter is highlighted; otherwise this is an index into LETTERS.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView mTextDialog;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // Example: a height of 540 px gives 20 px per letter. The text size is the smaller of 16
        // px and 80% of the width.
        float singleHeight = (float) getHeight() / LETTERS.length;
        paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
            paint.setFakeBoldText(i == choose);
            // The baseline sits 20% of a slot above the slot's bottom, so letter 0 is drawn at y =
            // 16 when slots are 20 px high.
            canvas.drawText(LETTERS[i], width / 2f, singleHeight * (i + 1) - singleHeight * 0.2f, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: y = 250 in a 540 px view gives 250 / 540 * 27 = 12.5, which truncates to 12,
        // the letter "M". A y slightly above the top also truncates to 0.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
        } else if (index != choose && index >= 0 && index < LETTERS.length) {
            choose = index;
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (mTextDialog != null) {
                mTextDialog.setText(LETTERS[index]);
                mTextDialog.setVisibility(View.VISIBLE);
            }
        }
        invalidate();
        // Returning true claims the gesture, so the later move and up events keep arriving here.
        return true;
    }
}
