/*
 * Callbacks for a click on a whole list item or on an element inside it.
 */
package com.brisara;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

public interface IBaseActivityListener {
	public void onItemClick(View view, Activity activity,
			int position, HashMap<String, Object> listData);
	public void onItemElementClick(int index, HashMap<String, Object> listData);

}
