/*
 * Stand-in for the listener interface of the ePay payment-window library (eu.epay.library), which
 * no registry serves here. See EpayWebView: the stand-in window never takes a payment.
 */
package eu.epay.library;

import java.util.Map;

public interface PaymentResultListener {
	/**
	 * The payment was accepted; args holds the window's answer (e.g. "paymenttype", "cardno").
	 */
	void PaymentAccepted(Map<String, String> args);

	void PaymentWindowLoading();

	void PaymentWindowLoaded();

	void PaymentWindowCancelled();

	void ErrorOccurred(int errorCode, String messageShort, String messageLong);

	void Debug(String message);

	void PaymentLoadingAcceptPage();
}
