/*
 * Tests HttpDownloader against a local HTTP server from the JDK's com.sun.net.httpserver. /book
 * serves a fixed 25000-byte body starting at the Range start, and /missing answers 404. Each
 * request's Range header is recorded, and the listener records end or abort events. The tests
 * cover resuming from a .part file, overwriting a stale one, a length learned from the server, and
 * the two failure paths.
 */
package priletec.scds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.priletec.sidesheepviewer.CardTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import priletec.common.SBProgressBar;
import priletec.common.connection.DataReceiver;
import priletec.common.connection.DownloadNotifyListener;
import priletec.common.connection.NetDownloader;

public class HttpDownloadTest extends CardTest {
	private HttpServer server;
	private final List<String> ranges = new ArrayList<String>();
	private final List<String> events = new ArrayList<String>();
	private final byte[] body = new byte[25000];
	private HttpDownloader downloader;

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < body.length; i++) {
			// The pattern repeats only every 251 bytes. Bytes copied from a wrong offset that is
			// not a multiple of 251 would fail the comparison.
			body[i] = (byte) (i % 251);
		}
		// Port 0 lets the system pick a free port, which getAddress().getPort() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/book", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// A missing header is stored as the text "null".
			ranges.add(String.valueOf(range));
			// Only the start of "bytes=N-..." is used and the end is ignored. For example,
			// "bytes=1000-25000" gives start 1000, status 206 and 24000 bytes. "bytes=0--1" also
			// parses, as start 0.
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - start);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, start, body.length - start);
			}
		});
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, 9);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("not found".getBytes());
			}
		});
		server.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		downloader = new HttpDownloader(activity);
		downloader.setDownloadNotifyListener(new DownloadNotifyListener() {
			public void onEndDownload(NetDownloader d, Object descriptor, Object result) {
				events.add("end " + descriptor + " " + ((File) result).getName());
			}

			public void onAbortDownload(NetDownloader d, Object descriptor, Object result, int code) {
				events.add("abort " + descriptor + " " + code);
			}
		});
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private HttpDownloadRequest request(File dest, long start, long length) {
		return request("/book", dest, start, length);
	}

	private HttpDownloadRequest request(String path, File dest, long start, long length) {
		HttpDownloadRequest request = new HttpDownloadRequest(
				"http://127.0.0.1:" + server.getAddress().getPort() + path, dest, null, null, "application/pdf", length);
		// A start of -1 sends no Range header at all, as the fresh download shows.
		request.setRangeStart(start);
		return request;
	}

	@Test
	public void resumesWithRangeOrOverwritesAndReportsTheEnd() throws Exception {
		File dest = new File(card, "book.pdf");
		// The first 1000 body bytes are already in the part file, so the resumed download must
		// only fetch the rest.
		Files.write(new File(card, "book.pdf.part").toPath(), java.util.Arrays.copyOf(body, 1000));
		SBProgressBar bar = new SBProgressBar(Robolectric.buildActivity(Activity.class).setup().get());
		downloader.setRequest(request(dest, 1000, body.length), "resume", null, bar);
		waitFor(() -> events.size() == 1);
		assertEquals("end resume book.pdf", events.get(0));
		// The range end sent is the total length, 25000, not the last index.
		assertEquals("bytes=1000-25000", ranges.get(0));
		assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(dest.toPath())));
		assertEquals(24, bar.getProgress());
		assertEquals(24, bar.getMax());

		Files.write(new File(card, "book.pdf.part").toPath(), "stale".getBytes());
		// With start -1, the stale part is not resumed: no Range is sent and the full body
		// overwrites it.
		downloader.setRequest(request(dest, -1, -1), "fresh", (DataReceiver) null);
		waitFor(() -> events.size() == 2);
		assertEquals("end fresh book.pdf", events.get(1));
		assertEquals("null", ranges.get(1));
		assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(dest.toPath())));

		// With start 0 and an unknown length of -1, two requests are expected. The first carries
		// -1 as its range end, and the second carries the server's 25000.
		downloader.setRequest(request(new File(card, "sized.pdf"), 0, -1), "sized", (DataReceiver) null);
		waitFor(() -> events.size() == 3);
		assertEquals(List.of("bytes=0--1", "bytes=0-25000"), ranges.subList(2, 4));
		assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(new File(card, "sized.pdf").toPath())));
	}

	@Test
	public void anErrorAnswerAbortsAndLeavesThePartFile() throws Exception {
		File part = new File(card, "lost.pdf.part");
		Files.write(part.toPath(), "abc".getBytes());
		// A 404 answer must abort with DOWNLOAD_ERROR, leave the part file's "abc" untouched, and
		// create no target.
		downloader.setRequest(request("/missing", new File(card, "lost.pdf"), 3, 100), "lost", (DataReceiver) null);
		waitFor(() -> events.size() == 1);
		assertEquals("abort lost " + NetDownloader.DOWNLOAD_ERROR, events.get(0));
		assertEquals("abc", new String(Files.readAllBytes(part.toPath())));
		assertFalse(new File(card, "lost.pdf").exists());
	}

	@Test
	public void nothingListeningAborts() throws Exception {
		// With the server stopped, the connection fails and the request must abort with the same
		// DOWNLOAD_ERROR code.
		server.stop(0);
		downloader.setRequest(request(new File(card, "none.pdf"), -1, -1), "gone", (DataReceiver) null);
		waitFor(() -> events.size() == 1);
		assertEquals("abort gone " + NetDownloader.DOWNLOAD_ERROR, events.get(0));
	}
}
