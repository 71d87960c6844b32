// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

import java.io.IOException;

/** A line of text in black; its place is the left end of the baseline. */
public class o0 {
  private final v font;
  private final String text;
  private float x;
  private float y;

  public o0(v font, String text) {
    this.font = font;
    this.text = text;
  }

  /** Width in points at the font's size. */
  public float a() throws IOException {
    return font.font.getStringWidth(text) / 1000f * font.size;
  }

  public void b(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public void a(i0 page) throws IOException {
    page.stream.beginText();
    page.color(0);
    page.stream.setFont(font.font, font.size);
    page.stream.newLineAtOffset(x, page.y(y));
    page.stream.showText(text);
    page.stream.endText();
  }
}
