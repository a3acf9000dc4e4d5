/*
 * Registers a single listener, built from the LocationUpdateListener passed to the constructor,
 * for updates from the best enabled coarse-accuracy provider and the best enabled fine-accuracy
 * provider. startLocationService must run first, with a Context, because it fills the manager
 * fields that stopLocationService removes the listener from. The started flag only records which
 * of the two calls ran last.
 */
package dk.zalbenex.taxi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class MyLocationManager
{
    private LocationManager _coarseLocationManager;
    private LocationManager _fineLocationManager;
    private MyLocationListener _myLocationListener;
    private String _courselocationProviderName;
    private String _finelocationProviderName;
    private boolean _isStarted;
    private final float _minDist;
    private final long _minTime;

    public
    MyLocationManager(LocationUpdateListener eventListener)
    {
        Log.d("DEBUG", "-- debug -- MyLocationManager() :: MyLocationManager");
		_isStarted = false;
        _myLocationListener = new MyLocationListener(eventListener);
        // A minimum distance and time of zero ask the platform for updates as often as it produces
        // them, with no throttling.
        _minDist = 0;
        _minTime = 0;
    }

    public Location
    startLocationService(Context context)
    {
		Log.d("DEBUG", "-- debug -- startLocationService() :: MyLocationManager");

		_isStarted = true;
        // Both fields hold the same LOCATION_SERVICE manager. Only the Criteria given to
        // getBestProvider differ, and passing true limits the choice to enabled providers.
        _coarseLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        _fineLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteriaCoarse = new Criteria();
        criteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);
        _courselocationProviderName = _coarseLocationManager.getBestProvider(criteriaCoarse, true);
        // When no enabled provider matches this accuracy, no updates are requested for it.
        if (_coarseLocationManager != null && _courselocationProviderName != null){
            _myLocationListener.setCurrentLocation(null);
            _coarseLocationManager.requestLocationUpdates(_courselocationProviderName, _minTime, _minDist, _myLocationListener);
        }
        Criteria criteriaFine = new Criteria();
        criteriaFine.setAccuracy(Criteria.ACCURACY_FINE);
        _finelocationProviderName = _fineLocationManager.getBestProvider(criteriaFine, true);
        if (_fineLocationManager != null && _finelocationProviderName != null){
            _myLocationListener.setCurrentLocation(null);
            _fineLocationManager.requestLocationUpdates(_finelocationProviderName, _minTime, _minDist, _myLocationListener);
        }
        // Returns a new Location copied from the listener's stored fix, or null when none is set
        // by this point.
        if (_myLocationListener.getCurrentLocation() != null){
            return new Location(_myLocationListener.getCurrentLocation());
        }
        return null;
    }

    public void
    stopLocationService()
    {
		Log.d("DEBUG", "-- debug -- stopLocationService() :: MyLocationManager");

		_isStarted = false;
		// The null checks let this run safely before any start, when both managers are still
		// unset.
		if (_coarseLocationManager != null){
            _coarseLocationManager.removeUpdates(_myLocationListener);
        }
        if (_fineLocationManager != null){
            _fineLocationManager.removeUpdates(_myLocationListener);
        }
    }

    public boolean
	getLocationServiceState_isStarted()
	{
		return _isStarted;
	}
}
