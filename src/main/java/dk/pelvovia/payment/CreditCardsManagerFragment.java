/*
 * Shows the user's payment cards in a list, lets one be chosen as the selected card, and lets a
 * card be marked and removed on the server. On every resume the cards are fetched with a user
 * profile request addressed by the configured phone number. They are cached in the database as a
 * JSON object keyed by subscription alias and rebuilt into mCreditCardsArrayList, which the inner
 * adapter shares as its backing list. An edit flag switches the action button between opening the
 * ePay card fragment and removing the marked card, and switches a row tap between selecting and
 * marking. The chosen alias is stored in session or persistent preferences depending on how the
 * fragment was created.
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
import android.widget.ImageView;
import android.widget.ListView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.CreditCard;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.ExceptionHandler;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.FontableButton;
import dk.pelvovia.view.FontableTextView;
import dk.pelvovia.view.IconableTextView;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.preference.MyPreferences;
import dk.zalbenex.taxi.preference.MySessionPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardsManagerFragment extends CommonFragment {
    // Outlets
    private Button mBackButton;
    private Button mEditButton;
    private FontableButton mCreditCardsActionButton;
    private ListView mCreditCardsListView;

    private View mEmptyDataSetView;

    // Properties
    private ArrayList<CreditCard> mCreditCardsArrayList;
    /**
     * Row of the currently selected card, or -1 when none; it is recomputed from the stored alias
     * after each load or removal because row positions shift.
     */
    private int mCurrentSelectedCardIndex = -1;
    /**
     * Row marked for removal in edit mode, or -1 when none. toggleActionButton resets it on every
     * mode switch, so a mark from one edit session is not carried into the next.
     */
    private int mCurrentSelectedCardToRemoveIndex = -1;
    private boolean mIsEditing = false;
    /**
     * Chooses MySessionPreferences over MyPreferences for reading and writing the selected card
     * alias; it is set only through newInstance.
     */
    private boolean mOnlySession;

    public static CreditCardsManagerFragment newInstance(boolean onlySession) {
        CreditCardsManagerFragment fragment = new CreditCardsManagerFragment();
        fragment.mOnlySession = onlySession;
        return fragment;
    }

    public static CreditCardsManagerFragment newInstance() {
        return newInstance(false);
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // Register Receiver
        getActivity().registerReceiver(mHandleMessageReceiver,
                new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));

        View rootView = inflater.inflate(R.layout.credit_cards_manager, container, false);

        // Outlets association

        mCreditCardsListView = (ListView) rootView.findViewById(R.id.credit_cards_list);
        mBackButton = (Button) rootView.findViewById(R.id.credit_cards_done_button);
        mEditButton = (Button) rootView.findViewById(R.id.credit_cards_edit_button);
        mCreditCardsActionButton = (FontableButton) rootView.findViewById(R.id.credit_cards_action_button);
        mEmptyDataSetView = rootView.findViewById(R.id.credit_card_empty_data_set);

        // Actions
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button flips between selecting and marking cards; toggleActionButton
                // then clears any mark and restyles both buttons.
                mIsEditing = !mIsEditing;
                toggleActionButton();
            }
        });

        mCreditCardsActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the action button removes the marked card if one was tapped and
                // always leaves edit mode. Otherwise it opens the ePay fragment, and the list is
                // reloaded by onResume when this fragment resumes.
                if (mIsEditing) {
                    if(mCurrentSelectedCardToRemoveIndex != -1) {
                        removeCard(mCurrentSelectedCardToRemoveIndex);
                    }
                    mIsEditing = false;
                    toggleActionButton();
                }else {
                    startFragment(EPayPaymentFragment.newInstance(Compatibility.getDeviceId(getContext())));
                    refreshList();
                }
            }
        });

        // Initialise arrayList of credit cards
        mCreditCardsArrayList = new ArrayList<>();
        // The adapter is given the same list instance, so whatever mCreditCardsArrayList holds is
        // what the rows show once notifyDataSetChanged runs.
        CreditCardsAdapter adapter = new CreditCardsAdapter(getContext(), mCreditCardsArrayList);
        mCreditCardsListView.setAdapter(adapter);
        mCreditCardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap only marks the row for removal. Otherwise it records the row
                // as selected and stores that card's alias in the store picked by mOnlySession;
                // refreshList then moves the check mark.
                if (mIsEditing) {
                    mCurrentSelectedCardToRemoveIndex = position;
                }else {
                    mCurrentSelectedCardIndex = position;
                    CreditCard creditCard = mCreditCardsArrayList.get(mCurrentSelectedCardIndex);
                    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e2");
                    if (mOnlySession)
                        MySessionPreferences.INSTANCE.setSelectedCreditcard(creditCard.getSubscriptionAlias());
                    else
                        MyPreferences.INSTANCE.setSelectedCreditcard(creditCard.getSubscriptionAlias());
                }
                refreshList();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads every time the fragment resumes, so the list follows the server's current set of
        // cards.
        retrieveData();
    }

    /**
     * Pairs with the registration in onCreateView; removing the receiver here keeps it from being
     * registered twice when the view is created again.
     */
    @Override
    public void onDestroyView() {
        // Unregister Broadcast Receiver
        getActivity().unregisterReceiver(mHandleMessageReceiver);
        super.onDestroyView();
    }

    // Private API

    private void retrieveData() {
        // The list is redrawn at once with what it already holds, and again when the asynchronous
        // reply arrives.
        retrieveCreditCardsFromService();
        refreshList();
    }

    /**
     * Redraws every row, which also moves the check marks, then switches between the list and the
     * empty view.
     */
    private void refreshList() {
        ((CreditCardsAdapter)mCreditCardsListView.getAdapter()).refreshList();
        checkEmptyDataSet();
    }

    /**
     * The card's subscription alias is captured now; the request names the card by it, and the row
     * with that alias is removed when the reply arrives.
     */
    private void removeCard(final int selectedCardIndex) {
        // The progress overlay shown here is hidden on each exit path, including the early return
        // when no phone number is configured.
        showProgressDialogWithOverlay();

        final String subscriptionAlias = mCreditCardsArrayList.get(selectedCardIndex).getSubscriptionAlias();

        ArrayList<String> subscriptionAliasArrayList = new ArrayList<>();
        subscriptionAliasArrayList.add(subscriptionAlias);

        // Request
        OrderRequest request = new OrderRequest(getApplicationContext());

        // Get user identification
        mDbHelper.open();
        String userIdentification = mDbHelper.getConfigPhone();
        mDbHelper.close();

        // Without a phone number there is no user to address, so nothing is sent and the card
        // stays in the list.
        if (userIdentification == null || userIdentification.equals("")) {
            hideProgressDialog();
            return;
        }

        // Set user identification
        request.setUserIdentification(userIdentification);
        request.setPaymentTypesSubscriptionAliases(subscriptionAliasArrayList);
        request.generateRemoveSubscriptionAliasesRequest();

        request.send(new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception ex) {
                hideProgressDialog();

                // A null reply leaves the list unchanged apart from the redraw; the exception
                // argument is not read.
                if (reply != null) {
                    // Rows are scanned from the end so removing one does not shift the indices
                    // still to be checked, and every row carrying the alias is removed.
                    for (int i = mCreditCardsArrayList.size() - 1; i >= 0; i--)
                        if (mCreditCardsArrayList.get(i).getSubscriptionAlias().equals(subscriptionAlias))
                            ((CreditCardsAdapter)mCreditCardsListView.getAdapter()).remove(i);
                    // Positions move after a removal: with cards A, B, C and C selected at index
                    // 2, removing B leaves A, C and the index becomes 1.
                    mCurrentSelectedCardIndex = getSelectedCreditCardIndex();

                    // Selected Credit Card
                    if (subscriptionAlias.equals(MySessionPreferences.INSTANCE.getSelectedCreditcard()))
                        MySessionPreferences.INSTANCE.removeSelectedCreditcard();
                    // Like the session store just above, the persistent store also loses the alias
                    // if it points at the removed card, whichever store this fragment writes to.
                    if (subscriptionAlias.equals(MyPreferences.INSTANCE.getSelectedCreditcard()))
                        MyPreferences.INSTANCE.removeSelectedCreditcard();

                    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e2");

                    // The cached subscriptions are keyed by alias, so dropping that key keeps the
                    // database cache in step with the list.
                    mDbHelper.open();
                    JSONObject subscriptions = mDbHelper.getConfigPaymentSubscriptions();
                    subscriptions.remove(subscriptionAlias);
                    mDbHelper.setConfigPaymentSubscriptions(subscriptions);
                    mDbHelper.close();

                    checkEmptyDataSet();
                }
                refreshList();
            }
        });
    }

    /**
     * Fetches the user profile, replaces the cached subscriptions in the database with its cards,
     * and rebuilds the list from that cache.
     */
    private void retrieveCreditCardsFromService() {
        showProgressDialogWithOverlay();

        // Request
        OrderRequest request = new OrderRequest(getApplicationContext());

        // Get phone number
        openDB();
        String userIdentification = mDbHelper.getConfigPhone();
        closeDB();

        if (userIdentification == null || userIdentification.equals("")) {
            hideProgressDialog();
            return;
        }

        // Set user identification
        request.setUserIdentification(userIdentification);
        request.generateUserProfileRequest();

        request.send(new OrderRequest.Callback() {
            @Override
            public void onReply(final OrderReply reply, Exception ex) {
                hideProgressDialog();

                if (reply != null) {
                    ArrayList<CreditCard> subscriptions = reply.getPaymentTypeList();
                    JSONObject creditCardsJSONObject = new JSONObject();

                    mDbHelper.open();

                    // Cards are stored under their subscription alias, so two cards with the same
                    // alias leave only the later one.
                    for  (CreditCard subscription : subscriptions) {
                        try {
                            creditCardsJSONObject.put(subscription.getSubscriptionAlias(), toJson(subscription.exportToDictionary()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mDbHelper.setConfigPaymentSubscriptions(creditCardsJSONObject);
                    mDbHelper.close();

                    // Removing the list from itself empties it in place; the adapter holds this
                    // same instance, so it must not be swapped for a new list.
                    mCreditCardsArrayList.removeAll(mCreditCardsArrayList);

                    // Populate the arrayList
                    Iterator<?> keys = creditCardsJSONObject.keys();

                    // The list order follows the JSONObject's key order rather than the reply's,
                    // and any entry that fails to build a CreditCard is skipped.
                    while( keys.hasNext() ){
                        String key = (String) keys.next();
                        try {
                            JSONObject creditCardJSONObject = creditCardsJSONObject.getJSONObject(key);
                            CreditCard creditCard = new CreditCard(creditCardJSONObject);
                            mCreditCardsArrayList.add(creditCard);
                        } catch (Exception e) {
                        }
                    }
                    // Runs after the rebuild so the index points into the new list; it is -1 when
                    // the stored alias is not among the cards.
                    mCurrentSelectedCardIndex = getSelectedCreditCardIndex();
                }
                refreshList();
            }
        });
    }

    /**
     * With no cards the selection is reset and the edit button hidden, so edit mode is not offered
     * on an empty list.
     */
    private void checkEmptyDataSet() {
        if (mCreditCardsArrayList.size() == 0) {
            mCurrentSelectedCardIndex = -1;
            mCreditCardsListView.setVisibility(View.GONE);
            mEmptyDataSetView.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.GONE);
        } else {
            mEmptyDataSetView.setVisibility(View.GONE);
            mCreditCardsListView.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every switch clears the removal mark; the action button's colours and text follow the new
     * mode, and the edit button reads cancel or edit.
     */
    private void toggleActionButton() {
        mCurrentSelectedCardToRemoveIndex = -1;
        if (mIsEditing) {
            mCreditCardsActionButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.remove_cards_button_background));
            mCreditCardsActionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.remove_cards_button_title));
            mCreditCardsActionButton.setText(getString(R.string.settings_credit_cards_remove_selected));
            mEditButton.setText(getString(R.string.settings_credit_cards_cancel));
        } else {
            mCreditCardsActionButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.add_card_button_background));
            mCreditCardsActionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.add_card_button_title));
            mCreditCardsActionButton.setText(getString(R.string.settings_credit_cards_new_card));
            mEditButton.setText(getString(R.string.settings_credit_cards_edit));
        }
        refreshList();
    }

    /**
     * getSelectedCreditCardIndex
     * @return index of the selected credit cards
     */
    private int getSelectedCreditCardIndex() {
        String selectedCreditcard;
        if (mOnlySession)
            selectedCreditcard = MySessionPreferences.INSTANCE.getSelectedCreditcard();
        else
            selectedCreditcard = MyPreferences.INSTANCE.getSelectedCreditcard();
        // No stored alias yields -1. Otherwise the first row with a matching alias wins, and -1 is
        // returned when none matches.
        if (selectedCreditcard == null) {
            return -1;
        }

        for (int i = 0 ; i < mCreditCardsArrayList.size() ; i++ ) {
            if (mCreditCardsArrayList.get(i).getSubscriptionAlias().equals(selectedCreditcard)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies each map entry into a new JSONObject; if a put throws, it is logged and the entries
     * copied so far are kept.
     */
    private JSONObject toJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            Set<?> keys = map.keySet();
            for (Object key : keys) {
                json.put((String)key, map.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same as mDbHelper.open plus a debug log line; pairs with closeDB.
     */
    private void openDB() {
        Log.d("DEBUG", "-- debug -- :: openDB() --> CreditCardsManagerFragment");
        mDbHelper.open();
    }

    private void closeDB() {
        Log.d("DEBUG", "-- debug -- :: closeDB() --> CreditCardsManagerFragment");
        mDbHelper.close();
    }

    // Broadcast Receiver to handle the common messages
    private final CommonUtilities.CommonReceiver mHandleMessageReceiver = new CommonUtilities.CommonReceiver() {

        @Override
        public void onReceive(char action, String extra) {

            Log.d("DEBUG", "-- debug -- CommonReceiver() -> :: onReceive() --> MainMenuFragment");
            // Only the single action and extra pair matched here reloads the cards; any other
            // message is ignored.
            switch (action) {

                case '\u00bf':
                    switch (extra) {

                        case "\u00a4":
                            retrieveData();
                            break;
                    }
                    break;
            }
        }
    };

    /*
        PRIVATE CLASS
     */

    private class CreditCardsAdapter extends ArrayAdapter<CreditCard> {

        private final Context mContext;
        /**
         * Same list instance as mCreditCardsArrayList, so remove below changes the fragment's data
         * directly.
         */
        private ArrayList<CreditCard> mValues;

        public CreditCardsAdapter(Context context, ArrayList<CreditCard> values) {
            super(context, -1, values);
            this.mContext = context;
            this.mValues = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.credit_card_row, parent, false);

            FontableTextView titleTextView = (FontableTextView) rowView.findViewById(R.id.credit_card_title);
            IconableTextView selectionTextView = (IconableTextView) rowView.findViewById(R.id.credit_card_selection);

            ImageView creditCardImageView = (ImageView) rowView.findViewById(R.id.payment_method_credit_card_logo);

            // In edit mode the check icon marks the row pending removal in the cancel colour.
            // Otherwise it marks the selected card in the accent colour, and every other row shows
            // the uncheck icon.
            if (mIsEditing) {
                if (position == mCurrentSelectedCardToRemoveIndex) {
                    selectionTextView.setIcon(R.string.icons, R.string.check, 26);
                    selectionTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.icon_cancel));
                } else {
                    selectionTextView.setIcon(R.string.icons, R.string.uncheck, 26);
                    selectionTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.icon_regular));
                }
            } else {
                if (position == mCurrentSelectedCardIndex) {
                    selectionTextView.setIcon(R.string.icons, R.string.check, 26);
                    selectionTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_accent));
                } else {
                    selectionTextView.setIcon(R.string.icons, R.string.uncheck, 26);
                    selectionTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.icon_regular));
                }
            }

            CreditCard creditCard = mValues.get(position);
            titleTextView.setText(creditCard.mHashOutCardNumber);

            int creditCardDrawableId = creditCard.getCreditCardDrawableId();
            // A drawable id of -1 means the card has no logo, and the image view keeps whatever
            // the row layout gives it.
            if (creditCardDrawableId != -1) {
                creditCardImageView.setImageDrawable(ContextCompat.getDrawable(mContext, creditCardDrawableId));
            }

            return rowView;
        }

        // Custom methods

        public void refreshList() {
            this.notifyDataSetChanged();
        }

        /**
         * Removes by position from the shared list and redraws; removeCard calls it from the
         * highest index down so earlier positions stay valid.
         */
        public void remove(int index) {
            mValues.remove(index);
            this.notifyDataSetChanged();
        }
    }
}
