/*
 * A tab widget: a LinearLayout holding a bar of switch views followed by a FrameLayout that stacks
 * every content view at full size. addTabContent puts each SBTabContent's switch view in the bar
 * and its content view in the stack, then tags the switch with its item so onClick can map a click
 * back to it. The current tab is whichever content view is VISIBLE, and every lookup scans
 * tabContent in order for it. Selecting or clicking hides the other views and recolours their
 * switches. The listener hears only clicks that change the shown tab.
 */
package priletec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class SBTab extends LinearLayout implements View.OnClickListener{

	public final static int SQUEEZE_TO_NONE = 0;
	public final static int SQUEEZE_TO_RIGHT = 1;
	public final static int SQUEEZE_TO_LEFT = 2;

	LinearLayout tabSwitch;
	FrameLayout tabContentContainer;
	/**
	 * Thickness in pixels of the switch bar across the layout's orientation; setOrientation uses
	 * three times this, 180 by default, as the width for a horizontal layout.
	 */
	int switchWidth = 60;

	ArrayList<SBTabContent> tabContent;

	SBTabActionListener listener;

	public SBTab(Context context) {
		super(context);
		init();
	}

	public SBTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		tabSwitch = new LinearLayout(this.getContext());

		// the switch bar is stacked across the layout's own orientation
		if (this.getOrientation() == HORIZONTAL) {

			tabSwitch.setOrientation(LinearLayout.VERTICAL);
			this.addView(tabSwitch,switchWidth,LayoutParams.FILL_PARENT);

		} else if (this.getOrientation() == VERTICAL) {

			tabSwitch.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(tabSwitch,LayoutParams.FILL_PARENT,switchWidth);
		}

		tabContentContainer = new FrameLayout(this.getContext());
		this.addView(tabContentContainer, LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);

		tabContent = new ArrayList<SBTabContent>();
	}

	public void setTabActionListener(SBTabActionListener tl){
		listener = tl;
	}

	@Override
	public void setOrientation(int orientation){

		super.setOrientation(orientation);

		// The null check covers calls made before init has built tabSwitch, such as one from the
		// superclass constructor while it reads the orientation attribute.
		if (tabSwitch != null)
		{
			if (orientation == HORIZONTAL)
			{
				tabSwitch.setOrientation(LinearLayout.VERTICAL);
				// The cast holds because tabSwitch was added to this LinearLayout, which gives it
				// LinearLayout.LayoutParams.
				LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams)tabSwitch.getLayoutParams();
				layoutparam.height = LayoutParams.FILL_PARENT;
				layoutparam.width = switchWidth * 3;
				tabSwitch.setLayoutParams(layoutparam);
			}
			else if (orientation == VERTICAL)
			{
				tabSwitch.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams)tabSwitch.getLayoutParams();
				layoutparam.height = switchWidth;
				layoutparam.width = LayoutParams.FILL_PARENT;
				tabSwitch.setLayoutParams(layoutparam);
			}
		}
	}

	public void addTabContent(SBTabContent view){

		LinearLayout.LayoutParams layoutparam;
		View sv = view.getSwitchView();
		View cv = view.getContentView();

		// An item missing either view is dropped without notice and never enters tabContent.
		if ((sv == null) || (cv == null)) 
			return;

		// Only the first tab added starts shown and highlighted, so adding later tabs never
		// changes the current one.
		if (tabContent.size() == 0){
			cv.setVisibility(VISIBLE);
			sv.setBackgroundColor(0xff505050);
		}
		else {
			cv.setVisibility(INVISIBLE);
			sv.setBackgroundColor(0xff000000);
		}

		// Weight 1 on every switch makes them share the bar equally; with four tabs each takes a
		// quarter.
		layoutparam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT,
				1);

		tabSwitch.addView(sv,layoutparam);

		tabContentContainer.addView(cv,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);

		tabContent.add(view);

		// The tag lets onClick map a clicked switch back to its SBTabContent.
		sv.setOnClickListener(this);
		sv.setTag(view);
	}

	public SBTabContent getTabContent(int index) {

		// An out-of-range index yields null instead of throwing.
		if ((index < 0) || (index >= tabContent.size())) 
			return null;

		return tabContent.get(index);
	}

	public void removeTabContent(int index) {

		SBTabContent tc = getTabContent(index);
		if (tc == null)
			return;

		tabSwitch.removeView(tc.getSwitchView());
		tabContentContainer.removeView(tc.getContentView());
		// Removal selects no other tab, so if the removed tab was shown, no content is visible
		// afterwards.
		tabContent.remove(tc);

		tc.setContentView(null);
		tc.setSwitchView(null);
	}

	public SBTabContent getCurrentTabContent() {

		// Stays null when no content view is visible, for example right after the shown tab was
		// removed.
		SBTabContent tc = null;

		Iterator<SBTabContent> it = tabContent.iterator();
		while(it.hasNext()) {
			tc = it.next();
			if (tc.getContentView().getVisibility() == VISIBLE)
				break;
			tc = null;
		}

		return tc;
	}

	public void removeCurrentTabContent(int type) {

		int index = 0;
		Iterator<SBTabContent> it = tabContent.iterator();

		while(it.hasNext()) {
			SBTabContent tc = it.next();
			if (tc.getContentView().getVisibility() == VISIBLE){

				// The loop breaks right after this removal, so the iterator is never advanced over
				// the changed list.
				removeTabContent(index);

				// The removed tab is gone, so index now names the next one: SQUEEZE_TO_RIGHT shows
				// it if it exists, and SQUEEZE_TO_LEFT shows index - 1, which at index 0 is -1 and
				// only logs an error. SQUEEZE_TO_NONE leaves nothing shown.
				if (type == SQUEEZE_TO_RIGHT){
					if (tabContent.size() > index)
						selectTabContent(index);
				}
				else if (type == SQUEEZE_TO_LEFT){
					selectTabContent(index - 1);
				}

				break;
			}
			index++;
		}
	}

	public void selectTabContent(int index) {

		int i = 0;
		// An invalid index is logged and ignored, leaving the current selection as it was.
		if ((index < 0) || (index >= tabContent.size())) {
			Log.e("selectTabContent"," invalid index specified");
			return;
		}

		Iterator<SBTabContent> it = tabContent.iterator();
		while(it.hasNext()) {
			SBTabContent tc = it.next();
			if (i == index) {
				tc.getContentView().setVisibility(VISIBLE);
				tc.getSwitchView().setBackgroundColor(0xff505050);
			}
			else {
				tc.getContentView().setVisibility(INVISIBLE);
				tc.getSwitchView().setBackgroundColor(0xff000000);
			}
			i++;
		}
	}

	/**
	 * Returns the list size when no content view is visible, e.g. 3 for three hidden tabs, so a
	 * result equal to getListSize means no tab is shown.
	 */
	public int getCurrentIndex() {
		int i = 0;
		Iterator<SBTabContent> it = tabContent.iterator();
		while(it.hasNext()) {
			SBTabContent tc = it.next();
			if (tc.getContentView().getVisibility() == VISIBLE) 
				break;
			i++;
		}
		return i;
	}

	public int getListSize(){
		return tabContent.size();
	}

	@Override
	public void onClick(View v) {
		SBTabContent tc = (SBTabContent)v.getTag();
		Iterator<SBTabContent> it = tabContent.iterator();
		while(it.hasNext()) {
			SBTabContent tc2 = it.next();
			if (tc == tc2) {
				// Tabs are matched by reference through the tag; the listener fires only when the
				// clicked tab was hidden, and clicking the shown tab just re-hides the others.
				if (tc2.getContentView().getVisibility() != VISIBLE) {
					tc2.getContentView().setVisibility(VISIBLE);
					tc2.getSwitchView().setBackgroundColor(0xff505050);
					if (listener != null) listener.changeTab(tc2);
				}
			}
			else{
				tc2.getContentView().setVisibility(INVISIBLE);
				tc2.getSwitchView().setBackgroundColor(0xff000000);
			}
		}
	}

}
