package com.elvovel.pixaloopeditor.compat;

import android.content.res.Resources;
import android.os.Build;

public class ColorResolver {

    @SuppressWarnings("deprecation")
    public static int getColor(Resources resources, int id, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= 23) return resources.getColor(id, theme);
        return resources.getColor(id);
    }
}
