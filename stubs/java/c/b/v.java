// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** A standard 14 font and the size text is drawn at. */
public class v {
  final PDType1Font font;
  float size = 12;

  public v(g0 document, o name) {
    font = new PDType1Font(Standard14Fonts.FontName.valueOf(name.name()));
  }

  public void a(float size) {
    this.size = size;
  }
}
