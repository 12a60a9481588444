/*
 * Converts PDF pages, loaded with PDFBox, into a spreadsheet package built with docx4j and xlsx4j.
 * convert loads each page into a PageLayout and passes it to PageTableParser. writePage takes a
 * page's parsed content and places its regions on a worksheet grid. Grid columns and rows come
 * from the distinct x and y positions of text, images and shapes, pulled together and aligned with
 * the first table's boundaries. Text becomes styled cells, images and vector shapes become drawing
 * anchors, and table spans become merged ranges. Style entries are deduplicated through maps whose
 * values are list indexes in the shared stylesheet, and drawingPart must be reset before each new
 * worksheet is filled.
 */
package melvavio;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTPositiveFixedPercentage;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.dml.CTTextParagraphProperties;
import org.docx4j.dml.CTTextSpacing;
import org.docx4j.dml.CTTextSpacingPoint;
import org.docx4j.dml.CTTextTabStop;
import org.docx4j.dml.CTTextTabStopList;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.dml.STTextTabAlignType;
import org.docx4j.dml.TextFont;
import org.docx4j.dml.spreadsheetdrawing.CTDrawing;
import org.docx4j.dml.spreadsheetdrawing.CTMarker;
import org.docx4j.dml.spreadsheetdrawing.CTPicture;
import org.docx4j.dml.spreadsheetdrawing.CTPictureNonVisual;
import org.docx4j.dml.spreadsheetdrawing.CTShape;
import org.docx4j.dml.spreadsheetdrawing.CTShapeNonVisual;
import org.docx4j.dml.spreadsheetdrawing.CTTwoCellAnchor;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Drawing;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.SharedStrings;
import org.docx4j.openpackaging.parts.SpreadsheetML.Styles;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.relationships.Relationship;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTBooleanProperty;
import org.xlsx4j.sml.CTBorder;
import org.xlsx4j.sml.CTBorderPr;
import org.xlsx4j.sml.CTBorders;
import org.xlsx4j.sml.CTCellAlignment;
import org.xlsx4j.sml.CTCellXfs;
import org.xlsx4j.sml.CTColor;
import org.xlsx4j.sml.CTFill;
import org.xlsx4j.sml.CTFills;
import org.xlsx4j.sml.CTFont;
import org.xlsx4j.sml.CTFontName;
import org.xlsx4j.sml.CTFontSize;
import org.xlsx4j.sml.CTFonts;
import org.xlsx4j.sml.CTMergeCell;
import org.xlsx4j.sml.CTMergeCells;
import org.xlsx4j.sml.CTPatternFill;
import org.xlsx4j.sml.CTRElt;
import org.xlsx4j.sml.CTRPrElt;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTSheetFormatPr;
import org.xlsx4j.sml.CTSst;
import org.xlsx4j.sml.CTStylesheet;
import org.xlsx4j.sml.CTXf;
import org.xlsx4j.sml.CTXstringWhitespace;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Col;
import org.xlsx4j.sml.Cols;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STBorderStyle;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.STHorizontalAlignment;
import org.xlsx4j.sml.STPatternType;
import org.xlsx4j.sml.STVerticalAlignment;
import org.xlsx4j.sml.SheetData;

public class XlsDocument {
    private SpreadsheetMLPackage spreadsheetPackage;
    private CTStylesheet stylesheet;
    private Styles stylesPart;
    private Drawing drawingPart;
    private CTDrawing drawing;
    private CTSst sharedStringTable;
    /**
     * Next sheet number, used by createWorksheet in both the part name and the sheet name; it
     * starts at 1 and is never reset, so sheets are numbered across all pages.
     */
    private int sheetCount = 1;
    public int rowBase = 1;
    /**
     * Reset to -10000 before every page by convert.
     */
    public int lastEdgeY = -10000;
    /**
     * Next drawing part number; like sheetCount it runs across the whole package.
     */
    private int drawingCount = 1;
    /**
     * Reset to 0 before every page by convert, together with pageOffsetY.
     */
    public int pageOffsetX;
    public int pageOffsetY;
    public int colBase = 1;
    private org.xlsx4j.sml.ObjectFactory smlFactory = Context.getsmlObjectFactory();
    private static ObjectFactory dmlFactory = new ObjectFactory();
    /**
     * Layout of the page currently being converted, replaced with a fresh PageLayout for each
     * page.
     */
    private PageLayout currentPage;
    /**
     * Drawing object ids for pictures and shapes come from a pre-increment of this counter, so ids
     * start at 1 and keep rising across all sheets.
     */
    private int shapeIdCounter;
    /**
     * Image parts keyed first by "width:height" of the image, then by the MD5 hex of its encoded
     * bytes. The cache lives for the whole package, so an identical image on a later sheet reuses
     * the part written earlier.
     */
    private Map<String, Map<String, BinaryPartAbstractImage>> imageCache = new HashMap<String, Map<String, BinaryPartAbstractImage>>();
    /**
     * Font key to its index in the stylesheet font list. The key is either "1" for cells without
     * characters, or the font description, colour and bold bit of the cell's first character.
     */
    private Map<String, Integer> fontIds = new HashMap<String, Integer>();
    /**
     * Fill colour to its index in the stylesheet fill list. -1 is seeded to index 0 when the first
     * sheet is created.
     */
    private Map<Integer, Integer> fillIds = new HashMap<Integer, Integer>();
    /**
     * Border colour to its index in the stylesheet border list. -1 is seeded to index 0.
     */
    private Map<Integer, Integer> borderIds = new HashMap<Integer, Integer>();
    /**
     * Scratch buffer shared by buildParagraph and buildTextRun and by buildRichText and
     * buildRichRun. The caller fills it and the run builder reads it, so no other text may be
     * built between those two steps.
     */
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Cell-format key, made of border, fill and font ids plus wrap and alignment, mapped to its
     * index in cellXfs.
     */
    private Map<String, Integer> cellStyleIds = new HashMap<String, Integer>();
    /**
     * The four counters below always hold the index the next new entry of each style list will
     * get. writePage copies them into the lists' count attributes.
     */
    private int borderCount = 0;
    private int fillCount = 0;
    private int fontCount = 0;
    private int cellXfCount = 0;
    /**
     * Number of shared strings written. It doubles as the index of the next string, since each
     * written string gets its own new entry.
     */
    private long sharedStringCount = 0;

    /**
     * Converts every page with no password; endPage -1 means up to the last page.
     */
    public void convert(File srcFile, File outFile) throws Exception {
        this.convert(srcFile, outFile, 0, -1, null);
    }

    public void convert(File srcFile, File outFile, String pwd) throws Exception {
        this.convert(srcFile, outFile, 0, -1, pwd);
    }

    /**
     * Converts the single page pageNo; pages are 0-based and endPage is exclusive, so the range is
     * pageNo to pageNo + 1.
     */
    public void convert(File srcFile, File outFile, int pageNo, String pwd) throws Exception {
        this.convert(srcFile, outFile, pageNo, pageNo + 1, pwd);
    }

    /**
     * Converts pages stPage (inclusive) to endPage (exclusive) and saves the package to outFile. A
     * negative endPage, or one past the page count, is clamped to the page count. Any exception is
     * kept until the PDF has been closed in the finally block, then rethrown, so the document is
     * closed on both success and failure.
     */
    public void convert(File srcFile, File outFile, int stPage, int endPage, String pwd) throws Exception {
        PDDocument pddoc = null;
        Exception exception = null;
        try {
            // A fresh package is created on every call, but the style maps and counters are
            // instance fields and are not reset here.
            this.spreadsheetPackage = SpreadsheetMLPackage.createPackage();
            pddoc = pwd == null ? PDDocument.load(srcFile) : PDDocument.load(srcFile, pwd);
            int totalPage = pddoc.getNumberOfPages();
            if (endPage < 0) {
                endPage = totalPage;
            }
            if (endPage > totalPage) {
                endPage = totalPage;
            }
            PdfPageLoader pageLoader = new PdfPageLoader(pddoc, this);
            // Per-page state is reset before loading, so nothing from the previous page's layout
            // or offsets leaks into the next.
            for (int pageNo = stPage; pageNo < endPage; ++pageNo) {
                System.out.println("convert page:" + pageNo + "============");
                this.lastEdgeY = -10000;
                this.pageOffsetY = 0;
                this.pageOffsetX = 0;
                this.currentPage = new PageLayout();
                pageLoader.loadPage(pageNo, this.currentPage);
                PageTableParser.extractPage(this, this.currentPage);
            }
            pageLoader.close();
            // Parent directories of the output are created first, so save can write to a path that
            // does not exist yet.
            outFile.getAbsoluteFile().getParentFile().mkdirs();
            this.spreadsheetPackage.save(outFile);
        }
        catch (Exception ex) {
            exception = ex;
        }
        finally {
            try {
                pddoc.close();
            }
            catch (Exception ex) {}
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Writes one page's content to worksheets. The first table shares a sheet with every region it
     * does not give to another table. Each further table gets its own sheet, holding the regions
     * that intersect it, or only its own cells when none do. It returns without creating cells
     * when there is neither a table nor any region, although the sheet has already been created.
     */
    public final void writePage(PageLayout page, PdfTables.PageContent pageContent) throws Exception {
        // When the page is rotated, width and height are swapped before layout.
        if (page.rotated) {
            int tmp = page.pageHeight;
            page.pageHeight = page.pageWidth;
            page.pageWidth = tmp;
        }
        // drawingPart is per sheet. Clearing it makes the first image or shape on this sheet
        // create a new drawing part, instead of adding anchors to the previous sheet's drawing.
        this.drawingPart = null;
        WorksheetPart worksheet = this.createWorksheet();
        // Images, graphics, text shapes and text lines are gathered into one list, so a single
        // grid can be built from all their positions.
        List<PdfTables.Region> all = new ArrayList<PdfTables.Region>();
        all.addAll(page.images);
        if (pageContent.graphics != null && pageContent.graphics.size() > 0) {
            all.addAll(pageContent.graphics);
        }
        if (pageContent.textShapes != null && pageContent.textShapes.size() > 0) {
            all.addAll(pageContent.textShapes);
        }
        if (pageContent.textLines.size() > 0) {
            all.addAll(pageContent.textLines);
        }
        List<PdfTables.Table> tables = pageContent.tables;
        PdfTables.Table tbl = null;
        if (tables != null && tables.size() > 0) {
            tbl = tables.get(0);
        }
        if (tbl == null && all.size() == 0) {
            return;
        }
        // regions inside the additional tables go to their own worksheets
        List<List<PdfTables.Region>> allInOtherTables = new ArrayList<List<PdfTables.Region>>();
        if (tables != null && tables.size() > 1) {
            for (int ti = 1; ti < tables.size(); ++ti) {
                PdfTables.Table table = tables.get(ti);
                ArrayList<PdfTables.Region> tmps = new ArrayList<PdfTables.Region>();
                // Walks backwards so removing a region from all does not shift indexes that are
                // still to be visited. A region is claimed by the first later table that
                // intersects it, so it lands on at most one extra sheet.
                for (int ai = all.size() - 1; ai >= 0; --ai) {
                    PdfTables.Region region = all.get(ai);
                    if (!table.intersects(region)) continue;
                    tmps.add(region);
                    all.remove(region);
                }
                allInOtherTables.add(tmps);
            }
        }
        this.writeTableGrid(tbl, worksheet, all);
        if (tables != null && tables.size() > 1) {
            for (int ti = 1; ti < tables.size(); ++ti) {
                PdfTables.Table extra = tables.get(ti);
                List<PdfTables.Region> tmps = allInOtherTables.get(ti - 1);
                // Each extra table starts a new sheet with its own drawing part, for the same
                // reason drawingPart was cleared above.
                worksheet = this.createWorksheet();
                this.drawingPart = null;
                if (tmps.size() == 0) {
                    this.writePlainTable(extra, worksheet);
                    continue;
                }
                this.writeTableGrid(extra, worksheet, tmps);
            }
        }
        // Style counts are refreshed after every page, because writeCell appends entries to these
        // lists without updating their count attributes.
        CTFonts fonts = this.stylesheet.getFonts();
        CTBorders borders = this.stylesheet.getBorders();
        CTFills fills = this.stylesheet.getFills();
        CTCellXfs cellXfs = this.stylesheet.getCellXfs();
        fonts.setCount((long)this.fontCount);
        borders.setCount((long)this.borderCount);
        fills.setCount((long)this.fillCount);
        cellXfs.setCount((long)this.cellXfCount);
    }

    /**
     * Builds one worksheet from a table (which may be null) and the regions around it. First it
     * groups regions by x and by y and folds near keys together. It then makes the sorted edge
     * lists xs and ys, snaps stray regions onto them, and writes rows and cells. Images and shapes
     * are anchored to the same edges, and the table's spans are merged last.
     */
    private void writeTableGrid(PdfTables.Table tbl, WorksheetPart worksheet, List<PdfTables.Region> all) throws Exception {
        // Regions are put into PdfTables.keepOrder first, so each x and y list holds them in that
        // order and the text-joining step below sees a stable sequence.
        all.sort(PdfTables.keepOrder);
        HashMap<Integer, List<PdfTables.Region>> listX = new HashMap<Integer, List<PdfTables.Region>>();
        HashMap<Integer, List<PdfTables.Region>> listY = new HashMap<Integer, List<PdfTables.Region>>();
        for (int idx = 0; idx < all.size(); ++idx) {
            PdfTables.Region info = all.get(idx);
            if (listX.get(info.x) == null) {
                listX.put(info.x, new ArrayList<PdfTables.Region>());
            }
            List<PdfTables.Region> infos = listX.get(info.x);
            infos.add(info);
            if (listY.get(info.y) == null) {
                listY.put(info.y, new ArrayList<PdfTables.Region>());
            }
            List<PdfTables.Region> infos2 = listY.get(info.y);
            infos2.add(info);
        }
        // Folding is done before the key sets are copied, so positions a few units apart give one
        // column or row instead of several narrow ones.
        XlsDocument.mergeCloseKeys(listX, true);
        XlsDocument.mergeCloseKeys(listY, false);
        HashSet<Integer> keyX = new HashSet<Integer>();
        HashSet<Integer> keyY = new HashSet<Integer>();
        for (Integer key : listX.keySet()) {
            keyX.add(key);
        }
        for (Integer key : listY.keySet()) {
            keyY.add(key);
        }
        // Inside the table, the table's own column and row boundaries replace content positions,
        // so grid rows inside the table match table rows one to one.
        if (tbl != null) {
            XlsDocument.addGridKeys(tbl, keyX, keyY);
        }
        // The right edge of content past the table (or of all content, when there is no table)
        // closes the last column. The array is made one slot longer than the key set; toArray
        // leaves that slot free, and it is filled with maxX. When maxX is -1 there is no closing
        // edge, and the last key has no width.
        int maxX = XlsDocument.maxRightEdge(all, tbl);
        Integer[] xs = maxX == -1 ? keyX.toArray(new Integer[keyX.size()]) : keyX.toArray(new Integer[keyX.size() + 1]);
        if (maxX != -1) {
            xs[xs.length - 1] = maxX;
        }
        Arrays.sort(xs);
        // Same as for columns: the lowest bottom edge below the table closes the last row.
        int maxY = XlsDocument.maxBottomEdge(all, tbl);
        Integer[] ys = maxY == -1 ? keyY.toArray(new Integer[keyY.size()]) : keyY.toArray(new Integer[keyY.size() + 1]);
        if (maxY != -1) {
            ys[ys.length - 1] = maxY;
        }
        Arrays.sort(ys);
        XlsDocument.snapToGrid(all, xs, ys, listX, listY);
        // index of the table row for each grid row, -1 outside the table
        Integer[] tableRowIndex = new Integer[ys.length];
        // Grid rows whose top lies between the table top and the bottom of the table's last row
        // are numbered 0, 1, 2… in order; all other grid rows get -1. For example, with ys = [10,
        // 40, 70, 100, 130], a table from y 40 to 100 and three rows, the indexes are [-1, 0, 1,
        // 2, -1].
        int tmp = 0;
        if (tbl != null) {
            for (int idx = 0; idx < tableRowIndex.length; ++idx) {
                PdfTables.TableRow row = tbl.rows[tbl.rows.length - 1];
                if (tbl != null && ys[idx] >= tbl.y && ys[idx] < row.top + row.height) {
                    tableRowIndex[idx] = tmp++;
                    continue;
                }
                tableRowIndex[idx] = -1;
            }
        } else {
            for (int idx = 0; idx < tableRowIndex.length; ++idx) {
                tableRowIndex[idx] = -1;
            }
        }
        // Column widths are the gaps between neighbouring x edges, so there is one fewer column
        // than edges. For example, xs = [0, 60, 150] gives widths [60, 90].
        int[] widths = new int[xs.length - 1];
        for (int idx = 0; idx < widths.length; ++idx) {
            widths[idx] = xs[idx + 1] - xs[idx];
        }
        this.setColumnWidths(worksheet, widths);
        SheetData sheetData = worksheet.getJaxbElement().getSheetData();
        int offsetXCount = 0;
        int offsetYCount = 0;
        // offsetXCount and offsetYCount count the grid edges that lie before the table's left and
        // top. They shift table cell references to where the table starts on the sheet.
        if (tbl != null) {
            int idx;
            for (idx = 0; idx < xs.length && xs[idx] < tbl.x; ++idx) {
                ++offsetXCount;
            }
            for (idx = 0; idx < ys.length && ys[idx] < tbl.y; ++idx) {
                ++offsetYCount;
            }
        }
        // One spreadsheet row per y edge. Row numbers in references are 1-based, so grid row
        // rowIdx becomes row rowIdx + 1.
        for (int rowIdx = 0; rowIdx < ys.length; ++rowIdx) {
            List<PdfTables.Region> infos = listY.get(ys[rowIdx]);
            if (infos != null && infos.size() > 0) {
                // Sorting left to right puts text lines that start at the same x next to each
                // other, which the joining loop below depends on.
                infos.sort(PdfTables.leftOrder);
            }
            Row xlsxRow = this.smlFactory.createRow();
            sheetData.getRow().add(xlsxRow);
            xlsxRow.setR((long)(rowIdx + 1));
            xlsxRow.getSpans().add("1:" + ys.length);
            // Rows outside the table take the gap to the next edge as their height, and the last
            // such row keeps the default height. Table rows take the table's own row height.
            int height = -1;
            if (tableRowIndex[rowIdx] == -1) {
                if (rowIdx < ys.length - 1) {
                    height = ys[rowIdx + 1] - ys[rowIdx];
                }
            } else {
                height = tbl.rowHeights[tableRowIndex[rowIdx]];
            }
            if (height != -1) {
                xlsxRow.setHt((double)height);
                xlsxRow.setCustomHeight(true);
            }
            boolean rowPending = true;
            if (infos != null) {
                for (int ci = 0; ci < infos.size(); ++ci) {
                    PdfTables.Region obj = infos.get(ci);
                    if (!(obj instanceof PdfTables.TextLine)) continue;
                    PdfTables.TextLine line = (PdfTables.TextLine)obj;
                    // following text lines at the same x are joined into this one
                    if (ci != infos.size() - 1) {
                        // Joining stops at the first region that is not a text line or starts at
                        // another x. ci is moved past every joined line so it is not written
                        // again.
                        for (int p = ci + 1; p < infos.size(); ++p) {
                            PdfTables.Region next = infos.get(p);
                            if (!(next instanceof PdfTables.TextLine) || next.x != obj.x) break;
                            line.chars.addAll(((PdfTables.TextLine)next).chars);
                            ++ci;
                        }
                    }
                    // A text line inside a table row makes the whole table row get written here.
                    // Clearing rowPending stops it being written a second time, by a later line or
                    // after the loop.
                    if (rowPending && tableRowIndex[rowIdx] != -1 && line.x > tbl.x) {
                        PdfTables.TableRow row2 = tbl.rows[tableRowIndex[rowIdx]];
                        // The table row is written in full before the text line's own cell.
                        for (int j = 0; j < row2.cells.length; ++j) {
                            PdfTables.TableCell grid = row2.cells[j];
                            // A null cell is covered by a span. The nearest earlier cell is
                            // written again at this reference with its lines cleared, so the
                            // covered cell gets that cell's border and fill but no text.
                            if (grid == null) {
                                for (int k = j - 1; k >= 0; --k) {
                                    if ((grid = row2.cells[k]) == null) continue;
                                    grid.lines = null;
                                    break;
                                }
                            }
                            // cell reference: one or two column letters followed by the row number
                            int x1 = (j + offsetXCount) / 26;
                            int x2 = (j + offsetXCount) % 26 + 1;
                            String r = "";
                            r = x1 == 0 ? r + (char)(x2 + 64) + (rowIdx + 1) : r + (char)(x1 + 64) + (char)(x2 + 64) + (rowIdx + 1);
                            this.writeCell(xlsxRow, grid, r, worksheet);
                        }
                        rowPending = false;
                    }
                    // The text line's column is found by its x among the grid edges; snapping has
                    // already moved it onto an edge. This reference uses no table offset.
                    int index = Util.lastIndexOf(xs, line.x);
                    int x1 = index / 26;
                    int x2 = index % 26 + 1;
                    String r = "";
                    r = x1 == 0 ? r + (char)(x2 + 64) + (rowIdx + 1) : r + (char)(x1 + 64) + (char)(x2 + 64) + (rowIdx + 1);
                    // Each text line becomes its own single-line cell whose fill key is the group
                    // of its first character.
                    PdfTables.TableCell grid = new PdfTables.TableCell(line.x, line.y, line.height);
                    grid.chars = line.chars;
                    grid.lines = new ArrayList<PdfTables.TextLine>();
                    grid.lines.add(line);
                    if (line.chars != null && line.chars.size() > 0) {
                        grid.background = line.chars.get(0).group;
                    }
                    this.writeCell(xlsxRow, grid, r, worksheet);
                }
            }
            // Table rows that had no text line inside the table are written here instead. Rows
            // outside the table, or already written above, are skipped.
            if (tableRowIndex[rowIdx] == -1 || !rowPending) continue;
            PdfTables.TableRow row = tbl.rows[tableRowIndex[rowIdx]];
            for (int j = 0; j < row.cells.length; ++j) {
                PdfTables.TableCell grid = row.cells[j];
                if (grid == null) {
                    for (int k = j - 1; k >= 0; --k) {
                        if ((grid = row.cells[k]) == null) continue;
                        grid.lines = null;
                        break;
                    }
                }
                if (grid == null) continue;
                int x1 = (j + offsetXCount) / 26;
                int x2 = (j + offsetXCount) % 26 + 1;
                String r = "";
                r = x1 == 0 ? r + (char)(x2 + 64) + (rowIdx + 1) : r + (char)(x1 + 64) + (char)(x2 + 64) + (rowIdx + 1);
                this.writeCell(xlsxRow, grid, r, worksheet);
            }
        }
        // Drawings are placed after all rows, using the same edge arrays, so anchor column and row
        // indexes match the sheet's columns and rows.
        for (PdfTables.Region obj : all) {
            if (obj instanceof PdfTables.PathShape) {
                PdfTables.PathShape shape = (PdfTables.PathShape)obj;
                this.drawShape(shape, worksheet, xs, ys, obj.oldX, obj.oldY);
                continue;
            }
            if (obj instanceof PdfTables.ImageShape) {
                PdfTables.ImageShape imgShape = (PdfTables.ImageShape)obj;
                // oldX and oldY hold the position from before snapping. 0 means the region was
                // never moved, so its current x and y are used.
                int oldX = obj.oldX;
                int oldY = obj.oldY;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">\r\n");
                stringBuilder.append("\t<xdr:twoCellAnchor editAs=\"oneCell\">\r\n");
                stringBuilder.append("\t\t<xdr:from>\r\n");
                stringBuilder.append("\t\t\t<xdr:col>0</xdr:col>\r\n");
                stringBuilder.append("\t\t\t<xdr:colOff>0</xdr:colOff>\r\n");
                stringBuilder.append("\t\t\t<xdr:row>0</xdr:row>\r\n");
                stringBuilder.append("\t\t\t<xdr:rowOff>0</xdr:rowOff>\r\n");
                stringBuilder.append("\t\t</xdr:from>\r\n");
                stringBuilder.append("\t\t<xdr:to>\r\n");
                stringBuilder.append("\t\t\t<xdr:col>9</xdr:col>\r\n");
                stringBuilder.append("\t\t\t<xdr:colOff>409183</xdr:colOff>\r\n");
                stringBuilder.append("\t\t\t<xdr:row>21</xdr:row>\r\n");
                stringBuilder.append("\t\t\t<xdr:rowOff>133349</xdr:rowOff>\r\n");
                stringBuilder.append("\t\t</xdr:to>\r\n");
                stringBuilder.append("\t\t<xdr:pic>\r\n");
                stringBuilder.append("\t\t\t<xdr:nvPicPr>\r\n");
                stringBuilder.append("\t\t\t\t<xdr:cNvPr id=\"3\" name=\"\u56fe\u7247 2\">\r\n");
                stringBuilder.append("\t\t\t\t\t<a:extLst>\r\n");
                stringBuilder.append("\t\t\t\t\t\t<a:ext uri=\"{FF2B5EF4-FFF2-40B4-BE49-F238E27FC236}\">\r\n");
                stringBuilder.append("\t\t\t\t\t\t\t<a16:creationId xmlns:a16=\"http://schemas.microsoft.com/office/drawing/2014/main\" id=\"{68CC2DC4-AF55-4DDE-B82A-A48C193C97BA}\"/>\r\n");
                stringBuilder.append("\t\t\t\t\t\t</a:ext>\r\n");
                stringBuilder.append("\t\t\t\t\t</a:extLst>\r\n");
                stringBuilder.append("\t\t\t\t</xdr:cNvPr>\r\n");
                stringBuilder.append("\t\t\t\t<xdr:cNvPicPr>\r\n");
                stringBuilder.append("\t\t\t\t\t<a:picLocks noChangeAspect=\"1\"/>\r\n");
                stringBuilder.append("\t\t\t\t</xdr:cNvPicPr>\r\n");
                stringBuilder.append("\t\t\t</xdr:nvPicPr>\r\n");
                stringBuilder.append("\t\t\t<xdr:blipFill>\r\n");
                stringBuilder.append("\t\t\t\t<a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\"rId1\" cstate=\"print\">\r\n");
                stringBuilder.append("\t\t\t\t\t<a:extLst>\r\n");
                stringBuilder.append("\t\t\t\t\t\t<a:ext uri=\"{28A0092B-C50C-407E-A947-70E740481C1C}\">\r\n");
                stringBuilder.append("\t\t\t\t\t\t\t<a14:useLocalDpi xmlns:a14=\"http://schemas.microsoft.com/office/drawing/2010/main\" val=\"0\"/>\r\n");
                stringBuilder.append("\t\t\t\t\t\t</a:ext>\r\n");
                stringBuilder.append("\t\t\t\t\t</a:extLst>\r\n");
                stringBuilder.append("\t\t\t\t</a:blip>\r\n");
                stringBuilder.append("\t\t\t\t<a:stretch>\r\n");
                stringBuilder.append("\t\t\t\t\t<a:fillRect/>\r\n");
                stringBuilder.append("\t\t\t\t</a:stretch>\r\n");
                stringBuilder.append("\t\t\t</xdr:blipFill>\r\n");
                stringBuilder.append("\t\t\t<xdr:spPr>\r\n");
                stringBuilder.append("\t\t\t\t<a:prstGeom prst=\"rect\">\r\n");
                stringBuilder.append("\t\t\t\t\t<a:avLst/>\r\n");
                stringBuilder.append("\t\t\t\t</a:prstGeom>\r\n");
                stringBuilder.append("\t\t\t</xdr:spPr>\r\n");
                stringBuilder.append("\t\t</xdr:pic>\r\n");
                stringBuilder.append("\t\t<xdr:clientData/>\r\n");
                stringBuilder.append("\t</xdr:twoCellAnchor>\r\n");
                stringBuilder.append("</xdr:wsDr>");
                // The template gives a one-cell-anchored picture. Its position, relationship id
                // and name are replaced below, so only its structure is kept.
                CTDrawing wsDr = (CTDrawing)XmlUtils.unwrap(XmlUtils.unmarshalString(stringBuilder.toString()));
                CTTwoCellAnchor anchor = (CTTwoCellAnchor)wsDr.getEGAnchor().get(0);
                // The first drawing on a sheet makes the parsed template the root of a new drawing
                // part, linked from the worksheet; the template's anchor is already inside it.
                // Later drawings on the same sheet only append their anchor to that root.
                if (this.drawingPart == null) {
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("/xl/drawings/drawing").append(this.drawingCount++).append(".xml");
                    this.drawingPart = new Drawing(new PartName(stringBuilder2.toString()));
                    Relationship rel = worksheet.addTargetPart(this.drawingPart);
                    org.xlsx4j.sml.CTDrawing drawing = this.smlFactory.createCTDrawing();
                    worksheet.getJaxbElement().setDrawing(drawing);
                    drawing.setId(rel.getId());
                    this.drawing = wsDr;
                    this.drawingPart.setJaxbElement(this.drawing);
                } else {
                    this.drawing.getEGAnchor().add(anchor);
                }
                Drawing part = this.drawingPart;
                String imageId = null;
                // identical images (same size and content hash) share one image part
                String sizeKey = "" + imgShape.image.getWidth() + ":" + imgShape.image.getHeight();
                Map<String, BinaryPartAbstractImage> sizedImages = this.imageCache.get(sizeKey);
                if (sizedImages == null) {
                    sizedImages = new HashMap<String, BinaryPartAbstractImage>();
                    this.imageCache.put(sizeKey, sizedImages);
                }
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // ImageIO's JPEG writer does not take images with an alpha channel, so ARGB images
                // marked jpg are encoded as PNG.
                if (imgShape.suffix.equals("jpg") && imgShape.image.getType() == BufferedImage.TYPE_INT_ARGB) {
                    imgShape.suffix = "png";
                }
                ImageIO.write(imgShape.image, imgShape.suffix, bout);
                byte[] imageBytes = bout.toByteArray();
                String md5 = DigestUtils.md5Hex(imageBytes);
                BinaryPartAbstractImage image = sizedImages.get(md5);
                // A new image part is created and linked from the current drawing part. A cached
                // image may have been linked from another drawing part, so for a reuse a fresh
                // relationship to the existing target is added to this drawing part, and its new
                // id is what the blip embeds.
                if (image == null) {
                    image = BinaryPartAbstractImage.createImagePart(this.spreadsheetPackage, part, imageBytes);
                    sizedImages.put(md5, image);
                    imageId = image.getSourceRelationships().get(0).getId();
                } else {
                    String target = image.getSourceRelationship().getTarget();
                    Relationship relationship = new Relationship();
                    imageId = part.getRelationshipsPart().getNextId();
                    relationship.setId(imageId);
                    relationship.setTarget(target);
                    relationship.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
                    part.getRelationshipsPart().addRelationship(relationship);
                }
                CTPicture pic = anchor.getPic();
                CTBlipFillProperties blipFill = pic.getBlipFill();
                CTBlip blip = blipFill.getBlip();
                blip.setEmbed(imageId);
                CTPictureNonVisual nvPicPr = pic.getNvPicPr();
                CTNonVisualDrawingProps cNvPr = nvPicPr.getCNvPr();
                // Ids and names are replaced so anchors copied from the same template do not share
                // the template's id.
                cNvPr.setId(++this.shapeIdCounter);
                cNvPr.setName("Picture " + this.shapeIdCounter);
                if (oldX == 0) {
                    oldX = imgShape.x;
                }
                if (oldY == 0) {
                    oldY = imgShape.y;
                }
                // Both corners are anchored from the unsnapped position, so the picture keeps its
                // true place and size, measured in points, even when the region was moved onto a
                // grid edge.
                XlsDocument.setAnchorMarker(anchor.getFrom(), oldX, oldY, xs, ys);
                XlsDocument.setAnchorMarker(anchor.getTo(), oldX + imgShape.width, oldY + imgShape.height, xs, ys);
            }
        }
        if (tbl != null) {
            this.mergeTableCells(tbl, worksheet, offsetXCount, offsetYCount);
        }
    }

    /**
     * Returns the largest bottom edge among regions that reach below the table's bottom, or among
     * all regions when tbl is null. It returns -1 when no region qualifies, including for an empty
     * list. For example, a table ending at y 300 and regions ending at 280, 350 and 320 give 350.
     */
    private static Integer maxBottomEdge(List<PdfTables.Region> all, PdfTables.Table tbl) {
        int max = -1;
        for (PdfTables.Region info : all) {
            if (tbl != null && info.y + info.height <= tbl.y + tbl.height || info.y + info.height <= max) continue;
            max = info.y + info.height;
        }
        return max;
    }

    /**
     * Like maxBottomEdge but for right edges past the table's right edge: a table ending at x 500
     * and regions ending at 480 and 560 give 560, and no region past 500 gives -1.
     */
    private static Integer maxRightEdge(List<PdfTables.Region> all, PdfTables.Table tbl) {
        int max = -1;
        for (PdfTables.Region info : all) {
            if (tbl != null && info.x + info.width <= tbl.x + tbl.width || info.x + info.width <= max) continue;
            max = info.x + info.width;
        }
        return max;
    }

    /**
     * oldX and oldY are the position before snapping (0 if never moved). Shapes without a path use
     * a rectangle template, and shapes with a path are built from their pathXml.
     */
    private void drawShape(PdfTables.PathShape shape, WorksheetPart worksheet, Integer[] xs, Integer[] ys, int oldX, int oldY) throws Exception {
        worksheet.getRelationshipType();
        worksheet.getRelationshipsPart();
        // Shapes without a path use the rectangle template; otherwise
        // PathConverter.wrapPathInDrawing builds the drawing from shape.pathXml. In both cases
        // only the first anchor is used.
        CTDrawing tmpWsDr = shape.path == null ? (CTDrawing)XmlUtils.unwrap(XmlUtils.unmarshalString("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">\r\n\t<xdr:twoCellAnchor >\r\n\t\t<xdr:from>\r\n\t\t\t<xdr:col>2</xdr:col>\r\n\t\t\t<xdr:colOff>28575</xdr:colOff>\r\n\t\t\t<xdr:row>2</xdr:row>\r\n\t\t\t<xdr:rowOff>142875</xdr:rowOff>\r\n\t\t</xdr:from>\r\n\t\t<xdr:to>\r\n\t\t\t<xdr:col>7</xdr:col>\r\n\t\t\t<xdr:colOff>171450</xdr:colOff>\r\n\t\t\t<xdr:row>10</xdr:row>\r\n\t\t\t<xdr:rowOff>57150</xdr:rowOff>\r\n\t\t</xdr:to>\r\n\t\t<xdr:sp macro=\"\" textlink=\"\">\r\n\t\t\t<xdr:nvSpPr>\r\n\t\t\t\t<xdr:cNvPr id=\"2\" name=\"\u77e9\u5f62 1\">\r\n\t\t\t\t\t<a:extLst>\r\n\t\t\t\t\t\t<a:ext uri=\"{FF2B5EF4-FFF2-40B4-BE49-F238E27FC236}\">\r\n\t\t\t\t\t\t\t<a16:creationId xmlns:a16=\"http://schemas.microsoft.com/office/drawing/2014/main\" id=\"{B6AA9AB7-A24C-4928-ACD9-9D39E3F24C8E}\"/>\r\n\t\t\t\t\t\t</a:ext>\r\n\t\t\t\t\t</a:extLst>\r\n\t\t\t\t</xdr:cNvPr>\r\n\t\t\t\t<xdr:cNvSpPr/>\r\n\t\t\t</xdr:nvSpPr>\r\n\t\t\t<xdr:spPr>\r\n\t\t\t\t<a:prstGeom prst=\"rect\">\r\n\t\t\t\t\t<a:avLst/>\r\n\t\t\t\t</a:prstGeom>\r\n\t\t\t</xdr:spPr>\r\n\t\t\t<xdr:style>\r\n\t\t\t\t<a:lnRef idx=\"2\">\r\n\t\t\t\t\t<a:schemeClr val=\"accent1\">\r\n\t\t\t\t\t\t<a:shade val=\"50000\"/>\r\n\t\t\t\t\t</a:schemeClr>\r\n\t\t\t\t</a:lnRef>\r\n\t\t\t\t<a:fillRef idx=\"1\">\r\n\t\t\t\t\t<a:schemeClr val=\"accent1\"/>\r\n\t\t\t\t</a:fillRef>\r\n\t\t\t\t<a:effectRef idx=\"0\">\r\n\t\t\t\t\t<a:schemeClr val=\"accent1\"/>\r\n\t\t\t\t</a:effectRef>\r\n\t\t\t\t<a:fontRef idx=\"minor\">\r\n\t\t\t\t\t<a:schemeClr val=\"lt1\"/>\r\n\t\t\t\t</a:fontRef>\r\n\t\t\t</xdr:style>\r\n\t\t\t<xdr:txBody>\r\n\t\t\t\t<a:bodyPr vertOverflow=\"clip\" horzOverflow=\"clip\" rtlCol=\"0\" anchor=\"t\"/>\r\n\t\t\t\t<a:lstStyle/>\r\n\t\t\t\t<a:p>\r\n\t\t\t\t\t<a:pPr algn=\"l\"/>\r\n\t\t\t\t\t<a:endParaRPr lang=\"zh-CN\" altLang=\"en-US\" sz=\"1100\"/>\r\n\t\t\t\t</a:p>\r\n\t\t\t</xdr:txBody>\r\n\t\t</xdr:sp>\r\n\t\t<xdr:clientData/>\r\n\t</xdr:twoCellAnchor>\r\n\t\r\n</xdr:wsDr>")) : PathConverter.wrapPathInDrawing(shape.pathXml);
        CTTwoCellAnchor tcAnchor = (CTTwoCellAnchor)tmpWsDr.getEGAnchor().get(0);
        // Same part-creation rule as for pictures: the first drawing on the sheet becomes the
        // drawing part's root, and later ones append their anchor.
        if (this.drawingPart == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("/xl/drawings/drawing").append(this.drawingCount++).append(".xml");
            this.drawingPart = new Drawing(new PartName(stringBuilder.toString()));
            Relationship rel = worksheet.addTargetPart(this.drawingPart);
            org.xlsx4j.sml.CTDrawing drawing = this.smlFactory.createCTDrawing();
            worksheet.getJaxbElement().setDrawing(drawing);
            drawing.setId(rel.getId());
            this.drawing = tmpWsDr;
            this.drawingPart.setJaxbElement(this.drawing);
        } else {
            this.drawing.getEGAnchor().add(tcAnchor);
        }
        CTShape sp = tcAnchor.getSp();
        CTShapeNonVisual nvSpPr = sp.getNvSpPr();
        CTNonVisualDrawingProps cNvPr = nvSpPr.getCNvPr();
        cNvPr.setId(++this.shapeIdCounter);
        cNvPr.setName("Shape " + this.shapeIdCounter);
        CTMarker from = tcAnchor.getFrom();
        if (oldX == 0) {
            oldX = shape.x;
        }
        if (oldY == 0) {
            oldY = shape.y;
        }
        // Both corners are anchored from the unsnapped position, so the shape is not stretched or
        // shifted by snapping.
        XlsDocument.setAnchorMarker(from, oldX, oldY, xs, ys);
        CTMarker to = tcAnchor.getTo();
        XlsDocument.setAnchorMarker(to, oldX + shape.width, oldY + shape.height, xs, ys);
        CTShapeProperties sppr = sp.getSpPr();
        sppr.getXfrm();
        // A fill is written only when a fill colour is set. The alpha is in 1/1000 percent, so
        // fillAlpha 0.5 gives 50000, which is 50% opacity.
        if (shape.filled && shape.fillColor != Integer.MIN_VALUE) {
            CTSolidColorFillProperties solidFill = dmlFactory.createCTSolidColorFillProperties();
            sppr.setSolidFill(solidFill);
            CTSRgbColor srgb = dmlFactory.createCTSRgbColor();
            srgb.setVal(Util.rgbToHex(shape.fillColor));
            solidFill.setSrgbClr(srgb);
            CTPositiveFixedPercentage alpha = new CTPositiveFixedPercentage();
            // fillAlpha is scaled by 100000.
            alpha.setVal((int)(shape.fillAlpha * 100000.0f));
            srgb.getEGColorTransform().add(new JAXBElement<CTPositiveFixedPercentage>(new QName("http://schemas.openxmlformats.org/drawingml/2006/main", "alpha"), CTPositiveFixedPercentage.class, alpha));
        }
        // An outline is drawn in the line colour when that colour is set and the shape is
        // stroked or outlined.
        if (shape.lineColor != Integer.MIN_VALUE && (!shape.filled || shape.outlined)) {
            CTLineProperties ln = dmlFactory.createCTLineProperties();
            sppr.setLn(ln);
            CTSolidColorFillProperties solidFill = dmlFactory.createCTSolidColorFillProperties();
            ln.setSolidFill(solidFill);
            CTSRgbColor srgb = dmlFactory.createCTSRgbColor();
            srgb.setVal(Util.rgbToHex(shape.lineColor));
            solidFill.setSrgbClr(srgb);
        }
        List<PdfTables.TextLine> lines = shape.lines;
        List<CTTextParagraph> plist = sp.getTxBody().getP();
        // A shape without text still gets one empty paragraph carrying end-of-paragraph
        // properties.
        if (lines == null) {
            CTTextParagraph p = dmlFactory.createCTTextParagraph();
            CTTextCharacterProperties rPr = dmlFactory.createCTTextCharacterProperties();
            p.setEndParaRPr(rPr);
            plist.add(p);
            return;
        }
        PdfTables.TextLine pre = null;
        // Word breaks are inserted before each paragraph is built. The previous line is passed
        // along so the line spacing can be measured from where that line ended.
        for (PdfTables.TextLine line : lines) {
            PageTableParser.WORD_SPACER.insertWordBreaks(line);
            plist.add(this.buildParagraph(line, pre, shape));
            pre = line;
        }
    }

    /**
     * Builds one text paragraph for a line inside a shape. The left margin is the line's distance
     * from the shape's left edge, in EMU. The line spacing is the distance from the previous
     * line's bottom (or, for the first line, from a quarter line height above the shape top) to
     * this line's bottom. Characters are grouped into runs that each keep one formatting.
     */
    private CTTextParagraph buildParagraph(PdfTables.TextLine line, PdfTables.TextLine preLine, Rectangle rect) {
        CTTextParagraph p = dmlFactory.createCTTextParagraph();
        List<Object> runs = p.getEGTextRun();
        int left = line.x - rect.x;
        int bottom = rect.y - line.height / 4;
        if (preLine != null) {
            bottom = preLine.y + preLine.height;
        }
        // For example, a shape at y 100 and a first line at y 104 with height 12 give bottom 97
        // and space 19, so 1900 (19 pt). A next line at y 120 with height 12 gives bottom 116 and
        // space 16, so 1600.
        int space = line.y + line.height - bottom;
        CTTextParagraphProperties ppr = dmlFactory.createCTTextParagraphProperties();
        p.setPPr(ppr);
        CTTextSpacing lnspc = dmlFactory.createCTTextSpacing();
        ppr.setLnSpc(lnspc);
        CTTextSpacingPoint spcPts = dmlFactory.createCTTextSpacingPoint();
        lnspc.setSpcPts(spcPts);
        spcPts.setVal(space * 100);
        if (left > 0) {
            // 12700 EMU per point
            ppr.setMarL(left * PathConverter.emuPerPoint);
        }
        List<PdfTables.TextChar> chars = line.chars;
        int length = chars.size();
        PdfTables.TextChar pre = null;
        int start = 0;
        for (int i = 0; i < length; ++i) {
            PdfTables.TextChar c = chars.get(i);
            // Each tab character adds a left-aligned tab stop at that character's right edge,
            // measured from the shape's left edge in EMU.
            if ("\t".equals(c.text)) {
                CTTextTabStopList tabList = ppr.getTabLst();
                if (tabList == null) {
                    tabList = dmlFactory.createCTTextTabStopList();
                    ppr.setTabLst(tabList);
                }
                List<CTTextTabStop> tabs = tabList.getTab();
                if (tabs == null) {
                    tabs = new ArrayList<CTTextTabStop>();
                }
                CTTextTabStop tab = dmlFactory.createCTTextTabStop();
                tabs.add(tab);
                tab.setAlgn(STTextTabAlignType.L);
                tab.setPos((c.x + c.width - rect.x) * PathConverter.emuPerPoint);
            }
            // a new run starts where the character formatting changes or at a tab
            if (pre != null) {
                boolean isTab = c.text.startsWith("\t");
                // A run closes before character i, so a tab always begins a new run. Its text is
                // chars start to i - 1, and its formatting is taken from chars[start]. When that
                // character has no text, an empty run is added instead.
                if (!c.matches(pre) || isTab) {
                    PdfTables.TextChar ch = chars.get(start);
                    this.textBuffer.setLength(0);
                    if (ch.text != null) {
                        for (int j = start; j < i; ++j) {
                            PdfTables.TextChar c2 = chars.get(j);
                            this.textBuffer.append(c2.text);
                        }
                        CTRegularTextRun r = this.buildTextRun(ch);
                        runs.add(r);
                    } else {
                        CTRegularTextRun r = dmlFactory.createCTRegularTextRun();
                        runs.add(r);
                    }
                    start = i;
                }
            }
            pre = c;
        }
        // The last stretch of characters is written here, since the loop only closes runs when it
        // meets a change.
        if (start < length) {
            PdfTables.TextChar ch = chars.get(start);
            this.textBuffer.delete(0, this.textBuffer.length());
            for (int i = start; i < length; ++i) {
                PdfTables.TextChar c = chars.get(i);
                this.textBuffer.append(c.text);
            }
            CTRegularTextRun r = this.buildTextRun(ch);
            runs.add(r);
            return p;
        }
        return p;
    }

    /**
     * Builds a run from textBuffer, which the caller fills just before this call, with the colour,
     * size, font, style and spacing of ch.
     */
    private CTRegularTextRun buildTextRun(PdfTables.TextChar ch) {
        CTRegularTextRun r = dmlFactory.createCTRegularTextRun();
        r.setT(this.textBuffer.toString());
        CTTextCharacterProperties cp = dmlFactory.createCTTextCharacterProperties();
        CTSolidColorFillProperties sf = dmlFactory.createCTSolidColorFillProperties();
        CTSRgbColor srgb = dmlFactory.createCTSRgbColor();
        srgb.setVal(Util.rgbToHex(ch.color));
        sf.setSrgbClr(srgb);
        cp.setSolidFill(sf);
        // sz is in hundredths of a point
        cp.setSz(ch.font.halfPoints * 50);
        TextFont tf = dmlFactory.createTextFont();
        tf.setTypeface(ch.font.name);
        // The same typeface object is used for both East Asian and Latin text, so both scripts
        // render in the character's font.
        cp.setEa(tf);
        cp.setLatin(tf);
        // Bit 2 of flags is taken as italic and bit 4 as bold; writeCell uses the same bit 4 for
        // bold.
        if ((ch.flags & 2) != 0) {
            cp.setI(true);
        }
        if ((ch.flags & 4) != 0) {
            cp.setB(true);
        }
        // gap -1 means no letter spacing is set; otherwise it is scaled by 100, so a gap of 0.5
        // gives spc 50.
        if (ch.gap != -1.0f) {
            cp.setSpc((int)(ch.gap * 100.0f));
        }
        r.setRPr(cp);
        return r;
    }

    // moves regions that fall between grid lines onto the nearer grid line
    private static void snapToGrid(List<PdfTables.Region> all, Integer[] xs, Integer[] ys, Map<Integer, List<PdfTables.Region>> listX, Map<Integer, List<PdfTables.Region>> listY) {
        // A region is moved only when its x (or y) lies strictly between two neighbouring edges.
        // Regions before the first edge or after the last stay where they are. Once moved, the
        // region sits on an edge, so the later loop steps cannot move it again.
        for (PdfTables.Region obj : all) {
            int i;
            List<PdfTables.Region> infos;
            if (Util.lastIndexOf(xs, obj.x) == -1) {
                for (i = 1; i < xs.length; ++i) {
                    if (xs[i - 1] >= obj.x || xs[i] <= obj.x) continue;
                    // The region leaves the list for its old coordinate and joins the list for the
                    // edge it snaps to, so listX and listY stay in step with the regions' current
                    // coordinates.
                    listX.get(obj.x).remove(obj);
                    // The original x is kept in oldX so drawings can still be anchored at their
                    // true position.
                    obj.oldX = obj.x;
                    // Ties go to the lower edge, because the upper edge is chosen only when it is
                    // strictly nearer. For example, edges 100 and 140 send x 120 to 100 and x 125
                    // to 140.
                    obj.x = Math.abs(xs[i - 1] - obj.x) > Math.abs(xs[i] - obj.x) ? xs[i] : xs[i - 1];
                    if (listX.get(obj.x) == null) {
                        listX.put(obj.x, new ArrayList<PdfTables.Region>());
                    }
                    infos = listX.get(obj.x);
                    infos.add(obj);
                }
            }
            if (Util.lastIndexOf(ys, obj.y) != -1) continue;
            for (i = 1; i < ys.length; ++i) {
                if (ys[i - 1] >= obj.y || ys[i] <= obj.y) continue;
                listY.get(obj.y).remove(obj);
                // The original y is kept in oldY.
                obj.oldY = obj.y;
                obj.y = Math.abs(ys[i - 1] - obj.y) > Math.abs(ys[i] - obj.y) ? ys[i] : ys[i - 1];
                if (listY.get(obj.y) == null) {
                    listY.put(obj.y, new ArrayList<PdfTables.Region>());
                }
                infos = listY.get(obj.y);
                infos.add(obj);
            }
        }
    }

    // replaces the keys inside the table by the table's column and row boundaries
    private static void addGridKeys(PdfTables.Table tbl, Set<Integer> keyX, Set<Integer> keyY) {
        // Keys strictly inside the table's left and right edges are removed. The table's left edge
        // and each running sum of the column widths are added in their place.
        int left = tbl.x;
        int right = tbl.x + tbl.width;
        Iterator<Integer> itx = keyX.iterator();
        while (itx.hasNext()) {
            int val = itx.next();
            if (left >= val || val >= right) continue;
            itx.remove();
        }
        int tmp = tbl.x;
        keyX.add(tmp);
        for (int ci = 0; ci < tbl.colWidths.length; ++ci) {
            tmp += tbl.colWidths[ci];
            boolean needAdd = true;
            // The table's closing edge is skipped when any key already lies within 3 units of it,
            // so no sliver column forms. For example, a key at 298 with a table edge at 300 keeps
            // 298 as the edge.
            if (ci == tbl.colWidths.length - 1) {
                for (Integer key : keyX) {
                    if (Math.abs(key - tmp) >= 3) continue;
                    needAdd = false;
                    break;
                }
            }
            if (!needAdd) continue;
            keyX.add(tmp);
        }
        // Rows are handled the same way: keys inside the table's height are replaced by its row
        // boundaries, and the bottom edge is skipped when a key lies within 3 units.
        int top = tbl.y;
        int bottom = tbl.y + tbl.height;
        Iterator<Integer> ity = keyY.iterator();
        while (ity.hasNext()) {
            int val = ity.next();
            if (top >= val || val >= bottom) continue;
            ity.remove();
        }
        tmp = tbl.y;
        keyY.add(tmp);
        for (int ri = 0; ri < tbl.rowHeights.length; ++ri) {
            tmp += tbl.rowHeights[ri];
            boolean needAdd = true;
            if (ri == tbl.rowHeights.length - 1) {
                for (Integer key : keyY) {
                    if (Math.abs(key - tmp) >= 3) continue;
                    needAdd = false;
                    break;
                }
            }
            if (!needAdd) continue;
            keyY.add(tmp);
        }
    }

    // keys less than 5 below the next larger key are folded into that key
    private static void mergeCloseKeys(Map<Integer, List<PdfTables.Region>> lists, boolean isX) {
        Integer[] keys = lists.keySet().toArray(new Integer[lists.size()]);
        Arrays.sort(keys);
        Integer prekey = null;
        boolean needRemove = false;
        for (int i = keys.length - 1; i >= 0; --i) {
            Integer key = keys[i];
            if (prekey != null && prekey != key && prekey - key < 5) {
                List<PdfTables.Region> infos = lists.get(key);
                List<PdfTables.Region> preinfos = lists.get(prekey);
                Iterator<PdfTables.Region> iterator;
                PdfTables.Region obj;
                if (isX) {
                    iterator = infos.iterator();
                    while (iterator.hasNext()) {
                        obj = iterator.next();
                        // The region's original coordinate is kept in oldX (x) or oldY (y)
                        // before it is overwritten.
                        obj.oldX = obj.x;
                        obj.x = prekey;
                    }
                } else {
                    iterator = infos.iterator();
                    while (iterator.hasNext()) {
                        obj = iterator.next();
                        obj.oldY = obj.y;
                        obj.y = prekey;
                    }
                }
                preinfos.addAll(infos);
                lists.remove(key);
                needRemove = true;
            }
            if (!needRemove) {
                prekey = key;
            }
            needRemove = false;
        }
    }

    /**
     * Turns a point into a marker: the index of the last edge at or before the point, plus the
     * distance past that edge in EMU (12700 per point). A point before the first edge is placed at
     * column 0 with no offset, and a point past the last edge is measured from the last edge. For
     * example, edges [0, 50, 120] and x 70 give column 1 and an offset of 20 × 12700 = 254000.
     */
    private static void setAnchorMarker(CTMarker marker, int x, int y, Integer[] xs, Integer[] ys) {
        int offsetXCount = Util.lastIndexOf(xs, x);
        int offsetX = 0;
        if (offsetXCount == -1) {
            for (int i = 1; i < xs.length; ++i) {
                if (i == 1 && xs[i - 1] > x) {
                    offsetXCount = 0;
                    offsetX = 0;
                    break;
                }
                if (xs[i - 1] >= x || xs[i] <= x) continue;
                offsetXCount = i - 1;
                offsetX = x - xs[i - 1];
                break;
            }
        }
        if (offsetXCount == -1) {
            offsetXCount = xs.length - 1;
            offsetX = x - xs[xs.length - 1];
        }
        int offsetYCount = Util.lastIndexOf(ys, y);
        int offsetY = 0;
        if (offsetYCount == -1) {
            for (int i = 1; i < ys.length; ++i) {
                if (i == 1 && ys[i - 1] > y) {
                    offsetYCount = 0;
                    offsetY = 0;
                    break;
                }
                if (ys[i - 1] >= y || ys[i] <= y) continue;
                offsetYCount = i - 1;
                offsetY = y - ys[i - 1];
                break;
            }
        }
        if (offsetYCount == -1) {
            offsetYCount = ys.length - 1;
            offsetY = y - ys[ys.length - 1];
        }
        marker.setCol(offsetXCount);
        marker.setColOff(offsetX * PathConverter.emuPerPoint);
        marker.setRow(offsetYCount);
        marker.setRowOff(offsetY * PathConverter.emuPerPoint);
    }

    /**
     * Writes a table with nothing else on its sheet: the sheet's columns and rows are exactly the
     * table's, so references have no offsets.
     */
    private void writePlainTable(PdfTables.Table table, WorksheetPart worksheet) throws Exception {
        int[] widths = table.colWidths;
        this.setColumnWidths(worksheet, widths);
        SheetData sheetData = worksheet.getJaxbElement().getSheetData();
        for (int rowIdx = 0; rowIdx < table.rows.length; ++rowIdx) {
            PdfTables.TableRow row = table.rows[rowIdx];
            Row xlsxRow = this.smlFactory.createRow();
            sheetData.getRow().add(xlsxRow);
            xlsxRow.setR((long)(rowIdx + 1));
            xlsxRow.getSpans().add("1:" + row.cells.length);
            xlsxRow.setHt((double)row.height);
            xlsxRow.setCustomHeight(true);
            for (int j = 0; j < row.cells.length; ++j) {
                PdfTables.TableCell grid = row.cells[j];
                // A covered cell writes the nearest earlier cell again with its characters
                // cleared. Its font key therefore becomes "1" while its lines are kept.
                if (grid == null) {
                    for (int k = j - 1; k >= 0; --k) {
                        if ((grid = row.cells[k]) == null) continue;
                        grid.chars = null;
                        break;
                    }
                }
                if (grid == null) continue;
                int x1 = j / 26;
                int x2 = j % 26 + 1;
                String r = "";
                r = x1 == 0 ? r + (char)(x2 + 64) + (rowIdx + 1) : r + (char)(x1 + 64) + (char)(x2 + 64) + (rowIdx + 1);
                this.writeCell(xlsxRow, grid, r, worksheet);
            }
        }
        // Offsets are 0 because the table starts at A1 on this sheet.
        this.mergeTableCells(table, worksheet, 0, 0);
    }

    /**
     * Adds one column definition per width, each covering a single column. Widths are divided by
     * 5.9, so 59 becomes a column width of 10.0. An empty array adds nothing.
     */
    private void setColumnWidths(WorksheetPart worksheet, int[] widths) {
        if (widths.length <= 0) {
            return;
        }
        List<Cols> colLists = worksheet.getJaxbElement().getCols();
        if (colLists == null) {
            colLists = new ArrayList<Cols>();
        }
        Cols cols = this.smlFactory.createCols();
        colLists.add(cols);
        int i = 0;
        while (i < widths.length) {
            Col c = this.smlFactory.createCol();
            List<Col> cs = cols.getCol();
            cs.add(c);
            c.setMin(i + 1);
            c.setMax(i + 1);
            c.setWidth(widths[i] / 5.9);
            c.setCustomWidth(true);
            ++i;
        }
    }

    /**
     * Adds a cell with reference r to the row and gives it a cell format. The format is found or
     * created from its border, fill and font, each of which is also found or created by key, and
     * the style counter is incremented whenever a new entry is appended. The cell value is either
     * a number or a new shared rich string.
     */
    private void writeCell(Row xlsxRow, PdfTables.TableCell grid, String r, WorksheetPart worksheet) throws Exception {
        WorkbookPart workbook = worksheet.getWorkbookPart();
        Cell cell = this.smlFactory.createCell();
        xlsxRow.getC().add(cell);
        cell.setR(r);
        // The border is keyed by tableColor, which is also used as the border colour.
        // Integer.MIN_VALUE means no colour.
        int bKey = grid.tableColor;
        if (this.borderIds.get(bKey) == null) {
            this.borderIds.put(bKey, this.borderCount++);
            CTBorders borders = this.stylesheet.getBorders();
            List<CTBorder> border2 = borders.getBorder();
            CTBorder border3 = this.smlFactory.createCTBorder();
            border2.add(border3);
            CTBorderPr pr = this.smlFactory.createCTBorderPr();
            if (bKey != Integer.MIN_VALUE) {
                pr.setColor(Util.toCTColor(bKey));
            }
            pr.setStyle(STBorderStyle.THIN);
            border3.setLeft(pr);
            border3.setBottom(pr);
            border3.setTop(pr);
            border3.setRight(pr);
        }
        // The fill is keyed by background, which is also used as the fill colour. Integer.MIN_VALUE
        // means no foreground colour.
        int fillKey = grid.background;
        if (this.fillIds.get(fillKey) == null) {
            this.fillIds.put(fillKey, this.fillCount++);
            CTFills fills = this.stylesheet.getFills();
            List<CTFill> fill3 = fills.getFill();
            CTFill fillEntry = this.smlFactory.createCTFill();
            CTPatternFill patternFill = this.smlFactory.createCTPatternFill();
            patternFill.setPatternType(STPatternType.SOLID);
            if (fillKey != Integer.MIN_VALUE) {
                patternFill.setFgColor(Util.toCTColor(fillKey));
            }
            fillEntry.setPatternFill(patternFill);
            fill3.add(fillEntry);
        }
        List<PdfTables.TextChar> charList = grid.chars;
        // Cells with no characters use the seeded key "1", which createWorksheet puts in before
        // any cell is written. The font-building branch below therefore always has a first
        // character to read.
        String fntKey = charList == null || charList.size() == 0 ? "1" : charList.get(0).font.description + " " + charList.get(0).color + " " + (charList.get(0).flags & 4);
        if (this.fontIds.get(fntKey) == null) {
            this.fontIds.put(fntKey, this.fontCount++);
            PdfTables.TextChar fontChar = grid.chars.get(0);
            CTFonts fonts = this.stylesheet.getFonts();
            List<CTFont> font3 = fonts.getFont();
            CTFont fontEntry = this.smlFactory.createCTFont();
            font3.add(fontEntry);
            CTFontSize size = new CTFontSize();
            // The size is written in whole points: halfPoints / 2 uses integer division, so 21
            // half-points give 10.
            size.setVal(fontChar.font.halfPoints / 2);
            fontEntry.getNameOrCharsetOrFamily().add(new JAXBElement<CTFontSize>(new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "sz"), CTFontSize.class, size));
            if (fontChar.color != Integer.MIN_VALUE) {
                CTColor color = Util.toCTColor(fontChar.color);
                fontEntry.getNameOrCharsetOrFamily().add(new JAXBElement<CTColor>(new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "color"), CTColor.class, color));
            }
            if ((fontChar.flags & 4) != 0) {
                CTBooleanProperty b = new CTBooleanProperty();
                b.setVal(true);
                fontEntry.getNameOrCharsetOrFamily().add(new JAXBElement<CTBooleanProperty>(new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "b"), CTBooleanProperty.class, b));
            }
            CTFontName name = new CTFontName();
            name.setVal(fontChar.font.name);
            fontEntry.getNameOrCharsetOrFamily().add(new JAXBElement<CTFontName>(new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "name"), CTFontName.class, name));
        }
        int bId = this.borderIds.get(bKey).intValue();
        int fillId = this.fillIds.get(fillKey).intValue();
        int fntId = this.fontIds.get(fntKey).intValue();
        // Two or more lines turn on wrapping, so the line breaks that buildRichText adds are
        // shown.
        String wrap = grid.lines != null && grid.lines.size() >= 2 ? "1" : "0";
        String cellKey = bId + " " + fillId + " " + fntId + " " + wrap + " " + grid.vAlign + " " + grid.hAlign;
        if (this.cellStyleIds.get(cellKey) == null) {
            this.cellStyleIds.put(cellKey, this.cellXfCount++);
            CTCellXfs cellXfs2 = this.stylesheet.getCellXfs();
            List<CTXf> xf2 = cellXfs2.getXf();
            CTXf xf = this.smlFactory.createCTXf();
            xf2.add(xf);
            xf.setNumFmtId(0L);
            xf.setFontId((long)fntId);
            xf.setFillId((long)fillId);
            xf.setBorderId((long)bId);
            xf.setXfId(0L);
            xf.setApplyBorder(true);
            xf.setApplyFill(true);
            CTCellAlignment alignment = this.smlFactory.createCTCellAlignment();
            alignment.setVertical(STVerticalAlignment.TOP);
            if ("1".equals(wrap)) {
                alignment.setWrapText(true);
            }
            // vAlign sets the vertical alignment: any value other than "center" or "top" means
            // bottom. hAlign sets the horizontal alignment: any value other than "center" or
            // "right" means left.
            if (grid.vAlign != null) {
                if (grid.vAlign.equals("center")) {
                    alignment.setVertical(STVerticalAlignment.CENTER);
                } else if (grid.vAlign.equals("top")) {
                    alignment.setVertical(STVerticalAlignment.TOP);
                } else {
                    alignment.setVertical(STVerticalAlignment.BOTTOM);
                }
            }
            if (grid.hAlign != null) {
                if (grid.hAlign.equals("center")) {
                    alignment.setHorizontal(STHorizontalAlignment.CENTER);
                } else if (grid.hAlign.equals("right")) {
                    alignment.setHorizontal(STHorizontalAlignment.RIGHT);
                } else {
                    alignment.setHorizontal(STHorizontalAlignment.LEFT);
                }
            }
            xf.setAlignment(alignment);
        }
        int styleId = this.cellStyleIds.get(cellKey).intValue();
        cell.setS((long)styleId);
        if (grid.lines != null && grid.lines.size() > 0) {
            PdfTables.TextLine info = grid.lines.get(0);
            // a single numeric line is written as a plain value, anything else as a shared rich string
            if (grid.lines.size() == 1 && Util.isDecimal(info.toString()) && Util.allCharsMatch(info)) {
                cell.setV(info.toString());
            } else {
                // The shared-strings part is created and linked to the workbook the first time a
                // cell needs a string.
                if (this.sharedStringTable == null) {
                    this.sharedStringTable = new CTSst();
                    SharedStrings sharedStrings = new SharedStrings(new PartName("/xl/sharedStrings.xml"));
                    sharedStrings.setJaxbElement(this.sharedStringTable);
                    workbook.addTargetPart(sharedStrings);
                }
                // Each string gets a new entry without a search for an equal one, so the total and
                // unique counts are always equal.
                CTRst crt = new CTRst();
                this.sharedStringTable.getSi().add(crt);
                List<CTRElt> relts = crt.getR();
                this.buildRichText(grid.lines, relts);
                cell.setT(STCellType.S);
                cell.setV(String.valueOf(this.sharedStringCount++));
                this.sharedStringTable.setCount(this.sharedStringCount);
                this.sharedStringTable.setUniqueCount(this.sharedStringCount);
            }
        }
    }

    /**
     * Builds one rich-text run per stretch of matching formatting. Filler characters are
     * skipped. Plain " " characters join the current run but never become the reference character,
     * so they do not split runs.
     */
    private void buildRichText(List<PdfTables.TextLine> lines, List<CTRElt> relts) {
        // Each line ends with a run whose text gets a "\n" when another line follows. That run is
        // marked to preserve whitespace so the break survives in the cell.
        for (int i = 0; i < lines.size(); ++i) {
            PdfTables.TextLine line = lines.get(i);
            this.textBuffer.setLength(0);
            PdfTables.TextChar pre = null;
            for (PdfTables.TextChar ch : line.chars) {
                if (ch.filler) continue;
                if (pre != null) {
                    if (pre.matches(ch) || ch.text.equals(" ")) {
                        this.textBuffer.append(ch.text);
                    } else {
                        relts.add(this.buildRichRun(pre, false));
                        this.textBuffer.setLength(0);
                        this.textBuffer.append(ch.text);
                    }
                } else {
                    this.textBuffer.append(ch.text);
                }
                if (ch.text.equals(" ")) continue;
                pre = ch;
            }
            boolean needSpace = false;
            if (i != lines.size() - 1) {
                this.textBuffer.append("\n");
                needSpace = true;
            }
            relts.add(this.buildRichRun(pre, needSpace));
        }
    }

    /**
     * Builds a run from textBuffer, which the caller fills just before this call. Only the size,
     * colour and font name of ch are written, with the size in whole points from halfPoints / 2.
     */
    private CTRElt buildRichRun(PdfTables.TextChar ch, boolean needSpace) {
        CTRElt relt = this.smlFactory.createCTRElt();
        CTXstringWhitespace ctx = this.smlFactory.createCTXstringWhitespace();
        ctx.setValue(this.textBuffer.toString());
        if (needSpace) {
            ctx.setSpace("preserve");
        }
        relt.setT(ctx);
        CTRPrElt rpr = this.smlFactory.createCTRPrElt();
        List<JAXBElement<?>> jaxbElements = rpr.getRFontOrCharsetOrFamily();
        CTFontSize sz = new CTFontSize();
        sz.setVal(ch.font.halfPoints / 2);
        jaxbElements.add(new JAXBElement<CTFontSize>(new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "sz"), CTFontSize.class, sz));
        if (ch.color != Integer.MIN_VALUE) {
            CTColor color = Util.toCTColor(ch.color);
            jaxbElements.add(new JAXBElement<CTColor>(new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "color"), CTColor.class, color));
        }
        CTFontName name = new CTFontName();
        name.setVal(ch.font.name);
        jaxbElements.add(new JAXBElement<CTFontName>(new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "name"), CTFontName.class, name));
        relt.setRPr(rpr);
        return relt;
    }

    /**
     * extraColumns is the number of extra columns a cell spans. "restart" starts a vertical merge and
     * "continue" marks cells covered by one. Offsets shift the references to where the table
     * starts on the sheet.
     */
    private void mergeTableCells(PdfTables.Table table, WorksheetPart worksheet, int offsetXCount, int offsetYCount) {
        // Cells marked "continue" start no range of their own; they are covered by the range of
        // the "restart" cell above them.
        for (int rowIdx = 0; rowIdx < table.rows.length; ++rowIdx) {
            PdfTables.TableRow row = table.rows[rowIdx];
            for (int j = 0; j < row.cells.length; ++j) {
                String ref = null;
                PdfTables.TableCell grid = row.cells[j];
                if (grid == null || "continue".equals(grid.vMerge)) continue;
                // horizontal and vertical merge
                if (grid.extraColumns > 0 && "restart".equals(grid.vMerge)) {
                    int x1 = (j + offsetXCount) / 26;
                    int x2 = (j + offsetXCount) % 26 + 1;
                    String start = x1 == 0 ? "" + (char)(x2 + 64) + (rowIdx + 1 + offsetYCount) : "" + (char)(x1 + 64) + (char)(x2 + 64) + (rowIdx + 1 + offsetYCount);
                    int span = grid.extraColumns;
                    // k moves past every following row whose cell in this column continues the
                    // merge. The 0-based index where it stops equals the 1-based number of the
                    // last covered row. For example, j = 1, offsets 2 and 3, extraColumns 2, and
                    // rows 1 and 2 continuing give "D4:F6".
                    int k = rowIdx + 1;
                    PdfTables.TableCell grid0;
                    while (k < table.rows.length && (grid0 = table.rows[k].cells[j]) != null && "continue".equals(grid0.vMerge)) {
                        ++k;
                    }
                    x1 = (j + span + offsetXCount) / 26;
                    x2 = (j + span + offsetXCount) % 26 + 1;
                    String end = x1 == 0 ? "" + (char)(x2 + 64) + (k + offsetYCount) : "" + (char)(x1 + 64) + (char)(x2 + 64) + (k + offsetYCount);
                    ref = start + ":" + end;
                }
                // horizontal merge only
                if (grid.extraColumns > 0 && !"restart".equals(grid.vMerge)) {
                    int x1 = (j + offsetXCount) / 26;
                    int x2 = (j + offsetXCount) % 26 + 1;
                    String start = x1 == 0 ? "" + (char)(x2 + 64) + (rowIdx + 1 + offsetYCount) : "" + (char)(x1 + 64) + (char)(x2 + 64) + (rowIdx + 1 + offsetYCount);
                    int span = grid.extraColumns;
                    x1 = (j + span + offsetXCount) / 26;
                    x2 = (j + span + offsetXCount) % 26 + 1;
                    String end = x1 == 0 ? "" + (char)(x2 + 64) + (rowIdx + 1 + offsetYCount) : "" + (char)(x1 + 64) + (char)(x2 + 64) + (rowIdx + 1 + offsetYCount);
                    ref = start + ":" + end;
                }
                // vertical merge only
                if (grid.extraColumns <= 0 && "restart".equals(grid.vMerge)) {
                    int x1 = (j + offsetXCount) / 26;
                    int x2 = (j + offsetXCount) % 26 + 1;
                    String start = x1 == 0 ? "" + (char)(x2 + 64) + (rowIdx + 1 + offsetYCount) : "" + (char)(x1 + 64) + (char)(x2 + 64) + (rowIdx + 1 + offsetYCount);
                    int k = rowIdx + 1;
                    while (k < table.rows.length) {
                        PdfTables.TableCell grid2 = table.rows[k].cells[j];
                        if (grid2 != null && "continue".equals(grid2.vMerge)) {
                            ++k;
                            continue;
                        }
                        break;
                    }
                    x1 = (j + offsetXCount) / 26;
                    x2 = (j + offsetXCount) % 26 + 1;
                    String end = x1 == 0 ? "" + (char)(x2 + 64) + (k + offsetYCount) : "" + (char)(x1 + 64) + (char)(x2 + 64) + (k + offsetYCount);
                    ref = start + ":" + end;
                }
                // Cells without a span add nothing. The merge list is created on the worksheet
                // only when the first range is added.
                if (ref == null) continue;
                CTMergeCells mergeCells = worksheet.getJaxbElement().getMergeCells();
                if (mergeCells == null) {
                    mergeCells = this.smlFactory.createCTMergeCells();
                    worksheet.getJaxbElement().setMergeCells(mergeCells);
                }
                List<CTMergeCell> mcell = mergeCells.getMergeCell();
                CTMergeCell mc = this.smlFactory.createCTMergeCell();
                mc.setRef(ref);
                mcell.add(mc);
            }
        }
    }

    /**
     * Creates the next numbered worksheet in the package and links the shared styles part to the
     * workbook. The first call also parses the stylesheet and seeds the default style ids, so new
     * fills start at 2, and new borders, fonts and cell formats start at 1.
     */
    private WorksheetPart createWorksheet() throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        int no = this.sheetCount++;
        stringBuilder.append("/xl/worksheets/sheet").append(no).append(".xml");
        WorksheetPart worksheet = this.spreadsheetPackage.createWorksheetPart(new PartName(stringBuilder.toString()), "Sheet" + no, no);
        WorkbookPart workbook = worksheet.getWorkbookPart();
        // the styles part and its default entries are created with the first sheet
        if (this.stylesheet == null) {
            this.stylesPart = new Styles(new PartName("/xl/styles.xml"));
            this.stylesheet = (CTStylesheet)XmlUtils.unmarshalString(StyleSheet.styleSheetXml, Context.jcSML, CTStylesheet.class);
            this.stylesPart.setJaxbElement(this.stylesheet);
            this.fillIds.put(-1, this.fillCount++);
            // The second increment leaves fill index 1 without a map entry, so the first new fill
            // gets index 2.
            ++this.fillCount;
            this.borderIds.put(-1, this.borderCount++);
            this.fontIds.put("1", this.fontCount++);
            this.cellStyleIds.put("0 0 0", this.cellXfCount++);
        }
        workbook.addTargetPart(this.stylesPart);
        CTSheetFormatPr sheetFormat = this.smlFactory.createCTSheetFormatPr();
        worksheet.getJaxbElement().setSheetFormatPr(sheetFormat);
        // Rows without a custom height use 14.25 points.
        sheetFormat.setDefaultRowHeight(14.25);
        return worksheet;
    }
}
