/*
 * A dialog that lets the user post a name, a star rating and a comment for one content item
 * through a SonNetDownloader. Callers set the content info and the downloader before OK is
 * pressed, and may call setData to prefill the fields from a ReviewInfo. On OK, a zero rating or
 * an empty comment shows a toast and keeps the dialog open. Otherwise it sends the "setmyreview"
 * command tagged "commentUp" and then dismisses.
 */
package priletec.scds;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import priletec.common.R;

import java.util.ArrayList;

import priletec.common.connection.NetDownloader;

public class CommentEditDialog extends Dialog implements android.view.View.OnClickListener{
	
	private SonNetDownloader downloader;
	private ScdsContentInfo contentInfo;

	public CommentEditDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	public CommentEditDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public CommentEditDialog(Context context) {
		super(context);
		init();
	}

	
	/**
	 * Every constructor calls this. The layout must be set before the buttons are looked up,
	 * because findViewById finds views only after setContentView. Both buttons route to this
	 * dialog's onClick.
	 */
	private void init(){
		setContentView(R.layout.comment_edit);
		
		setTitle("コンテンツを評価する");
		Button button;
		button = (Button)findViewById(priletec.common.R.id.commentEdit_button_ok);
		button.setOnClickListener(this);
		button = (Button)findViewById(priletec.common.R.id.commentEdit_button_cancel);
		button.setOnClickListener(this);
		
	}

	public void setContentInfo(ScdsContentInfo info){
		contentInfo = info;
	}
	public void setDownloader(SonNetDownloader downloader){
		this.downloader = downloader;
	}
	
	/**
	 * Copies the fields into the widgets, so info must not be null. The double score is cast to
	 * float for the rating bar.
	 */
	public void setData(ReviewInfo info){
		EditText name;
		EditText comment;
		RatingBar rate;
		
		name = (EditText)findViewById(priletec.common.R.id.edit_username);
		comment  = (EditText)findViewById(priletec.common.R.id.edit_comment);
		rate = (RatingBar)findViewById(priletec.common.R.id.commentEdit_ratingbar);
		
		name.setText(info.getName());
		comment.setText(info.getComment());
		rate.setRating((float)info.getScore());
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case priletec.common.R.id.commentEdit_button_ok:
			// If the content info has no "ID" parameter or the downloader is unset, nothing is
			// sent, but the dialog still dismisses below.
			if(contentInfo != null && contentInfo.getParam("ID") != null && downloader != null){
				
				EditText name;
				EditText comment;
				RatingBar rate;
				
				name = (EditText)findViewById(priletec.common.R.id.edit_username);
				comment  = (EditText)findViewById(priletec.common.R.id.edit_comment);
				rate = (RatingBar)findViewById(priletec.common.R.id.commentEdit_ratingbar);
				if(rate.getRating() == 0){
					Toast.makeText(getContext(), "評価をつけてください", Toast.LENGTH_SHORT).show();
					// keep the dialog open so the user can correct the input
					break;
				}else if(comment.getText().toString().equals("")){
					Toast.makeText(getContext(), "コメントもお願いします", Toast.LENGTH_SHORT).show();
					break;
				}else{
					// Each entry is a "key=value" string, and the text is added exactly as typed.
					ArrayList<String> query = new ArrayList<String>();
					query.add("id="+contentInfo.getParam("ID"));
					query.add("name="+name.getText().toString());
					// The cast drops the fraction, so a 3.5-star rating is sent as score=3.
					query.add("score="+(int)rate.getRating());
					query.add("comment="+comment.getText().toString());
					downloader.setShowDialog(NetDownloader.DIALOG_SHOW_ICON);
					downloader.sendCommand("setmyreview", query, "commentUp", null);
				}
			}
			dismiss();
			break;

		case priletec.common.R.id.commentEdit_button_cancel:
			dismiss();
			break;

		default:
			break;
		}
		
	}

}
