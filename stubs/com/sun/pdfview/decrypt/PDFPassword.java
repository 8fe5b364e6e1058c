/* Stand-in for the PDF library's PDFPassword: the password PDFFile opens a document with. */
package com.sun.pdfview.decrypt;

public class PDFPassword {
	private final String password;

	public PDFPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return password;
	}
}
