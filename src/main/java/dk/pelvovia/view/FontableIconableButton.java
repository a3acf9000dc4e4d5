/*
 * Button that reads a custom font and a font-glyph icon from XML attributes and draws the icon as
 * the top compound drawable above its text, tinted with the button's text colour at construction.
 * Each constructor also installs a new ExceptionHandler as the process-wide default uncaught
 * exception handler, replacing whatever handler was set before, every time a button is built.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.ExceptionHandler;
import dk.pelvovia.utility.Utils;

public class FontableIconableButton extends Button {
	public FontableIconableButton(Context context) {
		super(context);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	}

	public FontableIconableButton(Context context, AttributeSet attr) {
		super(context, attr);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableIconableButton, R.styleable.view_FontableIconableButton_fontName);
		setCustomIcon(context, attr);
	}

	public FontableIconableButton(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableIconableButton, R.styleable.view_FontableIconableButton_fontName);
		setCustomIcon(context, attr);
	}

	@SuppressWarnings("deprecation")
	private void setCustomIcon(Context context, AttributeSet attr)
	{
		// Defaults are size 18 and 1.0 for both maxH and maxW.
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.view_FontableIconableButton);
		// Family and name are null when the attribute is absent; they are passed on to
		// Utils.getIconFont as they are.
		String font = a.getString(R.styleable.view_FontableIconableButton_iconFamily);
		String icon = a.getString(R.styleable.view_FontableIconableButton_iconName);
		float  size = a.getFloat(R.styleable.view_FontableIconableButton_iconSize, 18);
		float  maxH = a.getFloat(R.styleable.view_FontableIconableButton_maxIconHeight, 1.0f);
		float  maxW = a.getFloat(R.styleable.view_FontableIconableButton_maxIconWidth, 1.0f);
		a.recycle();

		// The tint is the text colour at construction, so later calls to setTextColor do not
		// recolour the icon.
		Drawable d = Utils.getIconFont(context, font, icon, size, maxH, maxW, this.getCurrentTextColor(), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Only the top slot is filled, which stacks the icon above the text; the other slots are
		// cleared.
		this.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
	}
}
