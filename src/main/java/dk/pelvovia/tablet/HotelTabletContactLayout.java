/*
 * Runs the hotel tablet's contact screen, where a guest enters name, room, destination building,
 * passenger count, phone and comments before ordering a taxi. onCreate reads the order time from
 * the launching intent through manageParameters and shows or hides each field by configuration
 * flags read through mDbHelper. For a later order it also labels the order button with today or
 * tomorrow and the time. didPressOrder checks the mandatory fields and hands everything, including
 * dateString, to MainMenuFragment.executeOrderForHotels; when every field is locked or hidden,
 * onCreate calls it at once. Touches on the layout hide the keyboard and reapply full-screen mode.
 */
package dk.pelvovia.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.HotelCommonActivity;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;

import java.util.Calendar;

public class HotelTabletContactLayout extends HotelCommonActivity {

    private TextView nameTextView;
    private EditText nameEditText;
    private ViewGroup orViewGroup;
    private TextView roomNumberTextView;
    private EditText roomNumberEditText;
    private TextView toBuildingTextView;
    private EditText toBuildingEditText;
    private TextView numberOfPassengersTextView;
    private EditText numberOfPassengersEditText;
    private TextView phoneNumberTextView;
    private EditText phoneNumberEditText;
    private TextView commentTextView;
    private EditText commentsEditText;
    private Button orderButton;
    /**
     * Null until manageParameters runs. After that it holds either the requested order time or the
     * moment the screen was created.
     */
    private Calendar orderTime = null;
    /**
     * False only when the launching intent carries a nonzero order_timestamp.
     */
    private boolean isOrderNow = true;
    /**
     * Empty for an order now. Otherwise onCreate sets it to a today or tomorrow label plus hour
     * and minute, and it is passed on with the order.
     */
    private String dateString;

    /**
     * Receives every order from didPressOrder, so it must exist before that runs.
     * onSaveOrRestoreInstanceState and onCreate each create one when needed.
     */
    private MainMenuFragment mainMenuFragment;

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle myBundle, FragmentManager fragmentManager) {
        // Creates a MainMenuFragment when none exists yet. This covers a rebuilt activity, for
        // which onCreate skips creating one, so didPressOrder still has one to call.
        if (mainMenuFragment == null) {
            mainMenuFragment = new MainMenuFragment();
            getSupportFragmentManager().beginTransaction().commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hotel_table_contact_screen);

        // dateString, orderTime and isOrderNow must be set here, before the time formatting
        // further down reads them.
        dateString = "";
        manageParameters();

        ViewGroup wrapperLayout = (ViewGroup) findViewById(R.id.wrapper_layout);

        nameTextView = (TextView) wrapperLayout.findViewById(R.id.guest_name_label);
        nameEditText = (EditText) wrapperLayout.findViewById(R.id.guest_name);
        orViewGroup = (ViewGroup) wrapperLayout.findViewById(R.id.or_block);
        roomNumberTextView = (TextView) wrapperLayout.findViewById(R.id.room_number_label);
        roomNumberEditText = (EditText) wrapperLayout.findViewById(R.id.room_number);
        toBuildingTextView = (TextView) wrapperLayout.findViewById(R.id.to_building_label);
        toBuildingEditText = (EditText) wrapperLayout.findViewById(R.id.to_building);
        numberOfPassengersTextView = (TextView) wrapperLayout.findViewById(R.id.number_of_passengers_label);
        numberOfPassengersEditText = (EditText) wrapperLayout.findViewById(R.id.number_of_passengers);
        phoneNumberTextView = (TextView) wrapperLayout.findViewById(R.id.phone_number_label);
        phoneNumberEditText = (EditText) wrapperLayout.findViewById(R.id.phone_number);
        commentTextView = (TextView) wrapperLayout.findViewById(R.id.comment_text_view);
        commentsEditText = (EditText) wrapperLayout.findViewById(R.id.comments);
        // The comment default and the comment flag are read in one open/close pass, and the other
        // visibility flags in a second pass.
        mDbHelper.open();
        String defaultComments = mDbHelper.getConfigComments();
        boolean commentsHidden = mDbHelper.getConfigCommentHidden();
        mDbHelper.close();

        // Only a non-blank default is prefilled. For example, "   " trims to empty and leaves the
        // field as laid out.
        if (defaultComments != null && !defaultComments.trim().isEmpty())
            commentsEditText.setText(defaultComments);

        mDbHelper.open();
        boolean contactInfoNameLocked = mDbHelper.getConfigNameLocked();
        boolean contactInfoRoomHidden = mDbHelper.getConfigRoomHidden();
        boolean contactInfoToBuildingHidden = mDbHelper.getConfigToBuildingHidden();
        boolean contactInfoPhoneHidden = mDbHelper.getConfigPhoneHidden();
        boolean contactInfoNumberOfPassengersHidden = mDbHelper.getConfigNumberOfPassengersHidden();
        mDbHelper.close();

        orderButton = (Button) wrapperLayout.findViewById(R.id.order_button);


        nameEditText.clearFocus();
        roomNumberEditText.clearFocus();
        commentsEditText.clearFocus();
        // Keep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hide status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        numberOfPassengersEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rejects a lone leading zero in the passenger count. When the whole text is the
                // single character "0" it is cleared, so typing 0 first leaves the field empty,
                // while "10" is kept because its length is 2.
                if(s.toString().length()==1 && s.toString().startsWith("0")) s.clear();
            }
        });
        mDbHelper.open();
        mDbHelper.close();

        // The or block sits between name and room, so it ends up visible only while both of those
        // fields are shown.
        if (contactInfoNameLocked) {
            nameTextView.setVisibility(View.GONE);
            nameEditText.setVisibility(View.GONE);
            orViewGroup.setVisibility(View.GONE);
        } else {
            nameTextView.setVisibility(View.VISIBLE);
            nameEditText.setVisibility(View.VISIBLE);
            orViewGroup.setVisibility(View.VISIBLE);
        }

        // This runs after the name branch, so a hidden room hides the or block again even when
        // that branch has just made it visible.
        if (contactInfoRoomHidden) {
            orViewGroup.setVisibility(View.GONE);
            roomNumberTextView.setVisibility(View.GONE);
            roomNumberEditText.setVisibility(View.GONE);
        }

        if (contactInfoToBuildingHidden) {
            toBuildingTextView.setVisibility(View.GONE);
            toBuildingEditText.setVisibility(View.GONE);
        }

        if (contactInfoPhoneHidden) {
            phoneNumberTextView.setVisibility(View.GONE);
            phoneNumberEditText.setVisibility(View.GONE);
        }

        if (contactInfoNumberOfPassengersHidden) {
            numberOfPassengersTextView.setVisibility(View.GONE);
            numberOfPassengersEditText.setVisibility(View.GONE);
        }

        if (commentsHidden) {
            commentTextView.setVisibility(View.GONE);
            commentsEditText.setVisibility(View.GONE);
        }

        // Only a future order gets a time label. For an order now, the button keeps its layout
        // text and dateString stays empty.
        if (!isOrderNow) {
            Calendar currentDate = Calendar.getInstance();
            String hour;
            // Hour and minute are zero-padded to two digits. For example, 7:05 becomes 07 and 05,
            // while 14:30 stays 14 and 30.
            if (orderTime.get(Calendar.HOUR_OF_DAY) > 9)
                hour = String.valueOf(orderTime.get(Calendar.HOUR_OF_DAY));
            else
                hour = "0" + String.valueOf(orderTime.get(Calendar.HOUR_OF_DAY));
            String minutes;
            if (orderTime.get(Calendar.MINUTE) > 9)
                minutes = String.valueOf(orderTime.get(Calendar.MINUTE));
            else
                minutes = "0" + orderTime.get(Calendar.MINUTE);
            // Only the day of month is compared, and any differing day number selects the tomorrow
            // strings. For example, the current date is the 2nd and the order is for the 3rd.
            if (currentDate.get(Calendar.DAY_OF_MONTH) != orderTime.get(Calendar.DAY_OF_MONTH)) { // not today
                String buttonTitle = getString(R.string.contact_info_screen_order_tomorrow_button) + " " +
                        hour + getString(R.string.contact_info_screen_time_separator) + minutes;
                orderButton.setText(buttonTitle);
                dateString = getString(R.string.contact_info_order_confirm_tomorrow) + " " + hour +
                        getString(R.string.contact_info_screen_time_separator) + minutes;
            } else {// today
                String buttonTitle = getString(R.string.contact_info_screen_order_later_button) + " " +
                        hour + getString(R.string.contact_info_screen_time_separator) + minutes;
                orderButton.setText(buttonTitle);
                dateString = getString(R.string.contact_info_order_confirm_today) + " " + hour +
                        getString(R.string.contact_info_screen_time_separator) + minutes;
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A fresh start creates the MainMenuFragment here. On a rebuild with saved state, this is
        // left to onSaveOrRestoreInstanceState.
        if (savedInstanceState == null) {
            mainMenuFragment = new MainMenuFragment();
            getSupportFragmentManager().beginTransaction().commit();
        }

        // Set onTouchListener
        wrapperLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the wrapper hides the keyboard and reapplies keep-screen-on and
                // immersive full screen.
                hideSoftKeyboard(HotelTabletContactLayout.this);
                // Keep screen awake
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Hide status and navigation bars
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // Returning false leaves the touch unconsumed, so normal touch handling still runs
                // afterwards.
                return false;
            }
        });
        // With every field locked or hidden there is nothing to enter, so the order is placed
        // straight away. Because nameLocked is true, didPressOrder takes its first branch and
        // sends the field texts as they stand.
        if (contactInfoNameLocked &&
                contactInfoRoomHidden &&
                contactInfoToBuildingHidden &&
                contactInfoPhoneHidden &&
                contactInfoNumberOfPassengersHidden &&
                commentsHidden) {
            didPressOrder(orderButton);
        }
    }

    private void manageParameters() {
        // Bundle.getLong returns 0 for a missing key. No extras, no timestamp and a timestamp of 0
        // therefore all mean an order now at the current time.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            long millisec = extras.getLong("order_timestamp");
            if (millisec != 0) {
                isOrderNow = false;
                orderTime = Calendar.getInstance();
                orderTime.setTimeInMillis(millisec);
            } else {
                orderTime = Calendar.getInstance();
            }
        } else {
            orderTime = Calendar.getInstance();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Reads the raw field texts, then picks a path from the name and room flags. A locked name
     * skips all checks, a visible room needs a name or a room, and a hidden room needs a name.
     */
    public void didPressOrder(View v) {
        Log.d(getClass().getSimpleName(), "didPressOrder");
        String name = nameEditText.getText().toString();
        String room = roomNumberEditText.getText().toString();
        String toBuilding = toBuildingEditText.getText().toString();
        String numberOfPassengers = numberOfPassengersEditText.getText().toString();
        String phone = phoneNumberEditText.getText().toString();
        String comments = commentsEditText.getText().toString();
        mDbHelper.open();
        boolean nameLocked = mDbHelper.getConfigNameLocked();
        boolean roomHidden = mDbHelper.getConfigRoomHidden();
        mDbHelper.close();
        // With the name locked, the order is placed with whatever the fields hold, including the
        // texts of hidden fields.
        if (nameLocked) {
            mainMenuFragment.executeOrderForHotels(isOrderNow, orderTime, name, room, toBuilding, numberOfPassengers, phone, comments, dateString, this);
            return;
        }

        // Blanks the room so a typed room value is never sent while the room field is hidden.
        if (roomHidden)
            room = "";

        if (!roomHidden) {
            // Either field is enough; for example, name "" and room "12" goes through. When both
            // are empty the alert is shown and nothing is ordered.
            if (name.equals("") && room.equals("")) { // oh-oh! Mandatory field missing!!
                // The null click listener makes the OK button simply dismiss the alert.
                AlertDialog.Builder mandatoryFields = new AlertDialog.Builder(this)
                        .setTitle(R.string.contact_info_screen_mandatory_fields_title)
                        .setMessage(R.string.contact_info_screen_mandatory_fields_text)
                        .setPositiveButton(R.string.contact_info_screen_mandatory_fields_ok_button,
                                null);
                AlertDialog dialog = mandatoryFields.create();
                dialog.show();
                return;
            }
            mainMenuFragment.executeOrderForHotels(isOrderNow, orderTime, name, room, toBuilding, numberOfPassengers, phone, comments, dateString, this);
        } else {
            if (!name.equals("")) { // The only thing needed is a name!
                mainMenuFragment.executeOrderForHotels(isOrderNow, orderTime, name, "", toBuilding, numberOfPassengers, phone, comments, dateString, this);
            } else { // oh-oh! Mandatory field 'name' missing!!
                AlertDialog.Builder mandatoryFields = new AlertDialog.Builder(this)
                        .setTitle(R.string.contact_info_screen_mandatory_fields_title)
                        .setMessage(R.string.contact_info_screen_mandatory_field_name_text)
                        .setPositiveButton(R.string.contact_info_screen_mandatory_fields_ok_button,
                                null);
                AlertDialog dialog = mandatoryFields.create();
                dialog.show();
            }
        }
    }

    /**
     * Closes the screen without placing an order.
     */
    public void didPressBackButton(View v) {
        Log.d(getClass().getSimpleName(), "didPressBackButton");
        finish();
    }

    /**
     * Hides the keyboard through the window token of the currently focused view; with no focused
     * view nothing is done.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
