/*
 * Handles an order reply that carries the user's payment types. It replaces the stored
 * payment-subscriptions JSON with one entry per returned card, keyed by subscription alias, then
 * has the settings fragment re-read its selection. The progress dialog is hidden and the list
 * redrawn even when the reply is null, in which case the stored cards stay untouched.
 */
package dk.pelvovia.payment;

import dk.pelvovia.common.CreditCard;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentTypeCallback implements OrderRequest.Callback {
    // Properties
    final PaymentSettingsFragment fragment;
    // Constructor
    PaymentTypeCallback(PaymentSettingsFragment paymentSettingsFragment) {
        fragment = paymentSettingsFragment;
    }
    // Implements Callback interface
    @Override
    public void onReply(OrderReply reply, Exception error) {
        fragment.hideProgressDialog();
        if (reply != null) {
            ArrayList<CreditCard> cards = reply.getPaymentTypeList();
            fragment.mDbHelper.open();
            JSONObject paymentsJson = new JSONObject();
            for (CreditCard card : cards) {
                try {
                    // A card whose entry fails to serialize is left out, while the others are
                    // still saved.
                    paymentsJson.put(card.getSubscriptionAlias(), fragment.toJson(card.exportToDictionary()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            fragment.mDbHelper.setConfigPaymentSubscriptions(paymentsJson);
            fragment.mDbHelper.close();
            fragment.selectCurrentPaymentMethod();
        }
        fragment.refreshList();
    }
}
