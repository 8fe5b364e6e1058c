/*
 * Checks SBTab and SBTabMultiLine: adding contents, selecting by click or by index, the background
 * colours that mark the selected tab, and which neighbour becomes current when the current tab is
 * removed under each squeeze mode. The background helper assumes a plain ColorDrawable background
 * has been set. Label supplies SBTabMultiLine with a tab label that is itself a view.
 */
package priletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.priletec.sidesheepviewer.CardTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabsTest extends CardTest {

	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void tabSelectsByClickAndSqueezesAfterRemoval() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SBTab tab = new SBTab(activity);
		List<SBTabContent> changes = new ArrayList<SBTabContent>();
		// Each content handed to the listener is appended, so the list shows exactly which
		// selections were reported.
		tab.setTabActionListener(changes::add);
		for (int i = 0; i < 4; i++) {
			tab.addTabContent(new SBTabContent(new TextView(activity), new TextView(activity)));
		}
		// A content built from a switch view alone is not added, so the count stays 4.
		tab.addTabContent(new SBTabContent(new TextView(activity)));
		assertEquals(4, tab.getListSize());
		assertEquals(0, tab.getCurrentIndex());
		SBTabContent c = tab.getTabContent(2);
		// The second click on an already selected tab reports nothing, so the listener sees c only
		// once.
		c.getSwitchView().performClick();
		c.getSwitchView().performClick();
		assertEquals(List.of(c), changes);
		// The selected tab is dark grey and the others are black.
		assertEquals(0xff505050, background(c.getSwitchView()));
		assertEquals(0xff000000, background(tab.getTabContent(0).getSwitchView()));
		// An index equal to the size is out of range, so c stays current.
		tab.selectTabContent(tab.getListSize());
		assertSame(c, tab.getCurrentTabContent());

		SBTabContent b = tab.getTabContent(1);
		SBTabContent d = tab.getTabContent(3);
		// With tabs a, b, c, d and c current, SQUEEZE_TO_LEFT moves to b. SQUEEZE_TO_RIGHT from b
		// then moves to d. SQUEEZE_TO_NONE leaves nothing current, with only a left and the
		// current index at 1, past the end.
		tab.removeCurrentTabContent(SBTab.SQUEEZE_TO_LEFT);
		assertSame(b, tab.getCurrentTabContent());
		tab.removeCurrentTabContent(SBTab.SQUEEZE_TO_RIGHT);
		assertSame(d, tab.getCurrentTabContent());
		tab.removeCurrentTabContent(SBTab.SQUEEZE_TO_NONE);
		assertNull(tab.getCurrentTabContent());
		assertEquals(1, tab.getListSize());
		assertEquals(1, tab.getCurrentIndex());
		View last = tab.getTabContent(0).getSwitchView();
		// Removing a tab detaches its switch view from the tab strip.
		tab.removeTabContent(0);
		assertEquals(0, tab.getListSize());
		assertNull(last.getParent());
	}

	/** A tab label that is its own view, as SBTabMultiLine colours it. */
	static class Label implements SBListItem {
		final TextView view;

		Label(Activity activity, String text) {
			view = new TextView(activity);
			view.setText(text);
		}

		public View getView() {
			return view;
		}

		public Map<String, Object> getListItem() {
			return null;
		}

		public int getResouceId() {
			return 0;
		}
	}

	@Test
	public void multiLineTabsShowOnlyTheSelectedContent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SBTabMultiLine tabs = new SBTabMultiLine(activity);
		// Three tabs in two columns need two rows.
		tabs.setColumnSize(2);
		List<SBTabMultiLineContent> contents = new ArrayList<SBTabMultiLineContent>();
		for (int i = 0; i < 3; i++) {
			contents.add(new SBTabMultiLineContent(new Label(activity, "tab" + i), new TextView(activity)));
			tabs.addTabContent(contents.get(i));
		}
		assertEquals(2, tabs.getRowSize());
		assertEquals(3, tabs.getTabSwitch().getAdapter().getCount());
		// Adding does not select here, unlike SBTab: the index equals the count of 3 and there is
		// no current content.
		assertEquals(3, tabs.getCurrentIndex());
		assertNull(tabs.getCurrentTabContent());
		assertTrue(tabs.selectTabContent(1));
		assertFalse(tabs.selectTabContent(3));
		assertEquals(1, tabs.getCurrentIndex());
		// The colours are the reverse of SBTab's: the selected label is black and the rest white,
		// and unselected content views are detached.
		assertEquals(Color.BLACK, background(contents.get(1).getSwitchView().getView()));
		assertEquals(Color.WHITE, background(contents.get(0).getSwitchView().getView()));
		assertNull(contents.get(0).getContentView().getParent());

		SBTabMultiLineContent last = contents.get(2);
		// Removing the middle tab with SQUEEZE_TO_RIGHT selects the former third tab and shrinks
		// the adapter to 2.
		tabs.removeCurrentTabContent(SBTabMultiLine.SQUEEZE_TO_RIGHT);
		assertSame(last, tabs.getCurrentTabContent());
		assertEquals(2, tabs.getTabSwitch().getAdapter().getCount());
		TextView swapped = new TextView(activity);
		// The new view replaces the current content's view and is attached in its place.
		tabs.setCurrentContentView(swapped);
		assertSame(swapped, last.getContentView());
		assertTrue(swapped.getParent() != null);
		tabs.removeCurrentTabContent(SBTabMultiLine.SQUEEZE_TO_NONE);
		assertNull(tabs.getCurrentTabContent());
		// With no current tab, a further removal leaves the one remaining tab in place.
		tabs.removeCurrentTabContent(SBTabMultiLine.SQUEEZE_TO_NONE);
		assertEquals(1, tabs.getListSize());
	}
}
