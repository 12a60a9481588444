/*
 * Supplies a fixed spreadsheet styles document as a single Java string.
 */
package melvavio;

public final class StyleSheet
{
  /**
   * A SpreadsheetML styles part holding one font of size 11 with theme color 1, two fills (none
   * and the gray125 pattern), one empty border, one cell style format and one cell format that
   * both centre text vertically, and one named cell style pointing at format 0. It has no
   * differential formats, sets default table and pivot style names, and carries an extension list
   * with default slicer and timeline styles. Each count attribute equals the number of its child
   * elements, so adding an entry means raising its count. The text declares UTF-8, so whatever
   * writes it must encode it as UTF-8 to keep the non-ASCII names intact.
   */
  public static String styleSheetXml = 
  "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" + 
  "<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" mc:Ignorable=\"x14ac x16r2 xr\" xmlns:x14ac=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac\" xmlns:x16r2=\"http://schemas.microsoft.com/office/spreadsheetml/2015/02/main\" xmlns:xr=\"http://schemas.microsoft.com/office/spreadsheetml/2014/revision\">\r\n" + 
  "	<fonts count=\"1\" x14ac:knownFonts=\"1\">\r\n" + 
  "		<font>\r\n" + 
  "			<sz val=\"11\"/>\r\n" + 
  "			<color theme=\"1\"/>\r\n" + 
  "			<name val=\"等线\"/>\r\n" + 
  "			<family val=\"2\"/>\r\n" + 
  "			<charset val=\"134\"/>\r\n" + 
  "			<scheme val=\"minor\"/>\r\n" + 
  "		</font>\r\n" + 
  "	</fonts>\r\n" + 
  "	<fills count=\"2\">\r\n" + 
  "		<fill>\r\n" + 
  "			<patternFill patternType=\"none\"/>\r\n" + 
  "		</fill>\r\n" + 
  "	<fill>\r\n" + 
  "			<patternFill patternType=\"gray125\"/>\r\n" + 
  "		</fill>" + 
  "	</fills>\r\n" + 
  "	<borders count=\"1\">\r\n" + 
  "		<border>\r\n" + 
  "			<left/>\r\n" + 
  "			<right/>\r\n" + 
  "			<top/>\r\n" + 
  "			<bottom/>\r\n" + 
  "			<diagonal/>\r\n" + 
  "		</border>\r\n" + 
  "	</borders>\r\n" + 
  "	<cellStyleXfs count=\"1\">\r\n" + 
  "		<xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\">\r\n" + 
  "			<alignment vertical=\"center\"/>\r\n" + 
  "		</xf>\r\n" + 
  "	</cellStyleXfs>\r\n" + 
  "	<cellXfs count=\"1\">\r\n" + 
  "		<xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\">\r\n" + 
  "			<alignment vertical=\"center\"/>\r\n" + 
  "		</xf>\r\n" + 
  "	</cellXfs>\r\n" + 
  "	<cellStyles count=\"1\">\r\n" + 
  "		<cellStyle name=\"常规\" xfId=\"0\" builtinId=\"0\"/>\r\n" + 
  "	</cellStyles>\r\n" + 
  "	<dxfs count=\"0\"/>\r\n" + 
  "	<tableStyles count=\"0\" defaultTableStyle=\"TableStyleMedium2\" defaultPivotStyle=\"PivotStyleLight16\"/>\r\n" + 
  "	<extLst>\r\n" + 
  "		<ext uri=\"{EB79DEF2-80B8-43e5-95BD-54CBDDF9020C}\" xmlns:x14=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/main\">\r\n" + 
  "			<x14:slicerStyles defaultSlicerStyle=\"SlicerStyleLight1\"/>\r\n" + 
  "		</ext>\r\n" + 
  "		<ext uri=\"{9260A510-F301-46a8-8635-F512D64BE5F5}\" xmlns:x15=\"http://schemas.microsoft.com/office/spreadsheetml/2010/11/main\">\r\n" + 
  "			<x15:timelineStyles defaultTimelineStyle=\"TimeSlicerStyleLight1\"/>\r\n" + 
  "		</ext>\r\n" + 
  "	</extLst>\r\n" + 
  "</styleSheet>\r\n";

}
