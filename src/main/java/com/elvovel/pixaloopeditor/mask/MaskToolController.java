/*
 * Drives the editor's tool bar and its paint mask. It binds the tool buttons, two seek bars and
 * their panels, and keeps the selected tool, brush radius, sequence length and loop duration,
 * reporting changes through a ToolListener. attach sets up one shared instance against an
 * activity, and the static getters read that instance. Touch code stamps the mask through
 * createKeepBitmap and createEraseBitmap: these update a persistent mask bitmap held by the inner
 * MaskCanvas and return the area each stamp changed. drawOverlay composites that mask, the dashed
 * selection box and the brush circle onto a frame, and setSelection marks shapes through
 * CanvasHost callbacks.
 */
package com.elvovel.pixaloopeditor.mask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import com.elvovel.pixaloopeditor.JavaActivity;
import com.elvovel.pixaloopeditor.layout.LayoutSizer;
import com.elvovel.pixaloopeditor.shapes.DashSpacing;
import com.elvovel.pixaloopeditor.shapes.Segment;
import com.elvovel.pixaloopeditor.views.RelativeVisListener;
import com.photoediting.pixalooplivemotion.R;

import java.text.NumberFormat;

/**
 * Each button click runs onClick, which resets the panels, highlights one row, sets selectedTool
 * and calls the matching listener method. listener must be set before any button or seek bar is
 * used, because most of those paths call it without a null check.
 */
public class MaskToolController implements View.OnClickListener {

    /**
     * Upper bound of sequenceLength. The brush seek bar's max is set to MAX_SIZE - MIN_SIZE, so
     * progress 216 gives a length of 240.
     */
    public static final int MAX_SIZE = 240;

    /**
     * Lower bound of sequenceLength, added to the seek bar progress, so progress 0 gives a length
     * of 24.
     */
    public static final int MIN_SIZE = 24;

    public static final int DEFAULT_SIZE = 64;

    /**
     * Shared controller. attach creates it once and reuses it on later calls. The static getters
     * dereference it, so getBrushRadius needs attach to have run.
     */
    public static MaskToolController instance = null;

    /**
     * Activity whose views initViews looks up. It is replaced on every attach.
     */
    public static Activity activity;

    /**
     * Length of the sequence tool's line, kept within MIN_SIZE..MAX_SIZE by the brush seek bar
     * while the sequence tool is active.
     */
    public int sequenceLength = DEFAULT_SIZE;

    /**
     * Loop duration in milliseconds. The speed seek bar maps it into 2000..10000, and setDuration
     * may move it to a clamped value.
     */
    public int durationMs = 10000;

    /**
     * Holds one of the CanvasHost tool constants. 0 means no tool, which is set by onReset and by
     * clicks on unknown views.
     */
    public int selectedTool = 0;

    public SeekBar brushSizeSeekBar;

    public SeekBar speedSeekBar;

    public RelativeVisListener brushSizePanel;

    public RelativeVisListener speedPanel;

    public ImageView btMovimento;

    public ImageView btMovSequence;

    public ImageView btSelect;

    public ImageView btZoom;

    public ImageView btEstabilizar;

    public ImageView btMask;

    public ImageView btApagarMask;

    public ImageView btDelete;

    public ImageView previewImage;

    public RelativeLayout layseekbars;

    public ToolListener listener;

    public LinearLayout ll1;
    public LinearLayout ll2;
    public LinearLayout ll3;
    public LinearLayout ll4;
    public LinearLayout ll5;
    public LinearLayout ll6;
    public LinearLayout ll7;
    public LinearLayout ll8;

    public Paint dashPaint;
    public Paint circlePaint;
    public Paint fillPaint;
    /**
     * Last stamp position from createKeepBitmap or createEraseBitmap. drawOverlay centres the
     * brush circle here.
     */
    public float touchX;
    public float touchY;
    public boolean showCircle = false;
    /**
     * Corners of the current drag selection, in any order. drawOverlay draws them as the dashed
     * box while showRect is set.
     */
    public Segment selectionStart;
    public Segment selectionEnd;
    public boolean showRect = false;
    /**
     * Base stroke width for the overlay paints. drawOverlay divides it by the view scale, and
     * createBrushBitmap uses it unscaled.
     */
    public static float strokeWidth = 4;
    public MaskCanvas maskCanvas;
    public boolean speedVisible = false;
    /**
     * Brush radius in view units. MaskCanvas divides it by the scale to get bitmap units. The seek
     * bar keeps it within 3..100.
     */
    public int brushRadius = 20;
    /**
     * Alpha that initViews gives the mask paint, so the mask shows half-transparent when
     * drawOverlay composites it.
     */
    public int defaultAlpha = 150;
    /**
     * Last value passed to setToolsEnabled. It lets that method tell a false-to-true change from a
     * repeated call.
     */
    public boolean enabled = true;
    /**
     * Set only by the erase button. Every other click clears it at the start of onClick.
     */
    public boolean toolClicked = false;

    /**
     * Order matters here: the activity must be stored before initViews, which looks up its views.
     * initViews runs on every call, so each attach also builds a new MaskCanvas, which discards
     * any mask painted before.
     */
    public static MaskToolController attach(Activity activity) {
        if (instance == null) instance = new MaskToolController();
        MaskToolController.activity = activity;
        instance.initViews();
        onReset();
        return instance;
    }

    public static void onReset() {
        instance.selectedTool = 0;
    }

    /**
     * Returns the persistent mask, or null before attach, after a clear, or before the first keep
     * stamp.
     */
    public static Bitmap getMaskBitmap() {
        return instance != null ? instance.maskCanvas.maskBitmap : null;
    }

    public static int getBrushRadius() {
        return instance.brushRadius;
    }

    /**
     * These two getters fall back to fixed values before attach: alpha 150 and opaque red.
     */
    public static int getDefaultAlpha() {
        return instance == null ? 150 : instance.defaultAlpha;
    }

    public static int getMaskColor() {
        return instance == null ? Color.RED : instance.maskCanvas.getColor();
    }

    /**
     * Text of the last speed preview, in seconds without the unit. SpeedSeekListener overwrites it
     * on each drag step, for example "6" for 6000 ms.
     */
    public static String speedLabel = "6";

    /**
     * Stores the touch point for the brush circle, then removes a disc from the mask. It returns
     * the part of the mask that was removed, or null if no mask exists yet.
     */
    public Bitmap createEraseBitmap(float x, float y, float scale) {
        touchX = x;
        touchY = y;
        return maskCanvas.eraseAt(x, y, scale);
    }

    /**
     * Blur radius scales with brush size over view scale. See MaskCanvas.createBlurFilter for the
     * numbers. It returns null only before initViews.
     */
    public BlurMaskFilter createBlurFilter(float scale) {
        return maskCanvas != null ? maskCanvas.createBlurFilter(scale) : null;
    }

    @SuppressLint("WrongConstant")
    public void initViews() {
        // A new mask canvas per initViews. The paints below read its colour, so it must exist
        // first.
        maskCanvas = new MaskCanvas(this);
        previewImage = activity.findViewById(R.id.detalhesTopo);
        previewImage.setVisibility(View.INVISIBLE);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(strokeWidth);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setFilterBitmap(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // fillPaint takes the mask paint's current alpha and colour. createBrushBitmap later
        // replaces the colour per tool.
        fillPaint.setAlpha(maskCanvas.getAlpha());
        fillPaint.setColor(maskCanvas.getColor());

        btMovimento = activity.findViewById(R.id.btMovimento);
        // Every tool button starts disabled until setToolsEnabled(true) runs.
        btMovimento.setEnabled(false);
        btMovimento.setOnClickListener(this);

        btMovSequence = activity.findViewById(R.id.btMovSequence);
        btMovSequence.setEnabled(false);
        btMovSequence.setOnClickListener(this);

        btSelect = activity.findViewById(R.id.btSelect);
        btSelect.setEnabled(false);
        btSelect.setOnClickListener(this);

        btZoom = activity.findViewById(R.id.btZoom);
        btZoom.setEnabled(false);
        btZoom.setOnClickListener(this);

        btEstabilizar = activity.findViewById(R.id.btEstabilizar);
        btEstabilizar.setEnabled(false);
        btEstabilizar.setOnClickListener(this);

        btMask = activity.findViewById(R.id.btMask);
        btMask.setEnabled(false);
        btMask.setOnClickListener(this);

        btApagarMask = activity.findViewById(R.id.btApagarMascara);
        btApagarMask.setEnabled(false);
        btApagarMask.setOnClickListener(this);

        // The numeric pairs are passed to LayoutSizer to size each button for the device.
        btMask.setLayoutParams(LayoutSizer.scaledParams(activity.getApplicationContext(), 64, 47));
        btApagarMask.setLayoutParams(LayoutSizer.scaledParams(activity.getApplicationContext(), 62, 57));

        btMovimento.setLayoutParams(LayoutSizer.scaledParams(activity.getApplicationContext(), 57, 57));
        btMovSequence.setLayoutParams(LayoutSizer.scaledParams(activity.getApplicationContext(), 50, 57));
        btEstabilizar.setLayoutParams(LayoutSizer.scaledParams(activity.getApplicationContext(), 59, 57));
        btSelect.setLayoutParams(LayoutSizer.scaledParams(activity.getApplicationContext(), 51, 51));
        btZoom.setLayoutParams(LayoutSizer.scaledParams(activity.getApplicationContext(), 57, 57));

        btDelete = activity.findViewById(R.id.btDelete);
        btDelete.setVisibility(View.INVISIBLE);
        btDelete.setLayoutParams(LayoutSizer.scaledParams(activity.getApplicationContext(), 110, 110));
        btDelete.setOnClickListener(this);

        brushSizeSeekBar = activity.findViewById(R.id.seekTamanhoPincel);
        brushSizeSeekBar.setOnSeekBarChangeListener(new BrushSizeSeekListener(this));

        speedSeekBar = activity.findViewById(R.id.seekTempoVelocidade);
        // Max 8000 makes one progress step equal one millisecond, so progress p gives a duration
        // of 10000 - p.
        speedSeekBar.setMax(8000);
        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener(this));

        brushSizePanel = activity.findViewById(R.id.subToolTamMascara);
        brushSizePanel.setVisibility(View.INVISIBLE);
        speedPanel = activity.findViewById(R.id.subToolVelocidadePreview);
        // The speed panel starts GONE rather than INVISIBLE. Later code toggles it between VISIBLE
        // and INVISIBLE.
        speedPanel.setVisibility(View.GONE);

        layseekbars = activity.findViewById(R.id.layseekbars);
        // Both panels share one params object, so they get the same scaled size.
        RelativeLayout.LayoutParams p = LayoutSizer.scaledRelativeParams(activity.getApplicationContext(), 1000, 150);
        brushSizePanel.setLayoutParams(p);
        speedPanel.setLayoutParams(p);
        brushSizePanel.setVisibilityChangeListener(new BrushPanelVisibilityListener(this));
        speedPanel.setVisibilityChangeListener(new SpeedPanelVisibilityListener(this));

        // Starts with no mask bitmap. The first keep stamp creates one at canvas size.
        maskCanvas.clear();
        maskCanvas.setAlpha(defaultAlpha);

        speedVisible = false;

        ll1 = activity.findViewById(R.id.ll1);
        ll2 = activity.findViewById(R.id.ll2);
        ll3 = activity.findViewById(R.id.ll3);
        ll4 = activity.findViewById(R.id.ll4);
        ll5 = activity.findViewById(R.id.ll5);
        ll6 = activity.findViewById(R.id.ll6);
        ll7 = activity.findViewById(R.id.ll7);
        ll8 = activity.findViewById(R.id.ll8);
    }

    /**
     * Sets durationMs, but the setProgress calls make SpeedSeekListener recompute it from the
     * progress. Example: 6000 gives progress 4000 and stays 6000. 1000 asks for progress 9000,
     * which the bar clamps to 8000, so durationMs becomes 2000. Values above 10000 give negative
     * progress, clamped to 0, so durationMs becomes 10000.
     */
    public void setDuration(int durationMs) {
        this.durationMs = durationMs;
        // nudge the progress so the change listener fires even if the final value is unchanged
        speedSeekBar.setProgress(1);
        speedSeekBar.setProgress(2);
        speedSeekBar.setProgress(10000 - durationMs);
    }

    /**
     * null drops the mask. Otherwise a mutable copy is taken, so later stamps do not change the
     * caller's bitmap.
     */
    public void setMask(Bitmap mask) {
        if (mask == null) maskCanvas.clear();
        else maskCanvas.setBitmap(mask);
    }

    /**
     * Draws onto the given bitmap in place: first the mask, with the mask paint's alpha, then the
     * optional dashed box and brush circle. Sizes are divided by scale so they look the same on
     * screen at any zoom.
     */
    public void drawOverlay(Bitmap bitmap, float scale) {
        maskCanvas.drawOnto(bitmap);
        Canvas canvas = new Canvas(bitmap);
        // The stroke thins as the view zooms in, but never below half the base width. With
        // strokeWidth 4, scale 4 gives max(1, 2) = 2, and scale 0.5 gives max(8, 2) = 8.
        float tamStroke = Math.max(strokeWidth / scale, strokeWidth / 2f);
        if (selectionStart != null && selectionEnd != null && showRect) {
            // Dashes are one spacing long with gaps twice that, both divided by scale to stay even
            // on screen.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{DashSpacing.spacing / scale, DashSpacing.spacing * 2 / scale}, 0));
            dashPaint.setStrokeWidth(tamStroke);
            canvas.drawRect(selectionStart.getX(), selectionStart.getY(),
                    selectionEnd.getX(), selectionEnd.getY(), dashPaint);
            Log.w("-----tamStroke", "" + tamStroke);
        }
        if (showCircle) {
            circlePaint.setStrokeWidth(tamStroke);
            // Radius is divided by scale, so a radius of 20 at scale 2 draws a circle of 10 bitmap
            // pixels.
            canvas.drawCircle(touchX, touchY, getBrushRadius() / scale, circlePaint);
        }
    }

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    /**
     * Marks shapes inside the dragged box, then treats a short drag as a tap. The rect is
     * normalised with min and max on each axis, so the corners can come in any order.
     */
    public void setSelection(Segment start, Segment end, final float scale) {
        selectionStart = start;
        selectionEnd = end;
        final Rect r = new Rect(
                Math.round(end.getX() < start.getX() ? end.getX() : start.getX()),
                Math.round(end.getY() < start.getY() ? end.getY() : start.getY()),
                Math.round(end.getX() > start.getX() ? end.getX() : start.getX()),
                Math.round(end.getY() > start.getY() ? end.getY() : start.getY()));
        showRect = true;
        // This first pass sets every shape's selected flag, true or false. The tap pass below can
        // only add more, so the two passes must run in this order.
        CanvasHost.getInstance().forEachShape(new MaskRectTask(this, r));
        // selection too short to be a real drag
        if (start.distanceTo(end) <= scale * 20.0) {
            CanvasHost.getInstance().forEachShape(new ShortSelectionTask(this, scale));
        }
    }

    public void setShowRect(boolean showRect) {
        this.showRect = showRect;
    }

    /**
     * Stores the touch point for the brush circle, then adds a disc to the mask, creating the mask
     * if needed. It returns only the area the disc newly covered.
     */
    public Bitmap createKeepBitmap(float x, float y, float scale) {
        touchX = x;
        touchY = y;
        return maskCanvas.keepAt(x, y, scale);
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
    }

    @SuppressLint("WrongConstant")
    public void setDeleteVisible(boolean isVisible) {
        // INVISIBLE keeps the delete button's layout space when it is hidden.
        btDelete.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressLint("WrongConstant")
    public void setBrushPanelVisible(boolean visible) {
        brushSizePanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressLint("WrongConstant")
    public void setSpeedPanelVisible(boolean visible) {
        // Showing the speed panel hides the brush panel, so at most one of them is visible from
        // this call.
        if (visible) brushSizePanel.setVisibility(View.INVISIBLE);
        speedPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Buttons follow the flag on every call. Panels and the delete button are only reset when the
     * tools go from disabled to enabled. enabled starts true and initViews leaves it alone, so the
     * first enable after attach skips that reset.
     */
    @SuppressLint("WrongConstant")
    public void setToolsEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            speedVisible = false;
            brushSizePanel.setVisibility(View.INVISIBLE);
            speedPanel.setVisibility(View.INVISIBLE);
            btDelete.setVisibility(View.INVISIBLE);
        }
        this.enabled = enabled;
        btEstabilizar.setEnabled(enabled);
        btMovimento.setEnabled(enabled);
        btMovSequence.setEnabled(enabled);
        btMask.setEnabled(enabled);
        btApagarMask.setEnabled(enabled);
        btSelect.setEnabled(enabled);
        btZoom.setEnabled(enabled);
    }

    /**
     * Clears the selected flag on every shape it is applied to.
     */
    static class ShapeHider implements CanvasHost.ShapeListener {

        public final MaskToolController owner;

        public ShapeHider(MaskToolController owner) {
            this.owner = owner;
        }

        @Override
        public void onShape(Segment segment) {
            segment.setSelected(false);
        }

    }

    /**
     * Selects shapes whose rounded position falls in the rect and deselects the rest.
     * Rect.contains excludes the right and bottom edges, so a shape exactly on them is not
     * selected. Any hit shows the delete button.
     */
    static class MaskRectTask implements CanvasHost.ShapeListener {

        public final MaskToolController owner;
        public final Rect rect;

        public MaskRectTask(MaskToolController owner, Rect rect) {
            this.owner = owner;
            this.rect = rect;
        }

        @Override
        public void onShape(Segment segment) {
            boolean inside = rect.contains(Math.round(segment.getX()), Math.round(segment.getY()));
            segment.setSelected(inside);
            if (inside) owner.setDeleteVisible(true);
        }

    }

    /**
     * Adds shapes near the drag start to the selection, using the same scale times 20 threshold as
     * setSelection. It never deselects a shape.
     */
    static class ShortSelectionTask implements CanvasHost.ShapeListener {

        public final MaskToolController owner;
        public final float scale;

        public ShortSelectionTask(MaskToolController owner, float scale) {
            this.owner = owner;
            this.scale = scale;
        }

        @Override
        public void onShape(Segment segment) {
            if (segment.distanceTo(owner.selectionStart) <= scale * 20.0) {
                segment.setSelected(true);
                owner.setDeleteVisible(true);
            }
        }

    }

    /**
     * Whenever the brush panel stops being visible, this asks the listener to clear the sequence
     * preview by passing a null icon.
     */
    static class BrushPanelVisibilityListener implements RelativeVisListener.VisibilityChangeListener {

        public final MaskToolController owner;

        public BrushPanelVisibilityListener(MaskToolController owner) {
            this.owner = owner;
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            if (visibility != View.VISIBLE) owner.listener.onSequencePreview(owner.sequenceLength, null);
        }

    }

    /**
     * Keeps speedVisible in step with the panel, including visibility changes made outside this
     * class.
     */
    static class SpeedPanelVisibilityListener implements RelativeVisListener.VisibilityChangeListener {

        public final MaskToolController owner;

        public SpeedPanelVisibilityListener(MaskToolController owner) {
            this.owner = owner;
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            owner.speedVisible = visibility == View.VISIBLE;
        }

    }

    /**
     * Builds a 10-pixel-tall strip with a 5-pixel margin on each side of the line. A length of 64
     * gives a 74x10 bitmap with the line from x 5 to x 69 at y 5.
     */
    public Bitmap createSequenceIcon() {
        Bitmap bitmap = Bitmap.createBitmap(sequenceLength + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Segment segment = new Segment(5, 5,
                5 + sequenceLength, 5);
        segment.drawLine(canvas, 255, 1);
        segment.drawMarkers(canvas, 255, 1);
        return bitmap;
    }

    /**
     * The side is 2r + 2 * strokeWidth, leaving room for the outline. With radius 20 and stroke 4
     * that is 48, with the circle centred at 24.
     */
    public Bitmap createBrushBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(
                Math.round(getBrushRadius() * 2 + strokeWidth * 2),
                Math.round(getBrushRadius() * 2 + strokeWidth * 2),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // drawOverlay changes this stroke width per zoom, so it is reset to the base width before
        // drawing the preview.
        circlePaint.setStrokeWidth(strokeWidth);
        // The mask tool previews in red and every other tool in green.
        fillPaint.setColor(selectedTool == CanvasHost.MASK ? Color.RED : Color.GREEN);
        canvas.drawCircle(
                Math.round(bitmap.getWidth() / 2f),
                Math.round(bitmap.getHeight() / 2f), getBrushRadius(), fillPaint);
        canvas.drawCircle(
                Math.round(bitmap.getWidth() / 2f),
                Math.round(bitmap.getHeight() / 2f), getBrushRadius(), circlePaint);
        return bitmap;
    }

    @SuppressLint("WrongConstant")
    public void clearShapes() {
        // Same pass as deselectAll, but this one also hides the delete button.
        CanvasHost.getInstance().forEachShape(new ShapeHider(this));
        btDelete.setVisibility(View.INVISIBLE);
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    public int getSelectedTool() {
        return selectedTool;
    }

    public boolean isSpeedVisible() {
        return speedVisible;
    }

    /**
     * Notifies the listener only if one is set. onClick calls this for almost every tool, so
     * onSpeedHidden fires on most clicks.
     */
    @SuppressLint("WrongConstant")
    public void hideSpeedPanel() {
        speedVisible = false;
        speedPanel.setVisibility(View.INVISIBLE);

        if (listener != null) listener.onSpeedHidden();
    }

    @SuppressLint("WrongConstant")
    public void showSpeedPanel() {
        speedVisible = true;
        speedPanel.setVisibility(View.VISIBLE);
        brushSizePanel.setVisibility(View.INVISIBLE);

        if (listener != null) listener.onSpeedShown();
    }

    /**
     * Owns the persistent mask bitmap and the paints that stamp into it and composite it.
     * brushPaint draws the finished mask, and eraserPaint is reused for every stamp, so each stamp
     * sets its transfer mode first.
     */
    private class MaskCanvas {
        public final MaskToolController owner;
        public Bitmap maskBitmap;
        public Canvas maskCanvas;
        public Paint eraserPaint;
        public Paint brushPaint;
        public float blurScale = .1f;
        /**
         * blurScale sets blur as a fraction of the scaled brush radius. This first filter uses a
         * fixed 0.1 radius and is replaced on the first stamp.
         */
        public BlurMaskFilter blurFilter = new BlurMaskFilter(blurScale, BlurMaskFilter.Blur.NORMAL);

        public MaskCanvas(MaskToolController owner) {
            this.owner = owner;
            eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            brushPaint.setAntiAlias(true);
            brushPaint.setFilterBitmap(true);
            brushPaint.setStyle(Paint.Style.FILL);
            brushPaint.setAlpha(150);
            // setColor also sets alpha from the colour, so this paint holds opaque red until
            // initViews applies defaultAlpha.
            brushPaint.setColor(Color.RED);
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            brushPaint.setMaskFilter(blurFilter);
            eraserPaint.setStyle(Paint.Style.FILL);
            eraserPaint.setFilterBitmap(true);
            eraserPaint.setColor(Color.RED);
            eraserPaint.setMaskFilter(blurFilter);
        }

        public int getColor() {
            return brushPaint.getColor();
        }

        /**
         * The mask is created lazily at CanvasHost's canvas size, so keep stamps work before any
         * mask is loaded.
         */
        public Bitmap keepAt(float x, float y, float scale) {
            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(
                        CanvasHost.getCanvasWidth(),
                        CanvasHost.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                maskCanvas = new Canvas(maskBitmap);
            }

            eraserPaint.setMaskFilter(createBlurFilter(scale));
            Bitmap b = Bitmap.createBitmap(
                    maskBitmap.getWidth(),
                    maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Step one draws the plain disc into the scratch bitmap.
            eraserPaint.setXfermode(null);
            float radius = owner.getBrushRadius() * (1f / scale);
            c.drawCircle(x, y, radius, eraserPaint);
            // DST_OUT removes the parts of the disc the mask already covers, leaving only the
            // newly covered area. This must run before the mask is updated below, or the result
            // would be empty.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c.drawBitmap(maskBitmap, 0, 0, eraserPaint);
            eraserPaint.setXfermode(null);
            // Transfer mode is back to null, so the disc is painted onto the mask as normal.
            maskCanvas.drawCircle(x, y, radius, eraserPaint);
            return b;
        }

        /**
         * Radius equals brushRadius / scale * blurScale. Radius 20 at scale 1 gives 2, and at
         * scale 4 gives 0.5. A brush radius of at least 3 keeps this above zero, which
         * BlurMaskFilter needs.
         */
        public BlurMaskFilter createBlurFilter(float scale) {
            return new BlurMaskFilter(owner.getBrushRadius() * (1f / scale) * blurScale, BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int alpha) {
            // Changes only how the mask is composited in drawOnto. Stamps use eraserPaint and are
            // not affected.
            brushPaint.setAlpha(alpha);
        }

        public void setBitmap(Bitmap bitmap) {
            // Mutable so maskCanvas can draw into it.
            maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            maskCanvas = new Canvas(maskBitmap);
        }

        public int getAlpha() {
            return brushPaint.getAlpha();
        }

        /**
         * Returns null when no mask exists, so nothing is created here, unlike keepAt. Callers of
         * createEraseBitmap must handle that null.
         */
        public Bitmap eraseAt(float x, float y, float scale) {
            if (maskBitmap == null) return null;
            Bitmap b = Bitmap.createBitmap(
                    maskBitmap.getWidth(),
                    maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            eraserPaint.setMaskFilter(createBlurFilter(scale));
            // The CLEAR mode left from the last call is reset so the stamp is drawn.
            eraserPaint.setXfermode(null);
            float radius = owner.getBrushRadius() * (1f / scale);
            c.drawCircle(x, y, radius, eraserPaint);
            // DST_IN keeps only the parts of the disc that lie over the current mask, so the
            // result is the area this erase removes. It runs before the CLEAR below for the same
            // reason as in keepAt.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawBitmap(maskBitmap, 0, 0, eraserPaint);
            // CLEAR punches the stamp out of the persistent mask. eraserPaint keeps this CLEAR
            // mode afterwards, and eraseAt and keepAt reset it to null before drawing.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            maskCanvas.drawCircle(x, y, radius, eraserPaint);
            return b;
        }

        /**
         * Draws the mask at the origin, so the target bitmap is expected to use the mask's
         * coordinate space.
         */
        public void drawOnto(Bitmap bitmap) {
            if (maskBitmap == null) return;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(maskBitmap, 0, 0, brushPaint);
        }

        public void clear() {
            // Dropping the reference is enough here, because keepAt recreates the bitmap and its
            // canvas on the next stroke.
            maskBitmap = null;
        }

    }

    /**
     * Turns seek progress into durationMs on every change, then draws a preview badge only for
     * user drags.
     */
    class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
        public final MaskToolController owner;

        public SpeedSeekListener(MaskToolController owner) {
            this.owner = owner;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With max 8000 this is 10000 - progress. Progress 0 gives 10000 ms, 4000 gives 6000
            // ms, and 8000 gives 2000 ms.
            owner.durationMs = 10000 - Math.round(progress / (float) seekBar.getMax() * 8000);
            if (!fromUser) return;
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(1);
            // createBitmap rejects a zero size, so previewImage must already be laid out. Keeping
            // it INVISIBLE instead of GONE keeps its size.
            Bitmap bitmap = Bitmap.createBitmap(previewImage.getWidth(), previewImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            paint.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorPrimaryDark, null));
            paint.setStyle(Paint.Style.FILL);
            // The radius is half the height minus 2, so the 4-pixel outline stays inside the
            // bitmap.
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, canvas.getHeight() / 2 - 2, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, canvas.getHeight() / 2 - 2, paint);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(30);
            textPaint.setFakeBoldText(true);
            // The formatter uses the default locale and allows at most one decimal place, so 6500
            // ms shows as "6.5", or "6,5" in some locales.
            speedLabel = formatter.format((float) owner.durationMs / 1000);
            // Subtracting half of ascent plus descent from the centre line centres the text
            // vertically.
            canvas.drawText(speedLabel + "s", Math.round(canvas.getWidth() / 2f), Math.round(canvas.getHeight() / 2f - ((textPaint.descent() + textPaint.ascent()) / 2f)), textPaint);
            previewImage.setImageBitmap(bitmap);
            owner.listener.onSpeedPreview(owner.durationMs);
        }

        @Override
        @SuppressLint("WrongConstant")
        public void onStartTrackingTouch(SeekBar seekBar) {
            previewImage.setVisibility(View.VISIBLE);
        }

        @Override
        @SuppressLint("WrongConstant")
        public void onStopTrackingTouch(SeekBar seekBar) {
            previewImage.setVisibility(View.INVISIBLE);
            owner.listener.onSpeedCommitted(owner.durationMs);
        }
    }

    /**
     * Reads the shared brush seek bar according to the active tool. Only mask, erase and sequence
     * use it. onClick sets the bar's range to match the tool.
     */
    class BrushSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
        public final MaskToolController owner;

        public BrushSizeSeekListener(MaskToolController owner) {
            this.owner = owner;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Skips programmatic changes, so onClick's setProgress calls do not overwrite the
            // stored value.
            if (!fromUser) return;
            switch (owner.selectedTool) {
                case CanvasHost.MASK:
                case CanvasHost.ERASE:
                    // Max 97 gives a radius of 3..100. The default 20 maps to progress 17.
                    owner.brushRadius = 3 + progress;
                    owner.listener.onBrushPreview(owner.brushRadius, owner.createBrushBitmap());
                    break;
                case CanvasHost.SEQUENCE:
                    // Progress 40 gives a length of 64.
                    owner.sequenceLength = MIN_SIZE + progress;
                    owner.listener.onSequencePreview(owner.sequenceLength, owner.createSequenceIcon());
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Ending any drag clears the sequence preview, whichever tool is active.
            owner.listener.onSequencePreview(owner.sequenceLength, null);
        }
    }

    public void deselectAll() {
        CanvasHost.getInstance().forEachShape(new ShapeHider(this));
    }


    @Override
    @SuppressLint("WrongConstant")
    public void onClick(View v) {
        // Every click starts from a clean state: both panels and the delete button are hidden
        // before the tool-specific steps.
        brushSizePanel.setVisibility(View.INVISIBLE);
        speedPanel.setVisibility(View.INVISIBLE);
        btDelete.setVisibility(View.INVISIBLE);
        toolClicked = false;
        switch (v.getId()) {
            case R.id.btSelect:
                // Rows are highlighted per tool: ll2 mask, ll3 erase, ll4 move, ll5 sequence, ll6
                // stabilize, ll7 select, ll8 zoom. The active row is light grey and the rest
                // white. No tool here highlights ll1.
                ll1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll5.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll6.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll7.setBackgroundColor(Color.parseColor("#F2F2F2"));
                ll8.setBackgroundColor(Color.parseColor("#FFFFFF"));
                deselectAll();
                JavaActivity.maskOptionsView.setVisibility(View.GONE);
                clearShapes();

                hideSpeedPanel();
                selectedTool = CanvasHost.SELECT;
                listener.onSelectStart();
                break;

            case R.id.btEstabilizar:
                ll1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll5.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll6.setBackgroundColor(Color.parseColor("#F2F2F2"));
                ll7.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll8.setBackgroundColor(Color.parseColor("#FFFFFF"));
                clearShapes();
                deselectAll();
                JavaActivity.maskOptionsView.setVisibility(View.GONE);

                hideSpeedPanel();
                selectedTool = CanvasHost.STABILIZE;
                listener.onStabilize();
                break;

            case R.id.btMovimento:
                ll1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll4.setBackgroundColor(Color.parseColor("#F2F2F2"));
                ll5.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll6.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll7.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll8.setBackgroundColor(Color.parseColor("#FFFFFF"));
                clearShapes();

                deselectAll();
                JavaActivity.maskOptionsView.setVisibility(View.GONE);

                hideSpeedPanel();
                selectedTool = CanvasHost.MOVE;
                listener.onMoveStart();
                break;

            case R.id.btMovSequence:
                ll1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll5.setBackgroundColor(Color.parseColor("#F2F2F2"));
                ll6.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll7.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll8.setBackgroundColor(Color.parseColor("#FFFFFF"));
                clearShapes();

                deselectAll();
                JavaActivity.maskOptionsView.setVisibility(View.GONE);
                hideSpeedPanel();
                selectedTool = CanvasHost.SEQUENCE;
                brushSizePanel.setVisibility(View.VISIBLE);
                // The range is set before the progress, because setProgress clamps to the current
                // max. A change from mask's max of 97 would otherwise cut off lengths above 121.
                brushSizeSeekBar.setMax(MAX_SIZE - MIN_SIZE);
                brushSizeSeekBar.setProgress(sequenceLength - MIN_SIZE);
                listener.onMoveSequenceStart();
                listener.onSequencePreview(sequenceLength, createSequenceIcon());
                break;

            // Zoom only deselects shapes. The delete button was already hidden at the top of
            // onClick.
            case R.id.btZoom:
                ll1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll5.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll6.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll7.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll8.setBackgroundColor(Color.parseColor("#F2F2F2"));
                deselectAll();
                JavaActivity.maskOptionsView.setVisibility(View.GONE);

                hideSpeedPanel();
                selectedTool = CanvasHost.ZOOM;
                listener.onZoomStart();
                break;

            case R.id.btMask:
                ll1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll2.setBackgroundColor(Color.parseColor("#F2F2F2"));
                ll3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll5.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll6.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll7.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll8.setBackgroundColor(Color.parseColor("#FFFFFF"));

                deselectAll();
                JavaActivity.maskOptionsView.setVisibility(View.VISIBLE);
                clearShapes();
                hideSpeedPanel();
                selectedTool = CanvasHost.MASK;
                brushSizePanel.setVisibility(View.VISIBLE);
                // Matches the 3 + progress mapping in BrushSizeSeekListener. The default radius of
                // 20 sets progress 17.
                brushSizeSeekBar.setMax(97);
                brushSizeSeekBar.setProgress(brushRadius - 3);
                listener.onMaskStart();

                listener.onBrushPreview(getBrushRadius(), createBrushBitmap());
                break;

            case R.id.btApagarMascara:
                ll1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll3.setBackgroundColor(Color.parseColor("#F2F2F2"));
                ll4.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll5.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll6.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll7.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll8.setBackgroundColor(Color.parseColor("#FFFFFF"));
                deselectAll();
                JavaActivity.maskOptionsView.setVisibility(View.VISIBLE);
                clearShapes();

                hideSpeedPanel();
                toolClicked = true;
                selectedTool = CanvasHost.ERASE;
                brushSizePanel.setVisibility(View.VISIBLE);
                brushSizeSeekBar.setMax(97);
                brushSizeSeekBar.setProgress(brushRadius - 3);
                listener.onEraseStart();

                listener.onBrushPreview(getBrushRadius(), createBrushBitmap());
                break;

            // Delete leaves selectedTool unchanged, so the previous tool stays active after the
            // listener runs.
            case R.id.btDelete:
                hideSpeedPanel();

                listener.onDelete();
                break;

            default:
                // Any other clicked view clears the tool to 0 and calls no listener.
                selectedTool = 0;
        }
    }

    /**
     * Callbacks the controller fires on tool changes, seek bar previews and panel visibility.
     * durationMs is in milliseconds, and a null icon means the matching preview should be cleared.
     */
    public interface ToolListener {
        void onSpeedCommitted(int durationMs);

        void onDelete();

        void onSpeedPreview(int durationMs);

        void onSequencePreview(int sequenceLength, Bitmap icon);

        void onBrushPreview(int brushSize, Bitmap icon);

        void onSelectStart();

        void onStabilize();

        void onMoveStart();

        void onZoomStart();

        void onEraseStart();

        void onMaskStart();

        void onMoveSequenceStart();

        void onSpeedShown();

        void onSpeedHidden();
    }

}
