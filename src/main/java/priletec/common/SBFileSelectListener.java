/*
 * Callbacks for a file tap, a long press, and a change of current directory.
 */
package priletec.common;

import java.io.File;

public interface SBFileSelectListener {
	//ファイルがクリックされた時のイベントを処理する
	boolean onFileSelect(File file);
	//ファイルが長押しされた時のイベントを設定する
	boolean onFileLongSelect(File file);
	//カレントディレクトリが変更された時に処理を行う
	void changeDirectory(File dir);
}
