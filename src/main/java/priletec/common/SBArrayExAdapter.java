/*
 * Binds SBListItem maps onto row views by name. Each map key is looked up as a view id in
 * packageName's resources, and the value is written according to the widget type and the value
 * type. When the item supplies its own view, getView uses it. Otherwise getView inflates the
 * item's layout or the adapter's default, lets the listener adjust it, tags it with the item and
 * fills it through setValue. The listener can take over the binding of any single view by
 * returning true from onSetLayout.
 */
package priletec.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SBArrayExAdapter extends ArrayAdapter<SBListItem>{

	private List<SBListItem> list;
	private int resourceId;
	/**
	 * Package whose id resources setValue searches; it defaults to the context's package, and
	 * setPackageName changes it for rows built afterwards.
	 */
	private String packageName;
	private SBExAdapterListener listener = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param resourceId リソースID
	 * @param list リスト項目
	 */
	public SBArrayExAdapter(Context context,int resourceId,List<SBListItem> list){
		super(context,resourceId,list);
		this.list = list;
		this.resourceId = resourceId;
		this.packageName = context.getPackageName();
	}
	
	/**
	 * パッケージ名をセット
	 * @param name パッケージ名
	 */
	public void setPackageName(String name){
		packageName = name;
	}
	
	/**
	 * ExAdapterのリスナーをセットする
	 * @param l リスナー
	 */
	public void setExAdapterListener(SBExAdapterListener l){
		listener = l;
	}
	
	/**
	 * ビューに要素を設定する
	 * @param context 　コンテキスト
	 * @param packageName パッケージ名
	 * @param view 　ビュー 
	 * @param item リスト項目 
	 * @param listener リスナー
	 **/
	public static void setValue(Context context,String packageName,View view,SBListItem item,SBExAdapterListener listener){
		int id;
		Map<String,Object> data;
		
		if((data  = item.getListItem()) != null){
			Iterator<Map.Entry<String,Object>> iterator = data.entrySet().iterator();
			Resources res = context.getResources();
			while(iterator.hasNext()){
				Map.Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				// For example, the key file_name resolves to the id named file_name; a key with no
				// matching id, or an id absent from this row, is skipped without error.
				id = res.getIdentifier(key, "id", packageName);
				if(id == 0)	//ＩＤが見つからなかったら次にＩＤを探す
					continue;
				View v;
				if((v = view.findViewById(id)) == null) //viewが存在しなかったら次のviewを探す
					continue;
				Object value = entry.getValue();
				//リスナーが設定してあったら
				if(listener != null){
					//レイアウトのセットを行う。
					boolean ret = listener.onSetLayout(v, value);
					//trueが返ってきたら次のviewを探す，falseならもう一度、デフォなレイアウトをセットする。
					if(ret) continue;
				}
				// Pairs that match no branch below, such as a Boolean for a TextView, are ignored
				// and the view is left unchanged.
				if((v instanceof TextView) && value instanceof String){
					TextView textView = (TextView)v;
					String text = (String)value;
					textView.setText(text);
				}else if((v instanceof TextView) && value instanceof Integer){
					TextView textView = (TextView)v;
					Integer i = (Integer)value;
					textView.setText(String.valueOf(i));
				}else if((v instanceof ImageView) && value instanceof Bitmap){
					ImageView imageView = (ImageView) v;
					Bitmap bitmap = (Bitmap)value;
					imageView.setImageBitmap(bitmap);
				}else if((v instanceof ImageView) && value instanceof String){
					ImageView imageView = (ImageView) v;
					String path = (String)value;
					// "loading" leaves the current image in place and an empty string clears it.
					// Anything else is read as a file path, and a decode that runs out of memory
					// or returns null also leaves the image unchanged.
					if(path.equals("loading"))
					{}
					else if(path.equals("")){
						imageView.setImageBitmap(null);
					}else{
						Bitmap bitmap = null;
						try{
							bitmap = BitmapFactory.decodeFile(path);
						}catch(OutOfMemoryError e){
							e.printStackTrace();
						}
						if(bitmap != null)
							imageView.setImageBitmap(bitmap);
					}
				}else if((v instanceof RatingBar) && value instanceof Float){
					RatingBar ratingbar = (RatingBar)v;
					// A rating of -1 hides the bar but keeps its space, because INVISIBLE is used
					// rather than GONE.
					if((Float)value != -1){
						ratingbar.setVisibility(View.VISIBLE);
						ratingbar.setRating((Float)value);
					}else{
						ratingbar.setVisibility(View.INVISIBLE);
					}
				}else if((v instanceof RatingBar) && value instanceof String){
					RatingBar ratingbar = (RatingBar)v;
					// Float.parseFloat throws NumberFormatException for a non-numeric string, and
					// that exception propagates out of setValue.
					float rate = Float.parseFloat((String)value);
					if(rate != -1){
						ratingbar.setVisibility(View.VISIBLE);
						ratingbar.setRating(rate);
					}else{
						ratingbar.setVisibility(View.INVISIBLE);
					}
				}else if((v instanceof CheckBox) && value instanceof Boolean){
					CheckBox checkBox = (CheckBox)v;
					Boolean b = (Boolean)value;
					checkBox.setChecked(b);
				}
			}
		}
	}
	
	/**
	 * ビューに要素をセットする。
	 * @param context　コンテキスト
	 * @param packageName パッケージ名
	 * @param view ビュー
	 * @param item リスト項目
	 */
	public static void setValue(Context context,String packageName,View view,SBListItem item){
		setValue(context,packageName,view,item,null);
	}

	/**
	 * ビューを返す
	 */
	@Override
	public View getView(int position,View view,ViewGroup root){
		// The recycled view passed in is overwritten. Each call returns either the item's own
		// view, left unbound and untagged, or a freshly inflated one.
		view = list.get(position).getView();
		if(view == null){
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int resId = list.get(position).getResouceId();
			if(resId == 0)
				view = inflater.inflate(resourceId,null);
			else
				view = inflater.inflate(resId,null);
			// The listener sees the row before its values are set, so setValue can overwrite
			// anything the listener changes in mapped views.
			if(listener != null){
				listener.onShowListItem(view);
			}
			view.setTag(list.get(position));
			setValue(getContext(),packageName,view,list.get(position),listener);
		}
		return view;
	}
}
