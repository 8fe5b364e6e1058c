/*
 * Holds the parameters of one HTTP file download: URL, destination file, user agent, MIME type,
 * expected length and resume offset. The contentDisposition argument is not stored. mRangeStart
 * starts at 0, and HttpDownloader treats any value of 0 or more as a ranged, appending download.
 */
package priletec.scds;

import java.io.File;

public class HttpDownloadRequest {
	public String mUrl;
	public File mDestFile;
	public String mUserAgent;
	public long mContentLength = -1;
	public String mMimetype;
	public long mRangeStart;
	
	public HttpDownloadRequest(String url, File destFile, String userAgent, String contentDisposition, String mimetype, long contentLength){
		mUrl = url;
		mDestFile = destFile;
		mUserAgent = userAgent;
		mMimetype = mimetype;
		mContentLength = contentLength;
	}
	
	public void setRangeStart(long start){
		mRangeStart = start;
	}
	
	public long getRangeStart(){
		return mRangeStart;
	}

	public static String sUrl;
	public static String sUserAgent;
	public static String sContentDisposition;
	public static String sMimetype;
	public static long sContentLength;
}
