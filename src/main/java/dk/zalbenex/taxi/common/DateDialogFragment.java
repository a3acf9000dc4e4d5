package dk.zalbenex.taxi.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import dk.zalbenex.taxi.mainmenu.MainMenuFragment;

import java.util.Calendar;

/**
 * Picks a pickup date between today and the last day an order may be placed for
 * (MainMenuFragment.validDateBegin / validDateEnd). State lives in fields, so after the system
 * recreates the fragment the listener is gone and the dialog dismisses itself.
 */
public class DateDialogFragment extends DialogFragment {

	public static final String NAME = "datedialog";

	private Calendar _date;
	private DatePickerDialog.OnDateSetListener _listener;

	/**
	 * The picker starts at date (now when null); the listener gets the chosen day.
	 */
	public static DateDialogFragment newInstance(Calendar date, DatePickerDialog.OnDateSetListener listener) {
		DateDialogFragment frag = new DateDialogFragment();
		frag._date = (date != null) ? (Calendar) date.clone() : null;
		frag._listener = listener;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (_listener == null) {
			Log.w("DEBUG", "Don't know how to restore dialogue, dismissing it!");
			dismiss();
			return new Dialog(getActivity());
		}
		Calendar date = (_date != null) ? _date : Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), _listener, date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

		Calendar begin = MainMenuFragment.validDateBegin();
		Calendar end = MainMenuFragment.validDateEnd(getActivity());
		// The minimum is a moment in the past, because the picker refuses a minimum later than the
		// start of the day it shows.
		dialog.getDatePicker().setMinDate(begin.getTimeInMillis() - 1000);
		dialog.getDatePicker().setMaxDate(end.getTimeInMillis());
		return dialog;
	}
}
