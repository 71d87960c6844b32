/*
 * Static helpers for loading pictures into memory-bounded bitmaps, deriving display names,
 * formatting times and caching per-process device facts. loadBitmap reads the source up to three
 * times: once for bounds, once for pixels and once for EXIF orientation, rewinding or reopening
 * the stream between passes. Its size limit comes from maxBitmapSize, which relies on the memory
 * check that hasLargeMemoryCheck caches in static fields. The SharedPreferences handle is also
 * cached statically, so every caller shares the first instance obtained.
 */
package com.ixlerex.cosnier.pbn.helpers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {
    public static String prefsFileName = "PaintByNumbersSettings";

    public static String appName = "Paint By Numbers";
    public static String appDirName = "PaintByNumbers";
    public static String fileExtension = ".paintByNumbers";

    /**
     * Devices judged to have large memory get a 2048 px cap; all others get 800 px.
     */
    public static int maxBitmapSize(Context context) {
        return hasLargeMemoryCheck(context) ? 2048 : 800;
    }

    public static Bitmap loadBitmap(Context context, String uri) throws IOException {
        Bitmap bitmap = null;
        InputStream is = null;

        try {
            Uri imageUri = Uri.parse(uri);
            String authority = imageUri.getAuthority();
            ContentResolver contentResolver = context.getContentResolver();

            // A URI with an authority (for example a content URI) goes through the
            // ContentResolver; anything else is treated as a plain file path.
            if (authority != null) {
                is = contentResolver.openInputStream(imageUri);
            } else {
                is = new FileInputStream(uri);
            }

            if (is != null) {
                // Decode bitmap bounds
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass fills only outWidth and outHeight without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);

                // The bounds pass consumed the stream, so it must be rewound or reopened before
                // the pixel decode reads from the start.
                if (is.markSupported()) {
                    is.reset();
                } else {
                    is.close();

                    if (authority != null) {
                        is = contentResolver.openInputStream(imageUri);
                    } else {
                        is = new FileInputStream(uri);
                    }
                }

                options.inJustDecodeBounds = false;

                int maxSize = maxBitmapSize(context);

                // The full-size path needs both large memory and both sides strictly below the
                // cap; an image exactly 2048 px wide takes the else branch but, not being larger
                // than the cap, is still decoded without subsampling.
                if (hasLargeMemoryCheck(context) == true && options.outWidth < maxSize && options.outHeight < maxSize) {
                    // Decode bitmap without subsampling
                    Bitmap decodedBitmap = BitmapFactory.decodeStream(is, null, options);

                    if (decodedBitmap != null) {
                        bitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight());
                    }
                } else {
                    // Compute sub sampling power of 2 and set it
                    if (options.outWidth > maxSize || options.outHeight > maxSize) {
                        // The longer side divided by the cap, rounded up: a 2000 px side with an
                        // 800 px cap gives 2.5, so 3.
                        int sampleSize = (int) Math.ceil((float) (options.outWidth > options.outHeight ? options.outWidth : options.outHeight) / maxSize);

                        // A non-power-of-two factor is rounded up, so 3 becomes 4 and the 2000 px
                        // side decodes at 500 px; a 3000 px side gives 3.75, so 4 directly.
                        if (isPowerOfTwo(sampleSize) == false) {
                            sampleSize = nextPowerOfTwo(sampleSize);
                        }

                        options.inSampleSize = sampleSize;
                    }

                    // Disabling density scaling keeps the decoded size determined only by
                    // inSampleSize.
                    options.inScaled = false;

                    // Decode bitmap with sub sampling
                    Bitmap decodedBitmap = BitmapFactory.decodeStream(is, null, options);

                    if (decodedBitmap != null) {
                        bitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), null, true);
                    }
                }

                // The stream is rewound or reopened once more so ExifInterface reads the header
                // from the start.
                if (bitmap != null && is != null) {
                    try {
                        if (is.markSupported()) {
                            is.reset();
                        } else {
                            is.close();

                            if (authority != null) {
                                is = contentResolver.openInputStream(imageUri);
                            } else {
                                is = new FileInputStream(uri);
                            }
                        }

                        ExifInterface exifInterface = null;

                        if (is != null) {
                            exifInterface = new ExifInterface(is);
                        }

                        if (exifInterface != null) {
                            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                            // Only the three pure rotation tags are handled; other orientations,
                            // including mirrored ones and the default 0, leave the bitmap as
                            // decoded.
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    bitmap = rotateBitmap(bitmap, 90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    bitmap = rotateBitmap(bitmap, 180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    bitmap = rotateBitmap(bitmap, 270);
                                    break;
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return bitmap;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        // Rotating by 90 or 270 swaps width and height in the new bitmap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled, so callers must use only the returned bitmap afterwards.
        bitmap.recycle();

        return rotatedBitmap;
    }

    public static String getTimestamp() {
        // Fixing Locale.US keeps the digits ASCII whatever the device locale, which matters when
        // the result goes into file names.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    public static String formatDuration(long millis) {
        int totalMillis = (int) millis;

        // For 3723456 ms: 3723 s, 62 min and 1 h, giving "1:02:03.456"; hours are not wrapped, so
        // 25 hours prints as 25.
        int totalSeconds = totalMillis / 1000;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int milliseconds = totalMillis % 1000;
        int seconds = totalSeconds % 60;

        return String.format(Locale.US, "%d:%02d:%02d.%03d", hours, totalMinutes % 60, seconds, milliseconds);
    }

    /**
     * Returns the source's file name without its last extension, or the supplied baseName when no
     * name can be found.
     */
    public static String getBaseName(Context context, String uri, String baseName) {
        String text = null;

        try {
            Uri imageUri = Uri.parse(uri);

            if (imageUri != null) {
                String scheme = imageUri.getScheme();
                String displayName = null;

                // Only content URIs are queried for OpenableColumns.DISPLAY_NAME; other schemes
                // fall through to the last path segment.
                if (scheme != null && scheme.equals("content")) {
                    Cursor cursor = context.getContentResolver().query(imageUri, null, null, null, null);

                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                if (displayName != null) {
                    text = displayName;
                } else {
                    text = imageUri.getPath();

                    if (text != null) {
                        int cut = text.lastIndexOf('/');

                        if (cut != -1) {
                            text = text.substring(cut + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            try {
                text = URLDecoder.decode(new File(uri).getName(), "UTF-8");
                int cut = text.lastIndexOf('/');

                if (cut != -1) {
                    text = text.substring(cut + 1);
                }
            } catch (Exception ignored) { }
        }

        if (text != null) {
            // Only the text after the last dot is removed, so "photo.final.jpg" yields
            // "photo.final" and a name without a dot is kept whole.
            final int cut = text.lastIndexOf('.');

            if (cut != -1) {
                baseName = text.substring(0, cut);
            } else {
                baseName = text;
            }
        }

        return baseName;
    }

    public static void persistUriPermission(Context context, Intent intent, Uri uri) {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // Only the read bit of the intent's flags is passed on, so at most read access is
                // persisted, and only when the intent carried it.
                context.getContentResolver().takePersistableUriPermission(uri, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isPowerOfTwo(int value) {
        // Clearing the lowest set bit leaves zero only for powers of two; zero also passes this
        // test.
        return (value & (value - 1)) == 0;
    }

    public static int nextPowerOfTwo(int value) {
        // Rounds the base-2 logarithm up and shifts, so 3 gives 1 << 2 = 4; the caller only uses
        // it after isPowerOfTwo fails.
        return 1 << (int)Math.ceil((Math.log(value) / Math.log(2)));
    }

    private static SharedPreferences preferences = null;

    /**
     * The handle is created on the first call with that call's context and reused for all later
     * calls.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    private static boolean hasLargeMemory = false;
    private static boolean memoryChecked = false;

    /**
     * The lint suppression covers MemoryInfo.totalMem, which is read only behind the runtime SDK
     * 16 check.
     */
    @SuppressLint("NewApi")
    public static boolean hasLargeMemoryCheck(Context context) {
        if (memoryChecked == false) {
            if (Build.VERSION.SDK_INT >= 16) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);

                // Total device memory above 400,000,000 bytes counts as large; the answer is
                // computed once per process and then reused.
                if (memoryInfo.totalMem > 400000000L) {
                    hasLargeMemory = true;
                } else {
                    hasLargeMemory = false;
                }
            } else {
                hasLargeMemory = false;
            }

            memoryChecked = true;
        }

        return hasLargeMemory;
    }

    public static boolean isLargeScreen(Context context) {
        try {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Pixels divided by dots per inch give physical inches per side: 1080x1920 at 420 dpi
            // is about 2.57 by 4.57, a 5.24 inch diagonal, so not large.
            float x = (metrics.widthPixels / metrics.xdpi);
            float y = (metrics.heightPixels / metrics.ydpi);
            double diagonalInches = Math.sqrt(x * x + y * y);

            return (diagonalInches >= 6.0);
        } catch (Throwable t) {
            Log.e("Utils", "Failed to compute screen size", t);
            return false;
        }
    }
}
