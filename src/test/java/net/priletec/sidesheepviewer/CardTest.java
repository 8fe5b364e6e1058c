/*
 * Base for the Robolectric tests. Before each test it makes a fresh sdcard folder under a JUnit
 * temporary folder and reports it as mounted external storage, so every test starts with an empty
 * card. Subclasses use its helpers to run queued looper work, poll for background results, write
 * PDF fixtures, and read or answer the latest AlertDialog.
 */
package net.priletec.sidesheepviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the device's part: a mounted SD card in a temporary folder.
 */
@RunWith(SandboxRunner.class)
public abstract class CardTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File card;

	@Before
	public void mountCard() throws Exception {
		card = folder.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
	}

	/** Runs what the main looper has queued, waiting up to a few seconds for background work. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background threads finish, running what they post to the main looper. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 400 times with 25 ms sleeps, so a condition gets roughly ten seconds
		// before the final assertion fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A PDF whose page n is (200 + 100n) x (300 + 50n) points with a square of its own colour. */
	protected static File pdf(File file, int pages) throws IOException {
		try (PDDocument document = new PDDocument()) {
			for (int n = 1; n <= pages; n++) {
				// Page 1 is 300 x 350 points and page 2 is 400 x 400. The filled square always
				// covers 150 x 250 from the bottom-left origin.
				PDPage page = new PDPage(new PDRectangle(200 + 100 * n, 300 + 50 * n));
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					// The % 1 keeps red and blue within 0..1: page 1 paints (0.15, 0.2, 0.85) and
					// page 2 paints (0.3, 0.2, 0.7).
					content.setNonStrokingColor(n * 0.15f % 1, 0.2f, 1 - n * 0.15f % 1);
					content.addRect(0, 0, 150, 250);
					content.fill();
				}
			}
			// Creating the parent folders lets fixtures sit in sub-folders such as Books/c.pdf.
			file.getParentFile().mkdirs();
			document.save(file);
		}
		return file;
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static void yes(AlertDialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
