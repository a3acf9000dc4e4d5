/*
 * Shows an ePay payment window in a WebView that creates a card subscription, and stores the
 * resulting card locally once the payment is accepted. newInstance sets an access token and a
 * fresh subscription alias. onCreateView then calls getData to fill the shared mData map and add
 * an MD5 hash over its values, and hands the map to EpayWebView together with this fragment, which
 * implements PaymentResultListener. The listener callbacks show and hide the progress dialog. On
 * acceptance, the card is written into the database's payment-subscriptions JSON under that alias
 * and the fragment closes. mDidSubscribe keeps an accepted payment from being stored twice.
 */
package dk.pelvovia.payment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.CreditCard;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;

import eu.epay.library.EpayWebView;
import eu.epay.library.PaymentResultListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EPayPaymentFragment extends CommonFragment implements PaymentResultListener {

    // Properties, flags, and variables
    private static final String TAG = "ePay";
    private WebView mWebView;
    /**
     * Reused across getData calls: put overwrites existing keys, so recreating the view yields the
     * same key set instead of growing the map.
     */
    private Map<String, String> mData = new HashMap<>();
    private String mAccessToken;
    /**
     * Key under which an accepted card is stored in the payment-subscriptions JSON, so it must
     * stay the same from newInstance through PaymentAccepted.
     */
    private String mSubscriptionAlias;
    /**
     * Set when the first acceptance is handled; any later PaymentAccepted call then does nothing.
     */
    private boolean mDidSubscribe;

    // Identifiers
    public static final String SUBSCRIPTION_ID = "subscriptionid";
    public static final String CARD_NUMBER = "cardno";

    // Constructor
    public static EPayPaymentFragment newInstance(String accessToken) {
        EPayPaymentFragment result = new EPayPaymentFragment();
        result.setAccessToken(accessToken);
        // Each instance gets its own alias before any view exists, so getData and PaymentAccepted
        // both see the alias set here.
        result.setSubscriptionAlias(generateUUID());
        result.mDidSubscribe = false;
        return result;
    }

    // Save and restore instance state
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle savedInstanceState) {
        // The same call serves both saving and restoring; the flag, token and alias are the fields
        // the payment flow needs after the fragment is recreated.
        mDidSubscribe = savedInstanceState.val(mDidSubscribe);
        mAccessToken = savedInstanceState.val(mAccessToken);
        mSubscriptionAlias = savedInstanceState.val(mSubscriptionAlias);
    }

    // View creation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_payment, container, false);
        mWebView = (WebView) v.findViewById(R.id.payment_webview);

        // Build the payment parameters
        getData();

        // Display the WebView with payment windows pages
        EpayWebView webview = new EpayWebView(this, mWebView, true, "");
        // getData must run before this call, because the window is loaded from mData, including
        // the hash computed over it.
        webview.LoadPaymentWindow(mData);

        mWebView.setPadding(0, 0, 0, 0);
        return v;
    }

    // Payment window parameters
    public Map<String, String> getData() {
        mData.put("merchantnumber", "");
        mData.put("mobile", "2");

        mData.put("currency", getString(R.string.currency));

        mData.put("amount", "0");
        mData.put("orderid", "0");

        mData.put("paymentcollection", "0");
        mData.put("lockpaymentcollection", "0");

        mData.put("language", "0");
        mData.put("encoding", "UTF-8");

        mData.put("instantcapture", "0");
        mData.put("instantcallback", "1");
        mData.put("ordertext", "");
        mData.put("description", "");

        // Create a subscription along with the transaction
        mData.put("subscription", "1");
        mData.put("subscriptionname", "");
        mData.put("declinetext", "This is the decline text");

        // Define callback url format
        String url = String.format("", "1",
                mAccessToken,
                mSubscriptionAlias
        );
        // uri keeps everything up to and including the first '?'. query takes the rest except its
        // final character, and only query is percent-encoded below.
        String uri = url.substring(0,url.indexOf('?') + 1);
        String query = url.substring(url.indexOf('?') + 1, url.length() - 1);
        String encodedUrl = "";
        try {
            // Only the query part is percent-encoded; the part before '?' is kept as is. If
            // encoding fails, encodedUrl stays empty.
            encodedUrl = uri + URLEncoder.encode(query, "UTF-8");
        }catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        mData.put("callbackurl", uri + query);

        // The hash is the MD5 of all parameter values, using the unencoded callback url
        String stringToMD5 = "";
        // Only values are concatenated, not keys. A "hash" from an earlier call is removed first,
        // so it is never part of its own input.
        mData.remove("hash");
        for (Map.Entry<String, String> entry : mData.entrySet()) {
            System.out.println("data: " + entry.getKey());
            stringToMD5 += entry.getValue();
        }
        // The input is the concatenation of the values in the HashMap's iteration order; the hash
        // entry itself is added only after the digest is taken.
        String hash = MyStrings.md5FromUTF8(stringToMD5);
        mData.put("hash", hash);
        // Set only after hashing, so the parameter sent to the window is the percent-encoded url,
        // which differs from the value that went into the hash.
        mData.put("callbackurl", encodedUrl);
        System.out.println("data: hash = " + hash);
        return mData;
    }

    // Implements PaymentResultListener interface
    @Override
    public void PaymentAccepted(Map<String, String> args) {
        Log.i(TAG, "PaymentAccepted " + args);
        // Guards against storing the card a second time if acceptance is reported again.
        if (!mDidSubscribe) {
            mDidSubscribe = true;
            CreditCard.CreditCardType cardType = CreditCard.CreditCardType.Unkown;
            if (args.get("paymenttype") != null) {
                String paymentType = args.get("paymenttype");
                // paymenttype must be a decimal integer, or Integer.parseInt throws
                // NumberFormatException; the number is mapped through CreditCardType.valueOf(int).
                // Without the key, the type stays Unkown.
                cardType = CreditCard.CreditCardType.valueOf(Integer.parseInt(paymentType));
            }
            String cardNumber = (args.get("cardno") != null) ? args.get("cardno") : "";
            // The subscription alias is also the card's key. A missing cardno becomes an empty
            // string.
            CreditCard card = new CreditCard(mSubscriptionAlias, cardNumber, cardType, "");

            // Add credit card to list in database
            mDbHelper.open();
            JSONObject paymentsJSON = mDbHelper.getConfigPaymentSubscriptions();
            try {
                // put replaces any entry under the same alias and keeps the other stored cards. On
                // JSONException the write is skipped, but the database is still closed and the
                // fragment still finishes.
                paymentsJSON.put(mSubscriptionAlias, toJson(card.exportToDictionary()));
                mDbHelper.setConfigPaymentSubscriptions(paymentsJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mDbHelper.close();
            // Sends a message on the shared message key before this fragment closes.
            CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00a4");
            finish();
        }
    }

    @Override
    public void PaymentWindowLoading() {
        Log.i(TAG, "PaymentWindowLoading");
        // Shown while the window loads. PaymentWindowLoaded, PaymentLoadingAcceptPage,
        // ErrorOccurred and PaymentWindowCancelled each hide it.
        showProgressDialog();
    }

    @Override
    public void PaymentWindowLoaded() {
        Log.i(TAG, "PaymentWindowLoaded");
        hideProgressDialog();
    }

    @Override
    public void PaymentWindowCancelled() {
        Log.i(TAG, "PaymentWindowCancelled");
        hideProgressDialog();
        // A cancel closes the fragment without storing anything. An error only hides the dialog
        // and does not finish.
        finish();
    }

    @Override
    public void ErrorOccurred(int errorCode, String msgShort, String msgLong) {
        Log.i(TAG, "ErrorOccurred " + errorCode + " \"" + msgShort + "\" \"" + msgLong + "\"");
        hideProgressDialog();
    }

    @Override
    public void Debug(String msg) {
        Log.i(TAG, msg);
    }

    @Override
    public void PaymentLoadingAcceptPage() {
        Log.i(TAG, "PaymentLoadingAcceptPage");
        hideProgressDialog();
    }

    // Properties
    public boolean getDidSubscribe() { return mDidSubscribe; }

    // Helper methods
    private JSONObject toJson(Map<String, String> dictionary) {
        // Copies each map entry into a new JSONObject; a JSONException stops the copy and returns
        // the entries added so far.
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
    public void setAccessToken(String token) { mAccessToken = token; }
    public void setSubscriptionAlias(String alias) { mSubscriptionAlias = alias; }
    public static String generateUUID() {
        // Removing the four hyphens leaves 32 hex digits after the 7-letter prefix, 39 characters
        // in all.
        return "Android" + UUID.randomUUID().toString().replaceAll("-", "");
    }
}
