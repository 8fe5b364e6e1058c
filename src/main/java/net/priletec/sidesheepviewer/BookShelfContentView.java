/*
 * Draws a bookshelf bitmap as repeated horizontal strips behind the launcher's children, spaced to
 * the first child's height plus 12 px and shifted with its top so the shelves scroll with the
 * rows.
 */
package net.priletec.sidesheepviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import priletec.scds.SCDSLauncherView;

public class BookShelfContentView extends SCDSLauncherView {
	Bitmap bitmap;

	public BookShelfContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bookshelf);
	}

	public BookShelfContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bookshelf);
	}

	public BookShelfContentView(Context context) {
		super(context);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bookshelf);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Java's % keeps the sign of the dividend; for example, a first child 88 px high at top
		// -30 gives h = 100 and scY = -30, so the first strip starts 30 px above the view.
		int scY = getTop()%100 * -1;
		int h = 100;
		if (getChildCount() > 0) {
			h =  getChildAt(0).getHeight()+12;
			scY = getChildAt(0).getTop()%h;
		}
		while(scY < getHeight()) {
            Rect r= new Rect(0, scY, getWidth(), scY+h);
            canvas.drawBitmap(bitmap, null, r, null);
            scY += h;
        }
		// Called after the shelves are painted, so the children draw on top of them.
		super.draw(canvas);
	}
}
