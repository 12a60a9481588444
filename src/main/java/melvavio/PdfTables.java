/*
 * Defines the mutable records that hold what is pulled from a PDF page: characters with their font
 * and PDFBox text position, text lines built from those characters, vector path shapes, images,
 * and tables made of rows and cells. Most of them extend Region, so each carries Rectangle bounds
 * in integer page units. The static comparators sort lists of these records by their bounds or by
 * their order and key fields. TextLine derives its own bounds from its characters, which sortChars
 * must first put in reading order. TextChar.matches compares character styles through the
 * description that FontInfo.configure builds, and fixed docx4j justification values are created
 * once when the class loads.
 */
package melvavio;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.pdfbox.text.TextPosition;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;

public final class PdfTables
{

  /**
   * Single Jc instances, one per justification value, built and given their values once in the
   * static block below.
   */
  private static Jc centerJc;
  private static Jc leftJc;
  private static Jc rightJc;
  private static Jc distributeJc;
  private static Jc bothJc;
  static
  {
    centerJc = new Jc();
    leftJc = new Jc();
    rightJc = new Jc();
    distributeJc = new Jc();
    bothJc = new Jc();
    
    centerJc.setVal(JcEnumeration.CENTER);
    leftJc.setVal(JcEnumeration.LEFT);
    rightJc.setVal(JcEnumeration.RIGHT);
    distributeJc.setVal(JcEnumeration.DISTRIBUTE);
    bothJc.setVal(JcEnumeration.BOTH);
  }

  /**
   * Ascending by y. Explicit comparisons instead of r1.y - r2.y avoid int overflow for far-apart
   * values, and equal tops return 0, so a stable sort such as Collections.sort keeps their input
   * order.
   */
  public static final Comparator<Rectangle> topOrder = new Comparator<Rectangle>() {
    @Override
    public int compare(final Rectangle r1, final Rectangle r2) {
      if( r1.y> r2.y )
        return 1;
      else if( r1.y< r2.y )
        return -1;
      else
        return 0;
    }
  };

  /**
   * Same scheme as topOrder, applied to x.
   */
  public static final Comparator<Rectangle> leftOrder = new Comparator<Rectangle>() {
    @Override
    public int compare(final Rectangle r1, final Rectangle r2) {
      if( r1.x> r2.x )
        return 1;
      else if( r1.x< r2.x )
        return -1;
      else
        return 0;
    }
  };

  // treats all regions as equal
  public static final Comparator<Region> keepOrder = new Comparator<Region>() {
    // Because every pair compares equal, a stable sort with this comparator leaves the list
    // exactly as it was.
    @Override
    public int compare(final Region r1, final Region r2) {
      return 0;
    }
  };
  
  /**
   * Page content
   */
  public static final class PageContent {
    /**
     * Groups one page's extracted content; only textLines is public, and the other lists are
     * reached from within this package.
     */
    List<Table> tables;
    List<PathShape> graphics;
    List<PathShape> textShapes;
    public List<TextLine> textLines;
  }

  /**
   * Path shape
   */
  public static final class PathShape extends Region {
    /**
     * Ascending by sortKey, with ties kept in input order under a stable sort.
     */
    public final static Comparator<PathShape> sortKeyOrder = new Comparator<PathShape>() {
      @Override
      public int compare(final PathShape h1, final PathShape h2) {
        if( h1.sortKey> h2.sortKey )
          return 1;
        else if( h1.sortKey< h2.sortKey )
          return -1;
        else
          return 0;
      }
    };
        
    /**
     * Orders by x, then y, then width, all ascending; for example (x=10,y=7) comes after
     * (x=10,y=5), and a shape at x=9 precedes both whatever its y.
     */
    public final static Comparator<PathShape> leftTopOrder = new Comparator<PathShape>() {
      @Override
      public int compare(final PathShape h1, final PathShape h2) {
        if( h1.x> h2.x )
          return 1;
        else if( h1.x< h2.x )
          return -1;
        else if( h1.y> h2.y )
          return 1;
        else if( h1.y< h2.y )
          return -1;
        else if( h1.width> h2.width)
          return 1;
        else if( h1.width< h2.width )
          return -1;
        else
          return 0;
      }
    };
    /**
     * Row-major counterpart of leftTopOrder: y first, then x, then width.
     */
    public final static Comparator<PathShape> topLeftOrder = new Comparator<PathShape>() {
      @Override
      public int compare(final PathShape h1, final PathShape h2) {
        if( h1.y> h2.y )
          return 1;
        else if( h1.y< h2.y )
          return -1;
        else if( h1.x> h2.x )
          return 1;
        else if( h1.x< h2.x )
          return -1;
        else if( h1.width> h2.width )
          return 1;
        else if( h1.width< h2.width )
          return -1;
        else
          return 0;
      }
    };

    public PathShape() {
    }

    /**
     * Sets only the bounds; every other field keeps its declared default.
     */
    public PathShape(final int x0, final int y0, final int w0, final int h0, boolean fake) {
      x = x0;
      y = y0;
      height = h0;
      width = w0;
    }

    public GeneralPath path= null;
    public boolean closed= false;
    
    List<TextLine> lines;
    public List<TextChar> chars;
    public int sortKey;
    
    int column;
    public int originalX;
    String pathXml = null;
    public int originalY = -1;
    public Paint paint;
    float strokeWidth;
    public int order;
    public int numCoords = -1;
    /**
     * strokeColor, fillColor and lineColor all start at Integer.MIN_VALUE and keep that value
     * until some code assigns them.
     */
    int strokeColor = Integer.MIN_VALUE;
    public boolean outlined;
    public boolean stroked;
    public boolean dashed;
    public boolean filled;
    public boolean verticalText;
    public boolean visible;
    public float fillAlpha;

    public int fillColor = Integer.MIN_VALUE;
    public int lineColor = Integer.MIN_VALUE;
    
    /**
     * Prints the bounds only, for example [x=10,y=20,width=30,height=5].
     */
    @Override
    public String toString() {
      return new StringBuilder().append("[x=").append(x).append(",y=")
          .append(y).append(",width=").append(width).append(",height=")
          .append(height).append("]").toString();
    }
  }

  /**
   * Table
   */
  public static final class Table extends Region {
    
    int startRow;
    int endRow;
    TableRow[] rows;
    int[] rowHeights;
    int[] colWidths;
    public int color = Integer.MIN_VALUE;
    /**
     * Starts at Integer.MAX_VALUE, so the first order value taken as a minimum against it replaces
     * it.
     */
    public int minOrder = Integer.MAX_VALUE;;

    public List<PathShape> underlines;
    public boolean rejected;

    /**
     * Convert table to string representation
     * 
     * @return string form of table data
     */
    @Override
    public String toString() {
      // Requires rows and each row's cells array to be non-null; null cells and cells without
      // lines are skipped, and each remaining line is written followed by a newline.
      final StringBuilder s = new StringBuilder("[table]:\n");
      boolean truncated = false;

      for (final TableRow row : rows) {
        for (final TableCell cell : row.cells) {
          if( cell == null )
            continue;
          if (cell != null
           && cell.lines != null) {
            if( cell.lines.size() != 0 )
            {
              for (final TextLine line : cell.lines) {
                // The length check runs before each append, so the output can pass 50 characters
                // by up to one line before it is cut.
                if (s.length() > 50) {
                  // The header alone is 9 characters, so the last character here is always the
                  // newline written after the previous line, and it is swapped for the ellipsis;
                  // the flag then also breaks out of the cell and row loops.
                  s.delete(s.length() - 1, s.length()).append("........");
                  truncated = true;
                  break;
                }
                s.append(line).append("\n");
              }
            }
          }
          if (truncated)
            break;
        }
        if (truncated)
          break;
      }

      return s.toString();
    }
  }

  /**
   * Table row
   */
  public static final class TableRow {
    /**
     * Vertical band of the row; cells may hold null entries, which Table.toString skips.
     */
    int top;
    int height;
    TableCell[] cells;

    /**
     * Constructor
     */
    public TableRow() {
    }

    public TableRow(int y0, int h0) {
      top = y0;
      height = h0;
    }

  }

  /**
   * Table cell
   */
  public static final class TableCell extends Region {
    
    List<TextLine> lines;
    public List<TextChar> chars;
    /**
     * The int fields default to -1 and the merge and alignment strings to null; each constructor
     * fills only the bounds it is given.
     */
    public int background= -1;
    public int extraColumns = -1;
    public String vMerge= null;
    public String hAlign= null;
    public String vAlign= null;
    public int tableColor = -1;

    public TableCell() {
    }

    public TableCell(int x0) {
      x = x0;
    }

    public TableCell(int x0, int y0, int h0) {
      x = x0;
      y = y0;
      height = h0;
    }
  }

  /**
   * Text char
   */
  public final static class TextChar extends Region {
    /**
     * Ascending by baseline, with equal baselines kept in input order under a stable sort.
     */
    public final static Comparator<TextChar> baselineOrder= new Comparator<TextChar>() {
      public int compare(final TextChar a1, final TextChar a2) {
        if( a1.baseline> a2.baseline )
          return 1;
        else if( a1.baseline< a2.baseline )
          return -1;
        else
          return 0;
      }
    };
    /**
     * Left to right by x; chars at the same x fall back to their order field, so overlapping
     * glyphs get a fixed sequence.
     */
    public final static Comparator<TextChar> readingOrder= new Comparator<TextChar>() {
      public int compare(final TextChar a1, final TextChar a2) {
        if( a1.x> a2.x )
          return 1;
        else if( a1.x< a2.x )
          return -1;
        else if( a1.order> a2.order )
          return 1;
        else if( a1.order< a2.order )
          return -1;
        else
          return 0;
      }
    };

    public int underlineColor= -1;
    /**
     * gap keeps -1 unless WordSpacer stores a negative overlap distance there.
     */
    public float gap= -1;
    public int group= -1;
    public int flags;
    public String text;
    public FontInfo font;
    public TextPosition position;
    public int baseline;
    public int color;
    public boolean filler;
    public float tracking;
    public int order;
    public int spanIndex;
    public int rank;
    public int sequence;

    public TextChar() {
    }

    /**
     * Only text, bounds and color are stored; font stays null, so it must be set before matches or
     * the TextLine bound methods are used.
     */
    public TextChar(String ch, int code, int x0, int y0,
      int w0, int h0, int clr0) {
      text= ch;
      x= x0;
      y= y0;
      width= w0;
      height= h0;
      color= clr0;
    }

    /**
     * Compares style, not content: text only has to be null on both sides or on neither. A null
     * font on either side gives false, even when both are null. For example, the same font
     * description and flags with different colors gives false.
     */
    public boolean matches(final TextChar ch) {
      if( (text== null && ch.text!= null)
       || (text!= null && ch.text== null) )
        return false;
      if( underlineColor!= ch.underlineColor )
        return false;
      // Exact float comparison, so gaps match only when both are the default -1 or hold the
      // identical value.
      if( gap!= ch.gap )
        return false;
      if( group!= ch.group )
        return false;
      if( flags!= ch.flags )
        return false;
      if( font== null|| ch.font== null
       || font.description.equals(ch.font.description)== false )
        return false;
      if( color!= ch.color )
        return false;

      return true;
    }
    
    public void markBold()
    {
     // Sets the bit with value 4 and leaves the other bits alone; because matches compares flags
     // whole, a marked char no longer matches an otherwise identical unmarked one.
     flags|= 4;
    }

    @Override
    public String toString() {
      return new StringBuilder().append("x=").append(x)
        .append(" y=").append(y).append(" w=")
          .append(width).append(" h=").append(height)
            .append(" ch=").append(text).toString();
    }
  }

  /**
   * Text line
   */
  public static final class TextLine extends Region {
    /**
     * Orders by y, then by x among equal y: a larger y returns 1, an equal y with a larger x
     * returns 1, identical (x, y) returns 0, and every other case returns -1.
     */
    public static final Comparator<TextLine> topThenLeft= new Comparator<TextLine>() {
      @Override
      public int compare(final TextLine a1, final TextLine a2) {
        if( a1.y> a2.y )
          return 1;
        else if( a1.y>= a2.y && a1.x> a2.x )
          return 1;
        else if( a1.y== a2.y && a1.x== a2.x )
          return 0;
        else
          return -1;
      }
    };

    static {
      new Comparator<TextLine>() {
        public int compare(final TextLine a1, final TextLine a2) {
          if( a1.x> a2.x )
            return 1;
          else 
            return -1;
        }
      };

      new Comparator<TextLine>() {
        public int compare(final TextLine a1, final TextLine a2) {
          if( a1.y> a2.y )
            return 1;
          else 
            return -1;
        }
      };
    }

    public List<Integer> underlines;
    public TableCell cell;

    /**
     * Starts as an empty list, so the methods below need only a size check.
     */
    public List<TextChar> chars= new ArrayList<TextChar>();
    /**
     * Largest font size in half points found by the latest bound update; each update resets it to
     * Integer.MIN_VALUE, and it stays there if no char contributes.
     */
    private int maxFontSize;

    /**
     * Puts chars in TextChar.readingOrder; run this before updateBoundsByHeight, which takes the
     * first and last chars as the horizontal extent.
     */
    public void sortChars()
    {
      if( chars.size()<= 0 )
        return;
      
      Collections.sort(chars, TextChar.readingOrder);
    }

    /**
     * Expects chars already in reading order: the first and last char give the horizontal extent.
     * Char y is treated as the bottom edge. For example, ch1.y=100 with tallest char 12 gives
     * y=88, height=12. If every char is a space, the first char's height is used.
     */
    public void updateBoundsByHeight()
    {
      if( chars.size()<= 0 )
        return;
      
      int maxH= Integer.MIN_VALUE;
      maxFontSize= Integer.MIN_VALUE;
      final TextChar ch1= chars.get(0);
      final TextChar ch2= chars.get(chars.size()- 1);
      x= ch1.x;
      // Width runs from the left edge of the first char to the right edge of the last; for
      // example, ch1.x=10 and a last char at x=50 with width 6 give width 46.
      width= ch2.x+ ch2.width- ch1.x;
      
      for(int i= 0, cnt= chars.size();
          i< cnt;
            ++i)
      {
        TextChar ch= chars.get(i);
        // spaces do not count towards the line height
        if(ch.filler || ch.text.equals(" "))
          continue;
        
        if( maxH< ch.height )
          maxH= ch.height;
        // Needs non-null text and font on every non-filler char; like the height, maxFontSize
        // ignores spaces.
        if( ch.font.halfPoints> maxFontSize )
          maxFontSize= ch.font.halfPoints;
      }
 
      height= maxH== Integer.MIN_VALUE ? ch1.height : maxH;
      y= ch1.y- height;
    }

    /**
     * Vertical counterpart of updateBoundsByHeight for stacked chars. The top of the first char
     * (its y minus its height) and the last char's y set the height, and the widest char, spaces
     * included, sets the width. For example, ch1.y=100 and ch1.height=10 with a last char at y=160
     * give y=90 and height=70.
     */
    public void updateBoundsByWidth()
    {
      if( chars.size()<= 0 )
        return;
      
      int maxW= Integer.MIN_VALUE;
      maxFontSize= Integer.MIN_VALUE;
      final TextChar ch1= chars.get(0);
      final TextChar ch2= chars.get(chars.size()- 1);
      x= ch1.x;
      height= ch2.y- (ch1.y- ch1.height);
      
      for(int i= 0, cnt= chars.size();
          i< cnt;
            ++i)
      {
        TextChar ch= chars.get(i);
        if( maxW< ch.width )
          maxW= ch.width;
        if( ch.font.halfPoints> maxFontSize )
          maxFontSize= ch.font.halfPoints;
      }
 
      width= maxW;
      y= ch1.y- ch1.height;
    }

    /**
     * Joins the char texts with no separator, so the only spaces and tabs are those already in the
     * chars, including prefixes added by WordSpacer.
     */
    public String toString() {
      final StringBuilder text= new StringBuilder();
      for(int i= 0, cnt= chars.size();
          i< cnt;
            ++i) {
        text.append(chars.get(i).text);
      }
      return text.toString();
    }
  }

  /**
   * Font info
   */
  public final static class FontInfo {
    public String name;
    public String description;
    public String className;
    public int halfPoints;

    /**
     * halfPoints truncates twice the size, so 10.5 gives 21 and 10.3 gives 20. description joins
     * the class name, name and size with single spaces and is what TextChar.matches compares, so
     * fonts that differ in any of the three never match.
     */
    public FontInfo configure(String className0,
      String name0, float size0) {
      className= className0;
      name= name0;
      halfPoints= (int)(size0* 2);
      description= new StringBuilder()
        .append(className0)
        .append(" ")
        .append(name0)
        .append(" ")
        .append(size0).toString();
      return this;
    }

    public String toString() {
      return description;
    }
  }



  /**
   * Image shape
   */
  public static final class ImageShape extends PdfTables.Region
  {
    BufferedImage image;
    public String suffix;

    /**
     * Stores the image and suffix as given, even a null suffix; the bounds stay 0.
     */
    public ImageShape(
     BufferedImage img,
       int shapeId, String suf0, 
         int zIndex0)
    {
      image= img;
      suffix = suf0;
    }

    /**
     * Sets the image and bounds; a null suffix becomes png.
     */
    public ImageShape(
      BufferedImage img, 
       String suf0, 
        int x0,
         int y0,
          int w0,
           int h0,
            int zIndex0, 
             String clipXml, 
              int rotation,
               boolean flipH,
                boolean flipV, int drawOrder)
    {
      image= img;
      x = x0;
      y = y0;
      width = w0;
      height = h0;
      suffix = suf0 == null ? "png" : suf0;
    }
  }

  /**
   * Adds oldY and oldX to Rectangle; every comparator above reads only the inherited Rectangle
   * fields.
   */
  public static class Region extends java.awt.Rectangle
  {
    public int oldY;
    public int oldX;
  }
}
//end PdfTables
