// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

/** A4 paper in points: a portrait, b landscape. */
public class b_2 {
  public static final float[] a = {595f, 842f};
  public static final float[] b = {842f, 595f};
}
