package dk.zalbenex.taxi.common;

import android.location.Location;

import dk.pelvovia.common.MyAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the address at the end of a route from a directions reply (JSON with routes, each with
 * legs, each with an "end_address" such as "Street 12B, 8000 City, Country").
 */
public class Direction {

	/**
	 * "Street 12B": the street, then a number and an optional letter.
	 */
	private static final Pattern STREET_AND_NUMBER = Pattern.compile("^(.*?\\S)\\s+(\\d+)\\s*([A-Za-z]?)$");
	/**
	 * "8000 City", also with a country prefix as in "DK-8000 City".
	 */
	private static final Pattern ZIP_AND_CITY = Pattern.compile("^(?:[A-Za-z]{1,3}-)?(\\d{3,6})\\s+(.+)$");

	private MyAddress _address;

	public Direction() {
	}

	/**
	 * Reads the end address of the first route's last leg. The address gets the position lat, lng,
	 * where the route ends.
	 *
	 * @return false when the reply has no route or no end address with a street
	 */
	public boolean passJSONObject(String json, double lat, double lng) {
		_address = null;
		if (json == null) {
			return false;
		}
		String endAddress;
		try {
			JSONObject root = new JSONObject(json);
			JSONArray routes = root.optJSONArray("routes");
			if (routes == null || routes.length() == 0) {
				return false;
			}
			JSONArray legs = routes.getJSONObject(0).optJSONArray("legs");
			if (legs == null || legs.length() == 0) {
				return false;
			}
			endAddress = legs.getJSONObject(legs.length() - 1).optString("end_address", "");
		} catch (JSONException e) {
			return false;
		}

		String[] parts = endAddress.split(",");
		String first = parts[0].trim();
		if (first.isEmpty()) {
			return false;
		}
		String street = first;
		String number = null;
		String letter = null;
		Matcher m = STREET_AND_NUMBER.matcher(first);
		if (m.matches()) {
			street = m.group(1);
			number = m.group(2);
			letter = m.group(3).isEmpty() ? null : m.group(3);
		}
		String zip = null;
		String city = null;
		for (int i = 1; i < parts.length && zip == null; i++) {
			Matcher z = ZIP_AND_CITY.matcher(parts[i].trim());
			if (z.matches()) {
				zip = z.group(1);
				city = z.group(2).trim();
			}
		}

		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lng);
		_address = new MyAddress(street, number, letter, zip, city, location);
		return true;
	}

	/**
	 * The address read by the last successful passJSONObject, else null.
	 */
	public MyAddress getAddress() {
		return _address;
	}
}
