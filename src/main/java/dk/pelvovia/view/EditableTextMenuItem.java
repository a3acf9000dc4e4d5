package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;

/**
 * Menu item whose value is typed in place. A tap on the item starts editing. Each keystroke is
 * reported as an uncommitted edit; the edit is committed when editing stops (keyboard action,
 * focus leaving the field, or stopEditing).
 *
 * The value comes from EditableTextMenuItem[0] (the same attribute SettingsMenuItem reads as its
 * label). android:hint and android:inputType on the item are passed to the field, so
 * android:inputType="textPassword" hides the typed text.
 */
public class EditableTextMenuItem extends BaseMenuItem {
	public interface OnTextChangedListener {
		/**
		 * @param text      the whole current text, never null
		 * @param committed true when an edit is finished, false for a keystroke or a text set in code
		 * @param byUser    true when the user typed it, false when the code set or reverted it
		 */
		void onTextEdited(String text, boolean committed, boolean byUser);
	}


	private static final int ExtraAttributes_hint = 0;
	private static final int ExtraAttributes_inputType = 1;
	/**
	 * Framework attributes read from the item's XML. obtainStyledAttributes needs them in
	 * ascending id order, which the two index constants above follow.
	 */
	private static final int[] ExtraAttributes = { android.R.attr.hint, android.R.attr.inputType };


	private EditText _edit;
	private OnTextChangedListener _listener;
	/** True while the code itself changes the field, so the watcher does not report a user edit. */
	private boolean _settingText;
	/** True when the user has typed since the last commit. */
	private boolean _pendingEdit;
	/** The committed text, restored by stopEditing(true). */
	private String _committedText = "";


	public EditableTextMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public EditableTextMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public EditableTextMenuItem(Context context) {
		super(context);
		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		_edit = (EditText)findViewById(R.id.menuitem_edit);
		// Two items in one screen share the child id, so saved field states would overwrite each
		// other. The owner sets the text again when the view is rebuilt.
		_edit.setSaveEnabled(false);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditableTextMenuItem, defStyle, 0);
		String text = a.getString(R.styleable.EditableTextMenuItem_menuLabel);
		a.recycle();

		a = context.obtainStyledAttributes(attrs, ExtraAttributes, defStyle, 0);
		CharSequence hint = a.getText(ExtraAttributes_hint);
		int inputType = a.getInt(ExtraAttributes_inputType, InputType.TYPE_CLASS_TEXT);
		a.recycle();

		_edit.setInputType(inputType);
		if (hint != null) _edit.setHint(hint);
		setFieldText(text);
		_committedText = getText();

		_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (_settingText) return;
				_pendingEdit = true;
				notifyListener(false, true);
			}
		});
		_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, Next, Enter and the like all finish the edit.
				stopEditing(false);
				return true;
			}
		});
		_edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) commit();
			}
		});
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		_listener = listener;
	}

	/** The field's text; empty, never null. */
	public String getText() {
		return _edit.getText().toString();
	}

	/**
	 * Replaces the text (null counts as empty) and drops any pending edit. The listener hears it
	 * as an uncommitted change not made by the user.
	 */
	public void setText(String text) {
		setFieldText(text);
		_pendingEdit = false;
		_committedText = getText();
		setTooltip(isPassword() ? null : _committedText);
		notifyListener(false, false);
	}

	/**
	 * Ends editing: hides the keyboard and takes the focus from the field. With revert false a
	 * pending edit is committed; with revert true it is discarded and the last committed text
	 * comes back.
	 */
	public void stopEditing(boolean revert) {
		if (revert && _pendingEdit) {
			setFieldText(_committedText);
			_pendingEdit = false;
			notifyListener(true, false);
		}
		commit();

		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(_edit.getWindowToken(), 0);
		_edit.clearFocus();
	}

	/** A tap on the item puts the cursor at the end of the field and opens the keyboard. */
	@Override
	protected void onButtonClicked() {
		_edit.requestFocus();
		_edit.setSelection(_edit.length());
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(_edit, InputMethodManager.SHOW_IMPLICIT);
		super.onButtonClicked();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		_edit.setTextSize(unit, size);
	}

	@Override
	protected CharSequence contentDescription() {
		// A password is never read out.
		if (isPassword()) return _title.getText();
		return _title.getText() + " " + getText();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.view_editable_text_menu_item;
	}

	private void commit() {
		if (!_pendingEdit) return;
		_pendingEdit = false;
		_committedText = getText();
		setTooltip(isPassword() ? null : _committedText);
		notifyListener(true, true);
	}

	private void setFieldText(String text) {
		_settingText = true;
		try {
			_edit.setText(text == null ? "" : text);
		}
		finally {
			_settingText = false;
		}
	}

	private void notifyListener(boolean committed, boolean byUser) {
		if (_listener != null) _listener.onTextEdited(getText(), committed, byUser);
	}

	private boolean isPassword() {
		return _edit.getTransformationMethod() instanceof PasswordTransformationMethod;
	}
}
