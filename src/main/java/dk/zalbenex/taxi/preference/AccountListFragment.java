/*
 * Lists the accounts stored in the database as checkable rows and records which one is selected.
 * The selection goes either to the session preferences only or to the persistent database config,
 * depending on the flag given at creation. The list is rebuilt from the database each time the
 * fragment resumes or becomes visible again. The current selection is re-read after each rebuild,
 * and rows compare against it to show their check mark.
 */
package dk.zalbenex.taxi.preference;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.CheckedMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

public class AccountListFragment extends CommonFragment
{
    private ListView _accountList;
    private AccountInfo _account;
    /**
     * When true, the selection is written to and read from the session preferences instead of the
     * database.
     */
    private boolean mOnlySession;

    public static AccountListFragment newInstance(boolean onlySession)
    {
        AccountListFragment fragment = new AccountListFragment();
        fragment.mOnlySession = onlySession;
        return fragment;
    }

    public static AccountListFragment newInstance()
    {
        return newInstance(false);
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle state)
    {
        // The current selection and the session-only flag are saved and restored.
        _account = state.val(_account)
        ;
        mOnlySession = state.val(mOnlySession);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.accountlist, container, false);
        openDB();
        // Starts from the selection in the store this instance writes to.
        if (mOnlySession) _account = MySessionPreferences.INSTANCE.getSelectedAccount();
        else _account = mDbHelper.getConfigAccountInfo();
        closeDB();
        _accountList = (ListView)view.findViewById(R.id.account_list);

        Button done = (Button)view.findViewById(R.id.accountlist_done_button);

        done.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateAccountList();
    }


    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden) updateAccountList();
    }

    public AccountInfo getAccount()
    {
        return _account;
    }

    /**
     * One list row bound to an account. Rows are reused by the adapter, so setAccount rebinds both
     * the title and the check state each time.
     */
    private class AccountListItem extends CheckedMenuItem implements CheckedMenuItem.OnCheckedChangeListener
    {
        private AccountInfo _itemAccount;

        public AccountListItem()
        {
            super(getActivity(), true);
            setOnCheckedChangeListener(this);
        }

        void setAccount(AccountInfo account)
        {
            this._itemAccount = account;
            this.setTitleText(_itemAccount.accountId + " (" + _itemAccount.getLabel(mDbHelper) + ")");
            // Sets the check mark without notifying, so binding a row never counts as a user
            // selection.
            this.setCheckedNoNotify(this._itemAccount.equals(_account));
        }

        /**
         * Checking a row selects its account with its stored name. Unchecking selects no account
         * and leaves the name null. The session store receives that null as is, while the database
         * gets "" in its place.
         */
        @Override
        public void onChecked(CheckedMenuItem item, boolean checked)
        {
            //Get the tracker
            FirebaseAnalytics tracker = ((MyApp)getActivity().getApplication()).getTracker();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Payment Methods");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Select account");
            tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            openDB();
            String accname = null;
            if (checked)
            {
                _account = _itemAccount;
                accname = mDbHelper.getAccountName(_account.accountId);
            }
            else _account = AccountInfo.noAccount();
            // Re-renders this row against the new _account so its check mark matches the
            // selection.
            setAccount(_itemAccount);
            if (mOnlySession)
            {
                MySessionPreferences.INSTANCE.setSelectedAccount(_account);
                MySessionPreferences.INSTANCE.setSelectedAccountName(accname);
            }
            else
            {
                mDbHelper.setConfigAccountInfo(_account);
                mDbHelper.setConfigAccountName(accname==null ? "" : accname);
            }
            closeDB();
            CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00eb");
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility)
        {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility == View.VISIBLE)
            {
                mDbHelper.open();
                List<OrderReply.Account> accounts = mDbHelper.getAccountList();
                mDbHelper.close();
                // Rebinds the row when it becomes visible, but only if the database still holds at
                // least one account.
                if (accounts.size() > 0) setAccount(_itemAccount);
            }
        }
    }

    /**
     * Builds one AccountInfo per stored account number, in database order. Rows are made or reused
     * lazily in getView. The selection is re-read after the adapter is set; getView runs during
     * the next layout, so the rows compare against this fresh value.
     */
    private void updateAccountList()
    {
        mDbHelper.open();
        List<OrderReply.Account> dbList = mDbHelper.getAccountList();
        mDbHelper.close();

        ArrayList<AccountInfo> accounts = new ArrayList<>();

        for (OrderReply.Account account : dbList)
        {
            accounts.add(AccountInfo.accountId(account.num));
        }

        _accountList.setAdapter(new ArrayAdapter<AccountInfo>(getActivity(), 0, accounts) {
            @Override
            public View getView(int position, View v, ViewGroup parent)
            {
                AccountListItem item;
                if (v!=null) {
                    item = (AccountListItem)v;
                }
                else {
                    item = new AccountListItem();
                }
                // Tells the row whether it is first or last; one row with a count of 1 gets both
                // true.
                item.setListPosition(position==0, position==getCount()-1);
                item.setAccount(getItem(position));
                return item;
            }
        });

        openDB();
        if (mOnlySession) _account = MySessionPreferences.INSTANCE.getSelectedAccount();
        else _account = mDbHelper.getConfigAccountInfo();
        closeDB();
    }

    private void openDB() {
        Log.d("DEBUG", "-- debug -- :: openDB() --> SettingsFragment");
        mDbHelper.open();
    }

    private void closeDB() {
        Log.d("DEBUG", "-- debug -- :: closeDB() --> SettingsFragment");
        mDbHelper.close();
    }
}
