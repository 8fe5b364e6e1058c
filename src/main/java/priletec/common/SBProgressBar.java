/*
 * Shows one progress row: a message, value, maximum and percent as text, a ProgressBar, and a row
 * of buttons added at run time. Every setter posts its work through a Handler tied to the
 * constructing thread, so worker threads may call them. These posts run in the order they were
 * made. getProgress and getMax read the numbers back from the displayed text, not from the
 * ProgressBar. As an SBListItem, the row returns itself as its view, a null map and a resource id
 * of 0.
 */
package priletec.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

public class SBProgressBar extends LinearLayout implements SBListItem {
	private Handler handler;
	/**
	 * Shared by the throttled setProgress and setMax, so calls to both advance one counter.
	 */
	int textrefreshcount = 0;
	private Button button;
	LinearLayout mButtonLayout;

	public SBProgressBar(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public SBProgressBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.progressbar, null), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mButtonLayout = (LinearLayout) findViewById(R.id.ProgressBarButtonLayout);
		// Binds to the looper of the thread that runs the constructor, which is where the posted
		// updates run.
		handler = new Handler();
	}

	public void setMessage(final String message) {
		handler.post(new Runnable() {
			public void run() {
				TextView view = (TextView) findViewById(R.id.progress_message);
				view.setText(message);
			}
		});
	}
	
	public void setButton(String text, Object tag, OnClickListener listener) {
		setButton(text, tag, listener, null);
	}
	
	/**
	 * Each call appends another button, and getButton(num) indexes mButtonLayout's children in the
	 * order they were added.
	 */
	public void setButton(String text, Object tag, OnClickListener listener, OnTouchListener tlistener) {
		button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(listener);
		if(tlistener != null) {
			button.setOnTouchListener(tlistener);
		}
		button.setTag(tag);
		mButtonLayout.addView(button);
	}
	
	public Button getButton(int num) {
		return (Button)mButtonLayout.getChildAt(num);
	}
	
	/**
	 * Reads the displayed text, so it trails updates that are posted but not yet run, or skipped
	 * by throttling. Text that is not an integer makes parseInt throw.
	 */
	public int getProgress() {
		TextView view = (TextView) findViewById(R.id.progress_value);
		return Integer.parseInt(view.getText().toString());
	}

	public int getMax() {
		TextView view = (TextView) findViewById(R.id.progress_max);
		return Integer.parseInt(view.getText().toString());
	}

	public void setProgress(final int value, final int textrefreshlate) {
		handler.post(new Runnable() {
			public void run() {
				TextView viewMax = (TextView) findViewById(R.id.progress_max);
				TextView viewValue = (TextView) findViewById(R.id.progress_value);
				TextView viewPercent = (TextView) findViewById(R.id.progress_percent);
				ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
				// The maximum comes from the text view, so a setMax posted earlier is already
				// applied here, because posts run in order.
				int max = Integer.parseInt(viewMax.getText().toString());
				// For example, value 45 with max 200 gives 0.225, shown as 22 percent because the
				// cast truncates.
				double tmp = (double) value / (double) max;
				if (textrefreshlate == 0) {
					viewPercent.setText(String.valueOf((int) (tmp * 100)));
					viewValue.setText(String.valueOf(value));
				} else {
					// With textrefreshlate 3 and the counter at 0, the first call writes the text
					// and leaves the counter at 2. The second call only raises it to 3, so the
					// third call writes again.
					if (textrefreshcount % textrefreshlate == 0) {
						viewPercent.setText(String.valueOf((int) (tmp * 100)));
						viewValue.setText(String.valueOf(value));
						textrefreshcount = 1;
					}
					textrefreshcount++;
				}
				// The bar itself is updated on every call, even when the text is skipped.
				bar.setProgress(value);
			}
		});
	}

	public void setProgress(final int value) {

		handler.post(new Runnable() {
			public void run() {
				TextView viewMax = (TextView) findViewById(R.id.progress_max);
				TextView viewValue = (TextView) findViewById(R.id.progress_value);
				TextView viewPercent = (TextView) findViewById(R.id.progress_percent);
				ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
				int max = Integer.parseInt(viewMax.getText().toString());
				double tmp = (double) value / (double) max;
				viewPercent.setText(String.valueOf((int) (tmp * 100)));
				viewValue.setText(String.valueOf(value));
				bar.setProgress(value);
			}
		});

	}

	/**
	 * Throttles only the max text, in the same way as setProgress and with the same counter. The
	 * bar's maximum is always set.
	 */
	public void setMax(final int max, final int textrefreshlate) {
		handler.post(new Runnable() {
			public void run() {
				TextView view = (TextView) findViewById(R.id.progress_max);
				ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
				if (textrefreshlate == 0) {
					view.setText(String.valueOf(max));
				} else {
					if (textrefreshcount % textrefreshlate == 0) {
						view.setText(String.valueOf(max));
						textrefreshcount = 1;
					}
					textrefreshcount++;
				}

				bar.setMax(max);
			}
		});
	}

	public void setMax(final int max) {
		handler.post(new Runnable() {
			public void run() {
				TextView view = (TextView) findViewById(R.id.progress_max);
				ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
				view.setText(String.valueOf(max));
				bar.setMax(max);
			}
		});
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
