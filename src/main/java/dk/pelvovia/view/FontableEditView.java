/*
 * EditText with a custom typeface. From XML the font comes from the fontName attribute of the
 * FontableTextView styleable; from code it comes from an asset path given to the constructor.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Utils;

public class FontableEditView extends EditText {
	/*Simple extension to apply a custom font to EditText*/	
	private String mFont;
	
	public FontableEditView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableTextView, R.styleable.view_FontableTextView_fontName);
	}
	public FontableEditView(Context context, AttributeSet attr) {
		super(context, attr);
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableTextView, R.styleable.view_FontableTextView_fontName);
	}
	public FontableEditView(String FontStr, Context context) {
		super(context);
		this.mFont = FontStr;
		init();
	}

	/**
	 * Only the code-built path uses this. The font is skipped when isInEditMode() is true, and
	 * Typeface.createFromAsset throws if the asset path cannot be found.
	 */
	private void init() {
		if (!isInEditMode())
			this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), mFont));
	}
}
