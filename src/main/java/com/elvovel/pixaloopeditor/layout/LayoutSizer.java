package com.elvovel.pixaloopeditor.layout;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Sizes are given in units of a screen 1000 units wide and scaled to the screen's width in pixels.
 */
public class LayoutSizer {

    public static LinearLayout.LayoutParams scaledParams(Context context, int width, int height) {
        return new LinearLayout.LayoutParams(scaled(context, width), scaled(context, height));
    }

    public static RelativeLayout.LayoutParams scaledRelativeParams(Context context, int width, int height) {
        return new RelativeLayout.LayoutParams(scaled(context, width), scaled(context, height));
    }

    public static int scaled(Context context, int units) {
        // Height is also scaled by width, so shapes keep their proportions. For example, 500 units
        // on a 1080-pixel-wide screen give 500 * 1080 / 1000 = 540 px.
        return Math.round(units * context.getResources().getDisplayMetrics().widthPixels / 1000f);
    }
}
