package dk.zalbenex.taxi.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.zalbenex.taxi.MyApplication;

/**
 * The app-wide message broadcast: displayMessage sends a one-character code and a text value, and
 * every CommonReceiver registered for the action gets both.
 */
public final class CommonUtilities {

	private static final String DISPLAY_MESSAGE_ACTION = "dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE";
	private static final String EXTRA_CODE = "code";
	private static final String EXTRA_VALUE = "message";

	private CommonUtilities() {
	}

	/**
	 * Broadcasts code and value inside this app. A null context (a detached fragment's activity)
	 * falls back to the application context.
	 */
	public static void displayMessage(Context context, char code, String value) {
		if (context == null) {
			context = MyApplication.getApplicationContext();
		}
		if (context == null) {
			Log.w("CommonUtilities", "displayMessage: no context, message dropped");
			return;
		}
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_CODE, code);
		intent.putExtra(EXTRA_VALUE, value);
		context.sendBroadcast(intent);
	}

	/**
	 * Receives the messages of displayMessage. The value is never null.
	 */
	public static abstract class CommonReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			char code = intent.getCharExtra(EXTRA_CODE, '\0');
			String value = intent.getStringExtra(EXTRA_VALUE);
			onReceive(code, (value != null) ? value : "");
		}

		public abstract void onReceive(char code, String value);
	}
}
