/*
 * Shows a settings row whose body is a strip of attribute badges, filled from attribute codes
 * through the same steps as the plain properties row. setProperties loads the known attributes
 * once from the database and resolves each code with lookupAttribute. It turns each hit into a
 * badge with getIconViewForAttribute and builds a newline-separated tooltip, and
 * contentDescription appends that tooltip to the title. This row uses its own layout resource, and
 * it gives margins to any TextView rather than only to AppCompatTextView.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply.Attribute;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.config.StdAttribute;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.OptionsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for showing a list of attributes
 */
public class SettingsPropertiesMenuItem extends BaseMenuItem {

	/**
	 * Contains the list of attributes for a car
	 */
	private LinearLayout _attributeLayout;

	/**
	 * Creates the widget in java
	 * 
	 * @param context
	 *            the application context to run in
	 */
	public SettingsPropertiesMenuItem(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	public SettingsPropertiesMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public SettingsPropertiesMenuItem(Context context) {
		super(context);
		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// The strip must exist under this id in view_settings_properties_menu_item, or
		// setProperties fails on a null field.
		_attributeLayout = (LinearLayout) findViewById(R.id.menuitem_properties);
	}

	/**
	 * Fill the properties into the view.
	 * 
	 * @param dba
	 *            DbAdapter class
	 * @param selectedProperties
	 *            List of selected properties
	 * @param bigCarsQueueSize
	 *            number of big cars in the queue
	 */
	public void setProperties(DbAdapter dba,
			ArrayList<String> selectedProperties, long bigCarsQueueSize) {
		// Passes false, so codes that are neither standard, in the database, nor "VP" are left
		// out.
		setProperties(dba, selectedProperties, bigCarsQueueSize, false);
	}

	/**
	 * Fill the properties into the view.
	 * 
	 * @param dba
	 *            DbAdapter class
	 * @param selectedProperties
	 *            List of selected properties
	 * @param bigCarsQueueSize
	 *            number of big cars in the queue
	 * @param notifyOnUnknownAttribute
	 *            Don't filter out unknown attributes and show attribute by name
	 *            instead of icon.
	 */
	public void setProperties(DbAdapter dba,
			ArrayList<String> selectedProperties, long bigCarsQueueSize,
			boolean notifyOnUnknownAttribute) {
		dba.open();
		ArrayList<Attribute> carProperties = dba.getCarpropertyList();
		// The database is closed right after the single read; later lookups use only the in-memory
		// list.
		dba.close();
		LinearLayout.LayoutParams marginLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		float density = getResources().getDisplayMetrics().density;
		// 2dp rounded to pixels: at density 3 that is 6 px, and at density 1.5 it is 3 px, on
		// every side.
		int dpMargin = Math.round(2.0f * density);
		marginLayout.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
		StringBuilder tooltip = new StringBuilder();

		// Removing the old children first makes each call a full redraw; with no selected codes
		// the strip ends up empty.
		_attributeLayout.removeAllViews();
		for (String selectedAttrCode : selectedProperties) {
			Attribute attr = lookupAttribute(getContext(), carProperties,
					selectedAttrCode, notifyOnUnknownAttribute);

			if (attr == null)
				continue;

			View view = getIconViewForAttribute(getContext(), attr);

			// Every TextView, the text bubbles included, gets the 2dp margin params; any other
			// view gets default params.
			if (view instanceof TextView)
				_attributeLayout.addView(view, marginLayout);
			else
				_attributeLayout.addView(view);
			MyStrings.appendNonEmpty(tooltip, attr.name, "\n");

			// The big car line is extended with the queue size, so a size of 2 shows " (2)" after
			// that name; it is skipped when the size is 0 or less.
			if (selectedAttrCode.equals(OptionsFragment.BigCarAttributeCode)
					&& bigCarsQueueSize > 0)
				tooltip.append(" (").append(bigCarsQueueSize).append(')');
		}
		setTooltip(tooltip);
	}

	@Override
	public void setButtonHeight(float height) {
		super.setButtonHeight(height);

		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) _title
				.getLayoutParams();
		// Converts the dp height to pixels for the title, whose parent must use RelativeLayout
		// params for the cast to hold.
		rlp.height = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, height, getResources()
						.getDisplayMetrics()));
		_title.setLayoutParams(rlp);
	}

	/**
	 * Standard attributes are checked first and always produce a fresh object with a localized
	 * name and icon data. Otherwise the database list, if not null, is scanned and the first
	 * matching entry itself is returned. Unmatched codes become a placeholder named by the code
	 * only when notifyOnNonStandard is true or the code is "VP"; all others return null, which
	 * makes setProperties skip them.
	 */
	public static Attribute lookupAttribute(Context appContext,
			List<Attribute> knownCarAttributesFromDb, String requestedAttrCode,
			boolean notifyOnNonStandard) {
		StdAttribute attr;
		if ((attr = StdAttribute.findByCode(requestedAttrCode)) != null) {
			Attribute carattr = new Attribute();
			carattr.code = requestedAttrCode;
			carattr.name = appContext.getString(attr.title);
			carattr.checked = false;
			carattr.iconResource = attr.icon;
			carattr.iconFont = attr.iconFont;
			return carattr;
		} else {
			if (knownCarAttributesFromDb != null) {
				for (Attribute carAttr : knownCarAttributesFromDb) {
					if (carAttr.code.equals(requestedAttrCode))
						return carAttr;
				}
			}
		}

		if (notifyOnNonStandard
				|| requestedAttrCode.equals("VP")) {
			Attribute carattr = new Attribute();
			carattr.code = requestedAttrCode;
			carattr.name = requestedAttrCode;
			carattr.checked = false;
			return carattr;
		} else
			return null;
	}

	/**
	 * Branches on iconResource: 0 means a text bubble that shows the code on a rounded colored
	 * background, and any other value means an IconableTextView glyph from iconFont at size 25.
	 */
	public static View getIconViewForAttribute(Context appContext,
			Attribute attr) {
		if (attr.iconResource == 0) {
			float density = appContext.getResources().getDisplayMetrics().density;
			AppCompatTextView tv = new AppCompatTextView(new ContextThemeWrapper(appContext,
					R.style.menu_options), null, 0);
			tv.setText(attr.code);
			tv.setTextColor(appContext.getResources().getColor(
					R.color.option_bubbles_title));
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setContentDescription(attr.name);

			PaintDrawable backgroundDrawable = new PaintDrawable(appContext
					.getResources().getColor(
							R.color.option_bubbles_background));
			backgroundDrawable.setCornerRadius(12f * density);
			// setBackground exists from API 16, so older devices take the deprecated call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				tv.setBackground(backgroundDrawable);
			} else {
				// noinspection deprecation This is used when running on old
				// version of android.
				tv.setBackgroundDrawable(backgroundDrawable);
			}
			return tv;
		} else {
			IconableTextView iv = new IconableTextView(appContext);
			iv.setIcon(R.string.icons, attr.iconFont, 25f);
			iv.setTextColor(appContext.getResources().getColor(
					R.color.icon_regular));
			iv.setContentDescription(attr.name);
			return iv;
		}
	}

	private static String optionText(String string) {
		String part1 = "";

		if (string.length() >= 3)
			part1 = string.substring(0, 3) + ".";

		String part2 = string.replaceAll("[^0-9]", "");

		String text = "";
		if (part2 != null && !part2.isEmpty() && !string.contains("%")) {
			text = part1 + " " + part2;
		} else if (part2 != null && !part2.isEmpty() && string.contains("%")) {
			text = "-" + part2 + "%";
		} else {
			text = part1;
		}

		StringBuilder builder = new StringBuilder(text);
		// upper case the first character
		builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));

		return builder.toString();
	}

	@Override
	protected CharSequence contentDescription() {
		return _title.getText() + " " + getTooltip();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.view_settings_properties_menu_item;
	}
}
