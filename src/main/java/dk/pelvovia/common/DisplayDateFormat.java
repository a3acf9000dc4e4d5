/*
 * Formats a time given in seconds since the epoch with the device's date and time formats, showing
 * only the time, optionally with a today label, when it falls on the current day.
 */
package dk.pelvovia.common;

import android.content.Context;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;

import java.text.DateFormat;
import java.util.Calendar;

public abstract class DisplayDateFormat {

	/**
	 * Reads today's day, year and era from the calendar, which must still hold the current time,
	 * then moves it to the given time and reports whether both fall on the same day.
	 */
	private static boolean setCalendarCheckToday(Calendar calendar, long seconds) {
		int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int currentYear = calendar.get(Calendar.YEAR);
		int currentEra = calendar.get(Calendar.ERA);

		// The input is in seconds, so it is scaled to milliseconds.
		calendar.setTimeInMillis(seconds * 1000);

		return (currentDayOfYear == calendar.get(Calendar.DAY_OF_YEAR))
				&& (currentYear == calendar.get(Calendar.YEAR))
				&& (currentEra == calendar.get(Calendar.ERA));
	}

	private static String formatGeneral(long seconds, boolean showToday, boolean showTodayPrefix) {
		MyApplication app = MyApplication.INSTANCE;
		Context context = app.getApplicationContext();
		Calendar calendar = Calendar.getInstance();
		boolean today = setCalendarCheckToday(calendar, seconds);

		// showToday chooses time-only output for today; any other day gets date and time joined by
		// a space.
		if (showToday && today) {
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			if (showTodayPrefix)
				return context.getString(R.string.time_today) + " - " + timeFormat.format(calendar.getTime());
			return timeFormat.format(calendar.getTime());
		} else {
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			return dateFormat.format(calendar.getTime()) + " " + timeFormat.format(calendar.getTime());
		}
	}

	public static String format(long seconds) {
		return formatGeneral(seconds, false, true);
	}

	public static String formatWithToday(long seconds) {
		return formatGeneral(seconds, true, true);
	}

	public static String formatWithoutToday(long seconds) {
		return formatGeneral(seconds, true, false);
	}
}
