// Stand-in for com.youth.banner.BannerConfig (youth Banner library 1.4): banner style and indicator gravity values.
package com.youth.banner;

import android.view.Gravity;

public class BannerConfig {
    public static final int CIRCLE_INDICATOR = 1;
    public static final int CENTER = Gravity.CENTER_HORIZONTAL;
}
