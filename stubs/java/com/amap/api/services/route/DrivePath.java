/* Stand-in for the AMap SDK (map renderer, GPS and geocode/route service), which cannot run here. */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/** A driving path along the given points; its distance is the sum of their great-circle legs. */
public class DrivePath {
	private final List<LatLonPoint> polyline;

	DrivePath(List<LatLonPoint> polyline) {
		this.polyline = polyline;
	}

	public List<LatLonPoint> getPolyline() {
		return polyline;
	}

	/** Metres. */
	public float getDistance() {
		double metres = 0;
		for (int i = 1; i < polyline.size(); i++) {
			LatLonPoint a = polyline.get(i - 1), b = polyline.get(i);
			metres += 1000 * stubserver.Places.km(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
		}
		return (float) metres;
	}
}
