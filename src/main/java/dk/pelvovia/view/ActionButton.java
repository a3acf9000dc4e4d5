/*
 * Implements a Button whose look comes from a type string ("action", "order", "cancel" or anything
 * else) and whose clicks can be held back by dependency TextViews. Callers report each dependency
 * through setEnabledBecause. While any dependency is unmet, the button is drawn faded and those
 * TextViews are recoloured. A click first flashes them, then reaches the listener given to
 * setOnClickListener only if every unmet one was reported as minor. A PreviousTextColour tag on
 * each TextView stores its original colour and a count of buttons marking it invalid, so buttons
 * can share a field. Once setTextSizeRange is called, onMeasure can shrink the text to fit an
 * exact height.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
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
import dk.pelvovia.utility.Utils;

import java.util.HashSet;

public class ActionButton extends Button
	implements Foreach.SetEnabledRecursiveSpecialCase,
		       Skin.Skinnable
{
	/**
	 * Style key from the type attribute or forcedType, trimmed and compared both in init and
	 * onSkinChanged.
	 */
	private String _type;
	private ColorStateList _normalTextColour, _disabledTextColour, _invalidTextColour, _invalidStrongTextColour;
	/**
	 * The critical set is always a subset of the unmet set, since adds to it follow an add to the
	 * unmet set and removals clear both; a click is blocked only while it is non-empty.
	 */
	private HashSet<TextView> _unmetDependencies = new HashSet<TextView>(), _unmetCriticalDependencies = new HashSet<TextView>();
	/**
	 * Both bounds stay 0 until setTextSizeRange is called, and equal bounds turn the fitting in
	 * onMeasure off.
	 */
	private float _textSizeMin, _textSizeMax;
	private int _textSizeUnit;
	private boolean _listenerEnabled; // if false listener will not be called, but enabled state can be changed. Specified by Foreach.SetEnabledRecursiveSpecialCase
	private OnClickListener _onClickListener;
	/**
	 * Read only by init, so setting it after construction does not restyle the button.
	 */
	public String forcedType;

	public ActionButton(Context context) {
		super(context);

		init(context, null, 0);
	}

	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0);
	}

	public ActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle);
	}

	public ActionButton(Context context, String type) {
		super(context);
		forcedType = type;

		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.view_ActionButton,
				defStyle,
				0
		);
		// A non-empty forcedType from the String constructor overrides the type attribute.
		_type = a.getString(R.styleable.view_ActionButton_type);
		if (forcedType != null && !forcedType.equals("")) _type = forcedType;

		a.recycle();

		// Set custom parameters
		Resources r = getContext().getResources();
		// For example, density 2.0 gives 100 + 0.5 cast to 100 px of height, and the 15 dp margin
		// on left, top and right becomes 30 px.
		float px = 50 * (r.getDisplayMetrics().density); // Set height - 50 dp
		final int HEIGHTPIXELS = (int)(px+0.5f);
		final int MARGINPIXELS = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEIGHTPIXELS);
		params.setMargins(MARGINPIXELS, MARGINPIXELS, MARGINPIXELS, 0);
		setLayoutParams(params);

		// Font
		Utils.setCustomFont(this, context, attrs, R.styleable.view_ActionButton, R.styleable.view_ActionButton_fontName);
		setAllCaps(true);
		setTextSize(15);
		setTypeface(null, Typeface.BOLD);

		// Colour the button and accompanying text
		if (_type != null && _type.trim().equals("action")) {
			setBackgroundResource(R.drawable.action_button_selector);
			setTextColor(getResources().getColorStateList(R.color.additional_button_text_color_selector));
		}
		else if (_type != null && _type.trim().equals("order")) {
			setBackgroundResource(R.drawable.order_button_selector);
			setTextColor(getResources().getColorStateList(R.color.order_button_text_color_selector));
		}
		else if (_type != null && _type.trim().equals("cancel")) {
			setBackgroundResource(R.drawable.cancel_button_selector);
			setTextColor(getResources().getColorStateList(R.color.cancel_button_text_color_selector));
		}
		else {
			setBackgroundResource(R.drawable.alternative_button_selector);
			setTextColor(getResources().getColorStateList(R.color.alternative_button_text_color_selector));
		}

		// Captured after the type's colour is applied, so showAsEnabled restores the type colours;
		// the disabled list is the same colours at alpha 50 of 255.
		_normalTextColour = getTextColors();
		_disabledTextColour = _normalTextColour.withAlpha(50);
		_invalidTextColour = getResources().getColorStateList(R.color.text_accent);
		_invalidStrongTextColour = getResources().getColorStateList(R.color.text_accent);
		_listenerEnabled = true;
		// The gate is installed on super so that the override of setOnClickListener below only
		// stores the caller's listener, and this check always runs first.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_listenerEnabled) return;

				// If there are current dependency errors, indicate to the user that the button is not available.
				// If the errors are only minor, continue after indication, else return
				if (!_unmetDependencies.isEmpty()) {
					flashUser();
					if (!_unmetCriticalDependencies.isEmpty()) return;
				}

				if (_onClickListener != null) _onClickListener.onClick(v);
			}
		});
	}

	/**
	 * Text starts at sizeMax; e.g. (COMPLEX_UNIT_SP, 10, 20) shows 20 sp until a measure pass with
	 * an exact height shrinks it.
	 */
	public void setTextSizeRange(int unit, float sizeMin, float sizeMax) {
		_textSizeUnit = unit;
		_textSizeMin = sizeMin;
		_textSizeMax = sizeMax;

		setTextSize(unit, sizeMax);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each step measures the natural height at size point under an unspecified height spec,
		// raising lo when it fits and lowering hi when not. With range 10 to 20, 20 is tried
		// first: if it fits, lo becomes 20 and equals hi, so the loop ends. If it does not fit, 15
		// is tried next, and so on for at most 10 steps. lo ends as a size that fit, or the
		// minimum, and is the size left set.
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

		// The final measure uses the real height spec with whichever text size was left in place.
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
	 * The skin's bitmap, when present, replaces the type selector; showAsEnabled then resets the
	 * text to _normalTextColour or its faded form.
	 */
	public void onSkinChanged(Skin skin) {
		Bitmap bmpButton = skin.getButton();
		if (bmpButton != null)
			setBackgroundDrawable(new BitmapDrawable(getResources(), bmpButton));
		else if (_type != null && _type.trim().equals("action")) {
			setBackgroundResource(R.drawable.action_button_selector);
			setTextColor(getResources().getColorStateList(R.color.additional_button_text_color_selector));
		}
		else if (_type != null && _type.trim().equals("order")) {
			setBackgroundResource(R.drawable.order_button_selector);
			setTextColor(getResources().getColorStateList(R.color.additional_button_text_color_selector));
		}
		else if (_type != null && _type.trim().equals("cancel")) {
			setBackgroundResource(R.drawable.cancel_button_selector);
			setTextColor(getResources().getColorStateList(R.color.cancel_button_text_color_selector));
		}
		else {
			setBackgroundResource(R.drawable.alternative_button_selector);
			setTextColor(getResources().getColorStateList(R.color.additional_button_text_color_selector));
		}

		showAsEnabled(isEnabled() && _unmetDependencies.isEmpty());
	}

	@Override
	public void setEnabledFromFragment(boolean enabled) {
		// Only gates the click wrapper; the view's enabled state and its look are untouched.
		_listenerEnabled = enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Uses the parameter, not isEnabled(), because super has not been updated yet at this
		// point.
		showAsEnabled(enabled && _unmetDependencies.isEmpty());
		super.setEnabled(enabled);
	}

	/**
	 * Only a real change to the unmet set moves the TextView's shared invalidCount, so repeated
	 * reports are ignored. For example, two buttons flagging one field take its count 0 to 1
	 * (recoloured), then 1 to 2, and the field gets its stored colour back only when both clear
	 * it. minorError counts only when marking unmet, so a later critical report upgrades a minor
	 * one. The look changes only when the set crosses between empty and non-empty.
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
	 * Menu items are tracked through their title TextView; this overload reports a critical error.
	 */
	public void setEnabledBecause(BaseMenuItem dependency, boolean enabled) {
		setEnabledBecause(dependency._title, enabled, false);
	}
	public void setEnabledBecause(BaseMenuItem dependency, boolean enabled, boolean minorError) {
		setEnabledBecause(dependency._title, enabled, minorError);
	}

	/**
	 * Disabled means background alpha 70 of 255 on whatever background is current, skin bitmap or
	 * selector.
	 */
	private void showAsEnabled(boolean enabled) {
		// If it has a background drawable, fade that
		Drawable d = getBackground();
		if (d != null) d.setAlpha(enabled ? 255 : 70);

		// Change text colour to indicate being disabled
		setTextColor(enabled ? _normalTextColour : _disabledTextColour);
	}

	/**
	 * flashes arrives as 3, 2, 1, 0: odd steps use the strong colour, 2 restores the stored
	 * default, and 0 leaves the invalid colour showing.
	 */
	private void notifyUser(int flashes) {
		for (TextView tv : _unmetDependencies) {
			if (flashes == 0) tv.setTextColor(_invalidTextColour);
			else if (flashes % 2 != 0) tv.setTextColor(_invalidStrongTextColour);
			else tv.setTextColor(PreviousTextColour.tagOf(tv).defaultColour);
		}
	}
	/**
	 * Posts four steps on the UI thread, the first at once and the rest 100 ms apart, so one flash
	 * lasts about 300 ms; each click posts a new runnable.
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
	
	/**
	 * Kept as a view tag so every button touching the same TextView shares one count;
	 * defaultColour is captured on the first lookup, before any recolouring.
	 */
	private static class PreviousTextColour {
		private final static int KEY = R.id.tag_view_ActionButton_previousTextColour;
		public ColorStateList defaultColour;
		public int invalidCount;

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
