/*
 * Stand-in for the PDF library's PDFFile, which no registry serves: only the members this
 * project calls, with the reading done by Apache PDFBox.
 */
package com.sun.pdfview;

import com.sun.pdfview.decrypt.PDFPassword;

import java.io.IOException;

import net.sf.andpdf.nio.ByteBuffer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFFile {
	private final PDDocument document;

	public PDFFile(ByteBuffer buf) throws IOException {
		this(buf, null);
	}

	public PDFFile(ByteBuffer buf, PDFPassword password) throws IOException {
		document = Loader.loadPDF(buf.getBytes(), password == null ? "" : password.toString());
	}

	public int getNumPages() {
		return document.getNumberOfPages();
	}

	public PDFPage getPage(int pagenum) {
		return getPage(pagenum, true);
	}

	/**
	 * Pages count from 1; a number outside 1..getNumPages() answers null.
	 */
	public PDFPage getPage(int pagenum, boolean wait) {
		// The wait flag is ignored and the page is always built at once.
		return pagenum < 1 || pagenum > getNumPages() ? null : new PDFPage(document, pagenum - 1);
	}

	public String getStringMetadata(String name) throws IOException {
		synchronized (document) {
			return document.getDocumentInformation().getCustomMetadataValue(name);
		}
	}
}
