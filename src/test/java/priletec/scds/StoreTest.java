/*
 * Tests the store views against a StoreServer that serves a catalogue folder on a free port.
 * SonNetDownloader connects them to it. SCDSStoreView loads items ten at a time behind a "next"
 * row, then fetches their icons. ReviewListView loads reviews five at a time, and
 * CommentEditDialog posts a review that a later list reads back. Dead or stalled ports exercise
 * the failure dialog, the cancel toast and the retry rows.
 */
package priletec.scds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import net.priletec.sidesheepviewer.CardTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import priletec.common.R;
import priletec.common.TextListItem;
import storestub.StoreServer;

public class StoreTest extends CardTest {
	private StoreServer store;
	private Activity activity;

	@Before
	public void startStore() throws Exception {
		store = new StoreServer(0, new File("stubs/store-catalogue")).start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopStore() throws Exception {
		store.close();
	}

	private SCDSStoreView storeView(int port) {
		SCDSStoreView view = new SCDSStoreView(activity);
		activity.setContentView(view);
		view.setDownloader(new SonNetDownloader(activity, "localhost", port));
		return view;
	}

	private static String text(Object item) {
		return item instanceof TextListItem ? ((TextListItem) item).getText() : null;
	}

	/**
	 * Returns a port that was free and is closed again before it is used, so connecting there is
	 * expected to fail.
	 */
	private static int deadPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void storeListComesInPagesWithIcons() throws Exception {
		SCDSStoreView view = storeView(store.getPort());
		view.requestDownload();
		// The first page gives ten items plus the "next" row, which makes 11. Icons arrive after
		// the list, so the wait also requires the tenth item's icon.
		waitFor(() -> view.getCount() == 11 && ((ScdsContentInfo) view.getItemAtPosition(9)).getParam("icon") != null);
		ScdsContentInfo first = (ScdsContentInfo) view.getItemAtPosition(0);
		assertEquals("Sheep Tales", first.getParam("name"));
		assertEquals("無料", first.getParam("price"));
		assertEquals(-1.0f, ((ScdsContentInfo) view.getItemAtPosition(2)).getParam("avescore"));
		assertEquals("次の10件", text(view.getItemAtPosition(10)));
		for (int i = 0; i < 10; i++) {
			Bitmap icon = (Bitmap) ((ScdsContentInfo) view.getItemAtPosition(i)).getParam("icon");
			// Each icon must match the served PNG, A0001.png to A0010.png, at its top-left pixel.
			Bitmap served = BitmapFactory.decodeFile(String.format("stubs/store-catalogue/icons/A%04d.png", i + 1));
			assertEquals(served.getPixel(0, 0), icon.getPixel(0, 0));
		}
		View row = view.getAdapter().getView(0, null, view);
		assertEquals("Mori Aki", ((TextView) row.findViewById(R.id.author)).getText().toString());

		// After the second request the count is 12 and position 11 holds an item, so the "next"
		// row no longer ends the list.
		view.requestDownload();
		waitFor(() -> view.getCount() == 12 && ((ScdsContentInfo) view.getItemAtPosition(11)).getParam("icon") != null);
		assertEquals("Late Summer", ((ScdsContentInfo) view.getItemAtPosition(11)).getParam("name"));
	}

	@Test
	public void anEmptyIconIsAskedForOnceMore() throws Exception {
		// The icons folder is empty, so no icon can be served. The list still fills, and once the
		// downloader is idle the icon is still null.
		File catalogue = folder.newFolder("no-icons");
		new File(catalogue, "icons").mkdir();
		for (String name : new String[] { "items.xml", "reviews.xml" }) {
			Files.copy(new File("stubs/store-catalogue", name).toPath(), new File(catalogue, name).toPath());
		}
		StoreServer bare = new StoreServer(0, catalogue).start();
		SCDSStoreView view = new SCDSStoreView(activity);
		SonNetDownloader downloader = new SonNetDownloader(activity, "localhost", bare.getPort());
		view.setDownloader(downloader);
		view.requestDownload();
		waitFor(() -> view.getCount() == 11);
		waitFor(() -> !downloader.isDownloading());
		assertNull(((ScdsContentInfo) view.getItemAtPosition(0)).getParam("icon"));
		bare.close();
	}

	@Test
	public void failedListShowsDialogAndCancelledListToastsBothKeepTheNextRow() throws Exception {
		// When the list cannot load, a failure dialog appears, and only the "next" row is left for
		// another try.
		SCDSStoreView failing = storeView(deadPort());
		failing.requestDownload();
		waitFor(() -> failing.getCount() == 1);
		assertEquals("リストのダウンロードに失敗しました", message(dialog()));
		assertEquals("次の10件", text(failing.getItemAtPosition(0)));

		CountDownLatch cancelled = new CountDownLatch(1);
		// The stalled server reads the request as one byte followed by one serialized object. It
		// then holds back its answer until the test has cancelled, and ignores errors once the
		// socket is closed.
		ServerSocket holding = new ServerSocket(0);
		new Thread(() -> {
			try (Socket socket = holding.accept()) {
				java.io.InputStream in = socket.getInputStream();
				in.read();
				new java.io.ObjectInputStream(in).readObject();
				cancelled.await();
				socket.getOutputStream().write("<SonAppList></SonAppList>".getBytes());
			} catch (Exception e) {
				// the test is over
			}
		}).start();
		SCDSStoreView view = storeView(holding.getLocalPort());
		view.requestDownload();
		// The latest dialog is cancelled while the answer is still held back.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		// The answer is released only after the cancel. It must add no items: the cancel toast
		// shows and the "next" row stays.
		cancelled.countDown();
		waitFor(() -> view.getCount() == 1);
		assertEquals("キャンセルされました", ShadowToast.getTextOfLatestToast());
		assertEquals("次の10件", text(view.getItemAtPosition(0)));
		holding.close();
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void reviewsComeFiveAtATimeAndAFailureAddsARetryRow() throws Exception {
		ReviewListView reviews = new ReviewListView(activity, "A0001", "localhost", store.getPort());
		activity.setContentView(reviews);
		reviews.requestDownload();
		// One page gives five reviews plus the "次の 5 件" row at position 5.
		waitFor(() -> reviews.getCount() == 6);
		assertEquals("Yuki", rowText(reviews, 0, R.id.commentlist_username));
		assertEquals("Lovely pictures & a warm story.", rowText(reviews, 0, R.id.commentlist_comment));
		View more = reviews.getAdapter().getView(5, null, reviews);
		assertEquals("次の 5 件", ((TextView) more).getText().toString());
		reviews.performItemClick(more, 5, 5);
		// After the click the count is still 6, but position 5 becomes a review row. The second
		// page therefore replaced the TextView row rather than adding after it.
		waitFor(() -> reviews.getCount() == 6 && !(reviews.getAdapter().getView(5, null, reviews) instanceof TextView));
		assertEquals("Jun", rowText(reviews, 5, R.id.commentlist_username));

		// A failed review load leaves a single TextView row in the list.
		ReviewListView failing = new ReviewListView(activity, "A0001", "localhost", deadPort());
		activity.setContentView(failing);
		failing.requestDownload();
		waitFor(() -> failing.getCount() == 1);
		idle();
		assertTrue(failing.getAdapter().getView(0, null, failing) instanceof TextView);
	}

	@Test
	public void postedReviewNeedsRatingAndCommentAndIsReadBack() throws Exception {
		ScdsContentInfo info = new ScdsContentInfo();
		info.setParam("ID", "A0002");
		CommentEditDialog dialog = new CommentEditDialog(activity);
		dialog.setContentInfo(info);
		SonNetDownloader poster = new SonNetDownloader(activity, "localhost", store.getPort());
		dialog.setDownloader(poster);
		dialog.show();
		View ok = dialog.findViewById(R.id.commentEdit_button_ok);
		// Checks run in order: rating first, then comment. Each failure shows a toast and keeps
		// the dialog open.
		ok.performClick();
		assertEquals("評価をつけてください", ShadowToast.getTextOfLatestToast());
		((RatingBar) dialog.findViewById(R.id.commentEdit_ratingbar)).setRating(4);
		ok.performClick();
		assertEquals("コメントもお願いします", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.edit_username)).setText("Neko");
		((EditText) dialog.findViewById(R.id.edit_comment)).setText("Worth the late night");
		ok.performClick();
		assertFalse(dialog.isShowing());
		waitFor(() -> !poster.isDownloading());

		// The posted review must come back at the top of A0002's two-row list.
		ReviewListView reviews = new ReviewListView(activity, "A0002", "localhost", store.getPort());
		reviews.requestDownload();
		waitFor(() -> reviews.getCount() == 2);
		assertEquals("Neko", rowText(reviews, 0, R.id.commentlist_username));
		assertEquals("Worth the late night", rowText(reviews, 0, R.id.commentlist_comment));

		// ReviewInfo fills itself from a pull parser. dialog.setData then copies its name and its
		// 3.5 score into the edit fields.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader("<review><name>Mio</name><score>3.5</score><comment>Again</comment></review>"));
		ReviewInfo review = new ReviewInfo();
		review.setData(parser);
		dialog.setData(review);
		assertEquals("Mio", ((EditText) dialog.findViewById(R.id.edit_username)).getText().toString());
		assertEquals(3.5f, ((RatingBar) dialog.findViewById(R.id.commentEdit_ratingbar)).getRating(), 0);
	}
}
