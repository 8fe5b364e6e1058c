/*
 * Covers the smaller widgets and list items: SBProgressView id handling, how often SBProgressBar
 * refreshes its text, SBArrayExAdapter binding values to views by key, FileListItem size, time and
 * icon fields, and SBRegionInfo flags derived from the default locale. Row builds an SBListItem
 * from alternating key and value arguments, which lets the adapter test feed arbitrary maps. Tests
 * that post UI work call idle() before checking the results.
 */
package priletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.priletec.sidesheepviewer.CardTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetsTest extends CardTest {

	@Test
	public void progressViewIdsOnlyGrow() {
		SBProgressView view = new SBProgressView(Robolectric.buildActivity(Activity.class).setup().get());
		// Ids start at 0 and only grow; -1 means no bar has been added.
		assertEquals(-1, view.getLastProgressBar());
		assertEquals(0, view.addProgressBar("a"));
		assertEquals(1, view.addProgressBar("b"));
		assertEquals(2, view.addProgressBar("c"));
		// Calls made before idle() return false and later ones return true, so a bar can only be
		// changed once its posted creation has run.
		assertFalse(view.setProgress(0, 5));
		idle();
		assertEquals(3, view.getProgressNum());
		assertTrue(view.setMax(1, 10));
		// After removing id 1 the last id is still 2. Removing the last bar leaves 0, a removed id
		// rejects setMessage, and the next bar gets 3, not a reused id.
		view.removeProgressBar(1);
		idle();
		assertEquals(2, view.getLastProgressBar());
		view.removeLastProgressBar();
		idle();
		assertEquals(0, view.getLastProgressBar());
		assertFalse(view.setMessage(2, "gone"));
		assertEquals(3, view.addProgressBar("d"));
		assertNull(view.getProgressBar(-1, 100));
	}

	@Test
	public void progressBarRedrawsItsTextAtTheGivenRate() {
		SBProgressBar bar = new SBProgressBar(Robolectric.buildActivity(Activity.class).setup().get());
		bar.setMax(100);
		List<Integer> shown = new ArrayList<Integer>();
		for (int value = 1; value <= 7; value++) {
			// The inner ProgressBar always takes the value, but with a rate of 4 the shown value
			// only changes at 1, 4 and 7, giving 1,1,1,4,4,4,7.
			bar.setProgress(value, 4);
			idle();
			shown.add(bar.getProgress());
			assertEquals(value, ((ProgressBar) bar.findViewById(R.id.progressBar)).getProgress());
		}
		assertEquals(List.of(1, 1, 1, 4, 4, 4, 7), shown);
		// The single-argument form updates the percent text straight away; 50 of a max of 100
		// shows "50".
		bar.setProgress(50);
		idle();
		assertEquals("50", ((TextView) bar.findViewById(R.id.progress_percent)).getText().toString());
	}

	/** A row of the store layout built from the given map. */
	static class Row implements SBListItem {
		final Map<String, Object> map = new HashMap<String, Object>();

		Row(Object... pairs) {
			// Even positions are keys cast to String, and each following odd position is that
			// key's value.
			for (int i = 0; i < pairs.length; i += 2) {
				map.put((String) pairs[i], pairs[i + 1]);
			}
		}

		public View getView() {
			return null;
		}

		public Map<String, Object> getListItem() {
			return map;
		}

		public int getResouceId() {
			return 0;
		}
	}

	@Test
	public void adapterBindsValuesToViewsNamedByTheKeys() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File png = new File(card, "blue.png");
		Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<SBListItem> rows = new ArrayList<SBListItem>();
		// One row tests several bindings: strings become text, the Integer 7 becomes "7", a Bitmap
		// is set directly and a negative rating hides the RatingBar. The key "nothing" matches no
		// view, so it is ignored.
		rows.add(new Row("name", "Title", "author", 7, "icon", red, "avescore", -1.0f, "nothing", "x"));
		// A String icon is loaded as an image path, and the String "3" is parsed into a 3.0
		// rating.
		rows.add(new Row("icon", png.getPath(), "avescore", "3"));
		rows.add(new Row("icon", "loading"));
		// TextListItem brings its own layout; a null text shows as empty, and the item itself
		// becomes the view's tag.
		rows.add(new TextListItem(null));
		SBArrayExAdapter adapter = new SBArrayExAdapter(activity, R.layout.listitem_store, rows);
		ListView parent = new ListView(activity);
		View first = adapter.getView(0, null, parent);
		assertEquals("Title", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("7", ((TextView) first.findViewById(R.id.author)).getText().toString());
		assertEquals(red, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.icon)).getDrawable()).getBitmap());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.avescore).getVisibility());
		View second = adapter.getView(1, null, parent);
		assertEquals(Color.BLUE, ((BitmapDrawable) ((ImageView) second.findViewById(R.id.icon)).getDrawable()).getBitmap().getPixel(0, 0));
		assertEquals(3.0f, ((RatingBar) second.findViewById(R.id.avescore)).getRating(), 0);
		assertNull(((ImageView) adapter.getView(2, null, parent).findViewById(R.id.icon)).getDrawable());
		View text = adapter.getView(3, null, parent);
		assertEquals("", ((TextView) text.findViewById(R.id.textView1)).getText().toString());
		assertEquals(rows.get(3), text.getTag());

		adapter.setExAdapterListener(new SBExAdapterListener() {
			public void onShowListItem(View view) {
			}

			// Returning true for the name view makes the adapter skip binding it, so name stays
			// empty while author is still filled in.
			public boolean onSetLayout(View view, Object value) {
				return view.getId() == R.id.name;
			}
		});
		View skipped = adapter.getView(0, null, parent);
		assertEquals("", ((TextView) skipped.findViewById(R.id.name)).getText().toString());
		assertEquals("7", ((TextView) skipped.findViewById(R.id.author)).getText().toString());
	}

	@Test
	public void fileItemsGiveSizeTimeAndIconByKind() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File small = new File(card, "small.txt");
		Files.write(small.toPath(), new byte[500]);
		File middle = new File(card, "middle.zip");
		Files.write(middle.toPath(), new byte[1500]);
		File large = new File(card, "large.pdf");
		Files.write(large.toPath(), new byte[2500000]);
		FileListItem smallItem = new FileListItem(small, activity);
		// Sizes: 500 bytes stay the Integer 500, 1500 bytes give "1K" and 2,500,000 bytes give
		// "2M".
		assertEquals(500, smallItem.getListItem().get("file_size"));
		assertEquals("1K", new FileListItem(middle, activity).getListItem().get("file_size"));
		assertEquals("2M", new FileListItem(large, activity).getListItem().get("file_size"));
		// The icon follows the extension, .txt or .zip, or the folder state; selecting a folder
		// switches it to the selected folder icon.
		assertEquals(FileListItem.text_icon, smallItem.getListItem().get("file_icon"));
		assertEquals(FileListItem.text_zip_icon, new FileListItem(middle, activity).getListItem().get("file_icon"));
		FileListItem folder = new FileListItem(card, activity);
		assertEquals(FileListItem.folder_icon, folder.getListItem().get("file_icon"));
		folder.setMulti(true);
		assertEquals(FileListItem.folder_selected_icon, folder.getListItem().get("file_icon"));
		assertEquals(0xfff5c242, FileListItem.folder_icon.getPixel(0, 0));
		assertTrue(((String) smallItem.getListItem().get("update_time")).matches("\\d{4}/\\d{2}/\\d{2} \\d+:\\d{2}"));
		small.delete();
		// Once the file is deleted, the item's map is null.
		assertNull(smallItem.getListItem());
		assertEquals(0, new TextListItem2("x").getResouceId());
		assertEquals(R.layout.listitem_text, new TextListItem("x").getResouceId());
	}

	@Test
	public void regionFlagsFollowTheLocale() {
		Locale saved = Locale.getDefault();
		try {
			Object[][] cases = { { Locale.JAPAN, true, true, false }, { Locale.CHINA, false, true, false },
					{ Locale.US, false, false, true } };
			for (Object[] c : cases) {
				// The flags are reset before each case so a true left from an earlier case cannot
				// pass, and the saved locale is restored in finally so later tests are unaffected.
				SBRegionInfo.sJapanSpecific = SBRegionInfo.sEastAsiaSpecific = SBRegionInfo.sWorldSpecific = false;
				Locale.setDefault((Locale) c[0]);
				SBRegionInfo.initRegion();
				assertEquals(c[1], SBRegionInfo.sJapanSpecific);
				assertEquals(c[2], SBRegionInfo.sEastAsiaSpecific);
				assertEquals(c[3], SBRegionInfo.sWorldSpecific);
			}
		} finally {
			Locale.setDefault(saved);
		}
	}
}
