package net.priletec.sidesheepviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the device's part: a mounted SD card in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CardTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File card;

	@Before
	public void mountCard() throws Exception {
		card = folder.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
	}

	/** Runs what the main looper has queued, waiting up to a few seconds for background work. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static void yes(AlertDialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
