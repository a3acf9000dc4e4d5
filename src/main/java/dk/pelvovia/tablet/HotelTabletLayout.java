/*
 * Runs the hotel tablet's start screen. It applies the saved language before inflating its layout,
 * keeps the screen on and the system bars hidden, and sends the order-now and pre-order buttons to
 * the contact and time-chooser screens. Taps on the settings button and releases of the menu key
 * both feed handleMenuButton, which keeps a rolling window of press times. When those times match
 * a fixed rhythm, it posts secretAction on _handler to open the settings screen. Every user
 * interaction reschedules an inactivity callback ten seconds ahead on the same handler, and
 * finishing this screen goes to the home screen and ends the whole process.
 */
package dk.pelvovia.tablet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.HotelCommonActivity;

public class HotelTabletLayout extends HotelCommonActivity {


    /**
     * Root wrapper view; the buttons and the logo are looked up inside it rather than in the whole
     * window.
     */
    private ViewGroup layout;
    private TextView nameAndVersion;
    private Button primaryLanguageButton;
    private Button secondaryLanguageButton;
    private Button settingsTouchableView;
    private EditText pickupAddressButton;
    private ImageView logoImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language from preferences is applied right after this and before setContentView, so
        // the layout inflates with the saved locale's strings; the language buttons' recreate()
        // depends on that order.
        super.onCreate(savedInstanceState);

        //-- Language selection. --//
        HotelTabletSessionSingleton.getInstance().setLanguageToPrefs(HotelTabletLayout.this);

        //-- Set layout and keep the screen on. --//
        setContentView(R.layout.hotel_table_main_screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //-- Hide navigation bar. --//
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // IMMERSIVE_STICKY lets a swipe from the edge show the bars briefly, after which they hide
        // again on their own; onResume later replaces these flags.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);

        //-- Set GUI components. --//
        layout = (ViewGroup) findViewById(R.id.wrapper_layout);
        // Stays null if the package manager cannot find this package, and the label view is then
        // given null.
        String nameAndVersionString = null;
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The app label, then " v", then the manifest version name; for example, label "App"
            // with version "2.1" gives "App v2.1".
            nameAndVersionString = getApplicationInfo().loadLabel(getPackageManager()).toString() + " v" + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Looked up on the whole activity, unlike the views below, which are searched inside
        // layout.
        nameAndVersion = (TextView)findViewById(R.id.name_and_version);
        nameAndVersion.setText(nameAndVersionString);

        primaryLanguageButton = (Button) layout.findViewById(R.id.primary_language_button);
        secondaryLanguageButton = (Button) layout.findViewById(R.id.secondary_language_button);
        settingsTouchableView = (Button) layout.findViewById(R.id.settings_button);

        logoImage = (ImageView) layout.findViewById(R.id.logo_image);

        //-- Settings button. --//

        View.OnTouchListener settingsOnTouchListener = new View.OnTouchListener() {
            // Lifting a finger on the settings button counts as a menu-key press of the timed
            // pattern. Every other touch action goes to the activity's own touch handling.
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch event times use the uptime clock, the same base as KeyEvent times in
                    // onKeyUp, so both sources fill one sequence of press times.
                    handleMenuButton(event.getEventTime());
                    return true;
                }
                return HotelTabletLayout.super.onTouchEvent(event);
            }
        };

        settingsTouchableView.setOnTouchListener(settingsOnTouchListener);

        logoImage.setVisibility(View.VISIBLE);

        //-- Screen states: KEEP ON. --//
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The helper must be open for both lookups below, and it is closed again right after them.
        mDbHelper.open();

        //-- Get saved address. --//
        long fixedAddressId = mDbHelper.getConfigFixedAddressId();
        MyAddress address = new MyAddress();
        // An id of 0 means no fixed address is configured, so address stays an empty MyAddress.
        if (fixedAddressId != 0) {
            address = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
        }

        mDbHelper.close();

    }


    /**
     * On Resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume with non-sticky IMMERSIVE plus the LAYOUT_ flags, so the
        // content is laid out as if the bars were absent and does not shift when they appear.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }


    /**
     * On stop.
     */
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * On finish: Starts the home screen, finishes the layout and kills the process.
     */
    @Override
    public void finish() {
        Log.d("DEBUG", "-- debug -- :: finish() --> HotelTabletLayout");
    	 
    	 // The home intent is started before finishing, so the launcher is what comes forward once
    	 // this activity and the process go away.
    	 Intent intent = new Intent(Intent.ACTION_MAIN);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addCategory(Intent.CATEGORY_HOME);
         startActivity(intent);
    	 System.runFinalization(); 
         super.finish();
         
         // Killing the process after super.finish() also ends every other activity of this app and
         // any pending _handler callbacks; nothing after this call runs.
         android.os.Process.killProcess(android.os.Process.myPid()); 
    }




    //---------------------------------------------------------------------------------//
    //--                             User noninteraction.                            --//
    //---------------------------------------------------------------------------------//

    //-- Restarts the inactivity timer on every user interaction. --//
    @Override
    public void onUserInteraction() {

        // uptimeMillis is the clock that Handler.postAtTime uses, so now + 10000 means ten seconds
        // after this interaction.
        final long now = SystemClock.uptimeMillis();
        // Removing first keeps at most one inactivity callback pending; otherwise each interaction
        // would add another.
        _handler.removeCallbacks(_userNoninteractionRunnable);
        _handler.postAtTime(_userNoninteractionRunnable, now + 10000);

        super.onUserInteraction();
    }


    private final Runnable _userNoninteractionRunnable = new Runnable() {
        public void run() {
            userNoninteraction();
        }
    };


    /**
     * Reached only after ten seconds without a call to onUserInteraction; it just logs.
     */
    private void userNoninteraction() {
        Log.i("DEBUG", "No interaction for X seconds.");
    }


    //---------------------------------------------------------------------------------//
    //--                         Secret onKeyUp function.                            --//
    //---------------------------------------------------------------------------------//


    //-- Pressed on/off pattern for 'secret' menu. --//
    static private final boolean[] _secretPressPattern =
            { false, true, true, true, false, true, true, false, true, true, true };

    long then = 0L;

    //-- Array with the different times when keys were pressed. --//
    private final long[] _secretPressTimes = new long[_secretPressPattern.length+1];


    /**
     * Only a finished short press of the menu key counts; canceled or long presses go to the
     * default handling. Returning true consumes the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Pick up menu keyup, but defer the secret action till we
        // have the timing information.
        if (keyCode == KeyEvent.KEYCODE_MENU &&
                !event.isCanceled() &&
                !event.isLongPress()) {
            handleMenuButton(event.getEventTime());
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Keeps the last twelve press times in _secretPressTimes, one more than the eleven gaps in
     * _secretPressPattern. In the pattern, true marks a short gap inside a group and false a long
     * gap before a group, so it asks for groups of four, three and four presses. The secret action
     * fires when every short gap is under five sixths of the shortest long gap, and every long gap
     * after the first is at most 10000 ms.
     */
    public void handleMenuButton(long eventTime) {
        // Shifts the window one place left, dropping the oldest time, so the new time lands in the
        // last slot; until twelve presses have come, the leading slots still hold 0.
        System.arraycopy(_secretPressTimes, 1, _secretPressTimes, 0, _secretPressTimes.length-1);
        _secretPressTimes[_secretPressTimes.length-1] = eventTime;
        long min_off = Long.MAX_VALUE,
                max_on = 0L,
                max_off = 0L;
        for (int i = 0; i < _secretPressPattern.length; i++) {
            long delta = _secretPressTimes[i+1] - _secretPressTimes[i];
            if (_secretPressPattern[i]) {
                max_on = Math.max(max_on, delta);
            } else {
                min_off = Math.min(min_off, delta);
                // The gap before the first press (index 0) must still be long for min_off, but it
                // is left out of max_off, so any idle time before the sequence is allowed.
                if (i != 0)
                    max_off = Math.max(max_off, delta);
            }
        }
        Log.d("DEBUG", "Sequence: 0 ≤ " + max_on + " < " + min_off + " ≤ " +
                max_off + " ≤ 10000");
        // Example: short gaps of 200 ms and long gaps of 600 ms give max_on 200, slop 1200 and
        // min_off*5 = 3000, so 1200 < 3000 matches; with short gaps of 550 ms, slop is 3300 and
        // the match fails.
        long slop = max_on * 6;
        // On a match, the newest time is zeroed, so the next press yields a huge short gap and
        // cannot match again. The action is posted (slop + 4) / 5 + 1 ms later, which is 241 ms in
        // the example, a little over 1.2 times the longest short gap. Any further press in that
        // time reaches the else branch and removes it.
        if (slop < min_off * 5 && max_off <= 10000) {
            //-- Activate secret action. --//
            _secretPressTimes[_secretPressTimes.length-1] = 0L;

            // Activate later, on the main thread.
            _handler.postAtTime(_secretActionRunnable,
                    eventTime + (slop + 4) / 5 + 1);
        } else {
            //-- Pattern not matched: cancel any pending secret action. --//
            _handler.removeCallbacks(_secretActionRunnable);
        }
    }

    private final Runnable _secretActionRunnable = new Runnable() {
        public void run() {
            secretAction();
        }
    };

    /**
     * Runs on the main thread through _handler; it shows a toast and opens the settings activity
     * on top of this screen.
     */
    private void secretAction() {
        MyApplication.INSTANCE.longToast("Secret code entered.");

        Intent i = new Intent(HotelTabletLayout.this, HotelTabletSettingsActivity.class);
        startActivity(i);
    }





    //---------------------------------------------------------------------------------//
    //--                  Overridden Api functions from CommonActivity.              --//
    //---------------------------------------------------------------------------------//

    @Override
    public void startFragmentForResult(View container, CommonFragment caller, CommonFragment fragment, int requestCode) {
        super.startFragmentForResult(container, caller, fragment, requestCode);
    }

    @Override
    public void finishFragment(CommonFragment fragment) {
        super.finishFragment(fragment);
    }




    //---------------------------------------------------------------------------------//
    //--                        Functions for GUI elements.                          --//
    //---------------------------------------------------------------------------------//


    public void didPressFirstLanguage(View view) {
        Log.d(getClass().getSimpleName(), "didPressFirstLanguage");
        // Only the preference changes here; recreate() rebuilds the activity, and onCreate then
        // applies the stored language before inflating the layout.
        HotelTabletSessionSingleton.getInstance().selectPrimaryLanguageNew();
        recreate();
    }

    public void didPressSecondLanguage(View view) {
        Log.d(getClass().getSimpleName(), "didPressSecondLanguage");
        // Same flow as didPressFirstLanguage, with the alternative language.
        HotelTabletSessionSingleton.getInstance().selectAlternativeLanguageNew();
        recreate();
    }

    public void didPressOrderNow(View view) {
        Log.d(getClass().getSimpleName(), "didPressOrderNow");
         // Order now goes straight to the contact screen with no "order_timestamp" extra, while
         // pre-order passes through the time chooser, which adds one.
         Intent intent = new Intent(this, HotelTabletContactLayout.class);
        startActivity(intent);
    }

    public void didPressPreOrder(View view) {
        Log.d(getClass().getSimpleName(), "didPressPreOrder");

        Intent intent = new Intent(this, HotelTabletTimeChooserLayout.class);
        startActivity(intent);
    }

    /**
     * Shows a toast naming the screen density bucket of the device.
     */
    private void tellMeDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only the six named buckets have a case; any other densityDpi value matches none and
        // shows no toast.
        switch(metrics.densityDpi){
            case DisplayMetrics.DENSITY_XXXHIGH:
                Toast.makeText(this, "xxxhigh density", Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Toast.makeText(this, "xxhigh density", Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Toast.makeText(this, "xhigh density", Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Toast.makeText(this, "high density", Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Toast.makeText(this, "medium density", Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_LOW:
                Toast.makeText(this, "low density", Toast.LENGTH_LONG).show();
                break;
        }
    }

    //---------------------------------------------------------------------------------//
    //--                             Activity Api functions.                         --//
    //---------------------------------------------------------------------------------//

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle myBundle, FragmentManager fragmentManager) {

    }


}
