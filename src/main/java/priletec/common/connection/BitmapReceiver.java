/*
 * Skips a leading long and decodes the rest of the stream as a bitmap, giving null when
 * BitmapFactory cannot decode it; cancelling does nothing.
 */
package priletec.common.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class BitmapReceiver extends DataReceiver {

	@Override
	public Object dataReceiveProc(InputStream in, Object options, LinearLayout progressComponent, long maxsize )
			throws Exception 
			{
		// The stream has to be a DataInputStream, or this cast throws ClassCastException.
		DataInputStream din = (DataInputStream)in;

		// 先頭のlong値は読み飛ばす
		din.readLong();

		Bitmap bitmap = BitmapFactory.decodeStream(new CheckedInputStream( in, new CRC32() ));

		return bitmap;
			}


	@Override
	public void onCancel() {
	}

}
