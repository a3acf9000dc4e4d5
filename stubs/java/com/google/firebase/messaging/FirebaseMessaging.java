/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which is not
 * served here: only the members the app calls. It registers for no push messages.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {

	private static FirebaseMessaging _instance;

	private FirebaseMessaging() {
	}

	public static synchronized FirebaseMessaging getInstance() {
		if (_instance == null) _instance = new FirebaseMessaging();
		return _instance;
	}

	public void setAutoInitEnabled(boolean enable) {
	}
}
