/*
 * Holds the payment selection for the current app session in memory. On creation it copies the
 * stored payment method and credit card from MyPreferences and the configured account from the
 * database. After that, its setters and removers change only these fields and never the stored
 * preferences. reset() reloads everything from storage, which discards any session-only changes.
 */
package dk.zalbenex.taxi.preference;

import android.content.Context;

import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.database.DbAdapter;

public enum MySessionPreferences {

    INSTANCE;

    private Context mContext;
    protected DbAdapter mDbHelper;
    private String mSelectedCreditcard = null;
    private int mSelectedPaymentMethod = 0;
    private AccountInfo mAccount = null;
    private String mAccountName = null;

    /**
     * mDbHelper has to exist before reset() runs, because reset() reads the account through it.
     */
    private MySessionPreferences() {
        mContext = MyApplication.getApplicationContext();
        mDbHelper = new DbAdapter(mContext);
        reset();
    }

    private String getDefaultSelectedCreditcard() {
        /* Load from shared preferences */
        return MyPreferences.INSTANCE.getSelectedCreditcard();
    }

    private int getDefaultSelectedPaymentMethod() {
        return MyPreferences.INSTANCE.getSelectedPaymentMethod();
    }

    /**
     * Besides returning the configured account, this stores it in mAccount and loads its name into
     * mAccountName, using "" when the database has no name for it.
     */
    private AccountInfo getDefaultSelectedAccount() {
        mDbHelper.open();
        mAccount = mDbHelper.getConfigAccountInfo();
        String name = mDbHelper.getAccountName(mAccount.accountId);
        mAccountName = (name != null) ? name : "";
        mDbHelper.close();
        return mAccount;
    }

    /**
     * A stored Account method is kept only while the configured account has a non-empty id.
     * Otherwise the method falls back to Cash, and that fallback is also written to MyPreferences,
     * so later sessions start with Cash too.
     */
    public void reset() {
        PaymentSettingsFragment.PaymentMethodCellType pmethod = PaymentSettingsFragment.PaymentMethodCellType.valueOfInt(getDefaultSelectedPaymentMethod());
        if (pmethod == PaymentSettingsFragment.PaymentMethodCellType.Account) {
            mDbHelper.open();
            AccountInfo info = mDbHelper.getConfigAccountInfo();
            mDbHelper.close();
            if(info.accountId == null || info.accountId.isEmpty()) {
                pmethod = PaymentSettingsFragment.PaymentMethodCellType.Cash;
                MyPreferences.INSTANCE.setSelectedPaymentMethod(pmethod.getValue());
            }
        }
        mSelectedCreditcard = getDefaultSelectedCreditcard();
        mSelectedPaymentMethod = pmethod.getValue();
        mAccount = getDefaultSelectedAccount();
    }

    public void init() {
        // Calling this forces the enum to be initialized
    }


    public void setSelectedCreditcard(String selectedCreditcard) {
        mSelectedCreditcard = selectedCreditcard;
    }

    public String getSelectedCreditcard() {
        return mSelectedCreditcard;
    }

    public void removeSelectedCreditcard() {
        mSelectedCreditcard = null;
    }

    public void setSelectedPaymentMethod(int selectedPaymentMethod) {
        mSelectedPaymentMethod = selectedPaymentMethod;
    }

    public int getSelectedPaymentMethod() {
        return mSelectedPaymentMethod;
    }

    /**
     * 0 matches the default that MyPreferences returns when no method is stored.
     */
    public void removeSelectedPaymentMethod() {
        mSelectedPaymentMethod = 0;
    }

    public void setSelectedAccount(AccountInfo account) {
        mAccount = account;
    }

    public AccountInfo getSelectedAccount() {
        return mAccount;
    }

    public void removeSelectedAccountInfo() {
        mAccount = null;
    }

    public void setSelectedAccountName(String accountName) {mAccountName = accountName; }

    public String getSelectedAccountName() { return mAccountName; }

    public void removeSelectedAccountName() {
        mAccountName = null;
    }
}
