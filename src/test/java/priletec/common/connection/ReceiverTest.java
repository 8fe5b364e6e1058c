/*
 * Tests the receivers that consume a download stream through dataReceiveProc(stream, target,
 * progress layout, size). Each receiver either returns its own result or passes the stream on to a
 * wrapped receiver and returns that one's result. Files are written under the card folder so that
 * .part files, appended or overwritten output, and unpacked zip trees can be checked on disk.
 * Receivers given a progress view are run on a separate thread. The test thread waits for the
 * result and calls idle() before it checks the bars.
 */
package priletec.common.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.priletec.sidesheepviewer.CardTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import priletec.common.SBProgressView;

public class ReceiverTest extends CardTest {

	/** A long size, then the bytes. */
	private static DataInputStream sized(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// writeLong is big-endian, which is the order DataInputStream.readLong reads. For "hello"
		// the stream is eight bytes holding 5, then the five letters.
		new DataOutputStream(out).writeLong(data.length);
		out.write(data);
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void sizeReceiverReturnsTheSizeOrHandsItOn() throws Exception {
		// With no inner receiver, the result is just the prefixed size, 5. The size argument of 0
		// plays no part.
		assertEquals(5L, new DLSizeReceiver().dataReceiveProc(sized("hello".getBytes()), null, null, 0));
		long[] told = new long[1];
		DefaultReceiver bytes = new DefaultReceiver();
		bytes.setNotifyListener((have, total, receiver) -> told[0] = have);
		// The 99 passed in does not bound the read. The inner receiver returns exactly the five
		// prefixed bytes, and the last count its listener hears is 5.
		Object result = new DLSizeReceiver(bytes).dataReceiveProc(sized("hello".getBytes()), null, null, 99);
		assertArrayEquals("hello".getBytes(), (byte[]) result);
		assertEquals(5L, told[0]);
	}

	@Test
	public void fileSaveResumesThePartFileAndKeepsItWhenCancelled() throws Exception {
		File file = new File(card, "data.bin");
		// An existing data.bin.part counts as the part already received. The new bytes are
		// appended after "abc", and the part is renamed to the target when the stream ends.
		Files.write(new File(card, "data.bin.part").toPath(), "abc".getBytes());
		assertEquals(file, new FileSaveInStrage(file).dataReceiveProc(sized("def".getBytes()), null, null, 0));
		assertEquals("abcdef", new String(Files.readAllBytes(file.toPath())));
		assertFalse(new File(card, "data.bin.part").exists());

		// The path-string constructor behaves like the File one. When cancelled before the stream
		// is read, the bytes stay in other.bin.part and the target is never created.
		FileSaveInStrage cancelled = new FileSaveInStrage(new File(card, "other.bin").getPath());
		cancelled.onCancel();
		cancelled.dataReceiveProc(sized("xyz".getBytes()), null, null, 0);
		assertFalse(new File(card, "other.bin").exists());
		assertTrue(new File(card, "other.bin.part").exists());
	}

	@Test
	public void saveReceiverAppendsOrOverwritesEncryptsTheFirstBytesAndHandsOn() throws Exception {
		byte[] data = new byte[48];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
		// Only whole 16-byte AES blocks within the count are encrypted. So 16 and 20 both encrypt
		// one block, and 48 encrypts all three.
		for (int cipherBytes : new int[] { 16, 20, 48 }) {
			File file = new File(card, "enc" + cipherBytes);
			SaveReceiver save = new SaveReceiver(new DefaultReceiver(), file);
			save.setCipherKey(key, cipherBytes);
			Object handedOn = save.dataReceiveProc(new ByteArrayInputStream(data), null, null, data.length);
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, key);
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			// Integer division rounds down: 20 / 16 * 16 = 16. With a count of 20, bytes 0..15 are
			// encrypted and bytes 16..47 are copied as they are.
			int whole = cipherBytes / 16 * 16;
			expected.write(aes.doFinal(data, 0, whole));
			expected.write(data, whole, data.length - whole);
			assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
			// The inner DefaultReceiver gets the same mixed bytes that reach the file, so
			// encryption happens before the stream is handed on.
			assertArrayEquals(expected.toByteArray(), (byte[]) handedOn);
		}

		File plain = new File(card, "plain");
		Files.write(new File(card, "plain.part").toPath(), "old ".getBytes());
		// A File-only SaveReceiver appends to an existing plain.part by default, giving "old new".
		new SaveReceiver(plain).dataReceiveProc(new ByteArrayInputStream("new".getBytes()), null, null, 3);
		assertEquals("old new", new String(Files.readAllBytes(plain.toPath())));
		Files.write(new File(card, "plain.part").toPath(), "old ".getBytes());
		// With only a name, the folder comes from the target argument, card.getPath().
		// setAppend(false) throws away the old part contents, and the result is the finished File.
		SaveReceiver overwrite = new SaveReceiver("plain");
		overwrite.setAppend(false);
		assertEquals(plain, overwrite.dataReceiveProc(new ByteArrayInputStream("new".getBytes()), card.getPath(), null, 3));
		assertEquals("new", new String(Files.readAllBytes(plain.toPath())));
	}

	/**
	 * Every call writes the same in.zip, so a later call replaces the archive. Names ending in "/"
	 * become empty directory entries; other entries hold "text of " plus their name, so each
	 * file's content can be told apart.
	 */
	private File zip(String... entries) throws IOException {
		File zip = new File(card, "in.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				if (!entry.endsWith("/")) {
					out.write(("text of " + entry).getBytes());
				}
				out.closeEntry();
			}
		}
		return zip;
	}

	@Test
	public void zipReceiverUnpacksAStreamOrAFileAndRefusesEntriesOutside() throws Exception {
		File zip = zip("book/", "book/one.txt", "two.txt");
		File root = new File(card, "fromStream");
		// The (String) cast selects the name constructor with a null name. Three entries give a
		// two-item result, so the directory entry is not counted.
		List<?> files = (List<?>) new ZipReceiver(new SaveReceiver((String) null), root)
				.dataReceiveProc(new FileInputStream(zip), null, null, zip.length());
		assertEquals(2, files.size());
		assertEquals("text of book/one.txt", new String(Files.readAllBytes(new File(root, "book/one.txt").toPath())));

		ZipReceiver fromFile = new ZipReceiver(new SaveReceiver((String) null), new File(card, "fromFile"));
		// With a target file set, the archive is read from that file, and the empty stream and
		// zero size are not used for content.
		fromFile.setTargetFile(zip);
		fromFile.dataReceiveProc(new ByteArrayInputStream(new byte[0]), null, null, 0);
		assertEquals("text of two.txt", new String(Files.readAllBytes(new File(card, "fromFile/two.txt").toPath())));

		SBProgressView view = new SBProgressView(RuntimeEnvironment.getApplication());
		Object[] result = new Object[1];
		// With a progress view, the call runs off the test thread. After idle(), the bar the
		// receiver added must be gone, with the count back to 0.
		new Thread(() -> {
			try {
				result[0] = new ZipReceiver(new SaveReceiver((String) null), new File(card, "withBars"))
						.dataReceiveProc(new FileInputStream(zip), null, view, zip.length());
			} catch (Exception e) {
				result[0] = e;
			}
		}).start();
		waitFor(() -> result[0] != null);
		idle();
		assertEquals(2, ((List<?>) result[0]).size());
		assertEquals(0, view.getProgressNum());

		// The archive now holds a single entry that climbs out of the root with "../". It must
		// raise IOException and leave nothing in the root's parent.
		File evil = zip("../evil.txt");
		assertThrows(IOException.class, () -> new ZipReceiver(new SaveReceiver((String) null), new File(card, "safe"))
				.dataReceiveProc(new FileInputStream(evil), null, null, 0));
		assertFalse(new File(card, "evil.txt").exists());
	}

	@Test
	public void cancelledZipReceiverRemovesTheRootItMade() throws Exception {
		File zip = zip("one.txt", "two.txt");
		File root = new File(card, "made");
		ZipReceiver[] receiver = new ZipReceiver[1];
		// The inner receiver cancels the outer ZipReceiver while the first entry is being saved.
		// The unpacking then stops after that one entry and deletes the root folder it had
		// created.
		receiver[0] = new ZipReceiver(new DataReceiver() {
			@Override
			public Object dataReceiveProc(InputStream in, Object target, LinearLayout progress, long size) {
				receiver[0].onCancel();
				return target;
			}

			@Override
			public void onCancel() {
			}
		}, root);
		List<?> files = (List<?>) receiver[0].dataReceiveProc(new FileInputStream(zip), null, null, 0);
		assertEquals(1, files.size());
		assertFalse(root.exists());
	}

	@Test
	public void defaultReceiverReadsAllWithABarOfItsOwn() throws Exception {
		SBProgressView view = new SBProgressView(RuntimeEnvironment.getApplication());
		byte[] data = new byte[3000];
		Arrays.fill(data, (byte) 7);
		Object[] result = new Object[1];
		new Thread(() -> {
			try {
				// A size of 0 does not stop the read: all 3000 bytes are expected back, with a bar
				// the receiver adds and removes itself.
				result[0] = new DefaultReceiver().dataReceiveProc(new ByteArrayInputStream(data), null, view, 0);
			} catch (Exception e) {
				result[0] = e;
			}
		}).start();
		waitFor(() -> result[0] != null);
		idle();
		assertArrayEquals(data, (byte[]) result[0]);
		assertEquals(0, view.getProgressNum());
		assertEquals(1, view.addProgressBar("next"));
	}
}
