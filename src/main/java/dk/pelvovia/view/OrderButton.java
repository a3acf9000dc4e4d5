/*
 * Button that stays clickable but can be held back by unmet dependencies, which are text views
 * registered through setEnabledBecause. While any dependency is unmet the button is drawn faded,
 * and a click flashes the colours of the unmet views. The click reaches the client listener only
 * when none of those views is critical. _listenerEnabled, set through setEnabledFromFragment,
 * silences clicks entirely. While attached the button is registered with Skin, which can swap its
 * background for a skin bitmap. After setTextSizeRange, onMeasure binary-searches for the largest
 * text size that fits an exact height.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Skin;
import dk.pelvovia.utility.Foreach;

import java.util.HashSet;
import java.util.Iterator;

public class OrderButton extends Button implements Foreach.SetEnabledRecursiveSpecialCase, Skin.Skinnable {
	/**
	 * When false, the internal click listener returns at once, with no flashing and no client
	 * call.
	 */
	private boolean _listenerEnabled;

	private int            _textSizeUnit;
	private float          _textSizeMin, _textSizeMax;
	private ColorStateList _normalTextColour;
	private ColorStateList _disabledTextColour;
	private ColorStateList _invalidTextColour;
	private ColorStateList _invalidStrongTextColour;
	/**
	 * Every critical view is also in _unmetDependencies; the critical set decides whether a click
	 * is blocked, the full set whether it flashes.
	 */
	private HashSet<TextView>  _unmetDependencies = new HashSet<TextView>();
	private HashSet<TextView>  _unmetCriticalDependencies = new HashSet<TextView>();
	private OnClickListener _onClickListener;

	public OrderButton(Context context) {
		super(context);
		init();
	}

	public OrderButton(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public OrderButton(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init();
	}

	private void init() {
		// Margins are given in dp and converted to pixels; for example, 10 dp at density 3.0 gives
		// 30 px.
		int edge_left = 10;     edge_left  = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, edge_left,  getResources().getDisplayMetrics()));
		int edge_topB = 15;     edge_topB  = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, edge_topB,  getResources().getDisplayMetrics()));

		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpBtn.setMargins(edge_left, edge_topB, edge_left, 0);
		this.setLayoutParams(lpBtn);

		setTextColor(getResources().getColor(R.color.text_regular));
		setTextSize(18);
		setTypeface(null, Typeface.BOLD);
		setBackgroundResource(R.drawable.order_button_selector);

		// Normal and disabled colours start out the same; the disabled copy then gets alpha 50 of
		// 255.
		_disabledTextColour = _normalTextColour = getTextColors();
		_disabledTextColour = _disabledTextColour.withAlpha(50);
		// Both colours come from the same resource, so a flash alternates between the accent
		// colour and each view's saved default colour.
		_invalidTextColour = getResources().getColorStateList(R.color.text_accent);
		_invalidStrongTextColour = getResources().getColorStateList(R.color.text_accent);

		_listenerEnabled = true;
		// The wrapper is installed on the superclass, and the overridden setOnClickListener only
		// stores the client's listener, so clients cannot remove this gate.
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_listenerEnabled) return;

				// Any unmet view triggers a flash, but only a critical one stops the click from
				// reaching the client.
				if (!_unmetDependencies.isEmpty()) { flashUser(); if (!_unmetCriticalDependencies.isEmpty()) return; }
				if (_onClickListener != null)      _onClickListener.onClick(v);
			}
		});
	}

	/**
	 * Starts at the maximum size; an equal min and max turns off fitting in onMeasure.
	 */
	public void setTextSizeRange(int unit, float min, float max) {
		_textSizeUnit = unit;
		_textSizeMin = min;
		_textSizeMax = max;
		setTextSize(unit, max); // default
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fitting runs only for an EXACTLY height. It makes at most 10 halving steps, measuring
		// with unbounded height and keeping the largest size that fits. For example, with range
		// 10..20 where 15 fits and 20 does not: 20 fails, 15 fits, the next try is 17.5, and so
		// on. If even the minimum never fits, the minimum is used.
		if (_textSizeMin != _textSizeMax) {
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
				float minSize = _textSizeMin;
				float maxSize = _textSizeMax;
				float curSize = maxSize;
				for (int i = 0;  i < 10 && minSize != maxSize;  ++i) {
					setTextSize(_textSizeUnit, curSize);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					int curMeasuredH = getMeasuredHeight();
					if (curMeasuredH <= maxHeight) { minSize = curSize; } else { maxSize = curSize; } // adjust search range
					curSize = (minSize + maxSize) / 2;
				}
				setTextSize(_textSizeUnit, minSize);
			}
		}

		// The final measurement uses the real specs with whatever text size the search settled on.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration lets Skin deliver onSkinChanged; removal on detach keeps a detached button
		// from receiving skin changes.
		Skin.addSkinnable(this);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Skin.removeSkinnable(this);
	}
	@Override
	public void onSkinChanged(Skin skin) {
		// A null skin bitmap restores the default selector. The enabled look is then reapplied so
		// the new background gets the right alpha.
		Bitmap b = skin.getButton();
		if (b != null) {
			setBackgroundDrawable(new BitmapDrawable(getResources(), b));
		} else {
			setBackgroundResource(R.drawable.order_button_selector);
		}

		boolean enabled = isEnabled() && _unmetDependencies.isEmpty();
		showAsEnabled(enabled);
	}

	@Override
	public void setEnabledFromFragment(boolean enabled) {
		// This gates only the click listener; the drawn enabled state is left alone.
		_listenerEnabled = enabled;
	}
	@Override
	public void setEnabled(boolean set) {
		// The button looks enabled only if it is enabled and has no unmet dependencies.
		showAsEnabled(set && _unmetDependencies.isEmpty());
		super.setEnabled(set);
	}
	// a view whose dependency is optional only flashes; otherwise it also blocks the click
	public void setEnabledBecause(TextView view, boolean enable, boolean optional) {
		// invalidCount lives in the view's tag, so it counts how many buttons hold that view as
		// unmet. The view turns to the accent colour on the first and gets its saved default
		// colour back only when the last releases it. A duplicate add or remove within one button
		// changes nothing.
		boolean wasEmpty = _unmetDependencies.isEmpty();  PreviousTextColour prev = PreviousTextColour.tagOf(view);
		if (enable) {
			boolean removed = _unmetDependencies.remove(view);
			       _unmetCriticalDependencies.remove(view);
			if (removed && --prev.invalidCount == 0) {
				view.setTextColor(prev.defaultColour);
			}
		} else {
			boolean added = _unmetDependencies.add(view);
			// Marking an already unmet view can promote it to critical, but passing optional true
			// never removes it from the critical set.
			if (!optional) _unmetCriticalDependencies.add(view);
			if (added && prev.invalidCount++ == 0) {
				view.setTextColor(_invalidTextColour);
			}
		}

		boolean nowEmpty = _unmetDependencies.isEmpty();
		// The look is repainted only when the unmet set changes between empty and non-empty.
		if (nowEmpty != wasEmpty) showAsEnabled(nowEmpty && isEnabled());
	}
	public void setEnabledBecause(BaseMenuItem item, boolean enabled) {
		// Marks the item's title view, with the dependency treated as critical.
		setEnabledBecause(item._title, enabled, false);
	}
	public void setEnabledBecause(BaseMenuItem item, boolean enabled, boolean optional) {
		setEnabledBecause(item._title,  enabled, optional);
	}
	private void showAsEnabled(boolean enabled) {
		Drawable background = getBackground();
		// A disabled background gets alpha 70 of 255.
		if (background != null) background.setAlpha((enabled) ? 0xff : 70);
		setTextColor((enabled) ? _normalTextColour : _disabledTextColour);
	}
	private void notifyUser(int flashesLeft) {
		Iterator<TextView> it = _unmetDependencies.iterator();
		while (it.hasNext()) {
			TextView view = it.next();
			ColorStateList colour;
			if (flashesLeft == 0)         { colour = _invalidTextColour; }
			else if (flashesLeft % 2 != 0){ colour = _invalidStrongTextColour; }
			else {
				PreviousTextColour prev = PreviousTextColour.tagOf(view);
				colour = prev.defaultColour;
			}
			view.setTextColor(colour);
		}
	}
	private void flashUser() {
		Runnable callback = new Runnable() {
			// Each run decrements the counter before use, giving 3 (strong), 2 (default), 1
			// (strong) and 0 (accent) at 100 ms intervals, so unmet views end in the accent
			// colour.
			private int flashes = 4;

			public void run() {
				notifyUser(--flashes);
				if (flashes > 0) postDelayed(this, 100);
			}
		};
		post(callback);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		_onClickListener = l;
	}

	private static class PreviousTextColour {
		private static final int KEY = R.id.tag_view_ActionButton_previousTextColour;
		public int invalidCount;
		public ColorStateList defaultColour;
		public static PreviousTextColour tagOf(TextView view) {
			PreviousTextColour prev = (PreviousTextColour)view.getTag(KEY);
			// The default colour is taken the first time a view is tagged and is reused from then
			// on.
			if (prev == null) { prev = new PreviousTextColour();  prev.defaultColour = view.getTextColors();  view.setTag(KEY,prev); }
			return prev;
		}
	}
}
