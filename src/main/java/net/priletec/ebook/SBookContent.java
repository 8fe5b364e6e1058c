/*
 * Stores pages in one file that begins with three 16-bit values: page count, page width and page
 * height. One record follows per page, made of a 32-bit byte length and that many bytes of
 * encrypted image. setContent reads only this header, and getBitmap walks the records from byte 6
 * to the wanted page, then decrypts and decodes it. The static addPage overloads build the file:
 * the first call writes the header from the first image's size, and later calls raise the count
 * and append a record. Reading and writing both fall back to the same default AES cipher when none
 * is given.
 */
package net.priletec.ebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SBookContent extends EBookContent {
	/**
	 * Set to null when the path given to setContent does not exist.
	 */
	File sBookFile = null;
	/**
	 * These header values stay at 0 and -1 until a header has been read.
	 */
	int maxPageNum = 0;
	int width = -1;
	int height = -1;
	/**
	 * Decrypts pages; when null, getBitmap creates the default cipher on first use and keeps it
	 * here for later calls.
	 */
	Cipher cipher = null;

	public SBookContent(String filePath) {
		setContent(filePath);
	}

	public void setCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	/**
	 * Reads only the 6-byte header. An IO error keeps whatever was read so far, so a short file
	 * can set maxPageNum but leave width or height at -1.
	 */
	public void setContent(String filePath) {
		sBookFile = new File(filePath);
		if (!sBookFile.exists()) {
			sBookFile = null;
			return;
		}

		RandomAccessFile randomfile = null;
		try {
			randomfile = new RandomAccessFile(sBookFile, "r");
			maxPageNum = randomfile.readShort();
			width = randomfile.readShort();
			height = randomfile.readShort();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (randomfile != null)
				try {
					randomfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	@Override
	public Bitmap getBitmap(int page) {
		Bitmap img = null;
		// Pages are 1-based; with no header read, maxPageNum is 0 and every page returns null.
		if (page <= 0 || page > maxPageNum)
			return img;
		CipherInputStream cin = null;
		RandomAccessFile randomfile = null;
		try {
			randomfile = new RandomAccessFile(sBookFile, "r");
			// Skips the header, then passes each earlier page by reading its length and jumping
			// over its data. For page 3, two records are skipped, landing at 6 + (4 + len1) + (4 +
			// len2).
			randomfile.seek(6);
			for (int i = 1; i < page; i += 1) {
				int imglen = randomfile.readInt();
				randomfile.seek(randomfile.getFilePointer()+imglen);
			}
			
			int imglen = randomfile.readInt();
			// The whole encrypted record is held in memory before decryption.
			byte[] tmpbuf = new byte[imglen];
			randomfile.read(tmpbuf, 0, imglen);
			if (cipher == null)
				cipher = createDefaultCipher(Cipher.DECRYPT_MODE);
			cin = new CipherInputStream(new ByteArrayInputStream(tmpbuf),
					cipher);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// CipherInputStream only yields the final padded block at end of stream, so the loop
			// must run to -1 before the bytes form a complete image.
			while ((n = cin.read(buf, 0, buf.length)) != -1)
				bout.write(buf, 0, n);
			buf = bout.toByteArray();
			// Returns null if the decrypted bytes are not a readable image; any exception caught
			// below also leaves null.
			img = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			bout.close();
			cin.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}finally {
			if (randomfile != null)
				try {
					randomfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(cin != null)
				try {
					cin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return img;
	}

	@Override
	public int getMaxPageNum() {
		return maxPageNum;
	}

	@Override
	public int getPageWidth() {
		return width;
	}

	@Override
	public int getPageHeight() {
		return height;
	}
	
	/**
	 * Reads the stream to its end into memory and hands the bytes to the byte-array overload; the
	 * stream is not closed here.
	 */
	public static void addPage(File file, InputStream in, Cipher cipher) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		try {
			while (((n = in.read(buf, 0, buf.length))) != -1)
				os.write(buf, 0, n);
			buf = os.toByteArray();
			addPage(file, buf, cipher);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Re-encodes the bitmap as JPEG at quality 100, so every page added this way is stored as
	 * JPEG.
	 */
	public static void addPage(File file, Bitmap bitmap, Cipher cipher) {
		if (bitmap == null)
			return;
		byte[] data = bmp2data(bitmap, Bitmap.CompressFormat.JPEG, 100);
		addPage(file, data, cipher);
	}


	/**
	 * Encrypts the data, then either creates the file with a one-page header or appends a record
	 * and raises the count stored in the first two bytes.
	 */
	public static void addPage(File file, byte[] data, Cipher cipher) {
		RandomAccessFile randomfile = null;
		FileOutputStream out = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		CipherOutputStream cout;
		Bitmap bitmap = null;
		try {
			// Only the first page is decoded, to get the width and height for the header; later
			// pages are not checked against them.
			if(!file.exists())
				bitmap = BitmapFactory.decodeByteArray(data, 0,
					data.length);
			
			if (cipher == null)
				cipher = createDefaultCipher(Cipher.ENCRYPT_MODE);
			bout = new ByteArrayOutputStream();
			cout = new CipherOutputStream(bout, cipher);
			cout.write(data);
			// Closing the CipherOutputStream flushes the final padded block into bout; reading
			// bout before this would drop it.
			cout.close();
			data = bout.toByteArray();
			bout = null;
			
			if (!file.exists()) {
				out = new FileOutputStream(file);
				DataOutputStream dout = new DataOutputStream(out);
				dout.writeShort((short) 1); // pagenum
				dout.writeShort(bitmap.getWidth()); // pagewidth
				dout.writeShort(bitmap.getHeight()); // pageheight
				dout.writeInt(data.length); // pagesize 
				dout.write(data);
			} else {
				randomfile = new RandomAccessFile(file, "rw");
				// Read-modify-write of the page count: readShort moves the pointer to offset 2, so
				// it must seek back to 0 before writing.
				int pageNum = randomfile.readShort();
				pageNum += 1;
				randomfile.seek(0);
				randomfile.writeShort((short) pageNum);

				// A new record always goes at the end of the file, in the order getBitmap walks.
				randomfile.seek(randomfile.length());
				randomfile.writeInt(data.length);
				randomfile.write(data);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} finally {
			if (randomfile != null)
				try {
					randomfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (bout != null)
				try {
					bout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Both modes use the same key from makeKey, so pages written with the default cipher decrypt
	 * with the default cipher.
	 */
	private static Cipher createDefaultCipher(int mode)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		Key skey = makeKey(128);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, skey);
		return cipher;
	}

	private static byte[] bmp2data(Bitmap src, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		src.compress(format, quality, os);
		return os.toByteArray();
	}

	/**
	 * A keyBits value of 128 gives a 16-byte key.
	 */
	private static Key makeKey(int keyBits) {
		byte[] key = new byte[keyBits / 8];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (i + 1);
		}
		return new SecretKeySpec(key, "AES");
	}
}
