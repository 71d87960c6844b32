// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

import java.io.IOException;

/** A box placed by its top-left corner, outlined unless filled. */
public class f {
  private float x;
  private float y;
  private float w;
  private float h;
  private int color;
  private boolean filled;

  public void a(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public void b(float w, float h) {
    this.w = w;
    this.h = h;
  }

  public void a(int color) {
    this.color = color;
  }

  public void a(boolean filled) {
    this.filled = filled;
  }

  public void a(i0 page) throws IOException {
    page.color(color);
    page.stream.setLineWidth(1);
    page.stream.addRect(x, page.y(y + h), w, h);
    if (filled) {
      page.stream.fill();
    } else {
      page.stream.stroke();
    }
  }
}
