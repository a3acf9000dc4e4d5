package dk.pelvovia.common;

import org.osmdroid.util.GeoPoint;

/**
 * A car near the user, as the server reports it.
 */
public class Taxi {
	private final String _id;
	private final String _name;
	private final double _latitude;
	private final double _longitude;

	public Taxi(String id, String name, double latitude, double longitude) {
		_id = id;
		_name = name;
		_latitude = latitude;
		_longitude = longitude;
	}

	/**
	 * The car's position for the map, or null when its coordinates are not valid numbers.
	 */
	public GeoPoint getGeopoint() {
		if (Double.isNaN(_latitude) || Double.isNaN(_longitude)
				|| Math.abs(_latitude) > 90 || Math.abs(_longitude) > 180) {
			return null;
		}
		return new GeoPoint(_latitude, _longitude);
	}

	@Override
	public String toString() {
		return "Taxi[" + _id + ", " + _name + ", " + _latitude + "," + _longitude + "]";
	}
}
