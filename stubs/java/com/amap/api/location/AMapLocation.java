/* Stand-in for the AMap SDK (map renderer, GPS and geocode/route service), which cannot run here. */
package com.amap.api.location;

import android.location.Location;

/** A fix of the device's GPS provider; error code 0 means success. */
public class AMapLocation extends Location {
	private final int errorCode;

	public AMapLocation(Location location, int errorCode) {
		super(location);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorCode == 0 ? "success" : "error " + errorCode;
	}
}
