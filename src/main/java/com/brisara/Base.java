/*
 * The process-wide Application (with multidex support) that holds shared state: banner views,
 * bitmaps and data rows, a map named me, and an Activity reference. The getters return the stored
 * list instances themselves, so callers share and mutate them directly.
 */
package com.brisara;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.multidex.MultiDexApplication;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Base extends MultiDexApplication{

    public List<View> bannerViewList = new ArrayList<View>();
    public List<Bitmap> bannerImageList = new ArrayList<Bitmap>();
    public List<HashMap<String, Object>> bannerData = new ArrayList<HashMap<String, Object>>();

    private HashMap<String, Object> me = new HashMap<String, Object>();

    /**
     * Stays as set until setActivity is called again.
     */
    private Activity activity = null;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public List<View> getBannerViewList() {
        return bannerViewList;
    }

    /**
     * Replaces the reference, so code still holding the old list no longer sees later changes.
     */
    public void setBannerViewList(List<View> bannerViewList) {
        this.bannerViewList = bannerViewList;
    }

    public List<Bitmap> getBannerImageList() {
        return bannerImageList;
    }

    public void setBannerImageList(List<Bitmap> bannerImageList) {
        this.bannerImageList = bannerImageList;
    }

}
