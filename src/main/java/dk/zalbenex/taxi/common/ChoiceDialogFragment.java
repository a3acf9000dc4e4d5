/*
 * List-selection dialog. The options come either from a string array or from a typed array
 * resource, which also gives each option its resource id. init stores the title, options, callback
 * and a caller-supplied int in fields, not in the arguments, so a fragment recreated by the system
 * has no options and dismisses itself. A tap reports the index, the option id (0 when there are
 * none), the text and that int, then closes the dialog. The OnSelectionListener factories adapt
 * that four-value callback into narrower ones.
 */
package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.ArrayAdapter;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;

import java.util.Locale;

public class ChoiceDialogFragment extends DialogFragment {

	public static final String NAME = "choicedialog";

	private String[] _options;
	private int[] _optionIds;
	private String _title;
	private OnSelectedListener _callback;
	private int _data;

	public interface OnSelectedListener {
		public void onSelected(int option, int optionId, String optionText, int data);
	}

	/**
	 * No resource ids here, so optionId is reported as 0 on selection.
	 */
	public static ChoiceDialogFragment newInstance(int titleId, String[] options, OnSelectedListener callback, int data) {
		ChoiceDialogFragment frag = new ChoiceDialogFragment();
		frag.init(titleId, null, options, callback, data);
		return frag;
	}

	public static ChoiceDialogFragment newInstance(int titleId, int optionsId, OnSelectedListener callback, int data) {
		ChoiceDialogFragment frag = new ChoiceDialogFragment();
		Context ctx = MyApplication.INSTANCE.getApplicationContext();
		int[] optionIds;
		String[] options;
		// For each array entry, getResourceId gives the referenced resource id, or 0 when the
		// entry is not a reference, and getString gives its text. recycle releases the typed array
		// afterwards.
		TypedArray values = ctx.getResources().obtainTypedArray(optionsId);
		int length = values.length();
		optionIds = new int[length];
		options = new String[length];
		for (int n = 0; n < length; ++n) {
			optionIds[n] = values.getResourceId(n, 0);
			options[n] = values.getString(n);
		}
		values.recycle();
		frag.init(titleId, optionIds, options, callback, data);

		return frag;
	}

	private void init(int titleId, int[] optionIds, String[] options, OnSelectedListener callback, int data) {
		Context ctx = MyApplication.INSTANCE.getApplicationContext();
		// A title id of 0 means the dialog has no title.
		_title = (titleId != 0) ? ctx.getString(titleId) : null;
		_optionIds = optionIds;
		_options = options;
		_callback = callback;
		_data = data;

		// Debug
		for (int i = 0; i < options.length; i++) {
			// Logs each option, with "% 9d" right-aligning the id in nine columns. For example,
			// index 2 without ids prints [2] followed by nine spaces, then 0: "text". options must
			// be non-null or this loop throws.
			Log.d("DEBUG", String.format(Locale.US, "[%d] % 9d: \"%s\"",
					i, ((optionIds != null) ? optionIds[i] : 0), options[i]));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("DEBUG", "-- debug -- :: onCreate() --> ChoiceDialogFragment");
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d("DEBUG", "-- debug -- :: onCreateDialog() --> ChoiceDialogFragment");
		// State lives only in fields set by init, so a recreated fragment has no options and
		// closes itself.
		if (_options == null) {
			Log.w("DEBUG", "Don't know how to restore dialogue, dismissing it!");
			dismiss();
			return new Dialog(getActivity());
		}
		Context ctx = MyApplication.INSTANCE.getApplicationContext();
		// The adapter is built with the application context rather than the activity.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, R.layout.simple_dropdown_item_1line, _options);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (_title != null) {
			builder.setTitle(_title);
		}
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleItemSelected(which);
			}
		});

		return builder.create();
	}

	private void handleItemSelected(int which) {
		Log.d("DEBUG", "-- debug -- :: handleItemSelected() --> ChoiceDialogFragment");
		// Without a callback, a tap only closes the dialog.
		if (_callback != null) {
			// Debug
			Log.d("DEBUG", String.format(Locale.US, "[%d] % 9d: \"%s\", data = %d",
					which, ((_optionIds != null) ? _optionIds[which] : 0), _options[which], _data));

			_callback.onSelected(which, ((_optionIds != null) ? _optionIds[which] : 0), _options[which], _data);
		}
		dismiss();
	}

	public interface OnSelectionListener {
		public void onOptionSelected(int option, String optionText);

		public void onOptionSelected(int option, int data);
	}

	/**
	 * Liste of action/menu item dialog
	 */
	public static ChoiceDialogFragment newInstance(int titleId, int optionsId, int data,
			final OnSelectionListener listener) {
		Log.d("DEBUG", "-- debug -- :: newInstance() --> ChoiceDialogFragment");
		return newInstance(titleId, optionsId, new OnSelectedListener() {

			@Override
			public void onSelected(int option, int optionId, String optionText, int data) {
				// The option text and id are dropped; data is the value given to the factory.
				listener.onOptionSelected(option, data);
			}
		}, data);
	}

	public static ChoiceDialogFragment newInstance(int titleId, final String[] options, int data,
			final OnSelectionListener listener) {
		Log.d("DEBUG", "-- debug -- :: newInstance() --> ChoiceDialogFragment");
		return newInstance(titleId, options, new OnSelectedListener() {

			@Override
			public void onSelected(int option, int optionId, String optionText, int data) {
				// The last option reports nothing. With three options, tapping index 2 calls no
				// listener, though handleItemSelected still closes the dialog.
				if (option != options.length - 1) // Skip last
				{
					listener.onOptionSelected(option, optionText);
				}
			}
		}, data);
	}
}
