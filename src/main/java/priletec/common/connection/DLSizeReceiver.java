/*
 * Reads a leading long size from the stream; with no wrapped receiver it returns that size boxed
 * as a Long, and otherwise it passes the rest of the stream to the wrapped receiver.
 */
package priletec.common.connection;

import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 本クラスは、サーバーから送信されたデータのサイズを確認するためのクラスである。<br>
 * 本クラスのdataReceiveProcメソッドでは、データのサイズ情報を表わすlong型の整数値を受信する。<br>
 * コンストラクタで受信クラスを指定した場合は、続くデータの受信をその受信クラスに任せる。<br>
 * 指定しなければ、受信したサイズのみを返す。
 */
public class DLSizeReceiver extends DataReceiver {
    private DataReceiver receiver = null;

    /**
     * 受信クラスとして何も指定しない場合のコンストラクタ
     */
    public DLSizeReceiver() {
    }

    /**
     * 受信クラスとして任意のdataReceiverを指定する場合のコンストラクタ
     * @param dataReceiver 任意の受信クラス
     */
    public DLSizeReceiver(DataReceiver dataReceiver) {
        receiver = dataReceiver;
    }

    /**
     * データの受信に関する処理を行う。<br>
     * データのサイズを読み取り、受信クラスが指定されていれば、そのdataReceiveProcメソッドを読み取ったサイズとともに呼び出す。<br>
     * 受信クラスが指定されていなければ、読み取ったサイズを返す。
     */
    @Override
    public Object dataReceiveProc(InputStream in, Object options, LinearLayout progressComponent, long maxsize) throws Exception {
        // The caller has to pass a DataInputStream, or this cast fails.
        DataInputStream din = (DataInputStream)in;
        long size = din.readLong();

        if (receiver != null) {
            // The caller's maxsize is discarded; the wrapped receiver gets the size just read as
            // its maxsize.
            return receiver.dataReceiveProc(din, options, progressComponent, size);
        } else
            return size;
    }

    /**
     * ダウンロードのキャンセルを実行する際に呼び出される。<br>
     * コンストラクタにて指定された受信クラスに対して、クラス本来のキャンセルメソッドを呼び出す（onCancel()）。
     */
    @Override
    public void onCancel() {
        if (receiver != null)
            receiver.onCancel();
    }
}
