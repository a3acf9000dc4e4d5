/*
 * Lets the user pick order options from a checklist built from three sources: the configured
 * standard attributes, company extra attributes and optional special codes. Each row stores its
 * attribute code as a view tag. Rows in the same IncompatibleAttributes set uncheck each other,
 * and checking the big-car row reveals a people-count row (5 to 8) that needs a value above zero
 * before the done button is enabled. getAttributes reads the choices back by walking the rows, and
 * onPause stores them with the count so a rebuilt view re-checks the same rows.
 */
package dk.zalbenex.taxi.mainmenu;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.NumberMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.config.StdAttribute;

import java.util.ArrayList;
import java.util.Arrays;

public class OptionsFragment extends CommonFragment {
    //
    // Each set is mutually exclusive: at most one attribute of a set can be checked.
    //
    private static final String[][] IncompatibleAttributes = {
        { StdAttribute.Bike.code, StdAttribute.Bikes.code },
        { "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10", "11", "R12", "R15", "R20", "LR",},
        { StdAttribute.FourPeople.code, StdAttribute.SixPeople.code, StdAttribute.SevenPeople.code, StdAttribute.EightPeople.code,
          "S4", "S5", "S6", "S7", "S8", "S9", "S10", "S12", "S14", "S16" },
    };

    /**
     * View-tag key under which each row stores its attribute code string.
     */
    private static final int AttributeTag = R.id.tag_activity_Options_attribute;

    /**
     * Checking the row with this code shows the people-count row.
     */
    public  static final String BigCarAttributeCode = StdAttribute.Estate.code;

    //-------------------------------------------------------------------------
    //region Construction, lifecycle

    public static OptionsFragment newInstance(ArrayList<String> attributes, long numPeople,
                                              ArrayList<OrderReply.Attribute> companyExtraAttributes){
        // Delegates with null special attributes, so no special rows are built.
        return newInstance(attributes, numPeople, companyExtraAttributes, null);
    }

    /**
     * Attribute codes chosen so far. Rows whose code is in this list start checked, and
     * getAttributes edits the list in place. newInstance stores the caller's list reference, not a
     * copy.
     */
    private ArrayList<String> _attributes;
    public static OptionsFragment newInstance(ArrayList<String> attributes, long numPeople,
                                              ArrayList<OrderReply.Attribute> extraAttr, ArrayList<String> specialAttributes) {
        OptionsFragment fragment = new OptionsFragment();

        fragment._attributes        = attributes;
        fragment._initialNumPeople  = numPeople;
        fragment._extraAttributes   = extraAttr;
        fragment._specialAttributes = specialAttributes;

        return fragment;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle icicle) {
        _attributes         = icicle.val(_attributes);
        _initialNumPeople   = icicle.val(_initialNumPeople);
        // The null is cast so that the Parcelable overload of val is chosen for this list.
        _extraAttributes    = icicle.val(_extraAttributes, (Parcelable)null);
        _specialAttributes  = icicle.val(_specialAttributes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MyApp)getActivity().getApplication()).getTracker().setCurrentScreen(getActivity(), "Order options", null);

        View v = inflater.inflate(R.layout.options, container, false);

        // Must be set before the loops below, because handleSpecialCases adds the people-count row
        // to this layout.
        _attributeLayout = (LinearLayout)v.findViewById(R.id.options_attribute_list);
        _doneButton      = (ActionButton )v.findViewById(R.id.options_done_button);

        // Inflate static attributes

        for (StdAttribute attr: Config.ATTRIBUTE_LIST) {
            // Standard rows come first, in Config.ATTRIBUTE_LIST order, followed by company rows
            // and then special rows.
            CheckedMenuItem checkedMenuItem = new CheckedMenuItem(getActivity());

            checkedMenuItem.setTag(AttributeTag, attr.code);

            checkedMenuItem.setIcon(attr.iconFont);
            checkedMenuItem.setTitleText(attr.title);

            _attributeLayout.addView(checkedMenuItem);

            // Called after addView, so a people-count row created here lands directly below the
            // big-car row.
            handleSpecialCases(checkedMenuItem, attr.code);
        }

        // Inflate company specific add-ons

        for (OrderReply.Attribute attr: _extraAttributes) {
            CheckedMenuItem checkedMenuItem = new CheckedMenuItem(getActivity());

            checkedMenuItem.setTag(AttributeTag, attr.code);

            checkedMenuItem.setIcon(R.string.custom_option);
            checkedMenuItem.setTitleText(attr.name);
            _attributeLayout.addView(checkedMenuItem);

            handleSpecialCases(checkedMenuItem, attr.code);
        }

        // Inflate custom special attributes

        if (_specialAttributes != null) {
            // One Attribute object is reused for every special code, with name and code both set
            // to the code string. Each row reads the two fields at once, so later passes do not
            // change earlier rows.
            OrderReply.Attribute attr = new OrderReply.Attribute();
            attr.checked = false;

            for (String code: _specialAttributes) {
                attr.name = attr.code = code;

                CheckedMenuItem checkedMenuItem = new CheckedMenuItem(getActivity());

                checkedMenuItem.setTag(AttributeTag, attr.code);

                checkedMenuItem.setIcon(R.string.custom_option);
                checkedMenuItem.setTitleText(attr.name);
                _attributeLayout.addView(checkedMenuItem);

                handleSpecialCases(checkedMenuItem, attr.code);
            }
        }

        // Positions are computed once all rows exist. requireNumPeople recomputes them whenever
        // the count row shows or hides.
        BaseMenuItem.setListPositions(_attributeLayout);

        // Check off attribute check-boxes which was marked previously

        for (View child : Foreach.childrenOf(_attributeLayout)) {
            if (child instanceof CheckedMenuItem) {
                CheckedMenuItem checkedMenuItem = (CheckedMenuItem) child;

                String code = (String) checkedMenuItem.getTag(AttributeTag);

                // _attributes must not be null. Each row whose code is found in it gets checked,
                // and for the big-car row the count row is revealed too.
                if (_attributes.contains(code)) {
                    checkedMenuItem.setChecked(true);

                    if (code.equals(BigCarAttributeCode)) {
                        requireNumPeople(true);
                    }
                }
            }
        }

        _doneButton.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                OptionsFragment.this.finish();
            }
        });

        return v;
    }

    private void handleSpecialCases(final CheckedMenuItem checkedMenuItem,
                                    final String code) {
        //
        // Mutually exclude check boxes when only one of its kind can be chosen
        //
        for (final String[] incompatibleAttributes: IncompatibleAttributes) {
            if (Arrays.asList(incompatibleAttributes).contains(code)) {
                checkedMenuItem.setOnCheckedChangeListener(
                    new CheckedMenuItem.OnCheckedChangeListener() {
                        @Override
                        public void onChecked(CheckedMenuItem checkedView, boolean checked) {
                            if (checked) {
                                for (View sibling : Foreach.siblingsOf(checkedView)) {
                                    if (checkedView != sibling && sibling instanceof CheckedMenuItem) {
                                        CheckedMenuItem siblingCheckbox = (CheckedMenuItem) sibling;

                                        String siblingCode = (String) siblingCheckbox.getTag(AttributeTag);

                                        if (Arrays.asList(incompatibleAttributes).contains(siblingCode)) {
                                            siblingCheckbox.setChecked(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                );
            }
        }

        //
        // Handle the special number of persons add-on
        //
        if (code.equals(BigCarAttributeCode)) {
            // The count row is created only for the big-car code, is limited to 5 through 8 and
            // starts hidden. A stored count of 0 leaves the widget's own starting value.
            _numPeople = new NumberMenuItem(getActivity());

            _numPeople.setTitleText(R.string.options_num_people_title);
            _numPeople.setRange(5, 8);

            if (_initialNumPeople != 0)
                _numPeople.setValue(_initialNumPeople);

            _numPeople.setVisibility(View.GONE);

            _attributeLayout.addView(_numPeople);

            // Checking or unchecking the big-car row shows or hides the count row and re-evaluates
            // the done button.
            checkedMenuItem.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
                @Override
                public void onChecked(CheckedMenuItem checkedView, boolean checked) {
                    requireNumPeople(checked);
                }
            });

            _numPeople.setOnValueChangeListener(new NumberMenuItem.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberMenuItem numView, long oldVal, long newVal) {
                    // The row is already shown when its value changes, so this call only re-runs
                    // the done-button check.
                    requireNumPeople(true);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reads the rows here so the next onCreateView, which rebuilds every row from _attributes
        // and _initialNumPeople, restores the same choices.
        _attributes = getAttributes();
        _initialNumPeople = getNumPeople();
    }

    //endregion //region -----------------------------------------------------------------------
    //region GUI Helpers

    private long    _initialNumPeople;
    private ArrayList<OrderReply.Attribute> _extraAttributes;
    private ArrayList<String>               _specialAttributes;

    private LinearLayout _attributeLayout;
    private NumberMenuItem _numPeople;
    private ActionButton _doneButton;

    //---------------------------------------------------------------------
    //region Getters

    public ArrayList<String> getAttributes() {
        // Each row's code is removed first and added back only when checked. Unchecked codes leave
        // the list, checked codes appear once, and codes with no row in the layout stay as they
        // were.
        for (View child : Foreach.childrenOf(_attributeLayout)) {
            if (child instanceof CheckedMenuItem) {
                String code = (String) child.getTag(AttributeTag);

                _attributes.remove(code);

                boolean checked = ((CheckedMenuItem) child).isChecked();

                if (checked && (code != BigCarAttributeCode || _numPeople.getValue() > 0)) {
                    _attributes.add(code);
                }
            }
        }

        // Returns the _attributes list object itself, not a copy.
        return _attributes;
    }

    public long getNumPeople() {
        // A hidden or missing count row gives 0, whatever value the widget holds. For example,
        // unchecking the big-car row after choosing 6 makes this return 0.
        return (_numPeople != null && _numPeople.getVisibility() == View.VISIBLE)
            ? _numPeople.getValue()
            : 0;
    }

    //endregion //region ------------------------------------------------------------------------
    //region GUI Callbacks

    private void requireNumPeople(boolean require) {
        // Visibility, list positions and analytics change only when the required state differs
        // from the row's current visibility, so repeated calls with the same value log nothing.
        // _numPeople is never null here, since every caller belongs to a big-car row.
        if ((_numPeople.getVisibility() == View.VISIBLE) != require) {

            //region ::analytics

            {
                FirebaseAnalytics mTracker = ((MyApp)getActivity().getApplication()).getTracker();
                Bundle firebaseBundle = new Bundle();
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME,     "Secondary option");
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT,  "Number of people");
                mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, firebaseBundle);
            }

            //endregion //region ::analytics

            _numPeople.setVisibility(require ? View.VISIBLE : View.GONE);
            BaseMenuItem.setListPositions(_attributeLayout);
        }

        // The done button is enabled when no count is required or the count is above zero. For
        // example, a checked big-car row with a count of 0 leaves it disabled.
        _doneButton.setEnabledBecause(_numPeople, !require || _numPeople.getValue() > 0);
    }

    //endregion //region ------------------------------------------------------------------------
}
