/*
 * Message dialog with a single OK button. The title and text are passed through the arguments
 * bundle, and an optional flag makes the dialog close itself after 7.5 seconds. On Honeycomb and
 * later the title is handed to CommonDialogFragment.setHugeCustomTitle. The enlarged button and
 * message text sizes are applied in onResume, once the dialog's views exist.
 */
package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;

public class AlertDialogFragment extends DialogFragment {

	public static final String NAME = "alertdialog";
	private static final String TITLE_KEY = "title";
	private static final String TEXT_KEY = "text";
	/**
	 * Bundle key for the auto-closing flag; the factories write it and onCreate reads it back.
	 */
	private static final String AUTOCLOSING_KEY = "x";

	private String _title;
	private String _text;
	private boolean _autoclosing;
	/**
	 * Kept so onResume can reach the dialog's button and message views.
	 */
	AlertDialog _dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_title = getArguments().getString(TITLE_KEY);
		_text = getArguments().getString(TEXT_KEY);
		_autoclosing = getArguments().getBoolean(AUTOCLOSING_KEY);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(_title).setMessage(_text)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					// Nothing to do here: AlertDialog closes itself after a button click.
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
					}
				});
		
		_dialog = builder.create();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			CommonDialogFragment.setHugeCustomTitle(builder, _dialog, _title);
		}

		if (_autoclosing) {
			Handler handler = new Handler(Looper.getMainLooper());
			// Closes itself after 7500 ms, which is 7.5 seconds, posted on the main looper, also when
			// the screen has gone to the background by then.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Allowing state loss lets the dismissal go through even after the activity
					// has saved its state, where a plain dismiss would throw.
					dismissAllowingStateLoss();
				}
			}, 7500L);
		}

		return _dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Done in onResume because the dialog is shown by then; before it is shown, getButton
		// returns null.
		Button btn = _dialog.getButton(Dialog.BUTTON_POSITIVE);
		TextView txt = (TextView) _dialog.findViewById(android.R.id.message);
		// These sizes are in scaled pixels, so they also grow with the user's font scale setting.
		btn.setTextSize(42.0f); 
		txt.setTextSize(54.0f); 
	}

	public static AlertDialogFragment newInstance(int title, int text) {
		Context ctx = MyApplication.INSTANCE.getApplicationContext();
		String titleStr = ctx.getString(title);
		String textStr = MyApplication.INSTANCE.getApplicationContext().getString(text);
		return newInstance(titleStr, textStr);
	}

	public static AlertDialogFragment newInstance(String title, String text) {
		// The plain factory makes a dialog that stays open until OK is pressed.
		return newInstance(title, text, false);
	}

	public static AlertDialogFragment newInstance(String title, String text, boolean autoclosing) {
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(TEXT_KEY, text);
		args.putBoolean(AUTOCLOSING_KEY, autoclosing);
		frag.setArguments(args);
		return frag;
	}
}
