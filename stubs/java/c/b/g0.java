// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/** A document written to a stream; its pages keep their content streams open until d(). */
public class g0 {
  final PDDocument document = new PDDocument();
  final List<PDPageContentStream> streams = new ArrayList<>();
  private final OutputStream output;

  public g0(OutputStream output) {
    this.output = output;
  }

  /** Closes the pages, writes the document and leaves the caller's stream open. */
  public void d() throws IOException {
    for (PDPageContentStream stream : streams) {
      stream.close();
    }
    streams.clear();

    try {
      document.save(new FilterOutputStream(output) {
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
          flush();
        }
      });
    } finally {
      document.close();
    }
  }
}
