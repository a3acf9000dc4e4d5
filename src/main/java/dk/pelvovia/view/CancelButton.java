/*
 * Implements a bold, full-width Button with the cancel background whose clicks can be held back by
 * dependency TextViews. setEnabledBecause records which TextViews block it, and the button is
 * drawn faded while any are unmet. A click then flashes the unmet fields and reaches the caller's
 * listener only if all of them were reported as minor. Each TextView carries a tag with its
 * original colour and a count of buttons marking it invalid, so several buttons can share one
 * field. After setTextSizeRange, onMeasure can fit the text into an exact height, and skin changes
 * swap the background while attached.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Skin;
import dk.pelvovia.utility.Foreach;

import java.util.HashSet;

public class CancelButton extends Button
	implements Foreach.SetEnabledRecursiveSpecialCase,
		       Skin.Skinnable
{
	private ColorStateList _normalTextColour, _disabledTextColour, _invalidTextColour, _invalidStrongTextColour;
	private HashSet<TextView> _unmetDependencies = new HashSet<TextView>(), _unmetCriticalDependencies = new HashSet<TextView>();
	private float _textSizeMin, _textSizeMax;
	private int _textSizeUnit;
	private boolean _listenerEnabled; // if false listener will not be called, but enabled state can be changed. Specified by Foreach.SetEnabledRecursiveSpecialCase
	private OnClickListener _onClickListener;
	
	public CancelButton(Context context) {
		super(context);
		init();
	}

	public CancelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CancelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Margins are 10 dp left and right and 15 dp on top, e.g. 20 and 30 px at density 2.
	 */
	private void init() {
		// Set custom parameters
		final int MARGINPIXELSX = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics())),
				  MARGINPIXELSY = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(MARGINPIXELSX, MARGINPIXELSY, MARGINPIXELSX, 0);
		setLayoutParams(params);
		
		setTextColor(getResources().getColor(R.color.text_regular));
		setTextSize(18);
		setTypeface(null, Typeface.BOLD);
		
		setBackgroundResource(R.drawable.cancel_button_selector);

		// Taken after the regular text colour is set, so showAsEnabled restores it; the disabled
		// list is alpha 50 of 255.
		_normalTextColour = getTextColors();
		_disabledTextColour = _normalTextColour.withAlpha(50);
		_invalidTextColour = getResources().getColorStateList(R.color.text_accent);
		_invalidStrongTextColour = getResources().getColorStateList(R.color.text_accent);
		_listenerEnabled = true;
		// Registered on super so that setOnClickListener below only swaps the inner listener, and
		// this gate always runs first.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_listenerEnabled) return;

				// If there are current dependency errors, indicate to the user that the button is not available.
				// If the errors are only minor, continue after indication, else return
				if (!_unmetDependencies.isEmpty()) {
					flashUser();
					// Minor-only errors still flash and then fall through to the listener.
					if (!_unmetCriticalDependencies.isEmpty()) return;
				}

				if (_onClickListener != null) _onClickListener.onClick(v);
			}
		});
	}

	/**
	 * Text starts at sizeMax; onMeasure moves it toward sizeMin when the height is exact.
	 */
	public void setTextSizeRange(int unit, float sizeMin, float sizeMax) {
		_textSizeUnit = unit;
		_textSizeMin = sizeMin;
		_textSizeMax = sizeMax;
		
		setTextSize(unit, sizeMax);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The loop halves the interval between the largest size known to fit (lo) and the smallest
		// known not to (hi), measuring natural height with an unspecified spec, for at most 10
		// steps. For example, with 12 to 24, 24 is tried, then 18 if 24 overflowed, then 21 or 15.
		// lo is what stays set.
		if (_textSizeMin != _textSizeMax) {
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				final int h = MeasureSpec.getSize(heightMeasureSpec);

				float lo = _textSizeMin;
				float hi = _textSizeMax;
				float point = hi;
				final int numIterations = 10; // for performance control
				for (int i = 0 ; i < numIterations && lo != hi ; i++) {
					setTextSize(_textSizeUnit, point);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					if (getMeasuredHeight() <= h) {
						// We should go bigger, or we're good
						lo = point;
					}
					else {
						// Smaller!
						hi = point;
					}
					// Binary search between the largest fitting and smallest non-fitting size
					point = (hi+lo)/2;
				}

				setTextSize(_textSizeUnit, lo);
			}
			// Else, our height is indeterminate so we don't want to do this hack
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Skin.addSkinnable(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Skin.removeSkinnable(this);
	}

	/**
	 * With no skin bitmap the cancel selector returns; showAsEnabled then reapplies alpha and text
	 * colour.
	 */
	public void onSkinChanged(Skin skin) {
		Bitmap bmpButton = skin.getButton();
		if (bmpButton != null)
			setBackgroundDrawable(new BitmapDrawable(getResources(), bmpButton));
		else setBackgroundResource(R.drawable.cancel_button_selector);

		showAsEnabled(isEnabled() && _unmetDependencies.isEmpty());
	}

	@Override
	public void setEnabledFromFragment(boolean enabled) {
		// Affects only the click gate, not the view's enabled state.
		_listenerEnabled = enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Uses the parameter, since super.setEnabled has not yet run.
		showAsEnabled(enabled && _unmetDependencies.isEmpty());
		super.setEnabled(enabled);
	}

	/**
	 * Only a real set change moves the field's shared invalidCount, so duplicate reports are
	 * ignored. The first invalid mark recolours the field, and the last clear restores the stored
	 * colour. A critical report can upgrade a minor one. The look updates only when the set
	 * crosses empty.
	 */
	public void setEnabledBecause(TextView dependency, boolean enabled, boolean minorError) {
		boolean wasEnoughToEnable = _unmetDependencies.isEmpty();
		PreviousTextColour prevColour = PreviousTextColour.tagOf(dependency);

		if (enabled) {
			boolean removed = _unmetDependencies.remove(dependency);
			_unmetCriticalDependencies.remove(dependency);
			if (removed) {
				// Change text in dependency to regular colour if this is its last issue
				prevColour.invalidCount--;
				if (prevColour.invalidCount == 0)
					dependency.setTextColor(prevColour.defaultColour);
			}
		}
		else {
			boolean added = _unmetDependencies.add(dependency);
			if (!minorError) _unmetCriticalDependencies.add(dependency);
			if (added) {
				// Change text in dependency to invalid colour
				if (prevColour.invalidCount++ == 0)
					dependency.setTextColor(_invalidTextColour);
			}
		}

		boolean enoughToEnable = _unmetDependencies.isEmpty();
		if (enoughToEnable != wasEnoughToEnable)
			showAsEnabled(enoughToEnable && isEnabled());
	}
	/**
	 * This overload reports a critical error on the row's title.
	 */
	public void setEnabledBecause(BaseMenuItem dependency, boolean enabled) {
		setEnabledBecause(dependency._title, enabled, false);
	}
	public void setEnabledBecause(BaseMenuItem dependency, boolean enabled, boolean minorError) {
		setEnabledBecause(dependency._title, enabled, minorError);
	}

	private void showAsEnabled(boolean enabled) {
		// If it has a background drawable, fade that
		Drawable d = getBackground();
		if (d != null) d.setAlpha(enabled ? 255 : 70);

		// Change text colour to indicate being disabled
		setTextColor(enabled ? _normalTextColour : _disabledTextColour);
	}

	/**
	 * Called with 3, 2, 1, 0: odd values use the strong colour, 2 restores the default, and 0 ends
	 * on the invalid colour.
	 */
	private void notifyUser(int flashes) {
		for (TextView tv : _unmetDependencies) {
			if (flashes == 0) tv.setTextColor(_invalidTextColour);
			else if (flashes % 2 != 0) tv.setTextColor(_invalidStrongTextColour);
			else tv.setTextColor(PreviousTextColour.tagOf(tv).defaultColour);
		}
	}
	/**
	 * Four steps, the first at once and then every 100 ms; every click posts a fresh runnable.
	 */
	private void flashUser() {
		post(new Runnable() {
			private int flashes = 4;
			public void run() {
				notifyUser(--flashes);
				if (flashes > 0) postDelayed(this, 100);
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		_onClickListener = l;
	}

	private static class PreviousTextColour {
		private final static int KEY = R.id.tag_view_ActionButton_previousTextColour;
		public ColorStateList defaultColour;
		public int invalidCount;

		/**
		 * Stores the text colour on the first lookup, before any recolouring, and shares the
		 * record through the view tag.
		 */
		public static PreviousTextColour tagOf(TextView tv) {
			PreviousTextColour p = (PreviousTextColour) tv.getTag(KEY);
			if (p == null) {
				p = new PreviousTextColour();
				p.defaultColour = tv.getTextColors();
				tv.setTag(KEY, p);
			}

			return p;
		}
	}
}
