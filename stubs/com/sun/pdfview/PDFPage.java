/*
 * Stand-in for the PDF library's PDFPage: the page size and the page rendered to an Android
 * Bitmap, by Apache PDFBox. Calls lock the document, which PDFBox does not share between threads.
 */
package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDFPage {
	private final PDDocument document;
	private final int index;

	PDFPage(PDDocument document, int index) {
		this.document = document;
		this.index = index;
	}

	private PDRectangle box() {
		return document.getPage(index).getCropBox();
	}

	public float getWidth() {
		synchronized (document) {
			return box().getWidth();
		}
	}

	public float getHeight() {
		synchronized (document) {
			return box().getHeight();
		}
	}

	/**
	 * The whole page scaled to width x height; the clip is not used. Null if PDFBox fails.
	 */
	public Bitmap getImage(int width, int height, RectF clip, boolean drawbg, boolean wait) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			if (PDFPaint.s_doAntiAlias) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			// PDFBox clears the page to this colour before drawing it.
			g.setBackground(drawbg ? Color.WHITE : new Color(0, 0, 0, 0));
			synchronized (document) {
				PDRectangle box = box();
				// Rendering always finishes before the call returns, whatever wait says. x and y
				// are scaled separately, so the page can stretch to the asked size.
				new PDFRenderer(document).renderPageToGraphics(index, g,
						width / box.getWidth(), height / box.getHeight());
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			g.dispose();
		}
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
