package dk.zalbenex.taxi.config;

/**
 * Build-time settings of this app.
 */
public final class Config {

    private Config() {
    }

    /**
     * Shows the cars near the user on the order screen (layout mainmenu_cars_around_me).
     */
    public static final boolean FEATURE_CARS_AROUND_ME = true;

    /**
     * The standard attributes offered in the options screen; empty hides the options rows. Dog
     * and StationWagon are left out: they share their codes with Pets and Bags, and two rows with
     * one code would be checked and unchecked together.
     */
    public static final StdAttribute[] ATTRIBUTE_LIST = {
        StdAttribute.Pets,
        StdAttribute.Bike,
        StdAttribute.Bikes,
        StdAttribute.Estate,
        StdAttribute.FourPeople,
        StdAttribute.SixPeople,
        StdAttribute.SevenPeople,
        StdAttribute.EightPeople,
        StdAttribute.Bags,
        StdAttribute.Handicap,
    };

    /**
     * ISO country codes of the addresses the app accepts from the geocoder (compared ignoring
     * case).
     */
    public static final String[] APP_COUNTRIES_LIST = { "DK" };

    /**
     * Address source id; null means addresses come from OpenStreetMap.
     */
    public static final String HERE_COM_APP_ID = null;

    /**
     * Language codes of the hotel screens: the primary one is the default.
     */
    public static final String HOTEL_APP_PRIMARY_LANGUAGE = "en";
    public static final String HOTEL_APP_ALTERNATIVE_LANGUAGE = "da";

    /**
     * Step, in minutes, of the hotel pre-order time picker.
     */
    public static final int TIME_PICKER_INTERVAL_FOR_RESERVATION = 15;
}
