package dk.pelvovia.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Looks addresses up with android.location.Geocoder on a background thread and posts the answer
 * through the given Handler (the main thread's when it is null).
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
				List<Address> found = null;
				if (appContext != null && !MyStrings.emptyOrNull(name) && Geocoder.isPresent()) {
					try {
						found = new Geocoder(appContext).getFromLocationName(name, MAX_RESULTS);
					} catch (IOException | IllegalArgumentException e) {
						Log.w(TAG, "Lookup of \"" + name + "\" failed", e);
					}
				}
				final List<Address> result = found != null ? found : Collections.<Address>emptyList();
				target.post(new Runnable() {
					@Override
					public void run() {
						listener.handleGetAddressByName(new ArrayList<Address>(result));
					}
				});
			}
		});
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
					found = new Geocoder(appContext).getFromLocation(position.latitude, position.longitude, 1);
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
