/*
 * Checks the engine end to end on a 60 by 40 image of three flat 20-pixel bands: blur, palette,
 * polygons and labels run in that order, then the vector stream from getVectors is read by Parsed
 * and checked by assertRegions. It also checks that a palette set by hand is the one later polygon
 * and label passes use, and that the loaded image comes back unchanged. NativePBN is static, so
 * every step in the test shares its state.
 */
package com.ixlerex.cosnier.pbn.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixlerex.cosnier.pbn.TestSupport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine stand-in's job: image in, palette and outlined, numbered regions out. */
@RunWith(RobolectricTestRunner.class)
public class NativePBNTest {
    /**
     * Three opaque colours far apart in every channel, so the palette match below can tell them
     * apart within 8 per channel.
     */
    private static final int[] AREAS = {0xffd23c28, 0xff28b450, 0xff3c46c8};

    /** The stream read back: header {regions, w, h}, colours (RGB), polygons, labels. */
    private static final class Parsed {
        final int[] header = new int[3];
        final List<Integer> colors = new ArrayList<>();
        final List<float[]> polygons = new ArrayList<>();
        final List<float[]> labels = new ArrayList<>();

        Parsed(ByteBuffer b) {
            // Reads records until marker 7; each starts with a marker byte and a 24-bit value
            // built from one byte and an unsigned short, so bytes 0x01 then 0x0002 give 65538. A
            // marker with none of the handled values consumes only those four bytes.
            for (int m; (m = b.get()) != 7; ) {
                int n = (b.get() & 0xff) << 16 | (b.getShort() & 0xffff);
                if (m == 1) {
                    header[0] = n;
                    header[1] = b.getShort();
                    header[2] = b.getShort();
                } else if (m == 2) {
                    // The low and high bytes of the 24-bit value are swapped: 0x0A0B0C becomes
                    // 0x0C0B0A.
                    colors.add((n & 0xff) << 16 | (n & 0xff00) | n >> 16);
                } else if (m == 3) {
                    // A polygon record holds n points, so 2n floats.
                    float[] xy = new float[2 * n];
                    for (int i = 0; i < xy.length; i++) xy[i] = b.getFloat();
                    polygons.add(xy);
                } else if (m == 5 || m == 6) {
                    float[] label = new float[9]; // number, point, target, unused pair, box w, h
                    label[0] = n;
                    for (int i = 1; i < 9; i++) label[i] = b.getFloat();
                    labels.add(label);
                }
            }
        }
    }

    /** Each band (20 px wide) is one region outlined by its rectangle, labelled inside with its number. */
    private static void assertRegions(int[] paletteIndex) {
        Parsed s = new Parsed(NativePBN.getVectors());
        assertArrayEquals(new int[] {3, 60, 40}, s.header);
        assertEquals(3, s.polygons.size());
        for (int r = 0; r < 3; r++) {
            // Polygons may come in any order, so each one's band is found from its first x: an x
            // of 40 gives band 2.
            int band = (int) s.polygons.get(r)[0] / 20;
            float l = 20 * band, right = l + 20;
            // Each region must be exactly its band's rectangle, corners from top left clockwise,
            // with zero tolerance.
            assertArrayEquals(new float[] {l, 0, right, 0, right, 40, l, 40}, s.polygons.get(r), 0);
            // Only RGB is compared, since the colours read from the stream carry no alpha.
            assertEquals(NativePBN.getPaletteElement(paletteIndex[band]) & 0xffffff, (int) s.colors.get(r));
        }
        assertEquals(3, s.labels.size());
        boolean[] labelled = new boolean[3];
        for (float[] label : s.labels) {
            // The label's band comes from its x, and its box of width label[7] and height
            // label[8], centred on that point, must lie strictly inside the band; the number shown
            // is the palette index plus one.
            int band = (int) (label[1] / 20);
            float halfW = label[7] / 2, halfH = label[8] / 2; // the label box lies inside the band
            assertTrue(label[1] - halfW > 20 * band && label[1] + halfW < 20 * band + 20);
            assertTrue(label[2] - halfH > 0 && label[2] + halfH < 40);
            assertEquals(paletteIndex[band] + 1, (int) label[0]);
            labelled[band] = true;
        }
        // Three labels with every band marked means each band has exactly one label.
        assertArrayEquals(new boolean[] {true, true, true}, labelled);
    }

    @Test
    public void turnsFlatAreasIntoOutlinedNumberedRegions() {
        Bitmap image = TestSupport.bands(60, 40, AREAS);
        NativePBN.loadBitmap("bands", image);
        NativePBN.setIntegerParam(NativePBN.paramIdNumColors, 3);
        NativePBN.generateBlur();
        NativePBN.generatePalette();
        NativePBN.generatePolygons();
        NativePBN.generateLabels();

        // The palette holds each area's colour, shifted a little by the blur at the band edges.
        int[] index = {-1, -1, -1};
        // For each area, a palette entry is accepted when its blue, green and red each lie within
        // 8 of the area's; alpha is not checked, and when several entries match, the last one
        // wins.
        for (int a = 0; a < 3; a++)
            for (int i = 0; i < 3; i++) {
                int p = NativePBN.getPaletteElement(i);
                boolean close = true;
                for (int shift = 0; shift < 24; shift += 8)
                    close &= Math.abs((p >> shift & 0xff) - (AREAS[a] >> shift & 0xff)) <= 8;
                if (close) index[a] = i;
            }
        // Three distinct indices mean every area found its own palette entry.
        assertEquals(3, Arrays.stream(index).filter(i -> i >= 0).distinct().count());
        assertRegions(index);

        // A palette set by hand before generatePolygons is the one the regions take.
        for (int i = 0; i < 3; i++) NativePBN.setPaletteElement(i, AREAS[(i + 1) % 3]);
        NativePBN.generatePolygons();
        NativePBN.generateLabels();
        assertRegions(new int[] {2, 0, 1});

        // Regenerating polygons and labels must leave the loaded image untouched, pixel for pixel.
        Bitmap back = NativePBN.getBitmap(NativePBN.paramIdImage);
        int[] expected = new int[60 * 40], actual = new int[60 * 40];
        image.getPixels(expected, 0, 60, 0, 0, 60, 40);
        back.getPixels(actual, 0, 60, 0, 0, 60, 40);
        assertArrayEquals(expected, actual);
    }
}
