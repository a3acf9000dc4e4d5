package dk.pelvovia.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Wrappers for platform calls.
 */
public final class Compatibility {
	private Compatibility() {
	}

	private static final String DEVICE_ID_PREFERENCES = "device_id";
	private static final String DEVICE_ID_KEY = "device_id";
	/** The ANDROID_ID that a batch of old devices shared, so it identifies nothing. */
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	/**
	 * A stable id for this installation: Settings.Secure.ANDROID_ID when the device has a usable
	 * one, otherwise a random UUID made on first use and kept in the shared preferences file
	 * "device_id".
	 */
	public static synchronized String getDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!MyStrings.emptyOrNull(androidId) && !SHARED_ANDROID_ID.equals(androidId)) {
			return androidId;
		}
		SharedPreferences prefs = context.getSharedPreferences(DEVICE_ID_PREFERENCES, Context.MODE_PRIVATE);
		String id = prefs.getString(DEVICE_ID_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_ID_KEY, id).commit();
		}
		return id;
	}

	/**
	 * A copy of the stored set (the one SharedPreferences returns must not be changed), or
	 * defValues when nothing is stored.
	 */
	public static Set<String> getStringSet(SharedPreferences prefs, String key, Set<String> defValues) {
		Set<String> stored = prefs.getStringSet(key, null);
		return stored == null ? defValues : new HashSet<String>(stored);
	}

	/**
	 * Stores a copy of values, so later changes to the caller's set do not reach the editor.
	 */
	public static void putStringSet(SharedPreferences.Editor editor, String key, Set<String> values) {
		editor.putStringSet(key, values == null ? null : new HashSet<String>(values));
	}

	public static void setAdapter(AbsListView view, ListAdapter adapter) {
		view.setAdapter(adapter);
	}
}
