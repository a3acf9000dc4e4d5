/*
 * Sets up process-wide state when the app starts. attachBaseContext runs before onCreate and wraps
 * the base context in a locale read from the default shared preferences. onCreate then stores the
 * application context in the MyApplication enum, registers a notification channel and gives the
 * context to the hotel tablet session singleton. A Firebase analytics instance is created on first
 * request and reused after that.
 */
package dk.zalbenex.taxi;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.tablet.HotelTabletSessionSingleton;
import dk.zalbenex.taxi.config.Config;

import java.util.Locale;

public class MyApp extends Application {

	private FirebaseAnalytics mTracker;

	@Override
	public void onCreate() {
		super.onCreate();

		// setup our global application context
		MyApplication myApp = MyApplication.INSTANCE;
		// Referencing INSTANCE on the line above runs the enum constructor here on the main
		// thread. The context stored now is what the dialog factories read back later, so this
		// must happen before any of them runs.
		MyApplication.setApplicationContext(getApplicationContext());

		createNotificationChannel();

		// grab context so we can set values
		HotelTabletSessionSingleton.getInstance().setContext(getApplicationContext());
		HotelTabletSessionSingleton.getInstance().setPrimaryLanguageInSharedPreferences();

	}

	@Override
	protected void attachBaseContext(Context base) {
		// Runs before onCreate, so every resource lookup in the app already sees the stored
		// language.
		super.attachBaseContext(updateBaseContextLocale(base));
	}

	private Context updateBaseContextLocale(Context context) {
		// obtain language from shared preferences.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the configured primary language when the preference key has never been
		// written.
		String language = prefs.getString("primaryLanguage", Config.HOTEL_APP_PRIMARY_LANGUAGE);
		Locale locale = new Locale(language);
		// This also changes the JVM-wide default, which affects number and date formatting as well
		// as resources.
		Locale.setDefault(locale);
		// The check is strictly greater than N, so API 24 itself takes the legacy path.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			return updateResourcesLocale(context, locale);
		}
		return updateResourcesLocaleLegacy(context, locale);
	}

	private Context updateResourcesLocale(Context context, Locale locale) {
		// Copies the configuration so the base context's own resources stay untouched; only the
		// returned context carries the new locale.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}

	@SuppressWarnings("deprecation")
	private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		// The older path changes the resources' configuration in place and returns the same
		// context it was given.
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return context;
	}

	@Override
	public Context createConfigurationContext(Configuration overrideConfiguration) {
		return super.createConfigurationContext(overrideConfiguration);
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance; getTracker also
	 * goes through here.
	 */
	public synchronized FirebaseAnalytics getSynchronizedTracker() {
		if (mTracker == null) {
			mTracker = FirebaseAnalytics.getInstance(this);
		}
		return mTracker;
	}

	public FirebaseAnalytics getTracker() {
		return getSynchronizedTracker();
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26. Creating the same id again on every start
		// keeps the channel registered without making a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "1";
			CharSequence channel_name = "General";
			String channel_description = "All notifications";
			int channel_importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel hotelAppChannel = new NotificationChannel(channelId, channel_name, channel_importance);
			hotelAppChannel.setDescription(channel_description);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(hotelAppChannel);
		}
	}

}
