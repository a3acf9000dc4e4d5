/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served
 * here: only the members the app calls, with the library's constant values. It sends and logs
 * nothing.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

	public static class Param {
		public static final String ITEM_CATEGORY = "item_category";
		public static final String ITEM_NAME = "item_name";
		public static final String ITEM_VARIANT = "item_variant";

		protected Param() {
		}
	}

	public static class Event {
		public static final String SELECT_CONTENT = "select_content";

		protected Event() {
		}
	}

	private static FirebaseAnalytics _instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (_instance == null) _instance = new FirebaseAnalytics();
		return _instance;
	}

	public void logEvent(String name, Bundle params) {
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
	}
}
