package com.brisara;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

public interface IBaseActivityListener {
	public void onItemClick(View paramView, Activity activity,
			int paramInt, HashMap<String, Object> classInfo);
	public void onItemElementClick(int index, HashMap<String, Object> listData);

}
