/* Stand-in for the PDF library's PDFPaint: the anti-alias switch, read by PDFPage. */
package com.sun.pdfview;

public class PDFPaint {
	public static boolean s_doAntiAlias;
}
