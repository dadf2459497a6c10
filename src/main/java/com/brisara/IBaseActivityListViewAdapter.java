package com.brisara;

import android.view.View;

import java.util.HashMap;

public interface IBaseActivityListViewAdapter {
	public void setListItemView(View paramView,
			HashMap<String, Object> classInfo, int paramInt);
}
