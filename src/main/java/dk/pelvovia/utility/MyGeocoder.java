package dk.pelvovia.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Looks addresses up with android.location.Geocoder on a background thread and posts the answer
 * through the given Handler (the main thread's when it is null). All lookups go through one
 * Geocoder, the one geocoder(Context) returns.
 */
public final class MyGeocoder {
	private MyGeocoder() {
	}

	private static final String TAG = "MyGeocoder";
	private static final int MAX_RESULTS = 10;

	public interface OnGetAddressByName {
		/** addresses is never null; it is empty when nothing was found or the lookup failed. */
		void handleGetAddressByName(List<Address> addresses);
	}

	public interface OnAddressRetrieved {
		/** Called only when an address was found; lat and lng are the position asked about. */
		void handleAddressRetrieved(Address address, double lat, double lng);
	}

	/** One worker, so lookups run one at a time in the order they were asked for. */
	private static final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "MyGeocoder");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Addresses matching a typed text. The listener always gets a list, empty on failure or when
	 * context is null.
	 */
	public static void getAddress(Context context, Handler handler, final OnGetAddressByName listener, final String name) {
		final Context appContext = context == null ? null : context.getApplicationContext();
		final Handler target = handlerOrMain(handler);
		_worker.execute(new Runnable() {
			@Override
			public void run() {
				if (appContext == null || MyStrings.emptyOrNull(name) || !Geocoder.isPresent()) {
					postAddresses(target, listener, null);
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// From API 33 the answer comes to a listener; the blocking form is deprecated.
					try {
						geocoder(appContext).getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
							@Override
							public void onGeocode(List<Address> addresses) {
								postAddresses(target, listener, addresses);
							}

							@Override
							public void onError(String message) {
								Log.w(TAG, "Lookup of \"" + name + "\" failed: " + message);
								postAddresses(target, listener, null);
							}
						});
					} catch (IllegalArgumentException e) {
						Log.w(TAG, "Lookup of \"" + name + "\" failed", e);
						postAddresses(target, listener, null);
					}
					return;
				}
				List<Address> found = null;
				try {
					found = geocoder(appContext).getFromLocationName(name, MAX_RESULTS);
				} catch (IOException | IllegalArgumentException e) {
					Log.w(TAG, "Lookup of \"" + name + "\" failed", e);
				}
				postAddresses(target, listener, found);
			}
		});
	}

	/** Hands a copy of found (an empty list when null) to the listener on target. */
	private static void postAddresses(Handler target, final OnGetAddressByName listener, List<Address> found) {
		final List<Address> result = found != null ? new ArrayList<Address>(found) : new ArrayList<Address>();
		target.post(new Runnable() {
			@Override
			public void run() {
				listener.handleGetAddressByName(result);
			}
		});
	}

	private static Geocoder _geocoder;
	private static Context _geocoderContext;
	private static Locale _geocoderLocale;

	/**
	 * The Geocoder the lookups use: one per application context, made again when the default
	 * locale changes (the hotel screens switch it).
	 */
	public static synchronized Geocoder geocoder(Context context) {
		Context appContext = context.getApplicationContext();
		Locale locale = Locale.getDefault();
		if (_geocoder == null || _geocoderContext != appContext || !locale.equals(_geocoderLocale)) {
			_geocoder = new Geocoder(appContext, locale);
			_geocoderContext = appContext;
			_geocoderLocale = locale;
		}
		return _geocoder;
	}

	/**
	 * The nearest address of a position. The listener is called only if one is found; an address
	 * without coordinates of its own gets those of the position.
	 */
	public static void getAddress(Context context, Handler handler, final OnAddressRetrieved listener, final LatLng position) {
		final Context appContext = context == null ? null : context.getApplicationContext();
		final Handler target = handlerOrMain(handler);
		if (appContext == null || position == null) return;
		_worker.execute(new Runnable() {
			@Override
			public void run() {
				if (!Geocoder.isPresent()) return;
				List<Address> found = null;
				try {
					found = geocoder(appContext).getFromLocation(position.latitude, position.longitude, 1);
				} catch (IOException | IllegalArgumentException e) {
					Log.w(TAG, "Lookup of " + position + " failed", e);
				}
				if (found == null || found.isEmpty() || found.get(0) == null) return;
				final Address address = found.get(0);
				if (!address.hasLatitude() || !address.hasLongitude()) {
					address.setLatitude(position.latitude);
					address.setLongitude(position.longitude);
				}
				target.post(new Runnable() {
					@Override
					public void run() {
						listener.handleAddressRetrieved(address, position.latitude, position.longitude);
					}
				});
			}
		});
	}

	private static Handler handlerOrMain(Handler handler) {
		return handler != null ? handler : new Handler(Looper.getMainLooper());
	}
}
