/* Stand-in for the PDF library's ByteBuffer wrapper: holds the bytes that PDFFile reads. */
package net.sf.andpdf.nio;

public class ByteBuffer {
	private final java.nio.ByteBuffer buffer;

	private ByteBuffer(java.nio.ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public static ByteBuffer NEW(java.nio.ByteBuffer buffer) {
		return new ByteBuffer(buffer);
	}

	public byte[] getBytes() {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}
}
