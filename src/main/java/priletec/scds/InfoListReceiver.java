/*
 * Parses a UTF-8 XML stream into a list of ScdsContentInfo, one for each "SonApp" start tag.
 * ScdsContentInfo.setData reads each item from the parser's current position. onCancel sets a flag
 * that is checked on every loop pass, so a cancelled parse returns the items read so far.
 */
package priletec.scds;

import android.util.Xml;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import priletec.common.connection.DataReceiver;

public class InfoListReceiver extends DataReceiver {
	
	boolean cancelFlag = false;
	@Override
	public Object dataReceiveProc(InputStream stream, Object objoption,
			LinearLayout ui, long maxsize) throws Exception {
		
		XmlPullParser appXmlList = Xml.newPullParser();
		appXmlList.setInput(stream, "UTF-8");
		
		
		List<ScdsContentInfo> applist = new ArrayList<ScdsContentInfo>();
	
		try {
			
			int eventType = appXmlList.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT && !cancelFlag) {	
				String getname = appXmlList.getName();
				
				// getName is null on text events, but the START_TAG test comes first and
				// short-circuits, so equals is never called on null.
				if (eventType == XmlPullParser.START_TAG&& getname.equals("SonApp")) {
					ScdsContentInfo app = new ScdsContentInfo();
					app.setData(appXmlList);
					applist.add(app);
				} 
		        eventType = appXmlList.next();
			}
		
		} catch (XmlPullParserException e) {
			// The exception is rethrown, so malformed XML fails the receive rather than returning
			// a partial list.
			throw e;
		}
		
		return applist;
	}
	@Override
	public void onCancel() {
		cancelFlag = true;
	}

	
}
