/*
 * Lets the user edit a project text of at most 40 characters, prefilled from the value given to
 * newInstance and carried by onSaveOrRestoreInstanceState. getGUIElements finds the field, fills
 * it and requests focus. It switches the keyboard with focus changes and wires the done button to
 * finish. onCreateView then wraps that focus listener so a focus gain also logs an analytics
 * event. Callers read the edited text through getProject, and finish hides the keyboard after the
 * base class finishes.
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

public class ProjectFragment extends CommonFragment
{
	/**
	 * Holds only the starting text; edits stay in _projectField, and getProject reads the field,
	 * not this value.
	 */
	private String _project;

	private EditText _projectField;
	private ViewGroup _standardLayout;

	public static ProjectFragment newInstance(String project)
	{
		ProjectFragment rf = new ProjectFragment();
		rf._project = project;
		return rf;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle mybndl)
	{
		_project = mybndl.val(_project);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.project, container, false);
		getGUIElements(v);

		// Set after getGUIElements has already requested focus and forced the keyboard open.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Logs a select_content analytics event each time the field gains focus. The keyboard
		// listener that getGUIElements set is kept and called first.
		final View.OnFocusChangeListener keyboardListener = _projectField.getOnFocusChangeListener();
		_projectField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// keyboardListener is the listener getGUIElements installed, so it is not null
				// here; calling it first keeps the keyboard switching intact.
				keyboardListener.onFocusChange(v, hasFocus);
				if(hasFocus)
				{
					// Assumes the activity's Application is MyApp; the cast fails otherwise.
					FirebaseAnalytics mFirebaseAnalytics = ((MyApp)getActivity().getApplication()).getTracker();

					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
					bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit project");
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
		// Uses the field's window token, so this needs the view to have been created.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_projectField.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Throws if called before onCreateView, since _projectField is assigned there.
	 */
	public String getProject() { return _projectField.getText().toString(); }

	private void getGUIElements(View v)
	{
		_standardLayout = (ViewGroup)v.findViewById(R.id.project_standard_layout);

		TextView textView = (TextView)v.findViewById(R.id.project_title);
		_projectField = (EditText)v.findViewById(R.id.project_project_edittext);

		_projectField.setText(_project);

		// The length filter drops typed or pasted characters beyond 40, and setFilters replaces
		// any filters the layout set.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(40);
		_projectField.setFilters(FilterArray);

		// Focus toggles the window's soft input mode between always visible and always hidden.
		_projectField.setOnFocusChangeListener(new View.OnFocusChangeListener()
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
		// Requesting focus runs the listener above, which calls showKeyboard; the forced toggle
		// below then opens the keyboard directly.
		_projectField.requestFocus();

		// open keyboard
		InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		// Get buttons
		Button button = (Button)v.findViewById(R.id.project_done_button);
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
		 * A null activity, as when the fragment is detached, is ignored.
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
