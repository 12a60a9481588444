package melvavio;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import melvavio.PdfTables.TextChar;

/**
 * Reads one page of a PDF into a PageLayout: its size and its glyphs, in the page's frame with
 * the origin at the top-left corner and y growing downwards.
 */
public final class PdfPageLoader
{
  private PDDocument document;
  private PageLayout page;
  /**
   * Place in the page's drawing order: counts the content-stream operators, so every pass over
   * the same page numbers them alike.
   */
  private int order;

  public PdfPageLoader(final PDDocument document, final XlsDocument xls)
  {
    this.document = document;
  }

  public void loadPage(final int pageNo, final PageLayout page) throws IOException
  {
    final PDPage pdPage = document.getPage(pageNo);
    final PDRectangle box = pdPage.getCropBox();
    page.setPageSize(Math.round(box.getWidth()), Math.round(box.getHeight()));
    page.flag = pdPage.getRotation() % 180 != 0;
    this.page = page;

    final TextReader reader = new TextReader();
    reader.setStartPage(pageNo + 1);
    reader.setEndPage(pageNo + 1);
    order = 0;
    reader.getText(document);
  }

  public void close()
  {
    document = null;
    page = null;
  }

  /**
   * Colours as java.awt.Color.getRGB() gives them; a colour without an RGB form (a pattern) is
   * taken as black.
   */
  private static int toArgb(final PDColor color)
  {
    try {
      return 0xFF000000 | color.toRGB();
    }
    catch (Exception ex) {
      return 0xFF000000;
    }
  }

  private static boolean isBold(final PDFont font)
  {
    final PDFontDescriptor fd = font.getFontDescriptor();
    if( fd != null && (fd.isForceBold() || fd.getFontWeight() >= 700) )
      return true;
    return font.getName() != null && font.getName().toLowerCase().contains("bold");
  }

  /**
   * Hands every glyph of the page over as a TextChar, in drawing order.
   */
  private final class TextReader extends PDFTextStripper
  {
    TextReader() throws IOException
    {
      addOperator(new SetNonStrokingColorSpace());
      addOperator(new SetNonStrokingColor());
      addOperator(new SetNonStrokingColorN());
      addOperator(new SetNonStrokingDeviceGrayColor());
      addOperator(new SetNonStrokingDeviceRGBColor());
      addOperator(new SetNonStrokingDeviceCMYKColor());
    }

    @Override
    protected void processOperator(final Operator operator, final List<COSBase> operands) throws IOException
    {
      ++order;
      super.processOperator(operator, operands);
    }

    @Override
    protected void processTextPosition(final TextPosition text)
    {
      final TextChar ch = new TextChar();
      ch.text = text.getUnicode();
      ch.x = Math.round(text.getX());
      ch.y = Math.round(text.getY());
      ch.baseline = ch.y;
      ch.width = Math.round(text.getWidth());
      ch.height = Math.round(text.getHeight());
      ch.font = FontMapper.getFont(text.getFont(), text.getFontSizeInPt());
      ch.position = text;
      ch.color = toArgb(getGraphicsState().getNonStrokingColor());
      if( isBold(text.getFont())
       || getGraphicsState().getTextState().getRenderingMode() == RenderingMode.FILL_STROKE )
        ch.markFlagged();
      ch.order = order;
      page.rulings.add(ch);
    }
  }
}
