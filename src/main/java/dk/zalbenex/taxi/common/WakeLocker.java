package dk.zalbenex.taxi.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for a short while, e.g. when a message about an order arrives.
 */
public final class WakeLocker {

	private static final long WAKE_MILLIS = 10000L;

	private static PowerManager.WakeLock _wakeLock;

	private WakeLocker() {
	}

	/**
	 * Wakes the screen and keeps it on for ten seconds; a new call restarts the ten seconds.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void wakeup(Context context) {
		if (context == null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			return;
		}
		if (_wakeLock != null && _wakeLock.isHeld()) {
			_wakeLock.release();
		}
		_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "WakeLocker:wakeup");
		_wakeLock.acquire(WAKE_MILLIS);
	}
}
