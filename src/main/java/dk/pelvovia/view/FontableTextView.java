/*
 * TextView that, when built from XML, applies the custom font named by the fontName attribute of
 * the FontableTextView styleable. The code-only constructor keeps the default typeface.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Utils;

public class FontableTextView extends TextView {
	/*Simple extension to apply a custom font to TextView*/

	public FontableTextView(Context context) {
		super(context);
	}

	public FontableTextView(Context context, AttributeSet attr) {
		super(context, attr);
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableTextView, R.styleable.view_FontableTextView_fontName);
	}

	public FontableTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableTextView, R.styleable.view_FontableTextView_fontName);
	}
}
