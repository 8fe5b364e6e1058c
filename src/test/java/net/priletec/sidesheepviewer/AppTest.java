package net.priletec.sidesheepviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import priletec.common.SBFileView;
import priletec.common.SBTab;

public class AppTest extends CardTest {

	private SideSheepViewerActivity start() {
		SideSheepViewerActivity activity = Robolectric.buildActivity(SideSheepViewerActivity.class).setup().get();
		idle();
		return activity;
	}

	private static String tabName(SBTab tab, int index) {
		return ((TextView) tab.getTabContent(index).getSwitchView().findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void startShowsShelfAndCardTabsAndAdSlot() {
		SideSheepViewerActivity activity = start();
		SBTab tab = activity.findViewById(R.id.tab);
		assertEquals(2, tab.getListSize());
		assertEquals("Bookshelf", tabName(tab, 0));
		assertEquals("SD card", tabName(tab, 1));
		assertTrue(tab.getCurrentTabContent().getContentView() instanceof BookShelfContentView);
		assertTrue(tab.getTabContent(1).getContentView() instanceof SBFileView);
		LinearLayout main = activity.findViewById(R.id.mainview);
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
		assertEquals(View.GONE, activity.findViewById(R.id.admakerview).getVisibility());
		assertTrue(new File(card, "SideSheepViewer").isDirectory());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void japaneseLocaleUsesAdMakerSlot() {
		SideSheepViewerActivity activity = start();
		LinearLayout main = activity.findViewById(R.id.mainview);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.admakerview).getVisibility());
		assertEquals(2, main.getChildCount());
	}

	@Test
	public void unmountedStorageShowsErrorByStateAndOkFinishes() {
		String[][] cases = {
				{ Environment.MEDIA_SHARED, "The SD card is shared over USB. Turn off USB storage and start again." },
				{ Environment.MEDIA_REMOVED, "No SD card is inserted." },
				{ Environment.MEDIA_UNMOUNTABLE, "The SD card cannot be read." } };
		for (String[] state : cases) {
			ShadowEnvironment.setExternalStorageState(state[0]);
			SideSheepViewerActivity activity = start();
			AlertDialog dialog = dialog();
			assertEquals(state[1], message(dialog));
			yes(dialog);
			assertTrue(activity.isFinishing());
		}
	}
}
