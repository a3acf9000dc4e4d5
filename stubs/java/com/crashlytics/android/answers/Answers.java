/*
 * Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers), which is not served
 * here: only the members the app calls. It sends and logs nothing.
 */
package com.crashlytics.android.answers;

public class Answers {

	private static Answers _instance;

	private Answers() {
	}

	public static synchronized Answers getInstance() {
		if (_instance == null) _instance = new Answers();
		return _instance;
	}

	public void logCustom(CustomEvent event) {
	}
}
