/*
 * Button that, when built from XML, applies the custom font named by the fontName attribute of its
 * own styleable through Utils.setCustomFont. The code-only constructor keeps the default typeface.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Utils;

public class FontableButton extends Button {
	public FontableButton(Context context) {
		super(context);
	}

	public FontableButton(Context context, AttributeSet attr) {
		super(context, attr);
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableButton, R.styleable.view_FontableButton_fontName);
	}

	public FontableButton(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		Utils.setCustomFont(this, context, attr, R.styleable.view_FontableButton, R.styleable.view_FontableButton_fontName);
	}
}
