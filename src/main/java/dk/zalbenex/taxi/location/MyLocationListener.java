package dk.zalbenex.taxi.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * Registered with the location providers: it keeps the last fix and hands each fix on to the
 * LocationUpdateListener it was made with.
 */
public class MyLocationListener implements LocationListener
{
	private final LocationUpdateListener _updateListener;
	private Location _currentLocation;

	public MyLocationListener(LocationUpdateListener updateListener)
	{
		_updateListener = updateListener;
	}

	/**
	 * Sets the kept fix; null forgets it.
	 */
	public void setCurrentLocation(Location location)
	{
		_currentLocation = location;
	}

	/**
	 * The last fix, or null when there has been none since it was last cleared.
	 */
	public Location getCurrentLocation()
	{
		return _currentLocation;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (location == null)
			return;
		_currentLocation = location;
		if (_updateListener != null)
			_updateListener.onLocationChanged(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Log.d("DEBUG", "-- debug -- onStatusChanged(" + provider + ", " + status + ") :: MyLocationListener");
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		Log.d("DEBUG", "-- debug -- onProviderEnabled(" + provider + ") :: MyLocationListener");
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		Log.d("DEBUG", "-- debug -- onProviderDisabled(" + provider + ") :: MyLocationListener");
	}
}
