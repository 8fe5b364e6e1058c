/*
 * Drives SideSheepViewerActivity through Robolectric on CardTest's temporary card. The first tab
 * is the bookshelf and the second is an SBFileView over the card. Helpers find the tabs and views,
 * click list positions located by name, answer the AlertDialogs the activity shows, and run the
 * options menu as the activity builds it. A PDF added to the shelf becomes
 * card/SideSheepViewer/<name>/app, with .info/soninfo.xml and .info/icon.png beside it. Copying
 * and folder creation finish in background work, so tests wait for a dialog or an item count
 * before checking files.
 */
package net.priletec.sidesheepviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import priletec.common.FileListItem;
import priletec.common.SBFileView;
import priletec.common.SBListItem;
import priletec.common.SBProgressDialog;
import priletec.common.SBTab;
import priletec.scds.ScdsContentInfo;

public class AppTest extends CardTest {

	private SideSheepViewerActivity start() {
		// setup takes the activity through create, start and resume and makes it visible; idle
		// then runs whatever those steps posted to the main looper.
		SideSheepViewerActivity activity = Robolectric.buildActivity(SideSheepViewerActivity.class).setup().get();
		idle();
		return activity;
	}

	private static String tabName(SBTab tab, int index) {
		// A tab's label is the textView1 inside its switch view, which is the view clicked to
		// change tabs.
		return ((TextView) tab.getTabContent(index).getSwitchView().findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void startShowsShelfAndCardTabsAndAdSlot() {
		SideSheepViewerActivity activity = start();
		SBTab tab = activity.findViewById(R.id.tab);
		assertEquals(2, tab.getListSize());
		assertEquals("Bookshelf", tabName(tab, 0));
		assertEquals("SD card", tabName(tab, 1));
		assertTrue(tab.getCurrentTabContent().getContentView() instanceof BookShelfContentView);
		assertTrue(tab.getTabContent(1).getContentView() instanceof SBFileView);
		LinearLayout main = activity.findViewById(R.id.mainview);
		// In the default locale an AdView is appended as mainview's last child, and admakerview
		// stays gone.
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
		assertEquals(View.GONE, activity.findViewById(R.id.admakerview).getVisibility());
		// Starting the activity creates the shelf folder on the card, which is why later listings
		// of the card root include SideSheepViewer.
		assertTrue(new File(card, "SideSheepViewer").isDirectory());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void japaneseLocaleUsesAdMakerSlot() {
		SideSheepViewerActivity activity = start();
		LinearLayout main = activity.findViewById(R.id.mainview);
		// The ja-rJP qualifier makes the activity use the admakerview slot and show it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.admakerview).getVisibility());
		assertEquals(2, main.getChildCount());
	}

	@Test
	public void unmountedStorageShowsErrorByStateAndOkFinishes() {
		String[][] cases = {
				{ Environment.MEDIA_SHARED, "The SD card is shared over USB. Turn off USB storage and start again." },
				{ Environment.MEDIA_REMOVED, "No SD card is inserted." },
				{ Environment.MEDIA_UNMOUNTABLE, "The SD card cannot be read." } };
		for (String[] state : cases) {
			// Each case overrides the mounted state that CardTest set, before a new activity
			// starts; the positive button of the error dialog then finishes that activity.
			ShadowEnvironment.setExternalStorageState(state[0]);
			SideSheepViewerActivity activity = start();
			AlertDialog dialog = dialog();
			assertEquals(state[1], message(dialog));
			yes(dialog);
			assertTrue(activity.isFinishing());
		}
	}

	private File shelf() {
		return new File(card, "SideSheepViewer");
	}

	private static SBTab tab(SideSheepViewerActivity activity) {
		return activity.findViewById(R.id.tab);
	}

	private static void showTab(SideSheepViewerActivity activity, int index) {
		tab(activity).getTabContent(index).getSwitchView().performClick();
		idle();
	}

	private static SBFileView fileView(SideSheepViewerActivity activity) {
		return (SBFileView) tab(activity).getTabContent(1).getContentView();
	}

	private static BookShelfContentView shelfView(SideSheepViewerActivity activity) {
		return (BookShelfContentView) tab(activity).getTabContent(0).getContentView();
	}

	private static List<String> fileNames(SBFileView view) {
		List<String> names = new ArrayList<String>();
		for (SBListItem item : view.getFileList()) {
			names.add(((FileListItem) item).getFile().getName());
		}
		return names;
	}

	private static void tapFile(SBFileView view, String name) {
		// The click position is the name's index in getFileList, so this relies on the ListView
		// (the SBFileView's first child) showing items in that order.
		int position = fileNames(view).indexOf(name);
		((ListView) view.getChildAt(0)).performItemClick(null, position, position);
		idle();
	}

	private static List<String> shelfNames(BookShelfContentView view) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getContentSize(); i++) {
			names.add((String) ((ScdsContentInfo) view.getListItem(i)).getParam("name"));
		}
		return names;
	}

	private static void tapShelf(BookShelfContentView view, String name) {
		int position = shelfNames(view).indexOf(name);
		// getChildAt(position) is that position's cell only while the grid's first visible item is
		// item 0, which holds for the few items these tests create.
		view.performItemClick(view.getChildAt(position), position, position);
		idle();
	}

	private static void longPressShelf(BookShelfContentView view, String name) {
		int position = shelfNames(view).indexOf(name);
		// The long-click listener is called directly instead of simulating a long press; the tests
		// then expect the item's context menu dialog.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(position), position, position);
		idle();
	}

	/** Picks an item of the context menu dialog that is showing. */
	private static void chooseContextItem(String title) {
		AlertDialog menu = dialog();
		ListView list = menu.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The context menu appears as an AlertDialog whose list rows are the MenuItems
			// themselves, so their titles are compared as text.
			if (title.equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context item " + title);
	}

	/** The options menu as the activity creates and prepares it. */
	private static Menu optionsMenu(SideSheepViewerActivity activity) {
		// The PopupMenu only supplies an empty Menu. onCreateOptionsMenu fills it and
		// onPrepareOptionsMenu sets the enabled states for the activity's current state, such as
		// which tab is shown or whether an item waits to be pasted.
		Menu menu = new PopupMenu(activity, tab(activity)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void chooseOption(SideSheepViewerActivity activity, int id) {
		Menu menu = optionsMenu(activity);
		// Asserting enabled first keeps a test from selecting an item the user could not press.
		assertTrue(menu.findItem(id).isEnabled());
		activity.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	/** Answers the dialog with an EditText that is showing. */
	private static void typeName(String name) {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		yes(dialog);
	}

	private static void back(SideSheepViewerActivity activity) {
		// Both down and up are dispatched, so the key is seen whichever of the two the activity
		// handles.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Adding to the shelf: the card tab, the PDF, "Add to bookshelf"; waits for the delete question. */
	private void addToShelf(SideSheepViewerActivity activity, File pdf) throws Exception {
		showTab(activity, 1);
		tapFile(fileView(activity), pdf.getName());
		chooseContextItem("Add to bookshelf");
		// Copying runs in the background behind a progress dialog; the delete question appearing
		// is the sign that the copy has finished.
		waitFor(() -> "Delete the original file?".equals(message(dialog())));
	}

	private void newFolder(SideSheepViewerActivity activity, String name) throws Exception {
		int before = shelfView(activity).getContentSize();
		chooseOption(activity, R.id.newFolder);
		typeName(name);
		// Folder creation is also asynchronous, so the wait is for one more shelf item than
		// before.
		waitFor(() -> shelfView(activity).getContentSize() == before + 1);
	}

	@Test
	public void cardTabListsFoldersAndPdfsByNameAndBackClimbsToTheCardRoot() throws Exception {
		pdf(new File(card, "b.pdf"), 1);
		pdf(new File(card, "A.pdf"), 1);
		// The hidden dot-file and the .txt file must not appear in the listing.
		pdf(new File(card, ".hidden.pdf"), 1);
		Files.write(new File(card, "notes.txt").toPath(), "x".getBytes());
		pdf(new File(card, "Books/c.pdf"), 1);
		SideSheepViewerActivity activity = start();
		showTab(activity, 1);
		SBFileView files = fileView(activity);
		// Plain String order would put b.pdf last, after SideSheepViewer, so the listing is not a
		// case-sensitive sort.
		assertEquals(List.of("A.pdf", "b.pdf", "Books", "SideSheepViewer"), fileNames(files));
		tapFile(files, "Books");
		assertEquals(List.of("c.pdf"), fileNames(files));
		// The first back climbs from Books to the card root; a second back at the root finishes
		// the activity.
		back(activity);
		assertEquals(card.getPath(), files.getCurrentDirectory().getPath());
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingPdfOffersOpenWhichStartsTheViewer() throws Exception {
		File pdf = pdf(new File(card, "read.pdf"), 1);
		SideSheepViewerActivity activity = start();
		showTab(activity, 1);
		tapFile(fileView(activity), "read.pdf");
		chooseContextItem("Open");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EBookViewerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(pdf.getPath(), started.getStringExtra("filePath"));
	}

	@Test
	public void addToBookshelfCopiesWithInfoAndIconThenMayDeleteTheOriginal() throws Exception {
		File pdf = pdf(new File(card, "Book One.pdf"), 2);
		byte[] original = Files.readAllBytes(pdf.toPath());
		SideSheepViewerActivity activity = start();
		addToShelf(activity, pdf);
		boolean progressShown = false;
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			// The progress dialog may already have closed, so every dialog shown so far is
			// searched rather than only the latest.
			progressShown |= shown instanceof SBProgressDialog;
		}
		assertTrue(progressShown);
		// The shelf entry is named after the file without .pdf, and the PDF is stored byte for
		// byte as app.
		File book = new File(shelf(), "Book One");
		assertArrayEquals(original, Files.readAllBytes(new File(book, "app").toPath()));
		String xml = new String(Files.readAllBytes(new File(book, ".info/soninfo.xml").toPath()));
		assertTrue(xml, xml.contains("<name>Book One</name>") && xml.contains("<contenttype>application/pdf</contenttype>"));
		Bitmap icon = BitmapFactory.decodeFile(new File(book, ".info/icon.png").getPath());
		// Fixture page 1 is 300 x 350, so scaling its long side to 120 gives a width of 300 * 120
		// / 350, about 102.9, which is asserted as 103.
		assertEquals(120, Math.max(icon.getWidth(), icon.getHeight()));
		assertEquals(103, icon.getWidth());
		// The coloured square fills the bottom 250 of the page's 350 points, about the lower 86
		// icon pixels. So (5, 5) is white and (5, 115) has page 1's colour.
		assertEquals(Color.WHITE, icon.getPixel(5, 5));
		assertEquals(0xff2633d9, icon.getPixel(5, 115));
		// Yes on the delete question removes the original from the card.
		yes(dialog());
		assertFalse(pdf.exists());
	}

	@Test
	public void shelfShowsBooksWithNameAndIconAndTapOpensTheViewer() throws Exception {
		pdf(new File(card, "Alpha.pdf"), 1);
		SideSheepViewerActivity activity = start();
		addToShelf(activity, new File(card, "Alpha.pdf"));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(card, "Alpha.pdf").exists());
		showTab(activity, 0);
		BookShelfContentView view = shelfView(activity);
		assertEquals(4, view.getNumColumns());
		assertEquals(List.of("Alpha"), shelfNames(view));
		View cell = view.getChildAt(0);
		assertEquals("Alpha", ((TextView) cell.findViewById(R.id.name)).getText().toString());
		// Icons load after the cell is drawn, so the test waits for the ImageView to get a
		// drawable.
		waitFor(() -> ((ImageView) cell.findViewById(R.id.icon)).getDrawable() != null);
		tapShelf(view, "Alpha");
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Tapping a book starts the viewer with the app file path, the shelf root as rootDir, and
		// the item's ScdsContentInfo.
		assertEquals(new File(shelf(), "Alpha/app").getPath(), started.getStringExtra("filePath"));
		assertEquals(shelf().getPath(), started.getStringExtra("rootDir"));
		assertEquals("Alpha", ((ScdsContentInfo) started.getSerializableExtra("contentInfo")).getParam("name"));
		// Once the app file is gone, a tap shows the not-found message and starts no activity.
		new File(shelf(), "Alpha/app").delete();
		tapShelf(view, "Alpha");
		assertEquals("The file was not found.", message(dialog()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void newFolderOnTheShelfOnlyTakesDefaultNameAndIsEnteredAndLeft() throws Exception {
		SideSheepViewerActivity activity = start();
		// An empty name falls back to New folder.
		newFolder(activity, "");
		BookShelfContentView view = shelfView(activity);
		ScdsContentInfo folder = (ScdsContentInfo) view.getListItem(0);
		assertEquals("New folder", folder.getParam("name"));
		// Folders are marked by isDir = "1" in their content info, and they get an icon in their
		// own .info folder.
		assertEquals("1", folder.getParam("isDir"));
		Bitmap icon = BitmapFactory.decodeFile(new File(shelf(), "New folder/.info/icon.png").getPath());
		assertEquals(0xfff5c242, icon.getPixel(10, 10));
		// Tapping a folder enters it and shows its contents, none here. Back then returns to the
		// shelf root rather than finishing.
		tapShelf(view, "New folder");
		assertEquals(0, view.getContentSize());
		back(activity);
		assertEquals(List.of("New folder"), shelfNames(view));
		assertFalse(activity.isFinishing());
		showTab(activity, 1);
		// New folder is disabled while the card tab is shown.
		assertFalse(optionsMenu(activity).findItem(R.id.newFolder).isEnabled());
	}

	@Test
	public void moveThenPasteIntoTheFolderShown() throws Exception {
		pdf(new File(card, "Moved.pdf"), 1);
		SideSheepViewerActivity activity = start();
		addToShelf(activity, new File(card, "Moved.pdf"));
		yes(dialog());
		showTab(activity, 0);
		newFolder(activity, "Box");
		BookShelfContentView view = shelfView(activity);
		// Paste stays disabled until an item has been marked with Move.
		assertFalse(optionsMenu(activity).findItem(R.id.paste).isEnabled());
		longPressShelf(view, "Moved");
		chooseContextItem("Move");
		assertEquals("Open the folder to move it to, then choose Paste.", ShadowToast.getTextOfLatestToast());
		// Move itself changes nothing on disk; the user enters the target folder and pastes there.
		tapShelf(view, "Box");
		chooseOption(activity, R.id.paste);
		// Paste moves the whole item folder into Box, the view (still inside Box) lists it, and
		// Paste becomes disabled again.
		assertTrue(new File(shelf(), "Box/Moved/app").isFile());
		assertFalse(new File(shelf(), "Moved").exists());
		assertEquals(List.of("Moved"), shelfNames(view));
		assertFalse(optionsMenu(activity).findItem(R.id.paste).isEnabled());
	}

	@Test
	public void deleteAsksThenRemovesTheFolder() throws Exception {
		SideSheepViewerActivity activity = start();
		newFolder(activity, "Old");
		BookShelfContentView view = shelfView(activity);
		longPressShelf(view, "Old");
		chooseContextItem("Delete");
		assertEquals("Delete this item?", message(dialog()));
		// The folder is removed from disk and from the shelf only after Yes is pressed.
		yes(dialog());
		assertFalse(new File(shelf(), "Old").exists());
		assertEquals(0, view.getContentSize());
	}

	@Test
	public void renameChangesFolderIdAndName() throws Exception {
		SideSheepViewerActivity activity = start();
		newFolder(activity, "Before");
		BookShelfContentView view = shelfView(activity);
		longPressShelf(view, "Before");
		chooseContextItem("Rename");
		typeName("After");
		assertFalse(new File(shelf(), "Before").exists());
		String xml = new String(Files.readAllBytes(new File(shelf(), "After/.info/soninfo.xml").toPath()));
		// Rename renames the folder and rewrites both ID and name in soninfo.xml.
		assertTrue(xml, xml.contains("<ID>After</ID>") && xml.contains("<name>After</name>"));
		assertEquals(List.of("After"), shelfNames(view));
		assertEquals("After", ((TextView) view.getChildAt(0).findViewById(R.id.name)).getText().toString());
		longPressShelf(view, "After");
		chooseContextItem("Rename");
		typeName("");
		// An empty new name is refused with a toast, and the folder and its info stay as they
		// were.
		assertEquals("Enter a new name.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(shelf(), "After/.info/soninfo.xml").isFile());
		assertEquals(List.of("After"), shelfNames(view));
	}

	@Test
	public void exitFinishes() {
		SideSheepViewerActivity activity = start();
		chooseOption(activity, R.id.exit);
		assertTrue(activity.isFinishing());
	}
}
