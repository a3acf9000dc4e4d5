/*
 * Stand-in for Crashlytics Answers' CustomEvent (com.crashlytics.sdk.android:answers), which is
 * not served here: only the members the app calls.
 */
package com.crashlytics.android.answers;

public class CustomEvent {

	public CustomEvent(String eventName) {
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		return this;
	}
}
