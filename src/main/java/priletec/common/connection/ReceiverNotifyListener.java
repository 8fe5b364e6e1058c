/*
 * Declares a callback that reports receive progress as have out of total.
 */
package priletec.common.connection;

/**
 * ネットワークの受信状態を外部に通知するためのリスナー
 */
public interface ReceiverNotifyListener {
	public void receiveProgress(long have, long total, DataReceiver receiver);
}
