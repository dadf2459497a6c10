/*
 * Draws one driving route on an AMap. addToMap builds a single polyline running from start,
 * through every point of the route path, to target. It then places markers at start, at target
 * and, when node icons are on, at each through point. The markers and the line are kept so
 * removeFromMap can take them off again. The two setters only affect the next addToMap.
 */
package overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.brisara.hk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a driving route on the map: a line along the path, markers at its ends (and at the
 * points it passes through when node icons are shown), and takes them off again.
 */
public class DrivingRouteOverlay {
	private final AMap aMap;
	private final DrivePath path;
	private final LatLonPoint start;
	private final LatLonPoint target;
	/**
	 * May be null, which draws no through markers.
	 */
	private final List<LatLonPoint> through;
	/**
	 * Holds every marker this overlay placed, so removeFromMap can remove them all.
	 */
	private final List<Marker> markers = new ArrayList<Marker>();
	private Polyline polyline;
	/**
	 * Through markers are shown and the line is blue unless the setters change this before
	 * addToMap.
	 */
	private boolean nodeIconVisible = true;
	private boolean colorful = false;

	public DrivingRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint target,
			List<LatLonPoint> through) {
		this.aMap = aMap;
		this.path = path;
		this.start = start;
		this.target = target;
		this.through = through;
	}

	public void setNodeIconVisibility(boolean visible) {
		nodeIconVisible = visible;
	}

	public void setIsColorfulline(boolean colorful) {
		this.colorful = colorful;
	}

	/**
	 * The path's own points are framed by start and target, so the line reaches both ends even
	 * where the path stops short of them.
	 */
	public void addToMap() {
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(toLatLng(start));
		for (LatLonPoint point : path.getPolyline()) {
			points.add(toLatLng(point));
		}
		points.add(toLatLng(target));
		// Green for a colourful line, otherwise blue, 12 pixels wide.
		polyline = aMap.addPolyline(new PolylineOptions().addAll(points).width(12).color(colorful ? Color.GREEN : Color.BLUE));
		// Start and target get distinct icons, and the through points share a third.
		addMarker(start, R.drawable.blue_marker);
		addMarker(target, R.drawable.app_icon);
		if (nodeIconVisible && through != null) {
			for (LatLonPoint point : through) {
				addMarker(point, R.drawable.ic_launcher);
			}
		}
	}

	/**
	 * Once cleared, a second call finds nothing left to remove.
	 */
	public void removeFromMap() {
		if (polyline != null) {
			polyline.remove();
			polyline = null;
		}
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	private void addMarker(LatLonPoint point, int icon) {
		markers.add(aMap.addMarker(new MarkerOptions().position(toLatLng(point)).icon(BitmapDescriptorFactory.fromResource(icon))));
	}

	/**
	 * Converts the search library's LatLonPoint into the map's LatLng.
	 */
	private static LatLng toLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
}
