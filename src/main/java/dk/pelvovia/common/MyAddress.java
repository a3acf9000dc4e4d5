package dk.pelvovia.common;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyStrings;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A postal address with an optional position. The fields are public and may be null; the text
 * "null" counts as absent, like null.
 */
public class MyAddress implements Parcelable {

	/**
	 * Street of a position that has no known address. It is sent as an empty street name, needs
	 * no street number, and is shown as the position's coordinates.
	 */
	public static final String UNKNOWN_STREET = "?";

	/**
	 * A street number with an optional letter, e.g. "12", "12B" or "12 b", as the whole text;
	 * the empty text matches too, and so does every prefix of a match, so it can check input as it
	 * is typed. group(1) is the number, group(2) the letter (either may be null).
	 */
	public static final Pattern StreetNumberAndLetter = Pattern.compile("(?:(\\d+)\\s?(\\p{L})?)?");

	/**
	 * The street number in a typed address such as "Vestergade 12B, 8000 Aarhus": the first
	 * number that follows a word, after a space. Matches the whole text (for matches()) and works
	 * with find(); group(1) is the number, group(2) the letter right after it, or "".
	 */
	public static final Pattern StreetNumberInAddress = Pattern.compile("^.*?\\p{L}.*?\\s(\\d+)\\s*(\\p{L}?)\\b.*$");

	public String street;
	public String streetNumber;
	public String streetLetter;
	public String zip;
	public String city;
	public Location location;

	/**
	 * An empty address: every field null, so isEmpty() is true.
	 */
	public MyAddress() {
	}

	/**
	 * From a geocoder result: thoroughfare, house number split into number and letter, postal
	 * code, locality (else the sub-admin area), and the position when the result has one. A
	 * result without a house number gets an empty number, which testStreetNumber() reports as
	 * Missing.
	 */
	public MyAddress(Address address) {
		street = address.getThoroughfare();
		setStreetNumberAndLetter(address.getSubThoroughfare());
		zip = address.getPostalCode();
		city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
		if (address.hasLatitude() && address.hasLongitude()) {
			location = locationOf(address.getLatitude(), address.getLongitude());
		}
	}

	/**
	 * A copy; the location is copied too.
	 */
	public MyAddress(MyAddress other) {
		street = other.street;
		streetNumber = other.streetNumber;
		streetLetter = other.streetLetter;
		zip = other.zip;
		city = other.city;
		location = other.location != null ? new Location(other.location) : null;
	}

	public MyAddress(String street, String streetNumber, String streetLetter, String zip, String city, Location location) {
		this.street = street;
		this.streetNumber = streetNumber;
		this.streetLetter = streetLetter;
		this.zip = zip;
		this.city = city;
		this.location = location;
	}

	//-------------------------------------------------------------------------
	// Positions

	public static Location locationOf(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Null for a null location.
	 */
	public static LatLng latLngOf(Location location) {
		return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
	}

	public void setLocation(double latitude, double longitude) {
		location = locationOf(latitude, longitude);
	}

	/**
	 * Null when the address has no position.
	 */
	public LatLng getLatLng() {
		return latLngOf(location);
	}

	/**
	 * The latitude with 7 decimals and a dot, e.g. "55.6290290" (0 without a position).
	 */
	public String getLatitudeString() {
		return String.format(Locale.US, "%.7f", location != null ? location.getLatitude() : 0.0);
	}

	/**
	 * The longitude with 7 decimals and a dot, e.g. "12.6502330" (0 without a position).
	 */
	public String getLongitudeString() {
		return String.format(Locale.US, "%.7f", location != null ? location.getLongitude() : 0.0);
	}

	//-------------------------------------------------------------------------
	// Street number

	/**
	 * Unused when there is no street, or the street is UNKNOWN_STREET; otherwise Exists when a
	 * street number is set and Missing when not.
	 */
	public Field testStreetNumber() {
		if (isAbsent(street) || UNKNOWN_STREET.equals(street)) return Field.Unused;
		return isAbsent(streetNumber) ? Field.Missing : Field.Exists;
	}

	/**
	 * Number and letter together, e.g. "12B"; "" when there is no number.
	 */
	public String getStreetNumberAndLetter() {
		return part(streetNumber) + part(streetLetter);
	}

	/**
	 * Splits text such as "12B" or "12 b" into streetNumber "12" and streetLetter "B" (a letter is
	 * upper-cased). Text that is not a number with an optional letter becomes the street number
	 * as it is, trimmed, with no letter. Null or empty text clears both.
	 */
	public void setStreetNumberAndLetter(String numberAndLetter) {
		String text = numberAndLetter == null ? "" : numberAndLetter.trim();
		Matcher m = StreetNumberAndLetter.matcher(text);
		if (m.matches()) {
			streetNumber = m.group(1) != null ? m.group(1) : "";
			streetLetter = m.group(2) != null ? m.group(2).toUpperCase(Locale.ROOT) : "";
		} else {
			streetNumber = text;
			streetLetter = "";
		}
	}

	/**
	 * Takes number and letter from the text when this address has no street number; when it has
	 * the same number but no letter, takes only the letter. Null or empty text changes nothing.
	 */
	public void setStreetNumberAndLetterIfNeeded(String numberAndLetter) {
		if (MyStrings.emptyOrNull(numberAndLetter) || numberAndLetter.trim().length() == 0) return;
		if (isAbsent(streetNumber)) {
			setStreetNumberAndLetter(numberAndLetter);
			return;
		}
		if (isAbsent(streetLetter)) {
			MyAddress typed = new MyAddress();
			typed.setStreetNumberAndLetter(numberAndLetter);
			if (typed.streetNumber.equals(streetNumber.trim())) streetLetter = typed.streetLetter;
		}
	}

	//-------------------------------------------------------------------------
	// Text

	/**
	 * True when there is no street.
	 */
	public boolean isEmpty() {
		return isAbsent(street);
	}

	/**
	 * "street number+letter" and "zip city", joined by separator and leaving out absent parts,
	 * e.g. "Vestergade 12B, 8000 Aarhus". For UNKNOWN_STREET the first part is the position,
	 * "lat:55.6290;lon:12.6502". An empty address gives "". The context is not needed and may be
	 * null.
	 */
	public String toFormattedString(Context context, String separator) {
		StringBuilder first = new StringBuilder();
		if (UNKNOWN_STREET.equals(street)) {
			if (location != null) {
				first.append(String.format(Locale.US, "lat:%.4f;lon:%.4f", location.getLatitude(), location.getLongitude()));
			}
		} else {
			MyStrings.appendNonEmpty(first, part(street), " ");
			MyStrings.appendNonEmpty(first, getStreetNumberAndLetter(), " ");
		}
		StringBuilder second = new StringBuilder();
		MyStrings.appendNonEmpty(second, part(zip), " ");
		MyStrings.appendNonEmpty(second, part(city), " ");
		return MyStrings.joinNonEmpty(first.toString(), second.toString(), separator);
	}

	@Override
	public String toString() {
		return "MyAddress[street=" + street + ", streetNumber=" + streetNumber + ", streetLetter=" + streetLetter
				+ ", zip=" + zip + ", city=" + city
				+ ", location=" + (location == null ? "null" : location.getLatitude() + "," + location.getLongitude()) + "]";
	}

	private static boolean isAbsent(String s) {
		return part(s).length() == 0;
	}

	/**
	 * s trimmed, or "" for null and "null".
	 */
	private static String part(String s) {
		if (s == null) return "";
		String t = s.trim();
		return "null".equals(t) ? "" : t;
	}

	//-------------------------------------------------------------------------
	// Parcelable

	protected MyAddress(Parcel in) {
		street = in.readString();
		streetNumber = in.readString();
		streetLetter = in.readString();
		zip = in.readString();
		city = in.readString();
		location = in.readParcelable(Location.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(street);
		dest.writeString(streetNumber);
		dest.writeString(streetLetter);
		dest.writeString(zip);
		dest.writeString(city);
		dest.writeParcelable(location, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MyAddress> CREATOR = new Parcelable.Creator<MyAddress>() {
		@Override
		public MyAddress createFromParcel(Parcel in) {
			return new MyAddress(in);
		}

		@Override
		public MyAddress[] newArray(int size) {
			return new MyAddress[size];
		}
	};
}
