/*
 * Collects size, corner radii, fill colors, stroke and shape settings through setters, then builds
 * a StateListDrawable that swaps between two GradientDrawables when pressed. Each getDrawable call
 * builds fresh drawables from the current settings, so the setters must run before it. Two static
 * helpers build ColorStateLists for pressed and checked colors.
 */
package com.quasavo.mtestm.questionview;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class ColorDrawable {
    private int width;
    private int height;
    private int[] normalColor;
    private int[] lightColor;
    private float[] radius;
    private int strokerWidth = 1;
    /**
     * A stroke color of 0 means no stroke is drawn at all, and the width and dash settings then
     * have no effect.
     */
    private int strokerColor = 0;
    private float strokeDashWidht = 0.0f;
    private float strokeDashGap = 0.0f;
    private int shape = GradientDrawable.RECTANGLE; // 默认为长方形

    public void setFrame(int w, int h) {
        width = w;
        height = h;
    }

    public void setRadius(float r) {
        radius = getRadius(r, r, r, r);
    }

    /**
     * Takes at least four values in the order top-left, top-right, bottom-left, bottom-right.
     */
    public void setRadius(float[] r) {
        radius = getRadius(r[0], r[1], r[2], r[3]);
    }

    /**
     * Two equal gradient stops give a solid fill, the same in both states.
     */
    public void setColor(int color) {
        setColor(new int[]{color, color}, new int[]{color, color});
    }

    public void setColor(int normalColor, int lightColor) {
        setColor(new int[]{normalColor, normalColor}, new int[]{lightColor, lightColor});
    }

    public void setColor(int[] normalColor, int[] lightColor) {
        this.normalColor = normalColor;
        this.lightColor = lightColor;
    }

    public void setStrokeWidth(int pix) {
        strokerWidth = pix;
    }

    public void setStrokeColor(int color) {
        strokerColor = color;
    }

    public void setStrokeDashWidth(float dashWidth) {
        strokeDashWidht = dashWidth;
    }

    public void setStrokeDashGap(float dashGap) {
        strokeDashGap = dashGap;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    private GradientDrawable getGradientDrawable(int[] backgroundColor) {
        // Colors run top to bottom, with the first array element at the top.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColor);
        drawable.setSize(width, height);
        drawable.setCornerRadii(radius);
        if (strokerColor != 0) {
            drawable.setStroke(strokerWidth, strokerColor, strokeDashWidht,
                    strokeDashGap);
        }
        drawable.setShape(shape);

        return drawable;
    }

    /**
     * 获取StateListDrawable,用于Selector
     */
    public Drawable getDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        // While pressed the drawable shows lightColor, and in any other state it shows
        // normalColor.
        drawable.addState(new int[]{-android.R.attr.state_pressed}, getGradientDrawable(normalColor));
        drawable.addState(new int[]{android.R.attr.state_pressed}, getGradientDrawable(lightColor));
        return drawable;
    }

    /**
     * 创建ColorStateList,用于TextView Selected等
     */

    public static ColorStateList createColorStateList(int unPressedColor, int pressedColor) {
        int[] array;
        // If both colors are 0, the list is empty with no states. If only one is 0, the other
        // color fills both slots. Otherwise the pressed entry comes first, so an enabled view
        // shows pressedColor while pressed and unPressedColor otherwise. A view that is neither
        // pressed nor enabled matches no entry.
        if (unPressedColor == 0 && pressedColor == 0) {
            array = new int[]{};
            return new ColorStateList(new int[][]{}, array);
        }

        if (unPressedColor == 0) {
            array = new int[]{pressedColor, pressedColor};
        } else if (pressedColor == 0) {
            array = new int[]{unPressedColor, unPressedColor};
        } else {
            array = new int[]{pressedColor, unPressedColor};
        }
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{android.R.attr.state_enabled};
        return new ColorStateList(states, array);
    }

    public static ColorStateList createColorStateListChecked(int unCheckedColor, int checkedColor) {
        int[] array = new int[]{unCheckedColor, checkedColor};
        int[][] states = new int[2][];
        states[0] = new int[]{-android.R.attr.state_checked};
        states[1] = new int[]{android.R.attr.state_checked};
        return new ColorStateList(states, array);
    }
    /**
     * 获取radius
     *
     * @param topLeft     左上
     * @param topRight    右上
     * @param bottomLeft  左下
     * @param bottomRight 右下
     */
    private float[] getRadius(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        // Expands to the eight x/y values GradientDrawable.setCornerRadii expects, clockwise from
        // top-left, so bottom-right comes before bottom-left: arguments (1, 2, 3, 4) give
        // 1,1,2,2,4,4,3,3.
        return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }
}
