/*
 * Lists the sbook books found under the app's external storage folder, followed by a final "new
 * document" entry, and adds the open book's current page to whichever entry the user picks.
 * Picking an existing book appends the page bitmap at once. Picking the last entry asks for a
 * name, builds a content record with a thumbnail and installs it, and AddFavoriteBookReceiver then
 * writes the page into the new book's folder. searchSbook descends into folder entries and tags
 * each book with the root it was found under, so onItemClick can open it with a matching file
 * manager. The receiver reads content and currentPage from the enclosing dialog.
 */
package net.priletec.sidesheepviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import net.priletec.ebook.EBookContent;
import net.priletec.ebook.SBookContent;

import priletec.common.SBArrayExAdapter;
import priletec.common.SBListItem;
import priletec.common.SuffixFileFilter;
import priletec.common.TextListItem;
import priletec.common.connection.DataReceiver;
import priletec.scds.SCDSFileManager;
import priletec.scds.ScdsContentInfo;

class BookSelectDialog extends Dialog implements AdapterView.OnItemClickListener {
	
	/**
	 * Manager for the top-level folder; new books are installed through it.
	 */
	SCDSFileManager fileManager;
	/**
	 * Backs the adapter, so a list position indexes straight into it: found books first, the
	 * TextListItem last.
	 */
	ArrayList<SBListItem> contentList;
	EBookContent content;
	int currentPage;
	EditText filenameEdit;
	SBArrayExAdapter adapter; 
	/**
	 * Kept in a field so the cancel handler can close it.
	 */
	Dialog fileNameDialog;
	File rootDir;
	
	public BookSelectDialog(Context context, EBookContent c, int currentPage) {
		super(context);
		this.currentPage = currentPage;
		content = c;
		fileManager = new SCDSFileManager(getContext(), Environment.getExternalStorageDirectory()+"/SideSheepViewer");
		fileManager.setInfoDirName(".info");

		//ルートディレクトリの作成
		File extDir = Environment.getExternalStorageDirectory();
		rootDir = new File(extDir,context.getString(R.string.app_name));
		// Creates the folder named by the app_name string when it is absent; the mkdirs result is
		// not checked.
		if(!rootDir.exists())
			rootDir.mkdirs();
		
		contentList = new  ArrayList<SBListItem>();
		// Fills the list before the "new document" entry is appended, which keeps that entry last.
		searchSbook(fileManager);
		contentList.add(new TextListItem("new document"));
		
		adapter = new SBArrayExAdapter(context ,R.layout.listitem_contentlist, contentList);
	    adapter.setPackageName(getContext().getPackageName());
		
		ListView view = new ListView(context);
		view.setAdapter(adapter);
		view.setOnItemClickListener(this);
		view.setCacheColorHint(0);
		setContentView(view);
		setTitle("file select ..... ?");

	}

	/**
	 * Depth-first walk: each folder entry gets its own manager rooted at rootPath/ID and is
	 * searched the same way. Matches go into contentList, not filelist, and items with any other
	 * contenttype are skipped.
	 */
	private void searchSbook(SCDSFileManager manager) {
		ArrayList<SBListItem> filelist = new  ArrayList<SBListItem>();
		manager.getContentInfoList(filelist, new SuffixFileFilter());
		for (SBListItem item : filelist) {
			if (item instanceof ScdsContentInfo) {
				ScdsContentInfo info = (ScdsContentInfo)item;
				String type = (String) info.getParam("contenttype");
				if (type != null && type.equals("sbook")) {
					// Nested books live under a different root than fileManager, so the finding
					// manager's root is stored for the click handler.
					info.setParam("rootpath", manager.getRootPath());
					contentList.add(info);
				}
				else if (type != null && type.equals("folder")) {
					SCDSFileManager m = new SCDSFileManager(getContext(), manager.getRootPath() + "/" +  info.getParam("ID"));
					m.setInfoDirName(".info");
					searchSbook(m);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SBListItem listdata = contentList.get(position);
		// Only the final "new document" entry is a TextListItem.
		if (listdata instanceof TextListItem) {
			filenameEdit = new EditText(getContext());
			filenameEdit.setSingleLine(true);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
			alertDialogBuilder.setTitle("file name");
			alertDialogBuilder.setView(filenameEdit);
			//ボタンを表示する
            alertDialogBuilder.setPositiveButton(
                "OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                    	// OKボタンをクリックの処理
                    	String filename = filenameEdit.getText().toString();
                    	// An empty name falls back to "SBOOKSample".
                    	if (filename.equals("")) {
                    		filename = "SBOOKSample";
                    	}
                    	ScdsContentInfo contentInfo = new ScdsContentInfo();
        				contentInfo.setParam("ID",  filename);
        				contentInfo.setParam("name",  filename);
        				Bitmap bm = content.getBitmap(currentPage);
        				if (bm != null) {
        					// Scales the longer side to 120 px and keeps the aspect ratio; for
        					// example, 600x800 gives scale 0.15, so the result is 90x120.
        					float scale;
        					if (bm.getHeight() > bm.getWidth()) {
        						scale = 120.0f / bm.getHeight();
        					}
        					else {
        						scale = 120.0f / bm.getWidth();
        					}
        					bm = Bitmap.createScaledBitmap(bm,Math.round(bm.getWidth()*scale),Math.round(bm.getHeight()*scale), true);
            				if (bm !=null) {
            					contentInfo.setParam("icon", bm);
            				}
        				}
        				contentInfo.setParam("contenttype", "sbook");
        				
        				// The page is not written here; the receiver writes it to the "app" file
        				// inside rootPath/filename.
        				fileManager.installContent(null, contentInfo, new AddFavoriteBookReceiver(new File(fileManager.getRootPath()+"/"+filename+"/app")));
        				
						// Closes the list dialog; the AlertDialog closes itself when its button is
						// pressed.
						BookSelectDialog.this.dismiss();
                    }
            });
            //ボタンを表示する
            alertDialogBuilder.setNegativeButton(
                "cancel", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                    	// CANCELボタンをクリックの処理
                    	fileNameDialog.dismiss();
                    }
            });
            fileNameDialog = alertDialogBuilder.create();
            fileNameDialog.show();
		}
		else if (listdata instanceof ScdsContentInfo) {
			ScdsContentInfo sc = (ScdsContentInfo)listdata;
			// Set by searchSbook to the root under which this book was found.
			String path =(String)sc.getParam("rootpath"); 
			SCDSFileManager m = new SCDSFileManager(getContext(), path);
			m.setInfoDirName(".info");
			File file = (File)m.getContent((String) sc.getParam("ID"));
			Bitmap bitmap = content.getBitmap(currentPage);
			// Appends the current page bitmap to the existing book file.
			SBookContent.addPage(file, bitmap,null);
			this.dismiss();
		}
	}
	
	/**
	 * Callback for installContent; it ignores the stream and returns null.
	 */
	class AddFavoriteBookReceiver extends DataReceiver {
		File file;
		public AddFavoriteBookReceiver(File file) {
			this.file = file;
		}
		@Override
		public Object dataReceiveProc(InputStream in, Object obj,
				LinearLayout progressComponent, long maxsize) throws Exception {
			// The bitmap is read when the callback runs, not when the receiver is built.
			Bitmap bitmap = content.getBitmap(currentPage);
			// The new book's folder may not exist yet.
			if(!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			SBookContent.addPage(file, bitmap,null);
			return null;
		}
		@Override
		public void onCancel() {
		}
	}

}
