/*
 * Stand-in for Crashlytics Answers' CustomEvent (com.crashlytics.sdk.android:answers), which is
 * not served here: only the members the app calls. It keeps the event's name and attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

	private final String _name;
	private final Map<String, Object> _attributes = new LinkedHashMap<String, Object>();

	public CustomEvent(String eventName) {
		_name = eventName;
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		_attributes.put(key, value);
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		_attributes.put(key, value);
		return this;
	}
}
