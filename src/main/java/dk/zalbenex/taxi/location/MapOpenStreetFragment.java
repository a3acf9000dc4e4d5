package dk.zalbenex.taxi.location;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Taxi;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.IconableTextView;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.ZoomUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

/**
 * Map screen showing the user's position and up to five nearby taxis on an osmdroid MapView. Car
 * positions are polled every ten seconds between onResume and onPause. The device location comes
 * from MyLocationManager.
 */
public class MapOpenStreetFragment extends CommonFragment
{

	protected Location mCurrentLocation;

	private Timer mLiveUpdateTimer;

	/**
	 * Car markers currently on the map, kept so each reply can take the previous set off before
	 * adding the new one.
	 */
	private ArrayList<Marker> mOverlayItems;
	private Bitmap mUserLocationBitmap;
	private Bitmap mCarLocationBitmap;

	// Map utility

	private MapView mMapView;
	/**
	 * Guards the one-time map setup in onStart. It is cleared again when instance state is saved or
	 * the view is destroyed, so the setup and the location overlay are redone.
	 */
	private boolean mDidInitMap = false;
	
	private View mRootView;
	
	private SimpleLocationOverlay mMyLocationOverlay;
	private LocationUpdateListener mLocationUpdates;
	private MyLocationManager mLocationManager;
	private final Location mDefaultLocation = new Location("DefaultProvider");
	
	/**
	 * Set by any touch on the map and reset in onResume. While set, location updates and replies
	 * no longer refit the map to the markers.
	 */
	private boolean mUserHasInteractedWithMap = false;

	private ArrayList<Taxi> mTaxiArrayList = new ArrayList<Taxi>();
	/**
	 * True while a nearby-cars request is outstanding, so timer ticks do not start overlapping
	 * requests.
	 */
	private boolean mIsBusyRetrievingLocations = false;

	private Map<String,Marker> mTaxiMarkers = new HashMap<String, Marker>();
	
	

	/* ================================================================================
 	*
 	* Override Methods - Fragment Code
 	*
 	* ================================================================================*/

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		Log.d("DEBUG", "-- debug -- :: onCreateView() --> MapOpenStreetFragment");
		mOverlayItems = new ArrayList<Marker>();
		
		mRootView = inflater.inflate(R.layout.map_osm, container, false);
		mMapView = (MapView)mRootView.findViewById(R.id.map);
		return mRootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		mTaxiArrayList = new ArrayList<Taxi>();           // the list of Taxi near this location point.
		
		// Used until a real fix arrives. The values are parsed as float, so digits beyond about
		// seven significant places are lost.
		mDefaultLocation.setLatitude(Float.parseFloat(getString(R.string.location_default_latitude)));
		mDefaultLocation.setLongitude(Float.parseFloat(getString(R.string.location_default_longitude)));
		mLocationUpdates = new LocationUpdateListener()
		{
			@Override
			public void onLocationChanged(Location loc)
			{
				handleLocationUpdates(loc);
			}
		};

		// The manager is created once and reused across restarts; each onStart only restarts its
		// service.
		if (mLocationManager == null)
			mLocationManager = new MyLocationManager(mLocationUpdates);
		
		// begin listening for gps updates
		startVehiclesLocationUpdate();

		// Make a bitmap for the user's location
		prepareUserLocationBitmap();
		prepareCarLocationBitmap();

		// The bitmaps are prepared before this check. Without a map view nothing else runs and
		// location updates are stopped again.
		if (mMapView == null)
		{
			Log.e("DEBUG", "Open Street Map not working!");
			stopVehiclesLocationUpdate();
			return;
		}

		if (!mDidInitMap)
		{
			mDidInitMap = true;
			
			mMapView.setClickable(true);
	        mMapView.setBuiltInZoomControls(true);
	        mMapView.setMultiTouchControls(true);
	        mMapView.setUseDataConnection(true);
			mMapView.setFocusable(true);
			mMapView.setFocusableInTouchMode(true);
			mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);

	        mMapView.setOnTouchListener(new View.OnTouchListener()
	        {			
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					mUserHasInteractedWithMap = true;
					// Returning false lets the map still handle the gesture; the touch only
					// disables auto-fitting.
					return false;
				}
			});

			// Set up the current location marker that will be positioned in handleLocationUpdates(Location)
			if(mMyLocationOverlay == null)
			{
				mMyLocationOverlay = new SimpleLocationOverlay(mUserLocationBitmap);
				mMyLocationOverlay.setEnabled(true);
				
			}
			// The location overlay goes in first; each reply removes and re-adds it so it stays
			// above the car markers.
			mMapView.getOverlays().add(mMyLocationOverlay);

			Log.d("DEBUG", "-- debug -- setZoom(" + Integer.toString(DEFAULT_ZOOM_LEVEL) + ") - getGUIElements : MapOpenStreetFragment");
			// Not animated. Before any fix this centres on the default location.
			zoomToPoint(getCurrentGeoLocation(), false);
		}
		
		mMapView.setClickable(true);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// stop listening for gps updates; onStart starts them again
		stopVehiclesLocationUpdate();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Detach and remove markers from overlay
		if (mMyLocationOverlay != null)
		{
			mMyLocationOverlay.onDetach(mMapView);
			mMapView.getOverlays().remove(mMyLocationOverlay);
		}

		// Detach and clear tiles to release memory
		if (mMapView != null)
		{
			mMapView.onDetach();
			mMapView.getTileProvider().clearTileCache();
		}

		// Cleared only after detaching. setGenericOverlay and zoomToFitAllMarkers check for null.
		mMapView = null;
		mMyLocationOverlay = null;
		mDidInitMap = false;

		// Recycle the bitmaps so that the memory that was previously used by them is not leaked
		if (mUserLocationBitmap != null)
		{
			// onStart prepares both bitmaps again before they are used.
			mUserLocationBitmap.recycle();
			mUserLocationBitmap = null;
		}
		
		if (mCarLocationBitmap != null)
		{
			mCarLocationBitmap.recycle();
			mCarLocationBitmap = null;
		}
		
		// stop listening for gps updates
		stopVehiclesLocationUpdate();
		// timerStop also starts one last fetch if a location is known.
		timerStop();
	}

	// @see CommonFragment
	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle)
	{
		mUserHasInteractedWithMap = bundle.val(mUserHasInteractedWithMap);
		mDidInitMap = bundle.val(mDidInitMap);

		// Cleanup memory

		if (mMapView != null)
		{
			// Everything is taken off the map, markers included; passing the overlay list to its
			// own removeAll empties it. Because mDidInitMap is reset, onStart builds and adds a
			// new location overlay.
			if (mMyLocationOverlay != null)
				mMapView.getOverlays().remove(mMyLocationOverlay);

			if (mMyLocationOverlay != null)
			{
				mMapView.getOverlays().remove(mMyLocationOverlay);
				mMyLocationOverlay = null;
			}

			// Remove all marker
			mMapView.getOverlays().removeAll(mMapView.getOverlays());
		}

		// Flag map view to be initialized !
		mDidInitMap = false;

		if (mOverlayItems != null)
			mOverlayItems.clear();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Cleanup memory

		if (mMapView != null)
		{
			// Same teardown, but the overlay reference is kept, so onStart re-adds that overlay
			// instead of creating one.
			if (mMyLocationOverlay != null)
				mMapView.getOverlays().remove(mMyLocationOverlay);

			// Remove all marker
			mMapView.getOverlays().removeAll(mMapView.getOverlays());
		}

		// Flag map view to be initialized !
		mDidInitMap = false;

		if (mOverlayItems != null)
			mOverlayItems.clear();
	}

	@Override
	public void onResume()
	{
		Log.d("DEBUG", "-- debug -- :: onResume() --> MapOpenStreetFragment");

		super.onResume();
		
		// The markers of the old list are taken off the map before the list is replaced.
		if (mMapView != null)
			mMapView.getOverlays().removeAll(mOverlayItems);
		mOverlayItems = new ArrayList<Marker>();
		// Each resume re-enables auto-fitting until the user touches the map again.
		mUserHasInteractedWithMap = false;

		// find cars near by
		liveUpdateTimerStart();
	}

	@Override
	public void onPause()
	{
		Log.d("DEBUG", "-- debug -- :: onPause() --> MapOpenStreetFragment");

		super.onPause();

		// find cars near by
		timerStop();
	}
	
	public View getRootView()
	{
		return mRootView;
	}
	

	/* ================================================================================
	 *
	 * Custom Methods
	 *
	 * ================================================================================*/

	/**
	 *
	 * Zooms in on location and updates map
	 */

	private void handleLocationUpdates(Location location)
	{
		Log.d("DEBUG", "-- debug -- :: handleLocationUpdates() --> MapOpenStreetFragment");
		mCurrentLocation = location;
		// mCurrentLocation is stored even when LocationGuesser yields no location; only the
		// overlay move and the refit are skipped then.
		if (LocationGuesser.updateLocation(mDbHelper, location).location == null)
			return;

		// Update location
		if (mMyLocationOverlay != null)
		{
			mMyLocationOverlay.setLocation(getCurrentGeoLocation());

			mMapView.invalidate();
		}

		zoomToFitAllMarkers();
	}

	private GeoPoint getCurrentGeoLocation()
	{
		// Never returns null: falls back to the default location read in onStart.
		if (mCurrentLocation == null)
		{
			return new GeoPoint(mDefaultLocation.getLatitude(), mDefaultLocation.getLongitude());
		}
		return new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
	}
	
	private void zoomToPoint(GeoPoint target)
	{
		zoomToPoint(target, true);
	}
	
	private void zoomToPoint(GeoPoint target, boolean animate)
	{
		Log.d("DEBUG", "-- debug -- :: zoomToPoint() --> MapOpenStreetFragment");
		
		// Falls back first to the overlay's position, then to the current or default location. The
		// last step never yields null.
		if (target == null)
			target = mMyLocationOverlay.getMyLocation();
		if (target == null)
			target = getCurrentGeoLocation();
		if (target != null)
		{
	        // boundary box
            final int minimumRangeMeters = 1;
            // calculateZoomLevel already caps at DEFAULT_ZOOM_LEVEL, so the min is a second cap.
            int zoom = Math.min(calculateZoomLevel(minimumRangeMeters), DEFAULT_ZOOM_LEVEL);
            
            Log.d("DEBUG", "Move to LatLng = " + target + ", zoom = " + zoom);

            if (animate)
            {
            	mMapView.getController().setCenter(target);
            	mMapView.getController().zoomTo(zoom);
	        }
	        else
	        {
	        	mMapView.getController().setCenter(target);
	        	mMapView.getController().zoomTo(zoom);
	        }
		}
	}
	
	// ZOOM LEVEL CALCULATION
	private int calculateZoomLevel(int rangeMeters)
	{
		// Returns the lowest zoom, counting the whole-world level as 1, at which the screen width
		// in pixels spans no more than rangeMeters meters. The result is capped at
		// DEFAULT_ZOOM_LEVEL.
		Log.d("DEBUG", "-- debug -- :: calculateZoomLevel() --> MapOpenStreetFragment");
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		double widthPixels = metrics.widthPixels;
		double equatorLength = 40075004.0; // in meters
		// Meters per pixel of one 256-pixel world tile: 40075004 / 256 ≈ 156543.
		double metersPerPixel = equatorLength / 256.0;
		int zoomLevel = 1;
		// Each halving is one zoom step. With the 1 meter passed from zoomToPoint, even a 1-pixel
		// width needs 18 halvings (156543 / 2^18 ≈ 0.6). That gives 19, so the cap always applies.
		while ((widthPixels * metersPerPixel) > rangeMeters)
		{
			metersPerPixel /= 2;
			++zoomLevel;
		}
		if (zoomLevel > DEFAULT_ZOOM_LEVEL)
		{
			Log.d("DEBUG", "-- debug -- zoomLevel = " + zoomLevel + " ! reached max = " + DEFAULT_ZOOM_LEVEL + " :: calculateZoomLevel() --> MapOpenStreetFragment");
			zoomLevel = DEFAULT_ZOOM_LEVEL;
		}
		return zoomLevel;
	}

	private void startVehiclesLocationUpdate()
	{
		// Starts device location updates, which reach handleLocationUpdates through
		// mLocationUpdates.
		mLocationManager.startLocationService(getContext());
	}

	private void stopVehiclesLocationUpdate()
	{
		mLocationManager.stopLocationService();
	}
	
	/*
	 * Zooms to bounds of all its markers
	 */
	
	private void zoomToFitAllMarkers()
	{
		// Make a list of geopoints from the markers
		List<GeoPoint> listOfPoints = new ArrayList<GeoPoint>();
		for (Taxi taxi : mTaxiArrayList)
		{
			listOfPoints.add(taxi.getGeopoint());
		}
		
		// The user's own position is included so the fitted box shows both the user and the cars.
		if (mCurrentLocation != null)
		{
			listOfPoints.add(new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
		}
		
		// Zoom to the newly generated list of points
		if (listOfPoints.size() > 0 && mUserHasInteractedWithMap == false)
		{
			// Fitting overrides any manual pan or zoom, which is why it is skipped once the user
			// has touched the map.
			BoundingBox bb = BoundingBox.fromGeoPoints(listOfPoints);
			if (mMapView != null)
			{
				ZoomUtil.zoomToBoundingBox(mMapView, bb);
			}
			
		}

	}

	private void liveUpdateTimerStart()
	{
		// Only one timer runs; starting again while one exists does nothing.
		if (mLiveUpdateTimer == null)
		{
			Log.d("DEBUG", "-- debug -- :: timerStart() --> MapOpenStreetFragment");

			mLiveUpdateTimer = new java.util.Timer();

			// define the run() method
			final Runnable timerMethodRunnable = new Runnable()
			{
				public void run()
				{
					liveUpdateTimerCallback();
				}
			};

			// TimerTask runs on the timer's own thread, so the fetch is posted to the UI thread.
			// The first tick comes after 1 s, then every 10 s at a fixed rate.
			mLiveUpdateTimer.scheduleAtFixedRate(new TimerTask()
			{
				public void run()
				{
					// call activity from MainUiThread
					if (timerMethodRunnable != null)
					{
						MapOpenStreetFragment.this.getActivity().runOnUiThread(timerMethodRunnable);
					}
				}
			}, 1000, 10000);

		}
	}

	//run find cars tasks ...
	
	private void liveUpdateTimerCallback()
	{		
		// A tick is dropped while a request is outstanding. With no location yet, the flag is
		// released at once.
		if (mIsBusyRetrievingLocations == false)
		{
			mIsBusyRetrievingLocations = true;

			if (mCurrentLocation != null)
			{
				retrieveCarsNearBy();
			}
			else 
				mIsBusyRetrievingLocations = false;
		}
	}

	private void timerStop()
	{
		if (mLiveUpdateTimer == null)
			return;

		Log.d("DEBUG", "-- debug -- :: timerStop() --> MapOpenStreetFragment");

		// cancel stops future ticks; purge drops the cancelled task from the timer queue.
		mLiveUpdateTimer.cancel();
		mLiveUpdateTimer.purge();
		// After clearing, one more fetch is started directly, on the calling thread.
		mLiveUpdateTimer = null;

		// run one more live Data Update
		liveUpdateTimerCallback();
	}

	private void retrieveCarsNearBy()
	{
		// create vehicle near-by request
		
		OrderRequest request = new OrderRequest(getApplicationContext());
		
		// get user credentials !
		
		mDbHelper.open();
		// The configured phone number serves as the user identification in the request.
		String appIdentifier = mDbHelper.getConfigPhone();
		mDbHelper.close();
		
		request.setUserIdentification(appIdentifier);	
		// The reply holds at most five cars.
		request.setMaxResult(5);
		request.setLocation(mCurrentLocation);
		
		request.generateVehiclesAroundMeRequest();
		request.send(new OrderRequest.Callback()
		{
			public void onReply(OrderReply reply, Exception e)
			{
				// With a null reply the old markers and car list stay as they were, and so they do
				// when the last fetch of onDestroyView answers after the map is gone. The busy flag
				// is cleared either way.
				if (reply != null && mMapView != null)
				{
					// Remove old markers
					List<Marker> overlaysCopy = new ArrayList<Marker>();
					// Iterating over a copy lets markers be removed from mOverlayItems without a
					// ConcurrentModificationException.
					overlaysCopy.addAll(mOverlayItems);

					for (Marker marker : overlaysCopy)
					{
						mOverlayItems.remove(marker);
						mMapView.getOverlays().remove(marker);
					}
					mOverlayItems.removeAll(mOverlayItems);
					mTaxiArrayList.removeAll(mTaxiArrayList);
					mTaxiArrayList.addAll(reply.getCarsNearbyList());
					
					// create new map points (car markers)
					
					for (Taxi car : mTaxiArrayList)
					{
						// Null when the car has no position or the map view is gone. Such cars
						// stay in mTaxiArrayList but get no marker.
						Marker item = setGenericOverlay(mCarLocationBitmap, car.getGeopoint(), TaxipinAnchor);
						
						if (item != null)
							mOverlayItems.add(item);
					}
					
					// Adjust zoom to fit all markers
					
					zoomToFitAllMarkers();
					
					if (mMapView != null)
					{
						mMapView.invalidate();
						// Removing and re-adding moves the location overlay to the end of the
						// list, so it is drawn on top of the new car markers.
						mMapView.getOverlays().remove(mMyLocationOverlay);
						mMapView.getOverlays().add(mMyLocationOverlay);
					
					}
					// display message
					
					CommonUtilities.displayMessage(getActivity(), '\u00a7', Integer.valueOf(mTaxiArrayList.size()).toString());
					
				}
				
				// finished retrieving car locations
				mIsBusyRetrievingLocations = false;

			}
		});
	}
	
	/*
	 * Create a random location from a generic location (used for DEBUG)
	 */
	
	public static Location randomLocation(double lat, double lon, int radiusMeters)
	{
		// Debug helper that returns a uniformly distributed point within radiusMeters of (lat,
		// lon).
		Random r = new Random();

		// 1 degree of latitude is approximately 111 km. So convert the
		// radius in meters to radius in degrees.
		// Depending on latitude, one degree of longitude is from 0 up to 111 km.
		double rd = radiusMeters / 111000.0f;

		// pick a distance
		double d = Math.sqrt(r.nextDouble()) * rd; // sqrt
													// to get
													// uniform
													// distribution.

		// pick a direction
		double t = Math.PI * 2 * r.nextDouble(); 

		// Example: a radius of 2000 m gives rd ≈ 0.018°. At latitude 60 the longitude offset is
		// divided by cos = 0.5, so it can reach about 0.036°.
		double deltaX = d * Math.cos(t);
		double deltaY = d * Math.sin(t);

		// have to adjust deltaX according to current lat for conversion
		// back to degrees of longitude
		deltaX = deltaX / Math.cos(Math.toRadians(lat));

		// offset the starting location by deltaX,deltaY

		double resX = lon + deltaX;
		double resY = lat + deltaY;

		Location rloc = new Location("");
		rloc.setLatitude(resY);
		rloc.setLongitude(resX);
		return rloc;
	}
	
	public static String getTestString()
	{
		
		// DEBUG retrieve some random location(s)
		
		final double r_lat = 55.6240413;
		final double r_lng = 12.2993598;

		int radius = 2000; // radius in meters

		// Five independent points within 2 km of the same centre, one per vehicle in the reply
		// below.
		Location loc1 = randomLocation(r_lat, r_lng, radius);
		Location loc2 = randomLocation(r_lat, r_lng, radius);
		Location loc3 = randomLocation(r_lat, r_lng, radius);
		Location loc4 = randomLocation(r_lat, r_lng, radius);
		Location loc5 = randomLocation(r_lat, r_lng, radius);

		// debug
		
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
				+ "<Confirmation specCreateTime=\"2009-11-17T15:00:00\" version=\"1.3\">"
				+ "<TlgIdentification createTime=\"2016-09-19T09:07:59\" seqnum=\"7\" type=\"VehiclesAroundMeRequest\" />"
				+ "<UserIdentification type=\"iphone\" phoneNum=\"55555555\" hash=\"d4d896f61ce6091619793363a3e94bc5\" />"
				+ "<Answer code=\"0\">"
				+ "<VehicleList>"
				// vechicle 1
				+ "<Vehicle id=\"111\">"
				+ "<Location gpsRef=\"wgs-84\" latitude=\""
				+ loc1.getLatitude()
				+ "\" longitude=\""
				+ loc1.getLongitude()
				+ "\" timestamp=\"2016-11-18T16:34:55\" /></Vehicle>"
				// vechicle 2
				+ "<Vehicle id=\"222\" >"
				+ "<Location gpsRef=\"wgs-84\" latitude=\""
				+ loc2.getLatitude()
				+ "\" longitude=\""
				+ loc2.getLongitude()
				+ "\" timestamp=\"2016-11-18T16:34:55\" /></Vehicle>"
				// vechicle 3
				+ "<Vehicle id=\"333\" >"
				+ "<Location gpsRef=\"wgs-84\" latitude=\""
				+ loc3.getLatitude()
				+ "\" longitude=\""
				+ loc3.getLongitude()
				+ "\" timestamp=\"2016-11-18T16:34:55\" /></Vehicle>"
				// vechicle 4
				+ "<Vehicle id=\"444\" >"
				+ "<Location gpsRef=\"wgs-84\" latitude=\""
				+ loc4.getLatitude()
				+ "\" longitude=\""
				+ loc4.getLongitude()
				+ "\" timestamp=\"2016-11-18T16:34:55\" /></Vehicle>"
				// vechicle 5
				+ "<Vehicle id=\"555\" >"
				+ "<Location gpsRef=\"wgs-84\" latitude=\""
				+ loc5.getLatitude()
				+ "\" longitude=\""
				+ loc5.getLongitude()
				+ "\" timestamp=\"2016-11-18T16:34:55\" /></Vehicle>"
				+ "</VehicleList></Answer></Confirmation>";

		Log.d("", xml);
		
		return xml;
	}
	
	/*-------------------- bitmap creation -------------------*/
	
    private Marker setGenericOverlay(Bitmap icon, GeoPoint point, float[] anchor)
    {
        // Create a new overlay item.
    	
    	Marker item = null;
    	
    	// Returns null when the point or the map view is missing. A created marker is added to the
    	// map here, and the caller must keep it to remove it later.
    	if (point != null && mMapView != null)
    	{
    		item = new Marker(mMapView);
    		
        	// set icon
        	
        	item.setTitle(null);
        	item.setSnippet(null);
        	item.setPosition(point);
        	// The drawable wraps the shared bitmap, which onDestroyView recycles.
        	item.setIcon(new BitmapDrawable(getResources(), icon)); // important!! set the default icon
        	item.setInfoWindow(null);
            mMapView.getOverlays().add(item);

            // show marker info
            
            item.showInfoWindow();
    	}

        return item;
    }
    
    private void prepareUserLocationBitmap()
	{
		// Make a bitmap for the user's location
		
		IconableTextView view = new IconableTextView(getContext());
		TypedValue pinsize = new TypedValue();
		getResources().getValue(R.dimen.icofont_location_pin_size, pinsize, true);
		view.setIcon(R.string.icons, R.string.location_pin, pinsize.getFloat());
		view.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_accent));
		// The drawing cache stays empty until the view has a size. The 58 × 88 px size is fixed,
		// not scaled for screen density.
		view.layout(0, 0, 58, 88);
		view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		view.setDrawingCacheEnabled(true);
		mUserLocationBitmap = Bitmap.createBitmap(view.getDrawingCache());
	}
	
	private void prepareCarLocationBitmap()
	{
		// Make a bitmap for the car's location
		
		// pin size
		
		TypedValue pinsize = new TypedValue();
		getResources().getValue(R.dimen.icofont_car_pin_size, pinsize, true);
		float size = pinsize.getFloat();

		// padding factor
		TypedValue padding = new TypedValue();
		getResources().getValue(R.dimen.icofont_car_pin_padding_factor, padding, true);
		float text_top_padding = padding.getFloat();
		
		IconableTextView view = new IconableTextView(getContext());
		// Glyph size is the pin size divided by the padding factor. The top padding is size /
		// 2.55; for example, size 100 gives a 39 px pad.
		view.setIcon(R.string.icons, R.string.taxi, size / text_top_padding);
		view.setPadding(0, (int)(size / 2.55f), 0, 0);
		view.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_taxi_icon));
		// Laid out as a size × size square; a corner radius of size / 2 turns the border into a
		// circle.
		view.layout(0, 0, (int)size, (int)size);
		view.setDrawingCacheEnabled(true);
		view.setGravity(Gravity.CENTER);
		
		GradientDrawable circleBorder = new GradientDrawable();
		circleBorder.setCornerRadius(size / 2.0f);
		final int stroke = 2;
		circleBorder.setStroke(stroke, ContextCompat.getColor(getContext(), R.color.icon_taxi_border));

		// Before Jelly Bean only the border is applied and no fill colour is set. setBackground
		// needs API 16.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			view.setBackgroundDrawable(circleBorder);
		}
		else
		{
			circleBorder.setColors(new int[]{ContextCompat.getColor(getContext(), R.color.icon_taxi_background),
					ContextCompat.getColor(getContext(), R.color.icon_taxi_background)});
			view.setBackground(circleBorder);
		}
		mCarLocationBitmap = Bitmap.createBitmap(view.getDrawingCache());
	}
	
	/*--------------------    Private Variables    -------------------*/
	
	// Specifies the default osmdroid map zoom level.
	private static final int DEFAULT_ZOOM_LEVEL = 18;
	
	// Anchor values for the taxi icon
	private static final float[] TaxipinAnchor =
	{
			0.36f, 0.95652175f, // mid of bottom pin icon
			0.36f, 0.0f
	};
}
