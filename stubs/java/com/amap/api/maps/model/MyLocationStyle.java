/* Stand-in for the AMap SDK (map renderer, GPS and geocode/route service), which cannot run here. */
package com.amap.api.maps.model;

public class MyLocationStyle {
	public MyLocationStyle interval(long interval) {
		return this;
	}

	public MyLocationStyle myLocationType(int type) {
		return this;
	}
}
