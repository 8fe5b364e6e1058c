/*
 * Reads the rest of the stream into memory and returns it as a byte array, reporting the running
 * byte count to the listener if one is set, or else to a progress bar. A cancel stops reading at
 * the next buffer and returns the bytes read so far.
 */
package priletec.common.connection;

import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import priletec.common.SBProgressBar;
import priletec.common.SBProgressView;

class DefaultReceiver extends DataReceiver {
    /**
     * Volatile so that a cancel set from another thread is seen by the read loop.
     */
    volatile boolean cancelflag = false;

    public DefaultReceiver() {
    }

    @Override
    public Object dataReceiveProc(InputStream in, Object options, LinearLayout progressComponent, long maxsize) throws Exception {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        SBProgressView progressView = null;
        SBProgressBar progressBar = null;
        byte[] buf = new byte[1024];
        int size = 0;
        int id = 0;

        if (progressComponent != null && progressComponent instanceof SBProgressView) {
            progressView = (SBProgressView)progressComponent;
            id = progressView.addProgressBar("");

            int timeoutTime = 0;
            // addProgressBar returns -1 when no bar was added, and getProgressBar can return null
            // right after an add, so the bar is polled every 10 ms up to 100 times, about one
            // second; if it never appears, progress goes unshown.
            while (id != -1 && progressBar == null && timeoutTime < 100) {
                progressBar = progressView.getProgressBar(id);
                if (progressBar == null) {
                    Thread.sleep(10);
                    timeoutTime++;
                }
            }
        } else if (progressComponent != null && progressComponent instanceof SBProgressBar) {
            progressBar = (SBProgressBar)progressComponent;
        }

        // データ本体の読み込み
        while (! cancelflag) {
            int readSize = in.read(buf);
            if (readSize == -1) {
                // ストリームから本体データ受信完了
                break;
            }

            out.write(buf, 0, readSize);

            size += readSize;

            // The listener takes priority: when one is set, the bar is not updated.
            if (listener != null) {
                listener.receiveProgress(maxsize, size, this);
            } else if (progressBar != null) {
                progressBar.setProgress(size);
            }

        }

        if (progressView != null)
            progressView.removeProgressBar(id);

        out.close();

        return out.toByteArray();

    }

    @Override
    public void onCancel() {
        cancelflag = true;
    }

}
