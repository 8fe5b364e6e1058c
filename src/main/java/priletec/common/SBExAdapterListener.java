/*
 * Callbacks SBArrayExAdapter calls after inflating a row and before binding each view.
 */
package priletec.common;

import android.view.View;

public interface SBExAdapterListener {
	//SBArrayExAdapterが実行される時に行う処理を定義する
	void onShowListItem(View view);
	//SBArrayExAdapterが呼ばれた時に行うレイアウトセットを定義する。
	boolean onSetLayout(View view,Object object);
}
