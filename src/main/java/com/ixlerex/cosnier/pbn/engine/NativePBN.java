/*
 * Exposes the static entry points of the native "pbn" library to Java and loads that library in
 * the class's static initializer, so the library is loaded before any of these methods can run.
 * Most methods are direct native declarations. The Java wrappers only forward a call or build a
 * bitmap around native size queries. The integer parameter ids declared below are what callers
 * pass as the param argument.
 */
package com.ixlerex.cosnier.pbn.engine;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class NativePBN
{
    /**
     * Native methods, implemented by PBN engine.
     */

    public static native void generatePolygons();

    public static native ByteBuffer getVectors();

    public static native void generateBlur();

    public static native void generatePalette();

    public static native void generateLabels();

    public static native void clearLabels();

    private static native void openBitmap( String filename, Bitmap bitmap );

    /**
     * Forwards the name and target bitmap to the private native openBitmap unchanged.
     */
    public static void loadBitmap( String name, Bitmap bitmap ) {
        openBitmap( name, bitmap );
    }

    private static native void getBitmapParam( int param, Bitmap bitmap );

    private static native int getBitmapWidthParam( int param );

    private static native int getBitmapHeightParam( int param );

    /**
     * Asks the native side for width and height separately and allocates an ARGB_8888 bitmap for
     * the native side to fill. If either size is zero or negative, nothing is allocated and null
     * is returned, so callers must handle null.
     */
    public static Bitmap getBitmap( int param ) {
        int width = getBitmapWidthParam( param );
        int height = getBitmapHeightParam( param );

        if ( width > 0 && height > 0 ) {
            Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            getBitmapParam( param, bitmap );

            return bitmap;
        }

        return null;
    }

    public static native int getPaletteElement( int index );

    public static native void setPaletteElement( int index, int color );

    public static native int getIntegerParam( int param );

    public static native void setIntegerParam( int param, int value );

    /**
     * Public ids handed to the native side as the param argument of the parameter and bitmap
     * calls.
     */
    public static int paramId1 = 1;
    public static int paramId2 = 2;
    public static int paramIdNumColors = 3;
    public static int paramId4 = 4;
    public static int paramId5 = 5;
    public static int paramId6 = 6;
    public static int paramId8 = 8;
    public static int paramId12 = 12;
    public static int paramId13 = 13;
    public static int paramId14 = 14;
    public static int paramIdImage = 40;
    public static int paramId44 = 44;

    /**
     * Load PBN library.
     */
    static {
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, which
        // makes class initialization fail.
        System.loadLibrary("pbn");
    }
}
