/*
 * Shows the sign-in screen for a customer account and keeps the device's stored login state in
 * step with the server. Credentials are stored in the database helper as they are committed, and
 * on each view creation or login press a customer-config request is sent with the stored
 * credentials. The reply callback then fills in the account box, stores the account and
 * car-property lists, and picks a default account; a failed or error reply drops back to the
 * logged-out layout. Logging out clears the stored account data and moves any Account payment
 * choice back to Cash.
 */
package dk.zalbenex.taxi.preference;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.protocol.AnswerCode;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.EditableTextMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.AlertDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountFragment extends CommonFragment
{
    private ActionButton _logIn, _logOut;
    private EditableTextMenuItem _username, _password;
    private View _accountBox;
    private TextView _accountName, _accountEmail;
    /**
     * True only while logIn() is sending its request, so that request's callback is the only one
     * that shows error dialogs.
     */
    private boolean _didPressLoginButton;
    private ProgressBar _progress;
    private Button _doneButton;

    public static AccountFragment newInstance()
    {
        return new AccountFragment();
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle state)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Get the tracker
        FirebaseAnalytics tracker = ((MyApp)getActivity().getApplication()).getTracker();

        //Set screen name
        String screenName = "Account options";
        tracker.setCurrentScreen(getActivity(), screenName, null);

        View view = inflater.inflate(R.layout.account, container, false);
        _doneButton = (Button)view.findViewById(R.id.account_done_button);
        _username = (EditableTextMenuItem)view.findViewById(R.id.account_username);
        _password = (EditableTextMenuItem)view.findViewById(R.id.account_password);
        _logIn = (ActionButton) view.findViewById(R.id.account_login);
        _logOut = (ActionButton)view.findViewById(R.id.account_logout);
        _accountBox = view.findViewById(R.id.account_box);
        _accountName = (TextView)view.findViewById(R.id.account_name);
        _accountEmail = (TextView)view.findViewById(R.id.account_email);
        _progress = (ProgressBar)view.findViewById(R.id.progress);

        // Fields start from the stored credentials, and the login button is enabled only when both
        // are non-empty, with one condition per field.
        mDbHelper.open();
        _username.setText(mDbHelper.getConfigUsername());
        _password.setText(mDbHelper.getConfigPassword());
        mDbHelper.close();
        _logIn.setEnabledBecause(_username, !_username.getText().isEmpty());
        _logIn.setEnabledBecause(_password, !_password.getText().isEmpty());

        _doneButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        _username.setOnTextChangedListener(new EditableTextMenuItem.OnTextChangedListener() {
            @Override
            public void onTextEdited(String text, boolean committed, boolean byUser)
            {
                _logIn.setEnabledBecause(_username, !text.isEmpty());

                // Every keystroke updates the button, but only committed text is written to the
                // database.
                if (!committed) return;

                mDbHelper.open();
                mDbHelper.setConfigUsername(text);
                mDbHelper.close();
            }
        });
        _password.setOnTextChangedListener(new EditableTextMenuItem.OnTextChangedListener() {
            @Override
            public void onTextEdited(String text, boolean committed, boolean byUser)
            {
                _logIn.setEnabledBecause(_password, !text.isEmpty());

                if (!committed) return;

                mDbHelper.open();
                mDbHelper.setConfigPassword(text);
                mDbHelper.close();
            }
        });
        _logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                logIn();
            }
        });
        _logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                logOut();
            }
        });

        // Sends a request with the stored credentials as soon as the view is built, so the screen
        // shows the right state. Errors stay silent because _didPressLoginButton is false here.
        sendCustomerConfigRequest();

        return view;
    }

    /**
     * The flag is set just around the send, so only the callback built for this press gets
     * showErrors true. Both fields stop editing before the request reads the credentials back from
     * the database.
     */
    private void logIn()
    {
        _didPressLoginButton = true;
        _username.stopEditing(false);
        _password.stopEditing(false);
        sendCustomerConfigRequest();
        _didPressLoginButton = false;
    }

    /**
     * Clears the UI and every stored account field. Then, in both the session and the persistent
     * preferences, a selected payment method of Account is replaced by Cash, since no account
     * remains to pay with.
     */
    private void logOut()
    {
        setLogoutState();
        clearAccountData();
        if (PaymentSettingsFragment.PaymentMethodCellType.valueOfInt(MySessionPreferences.INSTANCE.getSelectedPaymentMethod()) ==
            PaymentSettingsFragment.PaymentMethodCellType.Account) {
            MySessionPreferences.INSTANCE.setSelectedPaymentMethod(PaymentSettingsFragment.PaymentMethodCellType.Cash.getValue());
        }
        if (PaymentSettingsFragment.PaymentMethodCellType.valueOfInt(MyPreferences.INSTANCE.getSelectedPaymentMethod()) ==
                PaymentSettingsFragment.PaymentMethodCellType.Account) {
            MyPreferences.INSTANCE.setSelectedPaymentMethod(PaymentSettingsFragment.PaymentMethodCellType.Cash.getValue());
        }
        CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e2");
    }

    /**
     * Logged-in layout: credential fields and the login button hide, and the logout button and
     * account box appear.
     */
    private void setLoginState()
    {
        _logIn.setVisibility(View.GONE);
        _logOut.setVisibility(View.VISIBLE);
        _username.setVisibility(View.GONE);
        _password.setVisibility(View.GONE);
        showAccountData(true);
    }

    private void setLogoutState()
    {
        _logIn.setVisibility(View.VISIBLE);
        _logOut.setVisibility(View.GONE);
        _username.setVisibility(View.VISIBLE);
        _password.setVisibility(View.VISIBLE);
        // Emptying the fields here also resets what the user sees after logout or a failed reply.
        _username.setText("");
        _password.setText("");
        showAccountData(false);
    }

    private void showAccountData(boolean show)
    {
        int visibility = show ? View.VISIBLE : View.GONE;
        _accountBox.setVisibility(visibility);
    }

    /**
     * Resets everything the callback stores: login flag, selected account and name, credentials,
     * preorder days (-1), and both lists.
     */
    private void clearAccountData()
    {
        showAccountData(false);

        mDbHelper.open();
        mDbHelper.setConfigIsLoggedIn(false);
        mDbHelper.setConfigAccountInfo(AccountInfo.noAccount());
        mDbHelper.setConfigAccountName("");
        mDbHelper.setConfigPassword("");
        mDbHelper.setConfigUsername("");
        mDbHelper.setConfigAccountMaxDays(-1L);
        mDbHelper.setAccountList(Collections.<OrderReply.Account>emptyList());
        mDbHelper.setCarpropertyList(Collections.<OrderReply.Attribute>emptyList());
        mDbHelper.close();

        CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fb");
    }

    /**
     * Reads credentials from the database, not the fields. With either one empty, no request is
     * sent and the screen falls back to the logged-out layout. The database is closed in finally,
     * so it is released on the early return too.
     */
    private void sendCustomerConfigRequest()
    {
        _progress.setVisibility(View.VISIBLE);

        //Get password and username from the db

        mDbHelper.open();

        try {
            String username = mDbHelper.getConfigUsername();
            String password = mDbHelper.getConfigPassword();

            if (username.isEmpty() || password.isEmpty())
            {
                _progress.setVisibility(View.GONE);
                setLogoutState(); // set state in case we were logged in but now settings are missing
                return;
            }

            OrderRequest req = new OrderRequest(getApplicationContext());
            req.setUserIdentification(mDbHelper.getConfigPhone());
            req.setCustomerIdentification(username, password);
            req.generateCustomerConfigRequest();
            if (_didPressLoginButton) _progress.setVisibility(View.VISIBLE);
            // The flag's current value is copied into the callback, because logIn() resets the
            // field right after this call returns.
            req.send(new CustomerConfigCallback(_didPressLoginButton));
        }
        catch (NullPointerException e) {
            Log.e("DEBUG", "Logging in failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
        finally {
            mDbHelper.close();
        }
    }

    /**
     * Handles the customer-config reply. showErrors decides whether failures open an alert dialog
     * or only reset the screen.
     */
    private class CustomerConfigCallback implements OrderRequest.Callback {
        private boolean _showErrors;

        public CustomerConfigCallback(boolean showErrors)
        {
            _showErrors = showErrors;
        }

        @Override
        public void onReply(OrderReply reply, Exception exception)
        {
            _progress.setVisibility(View.GONE);
            Log.d("DEBUG", "-- debug -- :: CustomerConfigCallback --> AccountFragment");
            // A null activity means the fragment is no longer attached, so no dialog or message is
            // shown.
            if (getActivity() == null)
            {
                Log.d("DEBUG", "Activity missing (probably closed). Login attempt voided.");
                setLogoutState();
                return;
            }
            if (_showErrors) {
                _progress.setVisibility(View.GONE);
            }
            // A null reply means no answer was received. The screen shows logged out, but stored
            // data is kept, unlike the error-code branch below.
            if (reply==null)
            {
                setLogoutState(); // set state in case we were logged in but now failed
                if (_showErrors) {
                    startDialogFragment(
                        AlertDialogFragment.newInstance(
                                R.string.order_error_generic_title,
                                R.string.order_error_generic
                        ), "alertdialog");
                }
                return;
            }

            AnswerCode code = reply.getAnswerCode();

            // An error code wipes all stored account data, and the dialog uses the code's own
            // title and message.
            if (code.isError()) //Invalid answer code
            {
                setLogoutState(); // set state in case it failed
                clearAccountData();
                if (_showErrors) {
                    startDialogFragment(
                        AlertDialogFragment.newInstance(code.getTitle(), code.getMessage()),
                        "alertdialog"
                    );
                }
                return;
            }

            mDbHelper.open();
            mDbHelper.setConfigIsLoggedIn(true);

            OrderReply.Personal personal = reply.getPersonal();

            _accountName.setText(personal.firstName + " " + personal.lastName);
            _accountEmail.setText(personal.email);

            // The server's full name is stored only when no name is set yet, so a name the user
            // entered is never overwritten.
            String userName = mDbHelper.getConfigName();

            if (userName.isEmpty()) {
                mDbHelper.setConfigName(personal.firstName + " " + personal.lastName);
            }

            OrderReply.Settings settings = reply.getSettings();
            mDbHelper.setConfigAccountMaxDays(settings.preorderMaxDays);

            AccountInfo selAcc = mDbHelper.getConfigAccountInfo();
            boolean noAccount = selAcc.isEmpty();

            List<OrderReply.Account> accountList = reply.getAccountList();

            // Must run before the list is stored and before the selection loop. That way renamed
            // entries and any added fixed account are persisted, and the added account, which is
            // checked, can become the default.
            handleSpecialCases(settings, accountList);

            mDbHelper.setAccountList(accountList);

            List<OrderReply.Attribute> carpropertyList = reply.getAttributeList();
            mDbHelper.setCarpropertyList(carpropertyList);

            // Select the first checked account if none is selected yet
            for (OrderReply.Account account : accountList)
            {
                // Picks only when nothing was selected before the reply, and takes the first
                // checked account. For example, with no stored selection and accounts [A
                // unchecked, B checked, C checked], B is stored and noAccount turns false, so C is
                // skipped.
                if (!noAccount || !account.checked) continue;
                selAcc = AccountInfo.accountId(account.num);
                mDbHelper.setConfigAccountInfo(selAcc);
                mDbHelper.setConfigAccountName(account.name);
                noAccount = false;
            }

            // No prior selection and no checked account: a possibly stale stored name is reset to
            // empty.
            if (noAccount)
            {
                mDbHelper.setConfigAccountInfo(AccountInfo.noAccount());
                mDbHelper.setConfigAccountName("");
            }

            mDbHelper.close();

            setLoginState();
            CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fb");
        }
    }

    public static ArrayList<String> filterAttributes(List<OrderReply.Attribute> attributes, List<String> required)
    {
        return new ArrayList<>(required);
    }

    /**
     * Adds one checked account with the given number, name and department range to the list, but
     * only when the reply's layout name equals layoutName.
     */
    private void handleSpecialCase(
            OrderReply.Settings settings,
            List<OrderReply.Account> accounts,
            String layoutName, String accname, String accid, long accnum, long dmin, long dmax)
    {
        if (!settings.layoutName.equals(layoutName)) return;
        OrderReply.Account account = new OrderReply.Account();
        account.num = String.valueOf(accnum);
        account.name = accname;
        account.checked = true;
        account.departmentMin = dmin;
        account.departmentMax = dmax;
        accounts.add(account);
    }

    /**
     * A non-empty server list is only relabelled: an account whose name equals its number gets the
     * account-number prefix. For example, name "123" with num "123" becomes the prefix, a space,
     * then "123". Only an empty list gets the fixed fallback accounts.
     */
    private void handleSpecialCases(OrderReply.Settings settings, List<OrderReply.Account> accounts)
    {
        if (!accounts.isEmpty())
        {
            for (OrderReply.Account a : accounts)
            {
                if (a.name.equals(a.num)) a.name = getString(R.string.account_number_prefix) + " " + a.name;
            }
        }
        else
        {
            // Fixed accounts for specific layouts
            handleSpecialCase(settings, accounts, "novo_nordisk", "Example Pharma A/S", "EP", 540000, 1, 5999);

            handleSpecialCase(settings, accounts, "nne_pharmaplan", "Sample Engineering", "SE", 520000, 2000, 2999);

            handleSpecialCase(settings, accounts, "nne_pharmaplan_projektnr", "Sample Engineering – Projektnr", "SEp", 545000, 0, 0);

            handleSpecialCase(settings, accounts, "nnit", "Demo IT A/S", "DIT", 547000, 1, 1999);

            handleSpecialCase(settings, accounts, "novo", "Example Holding A/S", "EH", 525000, 1, 1999);

            handleSpecialCase(settings, accounts, "novozymes", "SAMPLE ENZYMES", "SEZ", 530000, 1, 4999);
        }
    }
}
