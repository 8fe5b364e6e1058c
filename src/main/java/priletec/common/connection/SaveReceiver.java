/*
 * Writes an incoming stream to a local file, optionally AES-encrypting all of it or only a leading
 * block-aligned prefix, and can then hand the saved file to another DataReceiver. dataReceiveProc
 * picks the destination, streams chunks into a ".part" file and reports progress in kilobytes. It
 * renames the ".part" file only when the transfer finishes uncancelled, and then either returns
 * the file or reopens it for the chained receiver. onCancel may be called from another thread
 * while dataReceiveProc is looping; it stops the loop at the next chunk and is passed down the
 * chain.
 */
package priletec.common.connection;

import android.util.Log;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Key;

import javax.crypto.Cipher;

import priletec.common.SBProgressBar;
import priletec.common.SBProgressView;

/**
 * 받은 데이터를 로컬 스토리지에 쓰는 클래스
 * 암호화를 적용하여 저장할 수 있다.
 * 저장 후 다른 DataReceiver로 후처리를 넘길 수 있다.
 * 진행 상황을 Progress로 표시한다.
 */
public class SaveReceiver extends DataReceiver 
{
	/**
	 * 다이얼로그 모드-싱글
	 */
	public static final int DIALOG_MODE_SINGLE = 0;

	/**
	 * 다이얼로그 모드-더블
	 */
	public static final int DIALOG_MODE_DOUBLE = 1;

    /**
     * When set, this fixed destination wins over the target passed into dataReceiveProc.
     */
    private File rootFile = null;

    /**
     * Relative child path that is joined under the target handed to dataReceiveProc.
     */
    private String path = null;

    /**
     * Optional next stage that receives the saved file once writing ends.
     */
    private DataReceiver receiver = null;
    
    /**
     * Null means no encryption is applied.
     */
    private Key cipherKey;

    private boolean append = true;
    /**
     * Checked once per chunk, so a cancel takes effect only after the current chunk has been
     * written.
     */
    private boolean cancelflag = false;
    
    /**
     * Number of leading bytes to encrypt, always a multiple of 16; -1 means the whole stream.
     */
    private int cipherLength = -1;
    
    public SaveReceiver(File file)
    {
        rootFile = file;
    }    
    
    public SaveReceiver(String pathname)
    {
        path = pathname;
    }

	public SaveReceiver(DataReceiver dataReceiver, File file)
	{
		receiver = dataReceiver;
		rootFile = file;
	}
	
	public SaveReceiver(DataReceiver dataReceiver, String pathname)
	{
		receiver = dataReceiver;
		path = pathname;
	}

	/**
	 * 암호화에 사용되는 키 설정. 지정하지 않으면 암호화를 적용하지 않음
	 * @param key 암호화에 사용되는 대칭키
	 */
	public void setCipherKey(Key key)
	{
		cipherKey = key;
	}
	
	/**
	 * 암호화에 사용되는 키 설정. 지정하지 않으면 암호화를 적용하지 않음
	 * @param key 암호화에 사용되는 대칭키
	 * @param cipherBytes 앞에서부터 암호화할 바이트 수 (16바이트 블록 단위로 내림)
	 */
	public void setCipherKey(Key key, int cipherBytes)
	{
		cipherKey = key;
		// AES/ECB/NoPadding accepts only whole 16-byte blocks, so the count is rounded down, e.g.
		// 100 becomes 96 and 15 becomes 0.
		cipherLength = (cipherBytes == -1) ? -1 : cipherBytes - cipherBytes % 16;
	}

	/**
	 * 기존 데이터에 추가할지 여부를 설정한다.
	 * false인 경우, 기존 데이터 삭제 후 저장된다.
	 * 추가 모드이면서 기존 파일이 없는 경우, 새로 생성한다.
	 * @param newAppend 추가성 여부
	 */
    public void setAppend(boolean newAppend)
    {
    	if (newAppend)
    	{
    		Log.d("sblib", "SaveReceiver setAppend append is true" );
    	}
    	else
    	{
    		Log.d("sblib", "SaveReceiver setAppend append is false" );
    	}
    	
    	append = newAppend;
    }
	
	@Override
	public Object dataReceiveProc(InputStream in, Object targetFile, LinearLayout progressLayout, long size) throws Exception 
	{
		File file = null;
		// The destination is resolved in order: fixed rootFile, then a String target used as a
		// path, then the target cast to File; path, if set, is joined beneath the chosen target.
		if( rootFile != null )
		{
			file = rootFile;
		}
		else if( targetFile != null && targetFile instanceof String )
		{
			File parentFile = new File( (String)targetFile );
			if( path != null )
			{
				file = new File( parentFile, path ); 
			}
			else
			{
				file = parentFile;
			}
		}
		else
		{
			if( path != null )
			{
				file = new File( (File)targetFile, path );
			}
			else
			{
				file = (File)targetFile;
			}			
		}
		if( file.getParentFile().exists() == false )
		{
			file.getParentFile().mkdirs();
		}
		///////////////////////////////////////////////////////////////////////////////////////
		// 프로그레스바 생성
		SBProgressView progressView = null;
		SBProgressBar progressbar = null;
		int progressId = -1;

		//먼저 프로그레스 view 얻기 시도
		if( progressLayout != null && progressLayout instanceof SBProgressView )
		{
			progressView = (SBProgressView)progressLayout;
			// The bar may appear in the view only after a short delay, so it is polled every 10 ms
			// up to 100 times; if it never appears, progress is simply not shown.
			progressId = progressView.addProgressBar("");
			
			int count = 0;
			while( progressId != -1 && progressbar == null && 100 > count )
			{
				progressbar = progressView.getProgressBar(progressId);
				if( progressbar == null )
				{
					Thread.sleep(10);
					count ++;
				}
			}
		}
		
		//프로그레스 view가 없을 경우만 bar view를 이용함.
		else if( progressLayout != null && progressLayout instanceof SBProgressBar )
		{
			progressbar = (SBProgressBar)progressLayout;
		}
		
		File partFile = null;
		BufferedOutputStream fileOut = null;
		try 
		{	
			partFile = new File( file.getPath() +".part" );
			fileOut = new BufferedOutputStream( new FileOutputStream( partFile, append ));
			
			long currentSize = 0;
			if( append == true )
			{		
				// In append mode an earlier partial download is resumed, so counting starts from
				// the bytes already in the .part file.
				currentSize = partFile.length();
			}
			
			Log.d("sblib", "currenSize = " + Long.toString(partFile.length()));
			
			BufferedInputStream bufin = new BufferedInputStream( in );
			byte[] buffer = new byte[10240];

			Cipher cipher = null;
			if( cipherKey != null )
			{
				cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
			}
			
			while( cancelflag == false )
			{
				int readsize = bufin.read(buffer);

				if( readsize == -1 )
				{
					break;
				}
				else
				{					
					byte[] cipherBytes = null;
					int cipherSize = 0;
					// Encrypts only while still inside the prefix. Example with cipherLength 96,
					// currentSize 0 and a 10240-byte chunk: the first branch sets cipherSize to
					// 96, encrypts those bytes with doFinal, and writes the other 10144 bytes as
					// plain data. Later chunks start past 96 and are written unencrypted.
					if( cipher != null && (cipherLength == -1 || currentSize <= cipherLength) )
					{
						if( cipherLength != -1 && (readsize + currentSize) > cipherLength )
						{
							cipherSize = cipherLength - (int)currentSize; 
							cipherBytes = cipher.doFinal(buffer, 0, cipherSize );							
						}	
						else if( (readsize + currentSize) == cipherLength )
						{
							cipherSize = readsize;							
							cipherBytes = cipher.doFinal( buffer, 0, readsize );
						}
						else
						{
							cipherSize = readsize;
							cipherBytes = cipher.update(buffer, 0, readsize);
						}							
					}
					
					if( cipherSize > 0 )
					{
						fileOut.write( cipherBytes, 0, cipherBytes.length );
					}						
					
					if( cipherSize < readsize )
					{
						// Writes whatever part of the chunk lies past the encrypted prefix, or the
						// whole chunk when nothing was encrypted.
						fileOut.write( buffer, cipherSize, readsize - cipherSize);
					}
					
					currentSize += readsize;
					
					///////////////////////////////////////////////////////////////////////////////
					// UI 반영
					if( progressbar != null )
					{
						// Both values are in kilobytes so they fit in an int for large sizes.
						progressbar.setMax( (int)(size/1024) );
						progressbar.setProgress( (int)(currentSize/1024) );
					}
					
					// Each chunk is followed by a fixed 200 ms pause, so throughput is capped at
					// about 10240 bytes per 200 ms.
					Thread.sleep(200);
				}
			} 
			
			if( cancelflag == false )
			{
				partFile.renameTo(file);
			}
		} 
		finally
		{
			if( fileOut != null )
			{
				fileOut.close();
			}
			///////////////////////////////////////////////////////////////////////////////////////
			// 프로그레스바 제거
			if( progressView != null )
			{
				// The bar added to the progress view is removed even when the transfer throws.
				progressView.removeProgressBar(progressId);
			}
		}
		
		if( receiver != null )
		{
			FileInputStream inFile = null;
			
			//파일읽기
			try
			{
				// After a cancel the unrenamed .part file is what holds the data, so that file is
				// passed on instead.
				File received = (cancelflag == false) ? file : partFile;
				int receiveSize = (int)received.length();
				inFile = new FileInputStream(received);			
				return receiver.dataReceiveProc(inFile, file, progressLayout, receiveSize);
			}
			finally
			{
				if( inFile != null )
				{
					inFile.close();
				}
			}
		}
		else
		{
			// Without a chained receiver the result is the written File, the .part file if
			// cancelled.
			return (cancelflag == false ) ? file : partFile;
		}
	}

	@Override
	public void onCancel()
	{
		cancelflag = true;
		if( this.receiver != null )
		{
			this.receiver.onCancel();
		}
	}
}
