/*
 * Saves a received stream to a file in a way that can resume: it reads a leading long total size,
 * appends all following bytes to the target path plus ".part", and renames that file to the target
 * once the stream ends without a cancel. A cancelled or failed download leaves the partial file in
 * place, so a later call appends to it and starts its progress from the partial file's existing
 * length.
 */
package priletec.common.connection;

import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import priletec.common.SBProgressBar;
import priletec.common.SBProgressView;

/**
 * 本クラスはサーバーから上がってきたデータをそのまま指定されたファイルに保存するためのクラスである。
 * 
 */
public class FileSaveInStrage extends DataReceiver {

    private File saveFile = null;
    private boolean cancelflag;

    /**
     * 保存ファイルを指定するコンストラクタ。
     * @param filePath 保存するファイルのパス。
     */
    public FileSaveInStrage(String filePath) {
        saveFile = new File(filePath);
        cancelflag = false;
    }

    /**
     * 保存ファイルを指定するコンストラクタ。
     * @param file 保存するファイル。
     */
    public FileSaveInStrage(File file) {
        saveFile = file;
        cancelflag = false;
    }

    /**
     * データの受信に関する処理を行う。<br>
     * 受信したデータをパーシャルファイルに追記し、受信が完了したら指定されたファイルに名前を変える。
     */
    @Override
    public Object dataReceiveProc(InputStream in, Object options, LinearLayout progressComponent, long maxsize) throws Exception {

        BufferedOutputStream out = null;

        // Requires a DataInputStream, both for readLong and because the cast would otherwise fail.
        DataInputStream din = (DataInputStream)in;

        // データサイズ受信
        long totalsize = din.readLong();

        SBProgressView progressView = null;
        SBProgressBar progressBar = null;

        int id = 0;

        // Obtains a progress bar in the same way as DefaultReceiver, polling up to about one
        // second for a bar added to a progress view.
        if (progressComponent != null && progressComponent instanceof SBProgressView) {
            progressView = (SBProgressView)progressComponent;
            id = progressView.addProgressBar("");

            int timeoutTime = 0;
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

        try {
            File tmpFile = new File(saveFile.getPath() + ".part");
            // すでにパーシャルファイルがあればそのサイズをもとめる
            long currentSize = tmpFile.length();
            // パーシャルファイル
            out =  new BufferedOutputStream( new FileOutputStream( tmpFile, true ));

            byte[] buffer = new byte[1024 * 10];
            int readsize = 0;
            while (! cancelflag && (readsize = din.read(buffer)) != -1) {
                out.write(buffer, 0, readsize);

                currentSize += readsize;

                if( progressBar != null ) {
                    // Progress is kept in units of 1024 bytes: a 5,242,880-byte total gives a
                    // maximum of 5120, and after the first 10,240-byte buffer the progress is 10.
                    progressBar.setMax((int)(totalsize/1024));
                    progressBar.setProgress((int)(currentSize / 1024));
                }
                Thread.sleep(5);
            }
            // The rename happens only when the stream ends without a cancel, so cancelled data
            // stays in the ".part" file for a later resume.
            if (! cancelflag)
                tmpFile.renameTo(saveFile);

        } finally {
            if (out != null)
                out.close();
            if (progressView != null)
                progressView.removeProgressBar(id);
        }

        // The target File is returned whether or not the rename took place.
        return saveFile;
    }


    @Override
    public void onCancel() {
        cancelflag = true;
    }
}
