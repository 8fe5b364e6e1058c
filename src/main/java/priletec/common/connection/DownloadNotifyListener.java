package priletec.common.connection;

/**
 * NetDownloaderのダウンロード処理の結果を通知するインターフェイス。
 */
public interface DownloadNotifyListener {
    /**
     * downloadが成功したときに呼ばれる。<br>
     * 第1引数は通知元のNetDownloader、第2引数はダウンロード元、第3引数はダウンロード先である。
     */
    public void onEndDownload(NetDownloader downloader, Object src, Object dst);

    /**
     * downloadに失敗したときに呼ばれる。<br>
     * 第4引数はエラーコードである。
     */
    public void onAbortDownload(NetDownloader downloader, Object src, Object dst, int errorCode);
}
