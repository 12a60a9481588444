package melvavio;

import java.io.File;

public class Xls1T {
	public static void main(String[] args)throws Exception{
		// The input path is fixed here; the output goes under OutputConfig.outputDir with
		// ".v1.xlsx" appended.
		File file = new File("F:\\workspace.java\\pdf2xls\\pdf-xlsx\\2014年日历excel版表格放假调休-节日节气.pdf");
		File outputFile = new File(OutputConfig.outputDir,file.getName()  +".v1.xlsx");
		XlsDocument xls = new XlsDocument();
		xls.convert(file, outputFile,null);
	}
}
