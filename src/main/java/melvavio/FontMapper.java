/*
 * Resolves a PDFBox font and a size to a shared FontInfo. The font name loses a six-letter subset
 * prefix and is then translated through a fixed alias table. The font's class name, the name and
 * the size form a key into one static cache, which getHalfSizeFont also fills, so equal keys
 * return the same FontInfo instance.
 */
package melvavio;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFont;

import melvavio.PdfTables.FontInfo;

public final class FontMapper {
	/**
	 * Keys look like "<class> <name> <size>", for example "PDType0Font Times New Roman 12.0",
	 * since a float size prints with its decimal.
	 */
	private static final Map<String, FontInfo> fontCache = new HashMap<String, FontInfo>();
	/**
	 * Maps PDF font names to the names FontInfo is configured with; names not in the table pass
	 * through unchanged.
	 */
	private static Map<String, String> fontNameMap;
	static {
		fontNameMap = new HashMap<String, String>();
		fontNameMap.put("SIL-Hei-Med-Jian", "Arial Unicode MS");
		fontNameMap.put("STSong-Light", "宋体");
		fontNameMap.put("MicrosoftYaHei-Bold", "微软雅黑");
		fontNameMap.put("MicrosoftYaHei", "微软雅黑");
		fontNameMap.put("YaHei", "微软雅黑");
		fontNameMap.put("KaiTi", "楷体_GB2312");
		fontNameMap.put("TimesNewRomanPSMT", "Times New Roman");
	}
	/**
	 * Line spacing ratios keyed by the mapped names, not by raw PDF names.
	 */
	private static Map<String, Float> lineSpacingRatios;
	static {
		lineSpacingRatios = new HashMap<String, Float>();
		lineSpacingRatios.put("微软雅黑", 1.7f);
		lineSpacingRatios.put("楷体_GB2312", 1.7f);
		lineSpacingRatios.put("Times New Roman",1.167f);
	}
	public static FontInfo getFont(PDFont font, float sz){
		String className = font.getClass().getSimpleName();
		String name = font.getName();
		if(name==null) name = "";
		// strip a subset prefix such as "ABCDEF+"
		if(name.length()>6 && name.charAt(6)=='+') name = name.substring(7);
		// For example "ABCDEF+TimesNewRomanPSMT" is first stripped to "TimesNewRomanPSMT" and
		// becomes "Times New Roman" here.
		final String mappedName = fontNameMap.get(name);
		if(mappedName!=null) name = mappedName;
		String key = className + " " + name + " " + sz;
		FontInfo fnt = fontCache.get(key);
		// A new FontInfo is built and configured only on a cache miss.
		if(fnt==null) fontCache.put(key, fnt = new FontInfo().configure(className, name, sz));
		return fnt;
	}
	/**
	 * Looks up or creates the FontInfo of the same class and name at halfPoints/2f, in the cache
	 * getFont uses.
	 */
	public static FontInfo getHalfSizeFont(FontInfo fnt){
		// Float division, e.g. halfPoints 21 keys and configures size 10.5; this matches the key
		// format in getFont to share entries.
		String key = fnt.className + " " + fnt.name + " " + fnt.halfPoints/2f;
		FontInfo rst = fontCache.get(key);
		if(rst==null) fontCache.put(key, rst = new FontInfo().configure(fnt.className, fnt.name, fnt.halfPoints/2f));
		return rst;
	}
}
