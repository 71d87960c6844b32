/*
 * Helpers shared by the tests: resetStatics clears static state between tests, bands and savePng
 * make and write small images, find walks a view tree for views of one type, and touch sends a
 * single synthetic touch. None of them keep state of their own.
 */
package com.ixlerex.cosnier.pbn;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared test set-up: statics that outlive one Robolectric test, and small images to open.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * ImageUtils keeps the preferences of the first application it saw, and the palette library
     * is static; each test starts with fresh ones.
     */
    public static void resetStatics() throws ReflectiveOperationException {
        // The field is private, so it is reached by reflection; setting it to null clears the
        // cached preferences.
        Field preferences = ImageUtils.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        PaintByNumberActivity.settingsStore = new PaletteManager();
    }

    /**
     * A bitmap split into equal vertical bands, one flat colour each.
     */
    public static Bitmap bands(int width, int height, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The band index is x * colors.length / width in integer arithmetic: for width 60
                // and three colours, columns 0 to 19 take colour 0, 20 to 39 colour 1 and 40 to 59
                // colour 2. An empty colour list throws on the first pixel.
                bitmap.setPixel(x, y, colors[x * colors.length / width]);
            }
        }
        return bitmap;
    }

    public static File savePng(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the pixels written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The views of that type in the tree under view, in drawing order.
     */
    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view is added before its descendants, so get(0) is the outermost match and children
        // follow in index order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Dispatches one touch event of that action at (x, y) in the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0; the coordinates are
        // in the view's own space because the event goes straight to the view, not through its
        // parent.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool once dispatch has finished with it.
        event.recycle();
    }
}
