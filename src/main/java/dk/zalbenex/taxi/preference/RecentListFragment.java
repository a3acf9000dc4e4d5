/*
 * Shows the recently ordered addresses from the database and reloads them each time the screen
 * resumes. getRecentList pairs each last-ordered record with its address, and loadList wraps the
 * result in an ItemArrayAdapter. That adapter labels each row with a clock time, "yesterday", a
 * weekday or a date. Depending on the newInstance flag, a click either stores the address id and
 * finishes, so the caller can read getAddressId_str, or opens the address details. The clear
 * button deletes the history in the database and reloads the list.
 */
package dk.zalbenex.taxi.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.mainmenu.RecentFragment;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.LastOrderedObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecentListFragment extends CommonFragment {
	/**
	 * Request code for the details screen; its result reaches onFragmentResult, which only logs.
	 */
	static final private int DETAILS_REQUEST_CODE = 1;

	private SimpleDateFormat _formatter;
	private SimpleDateFormat _timeFormatter;
	private List<Element>    _list;

	private ListView _listView;
	private Button   _clearButton;
	private TextView _emptyText;

	/** One element */
	private static class Element {
		public long        timestamp;
		public AddressObject address;
	}

	/**
	 * Caches a row's text views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ElementHolder {
		TextView address;
		TextView addressName;
		TextView time;
	}

	// Custom adapter to show two lines and a date in each cell
	private class ItemArrayAdapter extends ArrayAdapter<Element> {
		private List<Element> _list;
		// Resource id for row layout
		private int _resourceId;
		private Context _context;

		public ItemArrayAdapter(Context context, int ressourceId, List<Element> list) {
			super(context, ressourceId, list);

			this._context    = context;
			this._list       = list;
			this._resourceId = ressourceId;
		}

		@Override
		public View getView(int position, View cview, ViewGroup parent) {
			View row = cview;
			ElementHolder holder = null;

			if (row == null) {
				// Using context as main activity, not very good!
				LayoutInflater inflater = ((Activity) this._context).getLayoutInflater();
				row = inflater.inflate(this._resourceId, parent, false);

				holder = new ElementHolder();

				holder.addressName = (TextView)row.findViewById(R.id.address_name);
				holder.address     = (TextView)row.findViewById(R.id.address);
				holder.time        = (TextView)row.findViewById(R.id.time);

				row.setTag(holder);
			} else {
				holder = (ElementHolder)row.getTag();
			}

			Element element = this._list.get(position);

			holder.address.setText(element.address.getAddress().toFormattedString(this._context, "\n"));

			// Addresses without a name show street and house number as their title instead.
			if (element.address.getName() == null || element.address.getName().equals("")) {
				holder.addressName.setText(element.address.getAddress().street + " " + element.address.getAddress().getStreetNumberAndLetter());
			} else {
				holder.addressName.setText(element.address.getName());
			}

			// Date display
			long timestamp = element.timestamp;
			Calendar calendarEntry = Calendar.getInstance();
			calendarEntry.setTimeInMillis( timestamp );

			Calendar calendarNow = Calendar.getInstance();
			// Age of the entry in whole seconds; the branches below compare it with one day
			// (86400) and one week (604800).
			long diff_s = (calendarNow.getTimeInMillis() - timestamp) /1000;

			long seconds_per_day = 86400;
			long seconds_per_week = 86400*7;
			// Under a day, the same weekday shows the time and any other weekday shows yesterday.
			// Under a week, the weekday just before today shows yesterday and any other shows the
			// weekday name. Older entries show dd/MM/yy. For example, on a Wednesday a 30-hour-old
			// Tuesday entry shows yesterday, while a Monday entry shows the Monday name.
			if (diff_s < seconds_per_week) { // less than week
				int currentDOW = calendarNow.get(Calendar.DAY_OF_WEEK);
				int entryDOW = calendarEntry.get(Calendar.DAY_OF_WEEK);

				if (diff_s < seconds_per_day) {
					// List shows if entry is from yesterday or earlier today
					if (currentDOW == entryDOW) {
						// Entry from today, select and show time
						holder.time.setText( _timeFormatter.format(calendarEntry.getTime()) );
					} else {
						// Entry must have been yesterday
						holder.time.setText(getString(R.string.time_yesterday));
					}
				} else {
					// Calendar numbers Sunday 1 and Saturday 7. For Saturday before Sunday the
					// difference test below would give -6 instead of 1, so this case catches it.
					if ((currentDOW == Calendar.SUNDAY) && (entryDOW == Calendar.SATURDAY)) {
						// Special case for Sunday (start of week)
						holder.time.setText(getString(R.string.time_yesterday));
					} else {
						if( ( currentDOW - entryDOW ) == 1 ) {
							// Entry from yesterday
							holder.time.setText(getString(R.string.time_yesterday));
						} else {
							// Entry was earlier this week, not yesterday
							String day = "";
							switch (entryDOW) {
							case Calendar.SUNDAY : day = getString(R.string.sun); break;
							case Calendar.MONDAY : day = getString(R.string.mon); break;
							case Calendar.TUESDAY : day = getString(R.string.tue); break;
							case Calendar.WEDNESDAY : day = getString(R.string.wed); break;
							case Calendar.THURSDAY : day = getString(R.string.thu); break;
							case Calendar.FRIDAY : day = getString(R.string.fri); break;
							case Calendar.SATURDAY : day = getString(R.string.sat); break;
							}

							holder.time.setText(day);
						}
					}
				}
			} else {
				// Entries a week or older get the dd/MM/yy date format set up in onCreateView.
				String text = _formatter.format( calendarEntry.getTime() );
				holder.time.setText(text);
			}

			return row;
		}
	}

	/** @param	returnOnClick		If true, return as soon as an item is clicked.
	 *    If false, show details for the item and return after
	 *    details is closed. */
  public static RecentListFragment newInstance(boolean returnOnClick) {
		RecentListFragment ret = new RecentListFragment();
		ret._returnOnClick = returnOnClick;
		return ret;
	}

	/**
	 * Set by newInstance and carried across recreation by onSaveOrRestoreInstanceState.
	 */
	private boolean _returnOnClick;
	/**
	 * Stays null until an item is clicked in return-on-click mode.
	 */
	private String _selectedAddressId;

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle b) {
		_returnOnClick = b.val(_returnOnClick);
		_selectedAddressId = b.val(_selectedAddressId);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		((MyApp) getActivity().getApplication()).getTracker().setCurrentScreen(getActivity(), "Recent list", null);
		Log.d("DEBUG", "-- debug -- :: onCreateView() --> RecentListFragment");
		View ret = inflater.inflate(R.layout.recentlist, parent, false);

		// Initialize the date formatting patterns
		this._formatter = new SimpleDateFormat("dd/MM/yy");
		// Both formatters are created here because the adapter's getView uses them, and getView
		// runs only after onResume loads the list.
		this._timeFormatter = new SimpleDateFormat("HH:mm");

		getGUIElements(ret);

		return ret;
	}

	@Override
	public void onResume() {
		Log.d("DEBUG", "-- debug -- :: onResume() --> RecentListFragment");
		super.onResume();

		// Empties the list the current adapter still holds, before a fresh list and a new adapter
		// replace it.
		if (_list!= null ) {
			this._list.clear();
		}	    
		// Fill list
		this._list = getRecentList();
		loadList(this._list);
	}

  @Override
  public void onFragmentResult(int requestCode, CommonFragment result) {
		Log.d("DEBUG", "-- debug -- :: onFragmentResult() --> RecentListFragment");
	}
	
	private void handleItemClicked(int position) {
		Log.d("DEBUG", "-- debug -- :: handleItemClicked() --> RecentListFragment");
		if(_list!= null) {
			Element e = _list.get(position);
			
			// Ignore if pseudo-address
			if (e.address.getName() != null) {
			  if (e.address.getName().equals("AIRPORT_PICKUP")) {
			    return;
			  }
			}
			// Only the first seven characters of each coordinate string are compared, so both
			// strings need at least seven characters or substring throws. A click on either of the
			// two fixed coordinate pairs below is ignored.
			String latitude = e.address.getLatitude_str().substring(0,7);
			String longitude = e.address.getLongitude_str().substring(0,7);
			
			if (latitude.equals("55,6290") && longitude.equals("12,6502")) {
			  return;
			}
      else if (latitude.equals("55,6290") && longitude.equals("12,6312")) {
        return;
      }
			
      // In return mode the chosen id is kept for getAddressId_str before finish(). Otherwise the
      // details screen opens and this list stays.
      if (_returnOnClick) {
				_selectedAddressId = e.address.getId_str();
				finish();
			} else {
				startFragmentForResult(RecentFragment.newInstance(e.address), DETAILS_REQUEST_CODE);
			}
		}
	}

	public String getAddressId_str() {
		return this._selectedAddressId;
	}

	/**
	 * Deletes all last-ordered records, then rebuilds the list the same way onResume does, which
	 * hides the clear button and shows the empty text.
	 */
	private void handleClearButtonClick(View target) {
		Log.d("DEBUG", "-- debug -- :: handleClearButtonClick() --> RecentListFragment");
		openDB();
		mDbHelper.clearLastOrdered();
		closeDB();

		if( _list!= null )
			_list.clear();
		// Fill list
		_list = getRecentList();
		loadList(_list);
	}
	
	private void openDB() {
		Log.d("DEBUG", "-- debug -- :: openDB() --> RecentListFragment");
		mDbHelper.open();
	}
	
	private void closeDB() {
		Log.d("DEBUG", "-- debug -- :: closeDB() --> RecentListFragment");
		mDbHelper.close();
	}
	
	/**
	 * Retrieve "recent" objects from the database,
	 * and return them in a List.
	 */
	public List<Element> getRecentList() {
		Log.d("DEBUG", "-- debug -- :: getRecentList() --> RecentListFragment");				
		// Records that are null, or whose address is no longer found, are skipped; the rest keep
		// the database's order.
		List<Element> list = new ArrayList<Element>();

		openDB();
		List<LastOrderedObject> fetchLastOrderedObjectList = mDbHelper.fetchLastOrderedObjectList();
		
		for (LastOrderedObject lastOrdered : fetchLastOrderedObjectList) {
			if (lastOrdered != null) {								
				AddressObject addressObj = mDbHelper.fetchOrderAddress(lastOrdered.getAddress_id());

				if (addressObj != null) {
					Element e = new Element();
					e.address   = addressObj;
					// The stored date is multiplied by 1000 because getView passes the timestamp
					// to Calendar.setTimeInMillis as milliseconds.
					e.timestamp = lastOrdered.getDate() * 1000L;
					list.add(e);
				}
			}
		}

		closeDB();
		return list;
	}

	private void loadList(List<Element> arrayList) {
		Log.d("DEBUG", "-- debug -- :: loadList() --> RecentListFragment");
		ItemArrayAdapter ia = new ItemArrayAdapter(getActivity(), R.layout.recent_row, arrayList);
		// Set adapter
		_listView.setAdapter(ia);

		// If empty, show empty message instead of clear button
		if( arrayList == null || arrayList.size() == 0 ) {
			_clearButton.setVisibility(View.GONE);
			_emptyText.setVisibility(View.VISIBLE);
		} else {
			_clearButton.setVisibility(View.VISIBLE);
			_emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Has to run before onResume, since loadList and the click handlers use the views looked up
	 * here.
	 */
	private void getGUIElements(View view) {
		Log.d("DEBUG", "-- debug -- :: getGUIElements() --> RecentListFragment");
		_listView = (ListView) view.findViewById(R.id.recent_listview);
		_listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						handleItemClicked(position);
					}
				});

		_clearButton = (Button) view.findViewById(R.id.recent_clear_button);
		_clearButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleClearButtonClick(v);
					}
				});
		_emptyText = (TextView) view.findViewById(R.id.recent_empty);
		// Default hidden - only show if empty list (later after filling)
		_emptyText.setVisibility(View.GONE);
	}	
}
