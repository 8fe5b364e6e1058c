/*
 * Tests SCDSFileManager, which installs a content file together with its ScdsContentInfo into an
 * id folder under a store root. The tests cover reading the info back, saving changes, hiding and
 * deleting content, listing, and cancelling. Installs end asynchronously through the install
 * listener, so each install waits until one more event has been recorded and then runs idle()
 * before checking files and dialogs. Info is kept either as a son_top folder or, once
 * enableInfoToZip is called, as a son_top.zip that can be encrypted.
 */
package priletec.scds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import net.priletec.sidesheepviewer.CardTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import priletec.common.SBListItem;
import priletec.common.SuffixFileFilter;
import priletec.common.connection.SaveReceiver;

public class ContentTest extends CardTest {
	private SCDSFileManager manager;
	private final List<String> events = new ArrayList<String>();
	private File root;

	@Before
	public void manager() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new File(card, "store");
		manager = new SCDSFileManager(activity, root.getPath());
		manager.setInstallListener(new InstallNotifyListener() {
			public void onEndInstall(SCDSFileManager m, File file) {
				events.add("end " + file.getName());
			}

			public void onAbortInstall(SCDSFileManager m, int method, File file) {
				events.add("abort " + method);
			}

			public void onInstallProgress(SCDSFileManager m, long position) {
			}
		});
	}

	private ScdsContentInfo info(String id) {
		ScdsContentInfo info = new ScdsContentInfo();
		info.setParam("ID", id);
		// The &, < and > must survive the save and come back unchanged.
		info.setParam("name", "Tom & Jerry <vol. 1>");
		// A price of "0" is read back as "無料", not as the digit.
		info.setParam("price", "0");
		Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		info.setParam("icon", icon);
		return info;
	}

	/**
	 * The receiver aims at movie.mp4, yet the stored content ends up as app.mp4. The end event
	 * carries the source name, such as M0001.mp4.
	 */
	private void install(String id, byte[] data) throws Exception {
		File source = new File(card, id + ".mp4");
		Files.write(source.toPath(), data);
		int before = events.size();
		manager.installContent(source, info(id), new SaveReceiver(new File(root, id + "/movie.mp4")));
		waitFor(() -> events.size() == before + 1);
		idle();
	}

	@Test
	public void installSavesInfoAsAFolderRenamesTheContentAndFindsIt() throws Exception {
		install("M0001", "frames".getBytes());
		assertEquals(List.of("end M0001.mp4"), events);
		File app = new File(root, "M0001/app.mp4");
		assertEquals("frames", new String(Files.readAllBytes(app.toPath())));
		assertEquals(app, manager.getContent("M0001"));
		// The icon Bitmap is saved as icon.png inside the son_top folder, and at the end the
		// progress dialog must no longer be showing.
		assertTrue(new File(root, "M0001/son_top/icon.png").isFile());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ScdsContentInfo read = manager.getContentInfo("M0001");
		assertEquals("Tom & Jerry <vol. 1>", read.getParam("name"));
		assertEquals("無料", read.getParam("price"));
		assertEquals(Color.RED, ((Bitmap) read.getParam("icon")).getPixel(1, 1));

		read.setParam("name", "Renamed");
		manager.saveContentInfo(read);
		assertEquals("Renamed", manager.getContentInfo("M0001").getParam("name"));

		// When hiding is on, the stored file name gets a leading dot and getContent returns that
		// hidden path. deleteContent removes the whole id folder.
		manager.setContentHide(true);
		install("M0002", "x".getBytes());
		assertTrue(new File(root, "M0002/.app.mp4").isFile());
		assertEquals(new File(root, "M0002/.app.mp4"), manager.getContent("M0002"));
		assertTrue(manager.existContent("M0002"));
		manager.deleteContent("M0002");
		assertFalse(new File(root, "M0002").exists());
		assertFalse(manager.existContent("M0002"));
	}

	@Test
	public void infoSavedAsAZipPlainOrEncryptedAndImagesReadBack() throws Exception {
		// A null cipher keeps the zip unencrypted. Name and icon are still read back from it, and
		// the content file is still app.mp4.
		manager.enableInfoToZip(null);
		install("Z0001", "zip".getBytes());
		assertTrue(new File(root, "Z0001/son_top.zip").isFile());
		ScdsContentInfo read = manager.getContentInfo("Z0001");
		assertEquals("Tom & Jerry <vol. 1>", read.getParam("name"));
		assertEquals(Color.RED, ((Bitmap) read.getParam("icon")).getPixel(2, 2));
		assertEquals("app.mp4", ((File) manager.getContent("Z0001")).getName());

		SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
		Cipher encrypt = Cipher.getInstance("AES/ECB/PKCS5Padding");
		encrypt.init(Cipher.ENCRYPT_MODE, key);
		// With an encrypting cipher, the manager's own getContentInfo gives no ID. Decrypting the
		// whole file with the same key yields a zip whose first entry, soninfo.xml, holds the ID.
		manager.enableInfoToZip(encrypt);
		install("Z0002", "secret".getBytes());
		File zip = new File(root, "Z0002/son_top.zip");
		assertNull(manager.getContentInfo("Z0002").getParam("ID"));
		Cipher decrypt = Cipher.getInstance("AES/ECB/PKCS5Padding");
		decrypt.init(Cipher.DECRYPT_MODE, key);
		try (ZipInputStream in = new ZipInputStream(new CipherInputStream(new FileInputStream(zip), decrypt))) {
			assertEquals("soninfo.xml", in.getNextEntry().getName());
			assertTrue(new String(in.readAllBytes()).contains("<ID>Z0002</ID>"));
		}
	}

	@Test
	public void listsNewestFirstWhenAskedAndFindsInfoInSubfolders() throws Exception {
		install("L0001", "a".getBytes());
		install("L0002", "b".getBytes());
		// 2000000000000 ms lies after the current clock and 1000000000000 ms before it. The L0003
		// folder, made just now, therefore sorts between the other two when the list is newest
		// first.
		new File(root, "L0001").setLastModified(2000000000000L);
		new File(root, "L0002").setLastModified(1000000000000L);
		File nested = new File(root, "L0003/deep");
		nested.mkdirs();
		// Info stored two levels down, in L0003/deep/son_top, must still be found both by the
		// listing and by getContentInfo.
		info("L0003").saveInfoDir(new File(nested, "son_top"), "soninfo.xml");
		List<SBListItem> list = new ArrayList<SBListItem>();
		manager.getContentInfoList(list, new SuffixFileFilter(), true);
		assertEquals(3, list.size());
		List<Object> ids = new ArrayList<Object>();
		for (SBListItem item : list) {
			ids.add(((ScdsContentInfo) item).getParam("ID"));
		}
		assertEquals(List.of("L0001", "L0003", "L0002"), ids);
		assertEquals("L0003", manager.getContentInfo("L0003").getParam("ID"));
	}

	@Test
	public void cancelledInstallReportsTheCancel() throws Exception {
		File source = new File(card, "big.mp4");
		Files.write(source.toPath(), new byte[200000]);
		// A progress dialog shows while the install runs. Cancelling it must report INSTALL_CANCEL
		// and leave no son_top folder behind.
		manager.installContent(source, info("C0001"), new SaveReceiver(new File(root, "C0001/big.mp4")));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.cancel();
		waitFor(() -> events.size() == 1);
		assertEquals("abort " + SCDSFileManager.INSTALL_CANCEL, events.get(0));
		assertFalse(new File(root, "C0001/son_top").exists());
	}

	@Test
	public void reviewStatusZeroHidesTheScore() throws Exception {
		ScdsContentInfo info = new ScdsContentInfo();
		info.setData(new ByteArrayInputStream(
				"<SonApp><ID>R1</ID><avescore>4</avescore><reviewstatus>0</reviewstatus><price>120</price></SonApp>".getBytes()));
		assertEquals(-1.0f, info.getParam("avescore"));
		assertEquals("120", info.getParam("price"));
	}
}
