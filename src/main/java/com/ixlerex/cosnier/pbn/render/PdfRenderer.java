/*
 * Writes the rendering to a PDF through Android's PrintedPdfDocument, with one PDF page per create
 * call. open must run first; it builds the document with monochrome colour mode, the media size
 * chosen from paperSize and portrait, and no margins. createPage, createLabelPage and resetPage
 * each start a page with the next index and point the inherited canvas at it. startPage, endPage
 * and endDocument then finish the page started by each of those. PdfDocument does not allow a new
 * page to start while another is still open, so each create call needs its matching finish call
 * before the next create. finish writes the whole document and closes it.
 */
package com.ixlerex.cosnier.pbn.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

public class PdfRenderer extends VectorRenderer {

    private PrintedPdfDocument document;
    private FileOutputStream output;
    private PdfDocument.Page page;
    private PdfDocument.Page legendPage;
    private PdfDocument.Page diagramPage;
    /**
     * Zero-based index of the next page, reset by open and incremented on every page started.
     */
    private int pageCount;
    private String paperSize;
    /**
     * Unboxed in mediaSize, so a null value throws a NullPointerException when paperSize matches a
     * named case.
     */
    private Boolean portrait;
    private Context context;

    public PdfRenderer(FileOutputStream output, String paperSize, Boolean portrait, Context context) {
        this.paperSize = paperSize;
        this.portrait = portrait;
        this.output = output;
        this.context = context;
    }

    @SuppressLint("NewApi")
    private PrintAttributes.MediaSize mediaSize() {
        PrintAttributes.MediaSize mediaSize;
        // A null paperSize throws here. An unrecognised name falls back to A4 portrait whatever
        // the orientation flag says.
        switch(paperSize) {
            case "A3":
                if (portrait) {
                    mediaSize = PrintAttributes.MediaSize.ISO_A3.asPortrait();
                } else {
                    mediaSize = PrintAttributes.MediaSize.ISO_A3.asLandscape();
                }
                break;
            case "A4":
                if (portrait) {
                    mediaSize = PrintAttributes.MediaSize.ISO_A4.asPortrait();
                } else {
                    mediaSize = PrintAttributes.MediaSize.ISO_A4.asLandscape();
                }
                break;
            case "A5":
                if (portrait) {
                    mediaSize = PrintAttributes.MediaSize.ISO_A5.asPortrait();
                } else {
                    mediaSize = PrintAttributes.MediaSize.ISO_A5.asLandscape();
                }
                break;
            case "Letter":
                if (portrait) {
                    mediaSize = PrintAttributes.MediaSize.NA_LETTER.asPortrait();
                } else {
                    mediaSize = PrintAttributes.MediaSize.NA_LETTER.asLandscape();
                }
                break;
            default:
                mediaSize = PrintAttributes.MediaSize.ISO_A4.asPortrait();
        }
        return mediaSize;
    }

    @SuppressLint("NewApi")
    @Override
    public void finish() {
        try {
            // The document is closed in the finally block even when writing fails, so open must
            // run again before this renderer can draw another document. An IOException is only
            // printed.
            document.writeTo(output);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            document.close();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void startPage() {
        // Closes the page opened by createPage; page content can no longer change after this.
        document.finishPage(page);
    }

    @SuppressLint("NewApi")
    @Override
    public void endPage() {
        // Closes the legend page opened by createLabelPage.
        document.finishPage(legendPage);
    }

    @SuppressLint("NewApi")
    @Override
    public void endDocument() {
        // Closes the page opened by resetPage.
        document.finishPage(diagramPage);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public void open() {
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Monochrome output suits an outline diagram to be coloured by hand.
        builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        builder.setMediaSize(mediaSize());
        // With no margins the page canvas spans the full media size, measured in PostScript
        // points.
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        PrintAttributes attributes = builder.build();
        document = new PrintedPdfDocument(context, attributes);
        pageCount = 0;
    }

    @SuppressLint("NewApi")
    @Override
    public void createPage() {
        // Page numbers start at 0 and grow by one for every page started through any of the three
        // create methods.
        page = document.startPage(pageCount++);
        // The drawing methods in VectorRenderer then draw straight onto this PDF page.
        super.canvas = page.getCanvas();
    }

    @SuppressLint("NewApi")
    @Override
    public void createLabelPage() {
        legendPage = document.startPage(pageCount++);
        super.canvas = legendPage.getCanvas();
    }

    @SuppressLint("NewApi")
    @Override
    public void resetPage() {
        diagramPage = document.startPage(pageCount++);
        super.canvas = diagramPage.getCanvas();
    }
}
