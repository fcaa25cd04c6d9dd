/*
 * Wraps a target view and a rounded red counter in a new FrameLayout that takes the target's place
 * in its parent. The constructor styles the badge and then swaps the target for that container, so
 * the target must already be attached to a ViewGroup parent. Position changes work by rewriting
 * the badge's FrameLayout gravity. Offsets use translation, so they do not change the layout.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A small counter drawn over a target view. The target is wrapped in a FrameLayout that also holds
 * the badge; the badge starts hidden until show() is called.
 * Positions: 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre.
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int mBadgePosition = POSITION_TOP_RIGHT;
    private final GradientDrawable mBackground = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int padding = dipToPixels(4);
        setPadding(padding, 0, padding, 0);
        setMinWidth(dipToPixels(18));
        setMinHeight(dipToPixels(18));
        // A radius of 9 dp is half the 18 dp minimum height, so a badge with one digit is drawn as
        // a circle and longer text becomes a pill.
        mBackground.setCornerRadius(dipToPixels(9));
        mBackground.setColor(Color.RED);
        setBackground(mBackground);
        setVisibility(View.GONE);
        applyTo(target);
    }

    private void applyTo(View target) {
        // The cast needs a ViewGroup parent; a detached target has no parent, and the calls below
        // would fail.
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(getContext());
        // Clipping is turned off in both the container and the old parent so a badge moved by
        // translation can draw outside the target's bounds.
        container.setClipChildren(false);
        parent.setClipChildren(false);
        // The index and layout params are read before removeView, so the container takes the
        // target's exact slot and size in the parent.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        if (parent instanceof RelativeLayout) {
            // Giving the container the target's id keeps RelativeLayout rules that refer to that
            // id attached to the container, which now holds the target's place.
            container.setId(target.getId());
        }
        parent.addView(container, index, params);
        container.addView(target);
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This must run after the badge is added to the container, because applyPosition casts its
        // layout params to FrameLayout.LayoutParams.
        applyPosition();
    }

    private void applyPosition() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        switch (mBadgePosition) {
            case POSITION_TOP_LEFT:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                params.gravity = Gravity.CENTER;
                break;
            // Covers POSITION_TOP_RIGHT and also any value outside 1 to 5, so an unknown position
            // shows the badge top right.
            default:
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        setLayoutParams(params);
    }

    public void setBadgePosition(int position) {
        mBadgePosition = position;
        applyPosition();
    }

    /**
     * Moves the badge by the given pixels from where its position puts it.
     */
    public void setBadgeCenterMargin(int horizontal, int vertical) {
        // Translation is applied after layout, so the offset moves only the drawn badge, counted
        // from the corner its gravity chose.
        setTranslationX(horizontal);
        setTranslationY(vertical);
    }

    public void setBadgeBackgroundColor(int color) {
        mBackground.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
