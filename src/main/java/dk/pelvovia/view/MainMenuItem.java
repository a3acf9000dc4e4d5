/*
 * Settings menu item that shows its title in one of two places: the normal title view when the
 * label has text or a hint, and otherwise a separate title view that covers the empty label area.
 * _isCoveringLabel records which title is showing, and adjustHeightIfNeeded swaps visibility only
 * when the label state and that flag disagree. It runs after init and after each setText. Text
 * size and button height are copied onto the covering title so that both titles match.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyStrings;

public class MainMenuItem extends SettingsMenuItem {
	private TextView _titleWhenLabelEmpty;
	private boolean  _isCoveringLabel;


	public MainMenuItem(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context, attr, defStyle);
	}
	public MainMenuItem(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr, 0);
	}
	public MainMenuItem(Context context) {
		super(context);
		init(context, null, 0);
	}
	/**
	 * The covering title's text comes from the menuTitle attribute of the BaseMenuItem styleable.
	 * The item starts in the covering state, so the first adjustment acts only when the label
	 * already has text or a hint.
	 */
	private void init(Context context, AttributeSet attr, int defStyle) {
		_titleWhenLabelEmpty = (TextView)findViewById(R.id.menuitem_title_when_label_empty);
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.BaseMenuItem, defStyle, 0);
		_titleWhenLabelEmpty.setText(a.getString(R.styleable.BaseMenuItem_menuTitle));
		a.recycle();
		_title.setVisibility(View.INVISIBLE);
		_isCoveringLabel = true;
		adjustHeightIfNeeded();
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		adjustHeightIfNeeded();
	}
	@Override
	public void setText(int resid) {
		super.setText(resid);
		adjustHeightIfNeeded();
	}
	@Override
	public void setTextSize(int dimensionUnit, float size) {
		super.setTextSize(dimensionUnit, size);
		_titleWhenLabelEmpty.setTextSize(dimensionUnit, size);
	}
	@Override
	public void setButtonHeight(float buttonHeightDP) {
		super.setButtonHeight(buttonHeightDP);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_titleWhenLabelEmpty.getLayoutParams();
		// Converts dp to pixels and rounds; for example, 48 dp at density 2.0 gives 96 px.
		layoutParams.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonHeightDP, getResources().getDisplayMetrics()));
		_titleWhenLabelEmpty.setLayoutParams(layoutParams);
	}

	/**
	 * Either label text or a hint counts as a label. Visibility changes only on a transition, so
	 * repeated calls with the same label state do nothing.
	 */
	private void adjustHeightIfNeeded() {
		boolean hasLabel = !MyStrings.emptyOrNull(_label.getText()) || !MyStrings.emptyOrNull(_label.getHint());
		if (!hasLabel && !_isCoveringLabel) {
			_title.setVisibility(View.INVISIBLE);
			_titleWhenLabelEmpty.setVisibility(View.VISIBLE);
			_isCoveringLabel = true;
		} else if (hasLabel && _isCoveringLabel) {
			_title.setVisibility(View.VISIBLE);
			_titleWhenLabelEmpty.setVisibility(View.INVISIBLE);
			_isCoveringLabel = false;
		}
	}

	protected int getLayoutResource() { return R.layout.view_main_menu_item; }
}
