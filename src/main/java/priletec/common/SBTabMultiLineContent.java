/*
 * Pairs an SBListItem cell in the multi-line tab grid with the content view it selects;
 * SBTabMultiLine clears both references when the tab is removed.
 */
package priletec.common;

import android.view.View;

public class SBTabMultiLineContent {

	private View contentView;
	private SBListItem switchView;

	private Object mTag;
	
	public SBTabMultiLineContent(SBListItem sv,View cv){
		setSwitchView(sv);
		setContentView(cv);
	}
	
	public SBTabMultiLineContent(View cv){
		setContentView(cv);
	}

	public SBTabMultiLineContent(){

	}

	public void setSwitchView(SBListItem v){
		switchView = v;
	}
	
	public void setContentView(View v){
		contentView = v;
	}
	
	public SBListItem getSwitchView(){
		return switchView;
	}
	
	public View getContentView(){
		return contentView;
	}

}
