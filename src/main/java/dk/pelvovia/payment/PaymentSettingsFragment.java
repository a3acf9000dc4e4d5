/*
 * Lists payment methods as rows, checks the selected one, and saves the user's choice either for
 * the session or persistently, depending on mOnlySession. onCreateView builds the list from
 * numeric method strings (Cash always, Account only when the database reports a login), installs
 * the adapter and registers a broadcast receiver. It then reads the stored selection into
 * mCurrentSelectedPaymentMethodIndex, which the adapter compares with each row position. A tap
 * stores the new method and sends a message. Incoming messages on one key redraw the list, in one
 * case after re-reading the selection. PaymentMethodCellType converts between stored integers,
 * list strings and label resources.
 */
package dk.pelvovia.payment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.CreditCard;
import dk.pelvovia.utility.ExceptionHandler;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.FontableButton;
import dk.pelvovia.view.FontableTextView;
import dk.pelvovia.view.IconableTextView;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.preference.AccountListFragment;
import dk.zalbenex.taxi.preference.MyPreferences;
import dk.zalbenex.taxi.preference.MySessionPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSettingsFragment extends CommonFragment {

    // Properties
    private int mCurrentSelectedPaymentMethodIndex = -1;
    /**
     * Holds getStringValue() strings in row order, such as "0" for Cash and "1" for Account.
     */
    private ArrayList<String> mPaymentMethodsArrayList;

    // Controls
    private ListView mPaymentMethodsListView;
    private Button mBackButton;

    // Message handler for incoming common messages
    private final CommonUtilities.CommonReceiver mHandleMessageReceiver = new CommonUtilities.CommonReceiver() {
        @Override
        public void onReceive(char msgKey, String msg) {
            Log.d("DEBUG", "-- debug -- CommonReceiver() -> :: onReceive() --> MainMenuFragment");
            if (msgKey == '\u00bf') {
                switch (msg) {
                    // This value re-reads the stored method and recomputes the selected index
                    // before redrawing. The other handled value only redraws.
                    case "\u00eb" :
                        selectCurrentPaymentMethod();
                        refreshList();
                        break;
                    // Item taps and the Cash fallback in selectCurrentPaymentMethod send this same
                    // value on the same key.
                    case "\u00e2" :
                        refreshList();
                        break;
                }
            }
        }
    };

    // Constructor
    private boolean mOnlySession = false;
    public static PaymentSettingsFragment newInstance(boolean onlySession) {
        PaymentSettingsFragment result = new PaymentSettingsFragment();
        result.mOnlySession = onlySession;
        return result;
    }
    /**
     * Defaults to the persistent preference store.
     */
    public static PaymentSettingsFragment newInstance() { return PaymentSettingsFragment.newInstance(false); }

    // Save instance state
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle savedInstanceState) {
        // Only the session flag is carried across recreation; the list and the selected index are
        // rebuilt in onCreateView.
        mOnlySession = savedInstanceState.val(mOnlySession);
    }

    // View creation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the process-wide default handler on each view creation, so uncaught exceptions
        // on any thread without its own handler go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        // Balanced by the unregister call in onDestroyView, so each view creation registers the
        // receiver once and each destruction removes it once.
        getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));
        View v = inflater.inflate(R.layout.payment_settings, container, false);
        mPaymentMethodsListView = (ListView) v.findViewById(R.id.payment_methods_list);
        mBackButton = (Button) v.findViewById(R.id.payment_done_button);

        // Button on click event handlers
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Setup list adapter
        PaymentMethodsAdapter paymentMethodsAdapter;
        mPaymentMethodsArrayList = new ArrayList<>();
        mPaymentMethodsArrayList.add(PaymentMethodCellType.Cash.getStringValue());
        openDB();
        // Login state decides whether the Account row is offered; a logged-out user sees only
        // Cash.
        boolean isLoggedIn = mDbHelper.getConfigIsLoggedIn();
        closeDB();
        if (isLoggedIn == true) {
            mPaymentMethodsArrayList.add(PaymentMethodCellType.Account.getStringValue());
        }
        // toArray hands the adapter a copy, so later changes to mPaymentMethodsArrayList would not
        // reach it; after this point only the selected index changes.
        paymentMethodsAdapter = new PaymentMethodsAdapter(getContext(),
                mPaymentMethodsArrayList.toArray(new String[mPaymentMethodsArrayList.size()]));
        mPaymentMethodsListView.setAdapter(paymentMethodsAdapter);
        mPaymentMethodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes mPaymentMethodsArrayList directly. For example, when logged
                // in, tapping row 1 parses "1" back to Account and stores 1.
                mCurrentSelectedPaymentMethodIndex = i;
                Integer newSelectedPaymentMethodInt = PaymentMethodCellType.valueOfString(mPaymentMethodsArrayList
                        .get(mCurrentSelectedPaymentMethodIndex)).getValue();
                if (mOnlySession == true) {
                    MySessionPreferences.INSTANCE.setSelectedPaymentMethod(newSelectedPaymentMethodInt);
                } else {
                    MyPreferences.INSTANCE.setSelectedPaymentMethod(newSelectedPaymentMethodInt);
                }
                // Announces the change on the shared message key; the direct refreshList below
                // then moves the check mark.
                CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e2");
                refreshList();
            }
        });
        // Reads the stored selection so the check mark is correct on first display.
        retrieveData();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Must match the registration in onCreateView.
        getActivity().unregisterReceiver(mHandleMessageReceiver);
        super.onDestroyView();
    }

    // Presentation
    private void retrieveData() {
        // Only re-reads the stored selection and redraws; nothing is fetched here.
        retrievePaymentMethodsFromService();
    }
    final void refreshList() {
        ((PaymentMethodsAdapter)mPaymentMethodsListView.getAdapter()).refreshList();
    }

    // Helper methods
    private String getCreditCardNo() {
        // Returns null when no card is selected, when the stored subscriptions have no entry for
        // that alias, or when building the CreditCard throws. The row then shows no card-number
        // subtitle.
        String selectedCreditCard = (mOnlySession == true ? MySessionPreferences.INSTANCE.getSelectedCreditcard() :
                MyPreferences.INSTANCE.getSelectedCreditcard());
        if (selectedCreditCard == null)
            return null;
        mDbHelper.open();
        JSONObject paymentsJSON = mDbHelper.getConfigPaymentSubscriptions();
        mDbHelper.close();
        try {
            JSONObject paymentJSON = paymentsJSON.getJSONObject(selectedCreditCard);
            CreditCard card = new CreditCard(paymentJSON);
            return card.getHashOutCardNumber();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * In session mode the name comes from session preferences, otherwise from the database config;
     * either may be null.
     */
    private String getAccountName() {
        String selectedAccountName;
        if (mOnlySession == true) {
            selectedAccountName = MySessionPreferences.INSTANCE.getSelectedAccountName();
        } else {
            // Get saved account name
            mDbHelper.open();
            selectedAccountName = mDbHelper.getConfigAccountName();
            mDbHelper.close();
        }

        if (selectedAccountName == null)
            return null;
        return selectedAccountName;
    }
    private void openDB() {
        Log.d("DEBUG", "-- debug -- :: openDB() --> PaymentSettingsFragment");
        mDbHelper.open();
    }
    private void closeDB() {
        Log.d("DEBUG", "-- debug -- :: closeDB() --> PaymentSettingsFragment");
        mDbHelper.close();
    }
    public void selectCurrentPaymentMethod() {
        int paymentMethod;
        // Reset first, so a stored method missing from the current list leaves no row checked.
        mCurrentSelectedPaymentMethodIndex = -1;
        DbAdapter dbAdapter = new DbAdapter(getContext());
        String accountName = getAccountName();
        paymentMethod = (mOnlySession == true ? MySessionPreferences.INSTANCE.getSelectedPaymentMethod() :
                MyPreferences.INSTANCE.getSelectedPaymentMethod());

        // - ensure account name is saved, if account is the selected payment method.
        if (paymentMethod == PaymentMethodCellType.Account.getValue() &&
                (accountName == null || accountName.isEmpty())) {
            paymentMethod = PaymentMethodCellType.Cash.getValue();
            if (mOnlySession == true) {
                MySessionPreferences.INSTANCE.setSelectedPaymentMethod(paymentMethod);
            } else {
                MyPreferences.INSTANCE.setSelectedPaymentMethod(paymentMethod);
            }
            CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e2");
        }

        // A stored value of -1 leaves the index at -1, so no row is checked.
        if (paymentMethod == -1)
            return;
        PaymentMethodCellType paymentType = PaymentMethodCellType.valueOfInt(paymentMethod);
        // Matches by string. Cash (0) finds row 0; Account (1) finds row 1 only if the logged-in
        // row was added.
        for (int i = 0; i < mPaymentMethodsArrayList.size(); i++) {
            if (mPaymentMethodsArrayList.get(i).equals(paymentType.getStringValue())) {
                mCurrentSelectedPaymentMethodIndex = i;
                break;
            }
        }
    }
    private void retrievePaymentMethodsFromService() {
        selectCurrentPaymentMethod();
        refreshList();
    }
    private void handleShowAccountSelectorButtonClick(View button) {
        Log.d("DEBUG", "-- debug -- :: handleShowAccountSelectorButtonClick() --> PaymentSettingsFragment");
    }
    private void handleShowCreditCardManagerButtonClick(View button) {
        Log.d("DEBUG", "-- debug -- :: handleShowCreditCardManagerButtonClick() --> PaymentSettingsFragment");
        // The session flag is passed on as newInstance(true); otherwise the no-argument factory is
        // used.
        if (mOnlySession == true) {
            startFragment(CreditCardsManagerFragment.newInstance(true));
        } else {
            startFragment(CreditCardsManagerFragment.newInstance());
        }
    }
    /**
     * Package-private so PaymentTypeCallback can reuse it. A JSONException stops the copy and
     * returns the entries added so far.
     */
    final JSONObject toJson(Map<String, String> dictionary) {
        JSONObject result = new JSONObject();
        try {
            for (String key : dictionary.keySet()) {
                result.put(key, dictionary.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Payment method adapter class
    private class PaymentMethodsAdapter extends ArrayAdapter<String> {
        // Properties
        private final Context mContext;
        private final String mValues[];

        // Constructor
        public PaymentMethodsAdapter(Context context, String[] values) {
            // The -1 layout id is never inflated, because getView inflates its own row layout.
            super(context, -1, values);
            mContext = context;
            mValues = values;
        }

        /**
         * Inflates a new row on each call and sets its check mark by comparing position with the
         * fragment's selected index, so notifyDataSetChanged is enough to move the check.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.payment_method_row, parent, false);
            FontableTextView titleTextView = (FontableTextView)rowView.findViewById(R.id.payment_method_title);
            FontableTextView subTitleTextView = (FontableTextView)rowView.findViewById(R.id.payment_method_subtitle);
            IconableTextView selectionIndicatorTextView = (IconableTextView)rowView.findViewById(R.id.payment_method_selection);
            FontableButton manageButton = (FontableButton)rowView.findViewById(R.id.payment_method_manage_button);
            if (position == mCurrentSelectedPaymentMethodIndex) {
                selectionIndicatorTextView.setIcon(R.string.icons, R.string.check, 26f);
                selectionIndicatorTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_accent));
            } else {
                selectionIndicatorTextView.setIcon(R.string.icons, R.string.uncheck, 26f);
                selectionIndicatorTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_regular));
            }
            PaymentMethodCellType paymentMethod = PaymentMethodCellType.valueOfString(mValues[position]);
            titleTextView.setText(paymentMethod.getLabel());
            // Only Account and CreditCard rows get a manage button and a subtitle; every other
            // method hides the button.
            if (paymentMethod == PaymentMethodCellType.Account) {
                manageButton.setVisibility(View.VISIBLE);
                manageButton.setText(R.string.settings_payment_method_account_manage_button);
                manageButton.setTag(paymentMethod);
                manageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(PaymentSettingsFragment.this.getClass().getSimpleName(), "Select button pressed");
                        if (mOnlySession == true) {
                            // Both branches use request code -1; the session flag only picks the
                            // factory.
                            startFragmentForResult(AccountListFragment.newInstance(true), -1);
                        } else {
                            startFragmentForResult(AccountListFragment.newInstance(), -1);
                        }
                    }
                });
                String accountName = getAccountName();
                if (accountName != null && !accountName.equals("")) {
                    subTitleTextView.setText(accountName);
                }
            } else if (paymentMethod == PaymentMethodCellType.CreditCard) {
                manageButton.setVisibility(View.VISIBLE);
                manageButton.setText(R.string.settings_payment_method_credit_card_manage_button);
                manageButton.setTag(paymentMethod);
                manageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(PaymentSettingsFragment.this.getClass().getSimpleName(), "Manage button pressed");
                        handleShowCreditCardManagerButtonClick(v);
                    }
                });
                String creditCard = getCreditCardNo();
                if (creditCard != null && !creditCard.equals("")) {
                    subTitleTextView.setText(creditCard);
                }
            } else {
                manageButton.setVisibility(View.GONE);
            }
            // Rows whose subtitle text equals the empty string, such as Cash or an Account row
            // with no saved name, show only the title.
            if (subTitleTextView.getText().equals("")) {
                subTitleTextView.setVisibility(View.GONE);
            } else {
                subTitleTextView.setVisibility(View.VISIBLE);
            }
            return rowView;
        }

        public void refreshList() {
            // Redraws every row; the array itself never changes.
            notifyDataSetChanged();
        }
    }

    // Helper classes
    public enum PaymentMethodCellType {
        /**
         * mValue is what the preferences store and, as a string, what the list holds; mLabel is a
         * string resource id.
         */
        Cash(0, R.string.settings_payment_method_cash),
        Account(1, R.string.settings_payment_method_account),
        CreditCard(2, R.string.settings_payment_method_credit_card),
        MobilePay(3, R.string.settings_payment_method_mobile_pay),
        Swipp(4, R.string.settings_payment_method_swipp);

        private final Integer mValue;
        private final int mLabel;

        PaymentMethodCellType(Integer value, int label) {
            mValue = value;
            mLabel = label;
        }

        /**
         * Declared after the constants and filled in the static block. That block runs only after
         * all constants are constructed, so the constructor cannot use the map.
         */
        private static Map<Integer, PaymentMethodCellType> map = new HashMap<>();

        static {
            for (PaymentMethodCellType type : PaymentMethodCellType.values()) {
                map.put(type.mValue, type);
            }
        }

        public Integer getValue() {
            return mValue;
        }

        public String getStringValue() {
            return mValue.toString();
        }

        public int getLabel() {
            return mLabel;
        }

        /**
         * Parses the list string, so "2" gives CreditCard. A non-numeric string throws
         * NumberFormatException, and an unknown number returns null.
         */
        public static PaymentMethodCellType valueOfString(String value) {
            return map.get(Integer.parseInt(value));
        }

        /**
         * Returns null for any value outside 0 to 4.
         */
        public static PaymentMethodCellType valueOfInt(int value) {
            return map.get(value);
        }
    }
}
