/*
 * Same text item as TextListItem, with null text stored as an empty string and mapped under
 * textView1, except that getResouceId returns 0 instead of a layout id.
 */
package priletec.common;

import android.view.View;

import java.util.Hashtable;
import java.util.Map;

public class TextListItem2 implements SBListItem{

	private String text;
	
	public TextListItem2(){
		setText(null);
	}
	
	public TextListItem2(String text){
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
        return 0;
    }

    @Override
    public View getView() {
        return null;
    }
}
