/*
 * A tab widget whose switches are SBListItem cells in a multi-column GridView, above or beside a
 * FrameLayout that holds only the selected content view. addTabContent adds the item to the grid's
 * list and to tabContent but leaves its content view unattached until selectTabContent attaches it
 * and detaches all others. The current tab is therefore whichever content view is child 0 of the
 * container, and each lookup compares against that child. Selected switch cells are painted black
 * and the rest white. Cell clicks go to the listener passed to setOnItemClickListener; this class
 * sets no click handling of its own.
 */
package priletec.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import priletec.scds.SCDSFileManager;

public class SBTabMultiLine extends LinearLayout {

	public final static int SQUEEZE_TO_NONE = 0;
	public final static int SQUEEZE_TO_RIGHT = 1;
	public final static int SQUEEZE_TO_LEFT = 2;

	MultiLineTabSwitch tabSwitch;
	FrameLayout tabContentContainer;
	/**
	 * Column count of the switch grid; getRowSize divides by it and setColumnSize keeps the grid
	 * in step.
	 */
	private int mColumnNum = 4;
	int switchWidth = 60;

	ArrayList<SBTabMultiLineContent> tabContent;

	public SBTabMultiLine(Context context) {
		super(context);
		init();
	}

	public SBTabMultiLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		tabSwitch = new MultiLineTabSwitch(this.getContext());
		tabSwitch.setColumnNum(mColumnNum);

		// These params are replaced by the addView call below, which builds its own from the given
		// width and height.
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		tabSwitch.setLayoutParams(layoutparam);

		// createList must run before any addItem, since it builds the list that the grid reads.
		tabSwitch.createList();
		tabSwitch.setBackgroundColor(Color.WHITE);

		if (this.getOrientation() == LinearLayout.HORIZONTAL) {

			this.addView(tabSwitch, switchWidth, LayoutParams.MATCH_PARENT);

		} else if (this.getOrientation() == LinearLayout.VERTICAL) {

			this.addView(tabSwitch, LayoutParams.MATCH_PARENT, switchWidth);
		}

		tabContentContainer = new FrameLayout(this.getContext());
		this.addView(tabContentContainer, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		tabContent = new ArrayList<SBTabMultiLineContent>();
	}

	@Override
	public void setOrientation(int orientation) {

		super.setOrientation(orientation);

		// The null check covers calls made before init has built tabSwitch; only the grid's size
		// changes here.
		if (tabSwitch != null) {
			if (orientation == LinearLayout.HORIZONTAL) {
				LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams) tabSwitch
						.getLayoutParams();
				layoutparam.height = LayoutParams.MATCH_PARENT;
				layoutparam.width = switchWidth * 3;
				tabSwitch.setLayoutParams(layoutparam);
			} else if (orientation == LinearLayout.VERTICAL) {
				LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams) tabSwitch
						.getLayoutParams();
				layoutparam.height = switchWidth;
				layoutparam.width = LayoutParams.MATCH_PARENT;
				tabSwitch.setLayoutParams(layoutparam);
			}
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		// The listener is attached to the grid, so the positions it receives are grid positions,
		// which follow the order in which items were added.
		tabSwitch.setOnItemClickListener(listener);

	}

	public void addTabContent(SBTabMultiLineContent view) {

		SBListItem sv = view.getSwitchView();

		// The content view is not attached here; a new tab stays hidden until selectTabContent
		// picks it.
		tabSwitch.addItem(sv);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Each addition resets the grid to full width and wrap-content height, dropping the fixed
		// switchWidth size from init or setOrientation so the grid can grow with its rows.
		tabSwitch.setLayoutParams(params);

		tabContent.add(view);

	}

	public void removeCurrentTabContent(int type) {

		int index = 0;
		Iterator<SBTabMultiLineContent> it = tabContent.iterator();

		while (it.hasNext()) {
			SBTabMultiLineContent tc = it.next();
			View contentView = tc.getContentView();
			// Only the attached content view equals child 0; with an empty container getChildAt(0)
			// is null, the test fails for every tab, and nothing is removed.
			if (contentView.equals(tabContentContainer.getChildAt(0))) {

				tabSwitch.removeItem(tc.getSwitchView());
				
				tabContentContainer.removeView(contentView);

				// Removing from the list inside the loop is followed at once by break, so the
				// iterator is not used again.
				tabContent.remove(tc);

				tc.setContentView(null);
				tc.setSwitchView(null);

				// With the removed tab gone, index names the next one: SQUEEZE_TO_RIGHT shows it
				// if it exists, and SQUEEZE_TO_LEFT shows the one before, which at index 0 is -1
				// and is rejected with false.
				if (type == SQUEEZE_TO_RIGHT) {
					if (tabContent.size() > index)
						selectTabContent(index);
				} else if (type == SQUEEZE_TO_LEFT) {
					selectTabContent(index - 1);
				}

				break;
			}
			index++;
		}
	}

	public boolean selectTabContent(int index) {

		int i = 0;
		// index > size - 1 is the same test as index >= size; with 3 tabs the valid range is 0 to
		// 2.
		if ((index < 0) || (index > tabContent.size() - 1)) {
			Log.e("selectTabContent", " invalid index specified");
			return false;
		}

		Iterator<SBTabMultiLineContent> it = tabContent.iterator();

		while (it.hasNext()) {
			SBTabMultiLineContent tc = it.next();
			if (i == index) {
				// Attaching only a parentless view avoids ViewGroup.addView throwing for a child
				// that already has a parent.
				if (tc.getContentView().getParent() == null)
					tabContentContainer.addView(tc.getContentView());

				tc.getSwitchView().getView()
						.setBackgroundColor(Color.BLACK);
			} else {
				// Detaching every other tab leaves the selected view as the container's only
				// child, which is what makes child 0 the current tab.
				if (tc.getContentView().getParent() != null)
					tabContentContainer.removeView(tc.getContentView());
				
				tc.getSwitchView().getView().setBackgroundColor(Color.WHITE);
			}
			i++;
		}

		tabContentContainer.invalidate();
		return true;
	}

	public int getCurrentIndex() {
		int i = 0;
		Iterator<SBTabMultiLineContent> it = tabContent.iterator();
		while (it.hasNext()) {
			SBTabMultiLineContent tc = it.next();
			// Returns the list size when no content view is attached, e.g. 0 for an empty tab
			// list.
			if (tc.getContentView().equals(tabContentContainer.getChildAt(0)))
				break;
			i++;
		}
		return i;
	}

	public int getListSize() {
		return tabContent.size();
	}

	public int getRowSize() {
		// Rounds size over columns upward: 5 tabs in 4 columns give 4/4+1 = 2 rows, 4 tabs give
		// 3/4+1 = 1, and an empty list also gives 1 because -1/4 truncates to 0.
		return (tabContent.size() - 1) / mColumnNum + 1;
	}

	public int getRowSize(int size) {
		// Same count for a given size; size 9 with 4 columns gives 8/4+1 = 3.
		return (size - 1) / mColumnNum + 1;
	}

	public void setColumnSize(int size) {
		// The field and the grid's column count change together so that row counts match what the
		// grid shows.
		mColumnNum = size;
		tabSwitch.setColumnNum(mColumnNum);
	}

	public SBTabMultiLineContent getCurrentTabContent() {

		SBTabMultiLineContent tc = null;

		Iterator<SBTabMultiLineContent> it = tabContent.iterator();
		while (it.hasNext()) {
			tc = it.next();
			if (tc.getContentView().equals(tabContentContainer.getChildAt(0)))
				break;
			tc = null;
		}

		return tc;
	}

	public int getTabHeight() {
		
		// Reads the laid-out height, so it is 0 until the grid has been measured and laid out.
		return tabSwitch.getHeight();

	}
	/**
	 * Swaps the shown content view for view, both in the container and in its
	 * SBTabMultiLineContent; if no tab is shown, the loop finds nothing and view is not added.
	 */
	public void setCurrentContentView(View view) {

		SBTabMultiLineContent tc = null;

		Iterator<SBTabMultiLineContent> it = tabContent.iterator();
		while (it.hasNext()) {
			tc = it.next();
			View contentView = tc.getContentView();
			if (contentView.equals(tabContentContainer.getChildAt(0))) {
				tabContentContainer.removeView(contentView);
				tabContentContainer.addView(view);
				tc.setContentView(view);
				break;
			}
		}
	}
	public GridView getTabSwitch(){
		// The live grid is returned, so changes made through it bypass tabContent.
		return tabSwitch;
	}
	
	public ArrayList<SBTabMultiLineContent> getTabContentList(){
		// Returns the list itself, not a copy; adding or removing through it skips the grid and
		// container updates.
		return tabContent;
	}
	
	/**
	 * Grid of switch cells backed by contentList; each add or remove rebuilds the adapter through
	 * setViewMode so the grid shows the current list.
	 */
	class MultiLineTabSwitch extends GridView implements
			SBExAdapterListener, android.widget.AdapterView.OnItemLongClickListener {

		private List<SBListItem> contentList;
		private SCDSFileManager fileManager;
		private Handler handler;

		private SBArrayExAdapter adapter;
		public static final int VIEWMODE_ICON = 1;
		public static final int VIEWMODE_LIST = 2;
		private int viewMode = VIEWMODE_ICON;
		private OnItemClickListener clicklistener = null;

		
		public MultiLineTabSwitch(Context context, AttributeSet attrs) {
			super(context, attrs);

			init();

		}

		public MultiLineTabSwitch(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);

			init();

		}

		public MultiLineTabSwitch(Context context) {
			super(context);

			init();

		}

		public int getContentSize() {
			return contentList.size();
		}

		private void init() {

			setOnItemLongClickListener(this);
			// contentList is still null here; createList builds the list, and setViewMode replaces
			// this adapter with one over it.
			adapter = new SBArrayExAdapter(getContext(),
					R.layout.listitem_text, contentList);
			handler = new Handler();

		}

		public SBListItem getListItem(int position) {
			// An out-of-range position yields null instead of throwing.
			if (position < 0 || position >= contentList.size())
				return null;
			return contentList.get(position);
		}

		public void addItem(SBListItem item) {
			contentList.add(item);
			setViewMode(viewMode);
		}

		public void removeItem(SBListItem item) {
			contentList.remove(item);
			setViewMode(viewMode);
		}

		public void createList() {
			contentList = new ArrayList<SBListItem>();
			setViewMode(viewMode);
		}

		public int getViewMode() {
			return viewMode;
		}

		public void setViewMode(int viewMode) {
			this.viewMode = viewMode;
			// Both modes build the same adapter on the listitem_text layout; only the stored
			// viewMode differs.
			if (viewMode == VIEWMODE_LIST) {
				adapter = new SBArrayExAdapter(getContext(),
						R.layout.listitem_text, contentList);
			} else if (viewMode == VIEWMODE_ICON) {
				adapter = new SBArrayExAdapter(getContext(),
						R.layout.listitem_text, contentList);
			}
			// The adapter reports back to this grid, where onShowListItem does nothing and
			// onSetLayout returns false.
			adapter.setExAdapterListener(this);
			setAdapter(adapter);
		}

		@Override
		public void onShowListItem(View view) {

		}

		public void setColumnNum(int columnNum) {
			this.setNumColumns(columnNum);
		}

		@Override
		public boolean onSetLayout(View view, Object o) {
			return false;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Returning false leaves the long click unconsumed.
			return false;
		}

	}

}
