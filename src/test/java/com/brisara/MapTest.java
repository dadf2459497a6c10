/*
 * Robolectric tests of the order form's map. A simulated GPS fix goes through the shadow
 * LocationManager, and the test then waits for the AMap markers, camera target, zoom and location
 * label to follow it. Finally it picks regions, addresses and a crossing, and checks the route
 * polyline that is drawn. NotificationTest reuses the static fix helper, so changing its signature
 * affects both classes.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brisara.hk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MapTest extends AppTestBase {

	/**
	 * Sets both the wall-clock time and the elapsed-realtime stamp to now, so the simulated fix
	 * carries current timestamps like a real one. The shadow LocationManager then delivers the
	 * location to the listeners registered on it.
	 */
	static void fix(Context context, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/**
	 * A marker with no icon adds 0 and is not dereferenced. For example, two merchant markers and
	 * one blue marker give 2 for the merchant icon and 1 for the blue one.
	 */
	private static int count(List<Marker> markers, int icon) {
		int n = 0;
		for (Marker marker : markers) {
			n += marker.getIcon() != null && marker.getIcon().getResId() == icon ? 1 : 0;
		}
		return n;
	}

	@Test
	public void firstFixShowsDriversThenRouteIsDrawn() throws Exception {
		signIn("852", "91234567");
		final OrderFormActivity form = Robolectric.buildActivity(OrderFormActivity.class).setup().get();
		final AMap map = ((MapView) form.findViewById(R.id.map)).getMap();
		fix(form, 22.2819, 114.1580);
		// Four markers are expected: one blue marker plus two and one of the two merchant icons,
		// as the counts below check.
		await(() -> map.getMapScreenMarkers().size() == 4);
		assertEquals(22.2819, map.getCameraTarget().latitude, 1e-9);
		assertEquals(12f, map.getZoom(), 0);
		assertEquals(1, count(map.getMapScreenMarkers(), R.drawable.blue_marker));
		assertEquals(2, count(map.getMapScreenMarkers(), R.drawable.ic_launcher_merchant_marker));
		assertEquals(1, count(map.getMapScreenMarkers(), R.drawable.ic_launcher_merchant_marker2));
		assertEquals("GPS:22.281900,114.158000", text(form, R.id.location_textview));

		shadowOf(form.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // fixes come every 2 s
		fix(form, 22.30, 114.17);
		await(() -> text(form, R.id.location_textview).equals("GPS:22.300000,114.170000"));
		assertEquals(4, map.getMapScreenMarkers().size());

		// Regions and the crossing are chosen by list index through the base class's pick helper.
		// The test waits for a polyline only after the via choice, so that click stays last.
		form.findViewById(R.id.from_region_textview).performClick();
		pick(0);
		form.findViewById(R.id.to_region_textview).performClick();
		pick(4);
		((TextView) form.findViewById(R.id.from_address_textview)).setText("Central");
		((TextView) form.findViewById(R.id.to_address_textview)).setText("Futian");
		form.findViewById(R.id.via_textview).performClick();
		pick(2);
		await(() -> map.getPolylines().size() == 1);
		List<LatLng> line = map.getPolylines().get(0).getPoints();
		assertEquals(22.2819, line.get(0).latitude, 1e-9);
		assertEquals(22.5145, line.get(2).latitude, 1e-9);
		assertEquals(114.0579, line.get(line.size() - 1).longitude, 1e-9);
		// Once the route is drawn, the two merchant icon kinds together still count 3, the same
		// total as before routing.
		assertEquals(3, count(map.getMapScreenMarkers(), R.drawable.ic_launcher_merchant_marker)
				+ count(map.getMapScreenMarkers(), R.drawable.ic_launcher_merchant_marker2));
	}
}
