/*
 * Stand-in for the maker's own network library (com.zalbenex.library.webservice), which is not
 * served anywhere. A small working replacement: it POSTs a request's XML to the dispatch server
 * over HttpURLConnection on a background thread, parses the answer into a DOM Document, and hands
 * new OrderReply(context, document) to the callback on the main thread. Any failure reaches the
 * callback as (null, exception).
 */
package com.zalbenex.library.webservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class HttpPostService {

	/** The marker that orders store instead of a URL when they went to the default server. */
	private static final String DEFAULT_SERVER = "url";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpPostService");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Sends xml to the server that data names: null or "url" means the default server (the string
	 * resource webservice_host), anything else is the URL to post to. The callback always runs on
	 * the main thread, since the OrderReply constructor writes to the database and callers touch
	 * their views.
	 */
	public static void newRequest(final Context context, final String xml, final OrderRequest.Callback callback, String data) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		final String address = (data == null || data.equals(DEFAULT_SERVER)) ? context.getString(R.string.webservice_host) : data;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Document document = parse(post(address, xml));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReply(new OrderReply(context, document), null);
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReply(null, e);
						}
					});
				}
			}
		});
	}

	private static byte[] post(String address, String xml) throws IOException {
		byte[] body = xml.getBytes(Charset.forName("UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream ostream = connection.getOutputStream();
			try {
				ostream.write(body);
			} finally {
				ostream.close();
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + address);
			InputStream istream = connection.getInputStream();
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int read;
				while ((read = istream.read(chunk)) >= 0)
					buffer.write(chunk, 0, read);
				return buffer.toByteArray();
			} finally {
				istream.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static Document parse(byte[] bytes) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(bytes));
	}
}
