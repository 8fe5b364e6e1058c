/*
 * Extracts every entry of a zip archive into the directory that holds the archive, either on the
 * caller's thread or on a background thread, and reports progress on two bars: one for entries
 * done and one for bytes of the current entry. A setDialog call supplies the bars and a handler,
 * and optionally builds a cancelable dialog around the bars. runUnZip posts the dialog's show to
 * the handler, and unZip posts its dismiss there when extraction ends. Both threads share the
 * volatile cancel flag, which cancelUnZip or a dialog cancel sets and unZip checks between entries
 * and between buffer reads. Without a setDialog call, extraction still runs but shows nothing.
 */
package priletec.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnZipper implements DialogInterface.OnCancelListener {
	/**
	 * Result codes of runUnZip; UNZIP_NOT means extraction was started on a background thread, so
	 * no outcome is known when runUnZip returns.
	 */
	public final static int UNZIP_OK = 0;
	public final static int UNZIP_CANCEL = 1;
	public final static int UNZIP_ERROR = 2;
	public final static int UNZIP_NOT = 3;

	private Dialog dialog;
	private Handler handler = null;

	private SBProgressBar entryProgressBar = null;
	private SBProgressBar fileProgressBar = null;

	/**
	 * Volatile because it may be set by the dialog's cancel callback on another thread while the
	 * unzip loop reads it.
	 */
	private volatile boolean cancelflag = false;

	/**
	 * When blocking, returns unZip's code; otherwise starts an UnZipThread and returns UNZIP_NOT
	 * at once, and the thread's own result is not passed back to the caller.
	 */
	public int runUnZip(final File file, boolean isBlocking) {
		if ( handler != null && dialog != null && ! dialog.isShowing() ) {
			handler.post( 
					new Runnable() {
						public void run() {
							dialog.show();						}

					}

					);

		}

		// Clears any cancel left over from an earlier run so this run is not stopped before it
		// starts.
		cancelflag = false;

		if ( isBlocking )
			return unZip(file);
		else {
			UnZipThread thread = new UnZipThread(file);
			thread.start();

			return UNZIP_NOT;
		}
	}


	/**
	 * Cancelling this dialog, for example with the back key, reaches onCancel and so stops
	 * extraction; show and dismiss are posted to the given handler rather than called from the
	 * unzipping thread.
	 */
	public void setDialog( Context context, Handler handler ) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage( "UnZip...." );
		alertDialogBuilder.setOnCancelListener(this);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		entryProgressBar = new SBProgressBar( context );
		fileProgressBar = new SBProgressBar( context );

		ll.addView( entryProgressBar, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
		ll.addView( fileProgressBar, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));

		alertDialogBuilder.setView( ll );

		dialog = alertDialogBuilder.create();
		this.handler = handler;
	}

	/**
	 * Uses bars owned by the caller and leaves the dialog field as it was, so a dialog is shown
	 * only if an earlier setDialog built one.
	 */
	public void setDialog( SBProgressBar entryProgressBar, SBProgressBar fileProgressBar, Handler handler ) {
		this.entryProgressBar = entryProgressBar;
		this.fileProgressBar = fileProgressBar;
		this.handler = handler;
	}

	public void onCancel(DialogInterface idialog) {
		cancelUnZip();
	}

	public void cancelUnZip() {
		cancelflag = true;
	}

	private int unZip(File file) {
		int ret = UNZIP_OK;
		// Entries are written relative to the archive's own directory; the canonical form of this
		// path is the prefix used to skip entries that land outside it.
		File basedir = new File( file.getParent(), "." );
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		ZipFile zip = null;

		cancelflag = false;

		try {
			zip = new ZipFile(file);

			Enumeration<? extends ZipEntry>  enumZip = zip.entries();

			ZipEntry entry;
			int count = 0;
			byte[] buf = new byte[1024];

			// 展開先ディレクトリの正規パス
			String basePath = basedir.getCanonicalPath() + File.separator;

			// The entry bar's maximum is the total entry count, including directory entries and
			// entries that are skipped.
			if ( entryProgressBar != null ) {
				entryProgressBar.setMax( zip.size() );
				entryProgressBar.setProgress( 0 );
			}

			while ( ! cancelflag && enumZip.hasMoreElements() ) {
				entry = enumZip.nextElement();

				File outfile = new File( basedir, entry.getName() );

				// The trailing separator in basePath keeps a sibling such as /data/appX from
				// matching base /data/app; an entry named ../x resolves outside the base and is
				// skipped, though it is still counted below.
				if ( ! outfile.getCanonicalPath().startsWith( basePath ) ) {
					// 展開先ディレクトリの外を指すエントリは展開しない
				}
				else if (entry.isDirectory() == false)  {
					// Parent directories are created here because an archive may list a file
					// before its directory entry, or may have no directory entry for it at all.
					if (new File( outfile.getParent() ).exists() == false) new File(outfile.getParent()).mkdirs();

					in = new BufferedInputStream( zip.getInputStream(entry) );
					out = new BufferedOutputStream( new FileOutputStream( outfile ));

					int size;
					int sum_size = 0;

					if ( fileProgressBar != null ) {
						// ZipEntry.getSize returns -1 when the archive does not record the size,
						// and the bar's maximum is then -1.
						fileProgressBar.setMax( (int)entry.getSize() );
						fileProgressBar.setProgress( 0 );
					}

					// Cancel is checked once per 1024-byte read, so it can stop partway through an
					// entry.
					while ( ! cancelflag && (size = in.read(buf)) != -1 ) {
						out.write(buf, 0, size);
						out.flush();

						sum_size += size;

						if ( fileProgressBar != null ) {
							fileProgressBar.setProgress( sum_size );
						}
					}
					// Each entry's streams are closed before the next entry opens its own.
					in.close();
					out.close();
				}
				else {
					outfile.mkdirs();
				}

				// Counts skipped and directory entries too, so the entry bar reaches zip.size()
				// when every entry has been handled.
				count++;
				if ( entryProgressBar != null ) {
					entryProgressBar.setProgress( count );
				}

			}

		} catch (ZipException e) {
			// ZipException is a subclass of IOException, so this clause has to come first to log
			// its own message; a file that is not a zip fails in the ZipFile constructor and lands
			// here.
			Log.e("unzipper", "zip open error");
			ret = UNZIP_ERROR;

		}  catch (IOException e) {
			Log.e("unzipper", "zip IO error");
			ret = UNZIP_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("unzipper", "exception");
			ret = UNZIP_ERROR;
		} finally {
			try {
				// On the normal path these still point at the last entry's streams, which were
				// already closed; this mainly closes streams that an exception left open.
				if (in  != null) in .close();
				if (out != null) out.close();
				if (zip != null) zip.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			// The dismiss is posted to the handler so that it runs on the handler's thread, after
			// the show that runUnZip posted there, even when that has not run yet.
			if ( handler != null && dialog != null ) {
				handler.post( 
						new Runnable() {
							public void run() {
								dialog.dismiss();
							}
						}
						);
			}
		}

		// Cancel takes precedence, so a run that was cancelled returns UNZIP_CANCEL even if an
		// error code was also set.
		if ( cancelflag ) {
			ret = UNZIP_CANCEL;
		}

		return ret;
	}

	/**
	 * Inner class, so it calls the outer instance's unZip and shares its cancel flag, bars and
	 * handler; the returned code is dropped.
	 */
	class UnZipThread extends Thread {
		File file;
		UnZipThread(File file) {
			this.file = file;
		}

		public void run() {
			unZip(file);
		}

	}
}
