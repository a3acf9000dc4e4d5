/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). That package is
 * served, but its real client needs a FirebaseApp set up from a Firebase project's own
 * configuration and that project's push server, neither of which the app holds. Only the members
 * the app calls; it registers for no push messages.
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
