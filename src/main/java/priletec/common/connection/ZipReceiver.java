/*
 * Unpacks a zip archive entry by entry and passes each file entry to a nested DataReceiver,
 * gathering its non-null results into a list. Entries come either from the incoming stream through
 * ZipInputStream or, when setTargetFile was called, from that archive opened as a ZipFile. Every
 * entry path is checked by resolveEntry so it stays inside the extraction directory. In double
 * progress mode one bar counts entries and a second bar is handed to the nested receiver for
 * per-entry progress. A cancel stops the loop, passes down the chain, and deletes the root
 * directory only if this call created it.
 */
package priletec.common.connection;

import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import priletec.common.SBFileManager;
import priletec.common.SBProgressBar;
import priletec.common.SBProgressView;

public class ZipReceiver extends DataReceiver 
{
	public static final int PROGRESS_MODE_SINGLE = 0;

	public static final int PROGRESS_MODE_DOUBLE = 1;
	
	private DataReceiver receiver = null;

	/**
	 * Read in the entry loop; once set, remaining entries are skipped.
	 */
	private boolean cancelflag = false;

	private int progressMode = PROGRESS_MODE_DOUBLE;
	
	/**
	 * Extraction directory; when null in stream mode, the parent of the File passed into
	 * dataReceiveProc is used.
	 */
	private File rootDir = null;
	
	/**
	 * When set, entries are read from this archive file and the input stream is ignored.
	 */
	private File targetFile;

	public ZipReceiver( DataReceiver receiver )
	{
		this.receiver = receiver;
	}
	
	public ZipReceiver( DataReceiver receiver, File root )
	{
		this.receiver = receiver;
		this.rootDir = root;
	}

	public void setProgressMode( int mode )
	{
		progressMode = mode;
	}

	public void setRootFile( File root )
	{
		rootDir = root;
	}

	public void setTargetFile( File file )
	{
		targetFile = file;
	}

	
	@Override
	public Object dataReceiveProc(InputStream in, Object targetFile,
			LinearLayout progressLayout, long size) throws Exception {

		// Without a nested receiver no entry can be stored, so nothing is read and null is
		// returned.
		if( this.receiver == null )
		{
			return null;
		}			
		else
		{
			boolean removeDir = false;

			ArrayList<File> unzipDir = new ArrayList<File>();		

			ZipInputStream zin = new ZipInputStream(in);
			ArrayList<Object> retlist = new ArrayList<Object>();

			SBProgressView progressView = null;
			SBProgressBar progressbar = null;
			SBProgressBar progressbar2 = null;

			int progressId = -1;
			int progressId2 = -1;
			
			//먼저 프로그레스 view 얻기 시도
			if( progressLayout != null && progressLayout instanceof SBProgressView )
			{
				progressView = (SBProgressView)progressLayout;
				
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
				
				if( progressMode == PROGRESS_MODE_DOUBLE )
				{
					progressId2 = progressView.addProgressBar("");
					count = 0;
					while( progressId2 != -1 && progressbar2 == null && 100 > count )
					{
						progressbar2 = progressView.getProgressBar(progressId2);
						if( progressbar2 == null )
						{
							Thread.sleep(10);
							count ++;
						}
					}										
				}
			}
			
			//프로그레스 view가 없을 경우만 bar view를 이용함.
			else if( progressLayout != null && progressLayout instanceof SBProgressBar )
			{
				progressbar = (SBProgressBar)progressLayout;
			}
			
			if( progressbar != null )
			{
				progressbar.setMax( (int)(size/1024) );
			}
			
			if( rootDir != null && rootDir.exists() == false )
			{
				rootDir.mkdirs();
				// Records that this call created the directory, so a cancel can delete it without
				// touching a directory that already existed.
				removeDir = true;
			}

			
			if( this.targetFile == null )
			{
				int count = 0;		
				while( cancelflag == false )
				{
					ZipEntry e = zin.getNextEntry();
					if( e == null )
					{
						break;
					}
					
					int zipentrySize = (int)(e.getSize());
							
					File target = null;
					if( rootDir != null )
					{
						// Each entry name is checked before use; an entry reaching outside the
						// directory aborts the whole extraction with an IOException.
						target = resolveEntry( rootDir, e.getName() );
					}
					else
					{
						target = resolveEntry( ((File)targetFile).getParentFile(), e.getName() );
					}					
					
					
					if( e.isDirectory() )
					{
						//디렉토리 생성
						target.mkdirs();

						//루트 디렉토리 바로 아래에 생성된 directory를 기록
						if( rootDir != null && target.getParent().equals(rootDir.getPath()) )
						{
							unzipDir.add( target );
						}					
					}
					///////////////////////////////////////////////////////////////////////////////
					// file 생성
					else
					{						
						Object unzipfile = null;
							
						if( progressbar2 != null)
						{
							// The nested receiver reads zin directly; ZipInputStream reports end
							// of stream at the end of the current entry, so it consumes just this
							// entry. The per-entry bar is preferred, then the single bar, then the
							// view so the receiver can add its own bar.
							unzipfile = this.receiver.dataReceiveProc(zin, target, progressbar2, zipentrySize );
						}
						else if( progressbar != null )
						{
							unzipfile = this.receiver.dataReceiveProc(zin, target, progressbar, zipentrySize );								
						}
						else if( progressView != null )
						{
							unzipfile = this.receiver.dataReceiveProc( zin, target, progressView, zipentrySize );
						}
						else
						{
							unzipfile = this.receiver.dataReceiveProc( zin, target, progressLayout, zipentrySize );
						}		

						if( unzipfile != null )
						{
							retlist.add( unzipfile );
						}
					}
					
					count ++;
					
					if( progressbar != null && progressbar2 != null )
					{
						// The first bar tracks entry count only when a second bar shows per-entry
						// bytes.
						progressbar.setProgress(count);
					}
				}
			}
			else
			{
				ZipFile zipFile = new ZipFile( this.targetFile );
				try
				{
					Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
				
					int count = 0;

					if( progressbar != null )
					{
						// In this mode the first bar's maximum is the number of entries in the
						// archive.
						progressbar.setMax( zipFile.size() );
					}						
				
					while ( cancelflag == false && zipEnum.hasMoreElements())
					{
						ZipEntry ze = zipEnum.nextElement();					
						// rootDir may be null here, in which case entries are resolved against the
						// current working directory.
						File target = resolveEntry( this.rootDir, ze.getName() );
						if( ze.isDirectory() )
						{
							target.mkdirs();
						}											
						else
						{
							if(  target.getParentFile().exists() == false )
							{
								// Parent folders are created because an archive may list files
								// without listing their directory entries.
								target.getParentFile().mkdirs();
							}
						
							Object unzipfile = null;
							if( progressbar2 != null)
							{
								unzipfile = receiver.dataReceiveProc(zipFile.getInputStream(ze), target, 
										progressbar2, (int)ze.getSize() );
							}
							else if( progressbar != null )
							{
								unzipfile = this.receiver.dataReceiveProc(zipFile.getInputStream(ze), target, 
										progressbar, (int)ze.getSize() );
							}
							else if( progressView != null )
							{
								unzipfile = this.receiver.dataReceiveProc( zipFile.getInputStream(ze), target, 
										progressView, (int)ze.getSize() );
							}
							else
							{
								unzipfile = this.receiver.dataReceiveProc( zipFile.getInputStream(ze), target, 
										progressLayout, (int)ze.getSize() );
							}										

							if( unzipfile != null )
							{
								retlist.add( unzipfile );
							}
						}
					
						count ++;
					
						if( progressbar != null && progressbar2 != null )
						{
							progressbar.setProgress(count);
						}					
					}
				}
				finally
				{
					zipFile.close();
				}
			}

			///////////////////////////////////////////////////////////////////////////////
			// 프로그레스바 제거
			if( progressView != null )
			{
				// Both ids are removed; when only one bar was added, the second id stays -1.
				progressView.removeProgressBar(progressId);
				progressView.removeProgressBar(progressId2);
			}

			///////////////////////////////////////////////////////////////////////////////////////
			// cancel이면 새로 만든 루트 디렉토리 제거
			if( cancelflag == true )
			{
				if( removeDir == true )
				{
					// On cancel only a directory created by this call is deleted, partly extracted
					// files included.
					SBFileManager.deleteFile(rootDir);
				}
			}			
			
			// Contains the results of file entries only, in archive order; directory entries add
			// nothing.
			return retlist;
		}
	}
	
	@Override
	public void onCancel()
	{
		// Sets the flag first so the entry loop stops after the nested receiver returns, then
		// cancels that receiver's current transfer.
		cancelflag = true;
		
		this.receiver.onCancel();
	}

	/**
	 * Joins name to base and compares canonical paths, so ".." steps and symbolic links are
	 * resolved first. Example: base /data/a with name "../b/c" gives /data/b/c, which does not
	 * start with "/data/a/", so an IOException is thrown. An entry that resolves to base itself is
	 * allowed. A null base means the current working directory.
	 */
	private static File resolveEntry( File base, String name ) throws IOException
	{
		File target = new File( base, name );
		File dir = ( base != null ? base : new File("") ).getCanonicalFile();
		String dirPath = dir.getPath();
		// The separator is added so a sibling such as /data/ab does not pass as being inside
		// /data/a.
		String prefix = dirPath.endsWith( File.separator ) ? dirPath : dirPath + File.separator;
		String targetPath = target.getCanonicalPath();
		if( !targetPath.equals( dirPath ) && !targetPath.startsWith( prefix ) )
		{
			throw new IOException( "Zip entry outside target directory: " + name );
		}
		return target;
	}

}
