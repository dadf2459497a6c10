/* Stand-in for the AMap SDK (map renderer, GPS and geocode/route service), which cannot run here. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

import stubserver.Places;

/**
 * Looks addresses up in the table of places in stubs/resources/seed.json, the one the stand-in
 * server prices trips from. Code 1000 is success; NOT_FOUND is answered for an unknown place.
 */
public class GeocodeSearch {
	public static final String AMAP = "autonavi";
	public static final int NOT_FOUND = 1800;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int code);

		void onGeocodeSearched(GeocodeResult result, int code);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationNameAsyn(GeocodeQuery query) {
		final Places.Place place = Places.find(query.city, query.locationName);
		final List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
		if (place != null) {
			list.add(new GeocodeAddress(new LatLonPoint(place.latitude, place.longitude)));
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onGeocodeSearched(new GeocodeResult(list), place == null ? NOT_FOUND : 1000);
			}
		});
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		final Places.Place place = Places.nearest(query.point.getLatitude(), query.point.getLongitude());
		handler.post(new Runnable() {
			public void run() {
				listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(place.region + " " + place.address)), 1000);
			}
		});
	}
}
