/*
 * Tests ImageUtils under Robolectric. It covers decoding with subsampling past the bitmap size
 * cap, turning an image by its EXIF orientation, finding a base name from a content provider or a
 * path, and two small number helpers. Each test writes its files into a TemporaryFolder.
 * NameProvider is registered under a test authority, so a content URI resolves to a known display
 * name.
 */
package com.ixlerex.cosnier.pbn.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.exifinterface.media.ExifInterface;

import com.ixlerex.cosnier.pbn.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Answers every query with one display name. */
    public static class NameProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection alike, and returns a one-row cursor with only
         * the display name column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"holiday.photo.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void loadBitmapSubsamplesByAPowerOfTwoPastTheCap() throws Exception {
        // The cap is read from ImageUtils itself, so the sizes below scale with whatever it
        // returns.
        int max = ImageUtils.maxBitmapSize(context);
        // The longer side is 2.5 caps: ceil gives 3, rounded up to a sample size of 4.
        Bitmap wide = Bitmap.createBitmap(5 * max / 2, 5 * max / 4, Bitmap.Config.ARGB_8888);
        File png = TestSupport.savePng(wide, folder.newFile("wide.png"));
        // Passes a plain file path here and a file URI in the next test; the tests expect
        // loadBitmap to take both.
        Bitmap loaded = ImageUtils.loadBitmap(context, png.getPath());
        // Each side is divided by the sample size 4: 5 * max / 2 / 4 = 5 * max / 8.
        assertEquals(5 * max / 8, loaded.getWidth());
        assertEquals(5 * max / 16, loaded.getHeight());
    }

    @Test
    public void loadBitmapTurnsTheImageByItsExifOrientation() throws Exception {
        // The image is 40 wide by 20 tall, and a 10x10 red square is then painted over its
        // top-left corner.
        Bitmap image = TestSupport.bands(40, 20, Color.WHITE);
        int[] red = new int[10 * 10];
        Arrays.fill(red, Color.RED);
        image.setPixels(red, 0, 10, 0, 0, 10, 10); // top-left corner
        File jpeg = folder.newFile("turned.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // Quality 100 keeps the red square close enough to pure red for isRed after JPEG
            // compression.
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // The pixels themselves are not turned; only the EXIF tag asks for a 90 degree clockwise
        // turn, which is why the 40x20 image must load as 20x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap loaded = ImageUtils.loadBitmap(context, Uri.fromFile(jpeg).toString());
        assertEquals(20, loaded.getWidth());
        assertEquals(40, loaded.getHeight());
        // Turned clockwise, the top-left corner goes to the top right.
        assertTrue(isRed(loaded.getPixel(15, 5)));
        assertFalse(isRed(loaded.getPixel(5, 5)));
    }

    private static boolean isRed(int color) {
        // The loose thresholds allow for JPEG colour shifts.
        return Color.red(color) > 200 && Color.green(color) < 80 && Color.blue(color) < 80;
    }

    @Test
    public void getBaseNameDropsTheLastExtensionOfTheDisplayNameOrPath() {
        // The authority must match the host of the content URI below for the query to reach
        // NameProvider.
        Robolectric.setupContentProvider(NameProvider.class, "com.ixlerex.cosnier.pbn.test");
        // Only the last extension of "holiday.photo.jpg" is dropped.
        assertEquals("holiday.photo",
                ImageUtils.getBaseName(context, "content://com.ixlerex.cosnier.pbn.test/media/42", "Untitled"));
        assertEquals("cat", ImageUtils.getBaseName(context, "/sdcard/Pictures/cat.png", "Untitled"));
        // An opaque URI has no path, so no name is found.
        assertEquals("Untitled", ImageUtils.getBaseName(context, "mailto:nobody", "Untitled"));
    }

    @Test
    public void formatDurationPadsMinutesSecondsAndMillis() {
        // 3723004 ms is 1 h, 2 min, 3 s and 4 ms; minutes and seconds are padded to two digits and
        // millis to three.
        assertEquals("1:02:03.004", ImageUtils.formatDuration(3723004L));
    }

    @Test
    public void nextPowerOfTwoRoundsUp() {
        assertEquals(8, ImageUtils.nextPowerOfTwo(5));
        assertEquals(16, ImageUtils.nextPowerOfTwo(9));
    }
}
