// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

/** A3 paper in points: a portrait, b landscape. */
public class a_2 {
  public static final float[] a = {842f, 1190f};
  public static final float[] b = {1190f, 842f};
}
