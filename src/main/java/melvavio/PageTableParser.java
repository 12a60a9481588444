/*
 * Turns one page's shapes and characters into tables, text boxes, loose graphics and free text
 * lines, then hands the result to the document writer. extractPage drives the work: it filters the
 * page's stroked and filled shapes, lets PageLayout.detectTables build tables from them, and folds
 * shapes that touch a table into that table's colour and order. Characters then pass through a
 * fixed chain that shrinks the page's character list at each step: table cells take theirs first,
 * large unclosed shapes next, and what remains is grouped into page lines. Table lines also
 * receive underlines and alignment, and shape text may be split into vertical columns.
 */
package melvavio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melvavio.PdfTables.PathShape;
import melvavio.PdfTables.PageContent;
import melvavio.PdfTables.Table;
import melvavio.PdfTables.TableCell;
import melvavio.PdfTables.TableRow;
import melvavio.PdfTables.TextChar;
import melvavio.PdfTables.TextLine;

// 页面表格解析器
public final class PageTableParser {
  public static final WordSpacer WORD_SPACER = new WordSpacer();

  /**
   * Order matters here: tables must claim characters before shapes do, and shapes before page
   * lines are built, because each step removes what it takes from page.chars, the same list the
   * later steps read.
   */
  public static void extractPage(
      final XlsDocument doc,
      final PageLayout page)
      throws Exception {
    final PageContent content;
    final List<PathShape> rulings = page.strokedShapes;
    final List<TextChar> chars = page.chars;
    List<PathShape> shapes = new ArrayList<PathShape>();
    // A fresh list is built so the removals below leave the page's own stroked and filled lists
    // untouched.
    shapes.addAll(rulings);
    shapes.addAll(page.filledShapes);

    if (shapes.size() > 0) {
      // 与页面大小相近且颜色为-1的方框视为页面边框, 去掉
      Collections.sort(shapes, PathShape.topLeftOrder);
      PathShape first = shapes.get(0);
      if (first.fillColor == -1 &&
          Math.abs(first.height - page.pageHeight) < 200 &&
          Math.abs(first.width - page.pageWidth) < 200) {
        shapes.remove(0);
      }

      // 去掉颜色为-1的形状
      for (int i = shapes.size() - 1; i >= 0; i--) {
        PathShape shape = shapes.get(i);
        // Colour comes from the fill for filled shapes and from the stroke otherwise; walking from
        // the end keeps the remaining indexes valid after each removal.
        int nn = shape.filled ? shape.fillColor : shape.strokeColor;
        if (nn == -1)
          shapes.remove(i);
      }
      // When detection returns null, content.tables stays null, so characters later go only to
      // shapes or page lines.
      List<Table> tbls = PageLayout.detectTables(shapes);
      if (tbls != null) {
        // A table still holding the Integer.MIN_VALUE sentinel takes its colour from the first
        // shape met in this backward walk that is thin (under 5 wide or high), solid and has no
        // path; minOrder tracks the lowest drawing order among the table's shapes.
        for (int i = shapes.size() - 1; i >= 0; i--) {
          PathShape rect = shapes.get(i);
          for (Table t : tbls) {
            if (t.intersects(rect)) {
              if (t.color == Integer.MIN_VALUE &&
                  !rect.dashed &&
                  rect.path == null &&
                  (rect.width < 5 || rect.height < 5)) {
                t.color = rect.filled ? rect.fillColor : rect.strokeColor;
              }
              if (t.minOrder > rect.order)
                t.minOrder = rect.order;
              // 虚线保留
              if (!rect.dashed &&
                  (rect.path == null ||
                      rect.path != null && (rect.numCoords == 10 || rect.numCoords == 4))) {
                // Dashed shapes are kept. So are path shapes with any numCoords other than 10 or 4,
                // so they are still drawn on their own.
                shapes.remove(i);
              }
              // Stops at the first intersecting table, so a shape touching two tables counts only
              // for the earlier one in tbls.
              break;
            }
          }
        }

        // Tables that found no thin shape keep the sentinel; one whose top-left cell has a
        // background other than -1 gets colour -1 instead, while a null top-left cell or a -1
        // background leaves the sentinel in place.
        for (Table t : tbls) {
          if (t.color != Integer.MIN_VALUE)
            continue;
          if (t.rows[0].cells[0] != null && t.rows[0].cells[0].background != -1) {
            t.color = -1;
          }
        }

        // Copies the final table colour into each non-null cell, so this must run after both
        // colour passes above.
        for (Table t : tbls) {
          for (TableRow r : t.rows) {
            for (TableCell c : r.cells) {
              if (c == null) continue;
              c.tableColor = t.color;
            }
          }
        }
      }

      // originalY of -1 means no adjustment. This runs after table detection, so detection saw the
      // original y values.
      for (PathShape rect : shapes) {
        if (rect.originalY == -1)
          continue;
        rect.y = rect.originalY;
      }

      // The shapes left here are those not folded into a table, and they become the page's loose
      // graphics.
      content = new PageContent();
      content.tables = tbls;
      content.graphics = shapes;

    } else {
      // With no shapes, content.tables stays null. assignCharsToTables then returns early and every
      // character ends up in the page lines.
      content = new PageContent();
    }

    assignCharsToTables(content, chars);
    List<PathShape> shapes2 = content.graphics;
    // content.graphics is null when the page had no shapes; the three shape steps each return
    // early on a null list.
    mergeDuplicateShapes(shapes2);
    absorbCharsIntoShapes(page, shapes2);
    collectTextShapes(content, shapes2);
    // Only characters not taken by a table or a shape are still in chars at this point.
    content.textLines = groupCharsIntoLines(chars);
    doc.writePage(page, content);
  }

  /**
   * Characters are placed into cells, each cell's characters become trimmed lines, tables with
   * underline shapes get underline ranges, and alignment is then set from the final line
   * positions.
   */
  private static void assignCharsToTables(
      final PageContent content,
      final List<TextChar> chars) {
    List<Table> tbls = content.tables;
    if (tbls == null)
      return;

    for (Table t : tbls) {
      TextChar c;
      // A character counts as inside the table when its box, from y minus height down to y,
      // intersects the table; such a character is removed from chars at the end of this iteration,
      // whether or not a row and cell below took it.
      for (int i = chars.size() - 1; i >= 0; i--) {
        c = chars.get(i);
        if (!t.intersects(
            c.x,
            c.y - c.height,
            c.width,
            c.height))
          continue;

        CHAR_LOOP: for (int r = 0; r < t.rows.length; r++) {
          TableRow row = t.rows[r];
          // The row is chosen by the character's vertical midpoint, which must satisfy top < mid
          // <= top + height. Example: y 120 and height 10 give mid 115, so a row with top 110 and
          // height 20 takes it while a row with top 115 does not.
          if (row.top >= c.y - c.height / 2 ||
              row.top + row.height < c.y - c.height / 2) {
            continue;
          }
          // Cells are scanned right to left and the first non-null cell whose left edge is at or
          // left of the character's horizontal centre takes it, so a character over a null slot
          // falls to the nearest cell on its left.
          for (int i3 = row.cells.length - 1; i3 >= 0; i3--) {
            TableCell cell = row.cells[i3];
            if (cell == null)
              continue;
            if (cell.x > c.x + c.width / 2)
              continue;

            // 纵向合并的单元格, 文字归入合并起始的单元格
            if ("continue".equals(cell.vMerge)) {
              // Walks up the same column past null cells and any other cells until a "restart"
              // cell is found; if there is none, the character stays in the continue cell.
              for (int rs = r - 1; rs >= 0; rs--) {
                TableCell rsc = t.rows[rs].cells[i3];
                if (rsc == null)
                  continue;
                if ("restart".equals(rsc.vMerge)) {
                  cell = rsc;
                  break;
                }
              }
            }

            if (cell.chars == null) {
              cell.chars = new ArrayList<TextChar>();
            }
            cell.chars.add(c);
            // Leaves the row loop too, so a character lands in at most one cell.
            break CHAR_LOOP;
          }
        }
        chars.remove(i);
      }
    }

    // 表格布局
    for (Table t : tbls) {
      layoutCellText(t);
    }

    // Lines are built only for tables with underline shapes; assignUnderlinesToLines may insert
    // filler spaces into those lines and applyUnderlines then marks the covered characters, so
    // these two calls must stay in this order.
    for (Table t : tbls) {
      List<TextLine> lines;
      if (t.underlines != null) {
        lines = collectTableLines(t);
        assignUnderlinesToLines(lines, t.underlines, content.graphics);
        applyUnderlines(lines);
      }
    }
    // Alignment runs last so it sees line bounds after trimming and after any filler spaces.
    setCellAlignment(tbls);
  }

  // 根据文字位置设置单元格的水平和垂直对齐方式
  private static void setCellAlignment(final List<Table> ts) {
    for (Table t : ts) {
      for (TableRow r : t.rows) {
        for (int i = 0; i < r.cells.length; i++) {
          TableCell c = r.cells[i];
          if (c == null) continue;
          if (c.lines != null && c.lines.size() > 0) {
            // The width is the column width plus the widths of the null slots directly to the
            // right, which this cell is treated as covering.
            int cellWidth = t.colWidths[i];
            for (int i2 = i + 1; i2 < r.cells.length; i2++) {
              if (r.cells[i2] == null) {
                cellWidth += t.colWidths[i2];
              }
              else break;
            }
            // Each line compares its left gap with its right gap; the first line whose gaps differ
            // by more than 10 fixes the alignment and stops the loop, otherwise the cell is
            // centred. Example: cell x 100, width 200 and a line at x 110, width 50 give gaps 10
            // and 140, so the cell is left aligned.
            for (TextLine l : c.lines) {
              int minus1 = (l.x - c.x);
              int minus2 = c.x + cellWidth - l.x - l.width;
              if (minus1 - minus2 > 10) {
                c.hAlign = "right";
                break;
              }
              if (minus2 - minus1 > 10) {
                c.hAlign = "left";
                break;
              }
              c.hAlign = "center";
            }

          }
        }
      }
      // Vertical alignment skips continue cells and measures each starting cell down through the
      // following rows whose slot in this column is null or continue.
      for (int ci = 0; ci < t.rows.length; ci++) {
        TableRow r = t.rows[ci];
        for (int i = 0; i < r.cells.length; i++) {
          TableCell c = r.cells[i];
          if (c == null) continue;
          if ("continue".equals(c.vMerge)) {
            continue;
          }
          int cellHeight = t.rowHeights[ci];
          for (int i2 = ci + 1; i2 < t.rows.length; i2++) {
            TableCell c2 = t.rows[i2].cells[i];
            if (c2 == null || "continue".equals(c2.vMerge)) {
              cellHeight += t.rowHeights[i2];
            }
            else break;
          }
          // Only the first and last lines matter: the gap above the first line is compared with
          // the gap below the last, using the same threshold of 10.
          if (c.lines != null && c.lines.size() > 0) {
            TextLine lf = c.lines.get(0);
            TextLine ll = c.lines.get(c.lines.size() - 1);
            int minus1 = lf.y - c.y;
            int minus2 = c.y + cellHeight - ll.y - ll.height;
            if (minus1 - minus2 > 10) {
              c.vAlign = "bottom";
              continue;
            }
            if (minus2 - minus1 > 10) {
              c.vAlign = "top";
              continue;
            }
            c.vAlign = "center";
          }
        }
      }
    }
  }

  // 把落在形状内的字符收集到形状中.
  private static void absorbCharsIntoShapes(
      final PageLayout page,
      final List<PathShape> rects) {
    if (rects == null || rects.size() <= 0)
      return;

    // This is the same list extractPage later groups into lines, so characters taken here leave
    // the page text.
    final List<TextChar> chars = page.chars;

    // Walking from the end of sortKeyOrder lets a shape later in that order take overlapping
    // characters before an earlier one can.
    Collections.sort(rects, PathShape.sortKeyOrder);
    for (int i = rects.size() - 1; i >= 0; i--) {
      PathShape rect = rects.get(i);
      // Visible, closed and dashed shapes never collect characters.
      if (rect.visible)
        continue;
      if (rect.closed || rect.dashed)
        continue;
      // 只处理宽高都不小于15的形状
      boolean del = rect.height < 15 || rect.width < 15;
      if (del)
        continue;

      for (int ci = chars.size() - 1; ci >= 0; ci--) {
        TextChar word = chars.get(ci);
        // A shape takes only characters whose order is at least its own.
        if (rect.order > word.order)
          continue;

        // The test box starts one unit below the character's top and is one unit shorter; path
        // shapes test against their path, others against their bounds.
        if (rect.path != null) {
          if (!rect.path.intersects(
              word.x,
              word.y - word.height + 1,
              word.width,
              word.height - 1))
            continue;
        } else if (!rect.intersects(
            word.x,
            word.y - word.height + 1,
            word.width,
            word.height - 1))
          continue;

        if (rect.chars == null) {
          rect.chars = new ArrayList<TextChar>();
        }
        rect.chars.add(word);
        chars.remove(ci);
      }
    }
  }

  // 文本框
  private static void collectTextShapes(
      final PageContent content,
      final List<PathShape> rects) {
    if (rects == null || rects.size() <= 0)
      return;

    // Shapes that gained characters move from the graphics list into textShapes; since the walk
    // runs backwards, textShapes holds them in reverse of their order in rects. Shapes without
    // vertical columns get lines grouped as a cell's would be, with no owning cell.
    List<PathShape> shapes = new ArrayList<PathShape>();
    for (int i = rects.size() - 1; i >= 0; i--) {
      PathShape rect = rects.get(i);
      if (rect.chars == null)
        continue;
      if (!splitVerticalText(rect)) {
        rect.lines = groupCellLines(rect.chars, null);
      }
      shapes.add(rect);
      rects.remove(i);
    }

    content.textShapes = shapes;
  }

  // 是竖排多行文字的话生成text lines并返回true.
  private static boolean splitVerticalText(final PathShape shape) {
    List<TextChar> words = shape.chars;
    Collections.sort(words, TextChar.baselineOrder);

    // 统计纵向排列的次数
    int c2 = 0;
    TextChar d2 = null;
    boolean inColumn = false;
    for (TextChar cc : words) {
      if (d2 != null) {
        if (!inColumn) {
          if (Math.abs(d2.x - cc.x) < 3 &&
              cc.y - d2.y > 5) {
            inColumn = true;
            ++c2;
          }
        }
        if (inColumn) {
          if (Math.abs(d2.x - cc.x) > 3) {
            inColumn = false;
          }
        }
      }
      d2 = cc;
    }
    if (c2 > 3) {
      shape.verticalText = true;
      List<TextLine> lines = new ArrayList<TextLine>();
      TextLine curLine = new TextLine();
      lines.add(curLine);
      d2 = null;
      // A new line begins whenever x moves by more than 3 or y grows by less than 5, so each
      // column becomes one line. Example: characters met in the order (10,20), (10,35), (30,20)
      // give two lines, the third starting a new one because x moves by 20.
      for (TextChar cc : words) {
        if (d2 != null) {
          if (Math.abs(d2.x - cc.x) > 3 ||
              cc.y - d2.y < 5) {
            curLine = new TextLine();
            lines.add(curLine);
          }
        }
        curLine.chars.add(cc);
        d2 = cc;
      }
      for (TextLine l : lines) {
        l.sortChars();
        l.updateBoundsByWidth();
      }
      shape.lines = lines;
      return true;
    }
    return false;
  }

  private static void applyUnderlines(final List<TextLine> lines) {
    for (TextLine line : lines) {
      // underlines holds flat triples of start index, exclusive end index and colour, as appended
      // by assignUnderlinesToLines. Example: a triple 0, 3, c gives characters 0, 1 and 2 the
      // underline colour c.
      List<Integer> underlines = line.underlines;
      if (underlines == null || underlines.size() <= 0)
        continue;
      List<TextChar> chars = line.chars;
      for (int i = underlines.size() - 3; i >= 0; i = i - 3) {
        int start = underlines.get(i);
        int end = underlines.get(i + 1);
        int color = underlines.get(i + 2);
        for (int i2 = start; i2 < end; i2++) {
          TextChar c = chars.get(i2);
          c.underlineColor = color;
        }
      }
    }
  }

  // 合并位置和大小几乎相同的重叠形状.
  private static void mergeDuplicateShapes(final List<PathShape> shapes) {
    if (shapes == null || shapes.size() < 2)
      return;

    // Only neighbours in keepOrder are compared, so near duplicates that this order does not place
    // side by side stay separate.
    Collections.sort(shapes, PdfTables.keepOrder);
    for (int i = shapes.size() - 1; i > 0; i--) {
      PathShape shp = shapes.get(i);
      PathShape pre = shapes.get(i - 1);
      // This pairs a filled and a stroked shape whose x, y, width and height are each within 3.
      // The kept shape gets the fill or the outline of the removed one.
      boolean del = pre.filled != shp.filled &&
          Math.abs(pre.x - shp.x) <= 3 &&
          Math.abs(pre.y - shp.y) <= 3 &&
          Math.abs(pre.width - shp.width) <= 3 &&
          Math.abs(pre.height - shp.height) <= 3 &&
          !pre.dashed &&
          !shp.dashed &&
          pre.path == null &&
          shp.path == null;
      // Example: a stroked pre at (100, 50, 200, 20) and a filled shp at (101, 50, 199, 21) merge,
      // pre becoming filled with shp's fill colour and shp being removed.
      if (del) {
        if (shp.filled) {
          pre.filled = true;
          pre.fillColor = shp.fillColor;
        } else {
          pre.outlined = true;
          pre.lineColor = shp.lineColor;
        }
        shapes.remove(i);
      }
    }
  }

  // 把横线作为下划线分配给文本行, 需要时补入空格字符.
  private static void assignUnderlinesToLines(
      List<TextLine> lines1,
      final List<PathShape> rects,
      List<PathShape> lines2) {
    // Both lists are sorted top first so two indexes can move forward together, ir over rule
    // shapes and il over lines. After a match il stays put, so the next rule can also underline
    // the same line.
    Collections.sort(lines1, TextLine.topThenLeft);
    Collections.sort(rects, PathShape.topLeftOrder);

    int ir = 0;
    int il = 0;
    while (ir < rects.size() && il < lines1.size()) {
      PathShape rect = rects.get(ir);
      int color = rect.filled ? rect.fillColor : rect.strokeColor;
      TextLine line = lines1.get(il);
      List<TextChar> chars = line.chars;
      // Lines here are never empty, because cell lines have passed trimLeadingSpaces, which drops
      // empty lines.
      TextChar cc = chars.get(0);
      boolean hasAddChars = false;
      if (Math.abs(cc.y - rect.y) < 5 &&
          (line.cell == null || line.cell.intersects(rect))) {
        TextChar cx = null;
        int start = -1;
        if (line.underlines == null) {
          line.underlines = new ArrayList<Integer>();
        }
        List<Integer> underlines = line.underlines;
        int n = chars.size();
        boolean needNextRect = true;
        int i2 = 0;
        while (i2 < n) {
          TextChar c = chars.get(i2);
          int start2 = rect.x;
          int end2 = rect.x + rect.width;
          int charStart = c.x;
          int charEnd = c.x + c.width;

          // A rule starting more than 10 left of the first character gets a leading filler
          // covering the gap, up to that character or the rule's end, whichever comes first.
          if (i2 == 0 && charStart - start2 > 10) {
            int width = (end2 > charStart ? charStart : end2) - start2;
            TextChar cxx = newSpaceChar(start2, c.y, width, c.height);
            chars.add(0, cxx);
            start = 0;
            i2++;
            n++;
            hasAddChars = true;
          }
          // start is the index of the first underlined character; when both the gap after the
          // previous character and the rule's lead before c exceed 10, a filler is inserted before
          // c and becomes the start.
          if (start == -1 && start2 <= charStart) { // 线段起点在此字符左边
            if (cx == null) {
              start = 0;
            } else if (charStart - cx.x - cx.width > 10 && charStart - start2 > 10) {
              int width = (end2 < charStart ? end2 : charStart) - start2;
              TextChar cxx = newSpaceChar(start2, c.y, width, c.height);
              chars.add(i2, cxx);
              start = i2;
              i2++;
              n++;
              hasAddChars = true;
            } else {
              start = i2;
            }
          }
          int end;
          // This branch handles every character except a last one that the rule overruns by more
          // than 10.
          if (i2 != chars.size() - 1 || end2 - charEnd <= 10) {
            if (start != -1) {
              if (cx != null && charStart - cx.x - cx.width > 10 && charStart - start2 > 10) { // 相邻字符距离远
                int width = (end2 < charStart ? end2 : charStart) - cx.x - cx.width;
                TextChar cxx = newSpaceChar(cx.x + cx.width, c.y, width, c.height);
                chars.add(i2, cxx);
                i2++;
                n++;
                hasAddChars = true;
              }
              // Example: characters at x 100, 110 and 120, each 10 wide, under a rule from 95 to
              // 135 give start 0 and, at the last character, end 3.
              if (end2 < charStart + 2 || i2 == chars.size() - 1) {
                // exclusive: the last character is in when the rule reaches it
                end = end2 < charStart + 2 ? i2 : i2 + 1;
                underlines.add(start);
                underlines.add(end);
                underlines.add(color);
                break;
              }
            }
            cx = c;
            i2++;
            continue;
          }
          // 线段超出最后一个字符
          if (start2 > charEnd && il < lines1.size() - 1 &&
              Math.abs(lines1.get(il + 1).chars.get(0).y - rect.y) < 5) {
            // 线段属于下一行
            needNextRect = false;
            // il advances without ir, so the same rule is tried against the next line on the next
            // pass.
            il++;
          } else {
            // Otherwise a filler space from the last character's end, or from the rule's start if
            // that is further right, is appended so the underline reaches the rule's end. The
            // underline range then ends at n, one past the filler.
            int start3 = start2 < charEnd ? charEnd : start2;
            int width = end2 - start3;
            TextChar cxx = newSpaceChar(start3, c.y, width, c.height);
            chars.add(cxx);
            n++;
            hasAddChars = true;
            if (start == -1) {
              start = n - 1;
            }
            end = n;
            underlines.add(start);
            underlines.add(end);
            underlines.add(color);
          }
          break;
        }
        // needNextRect is false only when the rule was handed on to the next line.
        if (needNextRect) {
          ir++;
        }
        if (hasAddChars) {
          // Inserted fillers change the line's extent, so its bounds are recomputed.
          line.updateBoundsByHeight();
        }
        continue;
      }
      // A line lying below the rule means the rule matched no line and is kept as a graphic;
      // otherwise the line lies above the rule, has no more rules, and il advances.
      if (cc.y > rect.y) {
        if (lines2 == null)
          lines2 = new ArrayList<PathShape>();
        lines2.add(rect);
        ir++;
        continue;
      }
      il++;
    }
  }

  // 生成用于补位的空格字符
  private static TextChar newSpaceChar(int x, int y, int w, int h) {
    TextChar newChar = new TextChar(" ", -1, x, y, w, h, -1);
    // The filler flag makes trimLeadingSpaces keep this space when it starts a line.
    newChar.filler = true;
    return newChar;
  }

  private static List<TextLine> collectTableLines(final Table tbl) {
    // The collected lines are the cells' own TextLine objects, so fillers and underlines added
    // later show up in the cells.
    List<TextLine> lines = new ArrayList<TextLine>();
    for (int i1 = 0; i1 < tbl.rows.length; i1++) {
      TableRow r = tbl.rows[i1];
      for (int i2 = r.cells.length - 1; i2 >= 0; i2--) {
        TableCell cell = r.cells[i2];
        if (cell == null)
          continue;
        if (cell.lines == null || cell.lines.size() <= 0)
          continue;
        lines.addAll(cell.lines);
      }
    }
    return lines;
  }

  private static void trimLeadingSpaces(final List<TextLine> lines) {
    // Removes the run of plain " " characters at the start of each line, stopping at the first
    // non-space or filler, then drops any line left empty; walking backwards keeps removal indexes
    // valid. Example: " ", " ", "A" becomes "A", and a line of only plain spaces is removed.
    for (int i = lines.size() - 1; i >= 0; i--) {
      TextLine line = lines.get(i);
      int count = 0;
      List<TextChar> chars = line.chars;
      int size = chars.size();

      for (int k = 0; k < size; k++) {
        String d = chars.get(k).text;
        if (d == null || !d.equals(" "))
          break;
        // 补入的空格字符不删除
        if (chars.get(k).filler)
          break;
        count++;
      }
      if (count != 0) {
        for (int j = count - 1; j >= 0; j--) {
          chars.remove(j);
        }
        line.updateBoundsByHeight();
      }
      if (line.chars.size() == 0)
        lines.remove(i);
    }
  }

  private static void layoutCellText(final Table t) {
    if (t == null || t.rows == null)
      return;
    for (int ir = 0, rn = t.rows.length; ir < rn; ir++) {
      TableRow r = t.rows[ir];

      for (int i2 = r.cells.length - 1; i2 >= 0; i2--) {
        TableCell cell = r.cells[i2];
        if (cell == null) {
          continue;
        }
        if (cell.chars == null) continue;
        // Cells without characters keep lines null, which collectTableLines and setCellAlignment
        // both skip.
        cell.lines = groupCellLines(cell.chars, cell);
        trimLeadingSpaces(cell.lines);
      }
    }
  }

  private static List<TextLine> groupCharsIntoLines(final List<TextChar> chars) {
    // With no characters, the single empty starting line is dropped by trimLeadingSpaces, giving
    // an empty list.
    Collections.sort(chars, TextChar.baselineOrder);
    List<TextLine> lines = new ArrayList<TextLine>();
    TextLine curLine = new TextLine();
    lines.add(curLine);
    TextChar d = null;
    for (TextChar cc : chars) {
      if (d == null) {
        curLine.chars.add(cc);
        d = cc;
        continue;
      }
      // Only the previous character is compared: the next one joins when it starts at or right of
      // its x, at most 20 past its right edge, and their spans from y minus height to y overlap or
      // touch. Example: previous x 100, width 8, y 50, height 10 and next x 115, y 52, height 10
      // give gap 7 and spans 40 to 50 and 42 to 52, so the same line.
      boolean condition = cc.x - d.x - d.width <= 20 &&
          cc.x - d.x >= 0 &&
          cc.y - cc.height - d.y <= 0 &&
          d.y - d.height - cc.y <= 0;

      if (condition) {
        curLine.chars.add(cc);
        d = cc;
        continue;
      }
      curLine = new TextLine();
      lines.add(curLine);
      curLine.chars.add(cc);
      d = cc;
    }
    for (TextLine l : lines) {
      l.updateBoundsByHeight();
    }
    trimLeadingSpaces(lines);
    return lines;
  }

  private static List<TextLine> groupCellLines(final List<TextChar> chars, final TableCell cell) {
    // A new line starts when y exceeds the previous character's by more than 4 in topOrder, and
    // characters are then reordered within each line. Each line records its cell, null for shapes,
    // which assignUnderlinesToLines uses to limit which rules can match.
    Collections.sort(chars, PdfTables.topOrder);
    List<TextLine> lines = new ArrayList<TextLine>();
    TextLine curLine = new TextLine();
    curLine.cell = cell;
    lines.add(curLine);
    TextChar d = null;
    for (TextChar cc : chars) {
      if (d != null && cc.y - d.y > 4) { // 本行应该开始新的一行
        curLine = new TextLine();
        curLine.cell = cell;
        lines.add(curLine);
      }
      curLine.chars.add(cc);
      d = cc;
    }
    for (TextLine l : lines) {
      l.sortChars();
      l.updateBoundsByHeight();
    }
    return lines;
  }

  // 所有形状都是高度不超过5的filled形状时返回true
  public static boolean allThinFills(final List<PathShape> rects) {
    for (PathShape rect : rects) {
      // Any shape that is not filled, or taller than 5, gives false. An empty list gives true.
      if (!rect.filled || rect.height > 5) {
        return false;
      }
    }
    return true;
  }

}
