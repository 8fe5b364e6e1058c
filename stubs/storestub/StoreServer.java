/*
 * Stand-in for the content store server that SonNetDownloader talks to, which can't be had: a
 * plain TCP server on loopback, one request a connection, serving a catalogue folder
 * (items.xml, reviews.xml, icons/<ID>.png; stubs/store-catalogue is one).
 *
 * A request starts with a type byte. Type 1: a Java-serialized String "order key=value ..."
 * ("getappinfo", "getreview", "setmyreview"); the answer is UTF-8 XML. Type 4: 5 bytes of an
 * item's ID and an 8-byte start position; the answer is the byte count left, then the icon PNG
 * from that position (0 and nothing for an item with no icon). Posted reviews are kept in
 * memory, newest first.
 *
 * Start: java -cp target/classes storestub.StoreServer PORT [CATALOGUE_FOLDER]
 */
package storestub;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers one connection at a time on a single thread from lists read once at construction; items
 * is only read afterwards, while reviews grows as reviews are posted.
 */
public class StoreServer implements Runnable {
	private final ServerSocket server;
	private final File catalogue;
	/**
	 * Each entry is the raw text of one <SonApp> element, found by pattern rather than parsed, in
	 * file order.
	 */
	private final List<String> items;
	/**
	 * Raw <review> elements; setmyreview inserts at index 0, so the newest posting is listed
	 * first.
	 */
	private final List<String> reviews;

	public StoreServer(int port, File catalogue) throws IOException {
		this.catalogue = catalogue;
		items = elements(read("items.xml"), "SonApp");
		reviews = elements(read("reviews.xml"), "review");
		// The catalogue files are read before binding, so a missing items.xml throws before any
		// socket opens; port 0 lets the system pick one, which getPort then reports.
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		// The port argument is required; the catalogue folder is resolved against the working
		// directory.
		StoreServer store = new StoreServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/store-catalogue"));
		System.out.println("store stand-in on " + store.getPort() + ", " + store.items.size() + " items");
		store.run();
	}

	/** Serves on a daemon thread; close() stops it. */
	public StoreServer start() {
		// A daemon thread lets the JVM exit while this thread still waits in accept.
		Thread thread = new Thread(this, "store stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		// close() from another thread makes accept throw; the catch sees the closed server, prints
		// nothing, and the loop ends.
		while (!server.isClosed()) {
			// Each connection is closed after one answer; a type 1 reply carries no length, so the
			// end of the stream marks its end.
			try (Socket socket = server.accept()) {
				answer(new DataInputStream(new BufferedInputStream(socket.getInputStream())),
						new DataOutputStream(socket.getOutputStream()));
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void answer(DataInputStream in, DataOutputStream out) throws Exception {
		// Any type other than 1 or 4, including -1 at end of stream, gets no bytes back before the
		// connection closes.
		int type = in.read();
		if (type == 1) {
			// The ObjectInputStream reads its own stream header from the same buffered stream,
			// right after the type byte.
			String command = (String) new ObjectInputStream(in).readObject();
			out.write(answer(command).getBytes(StandardCharsets.UTF_8));
		} else if (type == 4) {
			byte[] id = new byte[5];
			in.readFully(id);
			long start = in.readLong();
			// The five ID bytes are decoded as UTF-8 to name the file, so ID A0001 gives
			// icons/A0001.png.
			File icon = new File(catalogue, "icons/" + new String(id, StandardCharsets.UTF_8) + ".png");
			byte[] png = icon.isFile() ? Files.readAllBytes(icon.toPath()) : new byte[0];
			// The count is what remains after start: a 1000-byte icon asked from 400 gives 600,
			// then bytes 400 to 999.
			out.writeLong(png.length - start);
			out.write(png, (int) start, (int) (png.length - start));
		}
		out.flush();
	}

	/**
	 * Synchronized so that direct callers and the serving thread never interleave a read of
	 * reviews with an insert.
	 */
	synchronized String answer(String command) {
		Map<String, String> query = query(command);
		// The order is the first word; query skips that word because it holds no "=".
		String order = command.split(" ", 2)[0];
		if (order.equals("getappinfo")) {
			List<String> found = new ArrayList<String>();
			for (String item : items) {
				// A missing adult element gives null and counts as not adult; only the exact text
				// 1 counts as adult.
				boolean adult = "1".equals(value(item, "adult"));
				boolean idMatches = !query.containsKey("id") || query.get("id").equals(value(item, "ID"));
				// With target=1 only adult items pass, while any other or absent target passes
				// all; without an id key every ID matches.
				if (idMatches && ("1".equals(query.get("target")) ? adult : true)) {
					found.add(item);
				}
			}
			// index and infonum must both be present as integers, or Integer.parseInt throws.
			return page("SonAppList", found, query.get("index"), query.get("infonum"));
		} else if (order.equals("getreview")) {
			List<String> found = new ArrayList<String>();
			for (String review : reviews) {
				if (query.get("id").equals(value(review, "id"))) {
					found.add(review);
				}
			}
			return page("reviews", found, query.get("index"), query.get("reviewnum"));
		} else if (order.equals("setmyreview")) {
			// The score is parsed so only an integer reaches the XML, and the text fields are
			// escaped, so a comment a<b is stored as a&lt;b.
			reviews.add(0, "<review><id>" + escape(query.get("id")) + "</id><name>" + escape(query.get("name"))
					+ "</name><score>" + Integer.parseInt(query.get("score")) + "</score><comment>"
					+ escape(query.get("comment")) + "</comment></review>");
			return "<result>ok</result>";
		}
		return "<result>unknown order</result>";
	}

	/** "order a=1 b=two words" gives {a=1, b=two words}: a word without "=" belongs to the value before. */
	static Map<String, String> query(String command) {
		Map<String, String> query = new HashMap<String, String>();
		String key = null;
		for (String word : command.split(" ")) {
			int eq = word.indexOf('=');
			// A key is a run of word characters before the first "=", so x=1=2 stores key x with
			// value 1=2; a repeated key replaces the earlier value, and words before the first key
			// are dropped.
			if (eq > 0 && word.substring(0, eq).matches("\\w+")) {
				key = word.substring(0, eq);
				query.put(key, word.substring(eq + 1));
			} else if (key != null) {
				query.put(key, query.get(key) + " " + word);
			}
		}
		return query;
	}

	private static String page(String root, List<String> found, String index, String count) {
		// Both bounds are clamped to the list size: with 5 found, index 3 and count 10 give
		// elements 3 and 4, and index 9 gives an empty root element.
		int from = Math.min(Integer.parseInt(index), found.size());
		int to = Math.min(from + Integer.parseInt(count), found.size());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
		for (String element : found.subList(from, to)) {
			xml.append(element).append('\n');
		}
		return xml.append("</" + root + ">\n").toString();
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(catalogue, name).toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> elements(String xml, String tag) {
		List<String> found = new ArrayList<String>();
		// The non-greedy DOTALL pattern ends each match at the first closing tag and lets it span
		// lines; an opening tag with attributes is not matched.
		Matcher m = Pattern.compile("<" + tag + ">.*?</" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			found.add(m.group());
		}
		return found;
	}

	private static String value(String element, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(element);
		// Returns the first element's text as stored, still escaped, or null when the tag is
		// absent.
		return m.find() ? m.group(1) : null;
	}

	private static String escape(String text) {
		// "&" is replaced first, so the ampersands added by the later replacements are not escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
