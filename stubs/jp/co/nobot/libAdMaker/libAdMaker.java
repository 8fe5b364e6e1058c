/* Stand-in for the AdMaker banner view in the bookshelf layout: it shows nothing and takes no room. */
package jp.co.nobot.libAdMaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class libAdMaker extends View {
	public String siteId;
	public String zoneId;

	public libAdMaker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setUrl(String url) {
	}

	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
	}
}
