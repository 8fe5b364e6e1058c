/*
 * Serializable because it keeps only a zip File and an entry name. getByteData reopens the archive
 * on every call, copies the whole named entry into memory in 1024-byte reads, and closes the
 * archive in a finally block before returning.
 */
package priletec.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Points at one entry of a zip file; the bytes are read on each getByteData call.
 */
public class SBZipContent implements Serializable {
	private File zipFile;
	private String entryName;

	public SBZipContent(File zipFile, String entryName) {
		this.zipFile = zipFile;
		this.entryName = entryName;
	}

	public byte[] getByteData() throws ZipException, IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) {
				// A missing entry is reported as a ZipException that names both the entry and the
				// archive, rather than being returned as null.
				throw new ZipException("no entry " + entryName + " in " + zipFile);
			}
			InputStream in = zip.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			zip.close();
		}
	}
}
