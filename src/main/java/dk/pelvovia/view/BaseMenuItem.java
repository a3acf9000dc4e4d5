/*
 * Inflates a menu row holding a button, a title and an optional icon, and routes the inner
 * button's clicks and long clicks to listeners stored on the row. Styled attributes set the title,
 * the icon and which of four backgrounds the button uses. setListPositions recomputes those
 * backgrounds for a whole group based on which rows are visible. A long click that the caller's
 * listener does not consume shows the tooltip as a toast just above the button. Subclasses can
 * swap the layout and change the accessibility description and checked state through the protected
 * hooks.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyStrings;

/*
	Base class for menu item views
 */
public class BaseMenuItem extends RelativeLayout
{
	protected Button _button;
	protected IconableTextView _icon;
	protected TextView _title;
	
	private View.OnClickListener _onClickListener;
	private View.OnLongClickListener _onLongClickListener;
	private CharSequence _tooltip;

	/**
	 * Indexed as top + 2 × bottom: 0 middle, 1 top only, 2 bottom only, 3 both, which is a lone
	 * row.
	 */
	private static final int[] buttonBackgrounds = {
		R.drawable.menu_middle_selector,
		R.drawable.menu_top_selector,
		R.drawable.menu_bottom_selector,
		R.drawable.menu_single_selector
	};

	public BaseMenuItem(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init(context, attrs, defStyle);
	}

	public BaseMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public BaseMenuItem(Context context) {
		super(context);
		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Runs from the constructor, so an overriding getLayoutResource runs before subclass
		// fields are set. The layout must contain menuitem_button and menuitem_title, plus
		// menuitem_icon whenever both icon attributes are given.
		inflate(context, getLayoutResource(), this);
		_button = (Button)findViewById(R.id.menuitem_button);
		_title = (TextView)findViewById(R.id.menuitem_title);

		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.BaseMenuItem,
				defStyle,
				0
		);
		
		// listPosition picks the background and must lie in 0 to 3; it defaults to the middle one.
		_button.setBackgroundResource(buttonBackgrounds[a.getInt(R.styleable.BaseMenuItem_listPosition, 0)]);
		_title.setText(a.getString(R.styleable.BaseMenuItem_menuTitle));

		String iconFamily = a.getString(R.styleable.BaseMenuItem_iconFamily);
		String iconName = a.getString(R.styleable.BaseMenuItem_iconName);
		float iconSize = a.getFloat(R.styleable.BaseMenuItem_iconSize, 18f);
		// An icon is set only when both family and name are non-blank, with size defaulting to 18;
		// otherwise _icon stays null.
		if (iconFamily != null && !iconFamily.trim().equals("") && iconName != null && !iconName.trim().equals("")) {
			_icon = (IconableTextView) findViewById(R.id.menuitem_icon);
			_icon.setIcon(iconFamily, iconName, iconSize);
		}

		a.recycle();

		_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked();
			}
		});
		_button.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return onButtonLongClicked();
			}
		});

		// Tell users of an accessibility service what this view does
		ViewCompat.setAccessibilityDelegate(
			_button,
			new AccessibilityDelegateCompat() {
				@Override
				public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
					super.onInitializeAccessibilityEvent(host, event);
					event.setContentDescription(contentDescription());

					// A null from contentChecked leaves the event, and below the node,
					// non-checkable.
					Boolean checked = contentChecked();
					if (checked != null) event.setChecked(checked);
				}

				@Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
					super.onInitializeAccessibilityNodeInfo(host, info);
					info.setContentDescription(contentDescription());

					Boolean checked = contentChecked();
					if (checked != null) {
						info.setCheckable(true);
						info.setChecked(checked);
					}
				}
			}
		);
	}

	protected void onButtonClicked() {
		if (_onClickListener != null) {
			// The listener receives the row, not the inner button, as the clicked view.
			_onClickListener.onClick(this);
		}
	}

	protected boolean onButtonLongClicked() {
		if (_onLongClickListener != null) {
			// A listener that returns true consumes the long click and suppresses the tooltip.
			if (_onLongClickListener.onLongClick(this))
				return true;
		}
		
		// If the button has a tooltip, show a toast notification with the text
		if (MyStrings.emptyOrNull(_tooltip)) return false;

		Toast toast = Toast.makeText(getContext(), _tooltip, Toast.LENGTH_LONG);

		// Position the toast directly over the button
		final int[] location = new int[2];
		_button.getLocationOnScreen(location);
		// Anchor is the horizontal centre and top edge of the button, in screen pixels.
		int bX = location[0] + _button.getWidth() / 2;
		int bY = location[1];
		View root; // Toast offsets are relative to center of root view
		try {
			// If the content frame is missing or its first child cannot be read, the whole root
			// view is used instead.
			root = ((ViewGroup)(getRootView().findViewById(android.R.id.content))).getChildAt(0);
		}
		catch (Exception e) {
			e.printStackTrace();
			root = getRootView();
		}
		root.getLocationOnScreen(location);
		int rootCenterX = location[0] + root.getWidth()/2;
		int rootCenterY = location[1] + root.getHeight()/2;

		View toastView = toast.getView();
		toastView.measure(
			MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(root.getHeight(), MeasureSpec.AT_MOST)
		);
		int offsetX = bX - rootCenterX - 0;
		// With CENTER gravity, offsets count from the root's centre, and subtracting half the
		// toast's height puts its bottom edge on the button's top. For example, a button at x 100,
		// width 200, top 1500, and a 1080×1920 root at the origin with a 100 px toast give offsetX
		// = 200 − 540 = −340 and offsetY = 1500 − 960 − 50 = 490.
		int offsetY = bY - rootCenterY - toastView.getMeasuredHeight()/2;
		toast.setGravity(Gravity.CENTER, offsetX, offsetY);

		toast.show();
		
		return true;
	}

	@Override
	/* The listener is not attached to this view itself; it is called when the child button is clicked */
	public void setOnClickListener(View.OnClickListener l) {
		_onClickListener = l;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		_onLongClickListener = l;
	}

	/**
	 * For example, top and bottom both true give p = 3, the single-row background.
	 */
	public void setListPosition(boolean top,boolean bottom) {
		int p = 0;
		if (top)    p += 1;
		if (bottom) p += 2;
		
		_button.setBackgroundResource(buttonBackgrounds[p]);
	}
	
	/**
	 * The first pass finds the first and last visible BaseMenuItem, and the second sets each
	 * visible one. Other views and hidden rows are skipped and keep their backgrounds. A lone
	 * visible row is both topmost and bottommost.
	 */
	public static void setListPositions(ViewGroup parent) {
		Iterable<View> children = Foreach.childrenOf(parent);
		
		// Find top and bottom-most visible item in list
		View topmost = null, bottommost = null;
		for (View item : children) {
			if (!(item instanceof BaseMenuItem)) continue;
			if (item.getVisibility() != View.VISIBLE) continue;
			
			if (topmost == null) topmost = item;
			bottommost = item;
		}
		
		// Pass information about the position of each item down to itself
		for (View item : children) {
			if (!(item instanceof BaseMenuItem)) continue;
			if (item.getVisibility() != View.VISIBLE) continue;

			BaseMenuItem menuItem = (BaseMenuItem)item;
			menuItem.setListPosition(item == topmost, item == bottommost);
		}
	}
	
	public void setTitleText(CharSequence text) {
		// Only the first character is upper-cased, e.g. "taxi stand" becomes "Taxi stand", and
		// empty text stays empty; the resource-id overload below does not capitalise.
		StringBuilder sb = new StringBuilder(text);
		if (sb.length() > 0) sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		_title.setText(sb.toString());
	}
	public void setTitleText(int resid) {
		_title.setText(resid);
	}
	public void setTextSize(int unit, float size) {
		_title.setTextSize(unit, size);
	}
	public void setTitleIcon(int resid) {
		_title.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
	}
	public void setTitleIcon(Drawable icon) {
		_title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	@Override
	public void setTooltip(CharSequence text) {
		_tooltip = text;
	}

	@Override
	public CharSequence getTooltip() {
		return _tooltip;
	}

	public void setButtonHeight(float dip) {
		// Casts the button's params to RelativeLayout params; dip converts at display density,
		// e.g. 48 at density 2 gives 96 px.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)_button.getLayoutParams();
		params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics()));
		_button.setLayoutParams(params);
	}

	/**
	 * Feeds both accessibility events and node info; subclasses can override it, and it defaults
	 * to the title text.
	 */
	protected CharSequence contentDescription() {
		return _title.getText();
	}
	protected Boolean contentChecked() {
		return null;
	}

	protected int getLayoutResource() {
		return R.layout.view_base_menu_item;
	}
}
