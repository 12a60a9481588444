/*
 * Rasterizes a filled Area into an ARGB image cropped to a bounding rectangle. One page-sized
 * scratch image per page size is cached and reused. Each call clears it, fills the area with the
 * paint, then copies the bounds region into a fresh image the size of the bounds.
 */
package melvavio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public final class ShapeRenderer {
	/**
	 * Keyed "width-height", for example "595-842"; each scratch image is reused by every call with
	 * that page size.
	 */
	private static Map<String,BufferedImage> imageCache = new HashMap<String,BufferedImage>();
	private static void setupHints(Graphics2D g2d){
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
	private static Color transparentColor = new Color(0,0,0,0);
	/**
	 * On any exception the stack trace is printed and null is returned, for example when
	 * bounds.width is 0 and the BufferedImage constructor throws.
	 */
	public static BufferedImage renderShape(Area area, Rectangle bounds, Paint paint, int pageWidth, int pageHeight) {
		try {
			//进行裁剪
			
			String key = "" + pageWidth + "-" + pageHeight;
			BufferedImage img = imageCache.get(key);
			if(img==null) {
				imageCache.put(key,img = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_ARGB));
			}
			final Graphics2D oG2d = img.createGraphics();
			setupHints(oG2d);
			oG2d.setBackground(transparentColor);
			// The cached image still holds the previous call's pixels, so it is cleared to fully
			// transparent before filling.
			oG2d.clearRect(0,0,img.getWidth(),img.getHeight());
			
			oG2d.setPaint(paint);
			oG2d.fill(area);
			oG2d.dispose();
			final BufferedImage img3 = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);  
			final Graphics2D g2d = img3.createGraphics();
			setupHints(g2d);
			// The source and destination rectangles are the same size, so pixels are copied one to
			// one. Bounds (10, 20, 30, 40) copy page pixels x 10-40 and y 20-60 to the origin.
			g2d.drawImage(img, 0, 0, bounds.width, bounds.height, bounds.x, bounds.y, bounds.x+bounds.width, bounds.y+bounds.height, null);
			g2d.dispose();
			return img3;
		} catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
}
