/*
 * Contract for building a SimpleAdapter from a parent JSON object.
 */
package com.brisara;

import android.widget.SimpleAdapter;

import org.json.JSONObject;

public interface IBaseActivityAdapter {
	public SimpleAdapter getAdapter(JSONObject parent);
}
