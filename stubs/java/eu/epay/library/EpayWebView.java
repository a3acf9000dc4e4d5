/*
 * Stand-in for the ePay payment window (eu.epay.library), a billing library that no registry
 * serves here. No payment is ever made and nothing is sent: the window shows a notice in the
 * WebView and answers not paid. After PaymentWindowLoading and PaymentWindowLoaded it reports
 * PaymentWindowCancelled, on the main thread. A test that wants another answer calls the
 * listener itself.
 */
package eu.epay.library;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Map;

public class EpayWebView {

	private static final String NOTICE_HTML = "<html><body><p>The payment window is not available "
			+ "in this build. No payment has been made.</p></body></html>";

	private final PaymentResultListener listener;
	private final WebView webView;
	private final boolean debug;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param debug whether the window reports its steps through listener.Debug
	 * @param options window options; the stand-in uses none
	 */
	public EpayWebView(PaymentResultListener listener, WebView webView, boolean debug, String options) {
		this.listener = listener;
		this.webView = webView;
		this.debug = debug;
	}

	/**
	 * Opens the window for the given payment parameters. They are not used or sent anywhere.
	 */
	public void LoadPaymentWindow(Map<String, String> parameters) {
		listener.PaymentWindowLoading();
		if (webView != null) {
			webView.loadData(NOTICE_HTML, "text/html", "UTF-8");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.PaymentWindowLoaded();
				if (debug) {
					listener.Debug("Payment window stand-in: answering cancelled");
				}
				listener.PaymentWindowCancelled();
			}
		});
	}
}
