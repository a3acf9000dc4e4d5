/*
 * Text view that shows one glyph of an icon font as its text. From XML it reads iconFamily,
 * iconName and iconSize (default 18) and applies them only when both family and name are
 * non-blank. The two public setIcon overloads do the same from strings or from string resource
 * IDs. The size is divided by the system font scale, so the icon keeps its dp size: for example,
 * 18 at fontScale 1.3 becomes about 13.85, which setTextSize scales back up to 18.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Utils;

public class IconableTextView extends AppCompatTextView {
	private Context mContext;

	public IconableTextView(Context context) {
		super(context);
		mContext = context;
	}

	public IconableTextView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		setIcon(attr);
	}

	public IconableTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mContext = context;
		setIcon(attr);
	}

	private void setIcon(AttributeSet attr) {
		TypedArray a = mContext.obtainStyledAttributes(attr, R.styleable.view_IconableTextView);
		String font = a.getString(R.styleable.view_IconableTextView_iconFamily);
		String icon = a.getString(R.styleable.view_IconableTextView_iconName);
		float  size = a.getFloat(R.styleable.view_IconableTextView_iconSize, 18);
		a.recycle();

		// A blank or missing family or name leaves the view's ordinary typeface and text
		// untouched.
		if (font == null || font.trim().equals("") || icon == null || icon.trim().equals("")) return;
		setIcon(font, icon, size);
	}

	public void setIcon(String fontName, String icon, float fontSizeDP)
	{
		Context context = mContext;
		Typeface iconFont = Utils.getFont(context, fontName);
		this.setTypeface(iconFont);
		float fontScale = getResources().getConfiguration().fontScale;   // cancel out the user's font scaling
		fontSizeDP /= fontScale;
		this.setTextSize(fontSizeDP);
		this.setText(icon);
		this.invalidate(); // force re-draw
	}
	/**
	 * Both IDs must be string resources: one holds the font name passed to Utils.getFont, the
	 * other holds the glyph text.
	 */
	public void setIcon(int fontNameResID, int iconResID, float fontSizeDP)
	{
		Context context = mContext;
		final String fontName = context.getResources().getString(fontNameResID);
		Typeface   iconFont = Utils.getFont(context, fontName);
		this.setTypeface(iconFont);
		float fontScale = getResources().getConfiguration().fontScale;   // cancel out the user's font scaling
		fontSizeDP /= fontScale;
		this.setTextSize(fontSizeDP);
		final String icon = context.getResources().getString(iconResID);
		this.setText(icon);
		this.invalidate(); // force re-draw
	}
}
