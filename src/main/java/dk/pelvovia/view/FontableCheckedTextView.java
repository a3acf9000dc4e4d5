/*
 * Checkable text view that, when built from XML, applies the custom font named by its styleable's
 * fontName attribute. CheckedMenuItem casts its title to this type, so the title's check state is
 * held here. The code-only constructor keeps the default typeface.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Utils;

public class FontableCheckedTextView extends AppCompatCheckedTextView {
	public FontableCheckedTextView(Context context) {
		super(context);
	}

	public FontableCheckedTextView(Context context, AttributeSet attr) {
		super(context, attr);
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableCheckedTextView, R.styleable.view_FontableCheckedTextView_fontName);
	}

	public FontableCheckedTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableCheckedTextView, R.styleable.view_FontableCheckedTextView_fontName);
	}
}
