/*
 * Tests VectorPdfRenderer by writing PDFs into a temporary folder and reading them back with
 * PDFBox. The first test sets the native colour count and palette, which the legend is drawn from.
 * It then calls open, createPage, drawVectors, createLabelPage, drawPalette and finish in that
 * order. It checks the page count, the pixel colours at 72 DPI and the extracted words. The second
 * test writes one empty page per paper and orientation and checks its media box.
 */
package com.ixlerex.cosnier.pbn.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlerex.cosnier.pbn.engine.NativePBN;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VectorPdfRenderer writing a diagram and its legend through the PDF library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VectorPdfRendererTest {
    /**
     * A distinct outline colour, so edge samples can be told apart from black and from the region
     * colours.
     */
    private static final int LINE = 0xc00000;
    /** The first colour's stored bytes (e0 07 07) read as end markers if the stream misaligns. */
    private static final int[] PALETTE = {0x0707e0, 0x10a040, 0x2040d0};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 40);
    }

    /**
     * Pages are counted from 1 here, unlike renderImageWithDPI's 0-based index, and the text is
     * split on any run of whitespace.
     */
    private static List<String> words(PDDocument pdf, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return Arrays.asList(stripper.getText(pdf).trim().split("\\s+"));
    }

    @Test
    public void writesDiagramAndNumberedLegend() throws Exception {
        NativePBN.setIntegerParam(NativePBN.paramIdNumColors, 3);
        for (int i = 0; i < 3; i++) NativePBN.setPaletteElement(i, PALETTE[i]);
        // 357x238 on A4 portrait (595x842): margin 29.75, scale 1.5, x 29.75, y 242.5, so the
        // edges below land on pixel centres: x 30.5..180.5 and 330.5..480.5, y 272.5..392.5.
        ByteBuffer data = new RendererTest.Stream().image(2, 357, 238)
                .color(PALETTE[0]).rect(0.5f, 20, 100.5f, 100).color(PALETTE[1]).rect(200.5f, 20, 300.5f, 100)
                .rec(4, 2).label(5, 41, 50, 70, 50, 70, 10, 8).label(5, 42, 250, 70, 250, 70, 10, 8).end();
        File file = tmp.newFile("diagram.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // "A4" with true gives portrait, as the second test confirms.
            VectorPdfRenderer r = new VectorPdfRenderer(out, "A4", true);
            // setLabelStart(5) makes the legend read 5, 6 and 7, while the diagram keeps its label
            // numbers 41 and 42.
            r.setFitToPage(true).setDrawLabels(true).setLineWidth(3).setLineColor(LINE).setLabelStart(5).setData(data);
            r.open();
            r.createPage();
            r.drawVectors();
            r.createLabelPage();
            assertEquals(3, r.drawPalette(3, 0));
            r.finish();
        }

        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(2, pdf.getNumberOfPages());
            PDFRenderer renderer = new PDFRenderer(pdf);
            // At 72 DPI one pixel is one PDF point, so the page coordinates worked out above can
            // be sampled as they are.
            BufferedImage page = renderer.renderImageWithDPI(0, 72);
            // Row 272 holds the top edges at 272.5, and x 100 and 400 lie within the two rects.
            assertColor(LINE, page.getRGB(100, 272)); // top edges
            assertColor(LINE, page.getRGB(400, 272));
            assertColor(LINE, page.getRGB(30, 330)); // left and right edges
            assertColor(LINE, page.getRGB(480, 330));
            assertColor(0xffffff, page.getRGB(100, 300)); // inside
            // x 255 falls between the first rect's right edge at 180.5 and the second rect's left
            // edge at 330.5.
            assertColor(0xffffff, page.getRGB(255, 330)); // between the two
            assertTrue(words(pdf, 1).containsAll(Arrays.asList("41", "42")));

            BufferedImage legend = renderer.renderImageWithDPI(1, 72);
            // Samples each of the three legend cells at 75 + 70 * i, the same 70-point step that
            // the bitmap legend uses.
            for (int i = 0; i < 3; i++) assertColor(PALETTE[i], legend.getRGB(75 + 70 * i, 75));
            assertEquals(Arrays.asList("5", "6", "7"), words(pdf, 2));
        }
    }

    @Test
    public void pageSizeFollowsPaperAndOrientation() throws Exception {
        String[] papers = {"A3", "A4", "A5", "Letter"};
        // Gives the portrait width and height in points for each paper; landscape swaps them.
        float[][] portrait = {{842, 1191}, {595, 842}, {420, 595}, {612, 792}};
        for (int p = 0; p < papers.length; p++) {
            for (boolean upright : new boolean[] {true, false}) {
                File file = tmp.newFile();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    VectorPdfRenderer r = new VectorPdfRenderer(out, papers[p], upright);
                    // No data is set, so only the page size matters.
                    r.open();
                    r.createPage();
                    r.finish();
                }
                try (PDDocument pdf = Loader.loadPDF(file)) {
                    PDRectangle box = pdf.getPage(0).getMediaBox();
                    String what = papers[p] + (upright ? " portrait" : " landscape");
                    assertEquals(what, portrait[p][upright ? 0 : 1], box.getWidth(), 0.01f);
                    assertEquals(what, portrait[p][upright ? 1 : 0], box.getHeight(), 0.01f);
                }
            }
        }
    }
}
