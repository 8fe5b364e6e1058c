/*
 * A ListView that shows the reviews of one app id, fetched a page at a time with the "getreview"
 * command. This view listens to its own SonNetDownloader. Each reply is parsed into ReviewContent
 * entries, which are appended to reviewList, the list the adapter shares. A trailing empty entry
 * is the "next page" row, and tapping it removes that row and requests the next page. Nothing
 * loads until requestDownload is first called.
 */
package priletec.scds;

import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import priletec.common.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import priletec.common.connection.DownloadNotifyListener;
import priletec.common.connection.NetDownloader;

public class ReviewListView extends ListView implements AdapterView.OnItemClickListener ,DownloadNotifyListener{
	
	/**
	 * Page size. It is both the reviewnum sent to the server and the reply size that earns a "next
	 * page" row.
	 */
	private final int GETINFO_NUM = 5;
	
	private ReviewAdapter adapter;
	private SonNetDownloader downloader;
	private List<ReviewContent> reviewList;
	private String appid;

	public ReviewListView(Context context, String id, String ip, int port) {
		super(context);
		appid = id;
		// The view creates and owns this downloader and registers itself for its end and abort
		// callbacks.
		downloader = new SonNetDownloader(context, ip, port);
		downloader.setDownloadNotifyListener(this);
		downloader.setShowDialog(NetDownloader.DIALOG_SHOW_ICON);
		downloader.setShowDialogCancelButton(false);
		
		reviewList = new ArrayList<ReviewContent>();
		// The adapter holds the same list object as reviewList, so changes appear after
		// notifyDataSetChanged.
		adapter = new ReviewAdapter(context, R.layout.commentlist_row, reviewList);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	class ReviewAdapter extends ArrayAdapter<ReviewContent>{
        private LayoutInflater inflater;
        List<ReviewContent> list;
        Context context;
        
		ReviewAdapter(Context context, int textViewResourceId, List<ReviewContent> objects){
			super(context, textViewResourceId, objects);
			this.context = context;
			list = objects;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReviewContent content;
			View view;
			TextView refreshtext;
			
			content = list.get(position);
			if(!content.isEmpty()){
				view = inflater.inflate(R.layout.commentlist_row, null);
				
				TextView userName = (TextView)view.findViewById(priletec.common.R.id.commentlist_username);
				userName.setText(content.name);
				RatingBar rate = (RatingBar)view.findViewById(priletec.common.R.id.commentlist_ratingBar);
				rate.setRating((float)content.score);
				TextView comment = (TextView)view.findViewById(priletec.common.R.id.commentlist_comment);
				comment.setText(content.comment);
				
			}else{
				// an empty entry stands for the "load more" row
				refreshtext = new TextView(context);
				// With GETINFO_NUM at 5, this reads "次の 5 件".
				refreshtext.setText("次の "+GETINFO_NUM+" 件");
				refreshtext.setHeight(80);
				refreshtext.setGravity(Gravity.CENTER_HORIZONTAL);
				refreshtext.setTextSize(30);
				view = refreshtext;
			}
			view.setTag(content);
			
			return view; 
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the tag set in getView. Only the empty "next page" entry starts a request.
		ReviewContent content = (ReviewContent)view.getTag();
		if(content.isEmpty()){
			requestDownload();
		}
	}
	
    public void onAbortDownload(NetDownloader downloader, Object request, Object desc, int method) {
    	// An aborted download adds an empty entry, so the user can tap it to retry.
    	addList(null);
    }
    
	public void onEndDownload(NetDownloader downloader, Object request, Object retObj) {
		// The result is expected to be a byte array. It is decoded with the platform default
		// charset.
		byte[] readBuffer = (byte[])retObj;
		
		String xmldata = new String(readBuffer);
		
		Log.d("ReviewListView", "endDownload" + xmldata);
		
		
		List<ReviewContent> getinfolist = null;
		
		XmlPullParser appXmlList = Xml.newPullParser(); 
		try {
			appXmlList.setInput(new StringReader(xmldata));
			
			getinfolist = new ArrayList<ReviewContent>();
			
			int eventType = appXmlList.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {	
				String getname = appXmlList.getName();
				if (eventType == XmlPullParser.START_TAG&& getname.equals("review")) {
					ReviewContent review = new ReviewContent();
					// setDataForXML leaves the parser on the review end tag, so next() continues
					// after that review.
					review.setDataForXML(appXmlList);
					getinfolist.add(review);
				} 
				eventType = appXmlList.next();
			}
		} catch (XmlPullParserException e) {
			getinfolist = null;
			e.printStackTrace();
		} catch (IOException e) {
			getinfolist = null;
			e.printStackTrace();
		}
		
		// null, from a reply that could not be read through, adds the retry row.
		addList(getinfolist);
		
        
	}
	
	
	public void requestDownload(){
		ArrayList<String> query;
		// The trailing "next page" row is removed first, so the index counts only real reviews.
		// For example, 5 reviews plus the row gives index=5.
		if(!reviewList.isEmpty()){
			ReviewContent content = reviewList.get(reviewList.size()-1);
			if(content.isEmpty()){
				reviewList.remove(content);
				adapter.notifyDataSetChanged();
			}
		}
		downloader.setShowDialog(NetDownloader.DIALOG_SHOW_ICON);
		query = new ArrayList<String>();
		query.add("id="+appid);
		query.add("index="+reviewList.size());
		query.add("reviewnum="+GETINFO_NUM);
		downloader.sendCommand("getreview", query, "reviewlist", null);
	}
	
	/**
	 * A null list means the reply failed and adds a retry row, while an empty list adds nothing. A
	 * full page adds the reviews plus a "next page" row, and a shorter page is treated as the end.
	 * For example, 5 reviews add a row and 3 do not.
	 */
	private void addList(List<ReviewContent> addlist){
		if(addlist == null){
			reviewList.add(new ReviewContent());		
			adapter.notifyDataSetChanged();
		}else{
			if(!addlist.isEmpty()){
				reviewList.addAll(addlist);
				if(addlist.size() >= GETINFO_NUM){
					reviewList.add(new ReviewContent());
				}
				adapter.notifyDataSetChanged();
			}		
		}
	}
}
