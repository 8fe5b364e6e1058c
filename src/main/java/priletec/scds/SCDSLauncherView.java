/*
 * Shows the content items supplied by an SCDSFileManager in a grid, either as list rows or as
 * icons, and deletes an item after a yes/no prompt on long press. createList fills contentList
 * from the file manager and then builds an SBArrayExAdapter over it through setViewMode. For that
 * reason setFileManager must be called first, and most accessors need createList to have run. The
 * adapter calls back into onSetLayout for each bound view. ImageView children then get their
 * bitmap decoded off the UI thread by ImageLoadThreadTask, from a file path or from zip entry
 * bytes.
 */
package priletec.scds;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipException;

import priletec.common.R;
import priletec.common.SBArrayExAdapter;
import priletec.common.SBDialogManager;
import priletec.common.SBExAdapterListener;
import priletec.common.SBListItem;
import priletec.common.SBZipContent;
import priletec.common.SuffixFileFilter;

public class SCDSLauncherView extends GridView implements
		SBExAdapterListener, AdapterView.OnItemLongClickListener {
	
	public final static int VIEWMODE_LIST = 1;
	public final static int VIEWMODE_ICON = 2;

	/**
	 * Current layout mode; createList passes it back to setViewMode when it rebuilds the adapter.
	 */
	private int viewMode = VIEWMODE_LIST;

	private SBArrayExAdapter adapter;
	/**
	 * Assigned only in createList; getContentSize, getListItem, getContentFile and onItemLongClick
	 * index into it, so they need createList to have run.
	 */
	private List<SBListItem> contentList;
	private SCDSFileManager fileManager;
	private Handler handler;

	public SCDSLauncherView(Context context) {
		super(context);
		init();
	}

	public SCDSLauncherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SCDSLauncherView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public int getContentSize() {
		return contentList.size();
	}

	/**
	 * Shared by all three constructors, so the long-press delete is wired up however the view is
	 * created.
	 */
	private void init() {
		setOnItemLongClickListener(this);
		handler = new Handler();
	}

	/**
	 * Returns null rather than throwing for an out-of-range position, e.g. -1 or getContentSize().
	 */
	public SBListItem getListItem(int position) {
		SBListItem item = null;
		if (position >= 0 && position < contentList.size()) {
			item = contentList.get(position);
		}
		return item;
	}

	/**
	 * Takes the item out of the adapter first, then has the file manager delete the stored
	 * content.
	 */
	public void removeListItem(ScdsContentInfo content) {
		adapter.remove(content);
		fileManager.deleteContent(content);
	}

	public void insertListItem(SBListItem item, int position) {
		adapter.insert(item, position);
	}

	/**
	 * Looks up the stored content by the item's "ID" param through the file manager; the cast
	 * assumes every entry in contentList is a ScdsContentInfo. Out-of-range positions give null.
	 */
	public File getContentFile(int position) {
		File content = null;
		if (position >= 0 && position < contentList.size()) {
			ScdsContentInfo info = (ScdsContentInfo) contentList.get(position);
			content = (File) fileManager.getContent((String) info.getParam("ID"));
		}
		return content;
	}

	public void setFileManager(SCDSFileManager fm) {
		fileManager = fm;
	}

	public SCDSFileManager getFileManager() {
		return fileManager;
	}

	/**
	 * Starts from a fresh list on each call, lets the file manager fill it with entries accepted
	 * by a SuffixFileFilter, then rebuilds the adapter in the current view mode.
	 */
	public void createList() {
		contentList = new ArrayList<SBListItem>();
		fileManager.getContentInfoList(contentList, new SuffixFileFilter());
		if (contentList != null) {
			setViewMode(viewMode);
		}
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Builds a new adapter over the same contentList with the row or the icon layout; only the two
	 * VIEWMODE constants create one, and any other value rebinds the adapter already held.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		if (viewMode == VIEWMODE_LIST) {
			adapter = new SBArrayExAdapter(getContext(),
					R.layout.listitem_contentlist, contentList);
		} else if (viewMode == VIEWMODE_ICON) {
			adapter = new SBArrayExAdapter(getContext(),
					R.layout.listitem_contenticon, contentList);
		}
		adapter.setExAdapterListener(this);
		setAdapter(adapter);
	}

	/**
	 * Only changes the GridView column count; the adapter and view mode stay as they are.
	 */
	public void setColumnNum(int num) {
		setNumColumns(num);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Captured as final so the dialog callback deletes the item that was pressed, whatever
		// happens to the list before the user answers.
		final ScdsContentInfo content = (ScdsContentInfo) contentList.get(position);

		// Ask for confirmation, then remove the item from the list and delete its content
		SBDialogManager.showYESNODialog(getContext(), "ランチャー", "削除しますか？",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						adapter.remove(content);
						fileManager.deleteContent(content);
					}

				}, null);

		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onShowListItem(View view) {

	}

	/**
	 * Starts an asynchronous bitmap load for ImageView children whose data is a file path String
	 * or an SBZipContent; other data leaves the image as the layout set it. True is returned for
	 * any ImageView, whether or not a load started, and false for all other views.
	 */
	@Override
	public boolean onSetLayout(View view, Object data) {
		boolean ret = false;

		if (view instanceof ImageView) {
			ImageView rview = (ImageView) view;
			if (data instanceof String || data instanceof SBZipContent) {
				// AsyncTask.execute throws RejectedExecutionException when its executor cannot
				// accept more work; the image is then simply not loaded.
				try {
					new ImageLoadThreadTask(rview).execute(data);
				} catch (RejectedExecutionException e) {
				}
			}
			ret = true;
		}

		return ret;
	}

	class ImageLoadThread implements Runnable {
		Bitmap bitmap = null;
		ImageView imageView;
		Object value;

		public ImageLoadThread(ImageView imageview, Object value) {
			imageView = imageview;
			this.value = value;
			bitmap = null;
		}

		@Override
		public void run() {
			if (value instanceof String) {
				String fname = (String) value;
				try {
					bitmap = BitmapFactory.decodeFile(fname);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			} else if (value instanceof SBZipContent) {
				SBZipContent zip = (SBZipContent) value;
				try {
					byte[] b = zip.getByteData();
					bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			if (bitmap != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}

	}

	/**
	 * Decode failures, unreadable zip data and out-of-memory errors produce a null bitmap.
	 * onPostExecute then sets that null, which clears the image.
	 */
	class ImageLoadThreadTask extends AsyncTask<Object, Void, Bitmap> {

		ImageView imageView;

		public ImageLoadThreadTask(ImageView imageview) {
			imageView = imageview;
		}

		/**
		 * Runs off the UI thread; only the first parameter is read, and a value that is neither a
		 * String path nor an SBZipContent yields null.
		 */
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bitmap = null;

			Object value = params[0];
			if (value instanceof String) {
				String fname = (String) value;
				try {
					bitmap = BitmapFactory.decodeFile(fname);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			} else if (value instanceof SBZipContent) {
				SBZipContent zip = (SBZipContent) value;
				try {
					byte[] b = zip.getByteData();
					bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			imageView.setImageBitmap(result);
		}
	}


}
