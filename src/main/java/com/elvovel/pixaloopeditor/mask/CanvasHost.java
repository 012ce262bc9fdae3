/*
 * Draws a photo scaled to fit the view, with the motion segments and the controller's mask overlay
 * on top, and turns touches into edits in photo pixels. onDraw copies the photo, draws shapes and
 * overlay onto the copy in photo coordinates, then translates and scales that copy onto the view.
 * onTouchEvent applies the inverse of the same transform, then acts on the current mode, which the
 * activity sets. Both methods read MaskToolController.instance, so a controller must exist before
 * a photo is set. The static instance lets other classes and the tests reach the last created
 * view.
 */
package com.elvovel.pixaloopeditor.mask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvovel.pixaloopeditor.shapes.Segment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The canvas of the editor. It fits the photo into the view and draws the shapes and the mask over
 * it. scale is view pixels per photo pixel, and touches are turned into photo pixels.
 */
public class CanvasHost extends View {

    // The tools; MaskToolController.selectedTool holds one of them, or 0 for none.
    public static final int MOVE = 1;
    public static final int STABILIZE = 2;
    public static final int MASK = 3;
    public static final int SELECT = 4;
    public static final int SEQUENCE = 5;
    public static final int ERASE = 6;
    public static final int ZOOM = 7;

    /**
     * Set by the constructor, so it holds the most recently inflated canvas. getCanvasWidth and
     * getCanvasHeight need both this and its photo to be set.
     */
    public static CanvasHost instance = null;

    public final List<Segment> shapes = new ArrayList<>();
    public Bitmap photo;
    /**
     * 0 means no tool: a touch then only records touchStart and redraws.
     */
    public int mode = 0;
    /**
     * zoom multiplies the fit scale. panX and panY are view pixels added after the photo is
     * centred.
     */
    public float zoom = 1;
    public float panX = 0;
    public float panY = 0;
    /**
     * The photo point of the last ACTION_DOWN. In SEQUENCE mode it moves forward to the end of
     * each arrow that is added.
     */
    public Segment touchStart;
    /**
     * lastX and lastY are the view position of the previous event in ZOOM mode, used to pan by the
     * difference.
     */
    public float lastX;
    public float lastY;
    /**
     * The finger span at the previous two-pointer event. It is set on ACTION_POINTER_DOWN, so the
     * first move has a base to compare with.
     */
    public float pinchDistance;

    public interface ShapeListener {
        void onShape(Segment segment);
    }

    public CanvasHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
    }

    public static CanvasHost getInstance() {
        return instance;
    }

    public static int getCanvasWidth() {
        return instance.photo.getWidth();
    }

    public static int getCanvasHeight() {
        return instance.photo.getHeight();
    }

    /**
     * Visits shapes in the order they were added. The listener must not add or remove shapes,
     * because the ArrayList iterator would throw ConcurrentModificationException.
     */
    public void forEachShape(ShapeListener listener) {
        for (Segment segment : shapes) listener.onShape(segment);
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void deleteSelected() {
        Iterator<Segment> it = shapes.iterator();
        while (it.hasNext()) {
            // Removing through the iterator allows several shapes to be removed in one pass
            // without a ConcurrentModificationException.
            if (it.next().isSelected()) it.remove();
        }
        invalidate();
    }

    public float getScale() {
        // The photo fits entirely inside the view before zoom. Example: a 1080x1200 view and a
        // 600x400 photo give min(1.8, 3) = 1.8.
        return Math.min(getWidth() / (float) photo.getWidth(), getHeight() / (float) photo.getHeight()) * zoom;
    }

    public float getPhotoLeft() {
        // Centres the scaled photo. With the numbers above, (1080 - 600 * 1.8) / 2 = 0, plus panX.
        return (getWidth() - photo.getWidth() * getScale()) / 2 + panX;
    }

    public float getPhotoTop() {
        return (getHeight() - photo.getHeight() * getScale()) / 2 + panY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (photo == null) return;
        float scale = getScale();
        // Drawing goes onto a fresh copy each time, so shapes and overlay never build up on the
        // photo itself. The cost is a full-size bitmap on every draw.
        Bitmap frame = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(frame);
        for (Segment segment : shapes) {
            // The stroke is divided by scale so that, after canvas.scale, lines are about STROKE
            // view pixels wide at any zoom.
            segment.drawLine(frameCanvas, 255, scale);
            segment.drawMarkers(frameCanvas, 255, scale);
        }
        MaskToolController.instance.drawOverlay(frame, scale);
        canvas.save();
        // Translate first, then scale, so photo pixel (px, py) lands at left + px * scale.
        // onTouchEvent inverts exactly this.
        canvas.translate(getPhotoLeft(), getPhotoTop());
        canvas.scale(scale, scale);
        canvas.drawBitmap(frame, 0, 0, null);
        canvas.restore();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed while there is no photo.
        if (photo == null) return false;
        MaskToolController controller = MaskToolController.instance;
        float scale = getScale();
        int action = event.getActionMasked();
        // The inverse of the onDraw transform: view pixels minus the photo's offset, divided by
        // scale, give photo pixels.
        float x = (event.getX() - getPhotoLeft()) / scale;
        float y = (event.getY() - getPhotoTop()) / scale;
        Segment point = new Segment(x, y, x, y);
        if (action == MotionEvent.ACTION_DOWN) touchStart = point;
        switch (mode) {
            case MASK:
            case ERASE:
                // Mask and erase paint on DOWN and on every MOVE. UP only hides the brush circle.
                if (action == MotionEvent.ACTION_UP) {
                    controller.setShowCircle(false);
                    break;
                }
                if (mode == MASK) controller.createKeepBitmap(x, y, scale);
                else controller.createEraseBitmap(x, y, scale);
                controller.setShowCircle(true);
                break;
            case MOVE:
                // An arrow is added only on lift, from the down point to the lift point.
                // distanceTo between two single-point segments is their plain distance, so a tap
                // adds nothing.
                if (action == MotionEvent.ACTION_UP && touchStart.distanceTo(point) > 0) {
                    shapes.add(new Segment(touchStart.getX(), touchStart.getY(), x, y));
                }
                break;
            case STABILIZE:
                // A lift adds a single-point segment, which draws as an anchor.
                if (action == MotionEvent.ACTION_UP) shapes.add(point);
                break;
            case SEQUENCE:
                // Each arrow is getSequenceLength() view pixels long and starts where the last
                // ended.
                float length = controller.getSequenceLength() / scale;
                float distance = touchStart.distanceTo(point);
                // Example: with length 50 and a drag from (100,100) to (275,100), the distance is
                // 175. Arrows 100→150, 150→200 and 200→250 are added. The remaining 25 waits for a
                // later move, with touchStart at 250.
                while (distance >= length) {
                    float endX = touchStart.getX() + (x - touchStart.getX()) * length / distance;
                    float endY = touchStart.getY() + (y - touchStart.getY()) * length / distance;
                    shapes.add(new Segment(touchStart.getX(), touchStart.getY(), endX, endY));
                    touchStart = new Segment(endX, endY, endX, endY);
                    distance = touchStart.distanceTo(point);
                }
                break;
            case SELECT:
                // While the finger is down the rectangle spans from touchStart to the current
                // point; lifting hides it.
                if (action == MotionEvent.ACTION_UP) controller.setShowRect(false);
                else controller.setSelection(touchStart, point, scale);
                break;
            case ZOOM:
                // Two fingers pinch the zoom, one finger moves the photo.
                if (event.getPointerCount() == 2) {
                    float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    // Zoom is scaled by the change in span. Spreading the fingers from 100 to 200
                    // pixels doubles it.
                    if (action == MotionEvent.ACTION_MOVE) zoom *= span / pinchDistance;
                    pinchDistance = span;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // One-finger moves pan by the view-pixel difference from the previous event.
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                }
                // When a finger lifts, the pan goes on from the one that stays.
                int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        // Every handled event redraws. Returning true keeps the rest of the gesture coming to this
        // view.
        invalidate();
        return true;
    }
}
