/* Stand-in for the PDF library's PDFImage: the switch the callers set. */
package com.sun.pdfview;

public class PDFImage {
	public static boolean sShowImages;
}
