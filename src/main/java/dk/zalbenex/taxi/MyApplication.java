/*
 * Keeps the application context in a static field and a main-looper Handler in the single enum
 * constant. The toast helpers write the message, framed by hash marks, to the debug log.
 */
package dk.zalbenex.taxi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import dk.pelvovia.Taxi.R;

public enum MyApplication {
	INSTANCE;
	private static Context _applicationContext;
	private Handler _handler;

	private MyApplication() {
		_handler = new Handler(Looper.getMainLooper());
	}

	public static synchronized void setApplicationContext(Context applicationContext) {
		MyApplication._applicationContext = applicationContext;
	}

	public static synchronized Context getApplicationContext() {
		return _applicationContext;
	}


	private void genericToast(String prefix, final String message, String postfix, int length) {
        Log.d("DEBUG", prefix + message + postfix);
	}

	public void longToast(String message) {
		genericToast("#### ", message, " ####", Toast.LENGTH_LONG);
	}

	public void shortToast(String message) {
		genericToast("## ", message, " ##", Toast.LENGTH_SHORT);
	}

   /**
    * setApplicationContext must have run first, otherwise the string lookup fails on a null
    * context.
    */
   public void networkErrorToast() {
       MyApplication.INSTANCE.longToast(_applicationContext.getString(R.string.network_error));
   }

}
