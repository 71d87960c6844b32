/*
 * Draws a paint-by-number diagram and its colour legend onto an Android Canvas, which a subclass
 * or setCanvas must supply before any drawing. drawVectors reads the inherited byte buffer data as
 * a stream of records. Each record starts with a marker byte: image header, fill colour, polygon,
 * label count, line or arrow label, or end. Coordinates are scaled to fit the page, and outlines,
 * optional fills and number labels are all drawn with one shared Paint. drawPalette lays palette
 * swatches from NativePBN out in a wrapping grid and returns the index to resume from when the
 * page fills up. setLineWidth and setFontSize keep that Paint in step with the inherited settings.
 */
package com.ixlerex.cosnier.pbn.render;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.ixlerex.cosnier.pbn.engine.NativePBN;
import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.nio.BufferUnderflowException;

public class VectorRenderer extends AbstractVectorRenderer {

    /**
     * Null until setCanvas runs or a subclass assigns it; drawPalette and drawVectors dereference
     * it without a check.
     */
    protected Canvas canvas;
    protected Paint paint;

    protected Path path = new Path();
    protected Rect srcRect = new Rect();
    protected Rect dstRect = new Rect();
    protected RectF labelRect = new RectF();

    /**
     * Legend layout in canvas units. originX serves as both the left and the top margin, and
     * BitmapRenderer reuses these values to size its legend page.
     */
    protected float originX = 50.0f;
    protected float cellWidth = 50.0f;
    protected float cellHeight = 50.0f;
    protected float gap = 20.0f;
    protected float rowGap = 30.0f;

    /**
     * When true, each polygon is filled with the colour from the latest fill-colour record before
     * its outline is stroked.
     */
    protected boolean fillRegions = false;

    protected boolean antiAlias = true;

    public VectorRenderer() {
        super();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(antiAlias);
    }

    @Override
    @SuppressLint("NewApi")
    public int drawPalette(int count, int init) {
        // A local Paint is used so that swatch fill and text settings leave the shared stroke
        // paint untouched; only the debug boxes use this.paint.
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setTextSize(labelFontSize);
        float cw = canvas.getWidth();
        float ch = canvas.getHeight();
        RectF rect = new RectF();
        float y = originX;
        float x = originX;
        for (int i = init; i < count; i++) {
            rect.set(x, y, x + cellWidth, y + cellHeight);

            // OR-ing in 0xFF000000 forces the alpha byte to fully opaque.
            int color = NativePBN.getPaletteElement(i) | 0xFF000000;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(rect, paint);

            // get the size of text
            String label = Integer.toString(labelStart + i);

            Rect bounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), bounds);

            paint.setStyle(Paint.Style.FILL);
            // The text is centred under the cell, with its baseline 15 units below the cell's
            // bottom edge.
            canvas.drawText(label,
                    x + (cellWidth - bounds.width()) / 2.0f,
                    y + cellHeight + 15,
                    paint);
            paint.setStyle(Paint.Style.STROKE);

            if (debug) {
                float xt = x + (cellWidth - bounds.width()) / 2.0f;
                float yt = y + cellHeight + 15;
                labelRect.set(xt, yt, xt + bounds.width(), yt + bounds.height());
                this.canvas.drawRect(labelRect, this.paint);
            }

            // Wraps to a new row once the next cell plus margins would pass the canvas width.
            x += cellWidth + gap;
            if (x + gap + this.originX > cw)
            {
                x = this.originX;
                y += cellHeight + rowGap;
            }
            // Stops when the next row would not fit. For example, on a 300-high canvas the third
            // wrap puts y at 210, and 210 + 50 + 50 > 300, so the method returns i + 1, the first
            // colour not drawn, for the caller to pass as init on the next page.
            if (y + this.originX + cellHeight > ch)
            {
                return i + 1;
            }
        }
        // Every colour from init to count fit on this canvas.
        return count;
    }

    public VectorRenderer setCanvas(Canvas canvas) {
        this.canvas = canvas;
        return this;
    }

    @Override
    public AbstractVectorRenderer setLineWidth(float width) {
        super.setLineWidth(width);
        paint.setStrokeWidth(lineWidth);
        return this;
    }

    @Override
    public AbstractVectorRenderer setFontSize(int size) {
        super.setFontSize(size);
        paint.setTextSize(size);
        return this;
    }

    @Override
    public void drawVectors() {
        drawVectors(false, false, false, false);
    }

    public void drawVectors(boolean skipPolygons, boolean limitVertices, boolean skipLabels, boolean skipBitmap) {
        // With no vector data nothing is drawn.
        if (data == null)
        {
            return;
        }

        long startDraw = System.currentTimeMillis();

        int polygonCount = 0;
        int pointCount = 0;
        int regionCount = 0;
        int numLabels = 0;
        int labelOutsideCount = 0;

        int fillColor = Color.BLACK;

        paint.setStrokeWidth(lineWidth);

        try {
            // Rewinds the buffer so that every call reads all records from the start.
            data.position(0);

            float x = 0;
            float y = 0;

            // w and h start as the canvas size and are reduced by the page margins when fitToPage
            // is set. Without fitToPage, scale stays 1 and the offsets stay 0, so buffer
            // coordinates are used as they are.
            float w = canvas.getWidth();
            float h = canvas.getHeight();
            float scale = 1.0f;

            boolean done = false;
            while (!done) {
                // Each record starts with one marker byte. A byte that matches no marker consumes
                // nothing more, and the loop reads the next byte.
                int type = data.get();
                if (type == imageMarker) { // Region count and image size
                    // The three bytes form a 24-bit big-endian unsigned value. The masks undo
                    // Java's sign extension, so bytes 0x00 0x01 0x2C give 300.
                    regionCount = (0x000000ff & data.get()) << 16
                            | (0x000000ff & data.get()) << 8
                            | (0x000000ff & data.get());

                    float imageWidth = ((0x00ff & data.get()) << 8 | (0x00ff & data.get()));
                    float imageHeight = ((0x00ff & data.get()) << 8 | (0x00ff & data.get()));

                    // Fits the image inside the padded page and centres it. For example, a 1000 by
                    // 800 canvas with marginRatio 0.05 gives padding 50 and a 900 by 700 area. A
                    // 600 by 300 image has the smaller ratio, so it is fitted to the width at
                    // scale 1.5 and offset to x = 50, y = 125 + 50 = 175. The padding is taken
                    // from the width for both axes.
                    if (fitToPage) {
                        float padding = marginRatio * w;
                        w -= (2 * padding);
                        h -= (2 * padding);
                        float canvasRatio = h / w;
                        float diagramRatio = imageHeight / imageWidth;
                        // Scale and center on page
                        if (canvasRatio > diagramRatio) {
                            // Fit to width
                            scale = w / imageWidth;
                            y = (h - scale * imageHeight) / 2.0f;
                        } else {
                            // Fit to height
                            scale = h / imageHeight;
                            x = (w - scale * imageWidth) / 2.0f;
                        }
                        x += padding;
                        y += padding;
                    }

                    // Draw background Bitmap if available
                    if (!skipBitmap && bitmap != null) {
                        // The background bitmap is stretched into the same rectangle as the scaled
                        // diagram, so the two line up.
                        if (fitToPage) {
                            srcRect.set(0, 0, (int) imageWidth, (int) imageHeight);
                            dstRect.set((int)x, (int)y, (int)(scale * imageWidth + x), (int)(scale * imageHeight + y));
                            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                        }
                        else {
                            canvas.drawBitmap(bitmap, 0, 0, paint);
                        }
                    }
                } else if (type == skipMarker) { // Region fill color, stored as B, G, R
                    // The bytes arrive as blue, green, red and are masked to 0 to 255. The colour
                    // only matters when fillRegions is set.
                    int b = data.get();
                    int g = data.get();
                    int r = data.get();
                    fillColor = Color.rgb(0x000000ff & r, 0x000000ff & g, 0x000000ff & b);
                    paint.setColor(lineColor);
                } else if (type == polygonMarker) {
                    // The 24-bit value is a vertex count, doubled to give the number of floats; 3
                    // vertices give length 6.
                    int length = (0x000000ff & data.get()) << 16
                               | (0x000000ff & data.get()) << 8
                               | (0x000000ff & data.get());
                    length <<= 1;

                    if (skipPolygons) {
                        // The floats are still read, so the buffer stays aligned on the next
                        // record.
                        for (int i = 0; i < length; i += 2) {
                            data.getFloat();
                            data.getFloat();
                        }
                        pointCount += length >> 1;
                        polygonCount++;
                        continue;
                    }

                    // The test comes before drawing, so the polygon that crosses 4000 is still
                    // drawn and the one after it ends the whole loop, labels included. For
                    // example, with 3990 vertices counted, a 20-vertex polygon is drawn and the
                    // next polygon stops drawing.
                    if (limitVertices && pointCount > 4000) {
                        // Stop drawing once the vertex limit is exceeded
                        done = true;
                        break;
                    }

                    path.reset();

                    for (int i = 0; i < length; i += 2) {
                        float px = data.getFloat()*scale + x;
                        float py = data.getFloat()*scale + y;

                        if (i == 0) {
                            path.moveTo(px,py);
                        }
                        else {
                            path.lineTo(px,py);
                        }
                    }

                    // Closing the path joins the last vertex back to the first.
                    path.close();

                    // The fill is drawn first so the outline sits on top of it.
                    if (fillRegions) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(fillColor);
                        canvas.drawPath(path, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(lineColor);
                    }

                    canvas.drawPath(path, paint);

                    pointCount += length >> 1;
                    polygonCount++;
                    continue;
                } else if (type == labelMarker) {
                    // The label count is only reported in the debug log.
                    numLabels = (0x000000ff & data.get()) << 16
                            | (0x000000ff & data.get()) << 8
                            | (0x000000ff & data.get());
                    continue;
                } else if (type == lineMarker || type == arrowMarker) {
                    // A label record holds a 24-bit number followed by eight floats: the anchor
                    // point, a second point, an unused pair, then the label's width and height.
                    // All of them are read before the skip test so the buffer stays aligned.
                    int labelNumber = (0x000000ff & data.get()) << 16
                            | (0x000000ff & data.get()) << 8
                            | (0x000000ff & data.get());

                    float x0 = data.getFloat() * scale + x;
                    float y0 = data.getFloat() * scale + y;
                    float x1 = data.getFloat() * scale + x;
                    float y1 = data.getFloat() * scale + y;

                    // Skipped pair of values
                    data.getFloat();
                    data.getFloat();

                    float labelWidth = data.getFloat()*scale;
                    float labelHeight = data.getFloat()*scale;

                    if (skipLabels || !this.drawLabels) {
                        continue;
                    }

                    if (type == arrowMarker) {
                        // Draws a thinner leader line from the second point toward the anchor,
                        // stopping half the larger label dimension short so it does not cross the
                        // text; for a 20 by 12 label it stops 10 units early. The len > 0 guard
                        // avoids dividing by zero when the two points coincide.
                        if (curvedArrows) {
                            float dx = x0 - x1;
                            float dy = y0 - y1;
                            float len = (float) Math.hypot(dx, dy);
                            if (len > 0) {
                                dx /= len;
                                dy /= len;
                            }
                            float offsetLength = 0.5f * Math.max(labelWidth, labelHeight);
                            paint.setStrokeWidth(0.7f * lineWidth);
                            canvas.drawLine(x1, y1, x0 - dx * offsetLength, y0 - dy * offsetLength, paint);
                            paint.setStrokeWidth(lineWidth);
                            labelOutsideCount++;
                        } else {
                            // Without curved arrows, the label is placed at the second point
                            // instead of the anchor.
                            x0 = x1;
                            y0 = y1;
                        }
                    }

                    // drawText takes a baseline, so moving down by half the height and left by
                    // half the width roughly centres the number on the point.
                    float xt = x0 - (labelWidth/2);
                    float yt = y0 + (labelHeight/2);

                    // Text needs FILL; the style is set back to STROKE afterwards for the outlines
                    // that follow.
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(Integer.toString(labelNumber), xt, yt, paint);
                    paint.setStyle(Paint.Style.STROKE);

                    if (debug) {
                        float l = x0 - (labelWidth / 2.0f);
                        float t = y0 - (labelHeight / 2.0f);
                        labelRect.set(l, t, l + labelWidth, t + labelHeight);
                        canvas.drawRect(labelRect, paint);
                    }
                } else if (type == endMarker) {
                    // Without an end record the loop reads on until the buffer runs out.
                    done = true;
                    break;
                }
            }

            if (debug) {
                Log.d("VectorsCanvasRenderer", "draw " + ImageUtils.formatDuration(System.currentTimeMillis() - startDraw) + "\n");
                Log.d("VectorsCanvasRenderer", regionCount + " regions\n");
                Log.d("VectorsCanvasRenderer", polygonCount + " polygons, " + pointCount + " vertices\n");
                Log.d("VectorsCanvasRenderer", numLabels + " labels (" + labelOutsideCount + " outside)\n");
            }
        } catch (BufferUnderflowException ex) {
            Log.e("VectorsCanvasRenderer", "drawVectors() Error: " + ex.toString() + "\n");
            ex.printStackTrace();
        } catch (Exception ex) {
            Log.e("VectorsCanvasRenderer", "drawVectors() Error: " + ex.toString() + "\n");
            ex.printStackTrace();
        }
    }

    public void drawBitmapLayer() {
        // Draw background Bitmap if available
        if (canvas != null && bitmap != null && paint != null) {
            // Drawn at its own size at the origin, with none of the scaling drawVectors applies
            // under fitToPage.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Measures the digit "0" at the paint's current text size.
     */
    public Point getDigitSize()
    {
        Rect bounds = new Rect();
        paint.getTextBounds("0", 0, 1, bounds);

        return new Point(bounds.width(), bounds.height());
    }

}
