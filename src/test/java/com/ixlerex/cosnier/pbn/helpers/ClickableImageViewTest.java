/*
 * Checks ClickableImageView's fit to the view, its zoom limits, its zoom focus and its tap mapping
 * under Robolectric. setUp gives each test a fresh view that holds a 500x400 bitmap and is laid
 * out at 1080x1920. The key and wheel helpers send keyboard zoom steps and mouse scroll notches.
 * assertView reads the zoom, offsetX and offsetY fields directly, with a tighter tolerance on the
 * scale than on the pixel offsets.
 */
package com.ixlerex.cosnier.pbn.helpers;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClickableImageViewTest {
    /**
     * At this scale the image is 864 tall, which leaves (1920 - 864) / 2 = 528 above it, the
     * offsetY the tests expect.
     */
    private static final float FIT = 2.16f; // 500x400 in 1080x1920: fit to width
    private ClickableImageView view;

    @Before
    public void setUp() {
        view = new ClickableImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 1080, 1920);
    }

    private void key(int keyCode, int times) {
        // Sends only ACTION_UP events, one per press.
        for (int i = 0; i < times; i++) view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void wheel(float x, float y, float notches) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        at.setAxisValue(MotionEvent.AXIS_VSCROLL, notches);
        // Builds one pointer with a mouse tool type and a mouse source at (x, y), with the notch
        // count on the vertical scroll axis; the tests use positive notches to zoom in.
        view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {at},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
    }

    private void assertView(float zoom, float offsetX, float offsetY) {
        assertEquals(zoom, view.zoom, 1e-3f);
        assertEquals(offsetX, view.offsetX, 1e-2f);
        assertEquals(offsetY, view.offsetY, 1e-2f);
    }

    @Test
    public void fitsImageToViewAndCentresIt() {
        assertView(FIT, 0, 528);
        view.layout(0, 0, 1920, 1080); // landscape: fit to height, 2.7, centred across
        // 1080 / 400 = 2.7, so the image is 1350 wide and sits (1920 - 1350) / 2 = 285 from the
        // left.
        assertView(2.7f, 285, 0);
    }

    @Test
    public void zoomStaysBetweenFitAndMaxZoomTimesFit() {
        // Twenty steps go past the limit, so the zoom must stop at the cap, and a further notch
        // must not raise it.
        key(KeyEvent.KEYCODE_PLUS, 20);
        assertEquals(FIT * view.getMaxZoom(), view.zoom, 1e-3f);
        wheel(540, 960, 1);
        assertEquals(FIT * view.getMaxZoom(), view.zoom, 1e-3f);
        key(KeyEvent.KEYCODE_MINUS, 20);
        assertView(FIT, 0, 528);
        // Off centre, in at the top left and out at the bottom right: the pan is clamped back.
        for (int i = 0; i < 3; i++) wheel(100, 100, 1);
        for (int i = 0; i < 20; i++) wheel(1000, 1800, -1);
        assertView(FIT, 0, 528);
    }

    @Test
    public void zoomKeepsImagePointUnderFocus() {
        key(KeyEvent.KEYCODE_PLUS, 4); // image now larger than the view both ways
        float zoom = view.zoom;
        // The image point under screen point (300, 900) is the screen coordinate minus the offset,
        // divided by the zoom.
        float x = (300 - view.offsetX) / zoom, y = (900 - view.offsetY) / zoom;
        wheel(300, 900, 1);
        // One notch scales the zoom by the square root of two.
        assertEquals(zoom * Math.sqrt(2), view.zoom, 1e-3f);
        assertEquals(x, (300 - view.offsetX) / view.zoom, 1e-3f);
        assertEquals(y, (900 - view.offsetY) / view.zoom, 1e-3f);
    }

    @Test
    public void tapIsReportedInImageCoordinates() {
        float[] tapped = new float[2];
        view.setOnClickCoordListener((v, x, y) -> {
            tapped[0] = x;
            tapped[1] = y;
        });
        long t = SystemClock.uptimeMillis();
        // Both events are at the view centre and 50 ms apart, which makes a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 960, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 540, 960, 0));
        ShadowLooper.idleMainLooper(500, MILLISECONDS); // past the double-tap timeout
        assertEquals(250, tapped[0], 1e-3f); // (540 - 0) / 2.16
        assertEquals(200, tapped[1], 1e-3f); // (960 - 528) / 2.16
    }
}
