/*
 * Exercises EBookViewerActivity with Gpu, a dynamic proxy for GL10 that records which texture
 * every quad is drawn with and the last quad's width. open builds the activity, reads EBookView's
 * private renderer by reflection and gives it the proxy as its surface; after that the tests call
 * onDrawFrame themselves. The visible pages are read back by matching the recorded texture names
 * against the content's page slots, and are checked alongside the page label and the seek bar.
 * Page bitmaps load in the background, so loaded and frames wait for them before anything is
 * judged.
 */
package net.priletec.sidesheepviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import net.priletec.ebook.EBookContent;
import net.priletec.ebook.EBookPage;
import net.priletec.ebook.EBookView;
import net.priletec.ebook.SBookContent;
import net.priletec.ebook.SPDFContent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import priletec.scds.SCDSFileManager;
import priletec.scds.ScdsContentInfo;

public class ViewerTest extends CardTest {

	/**
	 * Plays the GPU: records the texture each quad is drawn with and the quad's width, and fails a
	 * draw that reads texture coordinates from no array or uses a deleted texture.
	 */
	static class Gpu implements InvocationHandler {
		/**
		 * Every GL10 call made on gl lands in invoke; calls not matched there do nothing.
		 */
		final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
		final List<Integer> drawn = new ArrayList<Integer>();
		final Set<Integer> live = new HashSet<Integer>();
		/**
		 * The texture bound now; 0 means none, since generated names start at 1.
		 */
		int bound;
		int names;
		float width;
		FloatBuffer vertices;
		boolean texCoordsOn;
		FloatBuffer texCoords;

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			switch (method.getName()) {
			case "glGenTextures":
				for (int i = 0; i < (Integer) args[0]; i++) {
					((int[]) args[1])[(Integer) args[2] + i] = ++names;
					live.add(names);
				}
				break;
			case "glDeleteTextures":
				for (int i = 0; i < (Integer) args[0]; i++) {
					live.remove(((int[]) args[1])[(Integer) args[2] + i]);
				}
				break;
			case "glEnableClientState":
			case "glDisableClientState":
				if ((Integer) args[0] == GL10.GL_TEXTURE_COORD_ARRAY) {
					// Only the texture-coordinate array is tracked; enabling it with no
					// glTexCoordPointer set makes the next draw fail.
					texCoordsOn = method.getName().startsWith("glEnable");
				}
				break;
			case "glTexCoordPointer":
				texCoords = (FloatBuffer) args[3];
				break;
			case "glBindTexture":
				bound = (Integer) args[1];
				break;
			case "glDisable":
				// Any glDisable counts as turning texturing off, whatever capability is passed.
				bound = 0;
				break;
			case "glVertexPointer":
				vertices = (FloatBuffer) args[3];
				break;
			case "glDrawArrays":
				assertTrue("texture coordinates from no array", !texCoordsOn || texCoords != null);
				assertTrue("a deleted texture", bound == 0 || live.contains(bound));
				drawn.add(bound);
				// Entries 3 and 0 of the vertex buffer give the quad's width: the second vertex's
				// x less the first's, when vertices are packed three floats apiece.
				width = vertices.get(3) - vertices.get(0);
				break;
			}
			return null;
		}
	}

	private ActivityController<EBookViewerActivity> controller;
	private final Gpu gpu = new Gpu();
	private GLSurfaceView.Renderer renderer;

	private EBookViewerActivity open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(EBookViewerActivity.class, intent).setup();
		idle();
		EBookView view = view(controller.get());
		// The renderer is private to EBookView, so it is read by reflection; the test thread then
		// makes the renderer's GL calls itself, through the proxy.
		Field field = EBookView.class.getDeclaredField("renderer");
		field.setAccessible(true);
		renderer = (GLSurfaceView.Renderer) field.get(view);
		renderer.onSurfaceCreated(gpu.gl, null);
		renderer.onSurfaceChanged(gpu.gl, view.getWidth(), view.getHeight());
		return controller.get();
	}

	private EBookViewerActivity open(File file) throws Exception {
		return open(new Intent().putExtra("filePath", file.getPath()));
	}

	private static EBookView view(EBookViewerActivity activity) {
		return activity.findViewById(R.id.ebookview);
	}

	private static String pageText(EBookViewerActivity activity) {
		return ((TextView) activity.findViewById(R.id.textView_menu_pageNum)).getText().toString();
	}

	private static SeekBar seekBar(EBookViewerActivity activity) {
		return activity.findViewById(R.id.seekBar_pagemove);
	}

	/** Waits for the current page and the one after it (if any) to be loaded. */
	private static void loaded(EBookViewerActivity activity) throws Exception {
		EBookContent content = activity.content;
		// Slot 0 is the current page, 1 the next and -1 the previous. A neighbour is awaited only
		// if it exists: on page 1 of 3, slot -1 has a page number below 1 and is skipped.
		waitFor(() -> content.getPage(0).getBitmaploadState() == EBookPage.BITMAP_LOADED
				&& (content.getPage(0).getPage() == content.getMaxPageNum()
						|| content.getPage(1).getBitmaploadState() == EBookPage.BITMAP_LOADED)
				&& (content.getPage(-1).getPage() < 1
						|| content.getPage(-1).getBitmaploadState() == EBookPage.BITMAP_LOADED));
	}

	/** Runs frames until no slide or zoom is left (at most 60), then one frame to look at. */
	private void frames(EBookViewerActivity activity) throws Exception {
		// Sixty frames give slides and zooms time to finish; loaded then waits for the bitmaps,
		// and only the final frame's draws are kept.
		for (int i = 0; i < 60; i++) {
			renderer.onDrawFrame(gpu.gl);
			idle();
		}
		loaded(activity);
		gpu.drawn.clear();
		renderer.onDrawFrame(gpu.gl);
	}

	/** The page numbers drawn in the last frame, from the textures bound. */
	private List<Integer> shown(EBookViewerActivity activity) {
		List<Integer> pages = new ArrayList<Integer>();
		for (int texture : gpu.drawn) {
			// Slots -4 to 10 are searched; a texture that matches no slot adds nothing to the
			// list.
			for (int slot = -4; slot <= 10; slot++) {
				if (activity.content.getPage(slot).getTexId() == texture) {
					pages.add(activity.content.getPage(slot).getPage());
				}
			}
		}
		return pages;
	}

	private static MotionEvent touch(long down, int action, float x) {
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 200, 0);
	}

	private static void tap(EBookViewerActivity activity, float x) {
		View view = view(activity);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x));
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x));
		// The looper runs past the double-tap timeout, so a tap that waits to rule out a second
		// tap is delivered before the test checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
	}

	/** A key as the window delivers it. */
	private static void key(EBookViewerActivity activity, int code) {
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	private void assertPage(EBookViewerActivity activity, int page, int count) throws Exception {
		frames(activity);
		assertEquals(List.of(page), shown(activity));
		assertEquals(page + " / " + count, pageText(activity));
		// The seek bar runs backwards: page 2 of 3 sits at progress 1, and page 3 at progress 0.
		assertEquals(count - page, seekBar(activity).getProgress());
	}

	private static Bitmap page(File pdf, int page) {
		return new SPDFContent(pdf.getPath()).getBitmap(page);
	}

	@Test
	public void opensByPathTypeAndViewUri() throws Exception {
		File pdf = pdf(new File(card, "four.pdf"), 4);
		EBookViewerActivity byPath = open(pdf);
		// The seek bar's maximum is the page count less one, so four pages give 3.
		assertEquals(3, seekBar(byPath).getMax());
		loaded(byPath);
		Bitmap first = byPath.content.getPage(0).getBitmap();
		Bitmap second = byPath.content.getPage(1).getBitmap();
		// Bitmaps are rendered at page size in points: page 1 is 300 wide and page 2 is 400 wide.
		assertEquals(300, byPath.content.getPage(0).getbimapWidth());
		assertEquals(400, byPath.content.getPage(1).getbimapWidth());
		assertEquals(Color.WHITE, first.getPixel(10, 10));
		// Page 1's square covers y 100 to 350 of its 350-point height. So (10, 340) has the colour
		// (0.15, 0.2, 0.85), which rounds to the bytes 0x26, 0x33, 0xd9.
		assertEquals(0xff2633d9, first.getPixel(10, 340));
		// Page 2 is 400 high and painted (0.3, 0.2, 0.7), giving 0x4d, 0x33, 0xb3 at (10, 390).
		assertEquals(0xff4d33b3, second.getPixel(10, 390));

		File sbook = new File(card, "two.sbook");
		SBookContent.addPage(sbook, page(pdf, 1), null);
		SBookContent.addPage(sbook, page(pdf, 2), null);
		EBookViewerActivity bySuffix = open(sbook);
		assertTrue(bySuffix.content instanceof SBookContent);
		assertEquals(1, seekBar(bySuffix).getMax());

		File app = new File(card, "shelf/Book/app");
		app.getParentFile().mkdirs();
		Files.copy(pdf.toPath(), app.toPath());
		ScdsContentInfo info = new ScdsContentInfo();
		info.setParam("contenttype", "application/pdf");
		// A shelf file named just app has no suffix, so the contenttype in the contentInfo extra
		// picks SPDFContent.
		EBookViewerActivity byType = open(new Intent().putExtra("filePath", app.getPath()).putExtra("contentInfo", info));
		assertTrue(byType.content instanceof SPDFContent);
		assertEquals(3, seekBar(byType).getMax());

		Uri uri = Uri.parse("content://mail/attachment/4");
		// The content URI is served from the fixture PDF; the viewer copies it to a temporary PDF
		// in its cache directory, not onto the card.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(pdf));
		EBookViewerActivity byUri = open(new Intent(Intent.ACTION_VIEW, uri));
		assertEquals(3, seekBar(byUri).getMax());
		assertTrue(new File(byUri.getCacheDir(), "AndroidPdfViewer/AndroidPdfViewer_temp.pdf").isFile());
		assertFalse(new File(card, "AndroidPdfViewer").exists());
	}

	@Test
	public void whatCannotBeOpenedClosesTheViewerWithAMessage() throws Exception {
		File broken = new File(card, "broken.pdf");
		Files.write(broken.toPath(), "no pages here".getBytes());
		Intent byPath = new Intent().putExtra("filePath", broken.getPath());
		// Only create runs, and the activity must already be finishing after a file it cannot
		// open, with the not-found toast shown.
		assertTrue(Robolectric.buildActivity(EBookViewerActivity.class, byPath).create().get().isFinishing());
		assertEquals("The file was not found.", ShadowToast.getTextOfLatestToast());
		Intent unreadable = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail/attachment/gone"));
		assertTrue(Robolectric.buildActivity(EBookViewerActivity.class, unreadable).create().get().isFinishing());
		assertEquals(0, new SBookContent(new File(card, "gone.sbook").getPath()).getMaxPageNum());
	}

	@Test
	public void pagesTurnByTapMenuButtonsFlingAndSeekBar() throws Exception {
		EBookViewerActivity activity = open(pdf(new File(card, "three.pdf"), 3));
		loaded(activity);
		// Tapping near the left edge turns forward and near the right edge turns back; each
		// assertPage checks the single drawn page, the label and the seek bar.
		tap(activity, 10);
		assertPage(activity, 2, 3);
		activity.findViewById(R.id.button_menu_next).performClick();
		assertPage(activity, 3, 3);
		tap(activity, 310);
		assertPage(activity, 2, 3);
		activity.findViewById(R.id.button_menu_back).performClick();
		assertPage(activity, 1, 3);

		View view = view(activity);
		long down = SystemClock.uptimeMillis();
		// A rightward drag from x 60 to 260, in short steps with real time between them, is taken
		// as a fling and turns from page 1 to page 2.
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 60));
		for (int x = 100; x <= 260; x += 40) {
			SystemClock.sleep(10);
			view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x));
		}
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 260));
		assertPage(activity, 2, 3);

		SeekBar bar = seekBar(activity);
		bar.setProgress(0);
		// Setting progress 0 and ending the tracking jumps to page 3, the reverse of the progress
		// value.
		activity.onStopTrackingTouch(bar);
		assertPage(activity, 3, 3);

		// radio1 reverses the tap sides: from page 3, the same left-edge tap now goes back to page
		// 2.
		activity.findViewById(R.id.radio1).performClick();
		tap(activity, 10);
		assertPage(activity, 2, 3);

		// A GL context made anew, as after a pause, gets the pages uploaded again.
		renderer.onSurfaceCreated(gpu.gl, null);
		assertPage(activity, 2, 3);
	}

	@Test
	public void pageSavedOnPauseIsOfferedOnTheNextOpen() throws Exception {
		File pdf = pdf(new File(card, "resume.pdf"), 3);
		EBookViewerActivity first = open(pdf);
		view(first).movePage(3);
		// Pausing saves the current page, and the next open of the same file asks whether to
		// continue from it.
		controller.pause().stop().destroy();
		EBookViewerActivity again = open(pdf);
		assertEquals("Continue from the page you read last?", message(dialog()));
		yes(dialog());
		assertPage(again, 3, 3);

		File shelf = new File(card, "SideSheepViewer");
		File app = new File(shelf, "Kept/app");
		app.getParentFile().mkdirs();
		Files.copy(pdf.toPath(), app.toPath());
		new File(shelf, "Kept/.info").mkdirs();
		Files.write(new File(shelf, "Kept/.info/soninfo.xml").toPath(),
				"<SonApp>\n<ID>Kept</ID>\n<name>Kept</name>\n<contenttype>application/pdf</contenttype>\n</SonApp>\n".getBytes());
		SCDSFileManager manager = new SCDSFileManager(RuntimeEnvironment.getApplication(), shelf.getPath());
		manager.setInfoDirName(".info");
		Intent book = new Intent().putExtra("filePath", app.getPath()).putExtra("rootDir", shelf.getPath());
		EBookViewerActivity shelfBook = open(book.putExtra("contentInfo", manager.getContentInfo("Kept")));
		view(shelfBook).movePage(2);
		controller.pause().stop().destroy();
		// For a shelf book, the page is saved as currentPage in its soninfo.xml.
		assertEquals("2", manager.getContentInfo("Kept").getParam("currentPage"));
		EBookViewerActivity reopened = open(book.putExtra("contentInfo", manager.getContentInfo("Kept")));
		yes(dialog());
		assertPage(reopened, 2, 3);
	}

	@Test
	public void viewMenuByMenuKeyBackAndMiddleTap() throws Exception {
		EBookViewerActivity activity = open(pdf(new File(card, "menu.pdf"), 2));
		View menu = activity.findViewById(R.id.linearLayout_viewmenu);
		assertFalse(menu.isShown());
		key(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(menu.isShown());
		key(activity, KeyEvent.KEYCODE_MENU);
		assertFalse(menu.isShown());
		// A tap at x 160, mid-view, opens the view menu instead of turning the page.
		tap(activity, 160);
		assertTrue(menu.isShown());
		assertEquals("1 / 2", pageText(activity));
		key(activity, KeyEvent.KEYCODE_BACK);
		// Back first closes the menu, and the activity does not finish.
		assertFalse(menu.isShown());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void doubleTapAndPinchZoomAndReleaseSnapsBack() throws Exception {
		EBookViewerActivity activity = open(pdf(new File(card, "zoom.pdf"), 1));
		frames(activity);
		float fit = gpu.width;
		doubleTap(activity);
		frames(activity);
		// A double tap zooms to 1.75 times the fitted width.
		assertEquals(fit * 1.75f, gpu.width, 0.01f);
		float[] zoomed = { gpu.vertices.get(0), gpu.vertices.get(3) };
		// Left plus right x below zero means the quad moved left of the GL origin, as it does when
		// zooming about a point right of centre.
		assertTrue("zoomed toward the tap, right of centre", zoomed[0] + zoomed[1] < 0);
		// A full second, well over the double-tap timeout, passes so that the next two taps form a
		// new double tap, which zooms back out to fit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		doubleTap(activity);
		frames(activity);
		View view = view(activity);
		assertEquals(fit, gpu.width, 0.01f);

		// Two fingers 200 apart close to 100 apart; half the spacing draws the page at half its
		// fitted width before release.
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 1, 100));
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 2, 50));
		gpu.drawn.clear();
		renderer.onDrawFrame(gpu.gl);
		assertEquals(fit * 0.5f, gpu.width, 0.01f);
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50));
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_UP, 1, 50));
		frames(activity);
		assertEquals(fit, gpu.width, 0.01f);
	}

	private static void doubleTap(EBookViewerActivity activity) {
		View view = view(activity);
		for (int i = 0; i < 2; i++) {
			long down = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 200));
			// Each tap is at x 200, and the two are 100 ms apart, inside the double-tap timeout.
			view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 200));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Fingers at 160 - half and 160 + half. */
	private static MotionEvent pinch(int action, int fingers, float half) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 160 + (i == 0 ? -half : half);
			coords[i].y = 200;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void landscapeShowsTwoPagesSideBySide() throws Exception {
		EBookViewerActivity activity = open(pdf(new File(card, "wide.pdf"), 3));
		loaded(activity);
		RuntimeEnvironment.setQualifiers("+land");
		// After the switch to landscape, page 2 is shown beside page 3, and page 3's quad is drawn
		// first.
		controller.configurationChange();
		view(activity).movePage(2);
		frames(activity);
		assertEquals(List.of(3, 2), shown(activity));
	}

	private static void pickRow(int row) {
		Dialog select = ShadowDialog.getLatestDialog();
		// The select dialog's content view holds the ListView as its first child; rows are clicked
		// by position.
		ListView list = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, row, row);
		idle();
	}

	@Test
	public void clipPagesIntoAnSbookOnTheShelfAndOpenIt() throws Exception {
		File pdf = pdf(new File(card, "clip.pdf"), 3);
		File shelf = new File(card, "SideSheepViewer");
		EBookViewerActivity activity = open(pdf);
		view(activity).movePage(2);
		idle();
		activity.findViewById(R.id.button_menu_entrypage).performClick();
		// Row 0 is picked while no sbook is on the shelf yet, which asks for a name; an empty name
		// falls back to SBOOKSample.
		pickRow(0);
		((EditText) shadowOf(dialog()).getView()).setText("");
		yes(dialog());
		File app = new File(shelf, "SBOOKSample/app");
		// The sbook is written in the background, so the test waits for its info file to appear.
		waitFor(() -> new File(shelf, "SBOOKSample/.info/soninfo.xml").isFile());
		assertEquals(1, new SBookContent(app.getPath()).getMaxPageNum());
		Bitmap icon = BitmapFactory.decodeFile(new File(shelf, "SBOOKSample/.info/icon.png").getPath());
		assertEquals(120, Math.max(icon.getWidth(), icon.getHeight()));

		// The list looks into folder items on the shelf too.
		File box = new File(shelf, "Box");
		new File(box, ".info").mkdirs();
		Files.write(new File(box, ".info/soninfo.xml").toPath(),
				"<SonApp>\n<ID>Box</ID>\n<name>Box</name>\n<contenttype>folder</contenttype>\n</SonApp>\n".getBytes());
		// Moving the sbook into a folder item shows that the list reaches into folders: row 0 now
		// appends page 3 to it without asking for a name.
		assertTrue(new File(shelf, "SBOOKSample").renameTo(new File(box, "SBOOKSample")));
		app = new File(box, "SBOOKSample/app");
		view(activity).movePage(3);
		idle();
		activity.findViewById(R.id.button_menu_entrypage).performClick();
		pickRow(0);
		SBookContent sbook = new SBookContent(app.getPath());
		assertEquals(2, sbook.getMaxPageNum());
		assertEquals(page(pdf, 2).getWidth(), sbook.getBitmap(1).getWidth());
		assertEquals(page(pdf, 3).getHeight(), sbook.getBitmap(2).getHeight());
		// Content whose page bitmap is null must add nothing when a row is picked, so the count
		// stays at two.
		EBookContent undrawable = new EBookContent() {
			public Bitmap getBitmap(int page) {
				return null;
			}

			public int getPageWidth() {
				return 0;
			}

			public int getPageHeight() {
				return 0;
			}

			public int getMaxPageNum() {
				return 1;
			}
		};
		new BookSelectDialog(activity, undrawable, 1).show();
		pickRow(0);
		assertEquals(2, new SBookContent(app.getPath()).getMaxPageNum());

		SCDSFileManager manager = new SCDSFileManager(activity, box.getPath());
		manager.setInfoDirName(".info");
		// Opened from inside Box, with rootDir set to Box, the sbook reads as SBookContent with
		// two pages.
		EBookViewerActivity reader = open(new Intent().putExtra("filePath", app.getPath())
				.putExtra("contentInfo", manager.getContentInfo("SBOOKSample")).putExtra("rootDir", box.getPath()));
		assertTrue(reader.content instanceof SBookContent);
		assertEquals(1, seekBar(reader).getMax());
		reader.findViewById(R.id.button_menu_next).performClick();
		assertPage(reader, 2, 2);
		// After turning to page 2, slot 0's bitmap width is that of PDF page 3, the page appended
		// second.
		assertEquals(page(pdf, 3).getWidth(), reader.content.getPage(0).getbimapWidth());
	}
}
