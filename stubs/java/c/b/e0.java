// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

import java.io.IOException;

/** A straight line between two points. */
public class e0 {
  private final float x1;
  private final float y1;
  private final float x2;
  private final float y2;
  private float width = 1;
  private int color;

  public e0(float x1, float y1, float x2, float y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  public void a(float width) {
    this.width = width;
  }

  public void a(int color) {
    this.color = color;
  }

  public void a(i0 page) throws IOException {
    page.color(color);
    page.stream.setLineWidth(width);
    page.stream.moveTo(x1, page.y(y1));
    page.stream.lineTo(x2, page.y(y2));
    page.stream.stroke();
  }
}
