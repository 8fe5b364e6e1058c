/*
 * Static helpers that build and show an AlertDialog for a given Context: one with a single OK
 * button, one with a yes/no pair, and one with a text field plus OK and Cancel. Each call returns
 * as soon as the dialog is shown, and the caller's listeners receive the button press later.
 */
package priletec.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

/**
 * Shows the library's standard alert dialogs. A null listener just closes the dialog.
 */
public class SBDialogManager {

	public static void showOKDialog(Context context, String title, String message, OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}

	/**
	 * The yes and no labels come from this package's own R strings, unlike the OK and Cancel
	 * buttons, which use android.R.
	 */
	public static void showYESNODialog(Context context, String title, String message,
			OnClickListener yesListener, OnClickListener noListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.yes, yesListener)
				.setNegativeButton(R.string.no, noListener)
				.show();
	}

	/**
	 * The caller reads the text from editText in okListener.
	 */
	public static void showEditTextDialog(Context context, EditText editText, String title, String message,
			OnClickListener okListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
