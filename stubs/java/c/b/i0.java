// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** A page of {width, height} points, added to the document; callers give y downwards from the top. */
public class i0 {
  final PDPageContentStream stream;
  private final float width;
  private final float height;

  public i0(g0 document, float[] size) throws IOException {
    width = size[0];
    height = size[1];

    PDPage page = new PDPage(new PDRectangle(width, height));
    document.document.addPage(page);
    stream = new PDPageContentStream(document.document, page);
    document.streams.add(stream);
  }

  public float d() {
    return width;
  }

  public float c() {
    return height;
  }

  /** PDF y (upwards from the bottom) for a y downwards from the top. */
  float y(float y) {
    return height - y;
  }

  /** Sets the stroking and filling colour from the low 24 bits of an ARGB int. */
  void color(int argb) throws IOException {
    float r = ((argb >> 16) & 0xff) / 255f;
    float g = ((argb >> 8) & 0xff) / 255f;
    float b = (argb & 0xff) / 255f;

    stream.setStrokingColor(r, g, b);
    stream.setNonStrokingColor(r, g, b);
  }
}
