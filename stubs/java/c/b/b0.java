// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** An image from JPEG bytes (type 0), drawn at its pixel size times the scale from its top-left corner. */
public class b0 {
  private final PDImageXObject image;
  private float x;
  private float y;
  private float scale = 1;

  public b0(g0 document, InputStream stream, int type) throws IOException {
    image = JPEGFactory.createFromStream(document.document, stream);
  }

  public void c(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public void a(float scale) {
    this.scale = scale;
  }

  public void a(i0 page) throws IOException {
    float w = image.getWidth() * scale;
    float h = image.getHeight() * scale;

    page.stream.drawImage(image, x, page.y(y + h), w, h);
  }
}
