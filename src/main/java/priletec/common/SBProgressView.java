/*
 * Stacks several SBProgressBar rows vertically and addresses each one by an integer id. Ids come
 * from a counter that only grows, so a removed id is never handed out again. Adding and removing
 * rows are posted to a Handler, while lookups read the id-to-row table right away. Because of
 * this, a freshly returned id may not resolve yet, and getProgressBar(id, milis) waits for it.
 */
package priletec.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Hashtable;
import java.util.Map;

public class SBProgressView extends LinearLayout implements SBListItem {
	private Handler handler;
	private Hashtable<Integer, SBProgressBar> bars;
	/**
	 * The next id to hand out. It starts at 0, rises on each add and never decreases.
	 */
	private int shareId;

	public SBProgressView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public SBProgressView(Context context) {
		super(context);
		init();
	}

	private void init() {
		shareId = 0;
		handler = new Handler();
		bars = new Hashtable<Integer, SBProgressBar>();
		setOrientation(LinearLayout.VERTICAL);
	}

	public int addProgressBar(final String message) {
		// The id is reserved before the post, so setProgress or setMessage called right after this
		// returns false until the row exists.
		final int id = shareId;
		shareId++;
		handler.post(new Runnable() {
			public void run() {
				SBProgressBar bar = new SBProgressBar(getContext());
				bar.setMessage(message);
				addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				bars.put(id, bar);
			}
		});
		return id;
	}

	public void removeProgressBar(final int id) {
		handler.post(new Runnable() {
			public void run() {
				SBProgressBar bar = bars.get(id);
				if (bar != null) {
					removeView(bar);
					bars.remove(id);
				}
			}
		});
	}

	/**
	 * Searches from the highest id downward for a row still in the table. The row stays in the
	 * table until the posted removal runs, so a second call before then picks the same id.
	 */
	public void removeLastProgressBar() {
		for(int id= (shareId -1 ); id >= 0;id--) {
			SBProgressBar bar = bars.get(id);
			if(bar != null) {
				removeProgressBar(id);
				break;
			}
		
		}
		
	}

	public SBProgressBar getProgressBar(int id) {
		return bars.get(id);
	}

	/**
	 * Checks every 10 ms, and milis counts those checks, so 100 means roughly one second. An id of
	 * -1, as getLastProgressBar returns, skips the wait and gives null.
	 */
	public SBProgressBar getProgressBar(int id, int milis) {
		SBProgressBar bar = null;
		int timeout = 0;
		while (id != -1 && bar == null && timeout < milis) {
			bar = getProgressBar(id);
			if (bar == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// The interrupt is kept for the caller, and the wait ends.
					Thread.currentThread().interrupt();
					break;
				}
				timeout++;
			}
		}
		return bar;
	}

	/**
	 * Returns the highest id still present, or -1 when none is left, because the loop ends with i
	 * at -1.
	 */
	public int getLastProgressBar() {
		int i = -1;
		for(i= (shareId -1 ); i >= 0;i--) {
			SBProgressBar bar = bars.get(i);
			if(bar != null) {
				return i;
			}
		}
		return i;
	}

	public int getProgressNum() {
		return bars.size();
	}

	public int getProgress(int id) {
		SBProgressBar bar = bars.get(id);
		return bar.getProgress();
	}

	public int getMax(int id) {
		SBProgressBar bar = bars.get(id);
		return bar.getMax();
	}

	/**
	 * Returns false when the id is absent, for example after removal or before the posted add has
	 * run.
	 */
	public boolean setProgress(int id, int value) {
		SBProgressBar bar = bars.get(id);
		if (bar != null) {
			bar.setProgress(value);
			return true;
		}
		return false;
	}

	public boolean setMax(int id, int value) {
		SBProgressBar bar = bars.get(id);
		if (bar != null) {
			bar.setMax(value);
			return true;
		}
		return false;

	}

	public boolean setMessage(int id, String text) {
		SBProgressBar bar = bars.get(id);
		if (bar != null) {
			bar.setMessage(text);
			return true;
		}
		return false;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public Map<String, Object> getListItem() {
		return null;
	}

	@Override
	public int getResouceId() {
		return 0;
	}
	
}
