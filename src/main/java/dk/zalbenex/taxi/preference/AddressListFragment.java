/*
 * Turns geocoder results into a list of addresses that the user can pick from. The list keeps only
 * addresses in the configured countries, can also drop airport-restricted addresses, and can
 * prepend airport addresses. When _returnOnClick is true, a tap geocodes the chosen address again,
 * stores the result in the database, keeps the new row id in address_id and finishes; the caller
 * reads that id through getAddressId_str. Otherwise a tap stores the address and opens
 * FavoriteFragment on its id. A long press opens a delete choice dialog. The list view is rebuilt
 * from _list on every resume.
 */
package dk.zalbenex.taxi.preference;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.AddressesUtils;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.location.FavoriteFragment;

import java.util.ArrayList;
import java.util.List;

public class AddressListFragment extends CommonFragment {
    /**
     * Passed to startFragmentForResult and matched again in onFragmentResult.
     */
    private static final int DETAILS_REQUEST_CODE = 1;
    private String _headline;
    /**
     * Decides what a tap does, and whether the details icon is shown in each row.
     */
    private boolean _returnOnClick;
    /**
     * Row positions in the list view are indexes into this list, both for taps and for the dialog.
     */
    private List<MyAddress> _list;
    private TextView _emptyText;
    private ListView _listView;
    private ChoiceDialogFragment.OnSelectionListener _menuSelectionListener;
    /**
     * Holds "0" from view creation until a selected address has been stored; then it holds that
     * address's database row id as a string.
     */
    private String address_id;

    public static AddressListFragment newInstance(String headline, boolean returnOnClick, List<Address> addresses, String houseNumberAndLetter) {
        // Applies no restriction filtering and adds no airport addresses.
        return newInstance(headline, returnOnClick, addresses, houseNumberAndLetter, false, null);
    }

    /**
     * Each address is checked in order: country code (compared ignoring case; a null code is
     * dropped), then house number and letter, then, if requested, the restriction check against
     * name. For example, with an app country "DK", a result with code "dk" is kept.
     * doFilterAirportRestrictions must not be null, because it is unboxed in the if statements.
     */
    public static AddressListFragment newInstance(String headline, boolean returnOnClick, List<Address> addresses, String houseNumberAndLetter, Boolean doFilterAirportRestrictions, String name) {
        AddressListFragment fragment = new AddressListFragment();

        fragment._headline = headline;
        fragment._returnOnClick = returnOnClick;
        // addresses must be non-null. Its size is only a capacity hint, since rows can be dropped.
        fragment._list = new ArrayList<MyAddress>(addresses.size());
        for (Address addr: addresses) {
            boolean any = false;
            for (String cc : Config.APP_COUNTRIES_LIST) {
                if (addr.getCountryCode() != null && addr.getCountryCode().compareToIgnoreCase(cc) == 0) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                Log.d("DEBUG", "Address is in wrong country.");
                continue;
            }
            MyAddress myAddr = new MyAddress(addr);
            myAddr.setStreetNumberAndLetterIfNeeded(houseNumberAndLetter);

            if (doFilterAirportRestrictions) {
                boolean res = AddressesUtils.isAddressRestricted(myAddr,name);
                if (!res) {
                    fragment._list.add(myAddr);
                }
            }
            else {
                fragment._list.add(myAddr);
            }

            Log.d("DEBUG", "Before = " + addr);
            Log.i("DEBUG", "After = " + myAddr);
        }

        // Airport addresses are inserted at index 0, so they appear first and shift all filtered
        // addresses down by their count.
        if (doFilterAirportRestrictions && name != null) {
            ArrayList<MyAddress> airportAddresses = AddressesUtils.airportAddresses(name);
            fragment._list.addAll(0,airportAddresses);
        }

        return fragment;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle) {
        _headline = bundle.val(_headline);
        _returnOnClick = bundle.val(_returnOnClick);
        // A missing list is restored as null. loadList then shows an empty adapter and the empty
        // text.
        _list = bundle.val(_list, null);
        address_id = bundle.val(address_id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyApp application = (MyApp) getActivity().getApplication();
        FirebaseAnalytics tracker = application.getTracker();

        tracker.setCurrentScreen(getActivity(), "Address list", null /* class override */);
        Log.d("DEBUG","-- debug -- :: onCreateView() --> AddressListFragment");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.favoritelist, container, false);
        // Reset on every view creation, so "0" is what getAddressId_str returns until a selection
        // completes.
        address_id = "0";

        //////////////////////////////////////////
        //
        //		GUI init
        //
        _menuSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
            @Override
            public void onOptionSelected(int option, int position) {
                handleMenuChosen(option, position);
            }

            @Override
            public void onOptionSelected(int option, String item) {
                // A text choice is handled as position 0.
                handleMenuChosen(option, 0);
            }
        };

        getGUIElements(view);	// grab GUI stuff and init

        TextView headline = (TextView)view.findViewById(R.id.favorit_header);
        headline.setText(_headline);

        return view;
    }

    @Override
    public void onResume() {
        Log.d("DEBUG","-- debug -- :: onResume() --> AddressListFragment");
        // Rebuilding the adapter here redraws the list after returning from FavoriteFragment or
        // from the dialog.
        super.onResume();
        // Load current list
        loadList(_list);
    }

    @Override
    public void onFragmentResult(int requestCode, CommonFragment reportingFragment) {
        Log.d("DEBUG","-- debug -- :: onFragmentResult() --> AddressListFragment");
        switch (requestCode) {
            case DETAILS_REQUEST_CODE:
                // Assumes results for this request code always come from a FavoriteFragment. A
                // position of -1 means nothing was selected.
                int value = ((FavoriteFragment)reportingFragment).getPosition();
                if (value > -1) {
                    // Value is the position that was selected, forward to calling controller
                    handleItemReturned(value);
                }
                break;
            default:
                ; // NO-OP
        }
    }

    private void handleMenuChosen(final int option, int position) {
        Log.d("DEBUG","-- debug -- :: handleMenuChosen() --> AddressListFragment");
        switch (option) {
            // Option 0 is Delete in the ChoiceDialogFragment opened on long click. The position is
            // not used, and the list is redrawn from _list.
            case 0: {
                List<MyAddress> list = _list;
                if (list != null) {
                    loadList(list);
                }
                break;
            }
        }
    }

    /**
     * Dispatches a tap by _returnOnClick: either return the address, or open the editable details.
     */
    private void handleItemClicked(int position) {
        Log.d("DEBUG","-- debug -- :: handleItemClicked() --> AddressListFragment");
        if (_returnOnClick) {
            handleItemReturned(position);
        } else {
            handleDetailsAtPositionClicked(position);
        }
    }

    private void handleDetailsAtPositionClicked(int position) {
        Log.d("DEBUG","-- debug -- :: handleDetailsAtPositionClicked() --> AddressListFragment");
        // Launch full screen edit details view on the clicked address, stored to get its id
        mDbHelper.open();
        // The address is saved with an empty name only to obtain a row id, because
        // FavoriteFragment is opened by id string rather than by object.
        long id = mDbHelper.createAddressObject("", _list.get(position));
        mDbHelper.close();
        FavoriteFragment editFragment = FavoriteFragment.newInstance(String.valueOf(id), -1);
        startFragmentForResult(editFragment, DETAILS_REQUEST_CODE);
    }

    private void handleItemLongClicked(int position) {
        Log.d("DEBUG","-- debug -- :: handleItemLongClicked() --> AddressListFragment");
        // The row position is handed to the dialog and comes back through _menuSelectionListener
        // into handleMenuChosen.
        startDialogFragment(ChoiceDialogFragment.newInstance(0, R.array.delete_menu, position, _menuSelectionListener), "choicedialog");
    }

    private void handleItemReturned(int position) {
        Log.d("DEBUG","-- debug -- :: handleItemReturned() --> AddressListFragment");
        // Returns only in return-on-click mode; in the other mode the call does nothing.
        if ( ! _returnOnClick) return;

        // Take position in _list and store in db (to create an id), then finish with this id
        if (_list != null) {
            // Get selected address
            final MyAddress item = _list.get(position);
            // Repeat query with this one to get proper lat/lng
            String query = item.street + " " + item.streetNumber + item.streetLetter + ", " + item.zip;
            // The query joins street, number with letter, and zip. For example, "Main St", "12",
            // "B", "1000" gives "Main St 12B, 1000".
            Log.d("DEBUG", "Selected address, repeating query with \u00bb" + query + "\u00ab.");
            // The lookup finishes asynchronously through _handler. item is final so the callback
            // can fall back to it, and finish is called only inside the callback.
            MyGeocoder.getAddress(getActivity(), _handler, new MyGeocoder.OnGetAddressByName() {
                @Override
                public void handleGetAddressByName(List<Address> addresses) {
                    Log.d("DEBUG","-- debug -- :: handleGetAddressByName() --> AddressListFragment");
                    MyAddress address = item; // fallback to original
                    // With exactly one match, its geo position is taken, and the original house
                    // number and letter are copied onto it. With zero or several matches, the
                    // original item is kept unchanged.
                    if (addresses.size() == 1) {
                        // 1 and only 1 result => take that one, it probably has the proper geo position
                        address = new MyAddress(addresses.get(0));
                        address.setStreetNumberAndLetterIfNeeded(item.getStreetNumberAndLetter());
                        Log.d("DEBUG", "Exactly 1 result, replacing address \u00bb" + item.toFormattedString(getActivity(), ", ") + "\u00ab at " + item.getLatLng()
                                + " with \u00bb" + address.toFormattedString(getActivity(), ", ") + "\u00ab at " + address.getLatLng() + ".");
                    } else {
                        Log.d("DEBUG", "Got " + addresses.size() + " results, continuing to use \u00bb" + item.toFormattedString(getActivity(), ", ") + "\u00ab at " + item.getLatLng() + ".");
                    }
                    // Insert selected into db and get db id
                    mDbHelper.open();
                    long id = mDbHelper.createAddressObject("", address);
                    mDbHelper.close();
                    // Set before finish so that a caller reading getAddressId_str after this
                    // fragment finishes gets the new id.
                    address_id = String.valueOf(id);
                    // Exit
                    finish();
                }
            }, query);
        }
    }

    public String getAddressId_str() {
        return address_id;
    }

    /**
     * A null list is replaced by an empty one for the adapter, and the empty text is shown when
     * the list is null or has no rows.
     */
    private void loadList(List<MyAddress> list) {
        Log.d("DEBUG","-- debug -- :: loadList() --> AddressListFragment");
        // Fill _listView with addresses
        _listView.setAdapter(new ItemArrayAdapter(getActivity(), R.layout.favorite_row, list != null ? list : new ArrayList<MyAddress>()));

        if (list == null || list.size() == 0) {
            _emptyText.setVisibility(View.VISIBLE);
        } else {
            _emptyText.setVisibility(View.GONE);
        }
    }

    private void getGUIElements(View view) {
        Log.d("DEBUG","-- debug -- :: getGUIElements() --> AddressListFragment");
        _listView = (ListView)view.findViewById(R.id.favorites_listview);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClicked(position);
            }
        });
        _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so it does not also trigger the tap
                // handler.
                handleItemLongClicked(position);
                return true;
            }
        });

        _emptyText = (TextView)view.findViewById(R.id.favorites_empty);
        // Starts hidden; loadList in onResume decides whether it is shown.
        _emptyText.setVisibility(View.GONE);
    }

    /**
     * View holder kept in each row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ElementHolder {
        TextView title;
        TextView address;
        ImageView details;
    }

    /**
     * Declared as an inner class so rows can read the fragment's _returnOnClick. Its own _list
     * shadows the fragment field but is the same list that loadList passed in.
     */
    private class ItemArrayAdapter extends ArrayAdapter<MyAddress> {
        private Context _context;
        private List<MyAddress> _list;
        private int _resourceId;
        public ItemArrayAdapter(Context context, int resourceId, List<MyAddress> list) {
            super(context, resourceId, list);
            _context = context;
            _list = list;
            _resourceId = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ElementHolder holder;
            // A null convertView means there is no recycled row, so a new one is inflated.
            // Otherwise the holder is read back from the tag set here.
            if (convertView == null) {
                // No convertView exists yet, build it.
                //
                LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
                convertView = inflater.inflate(_resourceId, parent, false);
                holder = new ElementHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.address = (TextView)convertView.findViewById(R.id.address);
                View detailsView = convertView.findViewById(R.id.details);
                // The details view is optional in the row layout. If it is absent or not an
                // ImageView, holder.details stays null and is skipped below.
                if (detailsView != null && detailsView instanceof ImageView) holder.details = (ImageView)detailsView;
                convertView.setTag(holder);
            } else {
                holder = (ElementHolder)convertView.getTag();
            }

            MyAddress item = _list.get(position);

            holder.title.setText(item.street); // Only the street, no house number in title.
            holder.address.setText(item.toFormattedString(_context, "\n"));
            // Hide details if returning on click
            if (holder.details != null) {
                // The details icon is hidden in return-on-click mode, where a tap returns the
                // address instead of opening details.
                holder.details.setVisibility(_returnOnClick ? View.GONE : View.VISIBLE);
            }
            // Set background color
            convertView.setBackgroundColor(ContextCompat.getColor(_context, R.color.controllers_default_background));


            return convertView;
        }

    }

}
