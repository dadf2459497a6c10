/* Part of the stand-in for the app's backend: the seed data and its table of places, which the
 * AMap stand-in's GeocodeSearch reads too, so that both agree. */
package stubserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Places {

	public static class Place {
		public String region;
		public String address;
		public double latitude;
		public double longitude;
	}

	static class Seed {
		List<Place> places = new ArrayList<Place>();
	}

	private static List<Place> places;

	/** The seed file stubs/resources/seed.json as plain maps and lists (numbers as Double). */
	public static Map<String, Object> seed() {
		return new Gson().fromJson(reader(), Map.class);
	}

	private static InputStreamReader reader() {
		try {
			return new InputStreamReader(Places.class.getResourceAsStream("/seed.json"), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException("seed.json is missing from the class path", e);
		}
	}

	private static synchronized List<Place> places() {
		if (places == null) {
			places = new Gson().fromJson(reader(), Seed.class).places;
		}
		return places;
	}

	/** The place with this address in this region, or null. */
	public static Place find(String region, String address) {
		for (Place place : places()) {
			if (place.address.equalsIgnoreCase(address == null ? "" : address.trim())
					&& (region == null || region.isEmpty() || place.region.equalsIgnoreCase(region.trim()))) {
				return place;
			}
		}
		return null;
	}

	/** The place whose region followed by its address is this text, as the app sends it, or null. */
	public static Place findJoined(String regionAndAddress) {
		for (Place place : places()) {
			if ((place.region + place.address).equalsIgnoreCase(regionAndAddress)) {
				return place;
			}
		}
		return null;
	}

	public static Place nearest(double latitude, double longitude) {
		Place best = null;
		for (Place place : places()) {
			if (best == null || km(latitude, longitude, place.latitude, place.longitude)
					< km(latitude, longitude, best.latitude, best.longitude)) {
				best = place;
			}
		}
		return best;
	}

	/** Great-circle distance in kilometres. */
	public static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
