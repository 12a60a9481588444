package melvavio;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import melvavio.PdfTables.ImageShape;
import melvavio.PdfTables.PathShape;
import melvavio.PdfTables.TextChar;

/**
 * Reads one page of a PDF into a PageLayout: its size, its glyphs, its painted paths, its images
 * and its shaded fills, in the page's frame with the origin at the top-left corner and y growing
 * downwards.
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
    // Only a quarter turn (90 or 270) swaps the sides of the frame; a half turn keeps them.
    page.rotated = pdPage.getRotation() % 180 != 0;
    // Set before both passes: TextReader adds its chars to page, and ShapeReader's constructor
    // reads page's size and rotation.
    this.page = page;

    final TextReader reader = new TextReader();
    // PDFTextStripper counts pages from 1, pageNo from 0.
    reader.setStartPage(pageNo + 1);
    reader.setEndPage(pageNo + 1);
    // Both passes count from zero over the same content stream, so a glyph and a shape painted
    // after it compare by order as they were drawn.
    order = 0;
    reader.getText(document);

    // Reset again, or the shapes would be numbered after the text pass's last operator.
    order = 0;
    new ShapeReader(pdPage).processPage(pdPage);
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

  /**
   * Bold by the descriptor's ForceBold flag or a weight of at least 700, or else by "bold"
   * anywhere in the name, in any case; a font with neither descriptor nor name is not bold.
   */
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
      // The stripper handles no colour operators by itself; without these the non-stroking colour
      // read for each glyph would never change from its initial value.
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
      // Counts every operator, handled or not, as ShapeReader does, so both passes give the same
      // operator the same number.
      ++order;
      super.processOperator(operator, operands);
    }

    @Override
    protected void processTextPosition(final TextPosition text)
    {
      final TextChar ch = new TextChar();
      ch.text = text.getUnicode();
      // TextPosition's x and y are already in the page's turned frame with y downwards;
      // ShapeReader's toPage builds the same frame for shapes.
      ch.x = Math.round(text.getX());
      ch.y = Math.round(text.getY());
      ch.baseline = ch.y;
      ch.width = Math.round(text.getWidth());
      // the font size, as TextLine and the row heights read a char's full height
      ch.height = Math.round(text.getFontSizeInPt());
      ch.font = FontMapper.getFont(text.getFont(), text.getFontSizeInPt());
      ch.position = text;
      ch.color = toArgb(getGraphicsState().getNonStrokingColor());
      // Text both filled and stroked (render mode 2) reads heavier, so it is marked bold as well.
      if( isBold(text.getFont())
       || getGraphicsState().getTextState().getRenderingMode() == RenderingMode.FILL_STROKE )
        ch.markBold();
      ch.order = order;
      page.chars.add(ch);
    }
  }

  /**
   * Turns every painted path of the page into PathShapes: stroked ones into
   * page.strokedShapes, one per subpath, filled ones into page.filledShapes. Images and shaded fills
   * go to page.images.
   */
  private final class ShapeReader extends PDFGraphicsStreamEngine
  {
    /** The page's size in the frame it is shown in, turned by its rotation as the text is. */
    private final int width, height;
    /** From PDF space to the page's frame, turned by the page's rotation as TextPosition is. */
    private final AffineTransform toPage;
    /** The current path without its rectangles, in PDF space. */
    private GeneralPath path = new GeneralPath();
    /** Each rectangle appended with re, in PDF space. */
    private final List<GeneralPath> rects = new ArrayList<GeneralPath>();
    /** The winding rule of a clip (W) that the path's end applies, -1 for none. */
    private int clipRule = -1;

    ShapeReader(final PDPage pdPage)
    {
      super(pdPage);
      final PDRectangle box = pdPage.getCropBox();
      // pageWidth and pageHeight are the unturned crop box; a quarter-turned page shows them
      // swapped.
      width = page.rotated ? page.pageHeight : page.pageWidth;
      height = page.rotated ? page.pageWidth : page.pageHeight;
      // Any rotation but 90, 180 or 270 falls to the unturned case.
      switch (pdPage.getRotation()) {
      case 90:
        // x' = y - lly, y' = x - llx, so the PDF's lower-left corner becomes the top-left. For a
        // 612 by 792 box at the origin, (100, 500) lands at (500, 100) in a frame 792 wide and 612
        // high.
        toPage = new AffineTransform(0, 1, 1, 0, -box.getLowerLeftY(), -box.getLowerLeftX());
        break;
      case 180:
        toPage = new AffineTransform(-1, 0, 0, 1, box.getUpperRightX(), -box.getLowerLeftY());
        break;
      case 270:
        toPage = new AffineTransform(0, -1, -1, 0, box.getUpperRightY(), box.getUpperRightX());
        break;
      default:
        // x' = x - llx, y' = ury - y. For a box 792 high at the origin, (72, 700) lands at (72,
        // 92).
        toPage = new AffineTransform(1, 0, 0, -1, -box.getLowerLeftX(), box.getUpperRightY());
      }
    }

    @Override
    protected void processOperator(final Operator operator, final List<COSBase> operands) throws IOException
    {
      // The same count as TextReader's, so shapes and glyphs share one order.
      ++order;
      super.processOperator(operator, operands);
    }

    /**
     * A Type 3 glyph is text; its procedure paints no shape of the page.
     */
    @Override
    protected void showType3Glyph(final Matrix textRenderingMatrix, final PDType3Font font, final int code, final Vector displacement)
    {
    }

    @Override
    public void appendRectangle(final Point2D p0, final Point2D p1, final Point2D p2, final Point2D p3)
    {
      // A rectangle from re is kept apart from the path, so it becomes a shape of its own with
      // just its bounds, whether stroked or filled.
      final GeneralPath rect = new GeneralPath();
      rect.moveTo(p0.getX(), p0.getY());
      rect.lineTo(p1.getX(), p1.getY());
      rect.lineTo(p2.getX(), p2.getY());
      rect.lineTo(p3.getX(), p3.getY());
      rect.closePath();
      rects.add(rect);
    }

    @Override
    public void moveTo(final float x, final float y)
    {
      path.moveTo(x, y);
    }

    @Override
    public void lineTo(final float x, final float y)
    {
      path.lineTo(x, y);
    }

    @Override
    public void curveTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3)
    {
      path.curveTo(x1, y1, x2, y2, x3, y3);
    }

    @Override
    public Point2D getCurrentPoint()
    {
      return path.getCurrentPoint();
    }

    @Override
    public void closePath()
    {
      path.closePath();
    }

    @Override
    public void endPath()
    {
      // W only marks a clip. It takes effect as the path ends, after any paint of that path, so
      // that paint is not clipped by it. This must run before the path is cleared below.
      if( clipRule != -1 ) {
        final GeneralPath clip = wholePath();
        clip.setWindingRule(clipRule);
        getGraphicsState().intersectClippingPath(clip);
        clipRule = -1;
      }
      path = new GeneralPath();
      rects.clear();
    }

    @Override
    public void clip(final int windingRule)
    {
      clipRule = windingRule;
    }

    /** The current path with its rectangles, in PDF space. */
    private GeneralPath wholePath()
    {
      // A copy, so setting the clip's winding rule leaves path unchanged.
      final GeneralPath whole = new GeneralPath(path);
      // Appending with connect false keeps each rectangle a subpath of its own.
      for (final GeneralPath rect : rects)
        whole.append(rect, false);
      return whole;
    }

    @Override
    public void strokePath() throws IOException
    {
      // paint reads path and rects, so endPath, which clears them, must come after.
      paint(false);
      endPath();
    }

    @Override
    public void fillPath(final int windingRule) throws IOException
    {
      paint(true);
      endPath();
    }

    @Override
    public void fillAndStrokePath(final int windingRule) throws IOException
    {
      // Fill first, then stroke, as the operator paints. Both see the same path, which is cleared
      // once at the end.
      paint(true);
      paint(false);
      endPath();
    }

    @Override
    public void shadingFill(final COSName shadingName) throws IOException
    {
      final PDGraphicsState state = getGraphicsState();
      // sh fills the whole current clip. The shading's space is the user space of the current
      // transformation.
      addShading(state.getCurrentClippingPath().createTransformedArea(toPage), getResources().getShading(shadingName), state.getCurrentTransformationMatrix());
    }

    @Override
    public void drawImage(final PDImage pdImage) throws IOException
    {
      final AffineTransform at = getGraphicsState().getCurrentTransformationMatrix().createAffineTransform();
      // toPage is applied after the CTM: the unit square goes to PDF space, then to the page's
      // frame.
      at.preConcatenate(toPage);
      // Drawn at (100, 600) as 50 by 40 on a page 792 high, the bounds are x 100, y 152, 50 by 40.
      final Rectangle bounds = at.createTransformedShape(new Rectangle(0, 0, 1, 1)).getBounds();
      // Any suffix but jpg, a null one too, is written as png.
      final String suffix = "jpg".equals(pdImage.getSuffix()) ? "jpg" : "png";
      page.images.add(new ImageShape(pdImage.getImage(), suffix, bounds.x, bounds.y, bounds.width, bounds.height, order, null, 0, false, false, order));
    }

    /**
     * Paints the shading over the area, given in the page's frame, into a picture of its bounds.
     * toPdf takes the shading's space to PDF space.
     */
    private void addShading(final Area area, final PDShading shading, final Matrix toPdf) throws IOException
    {
      // Clipped to the frame, so a clip as large as the page or larger gives at most a page-sized
      // picture. Nothing is added when the area is empty or the shading is not in the resources.
      area.intersect(new Area(new Rectangle(0, 0, width, height)));
      final Rectangle bounds = area.getBounds();
      if( shading == null || bounds.isEmpty() )
        return;
      // The paint maps the shading's space through PDF space into the page's frame, where area
      // lies.
      final BufferedImage image = ShapeRenderer.renderShape(area, bounds, shading.toPaint(toPdf.multiply(new Matrix(toPage))), width, height);
      page.images.add(new ImageShape(image, "png", bounds.x, bounds.y, bounds.width, bounds.height, order, null, 0, false, false, order));
    }

    private void paint(final boolean fill) throws IOException
    {
      final PDGraphicsState state = getGraphicsState();
      // A fill with a shading pattern becomes a picture of the shading within both the path and
      // the clip, not a shape. Other patterns fall through and are filled as a colour.
      if( fill && state.getNonStrokingColorSpace() instanceof PDPattern ) {
        final PDAbstractPattern pattern = ((PDPattern) state.getNonStrokingColorSpace()).getPattern(state.getNonStrokingColor());
        if( pattern instanceof PDShadingPattern ) {
          final Area area = new Area(wholePath().createTransformedShape(toPage));
          area.intersect(state.getCurrentClippingPath().createTransformedArea(toPage));
          // A pattern's matrix maps to the page's default space, not to the current
          // transformation, hence the initial matrix.
          addShading(area, ((PDShadingPattern) pattern).getShading(), pattern.getMatrix().multiply(getInitialMatrix()));
          return;
        }
      }
      // Each rectangle is a box shape without a path.
      for (final GeneralPath rect : rects)
        addShape(rect.createTransformedShape(toPage).getBounds2D(), null, fill);
      // getCurrentPoint is null when the path holds no segment, as when it held only rectangles.
      if( path.getCurrentPoint() != null )
        for (final GeneralPath part : fill ? List.of(path) : subpaths())
          addShape(part.createTransformedShape(toPage).getBounds2D(), new GeneralPath(part), fill);
    }

    /**
     * The current path split at each moveTo: a stroke paints each subpath on its own, so a grid
     * stroked as one path gives one rule per subpath.
     */
    private List<GeneralPath> subpaths()
    {
      final List<GeneralPath> parts = new ArrayList<GeneralPath>();
      final float[] c = new float[6];
      GeneralPath part = null;
      for (final PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
        switch (it.currentSegment(c)) {
        case PathIterator.SEG_MOVETO:
          // A GeneralPath always begins with a moveTo, so part is set before any other segment.
          parts.add(part = new GeneralPath());
          part.moveTo(c[0], c[1]);
          break;
        case PathIterator.SEG_LINETO:
          part.lineTo(c[0], c[1]);
          break;
        case PathIterator.SEG_CUBICTO:
          part.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
          break;
        // Only SEG_CLOSE reaches here, since the path is built from lines and cubics alone.
        default:
          part.closePath();
        }
      }
      return parts;
    }

    /**
     * A stroked shape's bounds take in its line width, at least 1, so a rule is never empty.
     */
    private void addShape(final Rectangle2D bounds, final GeneralPath shapePath, final boolean fill)
    {
      final PDGraphicsState state = getGraphicsState();
      final PathShape shape = new PathShape();
      // Half the line width on each side, at least half a point. A hairline at y 92 from x 72 to
      // 372 gives x 72, y 92, width 301, height 1.
      final double grow = fill ? 0 : Math.max(1, state.getLineWidth()) / 2;
      shape.x = (int) Math.round(bounds.getMinX() - grow);
      shape.y = (int) Math.round(bounds.getMinY() - grow);
      // Width and height come from the rounded edges, so shapes that touch before rounding still
      // touch after.
      shape.width = (int) Math.round(bounds.getMaxX() + grow) - shape.x;
      shape.height = (int) Math.round(bounds.getMaxY() + grow) - shape.y;
      shape.order = order;
      shape.sortKey = order;
      shape.filled = fill;
      if( fill ) {
        shape.fillColor = toArgb(state.getNonStrokingColor());
        shape.fillAlpha = (float) state.getNonStrokeAlphaConstant();
        page.filledShapes.add(shape);
      }
      else {
        // -1: no fill, as PageLayout reads fillColor
        shape.fillColor = -1;
        shape.strokeColor = toArgb(state.getStrokingColor());
        shape.lineColor = shape.strokeColor;
        shape.strokeWidth = state.getLineWidth();
        // An empty dash array means a solid line.
        shape.dashed = state.getLineDashPattern().getDashArray().length > 0;
        page.strokedShapes.add(shape);
      }
      // Rectangles come without a path and keep only their bounds.
      if( shapePath != null ) {
        // PathConverter takes the path with y upwards from the page's lower-left corner
        shapePath.transform(toPage);
        PathConverter.flipPathY(shapePath, height);
        shape.pathXml = PathConverter.toDrawingPath(shapePath, shape.width, shape.height, shape.x, shape.y, height, fill);
        // Flipped back so that shape.path stays in the page's frame with y downwards.
        PathConverter.flipPathY(shapePath, height);
        shape.path = shapePath;
        shape.numCoords = PathConverter.getNumCoords(shapePath);
      }
    }
  }
}
