/*
 * Starts the editor under Robolectric on the photo named by the photo system property. It runs the
 * main looper so layout finishes, draws the window's decor view into a bitmap, and writes it as
 * PNG to target/editor.png relative to the working directory.
 */
package com.elvovel.pixaloopeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the editor under Robolectric with the photo given by -Dphoto=PATH and saves what its
 * window draws to target/editor.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartEditor {

    @Test
    public void start() throws Exception {
        // new File throws NullPointerException when the photo property is not set.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("photo"))));
        intent.setClassName("com.photoediting.pixalooplivemotion", JavaActivity.class.getName());
        JavaActivity activity = Robolectric.buildActivity(JavaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height, which happens when
        // layout has not run.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // FileOutputStream fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/editor.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
