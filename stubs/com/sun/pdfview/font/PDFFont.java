/* Stand-in for the PDF library's PDFFont: the switch the callers set; PDFBox picks fonts itself. */
package com.sun.pdfview.font;

public class PDFFont {
	public static boolean sUseFontSubstitution;
}
