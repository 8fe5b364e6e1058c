/*
 * Installs and manages downloaded contents under one root directory, one subfolder per content ID
 * holding a content file and an info folder or its .zip. Lookups find the info location by trying
 * the folder, then the .zip, then a depth-first search, and load it through
 * ScdsContentInfo.loadInfo. installContent acquires the wake lock, deletes the old ID folder and
 * starts an InstallThread. That thread feeds the file to a DataReceiver, then rebuilds the info
 * from the extracted files and renames the content file. Results reach the listener through a
 * Handler created on the first installContent call.
 */
package priletec.scds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.crypto.Cipher;

import priletec.common.R;
import priletec.common.SBDialogManager;
import priletec.common.SBFileManager;
import priletec.common.SBListItem;
import priletec.common.SBProgressBar;
import priletec.common.SBProgressDialog;
import priletec.common.SBProgressView;
import priletec.common.SuffixFileFilter;
import priletec.common.connection.DataReceiver;

/**
 * SCDSファイル管理クラス<BR><BR>
 * 
 * SCDSファイルの内容をインストールするクラスです。<BR>
 * このクラス経由でダウンロードしたファイルの削除などもおこなうことができます。<BR><BR>
 * 
 * 内部のインストールスレッドは独自クラスのInstallThreadを用意しWakeLockをかけています。<BR>
 * よってcontextを渡すので注意してください。<BR>
 */
public class SCDSFileManager {

    /** インストール正常終了 */
    public static final int INSTALL_OK = 0;
    /** インストール中にキャンセルされた場合のインストールエラー */
    public static final int INSTALL_CANCEL = 1;
    /** それ以外のエラーでインストールエラーになった場合のインストールエラー */
    public static final int INSTALL_ERROR = 2;

    /** インストールダイアログなし設定値 */
    public static final int DIALOG_NONE = 0;
    /** インストールダイアログ設定値 */
    public static final int DIALOG_SHOW = 1;


    /** インストール行程終了通知イベントリスナ */
    protected InstallNotifyListener listener;
    /** コンテンツがインストールされたルートディレクトリ */
    protected File rootDir = null;
    /** インストール中にWakeLockをかけるためのWakeLock */
    protected WakeLock wakeLock = null;
    /** コンテンツインストール関係のHandler */
    protected Handler handler = null;
    /** コンテンツファイル名の先頭にドットをつけて隠すかどうか */
    protected boolean contentHidden = false;
    /** infoフォルダをZIPにするかどうか */
    protected boolean zipInfo = false;
    /** 暗号化をかけるための暗号 */
    protected Cipher zipCipher = null;

    /** ダイアログ処理設定*/
    protected int dialogMode;

    /** 使用するコンテキスト。WakeLockとダイアログに使用 */
    protected Context context;

    /** コンテンツ情報まとめフォルダの名前 */
    protected String infoDirName = "son_top";
    /** コンテンツフォルダに置かれるコンテンツファイル名 */
    protected String contentName = "app";
    /** お知らせ情報ファイル名 */
    protected String infoFileName = "soninfo.xml";
    /** アイコンファイル名 */
    protected String iconFileName = "icon.png";
    /** トップアイコンファイル名 */
    protected String topIconFileName = "top.png";


    /**
     * コンストラクタ
     * 
     * @param context 呼びだしコンテキスト
     * @param path 利用アプリケーションで使用するData配置ルートディレクトリ
     */
    public SCDSFileManager(Context context, String path) {

        this.context = context;
        // A partial wake lock keeps the CPU running while an install thread works; installContent
        // acquires it and the thread's finally block releases it only if still held.
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SCDSFileManager");
        // A progress dialog is the default; DIALOG_NONE makes InstallThread use the caller's
        // SBProgressView or SBProgressBar instead.
        dialogMode = DIALOG_SHOW;
        // mkdirs also creates any missing parent folders; an existing directory is used as it is.
        rootDir = new File(path);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
    }


    /**
     * コンテンツ設置先変更を行います
     * 
     * @param path 設定先のパス
     */
    public void setRootPath(String path) {
        // Only the path changes; contents installed under the old root stay there and later
        // lookups see only the new directory.
        rootDir = new File(path);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
    }


    /**
     * コンテンツ隠蔽設定
     * 
     * @param hide trueの場合、インストール時にコンテンツファイル名の先頭にドットをつけて隠します
     */
    public void setContentHide(boolean hide) {
        this.contentHidden = hide;
    }


    /**
     * インストール終了通知リスナ設定
     * 
     * @param listener 設定するリスナ
     */
    public void setInstallListener(InstallNotifyListener listener) {
        this.listener = listener;
    }


    /**
     * インストール時のダイアログ処理設定
     * 
     * @param mode ダイアログモード
     */
    public void setDialogMode(int mode) {
        dialogMode = mode;
    }


    /**
     * ファイルマネージャの管理するコンテンツフォルダ
     * 
     * @return ファイルマネージャの管理するコンテンツフォルダ
     */
    public String getRootPath() {
        return rootDir.getPath();
    }


    /**
     * コンテンツ情報まとめフォルダの名前設定関数
     * 
     * @param name ディレクトリネーム
     */
    public void setInfoDirName(String name) {
        infoDirName = name;
    }


    /**
     * SONInfoフォルダ以下をZIPにするかどうか
     * 
     * @param cipher 暗号化をかける場合そのCipher
     */
    public void enableInfoToZip(Cipher cipher) {
        // Both values are read when an install finishes, so they apply to installs that finish
        // after this call.
        zipInfo = true;
        zipCipher = cipher;
    }


    /**
     * infoフォルダをZIP化しない設定
     */
    public void disableInfoToZip() {
        // zipCipher keeps its value, but it is only passed on while zipInfo is true.
        zipInfo = false;
    }


    /**
     * コンテンツがあるかチェック
     * 
     * @param contentID コンテンツID
     * @return コンテンツが存在するか true即ち存在する
     */
    public boolean existContent(String contentID) {
        // Existence is judged by a loadable info folder or zip, not by the presence of the content
        // file.
        ScdsContentInfo info = getContentInfo(contentID);
        return info != null;
    }


    /**
     * コンテンツ取得
     * 
     * @param contentID コンテンツID
     * @return コンテンツ内容を示すオブジェクト
     */
    public Object getContent(String contentID) {
        File dir = new File(rootDir, contentID);

        // Returns null when the ID folder is missing; otherwise the first match in listFiles order
        // wins.
        if (dir.exists() && dir.isDirectory()) {
            File file[] = dir.listFiles();
            for (int i = 0; i < file.length; i++) {
                // 隠ぺいされている場合コンテンツ名を設定し直してみる
                String name;
                // For hidden entries the first character, a leading dot, is dropped before
                // comparing, so ".app.mp4" becomes "app.mp4".
                if (file[i].isHidden()) {
                    name = file[i].getName().substring(1, file[i].getName().length());
                } else {
                    name = file[i].getName();
                }
                int dot = name.lastIndexOf(".");
                // The extension after the last dot is cut off, so "app.mp4" becomes "app"; with
                // dot at index 0 the whole name is kept.
                if (dot > 0) {
                    name = name.substring(0, dot);
                }

                if (name.equals(contentName)) {
                    // The File is rebuilt from the real on-disk name, dot included, and returned
                    // as an Object.
                    File content = new File(dir, file[i].getName());
                    if (content.exists()) {
                        return content;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 指定コンテンツのお知らせ情報取得
     * @param contentID コンテンツID
     * @return お知らせ情報
     */
    public ScdsContentInfo getContentInfo(String contentID) {
        // Lookup order with the default names for ID "abc": "abc/son_top", then "abc/son_top.zip",
        // then a recursive search for "son_top", then for "son_top.zip".
        File info = new File(rootDir, contentID + "/" + infoDirName);
        if (!info.exists()) {
            info = new File(rootDir, contentID + "/" + infoDirName + ".zip");
        }
        if (!info.exists()) {
            // infoがコンテンツIDフォルダ直下にない場合は配下を検索する
            info = searchFile(new File(rootDir, contentID), infoDirName);
            if (info == null) {
                info = searchFile(new File(rootDir, contentID), infoDirName + ".zip");
            }
        }
        // A null or missing result makes the File overload return null.
        return getContentInfo(info);
    }


    /**
     * 指定のフォルダ下から指定のファイル名のファイルを検索します
     * 
     * @param rootDir 検索先のルートディレクトリ
     * @param name 検索する文字列
     * @return 文字列に一致する先頭のFileオブジェクト見つからない場合はnull 
     */
    public File searchFile(File rootDir, String name) {
        // Returns null at once when the given path is not a directory.
        if (rootDir.isDirectory()) {
            File[] files = rootDir.listFiles();
            for (File file : files) {
                File ret;
                // A subdirectory is searched before its own name is compared, so a deeper match
                // wins over a matching folder that contains one.
                if (file.isDirectory()) {
                    ret = searchFile(file, name);
                    if (ret != null) return ret;
                }

                if (file.getName().equals(name)) {
                    return file;
                }
            }
        }
        return null;
    }


    /**
     * お知らせ情報を取得する
     * 
     * @param infoFile お知らせ情報ファイルを示すFile情報
     * @return お知らせ情報
     */
    public ScdsContentInfo getContentInfo(File infoFile) {
        ScdsContentInfo info = null;
        // Returns null both for a missing file and when loadInfo reports failure, so callers
        // cannot tell the two apart.
        if (infoFile != null && infoFile.exists()) {
            info = new ScdsContentInfo();
            boolean ret = info.loadInfo(infoFile);
            if (!ret) info = null;
        }

        return info;
    }


    /**
     * パラメータにマッチした全お知らせのリストを取得する
     * 
     * @param infolist リストを挿入する全お知らせ情報リスト
     * @param filter ファイルフィルタ
     */
    public void getContentInfoList(List<SBListItem> infolist, SuffixFileFilter filter) {
        // Keeps the listFiles order, with no date sort.
        getContentInfoList(infolist, filter, false);
    }


    /**
     * パラメータにマッチした全お知らせのリストを取得する
     * 
     * @param infolist リストを挿入する全お知らせ情報リスト
     * @param filter ファイルフィルタ
     * @param date コンテンツ更新日時でソートするかどうか　trueはする
     */
    public void getContentInfoList(List<SBListItem> infolist, SuffixFileFilter filter, boolean date) {
        File content = rootDir;

        // Nothing is added when the root is null or missing; entries already in infolist are never
        // removed.
        if (content == null || !content.exists()) return;

        // The filter applies to the top-level entries of the root; files that pass it are skipped
        // below, and only directories are read.
        File dirs[] = content.listFiles(filter);
        // 更新日時の新しい順にソート
        if (date) {
            // Bubble sort, newest first: times [5, 9, 7] become [9, 5, 7] then [9, 7, 5] in the
            // first pass.
            for (int i = 0; i < dirs.length; i++) {
                for (int j = 0; j < dirs.length - 1 - i; j++) {
                    if (dirs[j].lastModified() < dirs[j + 1].lastModified()) {
                        File temp = dirs[j];
                        dirs[j] = dirs[j + 1];
                        dirs[j + 1] = temp;
                    }
                }
            }
        }

        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isDirectory()) {
                // Same four-step lookup as getContentInfo(String), done per content directory.
                File info_dir = new File(dirs[i], infoDirName);
                if (!info_dir.exists()) {
                    info_dir = new File(dirs[i], infoDirName + ".zip");
                }
                if (!info_dir.exists()) {
                    info_dir = searchFile(dirs[i], infoDirName);
                    if (info_dir == null) {
                        info_dir = searchFile(dirs[i], infoDirName + ".zip");
                    }
                }
                if (info_dir != null && info_dir.exists()) {
                    ScdsContentInfo fileinfo = getContentInfo(info_dir);
                    // Folders whose info fails to load are left out silently.
                    if (fileinfo != null) {
                        infolist.add(fileinfo);
                    }
                }
            }
        }
    }


    /**
     * 指定コンテンツの削除をする
     * 
     * @param contentID コンテンツID
     */
    public void deleteContent(String contentID) {
        // Removes the whole ID folder, content file and info together.
        File dir = new File(rootDir, contentID);
        if (dir.exists()) {
            SBFileManager.deleteFile(dir);
        }
    }


    /**
     * 指定のコンテンツ情報を利用して削除します
     * 
     * @param info 削除対象となるコンテンツ情報
     */
    public void deleteContent(ScdsContentInfo info) {
        if (info != null && info.getParam("ID") != null) {
            // The folder name comes from the "ID" parameter's toString.
            File dir = new File(rootDir, info.getParam("ID").toString());
            if (dir.exists()) {
                SBFileManager.deleteFile(dir);
            }
        }
    }


    /**
     * 現在のコンテンツ情報を保存します
     * 
     * @param info 保存対象となるコンテンツ情報
     */
    public void saveContentInfo(ScdsContentInfo info) {
        if (info != null && info.getParam("ID") != null) {
            // Only the plain-folder form is rewritten; when the info was saved as a zip this file
            // does not exist and nothing is written.
            File detail = new File(rootDir, info.getParam("ID").toString() + "/" + infoDirName + "/" + infoFileName);
            if (detail != null && detail.exists()) {
                try {
                    info.outputXml(detail);
                } catch (IOException e) {
                    // Write failures are only printed; the caller gets no signal.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 指定のコンテンツ情報からコンテンツのルートディレクトリを取得します
     * 
     * @param info コンテンツ情報
     * @return コンテンツのルートディレクトリ 該当情報がない場合null
     */
    public File getContentRootDir(ScdsContentInfo info) {
        File file = null;
        if (info != null && info.getParam("ID") != null) {
            // The File is returned whether or not the folder exists on disk.
            file = new File(rootDir, info.getParam("ID").toString());
        }

        return file;
    }


    /**
     * コンテンツをインストールします
     * 
     * インストール時のお知らせ受信プログレス設定を行わない場合はこの関数を使います
     * 
     * @param file 処理対象ファイル
     * @param content コンテンツ情報
     * @param receiver インストールデータ受信処理オブジェクト
     */
    public void installContent(File file, ScdsContentInfo content, DataReceiver receiver) {
        // The cast selects the private overload; null means no progress widget.
        installContent(file, content, receiver, (LinearLayout)null);
    }


    /**
     * コンテンツをインストールします
     * 
     * お知らせ受信プログレスをSBProgressViewで行う場合はこの関数を使います
     * 
     * @param file 処理対象ファイル
     * @param content コンテンツ情報
     * @param receiver インストールデータ受信処理オブジェクト
     * @param progress コンテンツ受信状態プログレス
     */
    public void installContent(File file, ScdsContentInfo content, DataReceiver receiver,
            SBProgressView progress) {
        installContent(file, content, receiver, (LinearLayout)progress);
    }
    
    /**
     * コンテンツをインストールします
     * 
     * お知らせ受信プログレスをSBProgressBarで行う場合はこの関数を使います
     * 
     * @param file 処理対象ファイル
     * @param content コンテンツ情報
     * @param receiver インストールデータ受信処理オブジェクト
     * @param progress コンテンツ受信状態プログレス
     */
    public void installContent(File file, ScdsContentInfo content, DataReceiver receiver,
            SBProgressBar progress) {
        installContent(file, content, receiver, (LinearLayout)progress);
    }
    
    
    /**
     * コンテンツをインストールします（プライべートメソッド）
     * 
     * @param file 処理対象ファイル
     * @param content コンテンツ情報
     * @param receiver インストールデータ受信処理オブジェクト
     * @param progress コンテンツ受信状態プログレス(SBProgressViewかSBProgressBar)
     */
    private void installContent(File file, ScdsContentInfo content, DataReceiver receiver,
            LinearLayout progress) {
        // The Handler binds to the Looper of the thread making the first call, so that thread
        // needs a Looper; all later callbacks and dialog dismissals run there.
        if (handler == null) {
            handler = new Handler();
        }

        // Acquired before the thread starts so the device stays awake for the whole install.
        wakeLock.acquire();

        //削除してからインストール
        deleteContent((String)content.getParam("ID"));

        //スレッドを生成して開始
        (new InstallThread(file, content, receiver, progress)).start();
    }


    /**
     * One thread per install; it also receives the dialog's cancel button and back-key cancel.
     */
    protected class InstallThread extends Thread implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        File file;
        SBProgressView progressView = null;
        SBProgressBar progressBar = null;

        ScdsContentInfo contentInfo;
        DataReceiver receiver;
        SBProgressDialog dialog;
        /**
         * Set from the dialog callbacks on the UI thread and read by run once the receiver
         * returns.
         */
        boolean isCancel = false;
        /**
         * Stays -1 unless this thread added its own bar to the progress view, which it then
         * removes at the end.
         */
        int progressCreateId = -1;


        public InstallThread(File file, ScdsContentInfo contentInfo, DataReceiver receiver, LinearLayout progress) {
            this.file = file;
            this.contentInfo = contentInfo;
            this.receiver = receiver;

            // The constructor runs on the caller's thread, so the dialog is built and shown there;
            // in DIALOG_SHOW mode the passed progress widget is ignored.
            if (dialogMode == DIALOG_SHOW) {
                dialog = new SBProgressDialog(context);
                dialog.setButton("cancel", this);
                dialog.setMessage("installing...");
                dialog.setCancelable(true);
                dialog.setOnCancelListener(this);
                dialog.show();
            } else {
                dialog = null;
                if (progress != null && progress instanceof SBProgressView) {
                    progressView = (SBProgressView)progress;
                } else if (progress != null && progress instanceof SBProgressBar) {
                    progressBar = (SBProgressBar)progress;
                }
            }
        }


        @Override
        public void run() {
            FileInputStream fin = null;
            if (progressView != null) {
                // An empty progress view gets a temporary bar of its own; otherwise the existing
                // bar at index 0 is reused.
                if (progressView.getProgressNum() == 0) {
                    progressCreateId = progressView.addProgressBar("");
                    progressBar = progressView.getProgressBar(progressCreateId, 100);
                } else {
                    progressBar = progressView.getProgressBar(0, 100);
                }
            }
            try {
                //ファイル読み込み
                if (file != null && file.exists() && !file.isDirectory()) {
                    fin = new FileInputStream(file);
                    if (dialog != null) {
                        receiver.dataReceiveProc(fin, null, dialog.getProgressView(), (int)file.length());
                    } else {
                        receiver.dataReceiveProc(fin, null, progressBar, (int)file.length());
                    }
                } else {
                    if (dialog != null) {
                        receiver.dataReceiveProc(null, null, dialog.getProgressView(), 0);
                    } else {
                        receiver.dataReceiveProc(null, null, progressBar, 0);
                    }
                }
                // A cancel only changes the outcome once dataReceiveProc has returned.
                if (!isCancel) {
                    //インストールの後処理
                    File info = new File(rootDir, contentInfo.getParam("ID") + "/" + infoDirName);
                    if (info.exists() && info.isDirectory()) {
                        //png画像をパラメータに設定する
                        File[] icons = info.listFiles();
                        // Each file ending in "png" becomes a parameter keyed by its name before
                        // the last dot, so "icon.png" sets "icon" to the decoded bitmap.
                        for (File iconFile : icons) {
                            if (iconFile.getPath().endsWith("png")) {
                                int index = iconFile.getName().lastIndexOf(".");
                                String name = iconFile.getName().substring(0, index);
                                contentInfo.setParam(name, BitmapFactory.decodeFile(iconFile.getPath()));
                            }
                        }
                        // The folder is deleted after its images are read; the next step writes
                        // the info anew from contentInfo.
                        SBFileManager.deleteFile(info);
                    }

                    //ZIP化設定の場合はZIPで保存する
                    if (zipInfo) {
                        File infoZip = new File(rootDir, contentInfo.getParam("ID") + "/" + infoDirName + ".zip");
                        contentInfo.saveInfoZip(infoZip, infoFileName, zipCipher);
                    } else {
                        // The plain form is written back to the same path that was just deleted.
                        contentInfo.saveInfoDir(info, infoFileName);
                    }

                    //コンテンツ名を要求に合わせる
                    changeContentName(contentInfo);

                    //終了通知
                    if (listener != null) {
                        // The listener runs on the Handler's thread and gets the source file, not
                        // the installed one.
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onEndInstall(SCDSFileManager.this, file);
                            }
                        });
                    }
                } else {
                    Log.d("SCDSFileManager", "install cancel");
                    // Here the listener is checked inside the Runnable, so a listener set before
                    // the post runs is still called.
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onAbortInstall(SCDSFileManager.this, INSTALL_CANCEL, file);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception, from the receiver or the post-processing, is reported as
                // INSTALL_ERROR.
                e.printStackTrace();
                handler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onAbortInstall(SCDSFileManager.this, INSTALL_ERROR, file);
                        }
                    }
                });
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // isHeld guards release so the lock is not released when it is no longer held.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                //1つだけ追加している場合は消す
                if (progressView != null && progressCreateId != -1) {
                    progressView.removeProgressBar(progressCreateId);
                }

                // Posted last, so the dialog is dismissed after any listener callback already
                // queued on the same Handler.
                handler.post(new Runnable() {
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }


        public void onClick(DialogInterface dialog, int which) {
            // Both cancel paths set the flag and forward the cancel to the receiver.
            isCancel = true;
            receiver.onCancel();
        }


        public void onCancel(DialogInterface dialog) {
            // Back-key or outside-touch cancel, handled the same way as the button.
            isCancel = true;
            receiver.onCancel();
        }
    }


    /**
     * インストールされたコンテンツファイルの名前をcontentNameに変更します
     * 
     * @param info コンテンツのインストール情報
     */
    protected void changeContentName(ScdsContentInfo info) {
        File content = new File(rootDir, (String)info.getParam("ID"));
        // The first entry in listFiles order that is not the info folder or zip is taken as the
        // content file.
        File f[] = content.listFiles();
        File file = null;
        for (int i = 0; i < f.length; i++) {
            if (f[i].getName().equals(infoDirName) || f[i].getName().equals(infoDirName + ".zip")) {
                continue;
            } else {
                file = f[i];
                break;
            }
        }

        if (file != null) {
            // 拡張子を残してコンテンツ名に変更する
            String sname;
            // index > 0 keeps a leading-dot name whole, so ".data" gets no extension.
            int index = file.getName().lastIndexOf(".");
            if (index > 0) {
                sname = file.getName().substring(0, index);
            } else {
                sname = file.getName();
            }

            // A leftover such as "son_top.bak", whose base name equals the info name, is not
            // renamed.
            if (!sname.equals(infoDirName)){
                String postfix = "";

                // The extension is kept only when something follows the dot: "movie.mp4" gives
                // ".mp4", while "movie." gives "".
                if (index > 0 && index < file.getName().length() - 1) {
                    postfix = file.getName().substring(index, file.getName().length());
                }

                File rootFile;
                if (contentHidden) {
                    // With hiding on, "movie.mp4" becomes ".app.mp4", which getContent still finds
                    // by dropping the dot.
                    rootFile = new File(file.getParent(), "." + contentName + postfix);
                } else {
                    rootFile = new File(file.getParent(), contentName + postfix);
                }
    
                file.renameTo(rootFile);
            }
        }
    }


    /**
     * 外部ストレージ状態不適用を通知するダイアログを出力します
     */
    public static void showStrageErrorMessage(Context context, String state, OnClickListener listener) {
        // The same title is used each time; MEDIA_SHARED and MEDIA_REMOVED get their own messages
        // and every other state gets the generic error text, with listener attached to the OK
        // button.
        if (state.equals(Environment.MEDIA_SHARED)) {
            SBDialogManager.showOKDialog(context,
                    context.getString(R.string.external_storage_none), context.getString(R.string.external_shared),
                    listener);
        } else if (state.equals(Environment.MEDIA_REMOVED)) {
            SBDialogManager.showOKDialog(context,
                    context.getString(R.string.external_storage_none), context.getString(R.string.external_removed),
                    listener);
        } else {
            SBDialogManager.showOKDialog(context,
                    context.getString(R.string.external_storage_none), context.getString(R.string.external_error),
                    listener);
        }

    }


}
