/*
 * Lets the user edit a reference text of at most 40 characters, prefilled from the value given to
 * newInstance and carried by onSaveOrRestoreInstanceState. getGUIElements finds the field, fills
 * it, sets the length filter and a focus listener that switches the keyboard, and requests focus.
 * It also wires the done button to finish. onCreateView then wraps that focus listener so a focus
 * gain also logs an analytics event. getReference returns the field's current text, and finish
 * hides the keyboard after the base class finishes.
 */
package dk.zalbenex.taxi.mainmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;

public class ReferenceFragment extends CommonFragment
{
	/**
	 * Holds only the starting text; edits stay in _referenceField, and getReference reads the
	 * field, not this value.
	 */
	private String _reference;

	private EditText _referenceField;
	private ViewGroup _standardLayout;

	public static ReferenceFragment newInstance(String reference)
	{
		ReferenceFragment rf = new ReferenceFragment();
		rf._reference = reference;
		return rf;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle mybndl)
	{
		_reference = mybndl.val(_reference);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.reference, container, false);
		getGUIElements(v);

		// Set after getGUIElements has already requested focus and forced the keyboard open.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Logs a select_content analytics event each time the field gains focus. The keyboard
		// listener that getGUIElements set is kept and called first.
		final View.OnFocusChangeListener keyboardListener = _referenceField.getOnFocusChangeListener();
		_referenceField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// keyboardListener is the listener getGUIElements installed, so it is not null
				// here; calling it first keeps the keyboard switching working.
				keyboardListener.onFocusChange(v, hasFocus);
				if(hasFocus)
				{
					// Assumes the activity's Application is MyApp; the cast fails otherwise.
					FirebaseAnalytics mFirebaseAnalytics = ((MyApp)getActivity().getApplication()).getTracker();

					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
					bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit reference");
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				}
			}
		});

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Uses the field's window token, so the view must exist when this runs.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_referenceField.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Throws if called before onCreateView, because _referenceField is assigned there.
	 */
	public String getReference() { return _referenceField.getText().toString(); }

	private void getGUIElements(View v)
	{
		_standardLayout = (ViewGroup)v.findViewById(R.id.reference_standard_layout);

		TextView textView = (TextView)v.findViewById(R.id.reference_title);
		_referenceField = (EditText)v.findViewById(R.id.reference_reference_edittext);

		_referenceField.setText(_reference);

		// Input beyond 40 characters is dropped, and setFilters replaces any filters declared in
		// the layout.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(40);
		_referenceField.setFilters(FilterArray);

		// Gaining focus sets the soft input mode to always visible, and losing it sets always
		// hidden.
		_referenceField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					hideKeyboard(getActivity());
				}
				else
				{
					showKeyboard(getActivity());
				}
			}
		});
		// Requesting focus triggers the listener above, which calls showKeyboard; the forced
		// toggle below then opens the keyboard directly.
		_referenceField.requestFocus();

		// open keyboard
		InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		// Get buttons
		Button button = (Button)v.findViewById(R.id.reference_done_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

		/**
		 * Does nothing when the activity is null, as for a detached fragment.
		 */
		public static void showKeyboard(Activity currActivity)
	{
		if(currActivity != null)
		{
			currActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Same null guard as showKeyboard.
	 */
	public static void hideKeyboard(Activity currActivity)
	{
		if(currActivity != null)
		{
			currActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
}
