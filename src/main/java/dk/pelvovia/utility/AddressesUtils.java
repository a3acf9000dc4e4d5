package dk.pelvovia.utility;

import dk.pelvovia.common.MyAddress;

import java.util.ArrayList;

/**
 * Provider-specific address rules for the typed-address list. provider is the value of
 * R.string.app_provider.
 */
public final class AddressesUtils {
	private AddressesUtils() {
	}

	/**
	 * Whether a geocoder result must be left out of the list for this provider. The app defines no
	 * restricted addresses for any provider, so nothing is left out.
	 */
	public static boolean isAddressRestricted(MyAddress address, String provider) {
		return false;
	}

	/**
	 * The provider's airport pickup addresses, new objects each call: for "taxinord" and "dantaxi"
	 * the two Copenhagen Airport terminals that the airport pickup uses (terminal 3, then terminal
	 * 1); none for other providers.
	 */
	public static ArrayList<MyAddress> airportAddresses(String provider) {
		ArrayList<MyAddress> list = new ArrayList<MyAddress>();
		if ("taxinord".equals(provider) || "dantaxi".equals(provider)) {
			list.add(new MyAddress("CPH/Udenrigs, Terminal ", "3", "", "2770", "Kastrup",
					MyAddress.locationOf(55.629029, 12.650233)));
			list.add(new MyAddress("CPH/Indenrigs, Terminal ", "1", "", "2770", "Kastrup",
					MyAddress.locationOf(55.629026, 12.631235)));
		}
		return list;
	}
}
