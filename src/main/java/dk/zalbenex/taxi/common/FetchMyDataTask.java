package dk.zalbenex.taxi.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL off the main thread and hands the body to the listener on the main thread: null when
 * the request fails or the server answers with an error status. Nothing is handed over once the
 * activity is finishing.
 */
public class FetchMyDataTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "FetchMyDataTask";
	private static final int TIMEOUT_MILLIS = 15000;

	private final Activity _activity;
	private final AsyncTaskCompleteListener<String> _listener;

	public FetchMyDataTask(Activity activity, AsyncTaskCompleteListener<String> listener) {
		_activity = activity;
		_listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		if (urls == null || urls.length == 0 || urls[0] == null) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("GET");
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.w(TAG, "HTTP " + status + " for " + urls[0]);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException | ClassCastException e) {
			Log.w(TAG, "GET " + urls[0] + " failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (_activity != null && _activity.isFinishing()) {
			return;
		}
		if (_listener != null) {
			_listener.onTaskComplete(result);
		}
	}
}
