/*
 * Draws ruled tables, text and free shapes into one-page PDFs, in points with y upward, and checks
 * the sheets that Workbook.convert makes from them. The checks cover cell text, thin borders, row
 * heights, merged cells, cell fills, a second table on its own sheet, text beside a table,
 * underlined runs, a rotated page and drawing shapes with text. The grid helper draws one 3 by 3
 * table in three ways, and the first test requires the same sheet from each.
 */
package melvavio;

import static melvavio.Workbook.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ShapeConversionTest
{
  @TempDir
  Path dir;

  private Workbook convert(final PDDocument doc) throws Exception
  {
    return Workbook.convert(doc, dir);
  }

  /**
   * Strokes one segment as a path of its own, so each call paints a separate rule.
   */
  private static void line(final PDPageContentStream cs, final float x1, final float y1, final float x2, final float y2) throws IOException
  {
    cs.moveTo(x1, y1);
    cs.lineTo(x2, y2);
    cs.stroke();
  }

  /**
   * A 3 by 3 grid of 100 by 30 cells from (x, top) down, each cell holding its name. Its rules are
   * "rects", one stroked rectangle a cell, "lines", one stroke a line, or "one path", all lines in
   * one path with one stroke.
   */
  private static void grid(final PDPageContentStream cs, final float x, final float top, final String rules, final String prefix) throws IOException
  {
    // Row r spans y top-30(r+1) to top-30r, and column c spans x+100c to x+100(c+1). Each cell's
    // text starts 8 right of the cell's left edge, with its baseline 10 above the cell's bottom.
    // Example: with x 72 and top 700, r 1 and c 2 write "c2" at (280, 650), inside x 272..372 and
    // y 640..670.
    for (int r = 0; r < 3; r++)
      for (int c = 0; c < 3; c++) {
        if (rules.equals("rects")) {
          // One rectangle is stroked per cell, so every inner edge is drawn twice, once by each
          // neighbour.
          cs.addRect(x + 100 * c, top - 30 * (r + 1), 100, 30);
          cs.stroke();
        }
        text(cs, PDType1Font.HELVETICA, 10, x + 100 * c + 8, top - 30 * r - 20, prefix + (char) ('a' + c) + (r + 1));
      }
    if (!rules.equals("rects")) {
      // Draws four horizontal rules at top, top-30, top-60 and top-90, each 300 wide, and four
      // vertical ones at x, x+100, x+200 and x+300, each 90 long. "lines" strokes each segment;
      // "one path" collects all eight into one path and strokes it at the end.
      for (int i = 0; i < 4; i++) {
        cs.moveTo(x, top - 30 * i);
        cs.lineTo(x + 300, top - 30 * i);
        if (rules.equals("lines"))
          cs.stroke();
        cs.moveTo(x + 100 * i, top);
        cs.lineTo(x + 100 * i, top - 90);
        if (rules.equals("lines"))
          cs.stroke();
      }
      if (rules.equals("one path"))
        cs.stroke();
    }
  }

  @Test
  void ruledGridBecomesBorderedCells() throws Exception
  {
    // Every rule style must give the same sheet: all nine names in their cells, thin borders on
    // the middle cell B2 and a 30 point second row.
    for (final String rules : new String[] { "lines", "rects", "one path" }) {
      final Workbook wb = convert(Workbook.pdf((doc, cs) -> grid(cs, 72, 700, rules, "")));
      final Map<String, String> cells = wb.cells(1);
      for (int r = 1; r <= 3; r++)
        for (char c = 'a'; c <= 'c'; c++)
          assertEquals("" + c + r, cells.get("" + (char) (c - 32) + r), rules);
      final Element border = wb.styleEntry(wb.xf(wb.cell(1, "B2")), "border", "borderId");
      for (final String side : new String[] { "left", "right", "top", "bottom" })
        assertEquals("thin", Workbook.child(border, side, "style"), side + " " + rules);
      // The row element at index 1 is the sheet's second row, which must be one 30 point cell
      // high.
      assertEquals(30.0, Double.parseDouble(wb.elements("xl/worksheets/sheet1.xml", "row").get(1).getAttribute("ht")));
    }
  }

  @Test
  void mergedAndFilledCells() throws Exception
  {
    final Workbook wb = convert(Workbook.pdf((doc, cs) -> {
      // The orange fill covers x 272..372 and y 670..700, the cell holding "filled", which is
      // column C, row 1.
      cs.setNonStrokingColor(new Color(255, 200, 0));
      cs.addRect(272, 670, 100, 30);
      cs.fill();
      cs.setNonStrokingColor(Color.BLACK);
      // x 72, 172, 272, 372 and y 700, 670, 640, 610; "wide" spans two columns, "tall" two rows
      line(cs, 72, 700, 372, 700);
      line(cs, 72, 670, 372, 670);
      // The rule at y 640 stops at x 272, so the cell at x 272..372 runs from y 670 down to 610.
      line(cs, 72, 640, 272, 640);
      line(cs, 72, 610, 372, 610);
      line(cs, 72, 700, 72, 610);
      // No vertical rule runs at x 172 between y 670 and 640, which leaves A2 and B2 as one cell.
      line(cs, 172, 700, 172, 670);
      line(cs, 172, 640, 172, 610);
      line(cs, 272, 700, 272, 610);
      line(cs, 372, 700, 372, 610);
      text(cs, PDType1Font.HELVETICA, 10, 80, 680, "a1");
      text(cs, PDType1Font.HELVETICA, 10, 180, 680, "b1");
      text(cs, PDType1Font.HELVETICA, 10, 280, 680, "filled");
      text(cs, PDType1Font.HELVETICA, 10, 80, 650, "wide");
      text(cs, PDType1Font.HELVETICA, 10, 280, 650, "tall");
      text(cs, PDType1Font.HELVETICA, 10, 80, 620, "a3");
      text(cs, PDType1Font.HELVETICA, 10, 180, 620, "b3");
    }));
    final Map<String, String> cells = wb.cells(1);
    assertEquals("wide", cells.get("A2"));
    assertEquals("tall", cells.get("C2"));
    final List<String> refs = new ArrayList<String>();
    for (final Element mc : wb.elements("xl/worksheets/sheet1.xml", "mergeCell"))
      refs.add(mc.getAttribute("ref"));
    // Both merges must be listed, A2:B2 before C2:C3.
    assertEquals(List.of("A2:B2", "C2:C3"), refs);

    assertEquals("filled", cells.get("C1"));
    final Element fill = wb.styleEntry(wb.xf(wb.cell(1, "C1")), "fill", "fillId");
    assertEquals("solid", Workbook.child(fill, "patternFill", "patternType"));
    // The fill colour 255, 200, 0, written as ARGB hex with full alpha.
    assertEquals("FFFFC800", Workbook.child(fill, "fgColor", "rgb"));
  }

  @Test
  void secondTableGoesToItsOwnSheet() throws Exception
  {
    final Workbook wb = convert(Workbook.pdf((doc, cs) -> {
      grid(cs, 72, 700, "lines", "");
      // A second grid 300 points lower, with its names prefixed t2-, must appear on sheet 2 and
      // nowhere on sheet 1.
      grid(cs, 72, 400, "lines", "t2-");
    }));
    assertEquals("a1", wb.cells(1).get("A1"));
    assertTrue(wb.cells(2).containsValue("t2-c3"), wb.cells(2).toString());
    assertTrue(!wb.cells(1).containsValue("t2-c3"));
  }

  @Test
  void tableBesideATableKeepsTheRowsOfItsSegmentedBorder() throws Exception
  {
    final Workbook wb = convert(Workbook.pdf((doc, cs) -> {
      grid(cs, 72, 700, "lines", "");
      // one column 150 wide; its left border drawn row by row, its right border in one stroke
      for (int i = 0; i < 4; i++)
        line(cs, 400, 700 - 30 * i, 550, 700 - 30 * i);
      // The right border at x 550 is a single 90 point stroke, while the left one at x 400 is
      // three 30 point strokes. Sheet 2 must still hold exactly the three rows A1 to A3.
      line(cs, 550, 700, 550, 610);
      for (int r = 0; r < 3; r++) {
        line(cs, 400, 700 - 30 * r, 400, 670 - 30 * r);
        text(cs, PDType1Font.HELVETICA, 10, 408, 680 - 30 * r, "r" + (r + 1));
      }
    }));
    assertEquals("a1", wb.cells(1).get("A1"));
    assertEquals(Map.of("A1", "r1", "A2", "r2", "A3", "r3"), wb.cells(2));
  }

  @Test
  void textBesideATableRowIsWrittenOnce() throws Exception
  {
    final Workbook wb = convert(Workbook.pdf((doc, cs) -> {
      grid(cs, 72, 700, "lines", "");
      // Both words sit on the baseline of the grid's first row (y 670..700), but right of the
      // grid's edge at x 372 and outside every cell.
      text(cs, PDType1Font.HELVETICA, 10, 420, 680, "note");
      text(cs, PDType1Font.HELVETICA, 10, 500, 680, "more");
    }));
    final List<String> refs = new ArrayList<String>();
    for (final Element c : wb.elements("xl/worksheets/sheet1.xml", "c"))
      refs.add(c.getAttribute("r"));
    // No cell reference may appear twice in sheet1.xml, and the words beside the table must still
    // be written.
    assertEquals(refs.size(), new HashSet<String>(refs).size(), refs.toString());
    assertTrue(wb.cells(1).values().containsAll(List.of("a1", "b1", "c1", "note", "more")));
  }

  @Test
  void underlineInACellReachesItsLastCharacter() throws Exception
  {
    final Workbook wb = convert(Workbook.pdf((doc, cs) -> {
      // A table of two columns (x 72, 172, 272) by two rows (y 700, 670, 640).
      for (int i = 0; i < 3; i++) {
        line(cs, 72, 700 - 30 * i, 272, 700 - 30 * i);
        line(cs, 72 + 100 * i, 700, 72 + 100 * i, 640);
      }
      text(cs, PDType1Font.HELVETICA, 10, 80, 680, "AB");
      // The underline at y 678 lies two points below the baseline and runs from x 78 to 96. That
      // is past the end of "AB", which is about 13 points wide in 10 point Helvetica starting at x
      // 80.
      line(cs, 78, 678, 96, 678);
      text(cs, PDType1Font.HELVETICA, 10, 80, 650, "a2");
    }));
    assertEquals("AB", wb.cells(1).get("A1"));
    // one underline over both letters: the text stays in one run
    final int index = Integer.parseInt(wb.cell(1, "A1").getTextContent().trim());
    assertEquals(1, wb.elements("xl/sharedStrings.xml", "si").get(index).getElementsByTagNameNS("*", "r").getLength());
  }

  @Test
  void rotatedPageReadsInItsTurnedFrame() throws Exception
  {
    final Workbook wb = convert(Workbook.pdf((doc, cs) -> {
      // Rotation 90 turns the shown page. The matrix maps (x, y) to (612 - y, x), so content laid
      // out in a 792 by 612 frame reads upright.
      doc.getPage(0).setRotation(90);
      // upright on the turned page: a landscape frame 792 wide and 612 high
      cs.transform(new Matrix(0, 1, -1, 0, 612, 0));
      // A 2 by 2 table with rules at y 500, 470 and 440 and at x 100, 200 and 300. Each text
      // starts 8 right of its cell's left edge.
      for (int i = 0; i < 3; i++) {
        line(cs, 100, 500 - 30 * i, 300, 500 - 30 * i);
        line(cs, 100 + 100 * i, 500, 100 + 100 * i, 440);
      }
      for (int r = 0; r < 2; r++)
        for (int c = 0; c < 2; c++)
          text(cs, PDType1Font.HELVETICA, 10, 108 + 100 * c, 480 - 30 * r, "" + (char) ('a' + c) + (r + 1));
    }));
    final Map<String, String> cells = wb.cells(1);
    for (final String ref : new String[] { "A1", "B1", "A2", "B2" }) {
      // After the turn, each cell must keep its own name and thin borders on all four sides.
      assertEquals(ref.toLowerCase(), cells.get(ref), cells.toString());
      final Element border = wb.styleEntry(wb.xf(wb.cell(1, ref)), "border", "borderId");
      for (final String side : new String[] { "left", "right", "top", "bottom" })
        assertEquals("thin", Workbook.child(border, side, "style"), ref + " " + side);
    }
  }

  @Test
  void ellipseWithTextAndFilledTriangleBecomeDrawingShapes() throws Exception
  {
    final Workbook wb = convert(Workbook.pdf((doc, cs) -> {
      // a clip path (W n) paints nothing
      cs.addRect(50, 50, 500, 700);
      cs.clip();
      // an ellipse of 4 curves around two lines of text
      final float cx = 300, cy = 500, rx = 120, ry = 50, k = 0.5523f;
      cs.moveTo(cx + rx, cy);
      cs.curveTo(cx + rx, cy + k * ry, cx + k * rx, cy + ry, cx, cy + ry);
      cs.curveTo(cx - k * rx, cy + ry, cx - rx, cy + k * ry, cx - rx, cy);
      cs.curveTo(cx - rx, cy - k * ry, cx - k * rx, cy - ry, cx, cy - ry);
      cs.curveTo(cx + k * rx, cy - ry, cx + rx, cy - k * ry, cx + rx, cy);
      cs.closePath();
      cs.stroke();
      // Both lines start at x 230, inside the ellipse, with baselines 20 points apart.
      text(cs, PDType1Font.HELVETICA, 10, 230, 505, "first line");
      text(cs, PDType1Font.HELVETICA, 10, 230, 485, "second line");

      // The triangle's fill 0, 128, 255 is 0080ff in hex, which is how the loop below picks it
      // out.
      cs.setNonStrokingColor(new Color(0, 128, 255));
      cs.moveTo(100, 200);
      cs.lineTo(200, 200);
      cs.lineTo(150, 280);
      cs.closePath();
      cs.fill();
    }));
    final String drawing = wb.part("xl/drawings/drawing1.xml");
    assertNotNull(drawing);
    // There must be exactly two sp elements, the ellipse and the triangle, and none for the clip.
    assertEquals(2, wb.elements("xl/drawings/drawing1.xml", "sp").size(), drawing);
    Element ellipse = null;
    Element triangle = null;
    for (final Element sp : wb.elements("xl/drawings/drawing1.xml", "sp")) {
      // Each shape must use custom geometry. The ellipse is told apart by its cubicBezTo segments
      // and the triangle by its fill colour.
      assertEquals(1, sp.getElementsByTagNameNS("*", "custGeom").getLength());
      if (sp.getElementsByTagNameNS("*", "cubicBezTo").getLength() > 0)
        ellipse = sp;
      else if ("0080ff".equalsIgnoreCase(Workbook.child((Element) sp.getElementsByTagNameNS("*", "spPr").item(0), "srgbClr", "val")))
        triangle = sp;
    }
    assertNotNull(ellipse, drawing);
    assertNotNull(triangle, drawing);
    // The two texts inside the ellipse must end up in its text body, the upper line first.
    final String body = ellipse.getElementsByTagNameNS("*", "txBody").item(0).getTextContent();
    assertTrue(body.contains("first line") && body.contains("second line"), body);
    assertTrue(body.indexOf("first line") < body.indexOf("second line"), body);
    // a 10 pt run, in hundredths of a point
    assertEquals("1000", Workbook.child((Element) ellipse.getElementsByTagNameNS("*", "r").item(0), "rPr", "sz"));
  }
}
