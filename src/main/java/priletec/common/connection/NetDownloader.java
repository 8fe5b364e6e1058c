/*
 * Runs each download request on its own DownloadProgress thread: the subclass's requestSendProc
 * opens the stream, a DataReceiver turns it into a result, and the outcome is posted through a
 * Handler to the DownloadNotifyListener. In single mode, a request made while another is running
 * waits in downloadList. Each time a thread ends, the next waiting request is started from the
 * handler. runningProgress lists the started threads and is also the lock for changes to both
 * lists and to the shared dialogs. A dialog is dismissed only when no other running request and no
 * next waiting request uses the same kind.
 */
package priletec.common.connection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import priletec.common.SBProgressBar;
import priletec.common.SBProgressDialog;
import priletec.common.SBProgressView;

/*
 * NetDownloaderは内部にDownloadProgressクラスを持ち、
 * DownloadProgressは渡されたDataReceiverによって
 * データ受信時の処理を変える
 * 受信処理が指定されない場合はsidebook.common.connection.DefaultReceiverを使う
 */

public abstract class NetDownloader implements
DialogInterface.OnCancelListener, 
DialogInterface.OnClickListener
{
	/**
	 * These values index the dialog kinds; setShowDialog accepts only 0 up to DIALOG_MODES-1, so
	 * adding a kind means raising DIALOG_MODES.
	 */
	public final static int DIALOG_NONE = 0;	//通信中のダイアログの種類
	public final static int DIALOG_SHOW_BAR = 1;//棒状のバーを持つプログレスダイアログ
	public final static int DIALOG_SHOW_ICON = 2;//通常のAndroidスタイルのダイアログ
	public final static int DIALOG_MODES = 3;//存在するダイアログの種類
	
	public final static int PROCESS_SINGLE = 0;	//一度に通信できる数は一つ（二つ目以降の通信要求は待ち行列に入る）
	public final static int PROCESS_MULTI = 1;	//一度に複数の通信が可能
	
	/**
	 * Passed as the type argument of onAbortDownload; the default listener shows a different toast
	 * for each.
	 */
	public final static int DOWNLOAD_CANCEL = 0;
	public final static int DOWNLOAD_ERROR = 1;
	
	/**
	 * Each dialog is shared by all requests: it is built only while null and set back to null when
	 * dismissed or cancelled.
	 */
	SBProgressDialog sbProgressdialog = null;
	ProgressDialog progressdialog = null;
	
	private int dialogMode;	//表示するダイアログの種類
	private int processMode;	//通信可能な数
	
	private Handler mHandler;
	/**
	 * Requests are added here only in PROCESS_SINGLE mode while another is running, and leave one
	 * at a time after each thread ends.
	 */
	private Queue<DownloadProgress> downloadList;	//一度に一つしか処理できない場合、ここに待ちの通信要求が溜まる
	private ArrayList<DownloadProgress> runningProgress;
	protected Context context;
	protected String domain;
	protected int port;
	private boolean showCancelButton;
	/**
	 * Kept so the inner Runnables can hand the outer instance to the listener.
	 */
	private NetDownloader downloader = this;
	private DownloadNotifyListener listener;
	
    public NetDownloader(Context context, String domain, int port){
    	
    	this.context = context;
		
		dialogMode = DIALOG_NONE;
		// The Handler binds to the Looper of the constructing thread, and all listener callbacks
		// and starts of waiting requests run there.
		mHandler = new Handler();
		this.domain = domain;
		this.port = port;
		// The default listener only shows toasts on abort, so callers need
		// setDownloadNotifyListener to receive results.
		listener = new DefaultDownloadListener();
		downloadList = new LinkedList<DownloadProgress>();
		runningProgress = new ArrayList<DownloadProgress>();
		showCancelButton = true;

		processMode = PROCESS_SINGLE;
		
    }
    
    public void setShowDialog(int mode){
    	// Out-of-range values are ignored and the previous mode is kept; for example 3 or -1
    	// changes nothing.
    	if(0<=mode && mode<DIALOG_MODES) dialogMode = mode;
    }
    
    public void setShowDialogCancelButton(boolean flag){
    	
    	this.showCancelButton = flag;
    	
    }
    public void setProcessMode(int mode){
    	
    	// The mode changes only while no request is running; otherwise the call has no effect.
    	synchronized (runningProgress) {
    	
	    	if( runningProgress != null ){
	    		
	    		if ( runningProgress.isEmpty() )
	    			processMode = mode;
	    		
	    	}		
    	}
    	
    }
    
    public boolean isDownloading(){
    	
    	
    	// A finished thread leaves runningProgress only when its posted removal runs on the
    	// handler, so this stays true briefly after the work ends.
    	return !downloadList.isEmpty() || !runningProgress.isEmpty();
    	
    }
    
    /**
     * Matches by identity, so the caller must pass the same descriptor object given to setRequest.
     * Running matches get the cancel flag and report their own cancel when they end. Waiting
     * matches are removed and reported as DOWNLOAD_CANCEL with a null result.
     */
    public void cancelDownload(Object descriptor){
    	
    	synchronized (runningProgress) {
    	
	    	if( runningProgress != null ){
	    		for( DownloadProgress dp : runningProgress ){
	    			
	    			if( dp != null && dp.descriptor == descriptor ){
	    				Log.d("sblib", "dp is canceled");
	    				dp.cancelDownload();
	    			}
	    			
	    		}
	    	}
	    	
	    	if( downloadList != null ){
	    		for( Iterator<DownloadProgress> i = downloadList.iterator(); i.hasNext(); ){
	    			
	    			DownloadProgress dp = i.next();
	    			if( dp != null && dp.descriptor == descriptor ){
	    				i.remove();
	    				mHandler.post(new AbortPost(null, DOWNLOAD_CANCEL, dp.descriptor));
	    			}
	    			
	    		}    		
	    	}
    	}
    	
    }
    
	/**
	 * Cancels every running request, and each one still posts its own cancel unless it was closed.
	 * Waiting requests are dropped with no notification.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		synchronized (runningProgress) {

			if( runningProgress != null ){
				for( DownloadProgress dp : runningProgress ){

					if( dp != null ){
						dp.cancelDownload();
					}

				}
			}


			downloadList.clear();
			runningProgress.clear();
			// The cancelled dialog is gone, so the next request shows a new one.
			progressdialog = null;
			sbProgressdialog = null;
		}

	}

	/**
	 * The dialogs' cancel button is wired here, so pressing it acts exactly like cancelling the
	 * dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		onCancel(dialog);

	}

    class DefaultDownloadListener implements DownloadNotifyListener{

		@Override
		public void onEndDownload(NetDownloader downloader,
				Object descriptor, Object res) {
			
		}

		@Override
		public void onAbortDownload(NetDownloader downloader,
				Object descriptor, Object res, int type) {
			if( type == DOWNLOAD_CANCEL ) Toast.makeText(context, "キャンセルされました", Toast.LENGTH_SHORT).show();
			else if( type == DOWNLOAD_ERROR )Toast.makeText(context, "エラー。空き容量をご確認ください。", Toast.LENGTH_SHORT).show();
			
		}
    	
    }

	public void setDownloadNotifyListener(DownloadNotifyListener listener){
		this.listener = listener;
	}

	/**
	 * Unlike onCancel, this only sets the close flag. Running threads finish their work but post
	 * no end or abort result and leave any dialog shown, and the receiver is not told.
	 */
	public void closeDownload(){

		synchronized (runningProgress) {

			if( runningProgress != null ){
				for( DownloadProgress dp : runningProgress ){

					if( dp != null ){
						dp.closeDownload();
					}

				}
			}


			downloadList.clear();
			runningProgress.clear();
		}
	}
    
   /**
    * Called with runningProgress locked. A dialog is built only if none of that kind exists, so
    * later requests reuse it; only the request that built the dialog becomes its show listener.
    */
   private void runDownloadProgress(DownloadProgress arg){
  
    	int mode = arg.getDialogMode();
    	
		// The request's own mode decides whether a dialog appears at all, but the kind is taken
		// from the downloader's current dialogMode.
		if( mode != DIALOG_NONE){
        	if( dialogMode == DIALOG_SHOW_BAR ){
        		if( sbProgressdialog == null){
        			sbProgressdialog = new SBProgressDialog(context);
		    		// This is the positive button that onShow shows or hides according to
		    		// showCancelButton.
		    		sbProgressdialog.setButton("cancel", this);
        			sbProgressdialog.setMessage("downloading...");
        			sbProgressdialog.setCancelable(true);
        			sbProgressdialog.setOnCancelListener(this);
        			sbProgressdialog.setOnShowListener(arg);
        			sbProgressdialog.show();
        		}	
        	}else if( dialogMode == DIALOG_SHOW_ICON ){
        		if( progressdialog == null){
        			progressdialog = new ProgressDialog(context);
        			progressdialog.setButton("cancel", this);
        			progressdialog.setMessage("downloading...");
        			progressdialog.setCancelable(true);
		    		progressdialog.setOnCancelListener(this);
		    		progressdialog.setOnShowListener(arg);
		    		progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        			progressdialog.show();
        		}
        	}
        }
        
		arg.start();
    	
		 runningProgress.add(arg);
    	
    }
    
    /**
     * The public overloads all lead to the private one; a null component makes the request use the
     * downloader's dialog mode instead of an inline progress bar.
     */
    public void setRequest(Object msg, Object descriptor, DataReceiver receiver){
    	
    	setRequest( msg, descriptor, receiver, (LinearLayout)null );
    	
    }
    
    public void setRequest(Object msg, Object descriptor, DataReceiver receiver, SBProgressView progressView){
    	
    	setRequest( msg, descriptor, receiver, (LinearLayout)progressView );
    	
    }
    
    public void setRequest(Object msg, Object descriptor, DataReceiver receiver, SBProgressBar progressBar){
    	
    	setRequest( msg, descriptor, receiver, (LinearLayout)progressBar );
    	
    }
    
    private void setRequest(Object msg, Object descriptor, DataReceiver receiver, LinearLayout progressComponent){
    	
    	DownloadProgress tmp = null;
    	DataReceiver tmpreceiver;
    	
    	// A null receiver falls back to DefaultReceiver.
    	if( receiver == null ) tmpreceiver = new DefaultReceiver();
    	else tmpreceiver = receiver;
    	
    	// A request with a component is given DIALOG_NONE, so inline-progress requests never open
    	// a dialog.
    	if( progressComponent == null) tmp = new DownloadProgress(msg, descriptor, tmpreceiver, dialogMode);
    	else tmp = new DownloadProgress(msg, descriptor, tmpreceiver, progressComponent);
    	
      		
		// Example: three calls in a row in single mode start the first and queue the other two,
		// which then run in order as each previous one ends.
		if ( processMode == PROCESS_SINGLE && !runningProgress.isEmpty() ) {
			downloadList.offer(tmp);
		} else {
			synchronized (runningProgress) {
				runDownloadProgress(tmp);
			}
		}
			    
    }
    
    /**
     * Looks first among running requests, then among waiting ones, matching by identity, and
     * returns the msg given to setRequest, or null if nothing matches.
     */
    public Object getRequest(Object descriptor) {

    	synchronized (runningProgress) {
    	
	    	if( runningProgress != null ){
	    		for( DownloadProgress dp : runningProgress ){
	    			
	    			if( dp != null && dp.descriptor == descriptor ){
	    				return dp.getRequest();
	    			}
	    			
	    		}
	    	}
	    	
	    	if( downloadList != null ){
	    		for( DownloadProgress dp : downloadList ){
	    			
	    			if( dp != null && dp.descriptor == descriptor ){
	    				return dp.getRequest();
	    			}
	    			
	    		}    		
	    	}
    	}

	    return null;
    }

    /**
     * Runs on the download thread and returns the stream the receiver reads; any Exception it
     * throws is reported as DOWNLOAD_ERROR.
     */
    protected abstract InputStream requestSendProc(String domain, int port, Object msg) throws Exception;
    /**
     * Called on the download thread after every request, including failed ones, before the dialog
     * is cleaned up.
     */
    protected abstract void downloadEndProc();
    
    
    class DownloadProgress extends Thread implements DialogInterface.OnShowListener {
    	
    	Object request;
    	Object descriptor;
    	/**
    	 * cancelflag is checked before sending, before receiving and when the result is chosen;
    	 * closeflag suppresses the notifications and the dialog dismissal.
    	 */
    	boolean cancelflag;
    	boolean closeflag;
    	DataReceiver receiver;
    	SBProgressView progressView = null;
    	SBProgressBar progressBar = null;
    	int dmode;
    	/**
    	 * Stays -1 unless this thread added its own bar to progressView, in which case it holds
    	 * the id to remove at the end.
    	 */
    	int progressCreateId;
    	
    	public DownloadProgress(Object messageTag, Object descriptor, DataReceiver receiver, int dialogMode){
    		
    		request = messageTag;
    		this.descriptor = descriptor;
    		cancelflag = false;
    		closeflag = false;
    		this.receiver = receiver;
    		this.progressView = null;
    		this.dmode = dialogMode;
    		progressCreateId = -1;
    		
    	}
    	
    	public DownloadProgress(Object messageTag, Object descriptor, DataReceiver receiver, LinearLayout progressComponent){
    		
    		request = messageTag;
    		this.descriptor = descriptor;
    		cancelflag = false;
    		closeflag = false;
    		this.receiver = receiver;
    		if( progressComponent != null && progressComponent instanceof SBProgressView)
    			this.progressView = (SBProgressView)progressComponent;
    		else if( progressComponent != null && progressComponent instanceof SBProgressBar)
    			this.progressBar = (SBProgressBar)progressComponent;
    		this.dmode = DIALOG_NONE;
    		progressCreateId = -1;
    		
    	}
    	
    	int getDialogMode(){
    		
    		return dmode;
    		
    	}
    	
    	public Object getRequest(){
    		
    		return request;
    		
    	}
    	
    	public void cancelDownload(){
    		
    		cancelflag = true;
    		// The receiver is told directly because once dataReceiveProc is running, the flag is
    		// not checked again until it returns.
    		receiver.onCancel();
    		
    	}
    	
    	public void closeDownload(){
    		
    		closeflag = true;
    		
    	}

    	/**
    	 * Sets the positive button visible or invisible according to showCancelButton, checking
    	 * the icon dialog before the bar dialog.
    	 */
    	@Override
    	public void onShow(DialogInterface dialog) {
    		
    		if( progressdialog != null){
    			
    			Button tmpbtn = progressdialog.getButton(DialogInterface.BUTTON_POSITIVE);

    			if( tmpbtn != null && showCancelButton) tmpbtn.setVisibility(View.VISIBLE);
    			else if( tmpbtn != null ) tmpbtn.setVisibility(View.INVISIBLE);

    		}else if( sbProgressdialog != null ){
    			
    			Button tmpbtn = sbProgressdialog.getButton(DialogInterface.BUTTON_POSITIVE);

    			if( tmpbtn != null && showCancelButton) tmpbtn.setVisibility(View.VISIBLE);
    			else if( tmpbtn != null ) tmpbtn.setVisibility(View.INVISIBLE);
    			
    		}
    					
    	}
    	
   		@Override
    	public void run(){

    		Object rcv = null;
    		
    		try{
	    		InputStream stream = null;
				try{
		    		
					// If the view has no bars, this thread adds one and owns it. Otherwise it
					// borrows bar 0, which it never removes.
					if( progressView != null ){
						if( progressView.getProgressNum() == 0){
							progressCreateId = progressView.addProgressBar("");
							progressBar = progressView.getProgressBar(progressCreateId, 100);
						}else{
							progressBar = progressView.getProgressBar(0, 100);
						}
					}
					
		    		//通信中、キャンセルされたらThreadも終了させる
					if( !cancelflag ){
						// If the request is already cancelled, stream stays null and the receive
						// step is skipped too.
						stream = requestSendProc(domain, port, request);
					}
					
		    		// The bar dialog's view takes priority over an inline bar. The icon dialog
		    		// shows no progress, so in that mode the receiver gets null.
		    		if( !cancelflag){
		    			
		    			//ダイアログに表示されている進捗状態を渡すために、ここでデータ受信中のダイアログを拾う
		    			//NetDownloaderで使うダイアログはコンテキスト的に一つしかないし、プログレスも（ここから呼ぶデータ受信処理が
		    			//専用のものならば）一つしかない。
		    			if( sbProgressdialog != null ){
		    				//ダイアログの表示メッセージをdataReceiverProcで操作できるようにSBProgressViewのインスタンスを渡す
		    				rcv = receiver.dataReceiveProc(stream, null, sbProgressdialog.getProgressView(), 0);
		    			}else if( progressBar != null ){
		    				rcv = receiver.dataReceiveProc(stream, null, progressBar, 0);
		    			}else{
		    				rcv = receiver.dataReceiveProc(stream, null, null, 0);
		    			}
		    		}
		    		
		    		Log.d("downloader", "progress finish 1");
		    		
					// A closed request posts nothing. A cancelled one posts DOWNLOAD_CANCEL with
					// whatever rcv holds, which may be null. Otherwise EndPost carries rcv.
					if( !closeflag ){
						if( cancelflag  ) mHandler.post(new AbortPost(rcv, DOWNLOAD_CANCEL, descriptor));
						else mHandler.post(new EndPost(rcv, descriptor));
					}
		    		
				}catch(Exception e){

					//closeDownload()で閉じられていなければエラーを通知する
					if( !closeflag ) mHandler.post(new AbortPost(null, DOWNLOAD_ERROR, descriptor));
					e.printStackTrace();
				}
				
			}catch( Throwable tt ){
				
				// Errors and other non-Exception throwables get the same ending as the normal path
				// before being rethrown, so the queue still moves on.
				downloadEndProc();
				if( !closeflag && progressdialog != null && progressdialog.isShowing() ){
					
					synchronized (runningProgress) {

						boolean showflag = true;

						for(Iterator<DownloadProgress> i = runningProgress.iterator(); i.hasNext();){

							DownloadProgress tmp = i.next();
							if( this != tmp && tmp.getDialogMode() == DIALOG_SHOW_ICON) showflag = false;

						}
						
						// Example: with two bar requests running, the first to end sees the other
						// one and leaves the dialog up for it.
						if( !downloadList.isEmpty() && downloadList.peek().getDialogMode() == DIALOG_SHOW_ICON) showflag = false;
						
						if( showflag ){
							
							progressdialog.dismiss();
							progressdialog = null;
							
						}
					}

				}
				if( !closeflag && sbProgressdialog != null && sbProgressdialog.isShowing() ){
					synchronized (runningProgress) {
						boolean showflag = true;

						for(Iterator<DownloadProgress> i = runningProgress.iterator(); i.hasNext();){

							DownloadProgress tmp = i.next();
							if( this != tmp && tmp.getDialogMode() == DIALOG_SHOW_BAR) showflag = false;

						}
						
						if( !downloadList.isEmpty() && downloadList.peek().getDialogMode() == DIALOG_SHOW_BAR) showflag = false;
						
						if( showflag ){							
							sbProgressdialog.dismiss();
							sbProgressdialog = null;
						}
					}
					
				}
				
				//複数の通信が同時に実行される場合、プログレスが重ならないようにIDによるプログレスの開放を設ける。
				//このIDはプログレスを生成したスレッドがだすので、各スレッドが重複して削除しても問題ない
				if( progressView != null && progressCreateId != -1 ){
					
					progressView.removeProgressBar(progressCreateId);
					
				}
				
				// Removal and the start of the next waiting request run on the handler thread, so
				// any dialog for the next request is built there.
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						
						synchronized (runningProgress) {
							
							runningProgress.remove(DownloadProgress.this);
							if( !downloadList.isEmpty() ) 
								runDownloadProgress(downloadList.poll());
							
						}

					}
				});
				throw tt;
			}
	    	
			downloadEndProc();
			// The normal ending: the icon dialog is dismissed only if no other running request,
			// and not the head of the queue, uses the icon kind.
			if( !closeflag && progressdialog != null && progressdialog.isShowing() ){

				synchronized (runningProgress) {

					boolean showflag = true;

					for(Iterator<DownloadProgress> i = runningProgress.iterator(); i.hasNext();){

						DownloadProgress tmp = i.next();
						if( this != tmp && tmp.getDialogMode() == DIALOG_SHOW_ICON) showflag = false;

					}
					
					if( !downloadList.isEmpty() && downloadList.peek().getDialogMode() == DIALOG_SHOW_ICON) showflag = false;
					
					if( showflag ){
						
						progressdialog.dismiss();
						progressdialog = null;
						
					}
				}

			}

			if( !closeflag && sbProgressdialog != null && sbProgressdialog.isShowing() ){

				synchronized (runningProgress) {
					
					boolean showflag = true;

					for(Iterator<DownloadProgress> i = runningProgress.iterator(); i.hasNext();){

						DownloadProgress tmp = i.next();
						if( this != tmp && tmp.getDialogMode() == DIALOG_SHOW_BAR) showflag = false;

					}
					
					if( !downloadList.isEmpty() && downloadList.peek().getDialogMode() == DIALOG_SHOW_BAR) showflag = false;
					
					if( showflag ){
						
						sbProgressdialog.dismiss();
						sbProgressdialog = null;
						
					}
				}

			}
			
			if( progressView != null && progressCreateId != -1 ){

				progressView.removeProgressBar(progressCreateId);

			}

			// Because removal is posted rather than done here, a waiting request starts only once
			// the handler runs this.
			mHandler.post(new Runnable(){
				@Override
				public void run() {

					synchronized (runningProgress) {

						runningProgress.remove(DownloadProgress.this);
						if( !downloadList.isEmpty() ) 
							runDownloadProgress(downloadList.poll());

					}

				}
			});
			
    	}
    	
    }
    
    /**
     * Delivers a result on the handler thread rather than the download thread; a null listener
     * silently drops it.
     */
    class EndPost implements Runnable{
    	
    	Object res;
    	Object descriptor;
    	
    	EndPost(Object res, Object descriptor){
    		
    		this.res = res;
    		this.descriptor = descriptor;
    		
    	}
    	
    	public void run(){
    		if (listener != null ) listener.onEndDownload(downloader, descriptor, res);
    	}
    	
    }
    
    /**
     * res is null for cancelled waiting requests and for errors, and holds the partial rcv for
     * cancelled running ones.
     */
    class AbortPost implements Runnable{
    	
    	Object res;
    	Object descriptor;
    	int reason;
    	
    	AbortPost(Object res, int reason, Object descriptor){
    		
    		this.reason = reason;
    		this.descriptor = descriptor;
    		this.res = res;
    		
    	}
    	
    	public void run(){
    		if ( listener != null) listener.onAbortDownload(downloader, descriptor, res, reason);
    	}
    	
    }
    
}
