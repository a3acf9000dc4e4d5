/*
 * Two-button confirmation dialog. The factories turn string resource ids into text using the
 * context held by MyApplication, then put the title, message and button labels into the arguments
 * bundle. The listener is set straight on the instance, and onCreate reads the texts back from the
 * arguments. Because the listener lives only in memory, a fragment recreated by the system has
 * none, so it dismisses itself instead of showing buttons that would do nothing.
 */
package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import dk.zalbenex.taxi.MyApplication;

public class AlertChoiceDialogFragment extends DialogFragment {

	public interface OnChoiceSelectedListener {
		/**
		 * This method is invoked when positive button is pressed.
		 */
		public void onPositiveButton();

		/**
		 * This method is invoked when negative button is pressed.
		 */
		public void onNegativeButton();
	}

	public static final String NAME = "alertchoicedialog";
	private static final String TITLE_KEY = "title";
	private static final String TEXT_KEY = "text";
	private static final String POSITIVE_BUTTON_KEY = "pos";
	private static final String NEGATIVE_BUTTON_KEY = "neg";

	/**
	 * Held only in memory and never in the arguments bundle, so a recreated fragment has no
	 * listener.
	 */
	private OnChoiceSelectedListener _listener;

	private CharSequence _title;
	private CharSequence _text;
	private String _positiveButtonText;
	private String _negativeButtonText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every newInstance overload sets the arguments; a fragment created another way would fail
		// here.
		_title = getArguments().getCharSequence(TITLE_KEY);
		_text = getArguments().getCharSequence(TEXT_KEY);
		_positiveButtonText = getArguments().getString(POSITIVE_BUTTON_KEY);
		_negativeButtonText = getArguments().getString(NEGATIVE_BUTTON_KEY);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the listener is gone, so the dialog dismisses itself. A blank Dialog is
		// still returned because this method must return a value.
		if (_listener == null) {
			Log.w("DEBUG", "Don't know how to restore dialogue, dismissing it!");
			dismiss();
			return new Dialog(getActivity());
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle(_title).setMessage(_text);

		alert.setPositiveButton(_positiveButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// A dialog without a listener is dismissed in onCreateDialog before it is shown.
				if (_listener != null) {
					_listener.onPositiveButton();
				}
			}
		});
		alert.setNegativeButton(_negativeButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (_listener != null) {
					_listener.onNegativeButton();
				}
			}
		});

		return alert.create();
	}

	private void setListener(OnChoiceSelectedListener listener) {
		_listener = listener;
	}

	/**
	 * Both ids become strings here. Every overload ends in the CharSequence overload below, which
	 * also resolves the button label ids.
	 */
	public static AlertChoiceDialogFragment newInstance(int title, int text, int positiveButton, int negativeButton,
			OnChoiceSelectedListener onChoiceSelectedListener) {
		// Reads the context that MyApp stores at startup, so this must not run before that.
		Context ctx = MyApplication.INSTANCE.getApplicationContext();
		String titleStr = ctx.getString(title);
		String textStr = ctx.getString(text);
		return newInstance(titleStr, textStr, positiveButton, negativeButton, onChoiceSelectedListener);
	}

	public static AlertChoiceDialogFragment newInstance(int title, CharSequence text, int positiveButton,
			int negativeButton, OnChoiceSelectedListener onChoiceSelectedListener) {
		Context ctx = MyApplication.INSTANCE.getApplicationContext();
		String titleStr = ctx.getString(title);

		return newInstance(titleStr, text, positiveButton, negativeButton, onChoiceSelectedListener);
	}

	public static AlertChoiceDialogFragment newInstance(CharSequence title, CharSequence text, int positiveButton,
			int negativeButton, OnChoiceSelectedListener onChoiceSelectedListener) {
		Context ctx = MyApplication.INSTANCE.getApplicationContext();
		AlertChoiceDialogFragment frag = new AlertChoiceDialogFragment();
		Bundle args = new Bundle();
		args.putCharSequence(TITLE_KEY, title);
		args.putCharSequence(TEXT_KEY, text);
		args.putString(POSITIVE_BUTTON_KEY, ctx.getString(positiveButton));
		args.putString(NEGATIVE_BUTTON_KEY, ctx.getString(negativeButton));
		frag.setArguments(args);
		// Set straight on the instance after the arguments; this is the only place the listener is
		// attached.
		frag.setListener(onChoiceSelectedListener);
		return frag;
	}
}
