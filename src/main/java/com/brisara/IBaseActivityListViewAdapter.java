/*
 * Contract for binding one list row view from its data map and position.
 */
package com.brisara;

import android.view.View;

import java.util.HashMap;

public interface IBaseActivityListViewAdapter {
	public void setListItemView(View view,
			HashMap<String, Object> listData, int position);
}
