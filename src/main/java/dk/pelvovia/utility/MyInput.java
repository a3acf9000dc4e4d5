package dk.pelvovia.utility;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helpers. Both accept null and do nothing then.
 */
public final class MyInput {
	private MyInput() {
	}

	/**
	 * Focuses the field and shows the keyboard for it. The keyboard is requested from a post, so
	 * this also works from onStart, before the field's window has focus.
	 */
	public static void showKeyboard(final EditText editText) {
		if (editText == null) return;
		editText.requestFocus();
		editText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = inputMethodManager(editText);
				if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public static void hideKeyboard(EditText editText) {
		if (editText == null) return;
		InputMethodManager imm = inputMethodManager(editText);
		if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private static InputMethodManager inputMethodManager(EditText editText) {
		return (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
