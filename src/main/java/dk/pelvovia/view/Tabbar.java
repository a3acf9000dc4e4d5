/*
 * A bar of tabs inflated from a layout, in which every child view is one tab identified by its
 * view id. A click records that id, tells the listener and disables the chosen tab, so the skin's
 * state drawable shows it as selected. The bar registers with Skin only while it is attached to a
 * window. Its visibility flag is static, so every Tabbar instance shares it.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Skin;
import dk.pelvovia.utility.Foreach;

public class Tabbar extends LinearLayout implements Skin.Skinnable {

	private OnTabSelectedListener _listener;

	/**
	 * Unselected matches tabs that are enabled and not pressed, while the empty Default set
	 * matches any state, so Default must be added after Unselected to act as the fallback.
	 */
	private static final int[] Unselected = new int[] {
			android.R.attr.state_enabled, -android.R.attr.state_pressed };
	private static final int[] Default = new int[] {};

	private int _selected;
	private static boolean showMenu = true;

	public interface OnTabSelectedListener {
		void onTabSelected(int id);
	}

	public Tabbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public Tabbar(Context context) {
		super(context);
		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		inflate(context, R.layout.view_tabbar, this);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				onSelectTab(v.getId());
			}
		};

		for (View tab : Foreach.childrenOf(this)) {
			tab.setOnClickListener(listener);
		}

		markSelectedTab();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			markSelectedTab();
		}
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

	@Override
	public void onSkinChanged(Skin skin) {
		Bitmap tabbar = skin.getTabbar();
		Bitmap tabbarSelected = skin.getTabbarSelected();
		for (View view : Foreach.childrenOf(this)) {
			// A custom background needs both bitmaps; otherwise every tab falls back to the
			// default selector.
			if (tabbar != null && tabbarSelected != null) {
				StateListDrawable drawable = new StateListDrawable();
				Resources res = getResources();
				drawable.addState(Unselected, new BitmapDrawable(res, tabbar));
				drawable.addState(Default, new BitmapDrawable(res,
						tabbarSelected));
				view.setBackgroundDrawable(drawable);
			} else {
				view.setBackgroundResource(R.drawable.tabbar_background_selector_default);
			}
		}
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this._listener = listener;
	}

	private void markSelectedTab() {
		for (View tab : Foreach.childrenOf(this)) {
			int id = tab.getId();
			// Disabling the selected tab both stops it from firing clicks and makes its background
			// show the selected bitmap.
			tab.setEnabled(!(_selected == id));
		}

		setVisibility();
	}

	private void onSelectTab(int id) {
		_selected = id;

		if (_listener != null) {
			// The listener runs before the tabs are redrawn, and only for taps, never for
			// setSelectedTab.
			_listener.onTabSelected(id);
		}

		markSelectedTab();
	}

	private void setVisibility() {
		// Because showMenu is static, a change made through one bar reaches another only when that
		// bar next marks its tabs or sets its visibility.
		setVisibility(showMenu ? View.VISIBLE : View.GONE);
	}

	public void toggleVisibility() {
		showMenu = showMenu ? false : true;
		setVisibility();
	}

	public void setSelectedTab(int selected) {
		_selected = selected;
		markSelectedTab();
	}

	public void setMenuVisible(boolean menuVisible) {
		showMenu = menuVisible;
		setVisibility();
	}

	public int getSelectedTab() {
		return _selected;
	}
	
	public boolean getMenuVisible() {
		return showMenu;
	}
}
