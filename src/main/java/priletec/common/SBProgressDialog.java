/*
 * A dialog whose content is a vertical SBProgressView that holds any number of progress rows. Each
 * row method forwards to that view, using the integer ids it hands out.
 */
package priletec.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;

public class SBProgressDialog extends AlertDialog {
	private SBProgressView progressView;
	public SBProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}


	public SBProgressDialog(Context context, int theme) {
		super(context, theme);
		init();

	}


	public SBProgressDialog(Context context) {
		super(context);
		init();
	}

	private void init() {
		progressView = new SBProgressView(getContext());
		progressView.setOrientation(LinearLayout.VERTICAL);
		// Installs the progress view as the dialog's body.
		super.setView(progressView);
	}
	
	public SBProgressView getProgressView() {
		return progressView;
	}
	
	/**
	 * Returns the id at once, although the row itself is created later on the view's handler
	 * thread.
	 */
	public int addProgressBar(String text) {
		return progressView.addProgressBar(text);
	}

	public void removeProgressBar(int num) {
		progressView.removeProgressBar(num);
	}
	public void removeLastProgressBar() {
		progressView.removeLastProgressBar();
	}
	public SBProgressBar getProgressBar(int num) {
		return progressView.getProgressBar(num);
	}
	public int getLastProgressBar() {
		return progressView.getLastProgressBar();
	}
	public int getProgressNum() {
		return progressView.getProgressNum();
	}
	public int getProgress(int num) {
		return progressView.getProgress(num);
	}
	public int getMax(int num) {
		return progressView.getMax(num);
	}
	public boolean setProgress(int num, int value) {
		return progressView.setProgress(num, value);
	}
	public boolean setMax(int num, int value) {
		return progressView.setMax(num, value);
	}
	public boolean setMessage(int num, String text) {
		return progressView.setMessage(num, text);
	}
	
}
