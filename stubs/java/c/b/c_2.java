// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

/** A5 paper in points: a portrait, b landscape. */
public class c_2 {
  public static final float[] a = {420f, 595f};
  public static final float[] b = {595f, 420f};
}
