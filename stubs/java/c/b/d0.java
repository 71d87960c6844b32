// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

/** Letter paper in points: a portrait, b landscape. */
public class d0 {
  public static final float[] a = {612f, 792f};
  public static final float[] b = {792f, 612f};
}
