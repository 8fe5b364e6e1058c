/*
 * Turns a file on disk or a zip archive entry into a key-to-value map. SBArrayExAdapter.setValue
 * binds that map onto row views whose ids match the keys file_name, file_icon, update_time and
 * file_size. The icon bitmaps are static: whichever constructor first needs one decodes it, and
 * every instance then shares it. Because getResouceId returns 0 and getView returns null, the
 * adapter inflates its own default row layout for these items.
 */
package priletec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;

public class FileListItem implements SBListItem {


	/**
	 * Set through setMulti; only the File branch of getListItem reads it, to pick the selected
	 * icon variants.
	 */
	private boolean mIsMultiSelected;
	private File file;
	/**
	 * Exactly one of file and zipfile is non-null, depending on which constructor ran.
	 */
	private ZipEntry zipfile;

	static Bitmap folder_icon;
	static Bitmap folder_selected_icon;
	static Bitmap text_icon;
	static Bitmap text_selected_icon;
	static Bitmap text_zip_icon;
	static Bitmap text_zip_selected_icon;
	
	public FileListItem(File file,Context context){
		mIsMultiSelected = false;
		this.file = file;
		this.zipfile = null;
		if(folder_icon == null)
			folder_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
		if(folder_selected_icon == null)
			folder_selected_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_selected);
		if(text_icon == null)
			text_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.text);
		if(text_selected_icon == null)
			text_selected_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_selected);
		if(text_zip_icon == null)
			text_zip_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_zip);
		if(text_zip_selected_icon == null)
			text_zip_selected_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_zip_selected);
	}

	public FileListItem(ZipEntry file,Context context){
		this.zipfile = file;
		this.file = null;
		if(folder_icon == null)
			folder_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
		if(text_icon == null)
			text_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.text);
		if(text_zip_icon == null)
			text_zip_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_zip);
	}
	
	public File getFile(){
		return file;
	}
	
	public void setMulti(boolean value) {
		mIsMultiSelected = value;
	}

	public boolean getMulti() {
		return mIsMultiSelected;
	}

	@Override
	public Map<String, Object> getListItem() {
		// Zip entries ignore the multi-selection flag: a directory entry gets the folder icon and
		// every other entry gets the plain text icon.
		if(zipfile != null){
			Map<String,Object> item = new HashMap<String,Object>();
			item.put("file_name", zipfile.getName());
			if(zipfile.isDirectory()){
				item.put("file_icon", folder_icon);
			}
			else{
				item.put("file_icon", text_icon);
			}
			Date date = new Date(zipfile.getTime());
			item.put("update_time",DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,Locale.JAPANESE).format(date));
			// Sizes use decimal units with integer division: 2,500,000 becomes "2M", 1,500 becomes
			// "1K", and 1,000 or less stays an Integer, which the adapter prints as a number; an
			// unknown zip size of -1 also lands in the last branch.
			long size = zipfile.getSize();
			if(size > 1000000){
				item.put("file_size", String.valueOf(size/1000000)+"M");
			}else if(size > 1000){
				item.put("file_size", String.valueOf(size/1000)+"K");
			}else{
				item.put("file_size", (int)size);
			}
			
			return item;
		}
		else if(file == null){
			return null;
		}
		// A missing file yields null, which setValue treats as nothing to bind.
		if(!file.exists())
			return null;
		Map<String,Object> item = new HashMap<String,Object>();
		item.put("file_name", file.getName());
		// A path that is neither a directory nor a regular file gets no file_icon key, so its icon
		// view keeps the layout's default.
		if(file.isDirectory()){
			if(mIsMultiSelected)
				item.put("file_icon", folder_selected_icon);
			else 
				item.put("file_icon", folder_icon);
		}
		else if(file.isFile()){
			if(mIsMultiSelected){
				// Only the ".zip" suffix is checked, case-sensitively, so "A.ZIP" gets the plain
				// text icon.
				if(file.getName().endsWith(".zip")){
					item.put("file_icon", text_zip_selected_icon);
				}else{
					item.put("file_icon", text_selected_icon);
				}
			} else{
				if(file.getName().endsWith(".zip")){
					item.put("file_icon", text_zip_icon);
				}else{
					item.put("file_icon", text_icon);
				}
			}
		}
		// Date and time are formatted in the short style of the Japanese locale.
		Date date = new Date(file.lastModified());
		item.put("update_time",DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,Locale.JAPANESE).format(date));
		long size = file.length();
		if(size > 1000000){
			item.put("file_size", String.valueOf(size/1000000)+"M");
		}else if(size > 1000){
			item.put("file_size", String.valueOf(size/1000)+"K");
		}else{
			item.put("file_size", (int)size);
		}

		return item;
	}

	@Override
	public int getResouceId() {
		// Zero tells SBArrayExAdapter.getView to fall back to the adapter's own resource id.
		return 0;
	}

	@Override
	public View getView() {
		return null;
	}


}
