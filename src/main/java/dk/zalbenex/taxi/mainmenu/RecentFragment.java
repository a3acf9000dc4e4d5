/*
 * Shows the details of one recent address: the address text, a done button, and a button that
 * opens FavoriteFragment for that address as a sub-fragment for result. Number and comment menu
 * items are filled from the AddressObject but hidden in getGUIElements. onResume refreshes their
 * text each time the fragment resumes. Every helper dereferences _addressObj, so it must be
 * non-null from newInstance or the restored bundle.
 */
package dk.zalbenex.taxi.mainmenu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.MainMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.location.FavoriteFragment;
import dk.zalbenex.taxi.status.AddressObject;

public class RecentFragment extends CommonFragment
{
	/**
	 * Passed to startFragmentForResult; onFragmentResult only logs, so the favorite result is not
	 * acted on here.
	 */
	private static final int FAVORITE_REQUEST_CODE = 1;

	private AddressObject _addressObj;

	private MainMenuItem _numberField, _commentField;

	public static RecentFragment newInstance(AddressObject addressObj)
	{
		RecentFragment rf = new RecentFragment();
		rf._addressObj = addressObj;
		return rf;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle mybndl)
	{
		_addressObj = mybndl.val(_addressObj);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		((MyApp)getActivity().getApplication()).getTracker().setCurrentScreen(getActivity(), "Recent detail", null);

		Log.d("DEBUG", "-- debug -- :: onCreateView() --> RecentFragment");

		View v = inflater.inflate(R.layout.recent, container, false);
		getGUIElements(v);

		return v;
	}

	@Override
	public void onResume()
	{
		Log.d("DEBUG", "-- debug -- :: onResume() --> RecentFragment");
		super.onResume();

		// Refreshes both items on every resume after getGUIElements has run; _commentField is
		// already assigned by then.
		updateCurrentComment();
		updateCurrentNumber();
	}

	@Override
	public void onPause()
	{
		Log.d("DEBUG", "-- debug -- :: onPause() --> RecentFragment");
		super.onPause();
	}

	@Override
	public void onFragmentResult(int requestCode, CommonFragment subFragment)
	{
		Log.d("DEBUG", "-- debug -- :: onFragmentResult() --> RecentFragment");
	}

	private void handleAddToFavoriteButtonClick(View v)
	{
		Log.d("DEBUG", "-- debug -- :: handleAddToFavoriteButtonClick() --> RecentFragment");
		// Passes the address id string and -1 to FavoriteFragment.newInstance.
		startFragmentForResult(FavoriteFragment.newInstance(_addressObj.getId_str(), -1), FAVORITE_REQUEST_CODE);
	}

	private void getGUIElements(View v)
	{
		Log.d("DEBUG", "-- debug -- :: getGUIElements() --> RecentFragment");
		// Prepare street number to be written into preference box field
		_numberField = (MainMenuItem)v.findViewById(R.id.recent_number);
		// Called before _commentField is looked up, which is fine because it only touches the
		// number item.
		updateCurrentNumber();

		_commentField = (MainMenuItem)v.findViewById(R.id.recent_comment);

		TextView address = (TextView)v.findViewById(R.id.recent_address);
		// The "\n" separator puts each part of the formatted address on its own line.
		address.setText(_addressObj.getAddress().toFormattedString(getActivity(), "\n"));

		// Get buttons
		Button button = (Button)v.findViewById(R.id.recent_done_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		Button favorite_button = (Button)v.findViewById(R.id.recent_favorite_button);
		favorite_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				handleAddToFavoriteButtonClick(v);
			}
		});

		// Hide from user
		_numberField.setVisibility(View.GONE);
		// Both items are hidden whatever their content; the later update methods only set text or
		// hide the number again, so they never show them.
		_commentField.setVisibility(View.GONE);

		BaseMenuItem.setListPositions((LinearLayout)v.findViewById(R.id.recent_menu));
	}

	private void updateCurrentComment()
	{
		Log.d("DEBUG", "-- debug -- :: updateCurrentComment() --> RecentFragment");
		// A null comment leaves whatever text the item already had.
		if(_addressObj.getComment() != null)
		{
			_commentField.setText(_addressObj.getComment());
		}
	}

	private void updateCurrentNumber()
	{
		Log.d("DEBUG", "-- debug -- :: updateCurrentNumber() --> RecentFragment");
		String streetNumberAndLetter = _addressObj.getAddress().getStreetNumberAndLetter();
		_numberField.setText(streetNumberAndLetter);
		// A number marked Field.Unused hides the item; any other value leaves visibility as it is,
		// so this never shows it.
		if(_addressObj.getAddress().testStreetNumber() == Field.Unused)
		{
			_numberField.setVisibility(View.GONE);
		}
	}
}
