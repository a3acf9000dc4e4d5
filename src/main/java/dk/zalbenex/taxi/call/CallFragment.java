/*
 * Shows the companies that have phone numbers, loaded from the database through Companies. The
 * list is rebuilt on every resume and again when a company download finishes. Tapping a row logs a
 * Firebase select event and checks the CALL_PHONE permission. If the permission is held, it dials
 * the company's number at once. If not, it asks for the permission and remembers the tapped row,
 * so the permission result can repeat the call. The prices and privacy buttons open links from the
 * string resources, but both start hidden. The display-message receiver is registered with the
 * view and unregistered when the view is destroyed.
 */
package dk.zalbenex.taxi.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Companies;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.Arrays;
import java.util.List;

public class CallFragment extends CommonFragment {

	/**
	 * Row view holder, stored in each row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ElementHolder {
		TextView title, phone;
		LinearLayout ll;
		ImageView icon;
	}

	private static class ItemArrayAdapter extends ArrayAdapter<OrderReply.Favorite> {

		private Context _context;
		private List<OrderReply.Favorite> _list;
		private int _resourceId;
		private DbAdapter mDbHelper;

		public ItemArrayAdapter(Context context, int textViewResourceId, List<OrderReply.Favorite> objects, DbAdapter dbAdapter) {
			super(context, textViewResourceId, objects);
			_context = context;
			_list = objects;
			_resourceId = textViewResourceId;
			mDbHelper = dbAdapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("DEBUG", "-- debug -- getView() :: ItemArrayAdapter --> CallFragment");

			View view;
			ElementHolder eh;
			// Inflates only when no recycled row is offered. The cast needs the adapter's context
			// to be an Activity, which loadList supplies through getActivity.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
				view = inflater.inflate(_resourceId, parent, false);

				eh = new ElementHolder();
				eh.title = (TextView) view.findViewById(R.id.title);
				eh.phone = (TextView) view.findViewById(R.id.phone);
				eh.ll = (LinearLayout) view.findViewById(R.id.ll);
				eh.icon = (ImageView) view.findViewById(R.id.icon);
				view.setTag(eh);
			} else {
				view = convertView;
				eh = (ElementHolder) view.getTag();
			}

			OrderReply.Favorite favorite = _list.get(position);
			eh.title.setText(favorite.name);
			eh.phone.setText(favorite.phoneDisplay);
			eh.icon.setImageBitmap(Companies.getIcon(mDbHelper, favorite, 100));
			// Set the background of the item.
			if (_list.size() > 1) {
				// Rows get grouped backgrounds by position. With three items, row 0 gets the top
				// selector, row 1 the middle one and row 2 the bottom one. A list with one item
				// keeps the layout's own background.
				if (position == 0) {
					eh.ll.setBackgroundResource(R.drawable.menu_top_selector);
				} else if (position == _list.size() - 1) {
					eh.ll.setBackgroundResource(R.drawable.menu_bottom_selector);
				} else {
					eh.ll.setBackgroundResource(R.drawable.menu_middle_selector);
				}
			}

			return view;
		}
	}

	private List<OrderReply.Favorite> _list;
	private AbsListView _listView;
	private Button _pricesButton;
	private Button _privacyButton;

    /**
     * Request code that onRequestPermissionsResult matches to send the result back to the pending
     * call.
     */
    private static final int CALL_PHONE_PERMISSION_REQUEST = 1;

	// Registered for display messages; no message is handled here
	final CommonUtilities.CommonReceiver myReceiver = new CommonUtilities.CommonReceiver() {
		@Override
		public void onReceive(char messageType, String message) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.call, container, false);

		_listView = (AbsListView) v.findViewById(R.id.call_listview);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleItemClicked(position);
			}
		});

		_pricesButton = (Button) v.findViewById(R.id.call_prices_button);
		_pricesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("DEBUG", "-- debug -- :: didPressPrices() --> CallFragment");
				String url = getResources().getString(R.string.feature_prices_link);
				if (url != null && !url.isEmpty()) {
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
			}
		});

		_privacyButton = (Button) v.findViewById(R.id.call_privacy_button);
		_privacyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("DEBUG", "-- debug -- :: didPressPrivacy() --> CallFragment");
				String url = getResources().getString(R.string.feature_privacy_link);
				if (url != null && !url.isEmpty()) {
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
			}
		});

		_pricesButton.setVisibility(View.GONE);
		_privacyButton.setVisibility(View.GONE);

		// Paired with the unregister in onDestroyView, so each created view holds exactly one
		// registration.
		getActivity().registerReceiver(myReceiver, new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));


		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myReceiver);
	}

	@Override
	public void onResume() {
		Log.d("DEBUG", "-- debug -- :: onResume() --> CallFragment");
		super.onResume();

		// Create list
		createPhoneList();

		// Rebuild the list once the companies have been downloaded
		Companies.updateCompaniesIfNeeded(getActivity(), new Companies.OnDownloadCompletedCallback() {
			// Reloads from the database, so newly downloaded companies appear without leaving the
			// screen.
			public void onDownloadCompleted() {
				createPhoneList();
			}
		});
	}

	@Override
	public void onPause() {
		Log.d("DEBUG", "-- debug -- :: onPause() --> CallFragment");
		super.onPause();
	}

	/**
	 * Stays -1 until the first tap, then holds the tapped row while the permission prompt is open.
	 */
	private int lastItemClicked = -1;

  private void handleItemClicked(int index) {
    // Requires the application class to be MyApp.
    FirebaseAnalytics mTracker = ((MyApp) getActivity().getApplication()).getTracker();
    // @formatter:off
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Companies list");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Tap on company");
    mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    // @formatter:on

		// Keep it, so we can use it when permission is granted
		lastItemClicked = index;

		Log.d("DEBUG", "-- debug -- :: handleItemClicked() --> CallFragment");
		// _list stays null until the first onResume builds it.
		if (_list != null) {
        // Check if we have permission to make phone calls
        // @formatter:off
        int permission =
            ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE);
        // Without the permission, the call is put off: the request is sent and this method
        // returns. On grant, onRequestPermissionsResult calls this method again with
        // lastItemClicked, so the analytics event is logged a second time for the same tap.
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
                CALL_PHONE_PERMISSION_REQUEST);
            return;
        }
        // @formatter:on

			Uri number = Uri.parse("tel:" + _list.get(index).phoneNum);
			Log.d("DEBUG", "Number = " + number.toString());
			// ACTION_CALL dials at once with no confirmation screen, which is why CALL_PHONE must
			// be held first.
			Intent callIntent = new Intent(Intent.ACTION_CALL, number);
			startAnimatedActivity(callIntent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.d("DEBUG", "-- debug -- :: onRequestPermissionsResult("
				+ requestCode + ", " + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults)
				+ ") --> CallFragment");
		switch (requestCode) {
			case CALL_PHONE_PERMISSION_REQUEST: // @formatter:off
				// An empty result array, as when the prompt is cancelled, counts as a denial and
				// shows the toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handleItemClicked(lastItemClicked);
				} else {
					Toast.makeText(getActivity(), R.string.permission_denied_call_phone, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	private void loadList(final List<OrderReply.Favorite> list) {
		Log.d("DEBUG", "-- debug -- :: loadList() --> CallFragment");

		// A new adapter is built on every reload. It shares the list object that handleItemClicked
		// indexes, so tap positions match the rows shown.
		ArrayAdapter<OrderReply.Favorite> adapter = new ItemArrayAdapter(getActivity(), R.layout.call_row, list, mDbHelper);

		Compatibility.setAdapter(_listView, adapter);
	}



	private void createPhoneList() {
		Log.d("DEBUG", "-- debug -- :: createPhoneList() --> CallFragment");

		// Create list
		_list = Companies.getCompanyListRequirePhoneNum(mDbHelper);
		// Keeping the list in _list lets a click map its position to a phone number.
		loadList(_list);
	}

    // @formatter:off
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle state) {
    }

    // @formatter:on

}
