package dk.pelvovia.utility;

import android.util.Log;

/**
 * Default uncaught-exception handler: logs the exception with its thread, then hands it on to the
 * handler that was the default when this one was made, so the platform still ends the process as
 * usual. Installing a new one over an older one of this class reuses the older one's successor,
 * so repeated installs do not build a chain.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ExceptionHandler";

	private final Thread.UncaughtExceptionHandler _next;

	public ExceptionHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		_next = (current instanceof ExceptionHandler) ? ((ExceptionHandler) current)._next : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Uncaught exception in thread \"" + thread.getName() + "\"", ex);
		if (_next != null) {
			_next.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
}
