/*
 * Opens a PDF or sbook from the launching intent and shows it in an EBookView. An ACTION_VIEW URI
 * is first copied to a cache file; otherwise a filePath extra is used, optionally with a
 * contentInfo record and a rootDir. If no content loads, onCreate shows a toast and finishes.
 * After loading, onCreate offers to jump back to the last page read. onPause saves the current
 * page, to the record through fileManager when one exists, otherwise to preferences keyed by the
 * path. The seek bar runs reversed (progress = page count minus page), and PdfMenu wires the
 * overlay buttons to the view.
 */
package net.priletec.sidesheepviewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.pdfview.PDFImage;
import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.font.PDFFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.andpdf.refs.HardReference;
import net.priletec.ebook.EBookAcrionListener;
import net.priletec.ebook.EBookContent;
import net.priletec.ebook.EBookView;
import net.priletec.ebook.EbookMenuIF;
import net.priletec.ebook.SBookContent;
import net.priletec.ebook.SPDFContent;

import priletec.common.SBDialogManager;
import priletec.scds.SCDSFileManager;
import priletec.scds.ScdsContentInfo;

public class EBookViewerActivity extends Activity implements EBookAcrionListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Chosen in onCreate by content type or file suffix; it stays null when nothing loads.
	 */
	EBookContent content;
	String filePath;
	PdfMenu menu;
	ScdsContentInfo contentInfo;
	SCDSFileManager fileManager;
	/**
	 * Cache copy of an ACTION_VIEW stream; reused across calls and deleted in onDestroy.
	 */
	File mTmpFile = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		filePath = null;
		if (intent != null) {
			// ACTION_VIEWで受け取った場合の処理
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				// The content classes open a path, so the URI's data is copied to a local file
				// first; on failure filePath is null.
				filePath = storeUriContentToFile(intent.getData() );
			}
			else {
				filePath = intent.getStringExtra("filePath");
				contentInfo = (ScdsContentInfo)intent.getSerializableExtra("contentInfo");
				String rootDirPath = intent.getStringExtra("rootDir");
				// A file manager exists only when both the record and rootDir are present; without
				// it the page is saved to preferences instead.
				if(contentInfo != null && rootDirPath != null) {
					fileManager = new SCDSFileManager(this, intent.getStringExtra("rootDir"));
					fileManager.setInfoDirName(".info");
				}

			}
		}
        
        
        //Viewレイアウトを割り当て
        setContentView(R.layout.ebookviewer);
        EBookView ebookView = (EBookView)findViewById(R.id.ebookview);

		//ファイルの種類について
        if (contentInfo != null) {
        	// Only the types "application/pdf" and "sbook" load anything; any other type leaves
        	// content null.
        	String type =  (String)contentInfo.getParam("contenttype");
        	if(type != null && type.equals("application/pdf")) {
				SPDFContent content = new SPDFContent(filePath);
				// When the PDF cannot be read, content stays null, which leads to the finish
				// below.
				if (content.hasContent()) {
					this.content = content;
					ebookView.setEBookContent(this.content);
				}
    		}
    		else if(type != null && type.equals("sbook")) {
	        	content = new SBookContent(filePath);
	        	ebookView.setEBookContent(content);
    		}
        }
        else if (filePath != null) {
        	// Without a record, the suffix decides: "sbook" opens as a book, and anything else is
        	// tried as a PDF. The check has no dot, so a name such as "mypdf" also matches the
        	// first branch.
        	if (filePath.endsWith("pdf")) {
				SPDFContent content = new SPDFContent(filePath);
				if (content.hasContent()) {
					this.content = content;
					ebookView.setEBookContent(this.content);
				}
        	}
        	else if (filePath.endsWith("sbook")) {
	        	content = new SBookContent(filePath);
	        	ebookView.setEBookContent(content);
        	}
        	else {
				SPDFContent content = new SPDFContent(filePath);
				if (content.hasContent()) {
					this.content = content;
					ebookView.setEBookContent(this.content);
				}
        	}
        }

        if (content == null) {
        	// No file, an unreadable PDF or an unknown content type: nothing to show.
        	Toast.makeText(this, getString(R.string.error_notFoundFile), Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }

        //Viewメニューを最初に非表示にする
        findViewById(R.id.linearLayout_viewmenu).setVisibility(View.INVISIBLE);
        
        //ページスライダーの設定
        SeekBar bar = (SeekBar)findViewById(R.id.seekBar_pagemove);
        // Progress runs from 0 to max-1 and maps to page = max - progress; with 10 pages, page 3
        // sits at progress 7 and page 1 at the right end.
        bar.setMax(content.getMaxPageNum()-1);
        bar.setOnSeekBarChangeListener(this);

        menu = new PdfMenu();
        
        //メニュー登録
        ebookView.setMenuView(menu);
        
        // PDFライブラリ用コード
        ebookView.setEbookActionListener(this);
        // Static switches of the PDF library; they apply to the whole process.
        PDFImage.sShowImages = true; // just enable page loading
        PDFPaint.s_doAntiAlias = true;
        PDFFont.sUseFontSubstitution = false;
        HardReference.sKeepCaches = false; 
        
		//前回可読部分の設定
        if (contentInfo != null && contentInfo.getParam("currentPage") != null) {
        	// Stored as a string by onPause; a non-numeric value makes parseInt throw. Page 1
        	// needs no prompt.
        	int page = Integer.parseInt((String)contentInfo.getParam("currentPage"));
        	if (page != 1) {
        		SBDialogManager.showYESNODialog(this, getString(R.string.confirm_title), getString(R.string.confirm_continue), new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Reads the record again when the user confirms.
    					int page = Integer.parseInt((String)contentInfo.getParam("currentPage"));
    					EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
    					ebookView.movePage(page);
    				}
    			}, null);
        	}
        }
        else {
            SharedPreferences sp = this.getPreferences(Activity.MODE_PRIVATE);
            // The key is the file path, and -1 means nothing was saved. Every ACTION_VIEW open
            // uses the same temp path and so the same key.
            final int page = sp.getInt(filePath, -1);
            if (page != -1) {
    			SBDialogManager.showYESNODialog(this, getString(R.string.confirm_title), getString(R.string.confirm_continue), new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
    					ebookView.movePage(page);
    				}
    			}, null);
            }
        }
    }
    
    /**
     * Copies the stream into one fixed temp file in this app's cache, which other apps cannot
     * read, replacing the previous copy. Returns its canonical path, or null on any failure. The
     * file is also deleted at VM exit and in onDestroy.
     */
    private String storeUriContentToFile(Uri uri) {
    	String retval = null;
    	InputStream is = null;
    	OutputStream os = null;
		try {
			if (mTmpFile == null) {
				File cacheDir = getCacheDir();
				if(null == cacheDir) {
					throw new Exception("cache dir not found");
				}
				
				// Fixed name, so each call replaces the previous copy.
				mTmpFile = new File(cacheDir, "AndroidPdfViewer/AndroidPdfViewer_temp.pdf");
				mTmpFile.getParentFile().mkdirs();
				mTmpFile.delete();
			}
			else {
				mTmpFile.delete();
			}
			ContentResolver cr = getContentResolver();
			is = cr.openInputStream(uri);

			os = new FileOutputStream(mTmpFile);

			byte[] buf = new byte[1024];
			int	cnt	= is.read(buf);
	        // read returns -1 at the end of the stream; the loop also stops on a zero-length read.
	        while (0 < cnt) { 
	            os.write(buf, 0, cnt); 
				cnt	= is.read(buf);
	        } 
			
			// Closed before the path is taken, so retval is set only after a complete copy; the
			// finally block covers failures partway through.
			os.close();
			is.close();
			
			retval = mTmpFile.getCanonicalPath();
			// deleteOnExit is an extra cleanup on top of the delete in onDestroy.
			mTmpFile.deleteOnExit();
		} catch (Exception ex) {
		} finally {
			try {
				if (os != null) os.close();
				if (is != null) is.close();
			} catch (Exception ex) {
			}
		}
		// Stays null if anything above threw, because the catch swallows every exception.
		return retval;
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		if (mTmpFile != null) {
			mTmpFile.delete();
			mTmpFile = null;
		}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Releases the content while paused; onResume calls start again.
    	content.close();
    	
		//最終可読部分の登録
    	EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
    	if (contentInfo != null && fileManager != null) {
	    	// Saved as a string to match the parseInt in onCreate.
	    	contentInfo.setParam("currentPage", String.valueOf(ebookView.getCurrentPage()) );
	    	fileManager.saveContentInfo(contentInfo);
    	}
    	else {
	        SharedPreferences sp = this.getPreferences(Activity.MODE_PRIVATE);
	        // commit writes synchronously before the activity goes to the background.
	        sp.edit().putInt(filePath, ebookView.getCurrentPage()).commit();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	content.start();

    	EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
    	Configuration config = getResources().getConfiguration();
    	// Landscape shows two pages and portrait shows one; onConfigurationChanged applies the
    	// same rule on rotation.
    	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ebookView.setShowPageNum(2);
    	}
    	else {
            ebookView.setShowPageNum(1);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ebookView.setShowPageNum(2);
    	}
    	else {
            ebookView.setShowPageNum(1);
    	}
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		TextView pageText = (TextView)findViewById(R.id.textView_menu_pageNum);
		int pageNum = seekBar.getProgress();
		// Updates the label live while dragging using the inverse mapping; with 10 pages, progress
		// 7 shows "3 / 10". The page itself moves only when the drag ends.
		pageText.setText(String.valueOf(content.getMaxPageNum()-pageNum) +" / "+String.valueOf(content.getMaxPageNum()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
		int pageNum = seekBar.getProgress();
		// Moves to the page only when the user releases the slider.
		ebookView.movePage(content.getMaxPageNum()-pageNum);
	}
	
	@Override
	public void OnPageMove(int page) {
		EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
		TextView pageText = (TextView)findViewById(R.id.textView_menu_pageNum);
		pageText.setText(String.valueOf(ebookView.getCurrentPage())+" / "+String.valueOf(content.getMaxPageNum()));
		SeekBar bar = (SeekBar)findViewById(R.id.seekBar_pagemove);
		// Keeps the slider in line with the view using the same reversed mapping.
		bar.setProgress(content.getMaxPageNum() - ebookView.getCurrentPage());
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean retval = false;
    	View menu = findViewById(R.id.linearLayout_viewmenu);
		// A back key release while the menu is showing only closes the menu; every other event,
		// including the back press down, goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP && menu.isShown()) {
			//メニュー表示中インタイムならメニューは閉じる
			menu.setVisibility(View.INVISIBLE);
			retval = true;
		}
		else {
			retval = super.dispatchKeyEvent(event);
		}
		
		return retval;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	View view = findViewById(R.id.linearLayout_viewmenu);
    	// The menu key toggles the custom overlay; returning false stops the system options menu
    	// from opening.
    	if (view.isShown()) {
    		view.setVisibility(View.INVISIBLE);
    	}
    	else {
    		view.setVisibility(View.VISIBLE);
    	}
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adapter between the overlay controls and the EBookView; EBookView calls requestOpen,
     * requestClose and isShow through EbookMenuIF.
     */
    class PdfMenu implements View.OnClickListener, EbookMenuIF{

		public PdfMenu() {
			Button button = (Button)findViewById(R.id.button_menu_back);
			button.setOnClickListener(this);
			button = (Button)findViewById(R.id.button_menu_next);
			button.setOnClickListener(this);
			button = (Button)findViewById(R.id.button_menu_entrypage);
			button.setOnClickListener(this);
			button = (Button)findViewById(R.id.button_menu_bookmark);
			button.setOnClickListener(this);
			// The bookmark and setting buttons are hidden, and their click cases do nothing.
			button.setVisibility(View.INVISIBLE);
			button = (Button)findViewById(R.id.button_menu_setting);
			button.setOnClickListener(this);
			button.setVisibility(View.INVISIBLE);
			RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
					RadioButton radio = (RadioButton)findViewById(R.id.radio0);
					// radio0 selects direction 0; any other button selects 1.
					if(checkedId == radio.getId()) {
						ebookView.setOpenDirection(0);
					}
					else {
						ebookView.setOpenDirection(1);
					}
				}
			});
		}

		@Override
		public void onClick(View v) {
			EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
			switch (v.getId()) {
			case R.id.button_menu_back:
				ebookView.backPageWithAnimartion();
				break;
			case R.id.button_menu_next:
				ebookView.nextPageWithAnimartion();
				break;
			case R.id.button_menu_entrypage:
				// Dialogのインスタンスを作成
				content.close();
				Dialog dialog = new BookSelectDialog(EBookViewerActivity.this, content, ebookView.getCurrentPage());
				dialog.show();
				// Attached after show; it still fires when the dialog is dismissed later.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						content.start();
					}
				});
			case R.id.button_menu_bookmark:
				break;
			case R.id.button_menu_setting:
				break;
			}
		}

		@Override
		public void requestOpen() {
			EBookView ebookView = (EBookView)findViewById(R.id.ebookview);
			findViewById(R.id.linearLayout_viewmenu).setVisibility(View.VISIBLE);
			TextView pageText = (TextView)findViewById(R.id.textView_menu_pageNum);
			// Refreshes the page label and slider whenever the view asks for the menu.
			pageText.setText(String.valueOf(ebookView.getCurrentPage())+" / "+String.valueOf(content.getMaxPageNum()));
			SeekBar bar = (SeekBar)findViewById(R.id.seekBar_pagemove);
			bar.setProgress(content.getMaxPageNum() - ebookView.getCurrentPage());
		}

		@Override
		public void requestClose() {
			findViewById(R.id.linearLayout_viewmenu).setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean isShow() {
			View menu = findViewById(R.id.linearLayout_viewmenu);
			// isShown is true only if the panel and all its ancestors are visible.
			return menu.isShown();
		}

    }
    
}
