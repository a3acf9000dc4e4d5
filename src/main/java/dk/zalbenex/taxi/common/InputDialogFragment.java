package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;

/**
 * Asks for one line of text. OK hands the text to the listener, which accepts it by returning
 * true; the dialog then closes, otherwise it stays open. State lives in fields, so after the system
 * recreates the fragment the listener is gone and the dialog dismisses itself.
 */
public class InputDialogFragment extends DialogFragment {

	public static final String NAME = "inputdialog";

	public interface OnInputValueSetListener {
		/**
		 * The entered text. Return true to accept it and close the dialog.
		 */
		public boolean onValueSet(String value);

		/**
		 * For an input of two values. Return true to accept them.
		 */
		public boolean onValuesSet(String value1, String value2);
	}

	private int _titleId;
	private String _text;
	private InputFilter[] _filters;
	private OnInputValueSetListener _listener;
	private EditText _input;

	public static InputDialogFragment newInstance(int titleId, String text, OnInputValueSetListener listener) {
		return newInstance(titleId, text, listener, null);
	}

	/**
	 * The filters apply to what is typed, not to the initial text.
	 */
	public static InputDialogFragment newInstance(int titleId, String text, OnInputValueSetListener listener,
			InputFilter[] filters) {
		InputDialogFragment frag = new InputDialogFragment();
		frag._titleId = titleId;
		frag._text = text;
		frag._listener = listener;
		frag._filters = filters;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (_listener == null) {
			Log.w("DEBUG", "Don't know how to restore dialogue, dismissing it!");
			dismiss();
			return new Dialog(getActivity());
		}
		_input = new EditText(getActivity());
		_input.setSingleLine(true);
		_input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		if (_text != null) {
			_input.setText(_text);
			_input.setSelection(_input.length());
		}
		if (_filters != null) {
			_input.setFilters(_filters);
		}
		_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					handleOk();
					return true;
				}
				return false;
			}
		});

		FrameLayout frame = new FrameLayout(getActivity());
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				getResources().getDisplayMetrics()));
		frame.setPadding(padding, padding / 2, padding, 0);
		frame.addView(_input);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(frame)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.setNegativeButton(R.string.alert_dialog_cancel, null);
		if (_titleId != 0) {
			builder.setTitle(_titleId);
		}
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The OK button gets its own click handler, so a refused value keeps the dialog open.
		if (getDialog() instanceof AlertDialog) {
			Button ok = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
			if (ok != null) {
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleOk();
					}
				});
			}
		}
	}

	private void handleOk() {
		if (_listener == null || _input == null) {
			dismiss();
			return;
		}
		_text = _input.getText().toString();
		if (_listener.onValueSet(_text)) {
			dismiss();
		}
	}
}
