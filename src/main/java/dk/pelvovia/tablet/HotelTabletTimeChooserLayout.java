/*
 * Lets a guest pick a pickup time for today or tomorrow, in steps of one hour or
 * Config.TIME_PICKER_INTERVAL_FOR_RESERVATION minutes. The chosen time goes to the contact screen
 * in milliseconds as the "order_timestamp" extra. isOrderForToday selects which window
 * setupMinMaxDates builds; setupToday and setupTomorrow set that flag, build the window and start
 * pickerTime at its minimum. Each plus or minus press moves pickerTime, clamps it with
 * checkPickerTime and redraws the hour and minute fields. When today's window holds no time, the
 * today button is disabled and the screen moves to tomorrow.
 */
package dk.pelvovia.tablet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.HotelCommonActivity;
import dk.zalbenex.taxi.config.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HotelTabletTimeChooserLayout extends HotelCommonActivity {


    /**
     * After setupToday, setupTomorrow or any step method, pickerTime lies within minimumPickerTime
     * and maximumPickerTime, both included.
     */
    private Calendar pickerTime;
    private Calendar minimumPickerTime;
    private Calendar maximumPickerTime;

    private TextView hourTextView;
    private TextView minuteTextView;
    private TextView separatorTextView;
    private Button todayButton;
    private Button tomorrowButton;

    /**
     * Must be set before setupMinMaxDates, which reads it to choose the today or tomorrow window.
     */
    private boolean isOrderForToday = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotel_table_time_chooser_screen);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);

        ViewGroup layout = (ViewGroup) findViewById(R.id.wrapper_layout);

        hourTextView = (TextView) findViewById(R.id.hour_text_view);
        minuteTextView = (TextView) findViewById(R.id.minute_text_view);
        separatorTextView = (TextView) findViewById(R.id.separator_text_view);
        todayButton = (Button) layout.findViewById(R.id.today_button);
        tomorrowButton = (Button) layout.findViewById(R.id.tomorrow_button);

        // The listener answers every touch action, not just the release, and returning true
        // consumes it, so the button's own touch handling does not run.
        todayButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                setupToday();
                return true;
            }
        });

        tomorrowButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                setupTomorrow();
                return true;
            }
        });

        enableTodayButton();
        enableTomorrowButton();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Marks today before setupToday, which may still switch to tomorrow if today's window is
        // empty.
        setSelected(todayButton);
        setDeselected(tomorrowButton);
        setupToday();
    }

    private void setSelected(Button button) {
        button.setTextColor(Color.WHITE);
        // The pressed state serves here as the marker of which day is selected.
        button.setPressed(true);
    }


    private void setDeselected(Button button) {
        button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hotel_color));
        button.setPressed(false);
    }

    private void disableTodayButton() {
        todayButton.setEnabled(false);
        todayButton.setAlpha(0.35f);
    }

    private void disableTomorrowButton() {
        tomorrowButton.setEnabled(false);
        tomorrowButton.setAlpha(0.55f);
    }

    private void enableTodayButton() {
        todayButton.setEnabled(true);
        todayButton.setAlpha(1.0f);
    }

    private void enableTomorrowButton() {
        tomorrowButton.setEnabled(true);
        tomorrowButton.setAlpha(1.0f);
    }



    private void setupToday() {
        setSelected(todayButton);
        setDeselected(tomorrowButton);

        isOrderForToday = true;

        pickerTime = Calendar.getInstance();

        setupMinMaxDates();

        // Starts at the earliest allowed time, replacing the value from Calendar.getInstance()
        // above.
        pickerTime = copyCalendar(minimumPickerTime);

        // With a 15-minute interval, at 23:20 the minimum becomes 23:45, equal to today's maximum,
        // so the screen switches to tomorrow. At 23:50 it becomes 00:15 the next day, past the
        // maximum, with the same result.
        if (pickerTime.compareTo(maximumPickerTime) >= 0) {
            disableTodayButton();
            enableTomorrowButton();
            setupTomorrow();
        } else {
            updateTimePicker();
        }
    }


    private void setupTomorrow() {
        setSelected(tomorrowButton);
        setDeselected(todayButton);

        isOrderForToday = false;

        pickerTime = Calendar.getInstance();
        // Midnight today plus 24 hours is the start of tomorrow, the same value that the copy of
        // minimumPickerTime below gives.
        pickerTime.set(Calendar.HOUR_OF_DAY, 0);
        pickerTime.set(Calendar.MINUTE, 0);
        pickerTime.set(Calendar.SECOND, 0);
        pickerTime.set(Calendar.MILLISECOND, 0);

        pickerTime.add(Calendar.HOUR_OF_DAY, 24);

        setupMinMaxDates();

        pickerTime = copyCalendar(minimumPickerTime);

        updateTimePicker();
    }


    //------------------------//
    //--   Button actions.  --//
    //------------------------//


    public void didPressNext(View v) {
        Log.d(getClass().getSimpleName(), "didPressNext");

        Intent intent = new Intent(this, HotelTabletContactLayout.class);
        // Sent as epoch milliseconds from the picked Calendar.
        intent.putExtra("order_timestamp", pickerTime.getTimeInMillis());

        startActivity(intent);
    }


    public void didPressToday(View v) {
        Log.d(getClass().getSimpleName(), "didPressToday");
    }

    public void didPressTomorrow(View v) {
        Log.d(getClass().getSimpleName(), "didPressTomorrow");
    }

    public void didPressHourPlusButton(View v) {
        Log.d(getClass().getSimpleName(), "didPressHourPlusButton");

        addHour();
    }

    public void didPressHourMinusButton(View v) {
        Log.d(getClass().getSimpleName(), "didPressHourMinusButton");

        subtractHour();
    }

    public void didPressMinutePlusButton(View v) {
        Log.d(getClass().getSimpleName(), "didPressMinutePlusButton");

        addMinutes();
    }

    public void didPressMinuteMinusButton(View v) {
        Log.d(getClass().getSimpleName(), "didPressMinuteMinusButton");

        subtractMinutes();
    }

    public void didPressBackButton(View v) {
        Log.d(getClass().getSimpleName(), "didPressBackButton");

        finish();
    }



    //-- Picker time logic. --//

    private void addHour() {
        // Calendar.add carries into the date, so +1 hour at 23:30 today gives 00:30 the next day,
        // which checkPickerTime clamps back to the maximum.
        pickerTime.add(Calendar.HOUR_OF_DAY, 1);
        checkPickerTime();
        updateTimePicker();
    }


    private void subtractHour() {
        pickerTime.add(Calendar.HOUR_OF_DAY, -1);
        checkPickerTime();
        updateTimePicker();
    }


    private void addMinutes() {
        // The minute step is the configured reservation interval, the same unit the window bounds
        // are aligned to.
        pickerTime.add(Calendar.MINUTE, Config.TIME_PICKER_INTERVAL_FOR_RESERVATION);
        checkPickerTime();
        updateTimePicker();
    }


    private void subtractMinutes() {
        pickerTime.add(Calendar.MINUTE, -Config.TIME_PICKER_INTERVAL_FOR_RESERVATION);
        checkPickerTime();
        updateTimePicker();
    }


    private void updateTimePicker() {
        int hours = pickerTime.get(Calendar.HOUR_OF_DAY);
        int minutes = pickerTime.get(Calendar.MINUTE);

        // Pads single digits with a leading zero, so 7 shows as "07".
        hourTextView.setText(hours > 9 ? String.valueOf(hours) : "0" + hours);
        minuteTextView.setText(minutes > 9 ? String.valueOf(minutes) : "0" + minutes);

        printDates();
    }


    /**
     * Clamps pickerTime into the window and reports whether it was already inside. A time equal to
     * the maximum counts as over but is set back to that same maximum, so the maximum itself stays
     * selectable.
     */
    private boolean checkPickerTime() {
        if (pickerTime.compareTo(minimumPickerTime) < 0) {
            Log.i("-", "Below");
            pickerTime = copyCalendar(minimumPickerTime);
            return false;

        } else if (pickerTime.compareTo(maximumPickerTime) >= 0) {
            Log.i("-", "Over");
            pickerTime = copyCalendar(maximumPickerTime);
            return false;

        } else {
            Log.i("-", "Inside");
            return true;
        }
    }


    /**
     * Logging only; it changes no state.
     */
    private void printDates() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Log.i("-", "---------------------------------------------");
        Log.i("-", "   Min Time: " + sdf.format(minimumPickerTime.getTime()));
        Log.i("-", "Picker Time: " + sdf.format(pickerTime.getTime()));
        Log.i("-", "   Max Time: " + sdf.format(maximumPickerTime.getTime()));
        Log.i("-", "---------------------------------------------");
    }


    private void setupMinMaxDates() {
        if (isOrderForToday) {
            minimumPickerTime = Calendar.getInstance();
            minimumPickerTime.set(Calendar.SECOND, 0);
            minimumPickerTime.set(Calendar.MILLISECOND, 0);
            minimumPickerTime.add(Calendar.MINUTE, 30);
            // Math.round gets an int already floored by integer division, so the minute is rounded
            // down to the interval: with an interval of 15, 14:22:40 becomes 14:22, then 14:52
            // after adding 30 minutes, then 14:45.
            minimumPickerTime.set(Calendar.MINUTE, Config.TIME_PICKER_INTERVAL_FOR_RESERVATION * Math.round(minimumPickerTime.get(Calendar.MINUTE) / Config.TIME_PICKER_INTERVAL_FOR_RESERVATION));

            final int DAYS_FOR_TODAY_TIME_PICKER = 1;
            maximumPickerTime = Calendar.getInstance();
            maximumPickerTime.set(Calendar.HOUR_OF_DAY, 0);
            maximumPickerTime.set(Calendar.MINUTE, 0);
            maximumPickerTime.set(Calendar.SECOND, 0);
            maximumPickerTime.set(Calendar.MILLISECOND, 0);
            maximumPickerTime.add(Calendar.DAY_OF_MONTH, DAYS_FOR_TODAY_TIME_PICKER);
            // Today's latest time is the last interval step before the next midnight, for example
            // 23:45 with an interval of 15.
            maximumPickerTime.add(Calendar.MINUTE, -Config.TIME_PICKER_INTERVAL_FOR_RESERVATION);

        } else {
            // Tomorrow's window runs from tomorrow's midnight to one interval before the following
            // midnight.
            minimumPickerTime = Calendar.getInstance();
            minimumPickerTime.set(Calendar.HOUR_OF_DAY, 0);
            minimumPickerTime.set(Calendar.MINUTE, 0);
            minimumPickerTime.set(Calendar.SECOND, 0);
            minimumPickerTime.set(Calendar.MILLISECOND, 0);
            minimumPickerTime.add(Calendar.DAY_OF_MONTH, 1);

            final int DAYS_FOR_TOMORROW_TIME_PICKER = 1;
            maximumPickerTime = Calendar.getInstance();
            maximumPickerTime.add(Calendar.DAY_OF_MONTH, 1);
            maximumPickerTime.set(Calendar.HOUR_OF_DAY, 0);
            maximumPickerTime.set(Calendar.MINUTE, 0);
            maximumPickerTime.set(Calendar.SECOND, 0);
            maximumPickerTime.set(Calendar.MILLISECOND, 0);
            maximumPickerTime.add(Calendar.DAY_OF_MONTH, DAYS_FOR_TOMORROW_TIME_PICKER);
            maximumPickerTime.add(Calendar.MINUTE, -Config.TIME_PICKER_INTERVAL_FOR_RESERVATION);
        }
    }


    /**
     * Builds a separate Calendar so that later add or set calls on pickerTime do not move the
     * window bounds; the fields are copied one by one into a calendar in the default time zone.
     */
    private Calendar copyCalendar(Calendar calendar) {
        Calendar copy = Calendar.getInstance();
        copy.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        copy.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        copy.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        copy.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        copy.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        copy.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
        copy.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
        return copy;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle myBundle, FragmentManager fragmentManager) {

    }
}
