/*
 * Pages app entries from a SonNetDownloader into a list and fetches an icon for each entry.
 * requestDownload sends a "getappinfo" command tagged "applist", and onEndDownload hands the
 * result to addList. addList appends the entries, adds a "next N" text entry when a full page
 * arrived, and requests one icon per entry, tagged with that entry. Icon replies come back through
 * onEndDownload and are stored in the entry's "icon" param, with at most one retry per entry.
 * setDownloader must run before requestDownload, because only it registers this view as the
 * downloader's listener.
 */
package priletec.scds;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import priletec.common.R;
import priletec.common.SBArrayExAdapter;
import priletec.common.SBDialogManager;
import priletec.common.SBListItem;
import priletec.common.TextListItem;
import priletec.common.connection.BitmapReceiver;
import priletec.common.connection.DownloadNotifyListener;
import priletec.common.connection.NetDownloader;

public class SCDSStoreView extends ListView implements DownloadNotifyListener{
	
	public final static int TARGET_ALL = 0;
	public final static int TARGET_ADULT = 1;
	
	/**
	 * Page size: sent as infonum, shown in the "next N" label, and used by addList to decide
	 * whether another page may follow.
	 */
	private int getInfoNum = 10;
	private int target = TARGET_ALL;
	private SBArrayExAdapter contentAdapter;
	private SonNetDownloader downloader;
	private List<SBListItem> contentList;
	/**
	 * Entries whose icon has already been requested a second time, so an empty icon reply triggers
	 * at most one retry per entry, as judged by contains.
	 */
	private List<ScdsContentInfo> iconRetried = new ArrayList<ScdsContentInfo>();

	/**
	 * Optional id sent with each page request; it is left out of the query while null.
	 */
	private String mID = null;
	
	public SCDSStoreView(Context context) {
		super(context);
		init();
	}
	
	public SCDSStoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SCDSStoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		contentList = new ArrayList<SBListItem>();
		contentAdapter = new SBArrayExAdapter(getContext(), R.layout.listitem_store, contentList);
		setAdapter(contentAdapter);
	}
	
	
	/**
	 * Swaps in a caller-supplied list and rebuilds the adapter around it, so later pages and icons
	 * are added to that list.
	 */
	public void setContentList(List<SBListItem> contentList){
		this.contentList=contentList;
		contentAdapter = new SBArrayExAdapter(getContext(), R.layout.listitem_store, this.contentList);
		setAdapter(contentAdapter);
	}
	
	/**
	 * Registers this view as listener so list and icon replies reach onEndDownload and
	 * onAbortDownload, and starts with the icon-style progress dialog and no cancel button.
	 */
	public void setDownloader(SonNetDownloader downloader) {
		this.downloader = downloader;
		this.downloader.setDownloadNotifyListener(this);
		this.downloader.setShowDialog(NetDownloader.DIALOG_SHOW_ICON);
		this.downloader.setShowDialogCancelButton(false);
	}
	
	public void setDownloadNum(int num){
		this.getInfoNum = num;
	}
	
	public void setTarget(int target) {
		this.target = target;
	}
	
	public void setID(String ID){
		mID=ID;
	}
	
	
	/**
	 * An error shows a failure dialog and a cancel a toast. In both cases the "next N" entry is
	 * restored so the page can be requested again. A failed icon request leaves that entry without
	 * an icon.
	 */
	@Override
	public void onAbortDownload(NetDownloader downloader, Object tag, Object result, int code) {
		if (tag instanceof String) {
			String stag = (String)tag;
			if (stag.equals("applist")&& code == NetDownloader.DOWNLOAD_ERROR) {
				SBDialogManager.showOKDialog(getContext(), "アプリストア", "リストのダウンロードに失敗しました", null);
				addList(null);
			}
			else if (stag.equals("applist")&& code == NetDownloader.DOWNLOAD_CANCEL) {
				Toast.makeText(getContext(), "キャンセルされました", Toast.LENGTH_SHORT).show();
				addList(null);
			}
			contentAdapter.notifyDataSetChanged();
		}
		else if (tag instanceof ScdsContentInfo) {
			// A failed icon load only turns the progress dialog off; the entry is left as it is.
			this.downloader.setShowDialog(NetDownloader.DIALOG_NONE);
		}
	}

	@Override
	public void onEndDownload(NetDownloader downloader, Object tag, Object result) {
		if (tag instanceof String) {
			String stag = (String)tag;
			if (stag.equals("applist")) {
				addList((List)result);
			}
		}
		else if (tag instanceof ScdsContentInfo) {
			ScdsContentInfo info = (ScdsContentInfo)tag;
			if (result != null) {
				info.setParam("icon", result);
				Log.d("store", "bitmap download end: " + info.getParam("ID"));
			}
			else if (!iconRetried.contains(info)) {
				// Icon came back empty: request it once more. An entry with no image stays without.
				iconRetried.add(info);
				String id = (String) info.getParam("ID");
				this.downloader.setShowDialog(NetDownloader.DIALOG_NONE);
				this.downloader.sendOldTypeCommand(id.getBytes(), SonNetDownloader.DOWNLOAD_TYPE_IMAGEINFO, info, new BitmapReceiver(), 0L);
				Log.d("store", "bitmap download end null: " + info.getParam("ID"));
			}
		}
		contentAdapter.notifyDataSetChanged();
	}

	
	/**
	 * A null list re-adds the "next N" entry so the page can be requested again. With getInfoNum
	 * 10, a reply of 10 entries adds a "next 10" entry, while 7 entries add none, marking the last
	 * page; an empty reply adds nothing. Each entry is cast to ScdsContentInfo, and entries
	 * without an "ID" get no icon request.
	 */
	private void addList(List<SBListItem> list) {
		if (list == null) {
			contentList.add(new TextListItem("次の" + getInfoNum + "件"));
		}
		else {
			if (!list.isEmpty()){
				contentList.addAll(list);
				if(list.size()>=getInfoNum){
					contentList.add(new TextListItem("次の" + getInfoNum + "件"));
				}
				Iterator<SBListItem> it = list.iterator();
				// Set once before the loop so that none of the per-entry icon requests shows a
				// progress dialog.
				downloader.setShowDialog(NetDownloader.DIALOG_NONE);
				while (it.hasNext()) {
					ScdsContentInfo info = (ScdsContentInfo)it.next();
					String id = (String) info.getParam("ID");
					if(id!=null){
						downloader.sendOldTypeCommand(id.getBytes(), SonNetDownloader.DOWNLOAD_TYPE_IMAGEINFO, info, new BitmapReceiver(), 0L);
						Log.d("store", "icon download request : " + info.getParam("ID"));
					}
				}
			}
		}
	}
	
	
	/**
	 * The index is the count of entries already shown. For example, 10 entries plus the "next 10"
	 * entry make 11; the trailing text entry is removed first, so index=10 asks for the page that
	 * follows.
	 */
	public void requestDownload() {
		ArrayList<String> query = new ArrayList<String>();
		if(contentList.isEmpty() == false) {
			// Drop the trailing "next N items" entry before loading more
			SBListItem item = contentList.get(contentList.size() - 1);
			if (item != null && item instanceof TextListItem) {
				contentList.remove(item);
			}
			contentAdapter.notifyDataSetChanged();
		}
		// Brings back the progress dialog that the icon requests turned off, for this list load.
		downloader.setShowDialog(NetDownloader.DIALOG_SHOW_ICON);
		query.add("target=" + target );
		query.add("index=" + contentList.size());
		if(mID!=null)query.add("id=" + mID);
		query.add("infonum=" + getInfoNum );
		// The reply arrives in onEndDownload or onAbortDownload under the "applist" tag.
		downloader.sendCommand("getappinfo", query, "applist", new InfoListReceiver());
	}

    
}
