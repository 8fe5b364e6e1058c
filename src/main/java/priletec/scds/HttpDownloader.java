/*
 * Downloads one file over plain HTTP GET into the destination file of an HttpDownloadRequest. Each
 * setRequest overload wraps a SaveReceiver for that file in a MaxSizeAddedReceiver and passes it
 * to the base class. A range start of 0 or more puts that receiver in append mode. The overridden
 * requestSendProc waits mStartDelay, sends the GET with an optional Range header, and returns the
 * body stream for the receiver to consume.
 */
package priletec.scds;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import priletec.common.SBProgressBar;
import priletec.common.connection.DataReceiver;
import priletec.common.connection.NetDownloader;
import priletec.common.connection.SaveReceiver;

public class HttpDownloader extends NetDownloader {
	/**
	 * Delay in milliseconds before each request, because Thread.sleep takes milliseconds. 0 means
	 * no wait.
	 */
	int mStartDelay = 0;
	
	public HttpDownloader(Context context) {
		// requestSendProc ignores its server and port arguments and takes the host from each
		// request's URL.
		super(context, "", 80);
	}

	public void setStartDelay(int delay) {
		mStartDelay = delay;
	}
	
	/**
	 * Forwards to a SaveReceiver but replaces the base class's maxsize with the size fixed when it
	 * was built. The no-argument constructor leaves mReceiver null, so initReceiver must run
	 * before use. The one-argument constructor leaves mSize at 0.
	 */
	class MaxSizeAddedReceiver extends DataReceiver{
		SaveReceiver mReceiver;
		long mSize;
		
		public MaxSizeAddedReceiver(){
			
		}
		public MaxSizeAddedReceiver(SaveReceiver receiver, long size){
			mReceiver = receiver;
			mSize = size;
		}
		public MaxSizeAddedReceiver(SaveReceiver receiver){
			mReceiver = receiver;
		}
		public void initReceiver(SaveReceiver receiver, long size) {
			mReceiver = receiver;
			mSize = size;
		}

		@Override
		public Object dataReceiveProc(InputStream stream, Object objoption, LinearLayout ui, long maxsize) throws Exception {
			return mReceiver.dataReceiveProc(stream, objoption, ui, mSize);
		}

		@Override
		public void onCancel() {
			mReceiver.onCancel();
		}

	}
	
	/**
	 * Synchronized, so one instance runs one request at a time. The sleep sits outside the try, so
	 * an interrupt propagates. Client, URI and I/O exceptions are printed and produce a null
	 * return.
	 */
	protected synchronized InputStream requestSendProc(String server, int port, Object request) throws Exception {
		HttpDownloadRequest downloadrequest = (HttpDownloadRequest)request;
		
		InputStream content = null;
		
		Thread.sleep(mStartDelay);
		
	    try {
	        URI uri = new URI(downloadrequest.mUrl);
	        
	        HttpClient client = new DefaultHttpClient();
	        HttpGet method = new HttpGet(uri);

            if(downloadrequest.getRangeStart() >= 0){
    	        Log.d("sblib", "HttpDownloader requestSendProc rangestart = " + Long.toString(downloadrequest.getRangeStart()));
            	// For example, a range start of 1000 with length 5000 sends "bytes=1000-5000".
            	method.addHeader("Range", "bytes="+Long.toString(downloadrequest.getRangeStart())+"-"+Long.toString(downloadrequest.mContentLength));
            }
	        HttpResponse response= client.execute(method);
	        
	        // the size is unknown: take it from the first response and ask again with the full range
	        if(downloadrequest.mContentLength < 0) {
	        	downloadrequest.mContentLength = response.getEntity().getContentLength();
	        	// The first Range header was built while the length was still unknown, so the
	        	// request is repeated with the learned length. For example, start 0 and length
	        	// 2048 gives "bytes=0-2048".
	        	if(downloadrequest.getRangeStart() >= 0){
	        		// Only the first response's headers were wanted; its connection is given back.
	        		method.abort();
	        		method = new HttpGet(uri);
	        		method.addHeader("Range", "bytes="+Long.toString(downloadrequest.getRangeStart())+"-"+Long.toString(downloadrequest.mContentLength));
                    response= client.execute(method);
	        	}
	        }
	        
	        // Only a 2xx answer is the file; an error page is reported as a failed download.
	        int status = response.getStatusLine().getStatusCode();
	        if(status < 200 || status >= 300) {
	        	// Releases the connection before the failure is thrown.
	        	method.abort();
	        	throw new Exception("HTTP status " + status);
	        }
	        // The stream stays tied to the open connection until the receiver reads or closes it.
	        content = response.getEntity().getContent();
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (URISyntaxException e) {
	        e.printStackTrace();
		} 
	    
        return content;
	}
	
	
    /**
     * Nothing to release when a download ends.
     */
    protected synchronized void downloadEndProc() {
    }

    /**
     * The caller's receiver is ignored and replaced by the file-saving one. Appending lets a
     * resumed download continue the existing file instead of overwriting it. request must be an
     * HttpDownloadRequest, or the cast throws.
     */
    public void setRequest(Object request, Object desc, DataReceiver receiver, SBProgressBar progressBar) {
    	SaveReceiver recv = new SaveReceiver(((HttpDownloadRequest)request).mDestFile);
        if(((HttpDownloadRequest)request).getRangeStart() >= 0){
        	recv.setAppend(true);
        }else{
        	recv.setAppend(false);
        }
		super.setRequest(request, desc, new MaxSizeAddedReceiver(recv, ((HttpDownloadRequest)request).mContentLength), progressBar);
    }
    /**
     * Same receiver setup as the overload above, without a progress bar.
     */
    public void setRequest(Object request, Object desc, DataReceiver receiver) {
    	SaveReceiver recv = new SaveReceiver(((HttpDownloadRequest)request).mDestFile);
        if(((HttpDownloadRequest)request).getRangeStart() >= 0){
        	recv.setAppend(true);
        }else{
        	recv.setAppend(false);
        }
		super.setRequest(request, desc, new MaxSizeAddedReceiver(recv, ((HttpDownloadRequest)request).mContentLength));
    }
    /**
     * Same receiver setup, for callers that pass no receiver.
     */
    public void setRequest(Object request, Object desc, SBProgressBar progressBar) {
    	SaveReceiver recv = new SaveReceiver(((HttpDownloadRequest)request).mDestFile);
        if(((HttpDownloadRequest)request).getRangeStart() >= 0){
        	recv.setAppend(true);
        }else{
        	recv.setAppend(false);
        }
		super.setRequest(request, desc, new MaxSizeAddedReceiver(recv, ((HttpDownloadRequest)request).mContentLength), progressBar);
    }
}
