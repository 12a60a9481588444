/*
 * Small static helpers: reverse search in a boxed array, RGB to hex and xlsx colors, a
 * decimal-number check on strings, and a test that all characters of a text line match.
 */
package melvavio;

import java.util.List;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.xlsx4j.sml.CTColor;

import melvavio.PdfTables.TextChar;
import melvavio.PdfTables.TextLine;

public class Util {
	/**
	 * Returns the last index holding x, or -1; comparing with int unboxes each element, so a null
	 * entry throws NullPointerException.
	 */
	public static int lastIndexOf(Integer[] array,int x)
	{
		for(int i=array.length-1;i>=0;i--)
		{
			if(array[i]==x)
				return i;
		}
		return -1;
	}
	public static String rgbToHex(int rgb)
	{
		// Integer.MIN_VALUE serves as the no-color value and gives null.
		if(rgb==Integer.MIN_VALUE)
		{
			return null;
		}
		// Alpha bits are dropped, so 0x80FF8000 becomes "ff8000".
		int red = (rgb >> 16) & 0xff;
		int green = (rgb >> 8) & 0xff;
		int blue = (rgb) & 0xff;
		return String.format("%02x%02x%02x", red,green,blue);
	}
	public static CTColor toCTColor(int val)
	{
		CTColor color = new CTColor();
		HexBinaryAdapter ha = new HexBinaryAdapter();
		// The FF prefix adds an opaque alpha byte, giving four ARGB bytes such as FF FF 80 00.
		byte[] rgb = ha.unmarshal("FF" + rgbToHex(val));
		color.setRgb(rgb);
		return color;
	}
	/**
	 * Accepts digits with an optional leading minus and at most one point that is neither first
	 * after the sign nor last: "-3.5" passes, while ".5", "3." and "1.2.3" fail. An empty string
	 * or a lone "-" returns true.
	 */
	public static boolean isDecimal(String str)
	{
		boolean hasPoint = false;
		int first = 0;
		for(int i=0;i<str.length();i++)
		{
			char ch = str.charAt(i);
			if(!Character.isDigit(ch))
			{
				if(i==0&&ch=='-')
				{
					first = 1;
					continue;
				}
				// first is 1 after a minus sign, so a point right after the sign is rejected too.
				if(i==first|| i==str.length()-1|| hasPoint|| ch!='.')
					return false;
				hasPoint = true;
			}
		}
		return true;
	}
	public static boolean allCharsMatch(TextLine info)
	{
		List<TextChar> chars = info.chars;
		// The line must have at least one character, or get(0) throws; every later character is
		// compared with this first one.
		TextChar first = chars.get(0);
		for(int i=1;i<chars.size();i++)
		{
			TextChar ch = chars.get(i);
			if(!ch.matches(first))
				return false;
		}
		return true;
	}
	public static void main(String[] args){
		String x = "-3.03123.0211";
		System.out.println(isDecimal(x));
	}
}
