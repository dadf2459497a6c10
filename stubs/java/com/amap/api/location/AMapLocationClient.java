/* Stand-in for the AMap SDK (map renderer, GPS and geocode/route service), which cannot run here. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/** Hands on the fixes of Android's own GPS provider, on the main thread. */
public class AMapLocationClient {
	private final LocationManager manager;
	private AMapLocationListener listener;
	private final LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (listener != null) {
				listener.onLocationChanged(new AMapLocation(location, 0));
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public AMapLocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignores the option in this stub, unlike the AMap SDK, which applies the chosen mode to later
	 * fixes.
	 */
	public void setLocationOption(AMapLocationClientOption option) {
	}

	public void startLocation() {
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, gpsListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void stopLocation() {
		manager.removeUpdates(gpsListener);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
