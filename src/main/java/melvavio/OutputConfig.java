/*
 * Holds the output directory as a mutable static path that callers may overwrite.
 */
package melvavio;

public final class OutputConfig {
	public static String outputDir = "F:\\workspace.java\\pdf2xls\\output-xls";
}
