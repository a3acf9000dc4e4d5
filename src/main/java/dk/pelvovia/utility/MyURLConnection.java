package dk.pelvovia.utility;

import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * URLConnection helpers.
 */
public final class MyURLConnection {
	private MyURLConnection() {
	}

	/**
	 * Closes an HTTP connection, which also makes a read blocked on it in another thread fail.
	 * Null, and connections that are not HTTP, are left alone.
	 */
	public static void disconnect(URLConnection connection) {
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}
}
