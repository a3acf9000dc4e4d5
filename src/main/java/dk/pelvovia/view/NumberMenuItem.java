/*
 * Menu item holding a long value that is stepped by decrement and increment buttons. Both buttons
 * share one click listener, which reads the button's delta (-1 or +1) from a view tag and calls
 * setValue. setValue clamps into [_min, _max], updates the text, hides whichever button sits at a
 * limit and notifies the listener only when the value changed. Both bounds are 0 until setRange is
 * called, and the item's own button is made non-clickable.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;

import java.security.InvalidParameterException;

public class NumberMenuItem extends BaseMenuItem {
	public interface OnValueChangeListener {
		void onValueChange(NumberMenuItem item, long oldVal, long newVal);
	}


	private static int DeltaTag = R.id.tag_delta;


	private ImageButton  _dec;
	private ImageButton  _inc;
	private TextView     _numText;

	private long _cur;
	private long _min;
	private long _max;

	private OnValueChangeListener _listener;


	public NumberMenuItem(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context, attr, defStyle, false);
	}
	public NumberMenuItem(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr, 0, false);
	}
	public NumberMenuItem(Context context) {
		super(context);
		init(context, null, 0, false);
	}
	public NumberMenuItem(Context context, boolean isRadio) {
		super(context);
		init(context, null, 0, isRadio);
	}
	private void init(Context context, AttributeSet attr, int defStyle, boolean isRadio) {
		_dec               = (ImageButton)findViewById(R.id.menuitem_number_dec);
		_numText           = (TextView)   findViewById(R.id.menuitem_number);
		_inc               = (ImageButton)findViewById(R.id.menuitem_number_inc);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag must be a Long; the casts below store long literals so this unboxing
				// works.
				long delta = (Long)v.getTag(DeltaTag);
				setValue(_cur + delta);
			}
		};
		// The suffix l makes the literal a long, so it is boxed as Long; an int would box as
		// Integer and fail the cast in onClick.
		_dec.setTag(DeltaTag, -1l);
		_inc.setTag(DeltaTag,  1l);
		_dec.setOnClickListener(listener);
		_inc.setOnClickListener(listener);

		_dec.setContentDescription("-");
		_inc.setContentDescription("+");

		// Until a value is set, the text shows "?", the decrement button is hidden and the
		// increment button keeps its layout visibility.
		_dec.setVisibility(View.INVISIBLE);
		_numText.setText("?");
		_button.setClickable(false);
	}
		
	public void setOnValueChangeListener(OnValueChangeListener listener) {
		_listener = listener;
	}
	/**
	 * An equal min and max is allowed. The current value is not re-clamped here; that only happens
	 * on the next setValue.
	 */
	public void setRange(long min, long max) {
		if (min > max) throw new InvalidParameterException();
		_min = min;
		_max = max;
	}
	/**
	 * Clamps the value: with range 1..5, 7 becomes 5, 0 becomes 1 and 3 is kept. Because _cur
	 * starts at 0, setting 0 first counts as no change, which leaves the "?" and the button
	 * visibility as they were.
	 */
	public void setValue(long v) {
		if (v < _max) {
			if (v < _min) v = _min;
		} else {
			v = _max;
		}
		long old = _cur;
		if (old != v) {
			_cur = v;
			_numText.setText(String.valueOf(v));
			_dec.setVisibility((_min < _cur) ? View.VISIBLE : View.INVISIBLE);
			_inc.setVisibility((_cur < _max) ? View.VISIBLE : View.INVISIBLE);

			if (_listener != null) _listener.onValueChange(this, old, v);
		}
	}
	public long getValue() { return _cur; }

	/**
	 * Reads as the title text followed by the shown number, separated by a space.
	 */
	protected CharSequence contentDescription() { return _title.getText() + " " + _numText.getText(); }

	protected int getLayoutResource() { return R.layout.view_number_menu_item; }
}
