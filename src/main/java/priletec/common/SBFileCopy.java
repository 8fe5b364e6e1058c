/*
 * Copies a file or a whole directory tree stream by stream, reporting progress in kilobytes to an
 * optional SBProgressView. copyRun opens one progress bar, and its id is shared by every file
 * copied. copyProc recurses into directories and passes each file's stream and destination to
 * dataReceiveProc. onCancel sets a flag that is checked before each read and before each directory
 * entry.
 */
package priletec.common;

import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import priletec.common.connection.DataReceiver;

public class SBFileCopy extends DataReceiver{

	private File srcFile;
	private File copyFile;
	private boolean cancelflag = false;
	private SBProgressView dialog = null;
	private int id = -1;

	public SBFileCopy(File src,File copy){
		srcFile = src;
		copyFile = copy;
	}

	/**
	 * プログレスダイアログをセット
	 * @param dialog
	 */
	public void setDialog(SBProgressView dialog){
		this.dialog = dialog;
	}

	public void copyRun()throws Exception{
		// If either file is null, nothing is copied and no bar is shown.
		if(copyFile == null || srcFile == null){
		}else{
			if(dialog != null) id = dialog.addProgressBar("");
			copyProc(srcFile,copyFile);
			if(dialog != null) dialog.removeProgressBar(id);
		}
	}

	private void copyProc(File src,File copy)throws Exception
	{
		if(src.isDirectory()){
			File[] files = src.listFiles();
			copy.mkdirs();
			// Cancelling stops before the next entry. Files already copied stay. A folder that
			// cannot be listed is copied empty.
			for(int i = 0;!cancelflag && files != null && i < files.length;++i){
				File file = files[i];
				File c = new File(copy,file.getName());
				copyProc(file,c);
			}
		}else{
			BufferedInputStream fis = null;
			try{
				fis = new BufferedInputStream(new FileInputStream(src));
				dataReceiveProc(fis, copy, null, (int)src.length());
			}finally{
				if(fis != null)
					fis.close();
			}
		}
	}

	@Override
	public Object dataReceiveProc(InputStream in, Object obj,
			LinearLayout progressComponent, long maxsize) throws Exception {
		File outFile;
		// A null or non-File obj makes the constructor's copyFile the copy target.
		if(obj == null || !(obj instanceof File))
			outFile = copyFile;
		else
			outFile = (File)obj;
		if(dialog != null){
			dialog.setProgress(id,0);
			// Values are in kilobytes by integer division: a 5,000,000-byte file gives a maximum
			// of 4882, and progress climbs by one for every 1024 bytes read.
			dialog.setMax(id, (int)(maxsize/1024));
			dialog.setMessage(id, outFile.getName());
		}
		if(outFile != null){
			BufferedOutputStream fos = null;
			try{
				fos = new BufferedOutputStream(new FileOutputStream(outFile));
				byte[] buf = new byte[0x400];
				int len, size = 0;
				// On cancel the loop ends early, and the truncated output file is closed and left
				// on disk.
				while (!cancelflag && (len = in.read(buf)) != -1) {
					size += len;
					if(dialog != null){
						dialog.setMax(id, (int)(maxsize/1024));
						dialog.setMessage(id, outFile.getName());
						dialog.setProgress(id,size/1024);
					}
					fos.write(buf, 0, len);
				}
			}finally{
				if(fos != null)
					fos.close();
			}
		}
		return null;
	}

	@Override
	public void onCancel() {
		cancelflag = true;
	}
}
