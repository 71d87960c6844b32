/*
 * Renders either the paint-by-number diagram or the palette legend into one in-memory ARGB bitmap,
 * then compresses that bitmap into the output stream in the chosen format when finish runs.
 * createPage and resetPage size the bitmap from the image's aspect ratio, and createLabelPage
 * sizes it to hold the legend grid. Each allocation replaces the previous bitmap, so finish writes
 * only the last page allocated. The inherited VectorRenderer drawing methods paint onto the canvas
 * that wraps pageBitmap, and endPage restores the anti-aliasing that createLabelPage switches off.
 */
package com.ixlerex.cosnier.pbn.render;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.ixlerex.cosnier.pbn.engine.NativePBN;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapRenderer extends VectorRenderer {

    private Bitmap.CompressFormat format;
    private FileOutputStream output;
    /**
     * Null until createPage, createLabelPage or resetPage runs, and finish dereferences it.
     */
    private Bitmap pageBitmap;

    public BitmapRenderer(FileOutputStream output, Bitmap.CompressFormat format) {
        this.output = output;
        this.format = format;
        // This calls this class's own empty private initPaint; the shared paint was already built
        // by the VectorRenderer constructor, because private methods are not overridden.
        initPaint();
    }

    /**
     * Each call replaces pageBitmap with a fresh white canvas, so earlier drawing is discarded.
     */
    private void allocateCanvas(int width, int height) {
        pageBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);

        setCanvas(new Canvas(pageBitmap));
        this.canvas.drawColor(Color.WHITE);
    }

    private void initPaint() {

    }

    @SuppressLint("NewApi")
    @Override
    public void finish() {
        try {
            // JPEG is written at quality 100 and every other format is passed 10; an IOException
            // is only printed, so the caller gets no sign of a failed write.
            pageBitmap.compress(format, format == Bitmap.CompressFormat.JPEG ? 100 : 10, output);
            // Flush the stream
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void startPage() {
    }

    @SuppressLint("NewApi")
    @Override
    public void endPage() {
        // Puts back the antiAlias setting after createLabelPage turned it off for the legend.
        paint.setAntiAlias(antiAlias);
    }

    @SuppressLint("NewApi")
    @Override
    public void endDocument() {
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public void open() {
    }

    @SuppressLint("NewApi")
    @Override
    public void createPage() {
        // Diagram pages use the same sizing as resetPage.
        resetPage();
    }

    @SuppressLint("NewApi")
    @Override
    public void createLabelPage() {
        // Replays drawPalette's row wrapping on a 1024-wide page to find the height; with 20
        // colours, 13 cells fit per row because x passes 954 after 13 steps of 70, so the last row
        // sits at y = 130 and the page is 130 + 50 + 60 = 240 high.
        int numColors = NativePBN.getIntegerParam(NativePBN.paramIdNumColors);
        float pageWidth = 1024f, pageHeight;
        float x = originX;
        float y = originX;
        for (int i = 0; i < numColors; i++) {
            x += cellWidth + gap;
            // The i < numColors - 1 test stops a wrap after the last cell, which would otherwise
            // add an empty row.
            if (x + gap + originX > pageWidth && i < numColors - 1) {
                x = originX;
                y += cellHeight + rowGap;
            }
        }
        // The 1.2 * originX bottom margin leaves room for the number drawn 15 pixels below each
        // swatch.
        pageHeight = y + cellHeight + 1.2f * originX;

        paint.setAntiAlias(false);

        allocateCanvas((int)pageWidth, (int)pageHeight);
    }

    @SuppressLint("NewApi")
    @Override
    public void resetPage() {
        // Allocate bitmap for diagram with size matching the PBN image

        float pageWidth = 2048.0f;
        float pageHeight = 2048.0f;

        PointF imageSize = new PointF();
        // When getImageSize reports a size, the longer side becomes 3072 and the other keeps the
        // aspect ratio; for example, an 800 by 600 image gives 3072 by 2304. Otherwise the page
        // stays 2048 square.
        if (getImageSize(imageSize)) {
            pageWidth = 3072.0f;
            if (imageSize.y > imageSize.x) {
                pageHeight = 3072.0f;
                pageWidth = imageSize.x * 3072.0f / imageSize.y;
            } else {
                pageHeight = imageSize.y * 3072.0f / imageSize.x;
            }
        }

        // The float sizes are truncated to whole pixels.
        allocateCanvas((int)pageWidth, (int)pageHeight);
    }
}
