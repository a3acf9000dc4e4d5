/*
 * A menu row that pairs the inherited title with a value label and hides the label whenever it has
 * no text. The label's first text can come from an XML attribute. Later setText calls update both
 * the label and the tooltip, and contentDescription reads the title and label together.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;

/**
 * Menu Item which has a title and a value
 */
public class SettingsMenuItem extends BaseMenuItem {

    /**
     * A one-entry attribute set that reuses EditableTextMenuItem's first attribute, so that
     * attribute sits at index 0 of the TypedArray read in init.
     */
    private final static int[] styleable_SettingsMenuItem = {
            R.styleable.EditableTextMenuItem[0],
    };

    /**
     * The label for the Settings Menu Item
     */
    protected TextView _label;

    /**
     * Creates the widget in java
     *
     * @param context the application context to run in
     */
    public SettingsMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public SettingsMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SettingsMenuItem(Context context) {
        super(context);
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        _label = (TextView) findViewById(R.id.menuitem_label);

        // defStyle passes through as the default style attribute; the array must be recycled below
        // once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, styleable_SettingsMenuItem, defStyle, 0);

        // read the text value
        String text = a.getString(0);
        if (text != null && !text.equals("")) {
            _label.setText(text);
            _label.setVisibility(View.VISIBLE);
        } else {
            _label.setVisibility(View.GONE);
        }

        a.recycle();
    }

    public void setText(String s) {
        // Null or empty text only hides the label; the old label text and the tooltip stay in
        // place.
        if (s != null && !s.equals("")) {
            _label.setText(s);
            setTooltip(s);
            _label.setVisibility(View.VISIBLE);
        } else {
            _label.setVisibility(View.GONE);
        }
    }

    public void setText(int stringRes) {
        // Here -1 stands for "no text" and hides the label in the same way as an empty string.
        if (stringRes != -1) {
            _label.setText(stringRes);
            setTooltip(_label.getText().toString());
            _label.setVisibility(View.VISIBLE);
        } else {
            _label.setVisibility(View.GONE);
        }
    }

    public String getText() {
        return _label.getText().toString();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        _label.setTextSize(unit, size);
    }

    @Override
    protected CharSequence contentDescription() {
        return _title.getText() + " " + _label.getText();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.view_settings_menu_item;
    }
}
