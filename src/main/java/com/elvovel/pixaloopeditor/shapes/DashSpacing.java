package com.elvovel.pixaloopeditor.shapes;

/**
 * One shared value, so a change applies to every rectangle drawn after it.
 */
public class DashSpacing {

    // The dash length of the selection rectangle, in view pixels.
    public static float spacing = 10;
}
