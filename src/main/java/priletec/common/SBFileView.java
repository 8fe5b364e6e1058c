/*
 * Shows a browsable file list inside this layout, starting at external storage. Each time the
 * current location changes, createView rebuilds the shared fileList and refreshes the adapter. A
 * directory lists its non-hidden files, filtered by suffix and sorted by name; a path ending in
 * ".zip" lists the archive's entries instead. Clicks move into directories and archives unless the
 * SBFileSelectListener consumes them, and each successful rebuild reports the new location. The
 * view also keeps a single file, or a set of files, with a copy or move action for callers to act
 * on later.
 */
package priletec.common;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class SBFileView extends LinearLayout implements OnItemClickListener,OnItemLongClickListener{
	/**
	 * The view only stores and returns these action codes through keepAction and
	 * keepMultiSelectAction; it never copies or moves anything itself.
	 */
	public static final int ACTION_FILECOPY = 0;
	public static final int ACTION_FILEMOVE = 1;
	/**
	 * May point at a .zip file rather than a directory, in which case createView lists the
	 * archive's entries.
	 */
	private File currentDir;
	private AdapterView<ListAdapter> adapterView;
	private SBArrayExAdapter adapter;
	/**
	 * The adapter holds this same list, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<SBListItem> fileList;
	private SBFileSelectListener listener;
	private ArrayList<String> filterSuffixList;
	/**
	 * A null value means nothing is held for multi-selection; hasMultiKeepFile tests for null, not
	 * for an empty list.
	 */
	private ArrayList<File> multifileList = null;
	private File keepFile = null;
	private int keepAction = ACTION_FILECOPY;
	private int keepMultiSelectAction = ACTION_FILECOPY;
	private boolean mIsMulti = false;

	public SBFileView(Context context) {
		super(context);
		init();
	}

	public SBFileView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	/**
	 * Builds the list only when storage is mounted. Otherwise fileList, adapter and currentDir
	 * stay null until initManually() builds them.
	 */
	private void init() {
		String ext_state = Environment.getExternalStorageState();
		if (ext_state.equals(Environment.MEDIA_MOUNTED)) {
			fileList = new ArrayList<SBListItem>();
			currentDir = Environment.getExternalStorageDirectory();
			adapter = new SBArrayExAdapter(getContext(), R.layout.listitem_file, fileList);
			adapterView = new ListView(getContext());
			adapterView.setAdapter(adapter);
			adapterView.setOnItemClickListener(this);
			adapterView.setOnItemLongClickListener(this);
			this.addView(adapterView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			filterSuffixList = new ArrayList<String>();
			createView();
		}
	}

	public void addFilterSuffix(String filter) {
		// Without a mounted card init() built no list; initManually() keeps this one.
		if (filterSuffixList == null) {
			filterSuffixList = new ArrayList<String>();
		}
		filterSuffixList.add(filter);
	}
	
	/**
	 * Builds the same list as init() without checking the storage state, and keeps any suffixes
	 * that addFilterSuffix added earlier.
	 */
	public void initManually() {
		fileList = new ArrayList<SBListItem>();
		currentDir = Environment.getExternalStorageDirectory();
		adapter = new SBArrayExAdapter(getContext(), R.layout.listitem_file, fileList);
		adapterView = new ListView(getContext());
		adapterView.setAdapter(adapter);
		adapterView.setOnItemClickListener(this);
		adapterView.setOnItemLongClickListener(this);
		this.addView(adapterView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		if (filterSuffixList == null) {
			filterSuffixList = new ArrayList<String>();
		}
		createView();
	}
	
	/**
	 * Paths that do not exist or are not directories are ignored without notice, so an archive
	 * cannot be opened through this method.
	 */
	public void setCurrentDirectory(String directory) {
		File newDir = new File(directory);
		if(newDir.exists() && newDir.isDirectory())
		{
			currentDir = newDir;
			createView();
		}
	}
	
	public File getCurrentDirectory() {
		return currentDir;
	}

	public void setFilerListener(SBFileSelectListener listener) {
		this.listener = listener;
	}
	/**
	 * Returns the same value as getCurrentDirectory().
	 */
	public File gerCurrentDiectory() {
		return currentDir;
	}
	/**
	 * Counts as root when there is no parent or the parent does not exist. A null current
	 * directory gives false.
	 */
	public boolean isRoot() {
		if (currentDir == null) {
			return false;
		}

		File dir = currentDir.getParentFile();

		if (null == dir || !dir.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns false at the root and leaves the list as it is. Otherwise it moves up one level,
	 * relists, and returns true.
	 */
	public boolean backDirectory() {
		if (currentDir == null) {
			return false;
		}
		File parentDir = currentDir.getParentFile();
		if (null == parentDir || !parentDir.exists()) {
			// root
			return false;
		} else {
			currentDir = parentDir;
			createView();
			return true;
		}
	}

	/**
	 * The folder is created under currentDir, and mkdirs also creates missing intermediate
	 * folders. The new row is appended unsorted and only moves into name order on the next
	 * createView. The method returns false if the name already exists or creation fails.
	 */
	public boolean createFolder(String foldername) {
		boolean ret = false;
		File newdir = new File(currentDir, foldername);

		if (!newdir.exists()) {
			ret = newdir.mkdirs();
			if (ret) {
				FileListItem item = new FileListItem(newdir, this.getContext());
				fileList.add(item);
				adapter.notifyDataSetChanged();
			}
		}
		return ret;
	}

	public void createView() {
		if(currentDir.getName().endsWith(".zip")) {
			try {
				// Archive entries are shown in archive order, with no suffix filter and no
				// sorting.
				ZipFile zipFile = new ZipFile(currentDir);
				Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
				// Clearing comes after the archive opens, so if opening fails the previous rows
				// stay and the listener is not told.
				fileList.clear();
				while (zipEntries.hasMoreElements()) {
					ZipEntry zipEntry = zipEntries.nextElement();
					FileListItem item = new FileListItem(zipEntry, this.getContext());
					fileList.add(item);
				}
				zipFile.close();
				adapter.notifyDataSetChanged();
				if (listener != null) {
					listener.changeDirectory(currentDir);
				}
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} else {
			// listFiles gives null when the path cannot be listed, which is handled by the branch
			// at the end.
			File[] files = currentDir.listFiles();
			if (files != null) {
				fileList.clear();
				for (File file : files) {
					if (file.isHidden()) {
						continue;
					} else if (filterSuffixList.isEmpty()) {
						FileListItem item = new FileListItem(file, this.getContext());
						fileList.add(item);
					} else {
						if (!file.isDirectory()) {
							boolean ret = false;
							for (String suf : filterSuffixList) {
								// endsWith is case-sensitive: ".txt" matches "a.txt" but not
								// "a.TXT".
								if (file.getName().endsWith(suf)) {
									ret = true;
									break;
								}
							}
							if (ret) {
								FileListItem item = new FileListItem(file, this.getContext());
								fileList.add(item);
							}
						} else {
							FileListItem item = new FileListItem(file, this.getContext());
							fileList.add(item);
						}
					}
				}
				// Sorts by name, ignoring case, through FileListComparator.
				Collections.sort(fileList, new FileListComparator());
				adapter.notifyDataSetChanged();
				if (listener != null) {
					listener.changeDirectory(currentDir);
				}
			} else {
				// Steps back to the parent without relisting or notifying, so the rows from before
				// the attempt stay on screen.
				currentDir = currentDir.getParentFile();
			}
		}
	}
	
	/**
	 * Holds a single file for a later copy or move. getKeepFile hands it out once.
	 */
	public void setKeepFile(File file, int action) {
		keepFile = file;
		keepAction = action;
	}
	
	public void addMultiKeepFile(File file) {
		if(multifileList == null) {
			multifileList = new ArrayList<File>();
		}
		// Uses File.equals, so a path already in the list is not added twice.
		if(multifileList.contains(file) == false) {
			multifileList.add(file);
		}
	}
	
	public void releaseMultiKeepFile() {
		if(multifileList != null) {
			multifileList.clear();
		}
		// Setting the field to null afterwards makes hasMultiKeepFile report false.
		multifileList = null;
	}
	
	public ArrayList<File> getMultiKeepFile() {
		return multifileList;
	}
	
	/**
	 * Returns the kept file and clears it, so a second call returns null. keepAction is left
	 * unchanged.
	 */
	public File getKeepFile() {
		File tmp = keepFile;
		keepFile = null;
		return tmp;
	}
	
	public boolean hasKeepFile() {
		return (keepFile != null);
	}
	
	public boolean hasMultiKeepFile() {
		return (multifileList != null);
	}
	
	public int getKeepAction() {
		return keepAction;
	}

	public void setMultiSelectAction(int action) {
		keepMultiSelectAction = action;
	}
	public int getMultiSelectAction() {
		return keepMultiSelectAction;
	}
	/**
	 * Turning multi mode off clears every row's mark. Turning it on resets the multi-select action
	 * to copy.
	 */
	public void setIsMulti(boolean multi) {
		mIsMulti = multi;
		if(mIsMulti == false) {
		for(SBListItem item : fileList) {
			((FileListItem)item).setMulti(false);
		}
		adapter.notifyDataSetChanged();
		} else {
			keepMultiSelectAction = ACTION_FILECOPY;
		}
	}
	
	public boolean isMulti() {
		return mIsMulti;
	}
	
	public ArrayList<SBListItem> getFileList() {
		return fileList;
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// The position indexes fileList directly, which relies on the adapter showing rows in list
		// order.
		FileListItem selectItem = (FileListItem) fileList.get(position);
		File file = selectItem.getFile();
		// Rows whose File is null or no longer exists ignore the click.
		if (file == null || !file.exists()) {
			return;
		}
		boolean ret = false;
		// In multi mode a click toggles the row's mark, and the listener is not consulted.
		if(mIsMulti) {
			selectItem.setMulti(! (selectItem.getMulti()) );
			adapter.notifyDataSetChanged();
		} else {
			if (listener != null) {
				// A true result from the listener consumes the click. With false, the view opens
				// directories and .zip files itself.
				ret = listener.onFileSelect(file);
			}
			if (ret == false) {
				if (file.isDirectory()) {
					currentDir = file;
					createView();
				} else {
					if(file.exists() && file.getName().endsWith(".zip")) {
						currentDir = file;
						createView();
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
		// In multi mode a long click always sets the mark rather than toggling it, then reports
		// the file to the listener. It returns true, so no normal click follows.
		FileListItem selectItem = (FileListItem)fileList.get(position);
		File file = selectItem.getFile();
		if (file != null && file.exists()) {
			if(mIsMulti) {
				selectItem.setMulti(true);
				adapter.notifyDataSetChanged();
			}
			if (listener != null) {
				listener.onFileLongSelect(file);
			}
		}
		
		return true;
	}

	/**
	 * Orders rows by file name, ignoring case, and clamps the result to -1, 0 or 1. Any item that
	 * is not a FileListItem fails the cast.
	 */
	class FileListComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			String filename1 = ((FileListItem) obj1).getFile().getName();
			String filename2 = ((FileListItem) obj2).getFile().getName();
			int ret = filename1.compareToIgnoreCase(filename2);
			if (ret > 0) {
				ret = 1;
			} else if (ret < 0) {
				ret = -1;
			}
			return ret;
		}

	} 	 }
