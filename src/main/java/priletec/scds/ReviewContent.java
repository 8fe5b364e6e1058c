/*
 * One review read from XML. An instance whose three fields are all unset is what ReviewListView
 * uses as its "next page" row.
 */
package priletec.scds;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ReviewContent {
	
	String name = null;
	int score = -1;
	String comment = null;
	
	/**
	 * True only while all three fields keep their defaults. A review that has only a name is not
	 * empty.
	 */
	boolean isEmpty(){ if(name == null && score == -1 && comment == null){return true;}else{return false;}}
	
	/**
	 * Starts at a review start tag and reads child tags until the matching review end tag. The
	 * score is parsed as int, so a value like "3.5" throws NumberFormatException.
	 */
	void setDataForXML(XmlPullParser appXmlList) throws XmlPullParserException, IOException{
		int eventType;
		String getname;
		while(true){
			eventType = appXmlList.next();
			getname = appXmlList.getName();
			
			if(eventType == XmlPullParser.START_TAG && getname.equals("name")){
				name = appXmlList.nextText();
			}else if(eventType == XmlPullParser.START_TAG && getname.equals("score")){
				score = Integer.parseInt(appXmlList.nextText());
			}else if(eventType == XmlPullParser.START_TAG && getname.equals("comment")){
				comment = appXmlList.nextText();
			}else if(eventType == XmlPullParser.END_TAG && getname.equals("review")){
				break;
			}
			
		}
		
		
	}
	
}
