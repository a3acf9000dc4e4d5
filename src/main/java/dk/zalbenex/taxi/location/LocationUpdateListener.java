package dk.zalbenex.taxi.location;

import android.location.Location;

/**
 * Gets each position fix that MyLocationManager receives.
 */
public interface LocationUpdateListener
{
	void onLocationChanged(Location location);
}
