// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

/** A point, y downwards from the top of the page. */
public class k0 {
  final float x;
  final float y;

  public k0(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
