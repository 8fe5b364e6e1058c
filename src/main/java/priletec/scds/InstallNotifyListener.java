/*
 * Callbacks through which an SCDSFileManager install reports completion, an abort with a method
 * code, and progress as a data position.
 */
package priletec.scds;

import java.io.File;

public interface InstallNotifyListener {
	public void onEndInstall(SCDSFileManager manager, File file);
	public void onAbortInstall(SCDSFileManager manager, int method, File file);
	public void onInstallProgress(SCDSFileManager manager, long dataPosition);
}
