/*
 * Builds test PDFs page by page with PDFBox and unpacks a written xlsx into memory so tests can
 * query its XML. pdf runs one Painter per new page inside that page's own content stream, and text
 * writes one string at a given point. A Workbook loads every zip entry once in its constructor;
 * each query then parses the stored bytes again, matching elements by local name whatever their
 * namespace. cells joins a sheet's cells with the shared strings list, while xf and styleEntry
 * follow index attributes from a cell into styles.xml.
 */
package melvavio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper: draws PDFs with PDFBox and reads the parts of a written xlsx back.
 */
final class Workbook
{
  /**
   * Receives the document alongside the page's open content stream.
   */
  interface Painter
  {
    void paint(PDDocument doc, PDPageContentStream cs) throws IOException;
  }

  /** One US Letter page per painter. */
  static PDDocument pdf(final Painter... pages) throws IOException
  {
    final PDDocument doc = new PDDocument();
    for (final Painter painter : pages) {
      final PDPage page = new PDPage();
      doc.addPage(page);
      // Each page's content stream is closed before the next page is added, so all content is
      // finished before the document can be saved.
      try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
        painter.paint(doc, cs);
      }
    }
    return doc;
  }

  /** Saves the PDF in dir, converts it whole and reads the workbook back. */
  static Workbook convert(final PDDocument doc, final Path dir) throws Exception
  {
    // Fixed names in dir mean a second call on the same folder overwrites both files; the document
    // is closed once saved.
    final File src = dir.resolve("in.pdf").toFile();
    doc.save(src);
    doc.close();
    final File out = dir.resolve("out.xlsx").toFile();
    new XlsDocument().convert(src, out);
    return new Workbook(out);
  }

  static void text(final PDPageContentStream cs, final PDFont font, final float size, final float x, final float y, final String s) throws IOException
  {
    // newLineAtOffset inside a fresh text object moves from the origin, so x and y are page
    // coordinates in points from the bottom-left corner.
    cs.beginText();
    cs.setFont(font, size);
    cs.newLineAtOffset(x, y);
    cs.showText(s);
    cs.endText();
  }

  /**
   * Zip entry name to its raw bytes, filled once by the constructor; a repeated entry name keeps
   * the last one read.
   */
  final Map<String, byte[]> parts = new HashMap<String, byte[]>();

  Workbook(final File xlsx) throws IOException
  {
    try (InputStream in = new FileInputStream(xlsx); ZipInputStream zip = new ZipInputStream(in)) {
      ZipEntry e;
      while ((e = zip.getNextEntry()) != null) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies only the current entry, because ZipInputStream reports end of stream
        // at the end of each entry.
        zip.transferTo(out);
        parts.put(e.getName(), out.toByteArray());
      }
    }
  }

  String part(final String name)
  {
    final byte[] b = parts.get(name);
    // Null marks an absent part, which tests use to check that a sheet was not written.
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  List<Element> elements(final String partName, final String localName) throws Exception
  {
    final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness plus the wildcard below match elements by local name, whatever prefix
    // the writer used.
    f.setNamespaceAware(true);
    // The named part must exist; the elements come back in document order.
    final Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(parts.get(partName)));
    final NodeList nl = d.getElementsByTagNameNS("*", localName);
    final List<Element> list = new ArrayList<Element>();
    for (int i = 0; i < nl.getLength(); i++)
      list.add((Element) nl.item(i));
    return list;
  }

  /** The shared strings, each with the text of all its runs. */
  List<String> strings() throws Exception
  {
    final List<String> list = new ArrayList<String>();
    // A workbook without a shared strings part yields an empty list rather than an error.
    if (parts.get("xl/sharedStrings.xml") == null)
      return list;
    for (final Element si : elements("xl/sharedStrings.xml", "si"))
      list.add(si.getTextContent().replaceAll("\\s*\n\\s*", "").trim());
    return list;
  }

  /** Cell ref to its text: a shared string's text, else the plain value. */
  Map<String, String> cells(final int sheet) throws Exception
  {
    final List<String> strings = strings();
    final Map<String, String> map = new HashMap<String, String>();
    for (final Element c : elements("xl/worksheets/sheet" + sheet + ".xml", "c")) {
      final NodeList v = c.getElementsByTagNameNS("*", "v");
      // Cells without a v element are left out of the map.
      if (v.getLength() == 0)
        continue;
      final String value = v.item(0).getTextContent();
      // When t is s, v is a zero-based index into the shared strings, so v 2 gives the third
      // string; any other cell keeps its raw v text.
      map.put(c.getAttribute("r"), "s".equals(c.getAttribute("t")) ? strings.get(Integer.parseInt(value)) : value);
    }
    return map;
  }

  Element cell(final int sheet, final String ref) throws Exception
  {
    // Scans in document order and returns the first match, or null when no cell has that ref.
    for (final Element c : elements("xl/worksheets/sheet" + sheet + ".xml", "c"))
      if (ref.equals(c.getAttribute("r")))
        return c;
    return null;
  }

  /** The cell's style record (xf) in cellXfs. */
  Element xf(final Element cell) throws Exception
  {
    final Element cellXfs = elements("xl/styles.xml", "cellXfs").get(0);
    // The cell's s attribute counts xf records from zero within the first cellXfs, so s 1 is the
    // second xf; the cell must carry s.
    return (Element) cellXfs.getElementsByTagNameNS("*", "xf").item(Integer.parseInt(cell.getAttribute("s")));
  }

  Element styleEntry(final Element xf, final String list, final String idAttr) throws Exception
  {
    // The id counts every element of that local name in styles.xml from zero, so fontId 1 gives
    // the second font element.
    return elements("xl/styles.xml", list).get(Integer.parseInt(xf.getAttribute(idAttr)));
  }

  static String child(final Element e, final String localName, final String attr)
  {
    final NodeList nl = e.getElementsByTagNameNS("*", localName);
    // Reads the attribute from the first matching descendant, or returns null when there is none.
    return nl.getLength() == 0 ? null : ((Element) nl.item(0)).getAttribute(attr);
  }
}
