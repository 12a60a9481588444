/*
 * Builds one-page PDFs in memory with Workbook.pdf, converts each with Workbook.convert and checks
 * the pictures in the resulting workbook. One test draws a single image twice and requires one
 * shared media part, with both anchors at the drawn size and distance. The other paints an axial
 * shading twice, once with sh inside a clip and once as a pattern fill, and requires each to
 * become one picture running from red to blue. The at helper turns an anchor marker back into
 * points on the sheet, so positions can be compared with the PDF coordinates.
 */
package melvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ImageConversionTest
{
  /**
   * JUnit gives each test its own fresh directory, which every conversion in that test receives.
   */
  @TempDir
  Path dir;

  private Workbook convert(final PDDocument doc) throws Exception
  {
    return Workbook.convert(doc, dir);
  }

  /**
   * Names of the workbook's parts under xl/media/, in wb.parts' iteration order. The tests count
   * these to see whether pictures share a part.
   */
  private static List<String> media(final Workbook wb)
  {
    final List<String> list = new ArrayList<String>();
    for (final String name : wb.parts.keySet())
      if (name.startsWith("xl/media/"))
        list.add(name);
    return list;
  }

  /** A marker's place on the sheet in points, from the columns' widths and the rows' heights. */
  private static double[] at(final Workbook wb, final Element marker) throws Exception
  {
    final int col = Integer.parseInt(text(marker, "col"));
    final int row = Integer.parseInt(text(marker, "row"));
    // Offsets are in EMUs, 12700 to a point. Example: colOff 127000 gives 10 points, before the
    // widths of the columns to the left are added.
    double x = Long.parseLong(text(marker, "colOff")) / 12700.0;
    double y = Long.parseLong(text(marker, "rowOff")) / 12700.0;
    final List<Element> cols = wb.elements("xl/worksheets/sheet1.xml", "col");
    // Each column before col adds its width attribute times 5.9, and each row before row adds its
    // ht in points. This takes the sheet's col and row elements as one per index, counting from
    // the first.
    for (int i = 0; i < col; i++)
      x += Double.parseDouble(cols.get(i).getAttribute("width")) * 5.9;
    final List<Element> rows = wb.elements("xl/worksheets/sheet1.xml", "row");
    for (int i = 0; i < row; i++)
      y += Double.parseDouble(rows.get(i).getAttribute("ht"));
    return new double[] { x, y };
  }

  private static String text(final Element e, final String localName)
  {
    // Returns the first descendant with that local name in any namespace. If there is none,
    // item(0) is null and the call throws.
    return e.getElementsByTagNameNS("*", localName).item(0).getTextContent();
  }

  @Test
  void oneImageDrawnTwiceSharesItsPart() throws Exception
  {
    // An 8 by 6 RGB picture with one red pixel becomes a single image XObject, and both drawImage
    // calls use it.
    final BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
    img.setRGB(1, 1, 0xFF0000);
    final Workbook wb = convert(Workbook.pdf((doc, cs) -> {
      final PDImageXObject x = LosslessFactory.createFromImage(doc, img);
      cs.drawImage(x, 100, 600, 50, 40);
      cs.drawImage(x, 300, 400, 50, 40);
    }));
    final List<Element> anchors = wb.elements("xl/drawings/drawing1.xml", "twoCellAnchor");
    // Two pictures must appear, yet only one media part.
    assertEquals(2, wb.elements("xl/drawings/drawing1.xml", "pic").size());
    assertEquals(1, media(wb).size(), media(wb).toString());

    final double[] from1 = at(wb, (Element) anchors.get(0).getElementsByTagNameNS("*", "from").item(0));
    final double[] to1 = at(wb, (Element) anchors.get(0).getElementsByTagNameNS("*", "to").item(0));
    final double[] from2 = at(wb, (Element) anchors.get(1).getElementsByTagNameNS("*", "from").item(0));
    final double[] to2 = at(wb, (Element) anchors.get(1).getElementsByTagNameNS("*", "to").item(0));
    // as drawn: 50 by 40 each, the second 200 right of and 200 below the first
    final double[] first = from1[1] < from2[1] ? from1 : from2;
    final double[] second = first == from1 ? from2 : from1;
    // Each size and distance may be off by up to 1 point either way.
    assertEquals(50, to1[0] - from1[0], 1);
    assertEquals(40, to1[1] - from1[1], 1);
    assertEquals(50, to2[0] - from2[0], 1);
    assertEquals(200, second[0] - first[0], 1);
    assertEquals(200, second[1] - first[1], 1);
  }

  @Test
  void axialShadingBecomesAPicture() throws Exception
  {
    // painted with sh, and as the colour of a fill
    for (final boolean asPattern : new boolean[] { false, true })
      assertRedToBlue(axialShading(asPattern));
  }

  /**
   * Both variants paint the same 200 by 200 square, from (100, 400) to (300, 600). They use a type
   * 2 function with N 1, running linearly from red to blue along the shading's axis and extended
   * past both ends.
   */
  private Workbook axialShading(final boolean asPattern) throws Exception
  {
    return convert(Workbook.pdf((doc, cs) -> {
      final COSDictionary fn = new COSDictionary();
      fn.setInt(COSName.FUNCTION_TYPE, 2);
      fn.setItem(COSName.DOMAIN, array(COSInteger.get(0), COSInteger.get(1)));
      fn.setItem(COSName.C0, array(COSInteger.get(1), COSInteger.get(0), COSInteger.get(0)));
      fn.setItem(COSName.C1, array(COSInteger.get(0), COSInteger.get(0), COSInteger.get(1)));
      fn.setInt(COSName.N, 1);
      final PDShadingType2 shading = new PDShadingType2(new COSDictionary());
      shading.setShadingType(2);
      shading.setColorSpace(PDDeviceRGB.INSTANCE);
      // red at the top (y 600), blue at the bottom (y 400)
      shading.setCoords(array(new COSFloat(0), new COSFloat(600), new COSFloat(0), new COSFloat(400)));
      shading.setExtend(array(COSBoolean.TRUE, COSBoolean.TRUE));
      shading.setFunction(new PDFunctionType2(fn));
      // As a pattern, the shading is wrapped in a shading pattern added to the page's resources,
      // set as the fill colour and painted by filling the square. The return skips the sh branch.
      if (asPattern) {
        final PDShadingPattern pattern = new PDShadingPattern();
        pattern.setShading(shading);
        final COSName name = doc.getPage(0).getResources().add(pattern);
        cs.setNonStrokingColor(new PDColor(name, new PDPattern(null)));
        cs.addRect(100, 400, 200, 200);
        cs.fill();
        return;
      }
      // Without a pattern, the square becomes the clip between q and Q, so sh paints only the
      // square and the clip ends after it.
      cs.saveGraphicsState();
      cs.addRect(100, 400, 200, 200);
      cs.clip();
      cs.shadingFill(shading);
      cs.restoreGraphicsState();
    }));
  }

  private static void assertRedToBlue(final Workbook wb) throws Exception
  {
    assertEquals(1, wb.elements("xl/drawings/drawing1.xml", "pic").size());
    final BufferedImage pic = ImageIO.read(new ByteArrayInputStream(wb.parts.get(media(wb).get(0))));
    // Either way, the picture must match the square: 200 by 200 within 2 pixels.
    assertEquals(200, pic.getWidth(), 2);
    assertEquals(200, pic.getHeight(), 2);
    // Samples the middle column two pixels inside the top and bottom edges. The top must be red
    // above 230 with blue under 25, and the bottom the reverse.
    final Color top = new Color(pic.getRGB(100, 2));
    final Color bottom = new Color(pic.getRGB(100, pic.getHeight() - 3));
    assertTrue(top.getRed() > 230 && top.getBlue() < 25, top.toString());
    assertTrue(bottom.getBlue() > 230 && bottom.getRed() < 25, bottom.toString());
  }

  private static COSArray array(final org.apache.pdfbox.cos.COSBase... items)
  {
    // Wraps the items in a COSArray, in the order given.
    final COSArray a = new COSArray();
    for (final org.apache.pdfbox.cos.COSBase item : items)
      a.add(item);
    return a;
  }
}
