package com.elvovel.pixaloopeditor.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A straight motion arrow from (x1, y1) to (x2, y2) in photo pixels. Both ends at one point make
 * an anchor.
 */
public class Segment {

    /**
     * Stroke width and marker radius in view pixels. They are divided by scale because the canvas
     * is scaled afterwards.
     */
    public static final float STROKE = 4;

    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public boolean selected = false;

    public Segment(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * getX and getY give the start point only.
     */
    public float getX() {
        return x1;
    }

    public float getY() {
        return y1;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The distance from other's start to the nearest point of this segment.
     */
    public float distanceTo(Segment other) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSquared = dx * dx + dy * dy;
        // t is the projection clamped to 0..1, so the nearest point stays on the segment. For
        // (0,0)-(10,0) and a point at (15,3), t = 1 and the distance is about 5.83. A zero-length
        // segment measures to its single point.
        float t = lengthSquared == 0 ? 0
                : Math.max(0, Math.min(1, ((other.x1 - x1) * dx + (other.y1 - y1) * dy) / lengthSquared));
        return (float) Math.hypot(other.x1 - (x1 + t * dx), other.y1 - (y1 + t * dy));
    }

    public void drawLine(Canvas canvas, int alpha, float scale) {
        Paint paint = createPaint(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE / scale);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void drawMarkers(Canvas canvas, int alpha, float scale) {
        Paint paint = createPaint(alpha);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x1, y1, STROKE / scale, paint);
        canvas.drawCircle(x2, y2, STROKE / scale, paint);
    }

    public Paint createPaint(int alpha) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Selected shapes draw in blue, the others in yellow.
        paint.setColor(selected ? Color.BLUE : Color.YELLOW);
        // setAlpha comes after setColor, because setColor replaces the alpha too.
        paint.setAlpha(alpha);
        return paint;
    }
}
