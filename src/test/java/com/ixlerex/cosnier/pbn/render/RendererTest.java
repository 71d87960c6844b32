/*
 * Tests VectorRenderer, BitmapRenderer and VectorsSVGRenderer on streams built by hand with
 * Stream. A record is a marker byte and a 24-bit big-endian number, then a payload. Image (1) adds
 * a 16-bit width and height, colour (2) keeps its BGR bytes in the number, and polygon (3) has
 * that many x, y float pairs. Marker 4 carries the count of the label records that follow, labels
 * (5, 6) add eight floats, and 7 ends the stream. draw renders a stream onto a white bitmap and
 * svg writes it as SVG text, so most tests check the same data both ways with ink and assertColor.
 */
package com.ixlerex.cosnier.pbn.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixlerex.cosnier.pbn.engine.NativePBN;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The marker stream and page rules that VectorRenderer, BitmapRenderer and VectorsSVGRenderer rest on. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Builds a big-endian marker stream by hand. */
    static final class Stream {
        /**
         * The buffer is fixed at 4096 bytes; writing past that throws BufferOverflowException.
         */
        private final ByteBuffer b = ByteBuffer.allocate(4096);

        Stream rec(int marker, int n24) {
            // Keeps only the low 24 bits of n24, high byte first.
            b.put((byte) marker).put((byte) (n24 >> 16)).put((byte) (n24 >> 8)).put((byte) n24);
            return this;
        }

        Stream image(int regions, int w, int h) {
            // The record takes eight bytes in all: the 4-byte head with the region count, then the
            // width and height as shorts.
            rec(1, regions).b.putShort((short) w).putShort((short) h);
            return this;
        }

        Stream color(int rgb) { // stored B, G, R
            // 0x010203 becomes the number 0x030201 and is written as the bytes 03 02 01.
            return rec(2, (rgb & 0xff) << 16 | (rgb & 0xff00) | (rgb >> 16 & 0xff));
        }

        Stream rect(float l, float t, float r, float bottom) {
            // Writes the four corners clockwise from the top left, so a rect record takes 4 + 4 *
            // 8 = 36 bytes.
            return floats(rec(3, 4), l, t, r, t, r, bottom, l, bottom);
        }

        /** A line (5) or arrow (6) label: label point, target point, box size. */
        Stream label(int type, int number, float x, float y, float tx, float ty, float w, float h) {
            // The third float pair is written as zeros, and each label record takes 4 + 32 bytes.
            return floats(rec(type, number), x, y, tx, ty, 0, 0, w, h);
        }

        Stream raw(int marker) {
            // Writes a lone byte with no number after it, for the unknown-marker case.
            b.put((byte) marker);
            return this;
        }

        ByteBuffer end() {
            // flip sets the limit to the written length and the position to zero, so readers see
            // exactly the stream.
            b.put((byte) 7).flip();
            return b;
        }

        private static Stream floats(Stream s, float... values) {
            // ByteBuffer's default big-endian order applies to the floats as well.
            for (float v : values) s.b.putFloat(v);
            return s;
        }
    }

    private static Bitmap draw(VectorRenderer r, int w, int h, ByteBuffer data) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // A 6 px line covers the edge pixels that the colour samples check.
        r.setCanvas(canvas).setData(data).setLineWidth(6);
        r.drawVectors();
        return bitmap;
    }

    private String svg(ByteBuffer data, Consumer<AbstractVectorRenderer> options) throws Exception {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            VectorsSVGRenderer r = new VectorsSVGRenderer(out);
            // Options are applied after setData and before open, followed by the fixed order of
            // open, drawVectors and finish.
            options.accept(r.setData(data));
            r.open();
            r.drawVectors();
            r.finish();
        }
        // The file is read only after the try block has closed the stream.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Pixels in [l, r) x [t, b) that are not white. */
    private static int ink(Bitmap bitmap, int l, int t, int r, int b) {
        // Anti-aliased edge pixels count as ink, since anything but pure white does.
        int n = 0;
        for (int x = l; x < r; x++)
            for (int y = t; y < b; y++)
                if (bitmap.getPixel(x, y) != Color.WHITE) n++;
        return n;
    }

    private static void assertColor(int expected, int actual) {
        // Compares blue, green and red separately within 40 each and ignores alpha; the failure
        // message shows the actual colour in hex.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 40);
    }

    @Test
    public void fitToPageScalesIntoMarginsAndCentres() throws Exception {
        // Rect (100,100)-(200,200) on a 1000x1000 page with a margin of 50 (0.05 of the width).
        // 400x300 fits the width: scale 2.25, x 50, y 50 + (900 - 675) / 2 = 162.5.
        // 300x600 fits the height: scale 1.5, x 50 + (900 - 450) / 2 = 275, y 50.
        float[][] cases = {{400, 300, 275, 387.5f, 500, 612.5f}, {300, 600, 425, 200, 575, 350}};
        for (float[] c : cases) {
            ByteBuffer data = new Stream().image(1, (int) c[0], (int) c[1]).rect(100, 100, 200, 200).end();
            Bitmap page = draw((VectorRenderer) new VectorRenderer().setFitToPage(true), 1000, 1000, data);
            int l = (int) c[2], t = (int) c[3], r = (int) c[4], b = (int) c[5];
            // Samples the left edge at mid height and the bottom edge at mid width, then the
            // inside, which must stay unfilled.
            assertColor(Color.BLACK, page.getPixel(l, (t + b) / 2));
            assertColor(Color.BLACK, page.getPixel((l + r) / 2, b));
            assertEquals(Color.WHITE, page.getPixel((l + r) / 2, (t + b) / 2));
            // Locale.US formats with a decimal point, which is what the SVG output must match.
            assertTrue(svg(data, o -> o.setFitToPage(true)).contains(String.format(Locale.US,
                    "M %f %f L %f %f L %f %f", c[2], c[3], c[4], c[3], c[4], c[5])));
        }
    }

    @Test
    public void skippedRecordsKeepStreamAligned() throws Exception {
        // A colour record (its bytes 00 07 07 read as end markers if misaligned), a label record
        // with labels off and an unknown marker before the polygon.
        ByteBuffer data = new Stream().image(1, 100, 100).color(0x070700).rec(4, 1)
                .label(5, 9, 50, 50, 50, 50, 8, 8).raw(0x09).rect(20, 20, 80, 80).end();
        Bitmap page = draw((VectorRenderer) new VectorRenderer().setLineColor(Color.BLUE), 100, 100, data);
        // The top edge at (50, 20) and the right edge at (80, 50) must be blue, so the colour
        // record does not change the outline.
        assertColor(Color.BLUE, page.getPixel(50, 20)); // outline in the line colour, not the region's
        assertColor(Color.BLUE, page.getPixel(80, 50));
        assertEquals(Color.WHITE, page.getPixel(50, 50));

        // The path holds exactly the four rect corners, so none of the skipped bytes became
        // vertices.
        assertTrue(svg(data, r -> {}).contains("<path d=\"M 20.000000 20.000000 L 80.000000 20.000000 "
                + "L 80.000000 80.000000 L 20.000000 80.000000 Z\""));
    }

    @Test
    public void exportPageIsSizedFromAnImageRecordAfterOtherRecords() throws Exception {
        // A colour record whose bytes 03 02 01 hold the image marker, and a polygon of 7 vertices
        // whose count 00 00 07 holds the end marker; the longer side of the page becomes 3072.
        Stream heptagon = Stream.floats(new Stream().rec(3, 7), 10, 10, 20, 5, 30, 10, 30, 20, 20, 25, 10, 20, 5, 15);
        // In both streams the image record comes after another record: after the colour in the
        // first, after the heptagon in the second.
        ByteBuffer[] streams = {new Stream().color(0x010203).image(2, 1000, 750).end(),
                heptagon.image(2, 750, 1000).end()};
        // The longer side becomes 3072 and the shorter one keeps the image's ratio: 3072 * 750 /
        // 1000 = 2304.
        int[][] sizes = {{3072, 2304}, {2304, 3072}};
        for (int i = 0; i < streams.length; i++) {
            File png = tmp.newFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                BitmapRenderer r = new BitmapRenderer(out, Bitmap.CompressFormat.PNG);
                r.setData(streams[i]);
                // Only createPage and finish run, so the file holds a blank page, and its size is
                // all that is checked.
                r.createPage();
                r.finish();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Decodes only the dimensions, not the pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(png.getPath(), bounds);
            assertEquals(sizes[i][0], bounds.outWidth);
            assertEquals(sizes[i][1], bounds.outHeight);
        }
    }

    @Test
    public void truncatedStreamEndsQuietly() throws Exception {
        ByteBuffer data = new Stream().image(2, 100, 100).rect(10, 10, 40, 40).rect(60, 60, 90, 90).end();
        data.limit(60); // image 8 + first polygon 36 + second polygon's count and 3 of its 8 floats

        Bitmap page = draw(new VectorRenderer(), 100, 100, data);
        // (25, 10) lies on the top edge of the first rect, which was complete before the cut.
        assertColor(Color.BLACK, page.getPixel(25, 10));

        String svg = svg(data, r -> {});
        assertTrue(svg.contains("M 10.000000 10.000000 L 40.000000 10.000000"));
        // The SVG is still closed after the partial polygon.
        assertTrue(svg.endsWith("</svg>\n"));
    }

    @Test
    public void paletteWrapsRowsAndResumesOnNextPage() throws Exception {
        int[] colors = new int[20];
        for (int i = 0; i < colors.length; i++) {
            // Builds twenty distinct colours; the blue channel is masked to one byte because 40 *
            // i passes 255.
            colors[i] = Color.rgb(10 * i, 255 - 10 * i, (40 * i) & 0xff);
            NativePBN.setPaletteElement(i, colors[i]);
        }
        // 300x300: three 50 px cells a row (x 50, 120, 190), rows at y 50 and 130, full after 6.
        VectorRenderer small = new VectorRenderer();
        Bitmap page = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        small.setCanvas(new Canvas(page));
        // drawPalette(count, start) returns the index after the last colour drawn, and here 6 of
        // the 10 fit.
        assertEquals(6, small.drawPalette(10, 0));
        // colors[3] opens the second row, in the cell at x 50..100, y 130..180; colors[5] is in
        // its third cell, at x 190..240.
        assertColor(colors[3], page.getPixel(75, 155));
        assertColor(colors[5], page.getPixel(215, 155));
        // Clearing the bitmap acts as a fresh page, and drawing resumes from index 6.
        page.eraseColor(Color.WHITE);
        assertEquals(10, small.drawPalette(10, 6));
        // colors[6] takes the first cell of the first row again.
        assertColor(colors[6], page.getPixel(75, 75));

        // The label page is sized for 20 colours: 13 in the first row of 1024, 7 in the second.
        NativePBN.setIntegerParam(NativePBN.paramIdNumColors, 20);
        File png = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            BitmapRenderer r = new BitmapRenderer(out, Bitmap.CompressFormat.PNG);
            r.createLabelPage();
            assertEquals(20, r.drawPalette(20, 0));
            r.finish();
        }
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap legend = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(240, legend.getHeight());
        // colors[12] is the 13th cell of row one, at x 50 + 12 * 70 = 890; colors[19] is the 7th
        // cell of row two.
        assertColor(colors[12], legend.getPixel(50 + 12 * 70 + 25, 75));
        assertColor(colors[19], legend.getPixel(50 + 6 * 70 + 25, 155));
    }

    @Test
    public void labelsAndLeadersOnlyWhenAsked() throws Exception {
        // Line label 3 at (20,20); arrow label 4 with its number at (150,50) and target at (50,150).
        ByteBuffer data = new Stream().image(1, 200, 200).rec(4, 2).label(5, 3, 20, 20, 20, 20, 10, 10)
                .label(6, 4, 150, 50, 50, 150, 10, 10).end();
        // Labels are off by default, so no text element is written.
        assertFalse(svg(data, r -> {}).contains("<text"));
        String plain = svg(data, r -> r.setDrawLabels(true));
        // The label's text x is its point's x plus half the box width: 20 + 10 / 2 = 25.
        assertTrue(plain.contains("<text x=\"25.000000\" y=\"20.000000\""));
        assertTrue(plain.contains("<text x=\"55.000000\" y=\"150.000000\"")); // number on the target
        // Straight arrows draw no leader line.
        assertFalse(plain.contains("<line"));
        String curved = svg(data, r -> r.setDrawLabels(true).setCurvedArrows(true));
        // With curved arrows the number goes back to its own point, and a leader starts at the
        // target.
        assertTrue(curved.contains("<line x1=\"50.000000\" y1=\"150.000000\""));
        assertTrue(curved.contains("<text x=\"155.000000\" y=\"50.000000\""));

        VectorRenderer off = new VectorRenderer();
        off.setFontSize(30);
        // The stream holds labels and no polygons, so with labels off the page stays entirely
        // white.
        assertEquals(0, ink(draw(off, 200, 200, data), 0, 0, 200, 200));
        VectorRenderer on = new VectorRenderer();
        on.setFontSize(30).setDrawLabels(true);
        Bitmap page = draw(on, 200, 200, data);
        assertTrue(ink(page, 30, 135, 80, 175) > 0); // number at the target
        // (100, 100) is midway between the target and the number, which is where a leader would
        // pass.
        assertEquals(0, ink(page, 90, 90, 110, 110)); // no leader
        assertEquals(0, ink(page, 120, 20, 180, 80));
        on.setCurvedArrows(true);
        page = draw(on, 200, 200, data);
        assertTrue(ink(page, 90, 90, 110, 110) > 0); // leader from target towards the number
        assertTrue(ink(page, 120, 20, 180, 80) > 0);
    }
}
