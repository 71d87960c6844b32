/*
 * Holds the drawing options and the marker-coded vector buffer that concrete renderers consume,
 * and lets callers read the image size from that buffer before drawing. Callers chain the setters
 * to fill the protected fields, then call the page hooks, which do nothing here, and the abstract
 * drawPalette and drawVectors that subclasses implement. getImageSize walks the same buffer record
 * by record, skipping each record's payload, and moves the buffer's position as it goes.
 */
package com.ixlerex.cosnier.pbn.render;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Options and the marker stream shared by renderers. Setters return this for chaining.
 */
public abstract class AbstractVectorRenderer {
  protected boolean debug = false;
  /**
   * Stream marker values. Payload bytes after each: image 7, skip 3, polygon 3 plus 8 per vertex,
   * label 3, line and arrow 35, end 0.
   */
  protected byte imageMarker = 0x01;
  protected byte skipMarker = 0x02;
  protected byte polygonMarker = 0x03;
  protected byte labelMarker = 0x04;
  protected byte lineMarker = 0x05;
  protected byte arrowMarker = 0x06;
  protected byte endMarker = 0x07;
  protected ByteBuffer data = null;
  protected Bitmap bitmap = null;
  protected boolean drawLabels = false;
  protected float lineWidth = 1;
  /**
   * Only the low 24 bits are used; alpha is forced opaque when drawing.
   */
  protected int lineColor = 0xff000000;
  protected int fontSize = 8;
  protected int labelFontSize = 16;
  protected int labelStart = 1;
  protected boolean curvedArrows = false;
  protected boolean fitToPage = false;
  /**
   * Fraction of the page width kept as margin on every side when fitToPage is set.
   */
  protected float marginRatio = 0.05f;

  // Set line width
  public AbstractVectorRenderer setLineWidth(float awidth) {
    lineWidth = awidth;

    return this;
  }

  // Set line color
  public AbstractVectorRenderer setLineColor(int acolor) {
    lineColor = acolor;

    return this;
  }

  // Set label font size
  public AbstractVectorRenderer setFontSize(int asize) {
    fontSize = asize;

    return this;
  }

  public AbstractVectorRenderer setLabelStart(int astart) {
    labelStart = astart;

    return this;
  }

  // Set whether leader arrows are drawn to labels
  public AbstractVectorRenderer setCurvedArrows(boolean acurvedArrows) {
    curvedArrows = acurvedArrows;

    return this;
  }

  /**
   * Set whether to draw number labels
   */
  public AbstractVectorRenderer setDrawLabels(boolean adrawLabels) {
    drawLabels = adrawLabels;

    return this;
  }

  // Method to set the bitmap
  public AbstractVectorRenderer setBitmap(Bitmap abitmap) {
    bitmap = abitmap;

    return this;
  }

  /**
   * Set data buffer containing vectors
   */
  public AbstractVectorRenderer setData(ByteBuffer adata) {
    data = adata;

    return this;
  }

  /**
   * These lifecycle hooks are empty, so a subclass overrides only the steps its output format
   * needs.
   */
  public void open() {}

  // Method to create a drawing page
  public void createPage() {}

  public void createLabelPage() {}

  public void resetPage() {}

  public void startPage() {}

  public void endPage() {}

  public void endDocument() {}

  // Method to close the document
  public void finish() {}

  // Method to draw a color palette
  public abstract int drawPalette(int count, int init)
  ;

  // Method to draw vectors on the PDF document
  public abstract void drawVectors();

  // Method to set fit to page
  public AbstractVectorRenderer setFitToPage(boolean afitToPage) {
    fitToPage = afitToPage;

    return this;
  }

  /**
   * Get bitmap
   */
  public Bitmap getBitmap() {
    return bitmap;
  }

  // Method to read the image size from the image marker
  public boolean getImageSize(PointF ret)
  {
    // Without setData there is nothing to scan, and the method reports false. The scan always
    // starts from position 0, and the buffer's position is left after the image record or wherever
    // the scan stopped, so later readers must reset it.
    if (data != null) {
      try {
        ((Buffer) data).position(0);

        while (true) {
          byte marker = data.get();

          if (marker == imageMarker) {
            // Skip the index
            data.get();
            data.get();
            data.get();

            // Two unsigned bytes each, after the 3-byte index.
            ret.x = ((data.get()&0xff) << 8) | (data.get()&0xff);
            ret.y = ((data.get()&0xff) << 8) | (data.get()&0xff);

            return true;
          }

          if (marker == endMarker)
            break;

          // Steps over the payload of every other record, so its bytes are not read as markers.
          int payload = 0;
          // For a polygon, the three count bytes are read, then 8 bytes per vertex are skipped;
          // count bytes 00 00 04 skip 32 bytes. A marker that matches no record type skips
          // nothing.
          if (marker == skipMarker || marker == labelMarker)
            payload = 3;
          else if (marker == polygonMarker)
            payload = 8 * (((data.get()&0xff) << 16) | ((data.get()&0xff) << 8) | (data.get()&0xff));
          else if (marker == lineMarker || marker == arrowMarker)
            payload = 35;
          for (int i = 0; i < payload; i++)
            data.get();

          // Stops at the end of the buffer instead of relying on underflow.
          if (data.remaining() <= 0)
            break;
        }
      } catch (BufferUnderflowException e) {
        // A record cut short by the end of the buffer lands here, and the method falls through to
        // false.
        Log.e("VectorsRenderer", "getImageSize Error: " + e.toString() + "\n");
      }
    }

    // False also when the end marker or the end of the buffer comes first. In that case ret is
    // left untouched, unless the image record itself was cut short.
    return false;
  }
}
