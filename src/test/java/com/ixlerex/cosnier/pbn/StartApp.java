/*
 * Runs the app without a device and saves a picture of its window, optionally after opening a
 * photo. When -Dimage is set, the test presses the open-image item, takes the intent the activity
 * started for a result and answers it with RESULT_OK and a file Uri, as a picker would. After the
 * main looper has run, the window is drawn into a bitmap and written as PNG under target.
 */
package com.ixlerex.cosnier.pbn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: runs PaintByNumberActivity under Robolectric, hands it the photo given as
 * -Dimage=PATH as the user's pick would come back, and writes a screenshot of its window.
 * mvn -q test -Dtest=StartApp -Dimage=photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        PaintByNumberActivity activity = Robolectric.buildActivity(PaintByNumberActivity.class).setup().get();
        String image = System.getProperty("image");
        if (image != null) {
            shadowOf(activity).clickMenuItem(ViewIds.menu_open_image);
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The path is made absolute so the Uri does not depend on the directory the activity
            // would resolve a relative path against.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));
        }
        // Runs work posted while the image was being handled, so the screenshot shows its result.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // target resolves against the working directory; the absolute form is what gets printed,
        // so the file can be found.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of PaintByNumberActivity: " + file);
    }
}
