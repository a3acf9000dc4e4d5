/*
 * Menu item whose title is a checkable text view, toggled on each click passed to onButtonClicked.
 * At construction it takes a check-mark drawable from the theme: the single-choice radio indicator
 * when the item is a radio item or sits in a RadioGroup, otherwise the text check mark. In radio
 * mode, checking an item first unchecks each sibling CheckedMenuItem without notifying it, then
 * checks this one and calls its own listener. The check state lives only in the inherited _title
 * view, cast here to FontableCheckedTextView.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Foreach;

public class CheckedMenuItem extends BaseMenuItem {
	public interface OnCheckedChangeListener { void onChecked(CheckedMenuItem view, boolean isChecked); }


	/**
	 * Indices into ExtraAttributes below; they must follow that array's order, because init reads
	 * the drawable by position.
	 */
	private static final int ExtraAttributes_checkMark = 0;
	private static final int ExtraAttributes_listChoiceIndicatorSingle = 1;
	private static final int[] ExtraAttributes = { android.R.attr.textCheckMark, android.R.attr.listChoiceIndicatorSingle };


	private IconableTextView _iconView;
	private boolean          _isRadio;
	private OnCheckedChangeListener _onCheckedChangeListener;


	public CheckedMenuItem(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context, attr, defStyle, false);
	}
	public CheckedMenuItem(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr, 0, false);
	}
	public CheckedMenuItem(Context context) {
		super(context);
		init(context, null, 0, false);
	}
	public CheckedMenuItem(Context context, boolean isRadio) {
		super(context);
		init(context, null, 0, isRadio);
	}
	/**
	 * The layout must make _title a FontableCheckedTextView, or the cast below throws
	 * ClassCastException. The constructors run this once, onAttachedToWindow may run it again, and
	 * subclasses may repeat it; each run replaces the check mark.
	 */
	protected void init(Context context, AttributeSet attr, int defStyle, boolean isRadio) {
		_iconView = (IconableTextView)findViewById(R.id.menuitem_icon);

		// A view has no parent while it is being constructed, so the RadioGroup test only succeeds
		// when init is rerun after attachment.
		_isRadio = isRadio || (getParent() instanceof RadioGroup);
		// For example, a radio item gives index 1, which selects listChoiceIndicatorSingle; any
		// other item gives index 0, which selects textCheckMark.
		int  attrIndex = (_isRadio) ? ExtraAttributes_listChoiceIndicatorSingle : ExtraAttributes_checkMark;
		TypedArray a = context.obtainStyledAttributes(attr, ExtraAttributes, defStyle, 0);
		Drawable checkMark = a.getDrawable(attrIndex);
		a.recycle();

		FontableCheckedTextView title = (FontableCheckedTextView)_title;
		title.setCheckMarkDrawable(checkMark);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// An item inflated from a layout gets its parent only after construction, so a RadioGroup
		// parent is looked for again here.
		if (!_isRadio && getParent() instanceof RadioGroup) init(getContext(), null, 0, true);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	protected void onButtonClicked() {
		// Toggles first and then hands the click to the base class. The listener fires from
		// setChecked on every click.
		setChecked(!isChecked());
		super.onButtonClicked();
	}
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		_onCheckedChangeListener = onCheckedChangeListener;
	}
	/**
	 * Changes only the title's check state: no listener call and no sibling clearing.
	 */
	public void setCheckedNoNotify(boolean set) {
		FontableCheckedTextView title = (FontableCheckedTextView)_title;
		title.setChecked(set);
	}
	public void setChecked(boolean set) {
		// Only checking clears siblings; unchecking a radio item can leave the group with nothing
		// checked.
		if (_isRadio && set) {
			java.util.Iterator<View> it = Foreach.siblingsOf(this).iterator();
			while (it.hasNext()) {
				View sibling = it.next();
				if (sibling instanceof CheckedMenuItem) {
					CheckedMenuItem mi = (CheckedMenuItem)sibling;
					mi.setCheckedNoNotify(false);
				}
			}
		}
		setCheckedNoNotify(set);
		// The listener is called even when the new state equals the old one.
		if (_onCheckedChangeListener != null) _onCheckedChangeListener.onChecked(this, set);
	}
	public boolean isChecked() {
		FontableCheckedTextView title = (FontableCheckedTextView)_title;
		return title.isChecked();
	}
	protected Boolean contentChecked() { return isChecked(); }

	public void setIcon(int iconCodeResID) {
		// 35 is the size in dp; IconableTextView divides it by the system font scale.
		_iconView.setIcon(R.string.icons, iconCodeResID, 35);
	}

	protected int getLayoutResource() { return R.layout.view_checked_menu_item; }
}
