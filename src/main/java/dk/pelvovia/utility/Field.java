package dk.pelvovia.utility;

/**
 * State of an optional part of an address, see MyAddress.testStreetNumber().
 */
public enum Field {
	/** The part is there and is sent. */
	Exists,
	/** The part is needed but absent, so the user is asked for it. */
	Missing,
	/** The part does not apply, so it is neither sent nor asked for. */
	Unused
}
