/*
 * Shows the photo named by the launching intent on a CanvasHost and connects it to a
 * MaskToolController that this activity attaches and listens to. Each tool callback from the
 * controller switches the canvas mode, so later touches on the canvas are handled by that tool.
 * Speed callbacks refresh the speed button's text from the controller's static speedLabel, and
 * preview callbacks show or hide the tool preview icon. onCreate must run before any callback,
 * because every handler uses the views and the controller that it looks up.
 */
package com.elvovel.pixaloopeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.pixaloopeditor.mask.CanvasHost;
import com.elvovel.pixaloopeditor.mask.MaskToolController;
import com.photoediting.pixalooplivemotion.R;

/**
 * The editor screen. It shows the photo that the intent's data names (a file Uri).
 */
public class JavaActivity extends Activity implements MaskToolController.ToolListener, View.OnClickListener {

    /**
     * Static, so it always refers to the options view of the most recently created activity; the
     * tests read it through the class.
     */
    public static View maskOptionsView;

    public MaskToolController controller;
    public CanvasHost canvasHost;
    public ImageView toolPreview;
    public TextView btSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        maskOptionsView = findViewById(R.id.maskOptionsView);
        canvasHost = findViewById(R.id.canvasHost);
        toolPreview = findViewById(R.id.toolPreview);
        btSpeed = findViewById(R.id.btSpeed);
        // Taps on the speed button go to onClick, which toggles the controller's speed panel.
        btSpeed.setOnClickListener(this);

        controller = MaskToolController.attach(this);
        controller.setListener(this);
        // The label is refreshed right after the duration is set, so the button shows the
        // controller's value before the user touches anything.
        controller.setDuration(6000);
        showSpeedLabel();
        Uri photo = getIntent().getData();
        // getPath turns the file Uri into a file path. decodeFile returns null for an unreadable
        // file, and CanvasHost then draws nothing and ignores touches.
        if (photo != null) canvasHost.setPhoto(BitmapFactory.decodeFile(photo.getPath()));
        controller.setToolsEnabled(true);
    }

    // The speed button opens and closes the speed panel.
    @Override
    public void onClick(View v) {
        if (controller.isSpeedVisible()) controller.hideSpeedPanel();
        else controller.showSpeedPanel();
    }

    public void showSpeedLabel() {
        btSpeed.setText(MaskToolController.speedLabel + "s");
    }

    public void showPreview(Bitmap icon) {
        toolPreview.setImageBitmap(icon);
        // A null icon hides the preview; INVISIBLE keeps the view's space in the layout, so
        // nothing around it moves.
        toolPreview.setVisibility(icon == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onSpeedCommitted(int durationMs) {
        showSpeedLabel();
    }

    @Override
    public void onDelete() {
        canvasHost.deleteSelected();
        // After the selected shapes are removed nothing is selected, so the delete button is
        // hidden.
        controller.setDeleteVisible(false);
    }

    @Override
    public void onSpeedPreview(int durationMs) {
        showSpeedLabel();
    }

    @Override
    public void onSequencePreview(int sequenceLength, Bitmap icon) {
        showPreview(icon);
    }

    @Override
    public void onBrushPreview(int brushSize, Bitmap icon) {
        showPreview(icon);
    }

    /**
     * Each tool start callback only changes the canvas mode; CanvasHost.onTouchEvent decides what
     * a touch does in that mode.
     */
    @Override
    public void onSelectStart() {
        canvasHost.setMode(CanvasHost.SELECT);
    }

    @Override
    public void onStabilize() {
        canvasHost.setMode(CanvasHost.STABILIZE);
    }

    @Override
    public void onMoveStart() {
        canvasHost.setMode(CanvasHost.MOVE);
    }

    @Override
    public void onZoomStart() {
        canvasHost.setMode(CanvasHost.ZOOM);
    }

    @Override
    public void onEraseStart() {
        canvasHost.setMode(CanvasHost.ERASE);
    }

    @Override
    public void onMaskStart() {
        canvasHost.setMode(CanvasHost.MASK);
    }

    @Override
    public void onMoveSequenceStart() {
        canvasHost.setMode(CanvasHost.SEQUENCE);
    }

    @Override
    public void onSpeedShown() {
        // While the speed panel shows, ll1 turns light grey, and onSpeedHidden sets it back to
        // white.
        controller.ll1.setBackgroundColor(Color.parseColor("#F2F2F2"));
    }

    @Override
    public void onSpeedHidden() {
        controller.ll1.setBackgroundColor(Color.parseColor("#FFFFFF"));
    }
}
