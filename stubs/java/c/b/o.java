// Stand-in for the PDF library VectorPdfRenderer was written against; hands the work to Apache PDFBox.
package c.b;

/** Font names; each matches a PDFBox standard 14 font. */
public enum o {
  HELVETICA
}
