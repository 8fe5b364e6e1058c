/*
 * Wraps a PDF document for the book viewer. The file is memory-mapped and parsed by the PDFFile
 * library, and page images and sizes are taken from it on request. When loading fails, pdfFile
 * stays null, every accessor returns null or 0, and hasContent reports false.
 */
package net.priletec.ebook;

import android.graphics.Bitmap;
import android.util.Log;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.decrypt.PDFPassword;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import net.sf.andpdf.nio.ByteBuffer;

public class SPDFContent extends EBookContent {

	private PDFFile pdfFile;

	public SPDFContent(String filePath) {
		File f;
		FileInputStream fin = null;
		try {
			f = new File(filePath);
			fin = new FileInputStream(f);
			setData(fin, null);
		} catch (IOException e) {
			pdfFile = null;
			e.printStackTrace();
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Only a FileInputStream can be loaded, because setData needs its channel to map the file; any
	 * other stream leaves no content.
	 */
	public SPDFContent(InputStream in) {
		try {
			if (in instanceof FileInputStream)
				setData((FileInputStream) in, null);
		} catch (IOException e) {
			pdfFile = null;
			e.printStackTrace();
		}
	}

	/**
	 * Maps the whole channel read-only, so the PDF is read through the mapping rather than copied.
	 * The stream is closed here, and the mapping stays valid after the close.
	 */
	public void setData(FileInputStream fin, String password)
			throws IOException {
		FileChannel channel = fin.getChannel();
		MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
		Log.d("pdfcontent", "bufsize = " + buf.capacity());
		ByteBuffer bb = ByteBuffer.NEW(buf);

		if (password == null) {
			pdfFile = new PDFFile(bb);
		} else {
			pdfFile = new PDFFile(bb, new PDFPassword(password));
		}
		fin.close();
	}

	public boolean hasContent() {
		return pdfFile != null;
	}

	public String getTitle() {
		String title = null;
		if (pdfFile != null) {
			try {
				title = pdfFile.getStringMetadata("Title");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return title;
	}

	@Override
	public Bitmap getBitmap(int page) {
		Bitmap pageimage = null;
		if (pdfFile == null)
			return null;
		// Renders the page at its own size, cut to whole pixels; an OutOfMemoryError on a large
		// page returns null instead of failing.
		PDFPage pdfPage = pdfFile.getPage(page, true);

		int width = (int) pdfPage.getWidth();
		int height = (int) pdfPage.getHeight();

		try {
			pageimage = pdfPage.getImage(width, height, null, true, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return pageimage;
	}

	@Override
	public int getMaxPageNum() {
		return pdfFile != null ? pdfFile.getNumPages() : 0;
	}

	@Override
	public int getPageWidth() {
		// Width and height come from page 1 alone, so a document with mixed page sizes reports
		// only the first page's size.
		return pdfFile != null ? (int) pdfFile.getPage(1).getWidth() : 0;
	}

	@Override
	public int getPageHeight() {
		return pdfFile != null ? (int) pdfFile.getPage(1).getHeight() : 0;
	}
}
