/*
 * Exercises the package's file helpers: UnZipper extraction with two progress bars and with
 * cancellation, SBFileView listing, folder creation and keep/multi selection, SBFileCopy tree
 * copying, SBFileManager move and delete, and the SBDialogManager dialogs. Each test builds its
 * fixtures under card with the private helpers zip and write. It then drives the code under test
 * through a Robolectric activity and checks the files on disk and the widget state. The names
 * helper reads the displayed names back out of an SBFileView, so list contents can be compared as
 * plain strings.
 */
package priletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.priletec.sidesheepviewer.CardTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FilesTest extends CardTest {

	/**
	 * Writes each named entry into a new zip and returns the same File, so a call can be passed
	 * straight on. Entries whose names start with "big" get 5000 zero bytes and the rest get 10,
	 * which lets the cancel test cross its 1000-byte threshold in the middle of an entry.
	 * Try-with-resources closes the stream, so the archive is complete before anything reads it.
	 */
	private File zip(File zip, String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(new byte[entry.startsWith("big") ? 5000 : 10]);
				out.closeEntry();
			}
		}
		return zip;
	}

	private static void write(File file, String text) throws IOException {
		// mkdirs creates any missing parents such as "sub", so a nested path can be written in one
		// call; Files.write then replaces any earlier content with the text's default-charset
		// bytes.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	private static List<String> names(SBFileView view) {
		List<String> names = new ArrayList<String>();
		for (SBListItem item : view.getFileList()) {
			// The value under "file_name" is what the view shows as the row's name; the cast
			// assumes it is a String.
			names.add((String) item.getListItem().get("file_name"));
		}
		return names;
	}

	@Test
	public void unzipperExtractsBesideTheZipWithProgressAndSkipsEntriesOutside() throws Exception {
		File folder = new File(card, "books");
		folder.mkdirs();
		// "../outside.txt" resolves one level above books, into card itself, which is why the
		// later check looks for it in card rather than in folder.
		File zip = zip(new File(folder, "set.zip"), "a/one.txt", "two.txt", "../outside.txt");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SBProgressBar entries = new SBProgressBar(activity);
		SBProgressBar bytes = new SBProgressBar(activity);
		UnZipper unzipper = new UnZipper();
		unzipper.setDialog(entries, bytes, new Handler());
		// With true the call returns UNZIP_OK only after the work is done. The entry bar counts
		// all three entries, including the skipped one, so max and progress are both 3; the byte
		// bar ends at 10, the length of one entry here.
		assertEquals(UnZipper.UNZIP_OK, unzipper.runUnZip(zip, true));
		idle();
		assertTrue(new File(folder, "a/one.txt").isFile() && new File(folder, "two.txt").isFile());
		assertFalse(new File(card, "outside.txt").exists());
		assertEquals(3, entries.getMax());
		assertEquals(3, entries.getProgress());
		assertEquals(10, bytes.getProgress());

		// The activity-only setDialog with false makes runUnZip return UNZIP_NOT at once, so the
		// test polls for the extracted file and for a dialog that appears and is then dismissed.
		UnZipper threaded = new UnZipper();
		threaded.setDialog(activity, new Handler());
		File other = zip(new File(card, "other.zip"), "three.txt");
		assertEquals(UnZipper.UNZIP_NOT, threaded.runUnZip(other, false));
		waitFor(() -> new File(card, "three.txt").isFile());
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unzipperStopsWhenCancelled() throws Exception {
		File zip = zip(new File(card, "big.zip"), "big1.bin", "big2.bin");
		UnZipper unzipper = new UnZipper();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Overridden without calling super, so the bar shows nothing and only calls cancelUnZip
		// once reported byte progress passes 1000. Each big entry is 5000 bytes, so this fires
		// partway through big1.bin, leaving it short and big2.bin never created.
		SBProgressBar bytes = new SBProgressBar(activity) {
			@Override
			public void setProgress(int value) {
				if (value > 1000) {
					unzipper.cancelUnZip();
				}
			}
		};
		unzipper.setDialog(new SBProgressBar(activity), bytes, new Handler());
		assertEquals(UnZipper.UNZIP_CANCEL, unzipper.runUnZip(zip, true));
		assertTrue(new File(card, "big1.bin").length() < 5000);
		assertFalse(new File(card, "big2.bin").exists());
	}

	@Test
	public void fileViewListsAZipMakesFoldersAndKeepsSelections() throws Exception {
		File zip = zip(new File(card, "pack.zip"), "z.txt", "a.txt");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SBFileView view = new SBFileView(activity);
		activity.setContentView(view);
		// A second createFolder with the same name returns false, and the new folder is expected
		// as the last row.
		assertTrue(view.createFolder("Fresh"));
		assertFalse(view.createFolder("Fresh"));
		assertTrue(new File(card, "Fresh").isDirectory());
		assertEquals("Fresh", names(view).get(names(view).size() - 1));
		ListView list = (ListView) view.getChildAt(0);
		// Clicking the zip's row lists the entries inside it in archive order, z.txt before a.txt,
		// rather than sorted.
		list.performItemClick(null, names(view).indexOf("pack.zip"), 0);
		assertEquals(List.of("z.txt", "a.txt"), names(view));

		// Moves back to card, since the click left the view showing the zip's contents.
		view.setCurrentDirectory(card.getPath());
		view.setKeepFile(zip, SBFileView.ACTION_FILEMOVE);
		assertEquals(SBFileView.ACTION_FILEMOVE, view.getKeepAction());
		assertEquals(zip, view.getKeepFile());
		// setKeepFile records both the file and the action, yet hasKeepFile still reports false
		// here.
		assertFalse(view.hasKeepFile());
		view.addMultiKeepFile(zip);
		// A second File with the same path is not added again, so the multi-keep list holds one
		// entry.
		view.addMultiKeepFile(new File(zip.getPath()));
		assertEquals(1, view.getMultiKeepFile().size());
		view.releaseMultiKeepFile();
		assertFalse(view.hasMultiKeepFile());

		// In multi mode a row click toggles that item's multi flag instead of opening it, and
		// leaving multi mode clears the flags again.
		view.setIsMulti(true);
		list.performItemClick(null, 0, 0);
		assertTrue(((FileListItem) view.getFileList().get(0)).getMulti());
		view.setIsMulti(false);
		assertFalse(((FileListItem) view.getFileList().get(0)).getMulti());
		assertEquals(card, view.getCurrentDirectory());
	}

	@Test
	public void fileCopyCopiesATreeWithProgressAndStopsWhenCancelled() throws Exception {
		File source = new File(card, "src");
		write(new File(source, "a.txt"), "alpha");
		write(new File(source, "sub/b.txt"), "beta");
		SBProgressView progress = new SBProgressView(Robolectric.buildActivity(Activity.class).setup().get());
		SBFileCopy copy = new SBFileCopy(source, new File(card, "dst"));
		copy.setDialog(progress);
		// copyRun works on the calling thread, so the copies can be read right away. The progress
		// view ends with no bars, and the next bar gets id 1, because ids are never reused.
		copy.copyRun();
		assertEquals("beta", new String(Files.readAllBytes(new File(card, "dst/sub/b.txt").toPath())));
		assertEquals("alpha", new String(Files.readAllBytes(new File(card, "dst/a.txt").toPath())));
		idle();
		assertEquals(0, progress.getProgressNum());
		assertEquals(1, progress.addProgressBar("next"));

		SBFileCopy cancelled = new SBFileCopy(source, new File(card, "none"));
		// Cancelling before copyRun still leaves the destination folder created, since list()
		// returns an array, but nothing is copied into it.
		cancelled.onCancel();
		cancelled.copyRun();
		assertEquals(0, new File(card, "none").list().length);
	}

	@Test
	public void fileManagerDeletesTreesAndMovesFiles() throws Exception {
		write(new File(card, "from/x.txt"), "x");
		write(new File(card, "from/deep/y.txt"), "y");
		// A whole directory moves in one call, and a single file moved into an existing directory
		// keeps its name there. deleteFile removes a non-empty tree and returns false once the
		// path is gone.
		assertTrue(SBFileManager.moveFile(new File(card, "from"), new File(card, "to")));
		assertTrue(new File(card, "to/deep/y.txt").isFile());
		assertFalse(new File(card, "from/x.txt").exists());
		assertTrue(SBFileManager.moveFile(new File(card, "to/x.txt"), new File(card, "from")));
		assertTrue(new File(card, "from/x.txt").isFile());
		assertTrue(SBFileManager.deleteFile(new File(card, "to").getPath()));
		assertFalse(new File(card, "to").exists());
		assertFalse(SBFileManager.deleteFile(new File(card, "to").getPath()));
	}

	@Test
	public void dialogManagerShowsOkYesNoAndEditTextDialogs() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the listener lambdas record which answer was chosen.
		String[] answered = new String[1];
		SBDialogManager.showYESNODialog(activity, "T", "Sure?", (d, w) -> answered[0] = "yes", (d, w) -> answered[0] = "no");
		AlertDialog dialog = dialog();
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("no", answered[0]);
		SBDialogManager.showOKDialog(activity, "T", "Done", null);
		assertEquals("Done", message(dialog()));
		android.widget.EditText edit = new android.widget.EditText(activity);
		// The listener reads the EditText when the dialog is accepted, so text typed after it is
		// shown is what gets reported; the EditText is also expected to be the dialog's own view.
		SBDialogManager.showEditTextDialog(activity, edit, "T", "Name?", (d, w) -> answered[0] = edit.getText().toString());
		edit.setText("typed");
		yes(dialog());
		assertEquals("typed", answered[0]);
		assertEquals(edit, shadowOf(dialog()).getView());
	}
}
