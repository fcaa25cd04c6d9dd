/*
 * Collects shape settings and builds a StateListDrawable holding one GradientDrawable for the
 * unpressed state and one for the pressed state. Each is a top-to-bottom two-color gradient
 * sharing the size, corner radii, shape and optional stroke. Callers set the colors, and usually
 * the radius and frame, then call getDrawable, which builds new drawables on each call. Static
 * helpers build ColorStateLists for pressed and checked states.
 */
package com.quasavo.mtestm.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class ColorDrawable {
    private int width;
    private int height;
    /**
     * Eight values in GradientDrawable order, produced by getRadius.
     */
    private float[] radius;
    private int strokerWidth=1;
    private int strokerColor=0;
    private int shape = GradientDrawable.RECTANGLE;
    private float strokeDashWidht=0;
    private float strokeDashGap=0;
    /**
     * Gradient colors for the unpressed state; lightColor holds the pressed ones.
     */
    private int [] normalColor;
    private int[] lightColor;

    public ColorDrawable() {
    }

    public void setFrame(int w, int h) {
        width = w;
        height = h;
    }

    public void setRadius(float r) {
        this.radius = getRadius(r, r, r, r);
    }
    /**
     * Needs at least four entries, ordered top-left, top-right, bottom-left, bottom-right.
     */
    public void setRadius(float[] radius) {
        this.radius = getRadius(radius[0], radius[1], radius[2], radius[3]);
    }
    /**
     * One color for both states gives a flat fill that does not change when pressed.
     */
    public void setColor(int color)
    {
        int[] colorA={color,color};
        setColor(colorA,colorA);
    }
    public void setColor(int nor,int platitude)
    {
        int[] norA={nor,nor};
        int[] plaA={platitude,platitude};
        setColor(norA,plaA);
    }
    public void setColor(int[] nor,int[] platitude)
    {
        normalColor=nor;
        lightColor=platitude;
    }

    public void setStrokeWidth(int width)
    {
        strokerWidth=width;
    }
    public void setStrokeColor(int color)
    {
        strokerColor=color;
    }
    public void setStrokeDashWidth(float width) {
        strokeDashWidht=width;
    }
    public void setStrokeDashGap(float gap) {
        strokeDashGap = gap;
    }
    public void setShape(int shape)
    {
        this.shape=shape;
    }

    private GradientDrawable getGradientDrawable(int[] colors) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setSize(width,height);
        gd.setCornerRadii(radius);
        // A stroke color of 0 means no border, whatever the width.
        if(strokerColor!=0) {
            gd.setStroke(strokerWidth, strokerColor, strokeDashWidht, strokeDashGap);
        }
        gd.setShape(shape);
        return gd;
    }
    public Drawable getDrawable() {
        StateListDrawable gd = new StateListDrawable();

        // Entries are matched in order: the first accepts any state that is not pressed, and the
        // second only the pressed state.
        gd.addState(new int[]{-android.R.attr.state_pressed}, getGradientDrawable(normalColor));

        gd.addState(new int[]{android.R.attr.state_pressed}, getGradientDrawable(lightColor));

        return gd;
    }



    /**
     * If both colors are 0 the list is empty, and if one is 0 the other fills both entries.
     * Otherwise pressed comes first so it wins over enabled, since a pressed view is usually
     * enabled as well.
     */
    public static ColorStateList createColorStateList(int normal, int pressed) {

        ColorStateList csl = null;
        if(normal== 0 && pressed== 0){
            int[] colors = new int[0];
            int[][] stateSpecSet = new int[0][];
            csl = new ColorStateList(stateSpecSet, colors);
        }else{
            int[] colors;
            if(normal == 0)
            {
                colors = new int[] {pressed,pressed};
            }
            else if(pressed == 0)
            {
                colors = new int[] {normal,normal};
            }
            else
            {
                colors = new int[] {pressed,normal};
            }



            int[][] states = new int[2][];
            states[0] = new int[]{ android.R.attr.state_pressed };
            states[1] = new int[]{ android.R.attr.state_enabled };
            csl = new ColorStateList(states, colors);

        }
        return csl;
    }

    public static ColorStateList createColorStateListChecked(int uncheckedColor, int checkedColor) {

        int[] colors = new int[]{uncheckedColor, checkedColor};
        int[][] states = new int[2][];
        states[0] = new int[]{-android.R.attr.state_checked};
        states[1] = new int[]{android.R.attr.state_checked};
        return new ColorStateList(states, colors);
    }
    /**
     * Expands four corner radii into GradientDrawable's x/y pairs in clockwise order from
     * top-left, so rightBottom fills slots 4–5 before leftBottom fills 6–7.
     */
    private float[] getRadius(float leftUp, float rightUp,
                                     float leftBottom, float rightBottom) {
        float[] r = new float[8];
        r[0]=r[1]=leftUp;
        r[2]=r[3]=rightUp;
        r[4]=r[5]=rightBottom;
        r[6]=r[7]=leftBottom;
        return r;
    }
}
