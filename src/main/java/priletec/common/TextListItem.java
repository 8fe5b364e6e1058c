/*
 * A text-only SBListItem: setText turns null into an empty string, which Hashtable needs since it
 * rejects null values, and getListItem maps the text under textView1 in a new Hashtable on each
 * call.
 */
package priletec.common;

import android.view.View;

import java.util.Hashtable;
import java.util.Map;

public class TextListItem implements SBListItem{

	private String text;
	
	public TextListItem(){
		setText(null);
	}
	
	public TextListItem(String text){
		setText(text);
	}
	
	public void setText(String bt){
		if (bt != null) text = bt;
		else text = "";
	}
	public String getText(){
		return text;
	}

	@Override
	public Map<String, Object> getListItem() {
		Map<String, Object> item = new Hashtable<String, Object>();
		item.put("textView1", text);
		return item;
	}

	@Override
    public int getResouceId() {
        return R.layout.listitem_text;
    }

    @Override
    public View getView() {
        return null;
    }
}
