/*
 * Runs the main screen of a PDF viewer: a tabbed bookshelf of installed contents beside a browser
 * of external storage that lists PDF files. Two SCDSFileManager instances start at the same base
 * folder. fileManager follows the user into bookshelf folders, while fileManager_root is never
 * moved, so additions from the storage tab land in the base folder. Long clicks and file
 * selections record their target in selectInfo or selectFile and then open a context menu whose
 * choices act on that target; onContextMenuClosed clears both, while moveFile outlives the menu
 * until a paste. Install results come back through onEndInstall and onAbortInstall, which tell the
 * two managers apart by identity.
 */
package net.priletec.sidesheepviewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.pdfview.PDFImage;
import com.sun.pdfview.PDFPaint;

import java.io.File;
import java.io.InputStream;

import net.priletec.ebook.SPDFContent;

import priletec.common.SBDialogManager;
import priletec.common.SBFileCopy;
import priletec.common.SBFileManager;
import priletec.common.SBFileSelectListener;
import priletec.common.SBFileView;
import priletec.common.SBProgressView;
import priletec.common.SBTab;
import priletec.common.SBTabActionListener;
import priletec.common.SBTabContent;
import priletec.common.connection.DataReceiver;
import priletec.scds.InstallNotifyListener;
import priletec.scds.SCDSFileManager;
import priletec.scds.SCDSLauncherView;
import priletec.scds.ScdsContentInfo;

public class SideSheepViewerActivity extends Activity implements AdapterView.OnItemClickListener,SBFileSelectListener,InstallNotifyListener,SBTabActionListener,
																	AdapterView.OnItemLongClickListener{
	/**
	 * Current bookshelf folder; its root path grows by one folder ID per folder opened and shrinks
	 * on back.
	 */
	SCDSFileManager fileManager;
	/**
	 * Stays at the base folder and is used only for adding PDFs from the storage tab, which lets
	 * onEndInstall recognise those installs.
	 */
	SCDSFileManager fileManager_root;
	
	SCDSLauncherView scdsContentView;
	SBFileView fileView;
	
	File selectFile;
	/**
	 * Content folder waiting to be pasted; it survives the context menu closing and is cleared
	 * only by a paste.
	 */
	File moveFile=null;
	
	/**
	 * Bookshelf item chosen by long click, read by the content menu actions.
	 */
	ScdsContentInfo selectInfo;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bookshelf);
        
        SBTab tab=(SBTab)findViewById(R.id.tab);
        tab.setTabActionListener(this);
        
        LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
        // Each tab label is a fresh inflation of the same text row, so both tabs get their own
        // label view.
        LinearLayout view=(LinearLayout)inflater.inflate(R.layout.listitem_text, null);
        TextView tabname=(TextView)view.findViewById(R.id.textView1);
        tabname.setText(getString(R.string.tab_bookshelf));
        
        scdsContentView=new BookShelfContentView(this);
        scdsContentView.setOnItemClickListener(this);
        scdsContentView.setOnItemLongClickListener(this);
        
        fileManager=new SCDSFileManager(this,Environment.getExternalStorageDirectory()+"/SideSheepViewer");
        fileManager_root=new SCDSFileManager(this,Environment.getExternalStorageDirectory()+"/SideSheepViewer");
        
        fileManager.setInfoDirName(".info");
        fileManager.setInstallListener(this);
        
        fileManager_root.setInfoDirName(".info");
        fileManager_root.setInstallListener(this);
        
        scdsContentView.setFileManager(fileManager);
        
       tab.addTabContent(new SBTabContent(view,scdsContentView));
      
       view=(LinearLayout)inflater.inflate(R.layout.listitem_text, null);
       tabname=(TextView)view.findViewById(R.id.textView1);
       tabname.setText(getString(R.string.tab_sdcard));
       
       fileView=new SBFileView(this);
       fileView.setFilerListener(this);
       // Limits the storage browser to files ending in pdf.
       fileView.addFilterSuffix("pdf");
       tab.addTabContent(new SBTabContent(view,fileView));
       
       Advertise.creteAdvertise(this);
       
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Advertise.destroy(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Advertise.stop(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	String status=android.os.Environment.getExternalStorageState();

    	// Returns early when storage is missing so nothing below touches it; confirming the error
    	// dialog finishes the activity.
    	if(!status.equals(android.os.Environment.MEDIA_MOUNTED))
    	{
    		//マウントされていない場合
    		SCDSFileManager.showStrageErrorMessage(this,status,new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface arg0, int arg1) {
    				SideSheepViewerActivity.this.finish();
    				return;
    			}
    		});
    	
    		return;
    	}
    	
    	// The list is rebuilt on each resume so changes made elsewhere show up, then set to icon
    	// view with 4 columns.
    	scdsContentView.createList();
    	scdsContentView.setViewMode(SCDSLauncherView.VIEWMODE_ICON);
    	scdsContentView.setColumnNum(4);
    	
    	// Sets the file view's directory again to the path it already shows.
    	fileView.setCurrentDirectory(fileView.getCurrentDirectory().getPath());
    	Advertise.start(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ScdsContentInfo info=(ScdsContentInfo)scdsContentView.getListItem(position);
		
		// Folder entries carry an isDir parameter; opening one appends its ID to the root path,
		// e.g. ".../SideSheepViewer" with ID "Novels" becomes ".../SideSheepViewer/Novels".
		if(info.getParam("isDir")!=null)
		{
			//フォルダアイテム
			String rootDir=fileManager.getRootPath();
			
			fileManager.setRootPath(rootDir+"/"+info.getParam("ID"));
			scdsContentView.createList();
		}
		else
		{
			File f=scdsContentView.getContentFile(position);
			
			if(f==null||!f.exists())
			{
				SBDialogManager.showOKDialog(this, this.getString(R.string.error_title), this.getString(R.string.error_notFoundFile), null);
				return;
			}
			
			//EBookViewerActivity起動
			Intent i=new Intent(this,EBookViewerActivity.class);
			i.putExtra("filePath",f.getPath());
			i.putExtra("contentInfo",info);
			// Passes the content info and the current folder along with the path, unlike the
			// openFile menu choice, which sends only the path.
			i.putExtra("rootDir",fileManager.getRootPath());
			startActivity(i);
		}
	}

//**********************************************************************************
//ファイルビュー選択
//**********************************************************************************	
	
	@Override
	public void changeDirectory(File arg0) {
	}		

	@Override
	public boolean onFileLongSelect(File arg0) {
		return false;
	}

	@Override
	public boolean onFileSelect(File f) {
		// Directories are ignored here; only non-directory names are checked, and the check looks
		// only at the name's ending.
		if(!f.isDirectory())
		{
			if(f.getName().endsWith("pdf"))
			{
				this.registerForContextMenu(fileView);
				this.openContextMenu(fileView);
				// selectFile is what the file_action menu choices act on.
				selectFile=f;
				return true;
			}
			else
			{
				SBDialogManager.showOKDialog(this, "", this.getString(R.string.error_notPDFFile), null);
			}
		}
				
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		SBTab tab=(SBTab)findViewById(R.id.tab);
		
		// Only the release of the back key is handled; each tab climbs one level and consumes the
		// key until it reaches its top, after which the key goes to the default handling.
		if(tab.getCurrentTabContent().getContentView()==fileView)
		{
			if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP)
			{
				File f=fileView.gerCurrentDiectory();
				
				// The storage tab stops at the external storage root.
				if(!f.getPath().equals(Environment.getExternalStorageDirectory().getPath()))
				{
					fileView.backDirectory();
					return true;
				}
			}
		}
		else
		{
			if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP)
			{
				// The bookshelf stops at the base folder; above that the parent of the current
				// root path becomes the new root.
				if(!fileManager.getRootPath().equals(Environment.getExternalStorageDirectory()+"/SideSheepViewer"))
				{
					File f=new File(fileManager.getRootPath());
					fileManager.setRootPath(f.getParent());
					scdsContentView.createList();
					return true;
				}
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case R.id.openFile:
			//ファイルを開くメニューが選択されたときの処理
			if(selectFile!=null)
			{
				Intent i=new Intent(this,EBookViewerActivity.class);
				i.putExtra("filePath",selectFile.getPath());
				startActivity(i);
			}
			else
			{
				SBDialogManager.showOKDialog(this, this.getString(R.string.error_title), this.getString(R.string.error_notSelectFile), null);
			}
			
			return true;
		case R.id.addBookshelf:
		{
			ScdsContentInfo info=new ScdsContentInfo();
			
			// The ID is the file name without its last extension, e.g. "book.v2.pdf" gives
			// "book.v2"; a name with no dot is used whole.
			int pos=selectFile.getName().lastIndexOf(".");
			
			String id=selectFile.getName();
			
			if(pos!=-1)
				id=selectFile.getName().substring(0,pos);
			
			info.setParam("ID",id);
			info.setParam("name",id);
			info.setParam("contenttype","application/pdf");
			
			// The copy goes into base folder/ID/app, built inside the receiver.
			AddBookShelfReceiver receiver=new AddBookShelfReceiver(selectFile,info,fileManager_root.getRootPath()+"/"+id);
			
			fileManager_root.installContent(selectFile,info, receiver,(SBProgressView)null);
			
			return true;
		}
		case R.id.content_move:
			// Only the folder is remembered here; the move happens when paste is chosen in the
			// options menu.
			moveFile=fileManager.getContentRootDir(selectInfo);
			
			Toast.makeText(this, getString(R.string.explanation_contentMove), Toast.LENGTH_SHORT).show();
			
			return true;
		case R.id.content_delete:
		{
			// Copied into a final local because the answer comes later, after onContextMenuClosed
			// may already have cleared selectInfo.
			final ScdsContentInfo info=selectInfo;
			
			SBDialogManager.showYESNODialog(this, this.getString(R.string.confirm_title), this.getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(info!=null)
					{
						fileManager.deleteContent(info);
						scdsContentView.createList();
					}
					else
					{
						SBDialogManager.showOKDialog(SideSheepViewerActivity.this, SideSheepViewerActivity.this.getString(R.string.error_title), 
								SideSheepViewerActivity.this.getString(R.string.error_notSelectFile), null);
					}
				}
			}, null);
			
			return true;
		}
		case R.id.content_changeName:
			if(selectInfo!=null)
			{
				// Held in a final local for the same reason as in the delete case: the dialog
				// answers after the menu has closed.
				final ScdsContentInfo info=selectInfo;
				
				final EditText editText = new EditText(this);
				editText.setText((String)selectInfo.getParam("ID"));
				
				SBDialogManager.showEditTextDialog(this, editText,this.getString(R.string.changeName_title), this.getString(R.string.changeName_body), 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = editText.getText().toString();
						// An empty name is rejected and the prompt text shown again as a toast.
						if (!name.equals("")) {
							// The folder is looked up while ID still names it.
							File f=fileManager.getContentRootDir(info);
							info.setParam("name",name);
							info.setParam("ID",name);
							
							f.renameTo(new File(f.getParentFile(),name));
							
							// Saving comes after the rename, when the new ID and the new folder
							// name agree again.
							fileManager.saveContentInfo(info);
							scdsContentView.createList();
						}
						else
						{
							Toast.makeText(SideSheepViewerActivity.this, SideSheepViewerActivity.this.getString(R.string.changeName_body), Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			
			return true;
			}
			else
			{
				SBDialogManager.showOKDialog(this, this.getString(R.string.error_title), this.getString(R.string.error_notSelectFile), null);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The menu depends on which view opened it: file actions for the storage browser, content
		// actions for the bookshelf.
		if(v==fileView)
			getMenuInflater().inflate(R.menu.file_action, menu);
		else if(v==scdsContentView)
			getMenuInflater().inflate(R.menu.scds_action, menu);
			
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		
		// Clears the targets so a later menu never acts on an old selection.
		selectFile=null;
		selectInfo=null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.mainmenu,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case R.id.newFolder:
			//新しいフォルダを作成
			final EditText editText = new EditText(this);
			
			SBDialogManager.showEditTextDialog(this, editText,this.getString(R.string.newFolder_title), this.getString(R.string.newFolder_body), 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = editText.getText().toString();
					
					// An empty name falls back to the default folder name string.
					if(name.equals(""))
						name=SideSheepViewerActivity.this.getString(R.string.newFolder_initName);
					
					ScdsContentInfo info=new ScdsContentInfo();
					info.setParam("name",name);
					info.setParam("ID",name);
					
					// These parameters mark the entry as a folder, which onItemClick tests through
					// isDir.
					info.setParam("isDir","1");
					info.setParam("contenttype","folder");
					info.setParam("icon", BitmapFactory.decodeResource(SideSheepViewerActivity.this.getResources(), R.drawable.folder));
					
					// A folder has no source file, so the receiver copies nothing; the install
					// goes into the current folder, and onEndInstall then rebuilds the list.
					fileManager.installContent(null, info, new DataReceiver() {
						
						@Override
						public void onCancel() {
						}
						
						@Override
						public Object dataReceiveProc(InputStream in, Object param,
								LinearLayout progresslayout,long size) throws Exception {
							return null;
						}
					});
				}
			});
			
			return true;
		case R.id.paste:
			//移動メニューが選択されているときの処理
			if(moveFile!=null)
			{
				// The moved folder keeps its name and lands in the folder now shown.
				File newfile=new File(fileManager.getRootPath(),moveFile.getName());
				
				moveFile.renameTo(newfile);
				
				moveFile=null;
				scdsContentView.createList();
			}
			
			return true;
		case R.id.exit:
			finish();
			
			return true;
		}
			
		
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item=menu.findItem(R.id.newFolder);
		MenuItem item2=menu.findItem(R.id.paste);
		
		SBTab tab=(SBTab)findViewById(R.id.tab);
		
		// New folder and paste work only on the bookshelf tab; paste also needs a pending move.
		if(tab.getCurrentTabContent().getContentView()==scdsContentView)
		{
			item.setEnabled(true);
			
			if(moveFile!=null)
				item2.setEnabled(true);
			else
				item2.setEnabled(false);
			
		}
		else
		{
			item.setEnabled(false);
			item2.setEnabled(false);
		}
		
	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onInstallProgress(SCDSFileManager fileManager, long param) {
	}

	
	/**
	 * Carries out the copy for an add-to-bookshelf install and makes the thumbnail stored as the
	 * entry's icon.
	 */
	class AddBookShelfReceiver extends DataReceiver
	{
		/**
		 * Kept as a field so onCancel can reach a copy already in progress; before the copy starts
		 * it is null and a cancel does nothing.
		 */
		SBFileCopy fc=null;
		
		File f;
		ScdsContentInfo info;
		
		/**
		 * The app folder inside the content's folder; its parent is created on demand before
		 * copying.
		 */
		File installDir;
		
		public AddBookShelfReceiver(File f,ScdsContentInfo info,String dir)
		{
			this.f=f;
			this.info=info;
			installDir=new File(dir+"/app");
		}
		
		@Override
		public Object dataReceiveProc(InputStream in, Object param,
				LinearLayout progressView,long contentsize) throws Exception {
			SBProgressView dialog=null;
			
			if(!installDir.getParentFile().exists())
				installDir.getParentFile().mkdirs();
			
			// A progress view is used only when it is an SBProgressView; otherwise the copy runs
			// with a null dialog.
			if(progressView!=null&&progressView instanceof SBProgressView)
			{
				dialog=(SBProgressView)progressView;
			}
			
			fc=new SBFileCopy(f, installDir);
			fc.setDialog(dialog);
			fc.copyRun();
			
			//サムネイル取得
			PDFImage.sShowImages = true;
		
			PDFPaint.s_doAntiAlias = true;
			  
			SPDFContent spc=new SPDFContent(f.getPath());
			// Page number 1 is rendered for the thumbnail; a null bitmap leaves the entry without
			// an icon.
			Bitmap b=spc.getBitmap(1);
				
			
			if(b!=null){
				float ratio=0;
				
				// The longer side is scaled to 120 px and the aspect ratio kept, e.g. a 600x800
				// page gives ratio 0.15 and an icon of 90x120; rounding keeps 789 * (120/789) at 120.
				if(b.getHeight()>b.getWidth())
					ratio=(float)120/b.getHeight();
				else
					ratio=(float)120/b.getWidth();
				
				b=Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * ratio),
						Math.round(b.getHeight() * ratio), true);
				
				info.setParam("icon", b);
			}
			
			return null;
		}

		@Override
		public void onCancel() {
			if(fc!=null)
				fc.onCancel();
		}
		
	}
	
	@Override
	public void onEndInstall(SCDSFileManager fileManager, final File installFile) {
		// The parameter hides the field, so the fields are reached through this; the root manager
		// finishes only add-to-bookshelf installs.
		if(fileManager==this.fileManager_root)
		{
			SBDialogManager.showYESNODialog(SideSheepViewerActivity.this, SideSheepViewerActivity.this.getString(R.string.addBookShelf_title), 
								SideSheepViewerActivity.this.getString(R.string.addBookShelf_confirm_delete), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Answering yes deletes installFile; answering no keeps it.
					SBFileManager.deleteFile(installFile);
				}
			},null);
		}
		else if(fileManager==this.fileManager)
		{
			//再read
			scdsContentView.createList();
		}
	}

	@Override
	public void onAbortInstall(SCDSFileManager fileManager, int param,
			File installFile) {
		// An error shows the add-to-bookshelf error message and a cancel the aborted message; other
		// values show nothing.
		if(param==SCDSFileManager.INSTALL_ERROR)
		{
			Toast.makeText(this, SideSheepViewerActivity.this.getString(R.string.error_addBookShelf), Toast.LENGTH_SHORT).show();
		}
		else if(param==SCDSFileManager.INSTALL_CANCEL)
		{
			Toast.makeText(this, SideSheepViewerActivity.this.getString(R.string.abort_addBookshelf), Toast.LENGTH_SHORT).show();
		}
			
	}

	@Override
	public void changeTab(SBTabContent selectedContent) {
		// Switching to the bookshelf rebuilds it so PDFs just added from the storage tab appear.
		if(selectedContent.getContentView()==scdsContentView)
			//BookShelfタブが選ばれたとき
			scdsContentView.createList();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Records the target before the menu opens, since the content menu choices read
		// selectInfo.
		selectInfo=(ScdsContentInfo)scdsContentView.getListItem(position);
		
		this.registerForContextMenu(scdsContentView);
		this.openContextMenu(scdsContentView);
		
		// Returning true consumes the long click, so no ordinary click follows.
		return true;
	}
}
