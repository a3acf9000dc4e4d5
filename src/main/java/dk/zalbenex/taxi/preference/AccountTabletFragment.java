/*
 * Shows three editable text fields (name, password, phone number) prefilled with the values handed
 * to newInstance, and closes through the done button. Each field logs a Firebase select-content
 * event when it gains focus. The entered text is not copied back into the String fields; it stays
 * readable through the three getters only while the view exists. A broadcast receiver is
 * registered in onCreateView and removed in onDestroyView. The static format and formatTooltip
 * helpers read the phone-hidden setting and an account label from the database and build a
 * one-line or a bold-labelled multi-line summary of name, phone and payment.
 */
package dk.zalbenex.taxi.preference;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.database.DbAdapter;

public class AccountTabletFragment extends CommonFragment {
    private String _name;
    private String _password;
    private EditText _accountNameField;
    private EditText _accountPasswordField;
    private EditText _accountNumberField;
    private String _number;
    /**
     * Registered for the display-message broadcast in onCreateView and unregistered in
     * onDestroyView. It must be one final instance so that both calls refer to the same receiver
     * object.
     */
    private final CommonUtilities.CommonReceiver mHandleMessageReceiver = new CommonUtilities.CommonReceiver() {
        @Override
        public void onReceive(char cmd, String msg) {
            Log.d("DEBUG", "-- debug -- CommonReceiver() -> :: onReceive() --> MainMenuFragment");
            switch (cmd) {
                case '\u00bf':
                {
                    switch (msg) {
                        case "\u00e2":
                        case "\u00eb":
                        {
                            // No action for these messages
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * The initial values are set straight on the fields rather than in an arguments bundle. They
     * survive recreation only through onSaveOrRestoreInstanceState.
     */
    public static AccountTabletFragment newInstance(String name, String password, String accountNumber) {
        AccountTabletFragment fragment = new AccountTabletFragment();
        fragment._name = name;
        fragment._password = password;
        fragment._number = accountNumber;
        return fragment;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle) {
        // Only the three initial values go through bundle.val and are assigned back. Text the user
        // has typed into the EditTexts is not part of this state.
        _name = bundle.val(_name);
        _password = bundle.val(_password);
        _number = bundle.val(_number);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MySessionPreferences.INSTANCE.init();

        // Register to get display messages
        //
        getActivity().registerReceiver(
                mHandleMessageReceiver,
                new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));

        //////////////////////////////////////////
        //
        //  GUI stuff
        //
        View view = inflater.inflate(R.layout.tablet_account_input, container, false);

        getGUIElements(view);	// grab GUI stuff and init


        // Keeps the soft keyboard hidden when the screen opens, so it appears only once the user
        // taps a field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //////////////////////////////////////////
        //
        //  Event GUI stuff
        //
        final View.OnFocusChangeListener nameFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is logged; losing focus does nothing. The three listeners
                // differ only in the ITEM_VARIANT value, so events can be told apart by that
                // field.
                if (hasFocus) {
                    // The tracker is fetched from the application on every focus event. The
                    // activity's application must be a MyApp, or the cast throws.
                    FirebaseAnalytics analytics = ((MyApp) getActivity().getApplication()).getTracker();
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Personal info");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit name");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
        };
        _accountNameField.setOnFocusChangeListener(nameFocusChangeListener);

        final View.OnFocusChangeListener passwordFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FirebaseAnalytics analytics = ((MyApp) getActivity().getApplication()).getTracker();
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Personal info");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit password");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
        };
        _accountPasswordField.setOnFocusChangeListener(passwordFocusChangeListener);

        final View.OnFocusChangeListener numberFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FirebaseAnalytics analytics = ((MyApp) getActivity().getApplication()).getTracker();
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Personal info");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit phone number");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
        };
        _accountNumberField.setOnFocusChangeListener(numberFocusChangeListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call in onCreateView. Each created view registers once
        // and each destroyed view unregisters once, so the two calls stay balanced.
        getActivity().unregisterReceiver(mHandleMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The done button calls this method. Nothing is saved here; callers read the typed values
     * through the getters while the views still exist.
     */
    @Override
    public void finish() {
        super.finish();
    }

    private void openDB() {
        Log.d("DEBUG","-- debug -- :: openDB() --> SettingsFragment");
        mDbHelper.open();
    }

    private void closeDB() {
        Log.d("DEBUG","-- debug -- :: closeDB() --> SettingsFragment");
        mDbHelper.close();
    }

    /**
     * Looks up the views from the inflated layout and copies the stored initial values into the
     * three EditTexts. A null value shows as an empty field, because TextView.setText treats null
     * as empty text.
     */
    private void getGUIElements(View view) {

        TextView numberTitle;
        TextView passwordTitle;
        TextView topBarTitle;

        topBarTitle = (TextView)view.findViewById(R.id.topbar_title);

        _accountPasswordField = (EditText) view.findViewById(R.id.tablet_account_password);
        _accountPasswordField.setText(_password);

        passwordTitle = (TextView)view.findViewById(R.id.tablet_account_password_title);

        _accountNameField = (EditText) view.findViewById(R.id.tablet_account_name);
        _accountNameField.setText(_name);

        numberTitle = (TextView)view.findViewById(R.id.tablet_account_number_title);

        _accountNumberField = (EditText) view.findViewById(R.id.tablet_account_number);
        _accountNumberField.setText(_number);

        Button confirmBtn = (Button)view.findViewById(R.id.account_done_button);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the live field text. The EditText fields are null until onCreateView has run
     * getGUIElements, so calling any of the three getters earlier throws a NullPointerException.
     */
    public String getAccountName() {
        return _accountNameField.getText().toString();
    }

    public String getAccountPassword() {
        return _accountPasswordField.getText().toString();
    }

    public String getAccountNumber() {
        return _accountNumberField.getText().toString();
    }

    /**
     * Builds a one-line summary in the form "name : phone : payment", where the phone part is
     * dropped if the settings hide it. Payment uses paymentmethod if it is non-empty, otherwise
     * the account label if non-empty, otherwise the cash string. For example, with name "Ann",
     * phone "", no paymentmethod, no accountInfo and the phone shown, the result is "Ann : ? : "
     * followed by the cash string.
     */
    public static String format(final DbAdapter dbAdapter,
                                final String name,
                                final String phone,
                                final String prevname,
                                final AccountInfo accountInfo,
                                final String paymentmethod) {

        // The adapter is opened before getLabel, which receives it and may query it. It is closed
        // again once the phone setting is read, so the database is not held open while the string
        // is built.
        dbAdapter.open();
        String accountLabel = null;
        if (accountInfo != null) {
            accountLabel = accountInfo.getLabel(dbAdapter);
        }

        // Check not to hide phone number in settings first
        boolean hide_phone = dbAdapter.getConfigPhoneHidden();
        dbAdapter.close();

        // A null or empty name becomes "?". The phone part gets the same fallback.
        String display = (name != null && !name.isEmpty() ? name : "?");
        if ( !hide_phone) {
            display += " : " + (phone != null && !phone.isEmpty() ? phone : "?");
        }

        // The context comes from the application, so this static helper needs no fragment or
        // activity. It is used only for the cash string.
        Context ctx = MyApplication.getApplicationContext();

        // Handling payment methode
        if (paymentmethod != null && paymentmethod.length() > 0)
            return display + " : " + (!MyStrings.emptyOrNull(paymentmethod)? paymentmethod : ctx.getString(R.string.settings_payment_method_cash));

            // Handling account label instead
        else if (accountLabel != null && !accountLabel.isEmpty())
            return display + " : " + (!MyStrings.emptyOrNull(accountLabel) ? accountLabel : "?");
        else return display + " : " + ctx.getString(R.string.settings_payment_method_cash);

    }

    /**
     * Same data and the same choice order as format, but each part goes on its own line as a bold
     * label followed by ": value". If an account label is used, the value is shown as the account
     * id with the label in parentheses, for example "42(Office)".
     */
    public static CharSequence formatTooltip(final Context context,
                                             final DbAdapter dbAdapter,
                                             final String name,
                                             final String phone,
                                             final String prevname,
                                             final AccountInfo accountInfo,
                                             final String paymentmethod) {
        dbAdapter.open();
        String accountLabel = null;
        if (accountInfo != null) {
            accountLabel = accountInfo.getLabel(dbAdapter);
        }

        // Check not to hide phone number in settings first
        boolean hide_phone = dbAdapter.getConfigPhoneHidden();
        dbAdapter.close();

        SpannableStringBuilder display = new SpannableStringBuilder();
        // s marks where the next label starts. After appending the label, the bold span covers s
        // up to the new length. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as ":
        // Ann", from turning bold.
        int s = display.length();
        display.append(context.getString(R.string.missingdetails_name));
        display.setSpan(new StyleSpan(Typeface.BOLD), s, display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        display.append(": ").append(name != null && !name.isEmpty() ? name : "?");
        if ( !hide_phone) {
            display.append('\n');
            s = display.length();
            display.append(context.getString(R.string.missingdetails_phone));
            display.setSpan(new StyleSpan(Typeface.BOLD), s, display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            display.append(": ");
            display.append(phone != null && !phone.isEmpty() ? phone : "?");
        }

        // Starting from here, each branch begins with a newline before its label, so the result is
        // two lines when the phone is hidden and three lines otherwise.
        if (paymentmethod != null && paymentmethod.length() > 0) {
            display.append('\n');
            s = display.length();
            display.append(context.getString(R.string.mainmenu_payment_prefix));
            display.setSpan(new StyleSpan(Typeface.BOLD), s, display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            display.append(": ");
            display.append((paymentmethod != null && !paymentmethod.isEmpty() ? paymentmethod : context.getString(R.string.settings_payment_method_cash)));

        } else if (accountLabel != null && !accountLabel.isEmpty()) {
            // Reached only when paymentmethod is null or empty and the account label is non-empty.
            display.append('\n');
            s = display.length();
            display.append(context.getString(R.string.account_number_prefix));
            display.setSpan(new StyleSpan(Typeface.BOLD), s, display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            display.append(": ");
            // accountInfo is non-null here, because accountLabel can only be non-empty when
            // accountInfo was given. Shows the account id followed by its label in parentheses.
            display.append(accountInfo.accountId + "(" + accountLabel + ")");
        } else {
            // Neither a payment method nor an account label is set, so cash is shown as the
            // payment.
            display.append('\n');
            s = display.length();
            display.append(context.getString(R.string.mainmenu_payment_prefix));
            display.setSpan(new StyleSpan(Typeface.BOLD), s, display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            display.append(": ");
            display.append(context.getString(R.string.settings_payment_method_cash));
        }

        // The builder is returned as a CharSequence, so the bold spans are kept when it is set on
        // a TextView.
        return display;
    }
}
