/*
 * Holds one review's name, score and comment, read from XML. CommentEditDialog.setData uses it to
 * prefill its form.
 */
package priletec.scds;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReviewInfo {
	private String name;
	private double score;
	private String comment;
	
	public ReviewInfo(){	
	}
	
	/**
	 * Reads until END_DOCUMENT rather than a closing tag, so it consumes the rest of the input.
	 * When a tag repeats, the last value wins. Missing tags leave the name or comment null and the
	 * score 0.0. The score is parsed as a double.
	 */
	public void setData(XmlPullParser appXmlList) throws XmlPullParserException, IOException{
		
		Boolean datanode = true;
		int eventType;
		String getname;
		while(datanode == true){
			eventType = appXmlList.next();
			getname = appXmlList.getName();
			
			if(eventType == XmlPullParser.START_TAG && getname.equals("name")){
				name = appXmlList.nextText();
			}else if(eventType == XmlPullParser.START_TAG && getname.equals("score")){
				score = Double.parseDouble(appXmlList.nextText());
			}else if(eventType == XmlPullParser.START_TAG && getname.equals("comment")){
				comment = appXmlList.nextText();
			}else if(eventType == XmlPullParser.END_DOCUMENT){
				datanode = false;
			}
			
		}
		
	}
	
	public String getName(){return name;}
	public double getScore(){return score;}
	public String getComment(){return comment;}
	
	

}
