/*
 * Converts small PDFs drawn on the fly into xlsx files with XlsDocument and checks each result by
 * reading the workbook back through Workbook. Each test saves its source PDF into the JUnit
 * temporary folder, runs one of the convert overloads, then inspects cells, styles, rows or shared
 * strings of the output. Together the tests cover text lines becoming cells with their fonts and
 * number detection, a relative output path, converting a single page, and opening an encrypted PDF
 * with a right and a wrong password.
 */
package melvavio;

import static melvavio.Workbook.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class TextConversionTest
{
  /**
   * JUnit gives each test a fresh folder and removes it afterwards, so the fixed file names below
   * never clash between tests.
   */
  @TempDir
  Path dir;

  /**
   * Saves and then closes the document, so the caller must not use it again; the returned file is
   * what the converter reads.
   */
  private File save(final PDDocument doc, final String name) throws Exception
  {
    final File f = dir.resolve(name).toFile();
    doc.save(f);
    doc.close();
    return f;
  }

  @Test
  void textLinesBecomeCellsWithTheirFontsAndNumbers() throws Exception
  {
    // The lines sit 40 pt apart, from y 700 down to 580; the asserts expect them in column A, rows
    // 1 to 4, in that top-down order.
    final File src = save(Workbook.pdf((doc, cs) -> {
      text(cs, PDType1Font.HELVETICA, 12, 72, 700, "Hello World");
      text(cs, PDType1Font.HELVETICA_BOLD, 14, 72, 660, "Bold Line");
      text(cs, PDType1Font.HELVETICA, 12, 72, 620, "3.14");
      text(cs, PDType1Font.HELVETICA, 12, 72, 580, "1.2.3");
    }), "text.pdf");
    final File out = dir.resolve("out/text.xlsx").toFile();
    new XlsDocument().convert(src, out);

    final Workbook wb = new Workbook(out);
    final Map<String, String> cells = wb.cells(1);
    assertEquals("Hello World", cells.get("A1"));
    assertEquals("Bold Line", cells.get("A2"));
    assertEquals("3.14", cells.get("A3"));
    assertEquals("1.2.3", cells.get("A4"));
    // a number is a plain value, anything else a shared string
    assertEquals("", wb.cell(1, "A3").getAttribute("t"));
    assertEquals("s", wb.cell(1, "A4").getAttribute("t"));

    // Follows the cell's s index to its xf record, then that record's fontId to the matching font
    // entry in styles.xml.
    final Element plainFont = wb.styleEntry(wb.xf(wb.cell(1, "A1")), "font", "fontId");
    assertEquals("Helvetica", Workbook.child(plainFont, "name", "val"));
    assertEquals(12.0, Double.parseDouble(Workbook.child(plainFont, "sz", "val")));
    // child returns null when the font has no b element at all, which is how a non-bold font shows
    // here.
    assertNull(Workbook.child(plainFont, "b", "val"));
    final Element boldFont = wb.styleEntry(wb.xf(wb.cell(1, "A2")), "font", "fontId");
    assertEquals("true", Workbook.child(boldFont, "b", "val"));
    assertEquals(14.0, Double.parseDouble(Workbook.child(boldFont, "sz", "val")));
    // the last line's row holds its whole 12 pt text
    final String lastHeight = wb.elements("xl/worksheets/sheet1.xml", "row").get(3).getAttribute("ht");
    assertTrue(Double.parseDouble(lastHeight) >= 12, lastHeight);
  }

  @Test
  void bareOutputNameSavesInTheWorkingFolder() throws Exception
  {
    final File src = save(Workbook.pdf((doc, cs) -> text(cs, PDType1Font.HELVETICA, 12, 72, 700, "Here")), "here.pdf");
    // A relative name resolves against the process's working directory; the finally block deletes
    // the file so nothing is left there even when an assert fails.
    final File out = new File("melvavio-bare-name-test.xlsx");
    try {
      new XlsDocument().convert(src, out);
      assertEquals("Here", new Workbook(out).cells(1).get("A1"));
    }
    finally {
      out.delete();
    }
  }

  @Test
  void onePageOfTwo() throws Exception
  {
    final File src = save(Workbook.pdf(
        (doc, cs) -> text(cs, PDType1Font.HELVETICA, 12, 72, 700, "First page"),
        (doc, cs) -> text(cs, PDType1Font.HELVETICA, 12, 72, 700, "Second page")), "two.pdf");
    final File out = dir.resolve("two.xlsx").toFile();
    // Page argument 1 selects the second page, so pages count from zero here, as the asserts below
    // confirm.
    new XlsDocument().convert(src, out, 1, null);

    final Workbook wb = new Workbook(out);
    assertEquals("Second page", wb.cells(1).get("A1"));
    // Only one sheet is written, and the skipped page's text appears nowhere among the shared
    // strings.
    assertNull(wb.part("xl/worksheets/sheet2.xml"));
    assertFalse(wb.strings().contains("First page"));
  }

  @Test
  void passwordProtectedPdf() throws Exception
  {
    final PDDocument doc = Workbook.pdf((d, cs) -> text(cs, PDType1Font.HELVETICA, 12, 72, 700, "Secret"));
    // Encrypts with separate owner and user passwords; the conversion below opens the file with
    // the user password.
    final StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
    policy.setEncryptionKeyLength(128);
    doc.protect(policy);
    final File src = save(doc, "locked.pdf");

    final File out = dir.resolve("locked.xlsx").toFile();
    new XlsDocument().convert(src, out, "user");
    assertEquals("Secret", new Workbook(out).cells(1).get("A1"));

    final File wrong = dir.resolve("wrong.xlsx").toFile();
    // A wrong password must fail with PDFBox's password exception and leave no output file behind.
    assertThrows(InvalidPasswordException.class, () -> new XlsDocument().convert(src, wrong, "nope"));
    assertFalse(wrong.exists());
  }
}
