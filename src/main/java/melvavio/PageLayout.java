/*
 * Holds a page's size and shape lists, and turns the rectangles and lines drawn on a page into
 * Table objects. detectTables filters the shapes and adds thin edge shapes for each box. It groups
 * everything by y into rows, merges rows closer than 5, and buildTables then cuts the rows into
 * tables at vertical gaps, thin fill lines and column gaps. Each candidate goes through
 * validateTable, which may drop rows from the shared row array and snaps x values to columns. It
 * then builds either a ruled grid from vertical lines or a grid from box widths. Shapes are moved
 * between lists and their x and y are rewritten in place, so the row map and its lists are mutable
 * state shared by these steps.
 */
package melvavio;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvavio.PdfTables.ImageShape;
import melvavio.PdfTables.PathShape;
import melvavio.PdfTables.Table;
import melvavio.PdfTables.TableCell;
import melvavio.PdfTables.TableRow;
import melvavio.PdfTables.TextChar;
import melvavio.PdfTables.TextLine;

public class PageLayout {
	public int pageWidth;
	public int pageHeight;

	public boolean rotated;
	public List<TextChar> texts;
	public List<TextChar> chars;

	public List<TextLine> fillShapes;
	public List<ImageShape> images;
	public List<PathShape> strokedShapes;
	public List<PathShape> filledShapes;

	/**
	 * Stores the page size and replaces each shape list with a new empty one. The lists stay null
	 * until this is called, and earlier content is discarded on every call.
	 */
	public void setPageSize(int width, int height) {
		this.pageWidth = width;
		this.pageHeight = height;

		texts = new ArrayList<TextChar>();
		chars = new ArrayList<TextChar>();

		fillShapes = new ArrayList<TextLine>();
		images = new ArrayList<ImageShape>();
		strokedShapes = new ArrayList<PathShape>();
		filledShapes = new ArrayList<PathShape>();
	}

	/**
	 * Returns null when fewer than four shapes survive filtering or when no table is left after
	 * validation; otherwise it returns the list from buildTables. The input shapes themselves go
	 * into the rows and may have their x and y changed.
	 */
	public static List<Table> detectTables(List<PathShape> infos) {
		List<PathShape> rects = new ArrayList<PathShape>();
		for (PathShape info : infos) {
			if (info.dashed || info.sortKey == -1)// 虚线丢弃
				continue;

			// A shape that carries a path is kept only when numCoords is 10 or 4; shapes without a
			// path skip this test.
			if (info.path != null) {
				if (info.numCoords == 10 || info.numCoords == 4) {

				} else {
					continue;
				}
			}
			if (info.filled) {
				// Rectangles over 200 in both directions without a colour are skipped; filled
				// shapes check fillColor and stroked ones check strokeColor.
				if (info.fillColor == -1 && info.width > 200 && info.height > 200)// 太大的矩形，不用于线框识别
					continue;
			} else {
				if (info.strokeColor == -1 && info.width > 200 && info.height > 200)// 太大的矩形，不用于线框识别
					continue;
			}
			rects.add(info);

			// Each kept shape larger than 5 in both directions also adds four edges 1 unit thick,
			// so a box takes part in row and column grouping through its sides. A 100 by 40 box at
			// (10, 20) adds edges at y 20 and y 59, and at x 10 and x 109.
			if (info.width > 5 && info.height > 5) {
				PathShape uline = new PathShape(info.x, info.y, info.width, 1, true);
				PathShape left = new PathShape(info.x, info.y, 1, info.height, true);
				PathShape bline = new PathShape(info.x, info.y + info.height - 1, info.width, 1, true);
				PathShape right = new PathShape(info.x + info.width - 1, info.y, 1, info.height, true);
				rects.add(uline);
				rects.add(right);
				rects.add(bline);
				rects.add(left);
			}
		}
		if (rects.size() < 4)
			return null;

		// Sorting before grouping leaves each row's list in topLeftOrder, since groupByRow appends
		// shapes in input order.
		rects.sort(PathShape.topLeftOrder);

		Map<Integer, List<PathShape>> rows = groupByRow(rects);// 按行分组

		Integer[] rowsy = rows.keySet().toArray(new Integer[rows.size()]);
		if (rowsy.length <= 0)
			return null;
		Arrays.sort(rowsy);// 行顺序

		// The key array must be rebuilt after a merge, because merged rows have been removed from
		// the map.
		if (mergeCloseRows(rowsy, rows)) {
			rowsy = rows.keySet().toArray(new Integer[rows.size()]);// 重新生成行
			Arrays.sort(rowsy);// 行顺序
		}
		return buildTables(rowsy, rows);
	}

	/**
	 * 组成表格对象数据
	 */
	private static List<Table> buildTables(Integer[] rowsy, Map<Integer, List<PathShape>> rows) {
		// Each table is a half-open index range [startRow, endRow) into rowsy; the first table
		// starts at row 0 and each split closes the current one.
		List<Table> tables = new ArrayList<Table>();
		Table table = new Table();
		table.startRow = 0;
		table.y = rowsy[0];
		tables.add(table);
		Integer prerowbottom = null;
		for (int i = 0; i < rowsy.length; i++) {
			Integer y = rowsy[i];
			List<PathShape> rects = rows.get(y);
			// 计算该行底边
			int rowbottom = 0;
			// In a row made only of thin fills every shape overwrites rowbottom, so it ends as the
			// bottom of the row's last shape; otherwise only shapes taller than 5 count and the
			// largest bottom wins.
			boolean fillLine = PageTableParser.allThinFills(rects);// 异常的实心线段
			for (PathShape rect : rects) {
				if (fillLine || rect.height > 5 && rowbottom < rect.y + rect.height) {
					rowbottom = rect.y + rect.height;
				}
			}
			// prerowbottom is the lowest bottom seen since the current table began. With a
			// previous bottom of 100, a row line at y 108 lies 8 below it, more than 5, so row i
			// opens a new table.
			if (prerowbottom != null && y - prerowbottom > 5) {// 线段与线段有空隙，当作两张表
				table.endRow = i;
				table = new Table();
				table.startRow = i;
				tables.add(table);
				prerowbottom = null;
			} else if (fillLine && i < rowsy.length - 1 && !hasContentAbove(i, rowsy, rows)) {// 出现异常的实心线段，当作两张表
				table.endRow = i + 1;
				table = new Table();
				table.startRow = i + 1;
				tables.add(table);
				prerowbottom = null;
			}
			if (prerowbottom == null || prerowbottom < rowbottom)
				prerowbottom = rowbottom;
		}
		// The table still open at the end runs to the last row.
		table.endRow = rowsy.length;

		List<Table> addtables = new ArrayList<Table>();
		// Walking from the end lets splitTableByColumns remove entry i without shifting the tables
		// not yet visited.
		for (int i = tables.size() - 1; i >= 0; i--) {
			Table tb = tables.get(i);
			List<Table> tbls;
			if (!((tbls = splitTableByColumns(tables, tb, rowsy, rows, i)) == null || tbls.size() <= 0)) {
				addtables.addAll(tbls);
			}
		}
		// Split pieces are kept apart here because collectRowRuns has already validated them; only
		// the unsplit tables are validated now.
		for (int i = tables.size() - 1; i >= 0; i--) {
			Table tb = tables.get(i);
			validateTable(tb, rowsy, rows);
			if (tb.rejected)
				tables.remove(i);
		}
		if (addtables.size() > 0)
			tables.addAll(addtables);

		if (tables.size() == 0)
			return null;

		// fillGrids runs last, so split pieces get their missing first cells too.
		fillGrids(tables);

		return tables;
	}

	/**
	 * 补齐空白格子
	 */
	private static void fillGrids(List<Table> tables) {
		// For a row whose first cell is missing, a cell is added at the table's left edge, and its
		// extraColumns grows by one for each following empty cell up to the first filled one,
		// after a value of -1 is reset to 0. For cells [null, null, X] with extraColumns starting
		// at -1, the new cell ends with extraColumns 1.
		for (Table tb : tables) {
			for (int i = 0; i < tb.rows.length; i++) {
				TableRow row = tb.rows[i];
				TableCell[] grids = row.cells;
				if (grids[0] == null) {
					grids[0] = new TableCell(tb.x, row.top, row.height);
					for (int j = 1; j < grids.length; j++) {
						if (grids[j] != null)
							break;
						if (grids[0].extraColumns == -1)
							grids[0].extraColumns = 0;
						grids[0].extraColumns++;
					}
				}
			}
		}
	}

	/**
	 * 根据列将表格拆分开来
	 */
	private static List<Table> splitTableByColumns(List<Table> tables, Table tb, Integer[] rowsy, Map<Integer, List<PathShape>> rows, int tbindex) {
		// Tables of fewer than two rows are left as they are; null tells buildTables there is
		// nothing to add.
		if (tb.endRow - tb.startRow < 2)// 少于两行，不继续做
			return null;
		List<PathShape> shapes = new ArrayList<PathShape>();
		for (int i = tb.startRow; i < tb.endRow; i++) {
			int rowy = rowsy[i];
			shapes.addAll(rows.get(rowy));
		}
		// The shapes of all the table's rows are pooled and regrouped by exact x to find the
		// table's columns.
		shapes.sort(PathShape.leftTopOrder);
		Map<Integer, List<PathShape>> columns = groupByColumn(shapes);// 按列分组

		Integer[] columnsx = columns.keySet().toArray(new Integer[columns.size()]);
		Arrays.sort(columnsx);// 列顺序

		if (mergeCloseColumns(columnsx, columns)) {
			columnsx = columns.keySet().toArray(new Integer[columns.size()]);// 重新生成列
			Arrays.sort(columnsx);// 列顺序
		}

		// 根据列检测表格，列与列之间有空隙时分开
		int maxx = -1;
		boolean split = false;
		List<Table> tbls = new ArrayList<Table>();
		int preX = -1;
		for (int i = 0; i < columnsx.length; i++) {
			Integer colx = columnsx[i];
			// maxx is the rightmost edge of the columns seen so far. A column whose x is more than
			// 8 past it starts a new piece: with edges reaching 200, a column at 215 gives 207 >
			// 200, so the shapes at or left of 200 are split off first.
			if (maxx != -1 && colx - 8 > maxx) {// 右侧列右边界超出table, 不在同一张表中
				preX = maxx;
				split = true;
				splitRowsAt(tb, rowsy, rows, preX, tbls, false);
			}
			List<PathShape> infos = columns.get(colx);
			for (PathShape info : infos) {
				if (info.x + info.width > maxx)
					maxx = info.x + info.width;
			}
		}
		// After any split, the remaining shapes form the last piece and the original table is
		// removed from the list. Without a split the returned list is empty and the table stays.
		if (split) {
			splitRowsAt(tb, rowsy, rows, preX, tbls, true);
			tables.remove(tbindex);
		}
		return tbls;
	}

	/**
	 * Moves shapes out of the shared row lists into a new row map: only shapes whose x is at most
	 * preX when last is false, every remaining one otherwise. Moved shapes are removed from rows,
	 * so each call takes just the shapes between the previous split and preX. The new rows go to
	 * collectRowRuns, which adds the accepted pieces to tbls.
	 */
	private static void splitRowsAt(Table tb, Integer[] rowsy, Map<Integer, List<PathShape>> rows, int preX, List<Table> tbls, boolean last) {
		Map<Integer, List<PathShape>> newRows = new HashMap<Integer, List<PathShape>>();
		for (int j = tb.startRow; j < tb.endRow; j++) {
			int y = rowsy[j];
			List<PathShape> tmps = rows.get(y);
			if (tmps.size() == 2) {
				PathShape shp1 = tmps.get(0);
				PathShape shp2 = tmps.get(1);
				// Rows that match this test stay in the original row list in every call, so they
				// join no piece.
				if (shp1.width < 5 && shp2.width < 140) {
					continue;// 两侧边框移除，否则也会分成两组
				}
			}
			// Iterating from the end lets remove(x) run without skipping elements; the moved
			// shapes end up in reverse order.
			for (int x = tmps.size() - 1; x >= 0; x--) {
				if ((last || tmps.get(x).x <= preX)) {
					List<PathShape> infos = newRows.get(y);
					if (infos == null) {
						infos = new ArrayList<PathShape>();
						newRows.put(y, infos);
					}
					infos.add(tmps.get(x));
					tmps.remove(x);
				}
			}
		}
		// Reassigning the parameter only changes the local reference, so the caller's rowsy array
		// is untouched.
		rowsy = newRows.keySet().toArray(new Integer[newRows.size()]);
		Arrays.sort(rowsy);
		Table tb2 = new Table();
		tb2.startRow = 0;
		tb2.endRow = rowsy.length;
		// A single row cannot form a table, so only two or more rows are passed on.
		if (tb2.endRow > 1) {
			collectRowRuns(tb2, rowsy, newRows, tbls);
		}
	}

	/**
	 * Cuts the rows into runs of consecutive non-empty rows. A run that ends at an empty row, or
	 * reaches endRow, is validated and added to tbls unless rejected. Validation uses this rowsy
	 * and this row map, so the row indices refer to the new map only.
	 */
	private static void collectRowRuns(Table tb2, Integer[] rowsy, Map<Integer, List<PathShape>> rows, List<Table> tbls) {
		int start = -1;
		int end = -1;
		Table tb1 = new Table();
		for (int j = tb2.startRow; j < tb2.endRow; j++) {
			int y = rowsy[j];
			List<PathShape> tmps = rows.get(y);
			if (tmps == null || tmps.size() <= 0) {
				if (start != -1) {
					end = j;
					tb1.startRow = start;
					tb1.endRow = end;
					validateTable(tb1, rowsy, rows);
					if (!tb1.rejected)
						tbls.add(tb1);
					start = -1;
				}
				continue;
			}
			if (start == -1) {
				start = j;
			}
		}
		if (start != -1 && end == -1) {
			tb1.startRow = start;
			tb1.endRow = tb2.endRow;
			validateTable(tb1, rowsy, rows);
			if (!tb1.rejected)
				tbls.add(tb1);
		}
	}

	/**
	 * Walks columns right to left and moves a column less than 5 to the right onto the x of its
	 * left neighbour, saving the old x in originalX. Unlike rows, prex always advances, so chains
	 * collapse step by step.
	 */
	private static boolean mergeCloseColumns(Integer[] columnsx, Map<Integer, List<PathShape>> columns) {
		boolean removed = false;
		Integer prex = null;
		for (int i = columnsx.length - 1; i >= 0; i--) {
			Integer x = columnsx[i];
			// Example: columns 100, 103, 106. At 103 the shapes of 106 move to 103; at 100 the
			// combined list of 103 moves to 100. All end at x 100, and the former 106 shapes are
			// left with originalX 103.
			if (prex != null && prex != x && prex - x < 5) {// 列线与列线如果有 距离太近，合并列，
				List<PathShape> rects = columns.get(x);
				List<PathShape> prerects = columns.get(prex);
				for (PathShape rect : prerects) {
					rect.originalX = rect.x;
					rect.x = x;
				}
				rects.addAll(prerects);
				rects.sort(PathShape.leftTopOrder);
				columns.remove(prex);
				removed = true;
			}
			prex = x;
		}
		return removed;
	}

	/**
	 * 根据列分组
	 */
	private static Map<Integer, List<PathShape>> groupByColumn(List<PathShape> rects) {
		// Keys are exact x values; each list keeps the input order, which the caller sorted with
		// leftTopOrder.
		Map<Integer, List<PathShape>> columns = new HashMap<Integer, List<PathShape>>();
		for (int i = 0; i < rects.size(); i++) {
			PathShape rect = rects.get(i);
			List<PathShape> cells = columns.get(rect.x);
			if (cells == null) {
				cells = new ArrayList<PathShape>();
				columns.put(rect.x, cells);
			}
			cells.add(rect);
		}
		return columns;
	}

	/**
	 * Takes the bottom of the row's line from its first shape, using the y before merging
	 * (originalY when not -1). Returns true as soon as a shape in an earlier row ends less than 5
	 * below that bottom; a bottom of 290 against a line bottom of 300 gives -10 and counts. For i
	 * 0 there are no earlier rows, so the result is false.
	 */
	private static boolean hasContentAbove(int i, Integer[] rowsy, Map<Integer, List<PathShape>> rows) {
		int y = rowsy[i];
		int curbottom = rows.get(y).get(0).originalY == -1 ? rows.get(y).get(0).y : rows.get(y).get(0).originalY;
		curbottom += rows.get(y).get(0).height;
		for (int j = 0; j < i; j++) {
			for (PathShape info : rows.get(rowsy[j])) {
				int infoy = info.originalY == -1 ? info.y : info.originalY;
				if (infoy + info.height - curbottom < 5) {// 在之上，且底边冲入线段不超过5
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 验证表格是否错误
	 */
	private static void validateTable(Table tb, Integer[] rowsy, Map<Integer, List<PathShape>> rows) {
		if (tb.endRow - tb.startRow < 2) {// 少于两行，不继续做
			tb.rejected = true;
			return;
		}

		if (tb.endRow - tb.startRow == 2) {
			int count = rows.get(rowsy[tb.startRow]).size() + rows.get(rowsy[tb.startRow + 1]).size();
			if (count < 4) {// 只有两根横线，不用于表格
				tb.rejected = true;
				return;
			}
		}
		// w is overwritten for each row, so after the loop it holds only the last row's extent,
		// from its leftmost x to its rightmost right edge.
		int w = 0;
		for (int j = tb.startRow; j < tb.endRow; j++) {
			List<PathShape> tmps = rows.get(rowsy[j]);
			int x1 = Integer.MAX_VALUE;
			int x2 = Integer.MIN_VALUE;
			for (int k = 0; k < tmps.size(); k++) {
				PathShape shp;
				if ((shp = tmps.get(k)).x < x1)
					x1 = shp.x;
				if (shp.x + shp.width > x2)
					x2 = shp.x + shp.width;
			}
			w = x2 - x1;
		}
		for (int j = tb.startRow; j < tb.endRow; j++) {
			List<PathShape> tmps = rows.get(rowsy[j]);
			int w2 = 0;
			for (int k = 0; k < tmps.size(); k++) {
				PathShape info = tmps.get(k);
				// w2 sums the widths of coloured shapes only; a fill or stroke colour of -1 is
				// treated as no colour, as in detectTables.
				if ((info.filled && info.fillColor != -1) || (!info.filled && info.strokeColor != -1)) {
					w2 += info.width;
				}
			}
			// A row whose coloured width falls more than 20 short of w is a candidate for removal,
			// except the table's first row.
			if (w2 < w - 20) {
				if (j == tb.startRow)
					continue;
				boolean rm = true;
				for (PathShape temp : rows.get(rowsy[j])) {// 上方行中有落在本区域内的矩形时保留该行，否则丢掉该行
					if (!(temp.filled && temp.fillColor == -1 || !temp.filled && temp.strokeColor == -1)) {
						int tempy = temp.originalY == -1 ? temp.y : temp.originalY;
						tempy += temp.height;
						for (int n = 0; n < j; n++) {
							for (PathShape tmp : rows.get(rowsy[n])) {
								int y = tmp.originalY == -1 ? tmp.y : tmp.originalY;
								// An earlier-row shape counts when its bottom reaches to within 5
								// of this shape's bottom or lower, and it lies inside this shape's
								// x range widened by 2 on each side; one such match keeps the row.
								if (y + tmp.height - tempy > -5) {
									if (tmp.x > temp.x - 2 && tmp.x + tmp.width < temp.x + temp.width + 2) {
										rm = false;
										continue;
									}
								}
							}
						}
					}
				}
				if (rm) {
					// Before the row is dropped, its undashed thin horizontal shapes (wider than
					// 5, under 5 high) are saved in tb.underlines.
					for (int k = 0; k < tmps.size(); k++) {
						PathShape info = tmps.get(k);
						if (info.dashed || info.width <= 5 || info.height >= 5)
							continue;
						if (tb.underlines == null) {
							tb.underlines = new ArrayList<>();
						}
						tb.underlines.add(info);
					}

					// Dropping a row shifts the later entries of the shared rowsy array left by
					// one and shrinks endRow, so j is stepped back to re-examine the entry that
					// moved into place.
					for (int s = j; s < tb.endRow - 1; s++) {
						// The shift stays inside this table's range, so other tables' slices of
						// rowsy are not disturbed; rowsy[endRow - 1] keeps a stale copy that falls
						// out of range.
						rowsy[s] = rowsy[s + 1];
					}
					tb.endRow--;
					j--;
				}
			}
		}

		// Snapping here makes shapes within 5 of each other share one x before the column list
		// below is formed.
		alignColumns(tb, rowsy, rows);// 按列将部分矩形合并到一列

		// 线段列
		Set<Integer> xlist = new HashSet<>();
		// Slices rowsy[startRow..endRow) are the table's own row positions, endRow exclusive.
		Integer[] yArray = new Integer[tb.endRow - tb.startRow];
		for (int i = tb.startRow, j = 0; i < tb.endRow; i++, j++) {
			Integer y = rowsy[i];
			yArray[j] = y;

			List<PathShape> infos = rows.get(y);
			infos.sort(PathShape.leftTopOrder);// 按 x 排序

			if (infos != null) {
				for (PathShape info : infos) {
					// Only coloured shapes define column positions; fewer than two distinct x
					// values cannot make a grid.
					int color = info.filled ? info.fillColor : info.strokeColor;
					if (color != -1) {
						xlist.add(info.x);
					}
				}
			}
		}
		if (xlist.size() < 2) {
			tb.rejected = true;
			return;
		}

		Integer[] xArray = xlist.toArray(new Integer[xlist.size()]);
		Arrays.sort(xArray);// 列顺序

		int[] vlines = new int[xArray.length]; // 每列是否存在纵线
		float maxx = -1;
		for (int j = 0; j < yArray.length; j++) {
			Integer y = yArray[j];
			List<PathShape> tmps = rows.get(y);
			if (tmps != null) {
				for (int m = 0; m < tmps.size(); m++) {
					PathShape shp = tmps.get(m);
					if ((shp.x + shp.width) > maxx) {
						maxx = shp.x + shp.width;
					}
					// A shape taller than 5 and narrower than 5 is a vertical line and marks its
					// column.
					if (shp.height > 5 && shp.width < 5) {// 存在纵线
						int k = Util.lastIndexOf(xArray, shp.x);
						if (vlines[k] == 0) {
							vlines[k] = 1;
						}
					}
				}
			}
		}
		int num = 0;
		// The marks are then inverted: vlines ends 0 where a column has a vertical line and 1
		// where it has none, and num counts the columns that have one.
		for (int i = xArray.length - 1; i >= 0; i--) {
			if (vlines[i] == 0) {
				vlines[i] = 1;
			} else {
				vlines[i] = 0;
				num++;
			}
		}
		// The ruled builder needs at least two columns with vertical lines, a line in the first
		// column, no shape ending more than 5 past the last x, and not exactly two lined columns
		// among more than two x positions. For x 50, 150, 250, all with lines and a right edge of
		// 251, num is 3 and the ruled builder is used.
		if (num >= 2 && vlines[0] != 1 && !(maxx - xArray[xArray.length - 1] > 5) && !(num == 2 && xArray.length > 2)) {
			buildRuledTable(tb, yArray, rows, xArray);
		} else {
			buildGridFromWidths(tb, rowsy, rows, xArray, yArray);// 根据行分组
		}
	}

	/**
	 * 存在框线的表格抽取
	 */
	private static void buildRuledTable(Table tb, Integer[] yArray, Map<Integer, List<PathShape>> rows, Integer[] xArray) {
		int w;
		int extraRow = 0;
		tb.x = xArray[0];
		tb.y = yArray[0];
		tb.height = yArray[yArray.length - 1] - yArray[0] + 1;

		// Widths are the gaps between consecutive x positions, so n positions give n - 1 columns
		// and the last position is the right border; x 50, 150, 250 give widths 100 and 100 and a
		// table width of 201.
		int[] widths = tb.colWidths = new int[xArray.length - 1];
		for (int i = 1; i < xArray.length; i++) {
			widths[i - 1] = xArray[i] - xArray[i - 1];
		}

		w = 0;
		for (int i = 0; i < widths.length; i++) {
			w += widths[i];
		}
		tb.width = w + 1;

		// computeRowHeights sets tb.rowHeights and tb.height; an extraRow of 1 adds a row below
		// the last line.
		extraRow = computeRowHeights(tb, yArray, rows);

		int[] heights = tb.rowHeights;

		TableRow[] rowdatas = tb.rows = new TableRow[yArray.length - 1 + extraRow];// 行数
		for (int i = 0; i < yArray.length - 1 + extraRow; i++) {
			Integer y = yArray[i];

			TableRow row = new TableRow(y, heights[i]);
			TableCell[] cells = row.cells = new TableCell[widths.length];
			rowdatas[i] = row;

			List<PathShape> tmps = rows.get(y);
			for (int m = 0; m < tmps.size(); m++) {
				PathShape shp = tmps.get(m);
				// Cells start where a vertical line starts; a line on the last x has no column of
				// its own and is skipped.
				if (shp.height > 5 && shp.width < 5) {// 高度大于5，当作竖线
					int col = Util.lastIndexOf(xArray, shp.x);
					if (col >= cells.length)
						continue;
					TableCell _info = new TableCell(shp.x, y, shp.height);
					cells[col] = _info;
				}
			}

			for (int m = 0; m < tmps.size(); m++) {
				PathShape shp = tmps.get(m);
				// This runs after all the row's cells exist, so a box taller and wider than 5
				// whose top-left equals a cell's position colours that cell wherever it sits in
				// the list.
				if (shp.height > 5 && shp.width > 5) {// 后加入，重写覆盖
					for (int j = 0; j < cells.length; j++) {
						TableCell _cell = cells[j];
						if (_cell != null) {
							if (_cell.x == shp.x && _cell.y == shp.y) {
								_cell.background = shp.fillColor;
							}
						}
					}
				}
			}

			// An empty slot gets a cell when an earlier row has a cell in the same column and that
			// row holds a shape within 3 of the cell's x that reaches more than 5 below this row's
			// top, so a vertical line passes through this row.
			for (int j = cells.length - 1; j >= 0; j--) {
				if (cells[j] == null) {
					for (int m = i - 1; m >= 0; m--) {
						TableCell pre = rowdatas[m].cells[j];
						if (pre != null) {
							Integer prey = yArray[m];
							boolean coveredAbove = false;
							for (PathShape sp : rows.get(prey)) {// 在纵向有
								if (Math.abs(sp.x - pre.x) < 3 && sp.y + sp.height > y + 5) {
									coveredAbove = true;
									break;
								}
							}
							if (coveredAbove) {
								cells[j] = new TableCell(xArray[j], row.top, row.height);
								List<PathShape> temp1 = rows.get(y);
								for (int n = temp1.size() - 1; n >= 0; n--) {
									PathShape temp = temp1.get(n);
									if (temp.x == pre.x && temp.height > 5 && temp.width > 5) {
										cells[j].background = temp.fillColor;
										break;
									}
								}
							}
						}
					}
				}
			}

			// A row without vertical lines still gets one cell at the table's left edge, coloured
			// by the first shape taller than 5 with a fill colour.
			if (isEmptyRow(row)) {
				TableCell _info = new TableCell(tb.x);
				for (int j = 0; j < tmps.size(); j++) {
					PathShape info = tmps.get(j);
					if (info.height > 5 && info.fillColor != -1) {// 有填充区域
						_info.background = info.fillColor;
						break;
					}
				}
				row.cells[0] = _info;
			}
			// Spans must be set before markVerticalMerges, which compares extraColumns and builds
			// its test box from the cell width.
			computeColumnSpans(cells, widths);

			if (i > 0) {
				TableCell[] preCells = rowdatas[i - 1].cells;
				markVerticalMerges(preCells, cells, tmps);
			}
		}
		// Heights are assigned only after every row exists, since merged cells take the heights of
		// the rows below them.
		propagateRowSpans(rowdatas, heights);
		// Filled rectangles that contain a cell override its background with their colour.
		assignCellText(tb, rows);// 完整线框的表格，根据包含单元格的填充矩形判断

	}

	/**
	 * Gathers the filled shapes larger than 5 in both directions from every row in the map, not
	 * only this table's rows, and gives each cell the fill colour of the first one that contains
	 * it.
	 */
	private static void assignCellText(Table tb, Map<Integer, List<PathShape>> rows) {
		TableRow[] rowdatas = tb.rows;
		List<PathShape> shps = new ArrayList<PathShape>();
		for (Integer key : rows.keySet()) {
			for (PathShape sp : rows.get(key)) {
				if (!sp.filled) {
					continue;
				}
				if (sp.width > 5 && sp.height > 5) {
					shps.add(sp);
				}
			}
		}
		for (TableRow row : rowdatas) {
			TableCell[] _matrix = row.cells;
			for (TableCell _info : _matrix) {
				if (_info != null) {
					for (PathShape sp : shps) {
						if (sp.contains(_info)) {
							_info.background = sp.fillColor; // 如果被标上填充色
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets each cell to its row's height; the vMerge values restart and continue come from
	 * markVerticalMerges.
	 */
	private static void propagateRowSpans(TableRow[] rows, int[] heights) {
		for (int j = 0; j < rows.length; j++) {
			TableCell[] row = rows[j].cells;
			for (int i = 0; i < row.length; i++) {
				TableCell cell = row[i];
				if (cell != null) {
					cell.height = heights[j];
				}
				// A restart cell adds the height held at that moment by each later cell marked
				// continue in its column, and that cell's height is set to 0.
				if (cell != null && "restart".equals(cell.vMerge)) {
					for (int n = j + 1; n < rows.length; n++) {
						TableCell nextGrid = rows[n].cells[i];
						if (nextGrid != null && "continue".equals(nextGrid.vMerge)) {
							cell.height += nextGrid.height;
							nextGrid.height = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * A cell continues the one above when they share the same extraColumns and no horizontal line
	 * crosses it. The test box is narrowed by 2 on each side so vertical borders touching the cell
	 * are not counted.
	 */
	private static void markVerticalMerges(TableCell[] preCells, TableCell[] cells, List<PathShape> rects) {
		for (int m = 0; m < cells.length; m++) {
			TableCell cell = cells[m];
			TableCell preGrid = preCells[m];
			if (cell != null && preGrid != null && cell.extraColumns == preGrid.extraColumns) {
				boolean continueFlag = true;// 是否连续的
				for (int k = 0; k < rects.size(); k++) {
					PathShape info;
					// PathShape is passed to Rectangle.intersects, so it is a Rectangle; only thin
					// horizontal shapes in the current row count as separating lines.
					if ((info = rects.get(k)).height < 5 && info.width > 5) {// 高度小于5，当作横线
						// 查看当前单元格是否被线段穿过，穿过即不连续
						Rectangle temp = new Rectangle(cell.x + 2, cell.y, cell.width - 4, cell.height);
						if (temp.intersects(info)) {
							continueFlag = false;
							break;
						}
					}
				}
				if (continueFlag) {// 连续的
					cell.vMerge = "continue";
					// A cell that already continues the one above it keeps that marker, so a run
					// has a single restart at its top.
					if (preGrid.vMerge == null)
						preGrid.vMerge = "restart";
				}
			}
		}
	}

	/**
	 * extraColumns becomes the number of further grid columns a cell covers up to the next non-null
	 * cell, as XlsDocument.mergeTableCells reads it. For widths 30, 40, 50 and cells [A, null, B],
	 * A gets width 70 and extraColumns 1.
	 */
	private static void computeColumnSpans(TableCell[] matrix, int[] widths) {
		for (int j = 0; j < matrix.length; j++) {
			TableCell _info = matrix[j];
			if (_info != null) {
				int column = 1;
				int width = widths[j];
				for (int m = j + 1; m < matrix.length; m++) {
					if (matrix[m] != null)
						break;
					width += widths[m];
					column++;
				}
				// A cell with no empty neighbour to its right keeps its existing extraColumns.
				if (column > 1)
					_info.extraColumns = column - 1;

				_info.width = width;
			}
		}
	}

	private static boolean isEmptyRow(TableRow row) {
		for (TableCell cell : row.cells) {
			if (cell != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Used when the grid lacks usable vertical lines. It first checks that each row's boxes touch
	 * edge to edge and that the rows have about the same total width, and rejects the table
	 * otherwise.
	 */
	private static void buildGridFromWidths(Table tb, Integer[] rowsy, Map<Integer, List<PathShape>> rows, Integer[] xArray, Integer[] yArray) {
		int w1 = 0;
		int num = 0;
		for (int i = tb.startRow; i < tb.endRow; i++) {
			List<PathShape> rects = rows.get(rowsy[i]);
			if (rects == null)
				continue;
			int w2 = 0;
			PathShape prerect = null;
			int count = 0;
			for (PathShape rect : rects) {
				if (rect.height < 5 || rect.width < 5) // 隐藏矩形
					continue;
				if (prerect == null) {
					prerect = rect;
					w2 += rect.width;
					count++;
					continue;
				}
				// A shape at the same x as the previous one is treated as the same column and is
				// neither counted nor gap-checked.
				if (prerect.x != rect.x) {
					w2 += rect.width;
					count++;
					// 单元格之间有空余时，丢弃该表格
					if (!(Math.abs(prerect.x + prerect.width - rect.x) > 5)) {

					} else {
						tb.rejected = true;
						return;
					}
				}
				prerect = rect;
			}
			// Row totals are compared with the last row that had boxes; totals of 300 and 320
			// differ by 20, more than 15, and the table is rejected.
			if (w1 != 0 && w2 != 0) {
				if (Math.abs(w1 - w2) > 15) {
					tb.rejected = true;
					return;
				}
			}
			if (w2 != 0) {
				w1 = w2;
				if (count > num)
					num = count;
			}
		}
		// At least one row must hold boxes in two different columns.
		if (num < 2) {
			tb.rejected = true;
			return;
		}

		tb.rejected = false;

		int[] widths = tb.colWidths = new int[xArray.length - 1];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = xArray[i + 1] - xArray[i];
		}

		tb.x = xArray[0];
		tb.y = yArray[0];

		int w = 0;
		for (int i = 0; i < widths.length; i++) {
			w += widths[i];
		}
		tb.width = w + 1;

		int extraRow = computeRowHeights(tb, yArray, rows);

		int[] heights = tb.rowHeights;
		TableRow[] rowdatas = tb.rows = new TableRow[yArray.length - 1 + extraRow];// 行数
		for (int i = 0; i < yArray.length - 1 + extraRow; i++) {
			Integer y = yArray[i];

			TableRow row = new TableRow(y, heights[i]);
			TableCell[] cells = row.cells = new TableCell[widths.length];
			rowdatas[i] = row;

			List<PathShape> rects = rows.get(y);
			int count2 = 0;
			PathShape prerect = null;
			for (int m = 0; m < rects.size(); m++) {
				PathShape rect = rects.get(m);
				// A shape at the same x as the last one used is skipped when that one was taller
				// than 5, so stacked boxes at one x give one cell.
				if (prerect == null || prerect.x != rect.x || !(prerect.height > 5)) {
					if (rect.width < 5)// 隐藏的字段
						continue;
					int col;
					if ((col = Util.lastIndexOf(xArray, rect.x)) < cells.length && rect.height > 5) {
						TableCell _info = new TableCell(rect.x, y, heights[i]);
						_info.background = rect.fillColor;
						cells[col] = _info;
						count2++;
					}
					prerect = rect;
				}
			}

			// When no cell was placed and the row has exactly as many shapes as columns, shape m
			// becomes cell m at its own x.
			if (count2 == 0 && cells.length == rects.size()) {
				// 可能因为缺少线框，将字段当作了单元格做的处理
				for (int m = 0; m < cells.length; m++) {
					PathShape rect = rects.get(m);
					TableCell _info = new TableCell(rect.x, y, heights[i]);
					cells[m] = _info;
				}
			}

			// Counted from the right, each non-null cell gets the number of empty cells after it
			// in extraColumns.
			int count = 0;
			// For cells [A, null, null, B, null], B gets extraColumns 1 and A gets 2.
			for (int m = cells.length - 1; m >= 0; m--) {
				if (cells[m] == null)
					count++;
				else if (count != 0) {
					cells[m].extraColumns = count;
					count = 0;
				}
			}
		}
	}

	/**
	 * 计算行高
	 */
	private static int computeRowHeights(Table tb, Integer[] yArray, Map<Integer, List<PathShape>> rows) {
		int extraRow = 0;
		int h = 0;
		for (PathShape rect : rows.get(yArray[yArray.length - 1])) {
			if (rect.height > 5) {// 最后一根线上出现高度较大的矩形，按其高度再算一行
				extraRow = 1;
				h = rect.height;
				break;
			}
		}

		int[] heights = new int[yArray.length - 1 + extraRow];
		for (int i = 1; i < yArray.length; i++) {
			heights[i - 1] = yArray[i] - yArray[i - 1];
		}
		if (extraRow == 1) {
			heights[yArray.length - 1] = h;
		}

		int h2 = 0;
		for (int i = 0; i < heights.length; i++) {
			h2 += heights[i];
		}
		tb.height = h2 + 1;

		tb.rowHeights = heights;
		return extraRow;
	}

	/**
	 * 按列将部分矩形合并到一列
	 */
	private static void alignColumns(Table tb, Integer[] rowsy, Map<Integer, List<PathShape>> rows) {
		// 每行矩形按X偏移排序，x坐标近似的合并为同一个
		for (int i = tb.startRow; i < tb.endRow; i++) {
			Integer y = rowsy[i];
			List<PathShape> infos;
			Integer currentx = null;
			if ((infos = rows.get(y)) != null) {
				for (PathShape info : infos) {
					// Within a row the anchor stays fixed while shapes snap to it: for x 100, 104,
					// 108 the 104 becomes 100, and 108, being 8 away, becomes the next anchor.
					if (currentx != null && Math.abs(currentx - info.x) < 5) {
						info.x = currentx;
					} else {
						currentx = info.x;
					}
				}
			}
		}
		Set<Integer> alignx = new HashSet<Integer>();
		for (int i = tb.startRow; i < tb.endRow; i++) {
			Integer y = rowsy[i];
			List<PathShape> infos;
			if ((infos = rows.get(y)) != null) {
				for (PathShape info : infos) {
					alignx.add(info.x);
				}
			}
		}
		Integer[] xArray = alignx.toArray(new Integer[alignx.size()]);
		Arrays.sort(xArray);
		List<Integer> xlist = new ArrayList<Integer>();
		Integer currentx = null;
		// Sorted x values from all rows are thinned so that kept values are more than 5 apart:
		// 100, 103, 107 keeps 100 and 107.
		for (Integer x : xArray) {
			if (currentx == null || Math.abs(x - currentx) > 5) {
				xlist.add(x);
				currentx = x;
			}
		}
		xArray = xlist.toArray(new Integer[xlist.size()]);
		for (int i = tb.startRow; i < tb.endRow; i++) {
			Integer y = rowsy[i];
			List<PathShape> infos;
			if ((infos = rows.get(y)) != null) {
				for (PathShape info : infos) {
					for (Integer x : xArray) {
						// Each shape takes the first kept value within 5 of it, so 103 becomes
						// 100.
						if (Math.abs(x - info.x) < 5) {
							info.x = x;
							break;
						}
					}

				}
			}
		}
	}

	/**
	 * 根据行分组
	 */
	private static Map<Integer, List<PathShape>> groupByRow(List<PathShape> rects) {
		// Keys are exact y values; each list keeps the topLeftOrder of the input.
		Map<Integer, List<PathShape>> rows = new HashMap<Integer, List<PathShape>>();
		for (int i = 0; i < rects.size(); i++) {
			PathShape rect = rects.get(i);
			List<PathShape> cells = rows.get(rect.y);
			if (cells == null) {
				cells = new ArrayList<PathShape>();
				rows.put(rect.y, cells);
			}
			cells.add(rect);
		}
		return rows;
	}

	/**
	 * 合并距离过近的行
	 */
	private static boolean mergeCloseRows(Integer[] rowsy, Map<Integer, List<PathShape>> rows) {
		boolean removed = false;
		boolean remove = false;
		Integer prey = null;
		// Walks from the lowest row upward and moves a row less than 5 above the row below it onto
		// that lower row's y, keeping the old y in originalY. After a merge prey does not advance,
		// so later rows are measured against the same lower row: for 100, 103, 106 the 103 row
		// joins 106, and 100, being 6 away, stays.
		for (int i = rowsy.length - 1; i >= 0; i--) {
			Integer y = rowsy[i];
			if (prey != null && prey != y && prey - y < 5) {// 行线与行线距离太近，合并行
				List<PathShape> rects = rows.get(y);
				List<PathShape> prerects = rows.get(prey);
				for (PathShape rect : rects) {
					rect.originalY = rect.y;
					rect.y = prey;
				}
				prerects.addAll(rects);
				prerects.sort(PathShape.leftTopOrder);
				rows.remove(y);
				removed = true;
				remove = true;
			}
			if (!remove)
				prey = y;
			remove = false;
		}
		return removed;
	}

}
