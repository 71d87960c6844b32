// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A path through points, stroked unless filled. */
public class j0 {
  private final List<k0> points = new ArrayList<>();
  private boolean closed;
  private float width = 1;
  private int color;
  private boolean filled;

  public void a(k0 point) {
    points.add(point);
  }

  public void a(boolean closed) {
    this.closed = closed;
  }

  public void b(float width) {
    this.width = width;
  }

  public void a(int color) {
    this.color = color;
  }

  public void b(boolean filled) {
    this.filled = filled;
  }

  public void a(i0 page) throws IOException {
    if (points.isEmpty()) {
      return;
    }

    page.color(color);
    page.stream.setLineWidth(width);
    page.stream.moveTo(points.get(0).x, page.y(points.get(0).y));
    for (int n = 1; n < points.size(); n++) {
      page.stream.lineTo(points.get(n).x, page.y(points.get(n).y));
    }
    if (closed) {
      page.stream.closePath();
    }
    if (filled) {
      page.stream.fill();
    } else {
      page.stream.stroke();
    }
  }
}
