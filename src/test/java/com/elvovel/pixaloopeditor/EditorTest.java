/*
 * Robolectric tests that start JavaActivity on a 600x400 green PNG and drive it through the
 * controller's buttons and synthetic MotionEvents. They check mask alpha, the shape list,
 * selection and delete, the speed bar, and pinch zoom. The helpers turn photo coordinates into
 * view pixels with the canvas's own scale and offsets, the inverse of what CanvasHost.onTouchEvent
 * does.
 */
package com.elvovel.pixaloopeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.elvovel.pixaloopeditor.mask.CanvasHost;
import com.elvovel.pixaloopeditor.mask.MaskToolController;
import com.elvovel.pixaloopeditor.shapes.Segment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Creates a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    JavaActivity activity;
    MaskToolController controller;
    CanvasHost canvas;

    @Before
    public void start() throws Exception {
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        File file = folder.newFile("photo.png");
        // The photo is written as a real file because onCreate decodes it from the intent's path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setClassName("com.photoediting.pixalooplivemotion", JavaActivity.class.getName());
        activity = Robolectric.buildActivity(JavaActivity.class, intent).setup().get();
        // Runs work posted to the main looper so views are laid out before the tests read sizes.
        shadowOf(Looper.getMainLooper()).idle();
        controller = activity.controller;
        canvas = activity.canvasHost;
    }

    // Sends a touch with one pointer per x, y pair, in view pixels.
    void touch(View view, int action, float... xy) {
        // Each pointer takes an x, y pair; a trailing odd value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after coords are metaState, buttonState, xPrecision, yPrecision, deviceId,
        // edgeFlags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // dispatchTouchEvent goes through the view's normal dispatch, so the same code runs as for
        // a real touch. recycle returns the event to the pool.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // Drags on the canvas from one photo point to another.
    void drag(float x1, float y1, float x2, float y2) {
        float scale = canvas.getScale();
        float left = canvas.getPhotoLeft();
        float top = canvas.getPhotoTop();
        // Photo point to view pixel: left + x * scale.
        touch(canvas, MotionEvent.ACTION_DOWN, left + x1 * scale, top + y1 * scale);
        touch(canvas, MotionEvent.ACTION_MOVE, left + x2 * scale, top + y2 * scale);
        touch(canvas, MotionEvent.ACTION_UP, left + x2 * scale, top + y2 * scale);
    }

    void tap(float x, float y) {
        // Down, move and up all happen at one point. In MOVE mode this adds no arrow; in STABILIZE
        // mode it adds one anchor.
        drag(x, y, x, y);
    }

    int alpha(int x, int y) {
        // Throws if no mask exists yet, so call it only after painting.
        return Color.alpha(MaskToolController.getMaskBitmap().getPixel(x, y));
    }

    // The width of the mask on row y.
    int maskWidth(int y) {
        int width = 0;
        for (int x = 0; x < CanvasHost.getCanvasWidth(); x++) if (alpha(x, y) > 0) width++;
        return width;
    }

    @Test
    public void startShowsThePhotoWithToolsEnabled() {
        // The canvas reports the decoded photo's size, which is the size of the file written in
        // start.
        assertEquals(600, CanvasHost.getCanvasWidth());
        assertEquals(400, CanvasHost.getCanvasHeight());
        assertTrue(controller.btMask.isEnabled());
        assertTrue(controller.btZoom.isEnabled());
        assertEquals(View.GONE, JavaActivity.maskOptionsView.getVisibility());
    }

    @Test
    public void maskToolPaintsAndEraseToolClears() {
        controller.btMask.performClick();
        assertEquals(View.VISIBLE, activity.toolPreview.getVisibility());
        tap(150, 200);
        tap(450, 200);
        assertTrue(alpha(150, 200) > 0);
        assertTrue(alpha(450, 200) > 0);
        // A point far from both taps stays transparent.
        assertEquals(0, alpha(300, 50));

        controller.btApagarMask.performClick();
        tap(150, 200);
        assertEquals(0, alpha(150, 200));
        assertTrue(alpha(450, 200) > 0);
        // The test expects the returned bitmap to hold the erased area while the mask loses it.
        Bitmap removed = controller.createEraseBitmap(450, 200, canvas.getScale());
        assertTrue(Color.alpha(removed.getPixel(450, 200)) > 0);
        assertEquals(0, alpha(450, 200));
    }

    @Test
    public void eraseBeforeAnyMaskLeavesNoMask() {
        controller.btApagarMask.performClick();
        tap(150, 200);
        // The test expects erasing before any painting to leave the mask null.
        assertNull(MaskToolController.getMaskBitmap());
    }

    @Test
    public void rectangleSelectsOneArrowAndDeleteRemovesIt() {
        controller.btMovimento.performClick();
        drag(100, 100, 200, 100);
        drag(100, 300, 200, 300);
        controller.btEstabilizar.performClick();
        // Two arrows and one anchor make three shapes.
        tap(400, 200);
        assertEquals(3, canvas.shapes.size());

        controller.btSelect.performClick();
        // The rectangle from (50,50) to (250,150) encloses only the arrow at y = 100.
        drag(50, 50, 250, 150);
        assertEquals(View.VISIBLE, controller.btDelete.getVisibility());
        controller.btDelete.performClick();
        assertEquals(2, canvas.shapes.size());
        // Order is kept after delete: the y = 300 arrow is now first and the anchor second.
        assertEquals(300, canvas.shapes.get(0).getY(), 0.01);
        assertEquals(400, canvas.shapes.get(1).getX(), 0.01);
        assertEquals(View.INVISIBLE, controller.btDelete.getVisibility());
    }

    @Test
    public void sequenceAndTapSelection() {
        controller.btMovSequence.performClick();
        // The same photo-pixel arrow length that CanvasHost computes.
        float length = controller.getSequenceLength() / canvas.getScale();
        // 3.5 lengths give three whole arrows, with half a length left over.
        drag(100, 100, 100 + length * 3.5f, 100);
        assertEquals(3, canvas.shapes.size());
        Segment second = canvas.shapes.get(1);
        assertEquals(100 + length, second.getX(), 0.01);

        controller.btSelect.performClick();
        assertEquals(View.INVISIBLE, activity.toolPreview.getVisibility());
        // A tap far from every arrow selects nothing and keeps delete hidden.
        tap(500, 350);
        assertFalse(second.isSelected());
        assertEquals(View.INVISIBLE, controller.btDelete.getVisibility());
        // 1.5 lengths along and 2 pixels off the line lies on the second arrow, which runs from
        // 100 + length to 100 + 2 * length.
        tap(100 + length * 1.5f, 102);
        assertTrue(second.isSelected());
        assertEquals(View.VISIBLE, controller.btDelete.getVisibility());
    }

    @Test
    public void speedBarSetsTheLoopLength() {
        activity.btSpeed.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isSpeedVisible());
        SeekBar bar = controller.speedSeekBar;
        // The point 75% of the way along the bar's track, inside its padding.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
        assertEquals(View.VISIBLE, controller.previewImage.getVisibility());
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        // The test expects the drop at 75% to commit 4000 ms and the label to read "4s".
        assertEquals(4000, controller.durationMs);
        assertEquals(View.INVISIBLE, controller.previewImage.getVisibility());
        assertEquals("4s", activity.btSpeed.getText().toString());

        controller.setDuration(12000);
        // The test expects durations above 10000 and below 2000 to be held at those bounds.
        assertEquals(10000, controller.durationMs);
        controller.setDuration(1000);
        assertEquals(2000, controller.durationMs);
    }

    @Test
    public void pinchThatDoublesTheZoomHalvesTheBrush() {
        controller.btMask.performClick();
        tap(300, 200);
        int width = maskWidth(200);
        // Clearing the mask lets the second stroke's width be measured on its own.
        controller.setMask(null);

        controller.btZoom.performClick();
        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;
        touch(canvas, MotionEvent.ACTION_DOWN, x - 50, y);
        // The pointer index 1 is shifted into the action, as a second finger would send it.
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
        touch(canvas, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
        // The span grows from 100 to 200 view pixels, so zoom goes from 1 to 2.
        assertEquals(2, canvas.zoom, 0.01);

        controller.btMask.performClick();
        tap(300, 200);
        // The test expects the brush, measured in photo pixels, to halve when the zoom doubles,
        // within 2 pixels.
        assertEquals(width / 2f, maskWidth(200), 2);
    }
}
