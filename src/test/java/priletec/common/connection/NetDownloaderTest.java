/*
 * Runs SonNetDownloader against a local ServerSocket that writes each received command back, but
 * only after the test opens the gate latch. While the gate is shut, requests can be queued,
 * cancelled or closed. arrived records the commands in the order the server read them. events
 * records listener callbacks as "descriptor result", "descriptor cancelled" or "descriptor
 * failed", so each test can compare whole sequences.
 */
package priletec.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.priletec.sidesheepviewer.CardTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import priletec.common.SBProgressDialog;
import priletec.scds.SonNetDownloader;

public class NetDownloaderTest extends CardTest {
	/** Answers each request with its own command, once the test opens the gate. */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Synchronized because each connection's server thread adds to it.
	 */
	private final List<String> arrived = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> events = new ArrayList<String>();

	private SonNetDownloader downloader() throws Exception {
		// Port 0 lets the system pick a free port, which is then passed to the downloader.
		ServerSocket server = new ServerSocket(0);
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					// Each connection gets its own thread, so several requests can wait on the
					// gate at once, as multi mode needs.
					new Thread(() -> {
						try (Socket s = socket) {
							DataInputStream in = new DataInputStream(s.getInputStream());
							// One leading byte is consumed before the serialized command object is
							// read.
							in.read();
							String command = (String) new ObjectInputStream(in).readObject();
							arrived.add(command);
							gate.await(10, TimeUnit.SECONDS);
							s.getOutputStream().write(command.getBytes());
						} catch (Exception e) {
							// the client went away
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		// A daemon thread keeps the endless accept loop from holding the JVM open; it returns once
		// accept throws.
		accept.setDaemon(true);
		accept.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SonNetDownloader downloader = new SonNetDownloader(activity, "localhost", server.getLocalPort());
		downloader.setDownloadNotifyListener(new DownloadNotifyListener() {
			public void onEndDownload(NetDownloader d, Object descriptor, Object result) {
				events.add(descriptor + " " + new String((byte[]) result));
			}

			public void onAbortDownload(NetDownloader d, Object descriptor, Object result, int code) {
				events.add(descriptor + (code == NetDownloader.DOWNLOAD_CANCEL ? " cancelled" : " failed"));
			}
		});
		return downloader;
	}

	@Test
	public void singleModeQueuesAndCancelsQueuedRequestsWithABarDialog() throws Exception {
		SonNetDownloader downloader = downloader();
		downloader.setShowDialog(NetDownloader.DIALOG_SHOW_BAR);
		// In single mode only "first" reaches the held server. Cancelling the queued "b" is
		// reported at once without sending it, and after the gate opens a and c finish in order.
		// The bar dialog is an SBProgressDialog and closes when the queue is empty.
		downloader.sendCommand("first", null, "a", null);
		downloader.sendCommand("second", null, "b", null);
		downloader.sendCommand("third", null, "c", null);
		waitFor(() -> arrived.size() == 1);
		assertTrue(downloader.isDownloading());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SBProgressDialog && dialog.isShowing());
		downloader.cancelDownload("b");
		idle();
		assertEquals(List.of("b cancelled"), events);
		gate.countDown();
		waitFor(() -> events.size() == 3);
		assertEquals(List.of("b cancelled", "a first", "c third"), events);
		assertEquals(List.of("first", "third"), arrived);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void multiModeRunsTogetherWithASpinnerThatComesBackAfterACancelAndCloseStopsCallbacks() throws Exception {
		SonNetDownloader downloader = downloader();
		// In multi mode both requests reach the server together, and the icon setting shows a
		// ProgressDialog.
		downloader.setProcessMode(NetDownloader.PROCESS_MULTI);
		downloader.setShowDialog(NetDownloader.DIALOG_SHOW_ICON);
		downloader.sendCommand("one", List.of("x=1"), "x", null);
		downloader.sendCommand("two", null, "y", null);
		waitFor(() -> arrived.size() == 2);
		assertTrue(downloader.isDownloading());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		dialog.cancel();
		idle();
		// A new request after the cancelled dialog brings up a fresh spinner.
		downloader.sendCommand("three", null, "z", null);
		waitFor(() -> arrived.size() == 3);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != dialog && again.isShowing());
		// Only two cancel events, for x and y, are accepted and none for z. The sleep and idle
		// give any late callback time to show up before the check.
		downloader.closeDownload();
		gate.countDown();
		waitFor(() -> events.size() == 2);
		Thread.sleep(300);
		idle();
		Collections.sort(events);
		assertEquals(List.of("x cancelled", "y cancelled"), events);
		// The parameter list travels with the command, so the server reads "one x=1".
		assertTrue(arrived.contains("one x=1"));
	}
}
