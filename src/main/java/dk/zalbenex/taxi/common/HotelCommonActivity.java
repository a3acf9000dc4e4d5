package dk.zalbenex.taxi.common;

/**
 * Base of the hotel kiosk screens (start, time choice, contact details). They use only what
 * CommonActivity offers; this type marks them as hotel screens.
 */
public abstract class HotelCommonActivity extends CommonActivity {
}
