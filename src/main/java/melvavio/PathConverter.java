/*
 * Converts java.awt shapes into DrawingML path XML for spreadsheet drawings, and reads or mirrors
 * a path's point data through Path2D's private fields. toDrawingPath walks the segments, shifts
 * each point by an origin, flips y against the page height and scales points to EMUs.
 * wrapPathInDrawing embeds such a path list in a fixed, cell-anchored shape and parses it with
 * docx4j. The reflective Field handles are static state that initFields fills lazily before
 * getNumCoords and flipPathY read them.
 */
package melvavio;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.lang.reflect.Field;

import org.docx4j.XmlUtils;
import org.docx4j.dml.spreadsheetdrawing.CTDrawing;

public final class PathConverter {
	/**
	 * DrawingML uses 12700 EMUs per typographic point, so 2.5 points becomes 31750.
	 */
	static final int emuPerPoint = 12700;
	/**
	 * w and h are the shape's extent in points, x and y the origin subtracted from each point,
	 * pageHeight flips y from bottom-up to top-down, and close forces a final close.
	 */
	public static String toDrawingPath(Shape path,double w,double h, int x,int y, int pageHeight, boolean close) {
		final StringBuffer sb = new StringBuffer(40);
		PathIterator pi = path.getPathIterator(null);
		final float[] seg = new float[6];
		boolean hasClose = false;
		// Sizes are truncated by the long cast, so w = 100.3 gives 1273810, not a rounded value.
		sb.append("<a:path w=\"").append((long)(w*emuPerPoint)).append("\" h=\"").append((long)(h*emuPerPoint)).append("\">");
		while(!pi.isDone()) {
			final int segType = pi.currentSegment(seg);
			switch(segType) {
			case PathIterator.SEG_MOVETO:
				// With pageHeight 842, a point y of 700 and origin y 100, py is 842 - 700 - 100 =
				// 42 points. Move and line points are capped at w and h from above only, and
				// negative values pass through.
				final double px = Math.min(w,seg[0] - x),py = Math.min(h,pageHeight - seg[1] - y);
				sb.append("<a:moveTo><a:pt x=\"").append((long)(px*emuPerPoint)).append("\" y=\"").append((long)(py*emuPerPoint)).append("\" /></a:moveTo>");
				break;
			case PathIterator.SEG_LINETO:
				final double px2 = Math.min(w,seg[0] - x),py2 = Math.min(h,pageHeight - seg[1] - y);
				sb.append("<a:lnTo><a:pt x=\"").append((long)(px2*emuPerPoint)).append("\" y=\"").append((long)(py2*emuPerPoint)).append("\" /></a:lnTo>");
				break;
			case PathIterator.SEG_QUADTO:
				// Curve control points are shifted and flipped like move and line points but are
				// not capped at w or h.
				final float q0x = seg[0] - x, q0y = pageHeight - seg[1] - y;
				final float q1x = seg[2] - x, q1y = pageHeight - seg[3] - y;
				sb.append("<a:quadBezTo><a:pt x=\"").append((long)(q0x*emuPerPoint)).append("\" y=\"").append((long)(q0y*emuPerPoint)).append("\" /><a:pt x=\"").append((long)(q1x*emuPerPoint)).append("\" y=\"").append((long)(q1y*emuPerPoint)).append("\" /></a:quadBezTo>");
				break;
			case PathIterator.SEG_CUBICTO:
				final float b0x = seg[0] - x, b0y = pageHeight - seg[1] - y;
				final float b1x = seg[2] - x, b1y = pageHeight - seg[3] - y;
				final float b2x = seg[4] - x, b2y = pageHeight - seg[5] - y;
				sb.append("<a:cubicBezTo><a:pt x=\"").append((long)(b0x*emuPerPoint)).append("\" y=\"").append((long)(b0y*emuPerPoint)).append("\" /><a:pt x=\"").append((long)(b1x*emuPerPoint)).append("\" y=\"").append((long)(b1y*emuPerPoint)).append("\" /><a:pt x=\"").append((long)(b2x*emuPerPoint)).append("\" y=\"").append((long)(b2y*emuPerPoint)).append("\" /></a:cubicBezTo>");
				break;
			case PathIterator.SEG_CLOSE:
				hasClose = true;
				sb.append("<a:close/>");
				break;
			default:
				// Any other segment type stops conversion with an Error instead of emitting an
				// incomplete path.
				throw new Error("invalid segmentType:" + segType);
			}
			pi.next();
		}
		// A close is added only when the path had none and the caller asked for one, so a path
		// never ends with two.
		if(!hasClose&&close) {
			sb.append("<a:close/>");
		}
		sb.append("</a:path>");
		// The buffer always holds at least the opening and closing tags, so the trimmed string is
		// returned.
		return sb.length()>0?sb.toString().trim():"";
	}
	/**
	 * Reads Path2D's private coordinate count; any failure, such as refused access or a shape that
	 * is not a Path2D, yields 0.
	 */
	public static int getNumCoords(Shape path) {
		initFields();
		try {
			return numCoordsField.getInt(path);
		} catch(Exception ex) {
			return 0;
		}
	}
	/**
	 * A non-null floatCoordsField marks the lookup as done. If the lookup throws, the fields stay
	 * null and the next call retries, and callers then fail inside their own catch blocks.
	 */
	private static void initFields(){
		if(floatCoordsField!=null) return;//已初始化过了的
		try {
			// floatCoords is declared on Path2D.Float and the other three fields on Path2D, so
			// flipPathY needs a float-based path such as GeneralPath.
			floatCoordsField = Path2D.Float.class.getDeclaredField("floatCoords");
			pointTypesField = Path2D.class.getDeclaredField("pointTypes");
			numTypesField = Path2D.class.getDeclaredField("numTypes");
			numCoordsField = Path2D.class.getDeclaredField("numCoords");
			floatCoordsField.setAccessible(true);
			pointTypesField.setAccessible(true);
			numTypesField.setAccessible(true);
			numCoordsField.setAccessible(true);
		} catch(Exception ex) {
		}
	}
	/**
	 * Shared by all callers; written only by initFields.
	 */
	private static Field floatCoordsField,pointTypesField,numTypesField,numCoordsField;
	// mirrors the y coordinates of the path's points in place, via its private fields
	public static void flipPathY(GeneralPath path,int pageHeight) {
		try {
			initFields();
			// The coordinates are read straight from the path's backing array, so edits below
			// change the path itself.
			float[] floatCoords = (float[]) floatCoordsField.get(path);
			byte[] pointTypes = (byte[]) pointTypesField.get(path);
			int numTypes = (Integer) numTypesField.get(path);
			int pos = 0;
			// pos counts floats consumed: moveTo and lineTo take 2, quadTo 4 and cubicTo 6, while
			// close takes none. For moveTo, lineTo, close the y values sit at indices 1 and 3.
			// Applying y' = pageHeight - y twice restores the original path.
			for(int i=0;i<numTypes;i++) {
				switch(pointTypes[i]) {
				case PathIterator.SEG_MOVETO:
					floatCoords[pos+1] = pageHeight - floatCoords[pos+1];
					pos += 2;
					break;
				case PathIterator.SEG_LINETO:
					floatCoords[pos+1] = pageHeight - floatCoords[pos+1];
					pos += 2;
					break;
				case PathIterator.SEG_QUADTO:
					floatCoords[pos+1] = pageHeight - floatCoords[pos+1];
					floatCoords[pos+3] = pageHeight - floatCoords[pos+3];
					pos += 4;
					break;
				case PathIterator.SEG_CUBICTO:
					floatCoords[pos+1] = pageHeight - floatCoords[pos+1];
					floatCoords[pos+3] = pageHeight - floatCoords[pos+3];
					floatCoords[pos+5] = pageHeight - floatCoords[pos+5];
					pos += 6;
					break;
				default:
					break;
				}
			}
			// The flipped array is stored back into the path's field.
			floatCoordsField.set(path, floatCoords);
		} catch(Exception ex) {
			// without access the path would stay unflipped and be drawn mirrored
			throw new IllegalStateException("cannot flip the path; the JVM needs --add-opens java.desktop/java.awt.geom=ALL-UNNAMED", ex);
		}
	}
	/**
	 * path must be one or more <a:path> elements, such as toDrawingPath output, and is spliced
	 * into a:pathLst without escaping. The anchor cells, offsets and style are fixed whatever the
	 * path contains. Malformed XML makes the parse throw.
	 */
	public static CTDrawing wrapPathInDrawing(String path) throws Exception {
		String shapeXml = "<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">"+
		"<xdr:twoCellAnchor>\n"+
		"\t\t<xdr:from>\n"+
		"\t\t\t<xdr:col>7</xdr:col>\n"+
		"\t\t\t<xdr:colOff>581025</xdr:colOff>\n"+
		"\t\t\t<xdr:row>7</xdr:row>\n"+
		"\t\t\t<xdr:rowOff>170093</xdr:rowOff>\n"+
		"\t\t</xdr:from>\n"+
		"\t\t<xdr:to>\n"+
		"\t\t\t<xdr:col>12</xdr:col>\n"+
		"\t\t\t<xdr:colOff>371521</xdr:colOff>\n"+
		"\t\t\t<xdr:row>19</xdr:row>\n"+
		"\t\t\t<xdr:rowOff>57150</xdr:rowOff>\n"+
		"\t\t</xdr:to>\n"+
		"\t\t<xdr:sp macro=\"\" textlink=\"\">\n"+
		"\t\t\t<xdr:nvSpPr>\n"+
		"\t\t\t\t<xdr:cNvPr id=\"3\" name=\"任意多边形: 形状 2\">\n"+
		"\t\t\t\t\t<a:extLst>\n"+
		"\t\t\t\t\t\t<a:ext uri=\"{FF2B5EF4-FFF2-40B4-BE49-F238E27FC236}\">\n"+
		"\t\t\t\t\t\t\t<a16:creationId xmlns:a16=\"http://schemas.microsoft.com/office/drawing/2014/main\" id=\"{24B7B4FE-A549-404E-BED7-2DD70BFCE017}\"/>\n"+
		"\t\t\t\t\t\t</a:ext>\n"+
		"\t\t\t\t\t</a:extLst>\n"+
		"\t\t\t\t</xdr:cNvPr>\n"+
		"\t\t\t\t<xdr:cNvSpPr/>\n"+
		"\t\t\t</xdr:nvSpPr>\n"+
		"\t\t\t<xdr:spPr>\n"+
		"\t\t\t\t<a:custGeom>\n"+
		"\t\t\t\t\t<a:rect l=\"l\" t=\"t\" r=\"r\" b=\"b\"/>\n"+
		"\t\t\t\t\t<a:pathLst >"+path+"</a:pathLst>\n"+
		"\t\t\t\t</a:custGeom>\n"+
		"\t\t\t</xdr:spPr>\n"+
		"\t\t\t<xdr:style>\n"+
		"\t\t\t\t<a:lnRef idx=\"2\">\n"+
		"\t\t\t\t\t<a:schemeClr val=\"accent1\">\n"+
		"\t\t\t\t\t\t<a:shade val=\"50000\"/>\n"+
		"\t\t\t\t\t</a:schemeClr>\n"+
		"\t\t\t\t</a:lnRef>\n"+
		"\t\t\t\t<a:fillRef idx=\"1\">\n"+
		"\t\t\t\t\t<a:schemeClr val=\"accent1\"/>\n"+
		"\t\t\t\t</a:fillRef>\n"+
		"\t\t\t\t<a:effectRef idx=\"0\">\n"+
		"\t\t\t\t\t<a:schemeClr val=\"accent1\"/>\n"+
		"\t\t\t\t</a:effectRef>\n"+
		"\t\t\t\t<a:fontRef idx=\"minor\">\n"+
		"\t\t\t\t\t<a:schemeClr val=\"lt1\"/>\n"+
		"\t\t\t\t</a:fontRef>\n"+
		"\t\t\t</xdr:style>\n"+
		"\t\t\t<xdr:txBody>\n"+
		"\t\t\t\t<a:bodyPr vertOverflow=\"clip\" horzOverflow=\"clip\" rtlCol=\"0\" anchor=\"t\"/>\n"+
		"\t\t\t\t<a:lstStyle/>\n"+
		"\t\t\t\t<a:p>\n"+
		"\t\t\t\t\t<a:pPr algn=\"l\"/>\n"+
		"\t\t\t\t\t<a:endParaRPr lang=\"zh-CN\" altLang=\"en-US\" sz=\"1100\"/>\n"+
		"\t\t\t\t</a:p>\n"+
		"\t\t\t</xdr:txBody>\n"+
		"\t\t</xdr:sp>\n"+
		"\t\t<xdr:clientData/>\n"+
		"\t</xdr:twoCellAnchor>\n"+
	 		"</xdr:wsDr>";
		// unwrap strips the JAXBElement wrapper so the root can be cast to CTDrawing.
		return (CTDrawing) XmlUtils.unwrap(XmlUtils.unmarshalString(shapeXml));
	}
}
