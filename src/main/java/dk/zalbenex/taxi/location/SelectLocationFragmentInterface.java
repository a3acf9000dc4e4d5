package dk.zalbenex.taxi.location;

import dk.pelvovia.common.MyAddress;

/**
 * The result of a location screen, read by its parent once the screen has finished.
 */
public interface SelectLocationFragmentInterface
{
	/**
	 * "-1" for a position without a stored address, "0" to go back to the automatic location,
	 * otherwise the row id of a stored address. Never null.
	 */
	String getCurrentAddressId();

	/**
	 * The chosen address. With "-1" it carries at least the chosen position.
	 */
	MyAddress getCurrentAddress();
}
