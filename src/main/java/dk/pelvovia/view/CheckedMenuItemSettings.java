/*
 * Checked menu item that declares R.layout.view_checked_menu_item_settings as its layout resource.
 * Each constructor runs CheckedMenuItem's init a second time after the super constructor has
 * already run it, so the icon view and check mark are looked up again with the same arguments.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.util.AttributeSet;

import dk.pelvovia.Taxi.R;

public class CheckedMenuItemSettings extends CheckedMenuItem {
	public CheckedMenuItemSettings(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context, attr, defStyle, false);
	}
	public CheckedMenuItemSettings(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr, 0, false);
	}
	public CheckedMenuItemSettings(Context context) {
		super(context);
		init(context, null, 0, false);
	}
	public CheckedMenuItemSettings(Context context, boolean isRadio) {
		super(context);
		init(context, null, 0, isRadio);
	}

	protected int getLayoutResource() { return R.layout.view_checked_menu_item_settings; }
}
