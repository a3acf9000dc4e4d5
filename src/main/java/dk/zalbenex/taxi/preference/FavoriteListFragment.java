/*
 * Lists the user's saved favourite addresses by reading favourite records through the inherited
 * database helper and pairing each with its stored address. Tapping a row either stores that
 * address id and closes, when created with returnOnClick, or opens the details screen for the
 * favourite. A long press offers a delete menu. The list is rebuilt from the database on resume,
 * when shown again and after a delete, and each rebuild installs a new adapter. Click positions
 * are used as indices into _list, so _list must match what the adapter shows.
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
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.IconableTextView;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.location.FavoriteFragment;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.FavoritObject;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListFragment extends CommonFragment {

    // Private consts
    private static final int DETAILS_REQUEST_CODE = 1;

    // Private members
    private ListView _listView;
    /**
     * Rows currently displayed; list positions and dialog indices are looked up here.
     */
    private List<Element> _list;
    /**
     * Set only when a row is picked in return mode, read back through getAddressId_str after
     * finish, and passed through saved state so it outlives recreation.
     */
    private String _selectedAddressId;
    /**
     * True puts the screen in pick mode: a tap returns the row, and each row's details button is
     * hidden.
     */
    private boolean _returnOnClick;
    private ChoiceDialogFragment.OnSelectionListener _menuSelectionListener;
    private TextView _emptyText;

    // static creator
    static public FavoriteListFragment newInstance(boolean returnOnClick) {
        FavoriteListFragment fragment = new FavoriteListFragment();
        fragment._returnOnClick = returnOnClick;
        return fragment;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle state) {
        // Both fields are assigned whatever state.val gives back, so the flag set only by
        // newInstance survives recreation.
        _returnOnClick = state.val(_returnOnClick);
        _selectedAddressId = state.val(_selectedAddressId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MyApp application = ((MyApp)getActivity().getApplication());
        application.getTracker().setCurrentScreen(getActivity(), "Favourite list", null);

        Log.d("DEBUG", "-- debug -- :: onCreateView() --> FavoriteListFragment");

        View v = inflater.inflate(R.layout.favoritelist, container, false);

        // Handed to every delete dialog; the text-input callback carries no row index and passes
        // 0.
        _menuSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
            @Override
            public void onOptionSelected(int option, int index) {
                handleMenuChosen(option, index);
            }
            @Override
            public void onOptionSelected(int option, String input) {
                handleMenuChosen(option, 0);
            }
        };

        getGUIElements(v);

        return v;
    }

    @Override
    public void onResume() {

        Log.d("DEBUG", "-- debug -- :: onResume() --> FavoriteListFragment");

        super.onResume();

        // Empties the old list object, which the previous adapter still holds, before a fresh list
        // and adapter replace it.
        if (_list != null)
            _list.clear();
        // Reloaded on every resume, and when shown again (below), so changes made in the details
        // screen appear on return.
        _list = getFavoriteList();
        loadList(_list);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Closing the details screen shows this one again without resuming it.
        if (!hidden) {
            _list = getFavoriteList();
            loadList(_list);
        }
    }

    @Override
    public void onFragmentResult(int code, CommonFragment caller) {

        // Results for DETAILS_REQUEST_CODE arrive here but are only logged.
        Log.d("DEBUG", "-- debug -- :: onFragmentResult() --> FavoriteListFragment");
    }

    private void handleMenuChosen(int option, int index) {

        Log.d("DEBUG", "-- debug -- :: handleMenuChosen() --> FavoriteListFragment");

        // Option 0 is Delete, the first entry of the menu shown in handleItemLongClicked; other
        // options are ignored.
        if (option == 0) {
            if (_list != null) {
                // The index is the long-pressed position that handleItemLongClicked gave the
                // dialog.
                Element e = _list.get(index);
                openDB();
                // Favourites are deleted by their address id string, not by list position.
                mDbHelper.deleteFavorit(e.address.getId_str());
                closeDB();
                // Reloads from the database instead of removing the row locally, so the view shows
                // what is actually stored.
                _list = getFavoriteList();
                loadList(_list);
            }
        }
    }

    private void handleItemClicked(int index) {

        Log.d("DEBUG", "-- debug -- :: handleItemClicked() --> FavoriteListFragment");

        if (_returnOnClick) {
            handleItemReturned(index);
        }
        else {
            handleDetailsAtPositionClicked(index);
        }
    }

    public String getAddressId_str() {

        return _selectedAddressId;
    }

    /**
     * The row's details button opens the details screen without a request code, while a row tap in
     * handleDetailsAtPositionClicked requests a result.
     */
    private void handleDetailsClicked(String addressId, int index) {

        Log.d("DEBUG", "-- debug -- :: handleDetailsClicked() --> FavoriteListFragment");

        Element e = _list.get(index);
        String id = e.address.getId_str();
        startFragment(FavoriteFragment.newInstance(id, index));
    }

    private void handleDetailsAtPositionClicked(int index) {

        Log.d("DEBUG", "-- debug -- :: handleDetailsAtPositionClicked() --> FavoriteListFragment");

        Element e = _list.get(index);
        String id = e.address.getId_str();
        startFragmentForResult(FavoriteFragment.newInstance(id, index), DETAILS_REQUEST_CODE);
    }

    private void handleItemLongClicked(int index) {

        Log.d("DEBUG", "-- debug -- :: handleItemLongClicked() --> FavoriteListFragment");

        // The dialog gets the row position as its index; the chosen option and that index come
        // back through _menuSelectionListener to handleMenuChosen.
        startDialogFragment(ChoiceDialogFragment.newInstance(0, R.array.delete_menu, index, _menuSelectionListener), "choicedialog");
    }

    private void handleItemReturned(int index) {

        Log.d("DEBUG", "-- debug -- :: handleItemReturned() --> FavoriteListFragment");

        if (! _returnOnClick)
            return;
        // The list is fetched again before indexing, so the tapped position names the same
        // favourite only if the database returns favourites in the same order as when they were
        // shown.
        _list = getFavoriteList();
        if (_list != null) {
            Element e = _list.get(index);
            _selectedAddressId = e.address.getId_str();
            // The id is stored first so the caller can read it through getAddressId_str once this
            // screen finishes.
            finish();
        }
    }

    private void openDB() {

        Log.d("DEBUG", "-- debug -- :: openDB() --> FavoriteListFragment");

        mDbHelper.open();
    }

    private void closeDB() {

        Log.d("DEBUG", "-- debug -- :: closeDB() --> FavoriteListFragment");

        mDbHelper.close();
    }

    /**
     * Opens the database, looks up each favourite's address by its address id and closes it again.
     * Favourites whose address lookup returns null are skipped, so the list can be shorter than
     * the favourites table. For example, three favourites with one missing address give two rows.
     */
    public List<Element> getFavoriteList() {

        Log.d("DEBUG", "-- debug -- :: getFavoriteList() --> FavoriteListFragment");

        List<Element> list = new ArrayList<Element>();
        openDB();
        for (FavoritObject favObj : mDbHelper.fetchFavoritObjectList()) {
            AddressObject addrObj = mDbHelper.fetchOrderAddress(favObj.getAddress_id());
            if (addrObj != null) {
                Element e = new Element();
                e.address = addrObj;
                e.favouriteObj = favObj;
                list.add(e);
                // The element is already in the list, but it holds a reference to this address
                // object, so the favourite's street number still reaches the displayed row.
                e.address.getAddress().streetNumber = favObj.getStreetnumber();
            }
        }
        closeDB();
        return list;
    }

    /**
     * Builds a new adapter on every call and shows the empty message when the list is null or has
     * no rows.
     */
    private void loadList(List<Element> list) {

        Log.d("DEBUG", "-- debug -- :: loadList() --> FavoriteListFragment");

        ItemArrayAdapter adapter = new ItemArrayAdapter(getActivity(), R.layout.favorite_row, list);
        _listView.setAdapter(adapter);
        if (list == null || list.size() == 0) {
            _emptyText.setVisibility(View.VISIBLE);
        } else {
            _emptyText.setVisibility(View.GONE);
        }
    }

    private void getGUIElements(View view) {

        Log.d("DEBUG", "-- debug -- :: getGUIElements() --> FavoriteListFragment");

        // Must run before any loadList call, since it sets _listView and _emptyText; onCreateView
        // calls it before the fragment resumes.
        _listView = (ListView) view.findViewById(R.id.favorites_listview);

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                handleItemClicked(index);
            }
        });

        _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int index, long id) {
                handleItemLongClicked(index);
                // Returning true consumes the long press, so the ordinary click handler does not
                // also run.
                return true;
            }
        });

        Button done = (Button) view.findViewById(R.id.favorite_done_button);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _emptyText = (TextView) view.findViewById(R.id.favorites_empty);
        // Stays hidden until loadList knows whether there are rows.
        _emptyText.setVisibility(View.GONE);
    }

    /**
     * Row views cached in each recycled view's tag, so findViewById runs only when a row is
     * inflated.
     */
    private static class ElementHolder {
        TextView title;
        TextView address;
        IconableTextView details;
    }

    /**
     * Pairs a favourite record with the address it points to.
     */
    private static class Element {
        public FavoritObject favouriteObj;
        public AddressObject address;
    }

    private class ItemArrayAdapter extends ArrayAdapter<Element> {

        private Context _context;
        private List<Element> _list;
        private int _resourceId;

        public ItemArrayAdapter(Context context, int resourceId, List<Element> list) {
            super(context, resourceId, list);
            this._context = context;
            this._list = list;
            this._resourceId = resourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ElementHolder holder = null;

            // A fresh row is inflated and its holder stored in the tag; a recycled row reuses the
            // holder from its tag.
            if (convertView == null) {
                convertView = ((Activity)_context).getLayoutInflater().inflate(_resourceId, parent, false);

                holder = new ElementHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                holder.details = (IconableTextView) convertView.findViewById(R.id.details);

                convertView.setTag(holder);
            }
            else {
                holder = (ElementHolder) convertView.getTag();
            }

            Element e = _list.get(position);
            final String addressId = e.address.getId_str();
            String name = e.favouriteObj.getName();
            // A favourite with a null or empty name is titled with its street name instead.
            if (MyStrings.emptyOrNull(name)) {
                name = e.address.getStreetname();
            }
            holder.title.setText(name);
            // Address parts are joined with line breaks, giving a multi-line address text.
            holder.address.setText(e.address.getAddress().toFormattedString(_context, "\n"));
            // The listener is set on every bind because recycled rows would otherwise keep the
            // previous row's position.
            holder.details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsClicked(addressId, position);
                }
            });
            holder.details.setVisibility(_returnOnClick ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }
}
