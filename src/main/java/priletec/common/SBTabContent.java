/*
 * Pairs a switch view with the content view it reveals; constructors leave unset views null, and
 * SBTab.addTabContent ignores items missing either view.
 */
package priletec.common;

import android.view.View;

public class SBTabContent {

	private View contentView;
	private View switchView;

	public SBTabContent(View sv,View cv){
		setSwitchView(sv);
		setContentView(cv);
	}
	
	public SBTabContent(View cv){
		setContentView(cv);
	}

	public SBTabContent(){

	}

	public void setSwitchView(View v){
		switchView = v;
	}
	
	public void setContentView(View v){
		contentView = v;
	}
	
	public View getSwitchView(){
		return switchView;
	}
	
	public View getContentView(){
		return contentView;
	}

}
