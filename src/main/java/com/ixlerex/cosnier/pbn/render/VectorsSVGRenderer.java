/*
 * Writes a paint-by-numbers drawing as an SVG document to a FileOutputStream. open() wraps the
 * stream in a UTF-8 writer and writes the XML prolog and an svg root whose height covers the
 * drawing area plus a footer. drawVectors() decodes the inherited byte buffer data into path, line
 * and text elements. drawPalette() puts numbered colour swatches into the footer below the drawing
 * area, and finish() closes the root and flushes. The writer field is created by open(), so open()
 * must run before any drawing call and finish() must run last; I/O errors are printed or logged,
 * not rethrown.
 */
package com.ixlerex.cosnier.pbn.render;

import android.util.Log;

import com.ixlerex.cosnier.pbn.engine.NativePBN;
import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.util.Locale;

public class VectorsSVGRenderer extends AbstractVectorRenderer {
//------------------------------------------------------------------------------------------------

    private float width  = 1000;
    /**
     * Size of the drawing area in SVG user units; drawVectors() fits the image inside it and
     * drawPalette() starts just below height.
     */
    private float height = 1000;

    /**
     * Field initializers run in order, so this starts at width (1000) and sets where palette rows
     * wrap.
     */
    private float wrapWidth = width;

    /**
     * Extra space below the drawing area, added to the root height to hold the palette.
     */
    private float footerHeight = 1000;

    /**
     * finish() flushes this stream, but no method in this class closes it.
     */
    private FileOutputStream output;
    /**
     * Stays null until open() runs, and every other drawing method writes through it.
     */
    private Writer  writer;

//------------------------------------------------------------------------------------------------

    public VectorsSVGRenderer(FileOutputStream output) {

        this.output = output;

    }

//------------------------------------------------------------------------------------------------

    @Override
    public void open() {

        try {

            // The prolog has no encoding declaration, and XML then defaults to UTF-8, which
            // matches this writer.
            writer = new OutputStreamWriter(output, "UTF-8");

            writer.write("<?xml version=\"1.0\" standalone=\"no\"?>\n");
            writer.write("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");

            // Locale.US keeps '.' as the decimal separator, so SVG parsers can read the numbers.
            // With the defaults the root is 1000 by 2000.
            writer.write(String.format(Locale.US, "<svg width=\"%f\" height=\"%f\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\">\n",
                    width,
                    height + footerHeight));

        } catch (IOException e) {

            e.printStackTrace();

        }
    }

//------------------------------------------------------------------------------------------------

    @Override
    public int drawPalette(int count, int init) {

        try {

            float maxX = wrapWidth;
            // The first swatch row sits 50 units below the drawing area, inside the footer.
            float y = height + 50;

            String textStyle = String.format(Locale.US,
                    " style=\"font-family:sans-serif; font-size:%d; fill:%s; text-anchor:end; dominant-baseline:central\"",
                    labelFontSize, "rgb(0,0,0)");

            float x = 50;

            for (int i = 0; i < count; i++) {

                // The OR sets full alpha, but only the three RGB bytes are used below.
                int color = NativePBN.getPaletteElement(i) | 0xFF000000;

                // For example 0xFF3366CC gives rgb(51,102,204).
                String colorStyle = String.format(Locale.US, " style=\"fill:rgb(%d,%d,%d)\"",
                        (color & 0x00FF0000) >> 16, (color & 0x0000FF00) >> 8, (color & 0x000000FF));

                float border = 50;

                writer.write(String.format(Locale.US, "<rect x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\"%s/>\n",
                        x, y, border, border, colorStyle));

                // A second, unfilled rect draws a black outline so that light swatches stay
                // visible.
                writer.write(String.format(Locale.US, "<rect x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\"%s/>\n",
                        x, y, border, border, " style=\"fill:none; stroke:rgb(0,0,0); stroke-width:1\""));

                String text = Integer.toString(labelStart + i);

                // Rough text width estimate of 0.64 of the font size per digit. For "12" at font
                // size 20 this gives 25.6.
                float textWidth = text.length() * labelFontSize * 0.64f;

                // With text-anchor end, x is the right edge of the text. For the example, x + 37.8
                // puts the left edge at x + 12.2 and the centre at x + 25, under the swatch
                // centre. Central baseline plus half the font size puts the text 15 units below
                // the swatch.
                writer.write(String.format(Locale.US, "<text x=\"%f\" y=\"%f\"%s>%s</text>\n",
                        x + (border + textWidth) / 2,
                        y + border + 15 + labelFontSize / 2f,
                        textStyle,
                        text));

                if (debug) {

                    writer.write(String.format(Locale.US, "<rect x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" style=\"fill:none; stroke:%s; stroke-width:%f\"/>\n",
                            (border - textWidth) / 2 + x,
                            y + border + 15,
                            textWidth,
                            (float) labelFontSize,
                            "rgb(0,0,0)", 1f));

                }

                // Each swatch steps 70 units to the right, a 50-unit swatch plus a 20-unit gap.
                x += border + 20;

                // wrap to the next row
                if (x + 20 + border > maxX) {

                    // With maxX 1000, swatches land at x = 50, 120, ..., 890. That makes 13 per
                    // row before x reaches 960 and wraps. Each new row starts labelFontSize + 80
                    // lower.
                    y += labelFontSize + 30 + border;

                    x = 50;

                }
            }
        } catch (Exception e) {

            Log.e("PBN VectorsSVGRenderer", "VectorsPDFjetRenderer() Error: " + e.toString() + "\n");
            e.printStackTrace();

        }

        // Returns count unchanged, even if writing stopped partway through.
        return count;

    }

//------------------------------------------------------------------------------------------------

    @Override
    public void endPage() {

    }

//------------------------------------------------------------------------------------------------

    @Override
    public void finish() {

        try {

            writer.write("</svg>\n");

            // The writer is flushed first so its buffered, encoded characters reach output before
            // output itself is flushed.
            writer.flush();

            output.flush();

        } catch (IOException e) {

            e.printStackTrace();

        }
    }

//------------------------------------------------------------------------------------------------

    @Override
    public void drawVectors() {

        // A null buffer writes nothing at all.
        if (data != null) {

            // These counters feed only the debug log at the end.
            int nPolygons = 0;
            int nVertices = 0;
            int nLabels = 0;
            int nLabelsOutSide = 0;
            int nRegions = 0;

            long time1 = System.currentTimeMillis();

            try {

                ((Buffer) data).position(0);

                // These are local copies because fitToPage shrinks them by the margins.
                float pageWidth = width;
                float pageHeight = height;

                float scaleX = 1f;
                float scaleY = 1f;

                float offsetX = 0;
                float offsetY = 0;

                String colorRgb = String.format(Locale.US, "rgb(%d,%d,%d)",
                        (lineColor & 0x00FF0000) >> 16, (lineColor & 0x0000FF00) >> 8, (lineColor & 0x000000FF));

                String lineStyle = String.format(Locale.US, " style=\"fill:none; stroke:%s; stroke-width:%f; stroke-linejoin:round\"",
                        colorRgb,
                        lineWidth);

                String textStyle = String.format(Locale.US, " style=\"font-family:Arial; font-size:%d; fill:%s; text-anchor:end; dominant-baseline:central\"",
                        fontSize,
                        colorRgb);

                // Arrow lines are drawn at 70% of the outline width.
                String arrowStyle = String.format(Locale.US, " style=\"fill:none; stroke:%s; stroke-width:%f; stroke-linecap:round\"",
                        colorRgb,
                        lineWidth * .7f);

                // Each record is a one-byte code followed by its payload. The loop ends only on
                // endMarker or when the buffer runs out. A code that matches no branch consumes only
                // its own byte.
                for (; ; ) {

                    int code = data.get();

                    if (code == imageMarker) {

                        // Java evaluates operands left to right, so the three bytes are read
                        // big-endian. The & 0xFF undoes sign extension, so bytes 01 02 03 give
                        // 66051.
                        nRegions = ((data.get() & 0xFF) << 16) | ((data.get() & 0xFF) << 8) | (data.get() & 0xFF);
                        float w = ((data.get() & 0xFF) << 8) | (data.get() & 0xFF);
                        float h = ((data.get() & 0xFF) << 8) | (data.get() & 0xFF);

                        // Without fitToPage, coordinates are written 1:1 with no offset. Records
                        // read before imageMarker also use this 1:1 mapping.
                        if (fitToPage) {

                            // margin is a fraction of the page width
                            float marginSize = marginRatio * pageWidth;

                            // Both margins are taken from the page width, so every side gets the
                            // same margin.
                            pageWidth -= 2 * marginSize;
                            pageHeight -= 2 * marginSize;

                            // Compares aspect ratios to find the binding side. For example, with a
                            // 900x900 page after margins and a 400x200 image, 0.5 < 1, so the
                            // scale is 2.25 and offsetY is (900 - 450) / 2 = 225.
                            if (pageHeight / pageWidth > h / w) {

                                scaleX = scaleY = pageWidth / w;

                                offsetY = (pageHeight - h * scaleY) / 2;

                            } else {

                                // A relatively taller image is fitted to the height and centred
                                // horizontally instead.
                                scaleX = scaleY = pageHeight / h;

                                offsetX = (pageWidth - w * scaleX) / 2;

                            }

                            // The margin is added after centring. In the example the offsets
                            // become 50 and 275.
                            offsetX += marginSize;
                            offsetY += marginSize;
                        }

                    } else if (code == skipMarker) {

                        // The three payload bytes are discarded so the next read starts at a
                        // record code.
                        data.get();
                        data.get();
                        data.get();

                    } else if (code == polygonMarker) {

                        // The 24-bit vertex count is doubled to give a float count, so 5 vertices
                        // give 10 floats, read in x,y pairs.
                        int nCoordinates = (((data.get() & 0xFF) << 16) | ((data.get() & 0xFF) << 8) | (data.get() & 0xFF)) << 1;

                        writer.write("<path d=\"");

                        for (int i = 0; i < nCoordinates; i += 2) {

                            float x = data.getFloat() * scaleX + offsetX;
                            float y = data.getFloat() * scaleY + offsetY;

                            if (i == 0) {
                                // The first vertex starts the subpath with a moveto, and later
                                // vertices use lineto.
                                writer.write(String.format(Locale.US, "M %f %f ", x, y));
                            } else {
                                writer.write(String.format(Locale.US, "L %f %f ", x, y));
                            }
                        }

                        // Z closes the outline back to the first vertex. lineStyle uses fill:none,
                        // so only outlines are drawn.
                        writer.write(String.format(Locale.US, "Z\"%s/>\n", lineStyle));

                        nPolygons++;
                        nVertices += nCoordinates >> 1;

                    } else if (code == labelMarker) {

                        // Only stores the label count for the debug log; nothing is drawn.
                        nLabels = ((data.get() & 0xFF) << 16) | ((data.get() & 0xFF) << 8) | (data.get() & 0xFF);

                    } else if (code == lineMarker || code == arrowMarker) {

                        int id = ((data.get() & 0xFF) << 16) | ((data.get() & 0xFF) << 8) | (data.get() & 0xFF);

                        // Layout after the 24-bit id is eight floats: two points, two unused
                        // values, then the label box size.
                        float x1 = data.getFloat() * scaleX + offsetX;
                        float y1 = data.getFloat() * scaleY + offsetY;
                        float x2 = data.getFloat() * scaleX + offsetX;
                        float y2 = data.getFloat() * scaleY + offsetY;
                        // two values not used by this renderer
                        data.getFloat();
                        data.getFloat();
                        float w  = data.getFloat();
                        float h  = data.getFloat();
                        w *= scaleX;
                        h *= scaleY;

                        // The whole payload is read above even when labels are off, so the buffer
                        // stays aligned to the next record code.
                        if (drawLabels) {

                            if (code == arrowMarker) {

                                if (curvedArrows) {

                                    float xU = x1 - x2;
                                    float yU = y1 - y2;
                                    // A zero-length arrow gives r = 0 here.
                                    float r = (float) Math.hypot(xU, yU);

                                    // The line runs from (x2,y2) to the edge of a circle around
                                    // the label at (x1,y1). For (100,100), (100,200) and
                                    // labelRadius 10 it ends at (100,110).
                                    float labelRadius = Math.max(w, h) / 2;

                                    writer.write(String.format(Locale.US, "<line x1=\"%f\" y1=\"%f\" x2=\"%f\" y2=\"%f\"%s/>\n",
                                            x2, y2,
                                            x1 - xU / r * labelRadius, y1 - yU / r * labelRadius,
                                            arrowStyle));

                                    ++ nLabelsOutSide;

                                } else {

                                    // Without curved arrows no line is drawn, and the label moves
                                    // to the arrow's other end.
                                    x1 = x2;
                                    y1 = y2;
                                }
                            }

                            // The box's left edge is x1 - w/2, so x1 + w below is the right edge
                            // where the end-anchored number ends, which centres the box on the
                            // point.
                            x1 -= w / 2;

                            // The half height lets the debug box span y1 - h to y1 + h, around the
                            // central baseline.
                            h /= 2;

                            // --- number
                            writer.write(String.format(Locale.US, "<text x=\"%f\" y=\"%f\"%s>%s</text>\n",
                                    x1 + w, y1, textStyle, Integer.toString(id)));

                            if (debug) {

                                writer.write(String.format(Locale.US, "<rect x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" style=\"fill:none; stroke:%s; stroke-width:%f\"/>\n",
                                        x1, y1 - h, w, h * 2, colorRgb, lineWidth));

                            }
                        }

                    } else if (code == endMarker) {

                        // endMarker is the only normal exit from the loop.
                        break;

                    }
                }

                if (debug) {

                    Log.d("PBN VectorsSVGRenderer", "draw " + ImageUtils.formatDuration(System.currentTimeMillis() - time1) + "\n");
                    Log.d("PBN VectorsSVGRenderer", nRegions + " regions\n");
                    Log.d("PBN VectorsSVGRenderer", nPolygons + " polygons, " + nVertices + " vertices\n");
                    Log.d("PBN VectorsSVGRenderer", nLabels + " labels" + " (" + nLabelsOutSide + " outside)\n");

                }

            } catch (BufferUnderflowException e) {

                // The buffer ran out before endMarker. Whatever elements were already written stay
                // in the output.
                Log.e("PBN VectorsSVGRenderer", "drawVectors() Error: " + e.toString() + "\n");

            } catch (Exception e) {

                // Any other failure, such as an IOException from the writer, also ends decoding at
                // that point.
                e.printStackTrace();

                Log.e("PBN VectorsSVGRenderer", "drawVectors() Error: " + e.toString() + "\n");

            }
        }
    }

//------------------------------------------------------------------------------------------------

    @Override
    public void resetPage() {

    }

//------------------------------------------------------------------------------------------------

    @Override
    public void endDocument() {

    }

//------------------------------------------------------------------------------------------------

    @Override
    public void createLabelPage() {

    }
}
