package dk.pelvovia.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Font helpers. A font name "x" is the asset "fonts/x.ttf".
 */
public final class Utils {
	private Utils() {
	}

	private static final String TAG = "Utils";
	private static final Map<String, Typeface> _fonts = new HashMap<String, Typeface>();

	/**
	 * The typeface in the asset "fonts/&lt;name&gt;.ttf", loaded once and cached. A missing or
	 * unreadable asset, or a null name, gives Typeface.DEFAULT.
	 */
	public static Typeface getFont(Context context, String name) {
		if (MyStrings.emptyOrNull(name)) return Typeface.DEFAULT;
		synchronized (_fonts) {
			Typeface font = _fonts.get(name);
			if (font == null) {
				try {
					font = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
				} catch (RuntimeException e) {
					Log.w(TAG, "No font asset fonts/" + name + ".ttf", e);
				}
				if (font == null) font = Typeface.DEFAULT;
				_fonts.put(name, font);
			}
			return font;
		}
	}

	/**
	 * Reads the font name at index of the styleable from attrs and gives the view that font,
	 * keeping its text style. Without the attribute the font is left unchanged.
	 */
	public static void setCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleable, int index) {
		if (attrs == null) return;
		TypedArray a = context.obtainStyledAttributes(attrs, styleable);
		String name;
		try {
			name = a.getString(index);
		} finally {
			a.recycle();
		}
		if (MyStrings.emptyOrNull(name) || name.trim().length() == 0) return;
		Typeface old = view.getTypeface();
		view.setTypeface(getFont(context, name.trim()), old != null ? old.getStyle() : Typeface.NORMAL);
	}

	/**
	 * A drawable showing glyph in the named font. size is the text size in dp; the drawable is
	 * size × maxW wide and size × maxH high (in dp), the glyph is shrunk if it does not fit that
	 * box and placed in it by gravity (Gravity constants). Null when font or glyph is empty.
	 */
	public static Drawable getIconFont(Context context, String font, String glyph, float size, float maxH, float maxW, int colour, int gravity) {
		if (MyStrings.emptyOrNull(font) || MyStrings.emptyOrNull(glyph)) return null;
		float density = context.getResources().getDisplayMetrics().density;
		float textSize = size * density;
		int width = Math.max(1, Math.round(textSize * maxW));
		int height = Math.max(1, Math.round(textSize * maxH));
		return new GlyphDrawable(getFont(context, font), glyph, textSize, colour, gravity, width, height);
	}

	private static class GlyphDrawable extends Drawable {
		private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final String _glyph;
		private final float _textSize;
		private final int _gravity;
		private final int _width, _height;
		private final Rect _textBounds = new Rect();
		private final Rect _place = new Rect();

		GlyphDrawable(Typeface typeface, String glyph, float textSize, int colour, int gravity, int width, int height) {
			_glyph = glyph;
			_textSize = textSize;
			_gravity = gravity;
			_width = width;
			_height = height;
			_paint.setTypeface(typeface);
			_paint.setColor(colour);
			_paint.setTextSize(textSize);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			if (bounds.isEmpty()) return;
			_paint.setTextSize(_textSize);
			_paint.getTextBounds(_glyph, 0, _glyph.length(), _textBounds);
			if (_textBounds.isEmpty()) return;
			float scale = Math.min(1f, Math.min(bounds.width() / (float) _textBounds.width(), bounds.height() / (float) _textBounds.height()));
			if (scale < 1f) {
				_paint.setTextSize(_textSize * scale);
				_paint.getTextBounds(_glyph, 0, _glyph.length(), _textBounds);
			}
			Gravity.apply(_gravity, _textBounds.width(), _textBounds.height(), bounds, _place);
			canvas.drawText(_glyph, _place.left - _textBounds.left, _place.top - _textBounds.top, _paint);
		}

		@Override
		public int getIntrinsicWidth() {
			return _width;
		}

		@Override
		public int getIntrinsicHeight() {
			return _height;
		}

		@Override
		public void setAlpha(int alpha) {
			_paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			_paint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
