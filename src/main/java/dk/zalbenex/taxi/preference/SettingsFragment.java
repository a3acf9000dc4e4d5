/*
 * Runs the settings screen, where each row shows a stored default such as customer details, order
 * options, comment, reference, project, home and preferred companies or payment method, and opens
 * an editor when tapped. onResume loads values from the database helper and MyPreferences into
 * fields, and the updateCurrent methods copy those fields onto the rows. Editors started with
 * startFragmentForResult come back through onFragmentResult, which picks a handler by request
 * code; the handler stores the new value, redraws its row and usually broadcasts a display message
 * through CommonUtilities. A receiver registered in onCreateView and unregistered in onDestroyView
 * redraws the payment and name rows when matching messages arrive. Batches of database reads or
 * writes sit between openDB and closeDB.
 */
package dk.zalbenex.taxi.preference;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Companies;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.SettingsMenuItem;
import dk.pelvovia.view.SettingsPropertiesMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.OptionsFragment;
import dk.zalbenex.taxi.mainmenu.ProjectFragment;
import dk.zalbenex.taxi.mainmenu.ReferenceFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Fields hold copies of stored settings, so rows can be redrawn and editors seeded without another
 * database read; they are refreshed in onResume and after each editor result.
 */
public class SettingsFragment extends CommonFragment {
    /**
     * Request codes are sent with startFragmentForResult and matched in onFragmentResult, so each
     * must be unique; codes 4 and 5 both return a PreferredCompanyFragment, and only the code
     * tells a home-company result from a preferred-companies result.
     */
    private static final int OPTIONS_REQUEST_CODE = 1;
    private static final int COMMENTS_REQUEST_CODE = 2;
    private static final int DETAILS_REQUEST_CODE = 3;
    private static final int HOME_COMPANY_REQUEST_CODE = 4;
    private static final int PREFERRED_COMPANIES_REQUEST_CODE = 5;
    private static final int REFERENCE_REQUEST_CODE = 6;
    private static final int PROJECT_REQUEST_CODE = 7;


    /**
     * Each separator is kept next to its row so both can be hidden together, leaving no stray
     * divider.
     */
    private View _nameSeparator;
    private View _favoriteSeparator;
    private View _recentSeparator;
    private View _optionsSeparator;
    private View _commentSeparator;
    private View _projectSeparator;
    private View _referenceSeparator;
    private View _smsArrivalSeparator;
    private View _smsConfirmationSeparator;
    private View _homeCompanySeparator;
    private View _preferredCompaniesSeparator;
    private View _paymentSeparator;
    /**
     * Rows bound in getGUIElements; the click listeners and updateCurrent methods expect these to
     * be set before they run.
     */
    private SettingsMenuItem _nameMenuItem;
    private BaseMenuItem _recentMenuItem;
    private BaseMenuItem _favoriteMenuItem;
    private SettingsPropertiesMenuItem _optionsMenuItem;
    private SettingsMenuItem _commentMenuItem;
    private SettingsMenuItem _referenceMenuItem;
    private SettingsMenuItem _projectMenuItem;
    private CheckedMenuItem _smsArrivalMenuItem;
    private CheckedMenuItem _smsConfirmationMenuItem;
    private SettingsMenuItem _homeCompanyMenuItem;
    private SettingsMenuItem _preferredCompaniesMenuItem;
    private SettingsMenuItem _paymentMenuItem;


    /**
     * _eurobonus is set only in handleDetailsResult and is never loaded in onResume, so it stays
     * null until the details editor returns within this fragment instance; until then null is
     * passed to the editor and to the name-row formatters.
     */
    private String _name;
    private String _phone;
    private String _eurobonus;
    private String _accountName;

    private String _comment;
    private String _reference;
    /**
     * _project is likewise set only by handleProjectResult, so after a fresh start it is null and
     * updateCurrentProject leaves the project row text unchanged.
     */
    private String _project;
    private boolean _smsAtArrival;
    private boolean _smsAtConfirmation;
    private AccountInfo _account;

    /**
     * Starts as an empty list and is replaced from the database in onResume and by the options
     * editor result; handleOptionsButtonClick copies it, so it must not be null.
     */
    private ArrayList<String> _carproperties = new ArrayList<String>();
    private long _numPeople;

    // Receives the display messages broadcast within the app
    private final CommonUtilities.CommonReceiver mHandleMessageReceiver = new CommonUtilities.CommonReceiver() {
        @Override
        public void onReceive(char fragment, String action) {
            Log.d("DEBUG", "-- debug -- CommonReceiver() -> :: onReceive() --> MainMenuFragment");
            // Only messages carrying this fragment code are handled, and only two action codes;
            // for the first, the payment row and customer row are redrawn, and for the second, the
            // payment row is redrawn and the account is read again from the database. Other
            // actions are ignored.
            if (fragment == '\u00bf') {
                switch (action) {
                    case "\u00e2":
                        refreshPaymentMethodRow();
                        updateCurrentName();
                        break;
                    case "\u00eb":
                        refreshPaymentMethodRow();
                        refreshAccount();
                        break;
                }
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("DEBUG", "-- debug -- :: onCreate() --> SettingsFragment");
        // Register to get display messages
        getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.settings, container, false);
        // Binding also fills the home company, preferred companies and payment rows straight away,
        // since onResume does not redraw those three.
        getGUIElements(v);

        return v;
    }


    @Override
    public void onResume() {
        Log.d("DEBUG", "-- debug -- :: onResume() --> SettingsFragment");
        super.onResume();
        // Every stored value is read again on each resume, so changes made on other screens appear
        // when the user returns here.
        openDB();
        // Fetch data from database
        _name = mDbHelper.getConfigName();
        _phone = mDbHelper.getConfigPhone();
        // -- Payment
        _account = mDbHelper.getConfigAccountInfo();
        _accountName = mDbHelper.getAccountName(_account.accountId);
        _phone.isEmpty();
        // Runs while the database is still open, and it hands mDbHelper to the
        // MissingDetailsFragment format helpers.
        updateCurrentName();
        _carproperties = mDbHelper.fetchConfigCarproperty();
        _numPeople = mDbHelper.getConfigNumPeople();
        _comment = mDbHelper.getConfigComments();
        _reference = mDbHelper.getConfigReference();
        updateCurrentReference();
        // _project is not reloaded here, so this only reapplies a value set earlier by a project
        // result.
        updateCurrentProject();
        closeDB();


        // Options and comment rows are redrawn from the values just loaded above.
        updateCurrentOptions();
        updateCurrentComment();

        // The SMS flags come from MyPreferences rather than the database; their rows are hidden in
        // getGUIElements but their checked state is still kept in step.
        _smsAtArrival = MyPreferences.INSTANCE.getSMSAtArrival();
        _smsAtConfirmation = MyPreferences.INSTANCE.getSMSAtConfirmation();
        updateCurrentSMS();
    }

    @Override
    public void onPause() {
        Log.d("DEBUG", "-- debug -- :: onPause() --> SettingsFragment");
        super.onPause();

    }

    /**
     * Nothing is saved or restored here, because onResume reloads all displayed values from
     * storage.
     */
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle) {
    }

    @Override
    public void onFragmentResult(int requestCode, CommonFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: onFragmentResult(" + requestCode + ", " + fragment.getClass().getSimpleName() + ") --> SettingsFragmentFragment");
        // Each cast relies on the click handler having paired this request code with the matching
        // editor type; an unknown code falls through and is ignored.
        switch (requestCode) {
            case OPTIONS_REQUEST_CODE:
                handleOptionsResult((OptionsFragment) fragment);
                break;
            case COMMENTS_REQUEST_CODE:
                handleCommentsResult((CommentFragment) fragment);
                break;
            case DETAILS_REQUEST_CODE:
                handleDetailsResult((MissingDetailsFragment) fragment);
                break;
            case REFERENCE_REQUEST_CODE:
                handleReferenceResult((ReferenceFragment) fragment);
                break;
            case PROJECT_REQUEST_CODE:
                handleProjectResult((ProjectFragment) fragment);
                break;
            case PREFERRED_COMPANIES_REQUEST_CODE:
                handlePreferredCompaniesResult((PreferredCompanyFragment) fragment);
                break;
            case HOME_COMPANY_REQUEST_CODE:
                handleHomeCompanyResult((PreferredCompanyFragment) fragment);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEBUG", "-- debug -- :: onActivityResult() --> SettingsFragment");
    }

    @Override
    public void onDestroyView() {
        // Unregister receiver listeners
        getActivity().unregisterReceiver(mHandleMessageReceiver);
        super.onDestroyView();
    }

    private void refreshPaymentMethodRow() {
        // A stored index of -1 means no method is selected, and the row keeps whatever text it
        // already has; otherwise the index is mapped to an enum value whose label is shown.
        int selectedIndex = MyPreferences.INSTANCE.getSelectedPaymentMethod();
        if (selectedIndex != -1) {
            PaymentSettingsFragment.PaymentMethodCellType paymentMethod = PaymentSettingsFragment.PaymentMethodCellType.valueOfInt(selectedIndex);
            _paymentMenuItem.setText(paymentMethod.getLabel());
        }
    }

    private void refreshAccount() {
        // Reloads the account and its name into the fields only and redraws no row; the receiver
        // pairs it with refreshPaymentMethodRow.
        openDB();
        _account = mDbHelper.getConfigAccountInfo();
        _accountName = mDbHelper.getAccountName(_account.accountId);
        closeDB();
    }

    private void handleOptionsResult(OptionsFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handleOptionsResult() --> SettingsFragmentFragment");
        // The editor's chosen attributes and passenger count replace the cached values, are
        // written to the database, redrawn, then announced so other screens can react.
        _carproperties = fragment.getAttributes();
        _numPeople = fragment.getNumPeople();
        // Save details

        openDB();
        mDbHelper.createConfigCarproperty(_carproperties);
        mDbHelper.setConfigNumPeople(_numPeople);
        closeDB();

        updateCurrentOptions();

        CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e6");
    }

    private void handleCommentsResult(CommentFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handleCommentsResult() --> SettingsFragment");
        // Comment result follows the same pattern: cache, persist, redraw the row, then broadcast
        // with the comment action code.
        _comment = fragment.getComment();
        openDB();
        mDbHelper.setConfigComments(_comment);
        closeDB();
        updateCurrentComment();
        CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00f8");
    }

    private void handleReferenceResult(ReferenceFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handleReferenceResult() --> SettingsFragment");
        // Reference result is handled the same way with its own action code.
        _reference = fragment.getReference();
        openDB();
        mDbHelper.setConfigReference(_reference);
        closeDB();
        updateCurrentReference();
        CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00ed");
    }

    private void handleProjectResult(ProjectFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handleProjectResult() --> SettingsFragment");
        // Project result is handled the same way, although its row is hidden in getGUIElements.
        _project = fragment.getProject();
        openDB();
        mDbHelper.setConfigProject(_project);
        closeDB();
        updateCurrentProject();
        CommonUtilities.displayMessage(getActivity(), '\u00bf', "'\u00ef");
    }

    private void handleDetailsResult(MissingDetailsFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handleDetailsResult() --> SettingsFragment");
        // The customer fields are updated from the editor first, so the customer row reflects the
        // new values even when they are not persisted below.
        _name = fragment.getName();
        _phone = fragment.getPhone();
        _eurobonus = fragment.getEurobonus();

        _account = fragment.getAccount();

        openDB();
        // Save details
        _accountName = mDbHelper.getAccountName(_account.accountId);
        // Phone and name are written only when the matching flag in the private "gdpr_settings"
        // preferences is true; both default to false, so without consent the new values show until
        // the next onResume reloads the stored ones.
        SharedPreferences settings = getActivity().getSharedPreferences("gdpr_settings", Context.MODE_PRIVATE);


        if (settings.getBoolean("phone_status", false)) {
            mDbHelper.setConfigPhone(_phone);
        }

        if (settings.getBoolean("name_status", false)) {
            mDbHelper.setConfigName(_name);
        }
        // The account is saved without any consent check.
        mDbHelper.setConfigAccountInfo(_account);


        // A missing account name is stored as an empty string rather than null.
        mDbHelper.setConfigAccountName(_accountName == null ? "" : _accountName);

        // To delete existing attributes that are unknown (e.g. account has changed)
        mDbHelper.createConfigCarproperty(AccountFragment.filterAttributes(mDbHelper.getCarpropertyList(), mDbHelper.fetchConfigCarproperty()));
        closeDB();
        // Two messages go out: first the details action, then the same action handleOptionsResult
        // sends, because the car-property filtering above may have changed the stored options.
        CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fd");
        updateCurrentName();
        updateCurrentReference();
        CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e6");
        updateCurrentOptions();
    }

    private void handleNameButtonClick(View view) {
        // Most click handlers log a SELECT_CONTENT analytics event with category "Settings", name
        // "Main option" and a variant naming the row, then open an editor; the payment and SMS
        // handlers skip the event.
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit customer info");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handleNameButtonClick() --> SettingsFragment");
        // The editor is seeded with the cached customer values, and its result returns under
        // DETAILS_REQUEST_CODE to handleDetailsResult.
        startFragmentForResult(MissingDetailsFragment.newInstance(_phone, _name, _eurobonus, _account, 0L, null, null, true), DETAILS_REQUEST_CODE);
    }

    private void handleFavoriteButtonClick(View view) {
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Select favorite address");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handleFavoriteButtonClick() --> SettingsFragment");
        // Favorites and recents are opened with startFragment, so no result comes back and no row
        // changes.
        startFragment(FavoriteListFragment.newInstance(false));
    }

    private void handleRecentButtonClick(View view) {
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Select recent address");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handleRecentButtonClick() --> SettingsFragment");
        startFragment(RecentListFragment.newInstance(false));
    }

    private void handleOptionsButtonClick(View view) {
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit default order options");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handleOptionsButtonClick() --> SettingsFragment");
        // The database is opened directly just to read the attribute list the editor offers; a
        // copy of _carproperties is passed so edits reach the field only through
        // handleOptionsResult.
        mDbHelper.open();
        ArrayList<OrderReply.Attribute> attributeList = mDbHelper.getCarpropertyList();
        mDbHelper.close();
        startFragmentForResult(OptionsFragment.newInstance(new ArrayList<String>(_carproperties), _numPeople, attributeList), OPTIONS_REQUEST_CODE);
    }

    private void handleHomeCompanyButtonClick(View view) {
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit default address");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handleHomeCompanyButtonClick() --> SettingsFragment");
        // The editor starts with the stored home company code selected.
        startFragmentForResult(PreferredCompanyFragment.newInstance(MyPreferences.INSTANCE.getHomeCompany()), HOME_COMPANY_REQUEST_CODE);
    }

    private void handleHomeCompanyResult(PreferredCompanyFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handleHomeCompanyResult() --> SettingsFragment");
        // Both the code and its display name, looked up with nameFromCode, go into MyPreferences
        // before the row is redrawn and the change is broadcast.
        String homeCompany = fragment.getCompanyCode();

        MyPreferences.INSTANCE.setHomeCompany(homeCompany, PreferredCompanyFragment.nameFromCode(mDbHelper, homeCompany));
        updateCurrentHomeCompany();
        CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01ff");
    }

    private void updateCurrentHomeCompany() {
        _homeCompanyMenuItem.setText(PreferredCompanyFragment.nameFromCode(mDbHelper, MyPreferences.INSTANCE.getHomeCompany()));
    }

    private void handlePreferredCompaniesButtonClick(View view) {
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Select preferred companies");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handlePreferredCompaniesButtonClick() --> SettingsFragment");
        startFragmentForResult(PreferredCompanyFragment.newInstance(MyPreferences.INSTANCE.getPreferredCompanies()), PREFERRED_COMPANIES_REQUEST_CODE);
    }

    private void handlePreferredCompaniesResult(PreferredCompanyFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handlePreferredCompaniesResult() --> SettingsFragment");
        // Preferred companies are saved and the row is redrawn, but no broadcast is sent, unlike
        // the home company result.
        Set<String> preferredCompanies = fragment.getCompanyCodes();

        MyPreferences.INSTANCE.setPreferredCompanies(preferredCompanies);
        updateCurrentPreferredCompanies();
    }

    private void updateCurrentPreferredCompanies() {
        Collection<String> preferredCompanies = MyPreferences.INSTANCE.getPreferredCompanies();
        String names = PreferredCompanyFragment.namesFromCodes(mDbHelper, preferredCompanies, "\n");
        int count = preferredCompanies.size();
        // With more than one company the row shows only the count; for example three codes show
        // "3" while the tooltip lists the three names one per line. With zero or one the names
        // string itself is shown.
        _preferredCompaniesMenuItem.setText(count > 1 ? String.valueOf(count) : names);
        _preferredCompaniesMenuItem.setTooltip(names);
    }

    private void handlePaymentButtonClick(View view) {
        Log.d("DEBUG", "-- debug -- :: handlePaymentButtonClick() --> SettingsFragment");

        // No result is expected here; the payment row changes only when the receiver handles a
        // matching message, since onResume does not redraw it.
        startFragment(PaymentSettingsFragment.newInstance());

    }


    private void handleCommentButtonClick(View view) {
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit default comment");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handleCommentButtonClick() --> SettingsFragment");
        // Seeds the comment editor with the cached comment; the result returns to
        // handleCommentsResult.
        startFragmentForResult(CommentFragment.newInstance(_comment, false), COMMENTS_REQUEST_CODE);
    }

    private void handleReferenceButtonClick(View view) {
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit default reference");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handleReferenceButtonClick() --> SettingsFragment");
        startFragmentForResult(ReferenceFragment.newInstance(_reference), REFERENCE_REQUEST_CODE);
    }

    private void handleProjectButtonClick(View view) {
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Settings");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit default project");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("DEBUG", "-- debug -- :: handleProjectButtonClick() --> SettingsFragment");
        startFragmentForResult(ProjectFragment.newInstance(_project), PROJECT_REQUEST_CODE);
    }

    private void handleSMSArrivalButtonClick(View view) {
        Log.d("DEBUG", "-- debug -- :: handleSMSArrivalButtonClick() --> SettingsFragment");

        // Writes the row's current checked state straight to MyPreferences, with no request code,
        // database write or broadcast.
        MyPreferences.INSTANCE.setSMSAtArrival(_smsArrivalMenuItem.isChecked());
    }

    private void handleSMSConfirmationButtonClick(View view) {
        Log.d("DEBUG", "-- debug -- :: handleSMSConfirmationButtonClick() --> SettingsFragment");

        // Same as the arrival toggle, for the confirmation flag.
        MyPreferences.INSTANCE.setSMSAtConfirmation(_smsConfirmationMenuItem.isChecked());
    }

    /**
     * Thin wrappers that log and open or close the shared database helper; callers bracket each
     * batch of reads or writes with them.
     */
    private void openDB() {
        Log.d("DEBUG", "-- debug -- :: openDB() --> SettingsFragment");
        mDbHelper.open();
    }

    private void closeDB() {
        Log.d("DEBUG", "-- debug -- :: closeDB() --> SettingsFragment");
        mDbHelper.close();
    }

    /**
     * Binds every separator and row, attaches the click handlers, fills rows that onResume does
     * not redraw, and hides rows that do not apply.
     */
    private void getGUIElements(View v) {
        Log.d("DEBUG", "-- debug -- :: getGUIElements() --> SettingsFragment");
        _nameSeparator = v.findViewById(R.id.settings_name_separator);
        _favoriteSeparator = v.findViewById(R.id.settings_favorite_separator);
        _recentSeparator = v.findViewById(R.id.settings_recent_separator);
        _optionsSeparator = v.findViewById(R.id.settings_options_separator);
        _homeCompanySeparator = v.findViewById(R.id.settings_home_company_separator);
        _preferredCompaniesSeparator = v.findViewById(R.id.settings_preferred_companies_separator);
        _smsArrivalSeparator = v.findViewById(R.id.settings_sms_arrival_separator);
        _smsConfirmationSeparator = v.findViewById(R.id.settings_sms_confirmation_separator);
        _paymentSeparator = v.findViewById(R.id.settings_payment_separator);

        _referenceSeparator = v.findViewById(R.id.settings_reference_separator);
        _projectSeparator = v.findViewById(R.id.settings_project_separator);
        _commentSeparator = v.findViewById(R.id.settings_comment_separator);

        _nameMenuItem = v.findViewById(R.id.settings_name_button);
        _nameMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNameButtonClick(view);
            }
        });

        _favoriteMenuItem = v
                .findViewById(R.id.settings_favorite_button);
        _favoriteMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleFavoriteButtonClick(view);
            }
        });

        _recentMenuItem = v
                .findViewById(R.id.settings_recent_button);
        _recentMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRecentButtonClick(view);
            }
        });


        _optionsMenuItem = v.findViewById(R.id.settings_options_button);
        _optionsMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleOptionsButtonClick(view);
            }
        });
        // With no configured attributes there is nothing to pick, so the options row and its
        // separator are hidden.
        if (Config.ATTRIBUTE_LIST.length <= 0) {
            _optionsMenuItem.setVisibility(View.GONE);
            _optionsSeparator.setVisibility(View.GONE);
        }

        _commentMenuItem = v.findViewById(R.id.settings_comment_button);
        _commentMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleCommentButtonClick(view);
            }
        });

        _referenceMenuItem = v.findViewById(R.id.settings_reference_button);
        _referenceMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleReferenceButtonClick(view);
            }
        });

        _projectMenuItem = v.findViewById(R.id.settings_project_button);
        _projectMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleProjectButtonClick(view);
            }
        });

        _smsArrivalMenuItem = v
                .findViewById(R.id.settings_sms_arrival_button);
        _smsArrivalMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSMSArrivalButtonClick(view);
            }
        });
        // The SMS rows are wired up but always hidden, together with their separators.
        _smsArrivalMenuItem.setVisibility(View.GONE);
        _smsArrivalSeparator.setVisibility(View.GONE);

        _smsConfirmationMenuItem = v
                .findViewById(R.id.settings_sms_confirmation_button);
        _smsConfirmationMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSMSConfirmationButtonClick(view);
            }
        });
        _smsConfirmationMenuItem.setVisibility(View.GONE);
        _smsConfirmationSeparator.setVisibility(View.GONE);

        _homeCompanyMenuItem = v.findViewById(R.id.settings_home_company_button);
        _homeCompanyMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleHomeCompanyButtonClick(view);
            }
        });
        // Filled right after binding because this row is not refreshed in onResume; it passes
        // mDbHelper to nameFromCode.
        updateCurrentHomeCompany();

        // Both company rows are hidden when the company list from getCompanyListRequireId is
        // empty; the list is fetched again for the preferred-companies check below.
        if (Companies.getCompanyListRequireId(mDbHelper).isEmpty()) {
            _homeCompanyMenuItem.setVisibility(View.GONE);
            _homeCompanySeparator.setVisibility(View.GONE);
        }

        _preferredCompaniesMenuItem = v.findViewById(R.id.settings_preferred_companies_button);
        _preferredCompaniesMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePreferredCompaniesButtonClick(view);
            }
        });
        updateCurrentPreferredCompanies();

        if (Companies.getCompanyListRequireId(mDbHelper).isEmpty()) {
            _preferredCompaniesMenuItem.setVisibility(View.GONE);
            _preferredCompaniesSeparator.setVisibility(View.GONE);
        }

        _paymentMenuItem = v.findViewById(R.id.settings_payment_button);
        _paymentMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePaymentButtonClick(view);
            }
        });
        // Sets the payment row once at creation; later changes come through the receiver.
        refreshPaymentMethodRow();

        // Hide project for now
        _projectMenuItem.setVisibility(View.GONE);
        _projectSeparator.setVisibility(View.GONE);

        // Runs last, after every visibility change above, on the container holding all rows.
        BaseMenuItem.setListPositions((ViewGroup) v.findViewById(R.id.settings_menu));
    }

    private void updateCurrentName() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentName() --> SettingsFragment");

        // The label depends on the selected method: Cash and CreditCard map to their string
        // resources, while Account or any other value leaves it null before it goes to the
        // formatters.
        PaymentSettingsFragment.PaymentMethodCellType paymentMethod = PaymentSettingsFragment.PaymentMethodCellType.valueOfInt(MyPreferences.INSTANCE.getSelectedPaymentMethod());
        String paymentLabel = null;
        if (paymentMethod == PaymentSettingsFragment.PaymentMethodCellType.Cash) {
            paymentLabel = getString(R.string.settings_payment_method_cash);
        } else if (paymentMethod == PaymentSettingsFragment.PaymentMethodCellType.Account) {
            // No payment label for account payment
        } else if (paymentMethod == PaymentSettingsFragment.PaymentMethodCellType.CreditCard) {
            paymentLabel = getString(R.string.settings_payment_method_credit_card);
        }
        // Row text and tooltip both come from MissingDetailsFragment helpers, built from the same
        // cached fields and label.
        _nameMenuItem.setText(MissingDetailsFragment.format(mDbHelper, _name, _phone, _eurobonus, _account, paymentLabel));
        _nameMenuItem.setTooltip(MissingDetailsFragment.formatTooltip(getActivity(), mDbHelper, _name, _phone, _eurobonus, _account, paymentLabel));
        Log.d("DEBUG", "User info to \u00bb" + _nameMenuItem.getText() + "\u00ab");
    }

    private void updateCurrentComment() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentComment() --> SettingsFragment");

        // A null comment leaves the row text untouched; an empty string still replaces it.
        if (_comment != null) {
            _commentMenuItem.setText(_comment);
        }
    }

    private void updateCurrentReference() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentReference() --> SettingsFragment");

        // Same null rule as the comment row.
        if (_reference != null) {
            _referenceMenuItem.setText(_reference);
        }
    }

    private void updateCurrentProject() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentProject() --> SettingsFragment");

        if (_project != null) {
            _projectMenuItem.setText(_project);
        }
    }

    private void updateCurrentSMS() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentSMS() --> SettingsFragment");

        // Copies both cached flags onto the checkboxes, whether or not their rows are visible.
        _smsArrivalMenuItem.setChecked(_smsAtArrival);
        _smsConfirmationMenuItem.setChecked(_smsAtConfirmation);
    }

    private void updateCurrentOptions() {
        Log.d("DEBUG", "-- debug -- :: updateCurrentOptions() --> SettingsFragment");
        // The options row gets the helper plus the cached attributes and passenger count, and
        // builds its own display from them.
        _optionsMenuItem.setProperties(mDbHelper, _carproperties, _numPeople);

    }
}
