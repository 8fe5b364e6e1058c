/*
 * Launches the app headless and saves a picture of its first screen. It mounts a folder, given by
 * the sdcard system property or else target/sdcard, as external storage, and asks the package
 * manager for the launch intent. It then builds that activity through its full setup, runs the
 * looper, and draws the window's decor view into a bitmap written as target/start.png.
 */
package net.priletec.sidesheepviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (see README), not a test: runs the launcher activity that the manifest names,
 * with the SD card at -Dsdcard, and saves its window to target/start.png.
 */
@RunWith(SandboxRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		File card = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
		card.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is looked up from the name in the launch intent, so the activity that starts
		// follows the manifest rather than a fixed class.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		// The decor view must already be laid out with a non-zero size, because createBitmap
		// rejects zero dimensions.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
