/*
 * Holds one content item's properties and saves or restores them as a SonApp XML document, plus
 * one PNG for each Bitmap value, either in a plain folder or in a single ZIP that may be
 * encrypted. Text values live in params. Loading fills fileParams with where the images are rather
 * than the images themselves, and getParam decodes them into Bitmaps on every call. Any xml entry
 * is parsed through the three setData overloads, which pass one pull parser down to read the child
 * elements into params.
 */
package priletec.scds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import priletec.common.SBListItem;
import priletec.common.SBZipContent;

public class ScdsContentInfo implements SBListItem, Serializable {
	/**
	 * Values set by setParam or parsed from XML; only String entries are written back as XML and
	 * only Bitmap entries as PNG files.
	 */
	private Map<String, Object> params = new Hashtable<String, Object>();
	/**
	 * Image locations found by loadInfo, keyed by file name without extension: a path String for a
	 * folder, an SBZipContent for a ZIP.
	 */
	private Map<String, Object> fileParams = new Hashtable<String, Object>();
	
	public boolean saveInfoDir(File infoDir, String xmlFileName){
		boolean result = true;
		if(!infoDir.exists()){
			infoDir.mkdirs();
		}
		
		File xmlfile = new File(infoDir, xmlFileName);
		FileOutputStream out = null;
		try {
			// The XML is written and closed before any image; if it throws, no image is written
			// and the result is false.
			outputXml(xmlfile);
			
			for (Iterator<Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext(); ) {
				Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object o = entry.getValue();
				if(o instanceof Bitmap){
					Bitmap bmp = (Bitmap) o;
					File imgfile = new File(infoDir, key+".png");
					out = new FileOutputStream(imgfile);
					// PNG is lossless, so the quality of 100 does not change the output.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					// Clearing out keeps the finally block from closing an already closed image
					// stream a second time.
					out = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally{
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		return result;
	}
	
	public boolean saveInfoZip(File infoFile, String xmlFileName, Cipher cipher){
		boolean result = true;
		ZipOutputStream out = null;
		try {
			if(cipher != null){
				// With a cipher the whole ZIP byte stream, headers included, is encrypted, so the
				// file must be decrypted before it can be read as a ZIP.
				out = new ZipOutputStream(new CipherOutputStream(new FileOutputStream(infoFile),  cipher));
			}
			else{
				out = new ZipOutputStream(new FileOutputStream(infoFile));
			}

			// Entry order is the XML under xmlFileName, then each Bitmap as key.png, the same
			// names saveInfoDir uses in a folder.
			out.putNextEntry(new ZipEntry(xmlFileName));
			outputXml(out);
			out.closeEntry();
			
			for (Iterator<Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext(); ) {
				Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object o = entry.getValue();
				if(o instanceof Bitmap){
					Bitmap bmp = (Bitmap) o;
					out.putNextEntry(new ZipEntry(key+".png"));
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.closeEntry();
				}
			}
		} catch (FileNotFoundException e){
			result = false;
			e.printStackTrace();
		}
		catch (IOException e) {
			result = false;
			e.printStackTrace();
		}
		finally{
			if(out != null){
				try {
					// Closing the ZipOutputStream writes the ZIP central directory and closes the
					// CipherOutputStream, which emits the cipher's final block.
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public boolean loadInfo(File infoFile){
		boolean isSuccess = true;
		// A null or missing path returns false and leaves both maps untouched.
		if (infoFile == null || !infoFile.exists()) {
			isSuccess=false;
		} else {
			if(infoFile.isDirectory()) {
				File files[] = infoFile.listFiles();
				for(File f :files) {
					// Only name suffixes are checked, so info.xml is parsed and logo.png is stored
					// in fileParams under key logo with its path; other files are ignored.
					if(f.getPath().endsWith("xml")) {
						// The File overload swallows parse errors by clearing both maps, so a bad
						// XML in a folder still returns true.
						setData(f);
					}else if(f.getPath().endsWith("png")) {
						final int index = f.getName().lastIndexOf(".");
						String paramName = f.getName().substring(0,index);
						fileParams.put(paramName, f.getPath());
					}
				}
			}else if(infoFile.getName().endsWith("zip")){
				ZipInputStream zis = null;
				try {
					zis = new ZipInputStream(new FileInputStream(infoFile));
					ZipEntry entry;
					while((entry = zis.getNextEntry())!=null) {
						if(entry.getName().endsWith("xml")) {
							// Parses straight from the ZIP stream at the current entry; exceptions
							// reach the catches below and make the result false, keeping whatever
							// was read before.
							setData(zis);
						}else if(entry.getName().endsWith("png")){
							final int index = entry.getName().lastIndexOf(".");
							String paramName = entry.getName().substring(0,index);
							// Only the ZIP file and entry name are kept; the image bytes are read
							// later by getParam.
							SBZipContent content = new SBZipContent(infoFile, entry.getName());
							fileParams.put(paramName, content);
						}
					}					
				} catch (ZipException e) {
					isSuccess = false;
					e.printStackTrace();
				} catch (IOException e) {
					isSuccess = false;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					isSuccess = false;
					e.printStackTrace();
				} finally{
					if(zis != null){
						try {
							zis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return isSuccess;
	}
	
	
	//SonAppのxmlを読み込んでparamsに格納
	//XmlPullParserを引数に渡す場合はその後のタグが"SonApp"になっている必要あり、タグが打っているときのみ有効
	//xmlの最初の一行読み込みが済んでいるため
	public void setData(File xmlFile) {
		if(xmlFile != null && xmlFile.exists()){
			InputStream is = null;
			try{
				is = new FileInputStream(xmlFile);
				setData(is);
			}
			catch (Exception e){
				// Any failure empties both maps, also discarding image paths loadInfo gathered
				// earlier in the same folder.
				params.clear();
				fileParams.clear();
			}
			finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	}
	
	public void setData(InputStream is) throws XmlPullParserException, IOException{
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(is,"UTF-8");
		xmlPullParser.next();
		int eventType = xmlPullParser.getEventType();
		String getname = xmlPullParser.getName();
		// If the first start tag is not named SonApp, params stay unchanged.
		if(eventType==XmlPullParser.START_TAG && getname.equals("SonApp")) {
			setData(xmlPullParser);
		}
	}

	public void setData(XmlPullParser appXmlList) throws XmlPullParserException, IOException{
		String value;
		while(true) {
			// Each start tag's text is read with nextText, so every child of SonApp must hold only
			// text; the loop stops only at the closing SonApp tag.
			int eventType = appXmlList.next();
			final String getname = appXmlList.getName();
			if(eventType==XmlPullParser.START_TAG && getname.equals("price")) {
				value = appXmlList.nextText();
				// A price of exactly "0" is stored as the text 無料; any other price keeps its text.
				if(value.equals("0")){
					params.put(getname, "無料");
				}else{
					params.put(getname, value);
				}
			}else if(eventType==XmlPullParser.START_TAG) {
				value = appXmlList.nextText();
				params.put(getname, value);
			}else if(eventType==XmlPullParser.END_TAG && getname.equals("SonApp")){
				// Runs after all children are read, so element order does not matter; a
				// reviewstatus of "0" replaces avescore with the Float -1.0, which outputXml skips
				// because it is not a String.
				String reviewstatus = (String)params.get("reviewstatus");
				if(reviewstatus!=null && reviewstatus.equals("0")){
					params.remove("avescore");
					params.put("avescore", -1.0f);
				}
				break;
			} 
		}
	}
	
	public void outputXml(File file) throws IOException{
		FileOutputStream out = new FileOutputStream(file);
		try {
			outputXml(out);
		} finally {
			out.close();
		}
	}
	
	public void outputXml(OutputStream out) throws IOException{
		out.write("<SonApp>\n".getBytes());
		for (Iterator<Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext(); ) {
			Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			Object o = entry.getValue();
			if(o instanceof String){
				// 値に含まれる記号をエスケープして読み戻せるXMLにする
				String escaped = ((String)o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				// Keys are written unescaped as tag names, matching how setData reads them back.
				out.write(("<" + key + ">" + escaped + "</" + key + ">\n").getBytes());
			}
		}
		out.write("</SonApp>\n".getBytes());
	}
	
	public void setParam(String key, Object value){
		params.put(key, value);
	}
	
	public Object getParam(String key){
		Object o = params.get(key);
		if(o == null){
			// fileParams is used only when params has no such key; a folder path is decoded into a
			// new Bitmap on each call, or null if decoding fails.
			o = fileParams.get(key);
			if(o instanceof String){
				// A file path, from an info folder.
				o = BitmapFactory.decodeFile((String)o);
			}
		}
		// Handles ZIP images from either map; a read or ZIP error yields null instead of an
		// exception.
		if(o instanceof SBZipContent){
			SBZipContent content = (SBZipContent)o;
			try {
				byte[] data = content.getByteData();
				o = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (ZipException e) {
				e.printStackTrace();
				o = null;
			} catch (IOException e) {
				e.printStackTrace();
				o = null;
			}
		}
		return o;
	}
	
	/* (非 Javadoc)
	 * @see priletec.common.SBListItem#getResouceId()
	 */
	@Override
	public int getResouceId() {
		return 0;
	}

	/* (非 Javadoc)
	 * @see priletec.common.SBListItem#getView()
	 */
	@Override
	public View getView() {
		return null;
	}

	/* (非 Javadoc)
	 * @see priletec.common.SBListItem#getListItem()
	 */
	@Override
	public Map<String, Object> getListItem() {
		Map<String, Object> item = new Hashtable<String, Object>();
		item.putAll(params);
		// fileParams is copied second, so for a shared key its raw path or SBZipContent replaces
		// the params value; nothing here is decoded.
		item.putAll(fileParams);
		return item;
	}

	
}
