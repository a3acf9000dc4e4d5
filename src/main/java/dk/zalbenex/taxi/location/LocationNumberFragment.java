package dk.zalbenex.taxi.location;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyInput;
import dk.zalbenex.taxi.common.CommonFragment;

/**
 * Asks for the street number that an address lacks. The done button puts the number into the
 * address; leaving any other way keeps the address as it was given.
 */
public class LocationNumberFragment extends CommonFragment
{
	private MyAddress _address;
	/**
	 * The typed text, kept so that a recreated view gets it back.
	 */
	private String _number;

	private EditText _text;

	/**
	 * The fragment works on a copy, so the caller's address changes only through getAddress.
	 */
	public static LocationNumberFragment newInstance(MyAddress address)
	{
		LocationNumberFragment fragment = new LocationNumberFragment();
		fragment._address = (address != null) ? new MyAddress(address) : new MyAddress();
		return fragment;
	}

	public MyAddress getAddress()
	{
		return _address;
	}

	// @see CommonFragment
	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle)
	{
		_address = bundle.val(_address);
		_number = bundle.val(_number);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("DEBUG", "-- debug -- :: onCreateView() --> LocationNumberFragment");

		View view = inflater.inflate(R.layout.location_number, container, false);

		TextView addressText = (TextView)view.findViewById(R.id.location_number_address);
		addressText.setText(_address.toFormattedString(getActivity(), "\n"));

		_text = (EditText)view.findViewById(R.id.location_number_edittext);
		_text.setText(_number);
		// Keeps an edit only if the whole text then still reads as a street number and letter.
		_text.setFilters(new InputFilter[] { new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				String s = new StringBuilder(dest.toString()).replace(dstart, dend, source.subSequence(start, end).toString()).toString();
				if (MyAddress.StreetNumberAndLetter.matcher(s).matches())
					return null;
				return "";
			}
		} });
		_text.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					handleDoneButton();
					return true;
				}
				return false;
			}
		});

		Button doneButton = (Button)view.findViewById(R.id.location_number_done_button);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleDoneButton();
			}
		});

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		MyInput.showKeyboard(_text);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		_number = _text.getText().toString();
	}

	/**
	 * An empty field leaves the address as it was.
	 */
	private void handleDoneButton()
	{
		Log.d("DEBUG", "-- debug -- :: handleDoneButton() --> LocationNumberFragment");

		String number = _text.getText().toString().trim();
		if (number.length() > 0)
			_address.setStreetNumberAndLetter(number);
		MyInput.hideKeyboard(_text);
		finish();
	}
}
