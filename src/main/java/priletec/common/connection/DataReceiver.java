/*
 * Base type for handlers that consume a received stream and return a result object; subclasses may
 * report progress through the listener, which stays null until setNotifyListener is called.
 */
package priletec.common.connection;

import android.widget.LinearLayout;

import java.io.InputStream;

/**
 * 受信したデータの処理方法を定める共通の抽象クラスである。<br>
 * 受け取ったデータをどの方法で処理するのかを、本クラスを継承したクラスで定義する。
 */
public abstract class DataReceiver {

    public abstract Object dataReceiveProc(InputStream in, Object options, LinearLayout progressComponent, long maxsize) throws Exception;

    protected ReceiverNotifyListener listener;

    public void setNotifyListener(ReceiverNotifyListener listener) {
        this.listener = listener;
    }

    public abstract void onCancel();

}
