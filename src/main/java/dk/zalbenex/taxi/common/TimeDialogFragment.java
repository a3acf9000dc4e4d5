package dk.zalbenex.taxi.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

/**
 * Picks a time of day for a date chosen before; the listener gets the date back with the time.
 * State lives in fields, so after the system recreates the fragment the listener is gone and the
 * dialog dismisses itself.
 */
public class TimeDialogFragment extends DialogFragment {

	public static final String NAME = "timedialog";

	public interface CustomTimeSetListener {
		/**
		 * The date passed to newInstance (month 0-11), and the chosen hour (0-23) and minute.
		 */
		public void onTimeAndDateSet(TimePicker view, int year, int month, int day, int hourOfDay, int minute);
	}

	private int _hour;
	private int _minute;
	private int _year;
	private int _month;
	private int _day;
	private CustomTimeSetListener _listener;

	public static TimeDialogFragment newInstance(int hourOfDay, int minute, CustomTimeSetListener listener,
			int year, int month, int day) {
		TimeDialogFragment frag = new TimeDialogFragment();
		frag._hour = hourOfDay;
		frag._minute = minute;
		frag._listener = listener;
		frag._year = year;
		frag._month = month;
		frag._day = day;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (_listener == null) {
			Log.w("DEBUG", "Don't know how to restore dialogue, dismissing it!");
			dismiss();
			return new Dialog(getActivity());
		}
		return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				_listener.onTimeAndDateSet(view, _year, _month, _day, hourOfDay, minute);
			}
		}, _hour, _minute, DateFormat.is24HourFormat(getActivity()));
	}
}
