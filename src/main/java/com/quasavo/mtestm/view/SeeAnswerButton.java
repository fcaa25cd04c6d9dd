/*
 * Builds its whole look in code. It reads the theme's accent colour and uses it for the text and
 * outline. A StateListDrawable of three rounded GradientDrawables covers the disabled, pressed and
 * default states.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

/**
 * The rounded, outlined button placed under a question (see answer, give a hint, and the like).
 * It takes the theme's accent colour; pressed it is filled lightly, disabled it turns grey.
 */
public class SeeAnswerButton extends Button {

    public SeeAnswerButton(Context context) {
        super(context);
        TypedValue value = new TypedValue();
        int accent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                ? value.data : Color.rgb(0x1E, 0x88, 0xE5);
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                getResources().getDisplayMetrics());
        int stroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());

        StateListDrawable background = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so disabled is listed before pressed,
        // and the empty state set comes last as the default.
        background.addState(new int[]{-android.R.attr.state_enabled}, shape(radius, stroke, Color.LTGRAY, Color.TRANSPARENT));
        // The pressed fill keeps the accent's RGB and sets alpha to 0x33. Example: 0xFF1E88E5
        // becomes 0x331E88E5.
        background.addState(new int[]{android.R.attr.state_pressed}, shape(radius, stroke, accent, (accent & 0x00FFFFFF) | 0x33000000));
        background.addState(new int[]{}, shape(radius, stroke, accent, Color.TRANSPARENT));
        setBackground(background);
        setTextColor(accent);
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        // Removes the default button's press elevation animation, so the flat outline is not
        // lifted when pressed.
        setStateListAnimator(null);
    }

    private static GradientDrawable shape(float radius, int stroke, int strokeColor, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setStroke(stroke, strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }
}
