/*
 * Renders a paint-by-numbers result into a PDF with PDFjet, writing to the given output stream.
 * open creates the document and the shared Helvetica font, and must run before createPage,
 * createLabelPage or resetPage, which size new pages from paperSize and portrait. drawVectors
 * walks the marker-tagged byte buffer held in the inherited data field and draws onto page: the
 * background bitmap, polygon outlines and numbered labels. drawPalette fills labelPage with
 * numbered colour swatches, and finish flushes the document and then the stream.
 */
package com.ixlerex.cosnier.pbn.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.pdfjet.A3;
import com.pdfjet.A4;
import com.pdfjet.A5;
import com.pdfjet.Box;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Letter;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Path;
import com.pdfjet.Point;
import com.pdfjet.TextLine;

import com.ixlerex.cosnier.pbn.engine.NativePBN;
import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;

public class VectorPdfRenderer extends AbstractVectorRenderer
{
  private PDF document;
  private Page page;
  private Page labelPage;
  private FileOutputStream output;
  private String paperSize;
  private Boolean portrait;
  private Font font;

  public VectorPdfRenderer(FileOutputStream aoutput,String apaperSize, Boolean aportrait)
  {
    super();

    paperSize = apaperSize;
    portrait = aportrait;
    output = aoutput;
  }

  /**
   * Maps the paper name and orientation to a PDFjet width/height pair; any unrecognised name gives
   * A4 portrait whatever the orientation. A null paperSize or portrait throws NullPointerException
   * on the switch or the unboxing.
   */
  private float[] getPageSize()
  {
    float[] pagesize;

    switch (paperSize) {
      case "A3":
        pagesize = (portrait) ? A3.PORTRAIT : A3.LANDSCAPE;
        break;
      case "A4":
        pagesize = (portrait) ? A4.PORTRAIT : A4.LANDSCAPE;
        break;
      case "A5":
        pagesize = (portrait) ? A5.PORTRAIT : A5.LANDSCAPE;
        break;
      case "Letter":
        pagesize = (portrait) ? Letter.PORTRAIT : Letter.LANDSCAPE;
        break;
      default:
        pagesize = A4.PORTRAIT;
        break;
    }

    return pagesize;
  }

  @Override
  public int drawPalette(int count, int init)
  {
    try {
      float pageWidth = labelPage.getWidth();
      float pageHeight = labelPage.getHeight();

      float x = 50;
      float y = 50;
      float wspot = 50;
      float hspot = 50;

      // A local font, so labelFontSize never alters the shared font that drawVectors sizes with
      // fontSize.
      Font font = new Font(document, CoreFont.HELVETICA);
      font.setSize(labelFontSize);

      for (int n = init; n < count; n++) {
        // Only the low 24 bits of the palette entry are used, and alpha is forced opaque.
        int rgb = 0xff000000 | NativePBN.getPaletteElement(n);

        Box rectangle = new Box();
        rectangle.setFillShape(true);
        rectangle.setColor(Color.argb(255, (rgb & 0xff0000) >> 16, (rgb & 0xff00) >> 8, (rgb & 0xff)));
        rectangle.setPosition(x,y);
        rectangle.setSize(wspot, hspot);
        rectangle.drawOn(labelPage);

        // An unfilled black box is drawn over the filled one, so every swatch has an outline, even
        // a white one.
        Box outline = new Box();
        outline.setColor(0);
        outline.setPosition(x,y);
        outline.setSize(wspot, hspot);
        outline.drawOn(labelPage);

        // Numbers are offset by labelStart, so they can match the numbering used on the picture.
        String label = Integer.toString(labelStart + n);
        TextLine text = new TextLine(font, label);

        // Centres the number horizontally under the swatch, with its baseline 15 points below the
        // swatch's bottom edge.
        text.setPosition(x + (wspot - text.getWidth())/2f, y + hspot +  15f);
        text.drawOn(labelPage);

        // Next
        x += wspot + 20;

        // Test next column overflow
        if (x + 20 + wspot > pageWidth) {
          x = wspot;

          y += hspot + 30;
        }

        // Test if enough height for next row
        if (y + hspot + hspot > pageHeight) {
          // Stops when another row would not fit; a caller can pass this value as init on a fresh
          // label page to continue.
          return n + 1;
        }
      }
    }
    catch (Exception e) {
      // After an exception the method falls through and returns count, so the palette is reported
      // as complete.
      Log.e("VectorsPDFjetRenderer", "VectorsPDFjetRenderer() Error: " + e.toString() + "\n");
      e.printStackTrace();
    }

    // Whole palette drawn
    return count;
  }

  @Override
  public void drawVectors()
  {
    if (data == null)
      return;

    long t_start = System.currentTimeMillis();

    try {
      // Image
      int length;
      // These stay at identity until an image record sets them, so coordinates read before that
      // record are neither scaled nor shifted.
      float xTr = 0, yTr = 0;
      float staticScale = 1;
      float pageWidth = page.getWidth();
      float pageHeight = page.getHeight();

      // Polygon
      Path path = null;

      // Labels
      float xLab, yLab, xLead, yLead;
      int label;
      int n_polygon = 0, n_vertices = 0, n_region = 0, n_labels = 0, n_labels_outside = 0;

      ((Buffer) data).position(0);
      // The shared font is resized on every call, so a later change to fontSize applies on the
      // next draw.
      font.setSize(fontSize);

      // Get the color as separate r, g and b values
      int rgbColor = Color.argb(255, (lineColor & 0xff0000) >> 16, (lineColor & 0xff00) >> 8, (lineColor & 0xff));

      while (true) {
        byte marker = data.get();
        float labelWidth;
        float labelHeight;
        float imageWidth, imageHeight;

        if (marker == imageMarker) {
          // Counts and indices are 24-bit big-endian; n_region keeps only the last image record's
          // value and is only logged.
          n_region = ((data.get() & 0xff) << 16) | ((data.get() & 0xff) << 8) | (data.get() & 0xff); // index
          imageWidth = ((data.get() & 0xff) << 8) | (data.get() & 0xff); // image width
          imageHeight = ((data.get() & 0xff) << 8) | (data.get() & 0xff); // image height

          // Find the scale
          if (fitToPage) {
            // The margin comes from the page width but is taken off both axes. Example: 595x842
            // page, marginRatio 0.05, 1000x1000 image: border 29.75, usable 535.5x782.5; taller
            // than the image, so scale 0.5355, yTr (782.5-535.5)/2+29.75 = 153.25, xTr 29.75.
            float border = marginRatio * pageWidth;
            pageWidth -= 2 * border;
            pageHeight -= 2 * border;

            if (pageHeight / pageWidth > imageHeight / imageWidth) {
              staticScale = pageWidth / imageWidth;

              yTr = (pageHeight - staticScale * imageHeight) / 2.0f;
            }
            else {
              staticScale = pageHeight / imageHeight;

              xTr = (pageWidth - staticScale * imageWidth) / 2.0f;
            }

            xTr += border;
            yTr += border;
          }

          Image image = null;
          if (bitmap != null) {
            final ByteArrayOutputStream imageData = new ByteArrayOutputStream();

            // Encode the bitmap as JPEG
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageData);
            ByteArrayInputStream bitmapdata = new ByteArrayInputStream(imageData.toByteArray());

            try {
              // If the image cannot be built, the error is logged and only the vectors are drawn.
              image = new Image(document, bitmapdata, ImageType.JPG);
            } catch (Exception e) {
              e.printStackTrace();
              Log.e("VectorsPDFjetRenderer", "drawVectors() Error: " + e.toString() + "\n");
            }
            // Place and scale the image
            if (image != null) {
              image.setPosition(xTr, yTr);
              image.scaleBy(staticScale);

              image.drawOn(page);
            }
          }
        }
        else if (marker == skipMarker) {
          // Skip the region index
          data.get();
          data.get();
          data.get();
        }
        else if (marker == polygonMarker) {
          // The count is in vertices; doubling it makes the loop step over floats, two per vertex,
          // so a count of 3 gives 6 and three iterations.
          length = ((data.get() & 0xff) << 16) | ((data.get() & 0xff) << 8) | (data.get() & 0xff);

          length <<= 1;

          path = new Path();
          for (int n = 0; n < length; n = n + 2) {
            float x = data.getFloat() * staticScale + xTr;
            float y = data.getFloat() * staticScale + yTr;

            path.add(new Point(x, y));

            n_vertices++;
          }
          n_polygon++;

          // Each region becomes a closed, unfilled outline one unit wide in the line colour.
          path.setClosePath(true);
          path.setWidth(1);
          path.setColor(rgbColor);
          path.setFillShape(false);
          path.drawOn(page);
        }
        else if (marker == labelMarker) {
          // Label count, reported in the debug log
          n_labels = ((data.get() & 0xff) << 16) | ((data.get() & 0xff) << 8) | (data.get() & 0xff);
        }
        else if (marker == lineMarker || marker == arrowMarker)
        {
          // Payload: the label value, then eight floats: label centre, leader end, an ignored
          // pair, and the label box size. The size is only scaled, since it is a size and not a
          // position.
          label = ((data.get() & 0xff) << 16) | ((data.get() & 0xff) << 8) | (data.get() & 0xff); // label's value

          xLab = data.getFloat() * staticScale + xTr; // label position
          yLab = data.getFloat() * staticScale + yTr;
          xLead = data.getFloat() * staticScale + xTr; // leader end point
          yLead = data.getFloat() * staticScale + yTr;

          // Unused point
          data.getFloat();
          data.getFloat();

          labelWidth = data.getFloat() * staticScale; // label box
          labelHeight = data.getFloat() * staticScale;

          if (drawLabels) {
            if (marker == arrowMarker) {
              // The leader runs from its end point toward the label centre and stops half the
              // larger box side short. Example: label (100,100), lead (100,40): dist 60, half 10,
              // so the line ends at (100,90).
              if (curvedArrows) {
                float vx = xLab - xLead;
                float vy = yLab - yLead;

                float dist = (float) Math.hypot(vx, vy);
                float half = Math.max(labelWidth, labelHeight) / 2;

                // Stop the leader at the edge of the label box
                Line leader = new Line(xLead, yLead, xLab - vx / dist * half, yLab - vy / dist * half);
                leader.setWidth(lineWidth * 0.7f);
                leader.setColor(rgbColor);
                leader.drawOn(page);

                n_labels_outside++;
              }
              else {
                // Without curved arrows, the label is moved onto the leader end and no line is
                // drawn.
                xLab = xLead;
                yLab = yLead;
              }
            }

            // Draw the label
            TextLine text = new TextLine(font, Integer.toString(label));
            // Places the text so the label box is centred on (xLab, yLab): the left edge is half
            // the width left, and the baseline half the height below.
            text.setPosition(xLab - labelWidth / 2.0f, yLab + labelHeight / 2.0f);
            text.drawOn(page);

            // Draw an enclosing rectangle
            if (debug) {
              Box rectangle = new Box();
              rectangle.setPosition(xLab - labelWidth / 2.0f, yLab - labelHeight / 2.0f);
              rectangle.setSize(labelWidth, labelHeight);
              rectangle.drawOn(page);
            }
          }
        }
        else if (marker == endMarker) {
          break;
        }
      }

      if (debug) {
        Log.d("VectorsPDFjetRenderer", "draw " + ImageUtils.formatDuration(System.currentTimeMillis() - t_start) + "\n");
        Log.d("VectorsPDFjetRenderer", n_region + " regions\n");
        Log.d("VectorsPDFjetRenderer", n_polygon + " polygons, " + n_vertices + " vertices\n");
        Log.d("VectorsPDFjetRenderer", n_labels + " labels (" + n_labels_outside + " outside)\n");
      }
    }
    catch (BufferUnderflowException e) {
      Log.e("VectorsPDFjetRenderer", "drawVectors() Error: " + e.toString() + "\n");
      e.printStackTrace();
    }
    catch (Exception e) {
      Log.e("VectorsPDFjetRenderer", "drawVectors() Error: " + e.toString() + "\n");
      e.printStackTrace();
    }
  }

  @Override
  public void startPage()
  {
  }

  @Override
  public void endPage()
  {
  }

  @Override
  public void endDocument()
  {
  }

  @Override
  public void finish()
  {
    try {
      // Flushing the PDF writes the document out to output; the stream is flushed but not closed
      // here.
      document.flush();

      output.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void open()
  {
    try {
      // If this fails, document stays null and later page and drawing calls fail inside their own
      // catch blocks.
      document = new PDF(output);

      font = new Font(document, CoreFont.HELVETICA);
    }
    catch (Exception e) {
      Log.e("VectorsPDFjetRenderer", "VectorsPDFjetRenderer() Error: " + e.toString() + "\n");
      e.printStackTrace();
    }
  }

  @Override
  public void createPage()
  {
    try {
      // Replaces the page field, so later drawVectors calls draw on the newest page.
      page = new Page(document, getPageSize());
    }
    catch (Exception e) {
      Log.e("VectorsPDFjetRenderer", "VectorsPDFjetRenderer() Error: " + e.toString() + "\n");
      e.printStackTrace();
    }
  }

  @Override
  public void createLabelPage()
  {
    try {
      // Palette swatches go to this separate page field; a failure here is only printed, not
      // logged.
      labelPage = new Page(document, getPageSize());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void resetPage()
  {
    try {
      // Same as createPage: starts a fresh page of the current size in the same document.
      page = new Page(document, getPageSize());
    }
    catch (Exception e) {
      Log.e("VectorsPDFjetRenderer", "VectorsPDFjetRenderer() Error: " + e.toString() + "\n");
      e.printStackTrace();
    }
  }
}
