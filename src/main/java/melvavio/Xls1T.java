package melvavio;

import java.io.File;

public class Xls1T {
	public static void main(String[] args)throws Exception{
		// The input path is the first argument, else the fixed one here; the output goes under the
		// second argument, else OutputConfig.outputDir, with
		// ".v1.xlsx" appended.
		File file = new File(args.length > 0 ? args[0] : "F:\\workspace.java\\pdf2xls\\pdf-xlsx\\2014年日历excel版表格放假调休-节日节气.pdf");
		if (args.length > 1) OutputConfig.outputDir = args[1];
		File outputFile = new File(OutputConfig.outputDir,file.getName()  +".v1.xlsx");
		XlsDocument xls = new XlsDocument();
		xls.convert(file, outputFile,null);
	}
}
