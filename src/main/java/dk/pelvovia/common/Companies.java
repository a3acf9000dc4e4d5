/*
 * Keeps the list of taxi companies and their image files up to date, and hands them out to
 * callers. updateCompaniesIfNeeded asks the server for system info. If the favorite list date
 * shows the stored list is stale, it requests the favorite list and stores the companies and their
 * file URLs through DbAdapter. It then starts a background DownloadTask that fetches each missing
 * file. The static DownloadLock guards the current downloadTask and the registered
 * downloadCallback, which is posted to the main thread after list changes and stored files.
 * Readers get companies from the database, or from a JSON string resource when the database has
 * none, with phone numbers reduced to digits and icons decoded from the stored files.
 */
package dk.pelvovia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.utility.MyURLConnection;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.preference.MyPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Companies {

	public static abstract interface OnDownloadCompletedCallback {

		public abstract void onDownloadCompleted();
	}

	/**
	 * Guards downloadTask and downloadCallback, together with the database checks and writes that
	 * decide whether a new download replaces the current one; shared by every Data instance.
	 */
	private static final Object DownloadLock = new Object();
	/**
	 * Listener notified after list changes and stored files; each updateCompaniesIfNeeded call
	 * replaces it, and only a download that finishes as the current task clears it.
	 */
	private static OnDownloadCompletedCallback downloadCallback;
	/**
	 * Task currently allowed to fetch and store files, or null when none is registered; a task
	 * that finds it is no longer this one stops at its next check.
	 */
	private static Data.DownloadTask downloadTask;

	/**
	 * Same list as getCompanyList, keeping only entries whose phoneNum is neither null nor empty.
	 */
	public static List<OrderReply.Favorite> getCompanyListRequirePhoneNum(DbAdapter mDbHelper) {
		List<OrderReply.Favorite> companyList = getCompanyList(mDbHelper);
		List<OrderReply.Favorite> filteredCompanyList = new ArrayList<OrderReply.Favorite>(companyList.size());
		for (OrderReply.Favorite company : companyList) {
			if (!MyStrings.emptyOrNull(company.phoneNum))
				filteredCompanyList.add(company);
		}
		return filteredCompanyList;
	}

	/**
	 * Keeps only companies with a non-empty id, so getSelectedCompany can compare ids without null
	 * checks.
	 */
	public static List<OrderReply.Favorite> getCompanyListRequireId(DbAdapter mDbHelper) {
		List<OrderReply.Favorite> companyList = getCompanyList(mDbHelper);
		List<OrderReply.Favorite> filteredCompanyList = new ArrayList<OrderReply.Favorite>(companyList.size());
		for (OrderReply.Favorite company : companyList) {
			if (!MyStrings.emptyOrNull(company.id))
				filteredCompanyList.add(company);
		}
		return filteredCompanyList;
	}

	public static List<OrderReply.Favorite> getCompanyList(DbAdapter mDbHelper) {
		List<OrderReply.Favorite> companyList = getDynamicCompanyList(mDbHelper);
		// When the database holds no companies the bundled JSON resource is used instead; that
		// result is null if the JSON fails to parse, which is handled below.
		if (companyList.isEmpty()) {
			companyList = getHardcodedCompanyList(mDbHelper.getContext());
		}
		Context mContext = mDbHelper.getContext();
		String countryCode = mContext.getString(R.string.country_code);
		// country_code must hold at least two comma-separated parts, or reading index 1 below
		// throws; the first part is used as a regular expression prefix and the second as its
		// replacement.
		String[] countryCodeVec = countryCode.split(",", -1);
		if (companyList != null) {
			for (OrderReply.Favorite company : companyList) {
				if (company.phoneNum != null) {
					// Strips every non-digit, then swaps a leading prefix: if country_code were
					// "45,0", "+45 12-34" would become "451234" and then "01234". The Favorite
					// objects are changed in place.
					company.phoneNum = company.phoneNum.replaceAll("\\D", "").replaceAll("^" + countryCodeVec[0], countryCodeVec[1]);
				}
			}
		} else {
			companyList = new ArrayList<OrderReply.Favorite>();
		}
		return companyList;
	}

	/**
	 * Parses the taxicompanies string resource as a JSON array of objects; name is required, while
	 * a missing id or phone gives an empty string. Any JSON error drops the whole list and returns
	 * null. The returned list is fixed-size and backed by the array.
	 */
	public static List<OrderReply.Favorite> getHardcodedCompanyList(Context context) {
		try {
			Log.e("DEBUG", context.getResources().getString(R.string.taxicompanies));
			JSONArray taxiCompanies = new JSONArray(context.getResources().getString(R.string.taxicompanies));
			OrderReply.Favorite[] favoriteList = new OrderReply.Favorite[taxiCompanies.length()];
			for(int i = 0; i < taxiCompanies.length(); ++i) {
				JSONObject taxiCompany = taxiCompanies.getJSONObject(i);
				favoriteList[i] = new OrderReply.Favorite();
				favoriteList[i].id = taxiCompany.optString("id");
				favoriteList[i].name = taxiCompany.getString("name");
				favoriteList[i].phoneNum = taxiCompany.optString("phone");
				// phoneDisplay keeps the text as written; only phoneNum is reduced to digits
				// later, in getCompanyList.
				favoriteList[i].phoneDisplay = taxiCompany.optString("phone");
			}
			return Arrays.asList(favoriteList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the stored favorite list; each entry needs a non-null phoneDisplay, whose hyphens are
	 * turned into en dashes for display.
	 */
	private static List<OrderReply.Favorite> getDynamicCompanyList(DbAdapter mDbHelper) {
		mDbHelper.open();
		List<OrderReply.Favorite> companyList = mDbHelper.getCompanyList();
		mDbHelper.close();

		for (OrderReply.Favorite company : companyList) {
			company.phoneDisplay = company.phoneDisplay.replaceAll("-", "\u2013"); // replace with en-dash
		}
		return companyList;
	}

	// NB! getIcon asks for good first, then bad

	public static Bitmap getIcon(DbAdapter mDbHelper, OrderReply.Favorite favorite, int mdpiWidth) {
		// Falls back to the smallImage file when no logo.png can be read and decoded from the
		// layout archive.
		Bitmap icon = getGoodIcon(mDbHelper, favorite, mdpiWidth);
		if (icon == null)
			icon = getBadIcon(mDbHelper, favorite, mdpiWidth);

		return icon;
	}

	/**
	 * Treats the stored favorite.layout file as a ZIP archive and returns the stream positioned at
	 * the first entry whose name matches case-insensitively; the caller must close it. Returns
	 * null when the file or the entry is missing, closing the stream first; on a read error it
	 * closes and rethrows.
	 */
	private static InputStream getLayoutFile(DbAdapter mDbHelper, OrderReply.Favorite favorite, String name)
			throws IOException {
		byte[] bytes = getFile(mDbHelper, favorite.layout);
		if (bytes == null)
			return null;
		ZipInputStream istream = new ZipInputStream(new ByteArrayInputStream(bytes));
		ZipEntry zentry;
		try {
			while ((zentry = istream.getNextEntry()) != null) {
				if (name.equalsIgnoreCase(zentry.getName()))
					return istream;
			}
		} catch (Throwable t) {
			istream.close();
			throw t;
		}
		istream.close();
		return null;
	}

	private static Bitmap getBitmap(DbAdapter mDbHelper, OrderReply.Favorite favorite, int mdpiWidth, String name) {
		try {
			InputStream istream = getLayoutFile(mDbHelper, favorite, name);
			if (istream == null)
				return null;
			Bitmap bitmap = BitmapFactory.decodeStream(istream);
			istream.close();
			if (bitmap == null)
				return null;
			// Bitmap density is relative to 160 dpi, so 48000 / mdpiWidth makes a 300-pixel-wide
			// image display mdpiWidth dp wide: mdpiWidth 100 gives density 480, and 300 * 160 /
			// 480 = 100 dp. mdpiWidth must be positive.
			bitmap.setDensity(48000 / mdpiWidth); // assuming 160dpi for mdpi
			Log.d("DEBUG", "name = " + favorite.name + ", " + name + " size = " + bitmap.getWidth() + ", " + bitmap.getHeight());
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap getGoodIcon(DbAdapter mDbHelper, OrderReply.Favorite favorite, int mdpiWidth) {
		return getBitmap(mDbHelper, favorite, mdpiWidth, "logo.png");
	}

	public static Bitmap getBadIcon(DbAdapter mDbHelper, OrderReply.Favorite favorite, int mdpiWidth) {
		byte[] bytes = getFile(mDbHelper, favorite.smallImage);
		if (bytes == null)
			return null;
		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
		if (bitmap == null)
			return null;
		// Same scaling as getBitmap, but for 60-pixel-wide images: 9600 / 100 = 96, and 60 * 160 /
		// 96 = 100 dp.
		bitmap.setDensity(9600 / mdpiWidth); // assuming 160dpi for mdpi
		Log.d("DEBUG", "title = " + favorite.name + ", icon size = " + bitmap.getWidth() + ", " + bitmap.getHeight());
		return bitmap;
	}

	/**
	 * Returns the company whose id equals the home company preference, or null when the preference
	 * is empty or no company has that id.
	 */
	public static dk.pelvovia.protocol.OrderReply.Favorite getSelectedCompany(
			dk.zalbenex.taxi.database.DbAdapter mDbHelper) {
		String homeCompany = MyPreferences.INSTANCE.getHomeCompany();
		if (!MyStrings.emptyOrNull(homeCompany)) {
			mDbHelper.open();
			try {
				for (OrderReply.Favorite company : getCompanyListRequireId(mDbHelper)) {
					if (company.id.equals(homeCompany))
						return company;
				}
			} finally {
				mDbHelper.close();
			}
		}
		return null;
	}

	// NB! no lock is taken!

	private static byte[] getFile(DbAdapter mDbHelper, String url) {
		// A null or empty URL gives null without opening the database; otherwise the bytes stored
		// for that URL are returned.
		if (MyStrings.emptyOrNull(url))
			return null;
		mDbHelper.open();
		byte[] bytes = mDbHelper.getCompanyFile(new File(url));
		mDbHelper.close();
		return bytes;
	}

	/**
	 * Key for a downloadable company file. length -1 marks missing data, and haveData is true for
	 * any length of zero or more, which is how DownloadTask skips files already fetched.
	 */
	public static class File {

		public String url;
		public int length;

		public File(String url) {
			this.url = url;
			length = -1;
		}

		public boolean haveData() {
			return length >= 0;
		}
	}

	/**
	 * Holds one DbAdapter and a main-thread Handler for a single update round. Its inner callbacks
	 * and tasks share them, and favoriteListDate carries the date from SystemInfoCallback to the
	 * FavoriteListCallback it sends.
	 */
	private static class Data {

		private Handler handler;
		private DbAdapter mDbHelper;
		private Date favoriteListDate;

		public Data(DbAdapter mDbHelper) {
			this.mDbHelper = mDbHelper;
			this.handler = new Handler(mDbHelper.getContext().getMainLooper());
		}

		/**
		 * Starts a task only when none is registered; every shown caller holds DownloadLock here,
		 * so this check and the registration in the DownloadTask constructor happen together.
		 */
		public void startDownloadIfNotStarted() {
			if (downloadTask == null)
				new DownloadTask().execute();
		}

		private void callCallback() { // NB! This function must always be called from within the lock
			// Copies the listener while the lock is held, so a later replacement does not change
			// which listener this post runs; the call itself runs on the main looper.
			final OnDownloadCompletedCallback cachedCallback = downloadCallback;
			if (cachedCallback != null)
				handler.post(new Runnable() {

					@Override
					public void run() {
						cachedCallback.onDownloadCompleted();
					}
				});
		}

		public class DownloadTask extends AsyncTask<Void, Void, Void> {

			private URLConnection connection;

			/**
			 * Registering in the constructor makes any older task see at its next lock check that
			 * it has been replaced.
			 */
			public DownloadTask() {
				downloadTask = this;
			}

			/**
			 * Disconnects this task's connection so that a read in progress stops early.
			 */
			public void cancelDownload() {
				MyURLConnection.disconnect(connection);
			}

			@Override
			protected Void doInBackground(Void... v) {
				Log.i("DEBUG", "Download started.");
				mDbHelper.open();
				List<File> filelist = mDbHelper.getCompanyFileList();
				mDbHelper.close();
				byte[] data = new byte[16384];
				for (File file : filelist) {
					if (file.haveData()) {
						Log.i("DEBUG", "Already have »" + file.url + "«.");
						continue;
					}
					Log.i("DEBUG", "Fetch »" + file.url + "« started.");
					try {
						URL url = new URL(file.url);
						synchronized (DownloadLock) {
							// Checked before each connection, so a replaced task stops without
							// opening further requests.
							if (downloadTask != this) {
								Log.i("DEBUG", "Replace old download.");
								return null;
							}
							connection = url.openConnection();
						}
						int contentLength = connection.getContentLength();
						Log.i("DEBUG", "Content length = " + contentLength + ", encoding = " + connection.getContentEncoding() + ", type = " + connection.getContentType());
						InputStream istream = connection.getInputStream();
						try {
							// An unknown content length (-1) starts the buffer at 1024 bytes; the
							// buffer grows as data is appended.
							if (contentLength < 0)
								contentLength = 1024;
							ByteArrayBuffer buffer = new ByteArrayBuffer(contentLength);
							int bytesRead;
							while ((bytesRead = istream.read(data)) >= 0) {
								buffer.append(data, 0, bytesRead);
								Log.i("DEBUG", "Length = " + buffer.length() + " (+" + bytesRead + ").");
							}
							synchronized (DownloadLock) {
								// Checked again after reading, so data fetched by a replaced task
								// is never written over the newer file list.
								if (downloadTask != this) {
									Log.i("DEBUG", "Fetch »" + file.url + "« aborted.");
									return null;
								}
								Log.i("DEBUG", "Fetch »" + file.url + "« finished.");
								mDbHelper.open();
								mDbHelper.setCompanyFile(file, buffer.toByteArray());
								mDbHelper.close();
								// Notifies after each stored file, so a listener may be called
								// several times per download.
								callCallback();
							}
						} finally {
							istream.close();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only the task that is still current clears the shared state; a replaced task
				// leaves the newer task and its listener untouched.
				synchronized (DownloadLock) {
					if (downloadTask != this)
						return null;
					downloadTask = null;
					Log.i("DEBUG", "Download finished.");
					// Only set callback to null if no new download is ongoing,
					// else the callback is probably a new one, which we wouldn't
					// like to forget about.
					downloadCallback = null;
				}
				return null;
			}
		}

		public class SystemInfoCallback implements OrderRequest.Callback {

			@Override
			public void onReply(OrderReply reply, Exception errorMessage) {
				// A null reply means the request failed; errorMessage is then expected to be
				// non-null.
				if (reply == null) {
					errorMessage.printStackTrace();
					return;
				}

				Date date = reply.getFavoriteListDate();
				mDbHelper.open();
				try {
					synchronized (DownloadLock) {
						// When the stored list is still current, only the missing files are
						// fetched.
						if (!mDbHelper.checkShouldRequestFavoriteList(date)) {
							startDownloadIfNotStarted();
							return;
						}
						// A null date with an update due clears the stored companies and files, so
						// readers fall back to the bundled list.
						if (date == null) {
							mDbHelper.checkAndUpdateShouldRequestFavoriteList(null);
							mDbHelper.setCompanyList(Collections.<OrderReply.Favorite>emptyList());
							mDbHelper.setCompanyFileList(Collections.emptyList());
							callCallback();
							return;
						}
					}

					// Saved for FavoriteListCallback, which stores the list only if this date
					// still calls for an update.
					favoriteListDate = date;
					Location location = mDbHelper.fetchLocationObject(1);
					OrderRequest orderRequest = new OrderRequest(mDbHelper.getContext());
					orderRequest.setUserIdentification(mDbHelper.getConfigPhone());
					orderRequest.setLocation(location);
					orderRequest.generateFavoriteListRequest();
					orderRequest.send(new FavoriteListCallback());

				} catch (NullPointerException npe) {
					Log.e("DEBUG", "Update companies failed: " + npe.getMessage() + "\n" + Log.getStackTraceString(npe));

				} finally {
					mDbHelper.close();
				}
			}
		}

		public class FavoriteListCallback implements OrderRequest.Callback {

			@Override
			public void onReply(OrderReply reply, Exception errorMessage) {
				if (reply == null) {
					errorMessage.printStackTrace();
					return;
				}

				if (reply.getAnswerCode().isError()) {
					Log.e("DEBUG", "FavoriteListCallback failed, server gave error: " + reply.getAnswerCode().toString());
					return;
				}

				List<OrderReply.Favorite> companyList = reply.getFavoriteList();
				mDbHelper.open();
				try {
					synchronized (DownloadLock) {
						// Rechecked under the lock with the saved date; if the list is no longer
						// due, it only makes sure a download is running.
						if (mDbHelper.checkAndUpdateShouldRequestFavoriteList(favoriteListDate)) {
							mDbHelper.setCompanyList(companyList);
							// A set removes URLs shared by several companies, so each file is
							// listed once.
							Set<String> filelist = new HashSet<String>();
							for (OrderReply.Favorite company : companyList) {
								filelist.add(company.smallImage);
								filelist.add(company.layout);
							}
							mDbHelper.setCompanyFileList(filelist);
							callCallback();
							// Cancel previous download, if not yet finished.
							// Since data has changed, we're sure it's no longer valid.
							if (downloadTask != null)
								downloadTask.cancelDownload();
							// The new task replaces downloadTask, so the cancelled one stops at
							// its next check instead of storing files for the old list.
							new DownloadTask().execute();
							return;
						}
						startDownloadIfNotStarted();
					}
				} finally {
					mDbHelper.close();
				}
			}
		}
	}

	/**
	 * Registers callback, replacing any earlier one. When system info is not due, it only resumes
	 * file downloads; otherwise it sends a system info request whose reply drives
	 * SystemInfoCallback. The DbAdapter is closed on return, and the callbacks open it again as
	 * they run.
	 */
	public static void updateCompaniesIfNeeded(Context context, final OnDownloadCompletedCallback callback) {
		DbAdapter mDbHelper = new DbAdapter(context);
		mDbHelper.open();
		try {
			synchronized (DownloadLock) {
				downloadCallback = callback;
				if (!mDbHelper.checkAndUpdateShouldRequestSystemInfo()) {
					new Data(mDbHelper).startDownloadIfNotStarted();
					return;
				}
			}

			OrderRequest or = new OrderRequest(mDbHelper.getContext());
			or.setUserIdentification(mDbHelper.getConfigPhone());
			or.setUserLocation(mDbHelper.fetchLocationObject(1));
			or.generateSystemInfoRequest();
			or.send(new Data(mDbHelper).new SystemInfoCallback());

		} catch (NullPointerException npe) {
			Log.e("DEBUG", "Update companies failed: " + npe.getMessage() + "\n" + Log.getStackTraceString(npe));

		} finally {
			mDbHelper.close();
		}
	}
}
