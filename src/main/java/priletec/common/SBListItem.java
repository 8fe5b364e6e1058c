/*
 * Lets a row supply its own View, a key-value map and a resource id.
 */
package priletec.common;

import android.view.View;

import java.util.Map;

public interface SBListItem {
public View getView();
public Map<String, Object> getListItem();
public int getResouceId();
}
