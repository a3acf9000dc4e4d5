/*
 * Shows one booking's status history as styled text and offers the actions that suit its current
 * state. updateStatus reads the booking's status rows, order, addresses and attributes through
 * mDbHelper, writes one line per state change, and rebuilds the button row from the first written
 * row. It runs when the view is created and whenever myReceiver gets the status-changed action.
 * Buttons send cancel, confirm, change, rating or message requests through OrderRequest. Success
 * callbacks hide the progress bar and, except for the message reply, close the screen, then,
 * unless the reply is an error, store the outcome and broadcast the change; failure callbacks show
 * a generic error dialog. Changing an order runs through a date dialog and then a time dialog,
 * which together set _pickupTime before the request is built.
 */
package dk.zalbenex.taxi.status;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.PropertiesMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.AlertChoiceDialogFragment;
import dk.zalbenex.taxi.common.AlertDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.TimeDialogFragment;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.preference.MyPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class StatusDetailedFragment extends CommonFragment {
    private static final String MAP_FRAGMENT_TAG = "org.osmdroid.MAP_FRAGMENT_TAG";

    /**
     * Request codes for startFragmentForResult. onFragmentResult routes the first two to the
     * comment handlers, while SHOW_DRIVER_REQUEST_CODE falls to its default branch and its result
     * is dropped.
     */
    private static final int RATE_DRIVER_REQUEST_CODE = 1;
    private static final int WRITE_DRIVER_REQUEST_CODE = 2;
    private static final int SHOW_DRIVER_REQUEST_CODE = 3;

    private TextView _statusText;
    private LinearLayout _statusButtonList;
    /**
     * Buttons added by addButton, in display order. clearButtons removes just these views from
     * _statusButtonList before each rebuild, so other children of that layout stay.
     */
    private List<Button> _statusButtons = new ArrayList<Button>();
    private ProgressBar _progress;
    /**
     * Reply handlers built in onCreateView. Each send call passes one of these, so they must exist
     * before any status button can be pressed.
     */
    private OrderRequest.Callback _cancelOrderCallback;
    private AlertChoiceDialogFragment.OnChoiceSelectedListener _confirmListener;
    private TimeDialogFragment.CustomTimeSetListener _timeSetListener;
    /**
     * Package-private because ChangeOrderListener hands it to DateDialogFragment. It leads on to
     * handleDateSet.
     */
    DatePickerDialog.OnDateSetListener _dateSetListener;
    private OrderRequest.Callback _changeOrderCallback;
    private OrderRequest.Callback _confirmOrderCallback;
    private OrderRequest.Callback _rateDriverCallback;
    private OrderRequest.Callback _writeDriverCallback;
    /**
     * Date chosen in the date dialog, with the month zero-based as DatePicker and
     * GregorianCalendar both use it. It is held until the time dialog answers so handleTimeSet can
     * combine both.
     */
    private int _selectedYear;
    private int _selectedMonth;
    private int _selectedDay;

    /**
     * Text of the message to the driver. It is cleared before the comment screen opens and set
     * from its result in handleCommentsResult.
     */
    private String _writeDriver;

    /**
     * Time in milliseconds of the last click isButtonReady accepted, shared by every status
     * button. Starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;

    /**
     * Booking reference that keys every order and status lookup. It is package-private so the
     * listener classes can read it, set by newInstance and carried across recreation by
     * onSaveOrRestoreInstanceState.
     */
    String _bookref;
    /**
     * Pickup time under edit in the change-order flow. ChangeOrderListener seeds it from the order
     * and handleTimeSet replaces it; handleChangeOrderButton then reads it for the request and
     * handleChangeOrderSuccess for the stored order.
     */
    Calendar _pickupTime;

    /**
     * Listens on the action registered in onCreateView. The first action char is the one
     * notifyStatusFragmentThatStatusListChanged broadcasts, so each status change this screen
     * records triggers a full rebuild through updateStatus. The second action type is accepted but
     * changes nothing for any message.
     */
    private CommonUtilities.CommonReceiver myReceiver = new CommonUtilities.CommonReceiver() {
        @Override
        public void onReceive(char action_type, String message) {
            // handle the message
            switch (action_type) {
                case '\u221a':
                    updateStatus();
                    break;
                case '\u00bf':
                    switch (message) {
                        case "\u01ff":
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Sets _bookref directly on the new instance instead of through an arguments bundle, so after
     * recreation its value comes only from onSaveOrRestoreInstanceState.
     */
    public static StatusDetailedFragment newInstance(String bookref) {
        StatusDetailedFragment fragment = new StatusDetailedFragment();
        fragment._bookref = bookref;
        return fragment;
    }

    /**
     * One hook serves both saving and restoring: the current _bookref goes in, and the value
     * MyBundle.val returns is assigned back.
     */
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle m) {
        _bookref = m.val(_bookref);
    }

    /**
     * The order of steps matters. Views are bound and all listeners and callbacks are created
     * before the receiver is registered and updateStatus runs, since updateStatus fills
     * _statusText and _statusButtonList and its buttons send requests with these callbacks. The
     * screen view is logged to analytics first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Trigger the initial hit for Analytics
        MyApp application = (MyApp) getActivity().getApplication();
        FirebaseAnalytics mTracker = application.getTracker();

        mTracker.setCurrentScreen(getActivity(), "Status details", null);

        View view = inflater.inflate(R.layout.statusdetailed, container, false);

        _statusText = (TextView)view.findViewById(R.id.status_text);
        _statusButtonList = (LinearLayout)view.findViewById(R.id.status_button_list);
        _progress = (ProgressBar)view.findViewById(R.id.status_progress);

        // Recreated with each view; it passes the picked date to handleDateSet, which opens the
        // time dialog.
        _dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                    int month, int dayOfMonth) {
                handleDateSet(year, month, dayOfMonth);
            }
        };

        // The time dialog reports the date too, so the fields set in handleDateSet are overwritten
        // with its values before handleTimeSet builds the calendar.
        _timeSetListener = new TimeDialogFragment.CustomTimeSetListener() {
            @Override
            public void onTimeAndDateSet(TimePicker view, int year, int month, int dayOfMonth, int hourOfDay, int minute) {
                _selectedYear = year;
                _selectedMonth = month;
                _selectedDay = dayOfMonth;
                handleTimeSet(hourOfDay, minute);
            }
        };

        // Each request callback follows one rule: a non-null reply goes to the success handler,
        // and a null reply goes to the failure handler with the exception. The four callbacks
        // below repeat this for change, confirm, rating and message requests.
        _cancelOrderCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if (reply != null)
                    handleCancelOrderSuccess(reply);
                else
                    handleCancelOrderFailed(e);
            }
        };

        // Answer to the cancel confirmation dialog. The positive button sends the cancel request;
        // the negative one leaves the order as it is.
        _confirmListener = new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
            @Override
            public void onPositiveButton() {
                cancelOrderButton();
            }
            @Override
            public void onNegativeButton() {
                cancelOrderOnNegativeButton();
            }
        };

        _changeOrderCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if (reply != null)
                    handleChangeOrderSuccess(reply);
                else
                    handleChangeOrderFailed(e);
            }
        };

        _confirmOrderCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if (reply != null)
                    handleConfirmOrderSuccess(reply);
                else
                    handleConfirmOrderFailed(e);
            }
        };

        _rateDriverCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if (reply != null)
                    handleRateDriverSuccess(reply);
                else
                    handleRateDriverFailed(e);
            }
        };

        _writeDriverCallback = new OrderRequest.Callback() {
            @Override
            public void onReply(OrderReply reply, Exception e) {
                if (reply != null)
                    handleWriteDriverSuccess(reply);
                else
                    handleWriteDriverFailed(e);
            }
        };

        Activity activity = getActivity();
        // Registered here and unregistered in onDestroyView, so each created view holds one
        // registration. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        activity.registerReceiver(myReceiver, new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));

        // First render; later renders come from myReceiver.
        updateStatus();

        makeTopbarNarrowerOnTablet(view, R.id.navbar);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregister Receiver
        Activity activity = getActivity();
        // Must stay paired with the registration in onCreateView.
        activity.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    // Remove all buttons from view and internal list
    private void clearButtons() {
        // Removes only the tracked buttons, then empties the list so the next addButton calls
        // start a fresh row.
        for (Button b : _statusButtons)
            _statusButtonList.removeView(b);
        _statusButtons.clear();
    }

    // Add a button and set it's text and enabled state
    private Button addButton(int labelId, boolean enabled, View.OnClickListener listener, boolean isCancelButtonStyle, boolean isOrderButtonStyle) {
        Button button = null;
        if (isCancelButtonStyle)
            button = new ActionButton(getActivity(), "cancel");
        else if (isOrderButtonStyle)
            button = new ActionButton(getActivity(), "order");
        else
            button = new ActionButton(getActivity());
        // labelId is a string resource id, so setText(int) resolves it.
        button.setText(labelId);
        button.setEnabled(enabled);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               // A rejected click does not move lastClickTime, so rapid taps stay blocked until a
               // full second after the last accepted one.
               if (isButtonReady()) {
                   if(listener != null){
                       Log.d("DEBUG", "-- debug -- :: onClick() --> StatusDetailedFragment");
                       listener.onClick(v);
                    }
               }
            }
        });
        _statusButtonList.addView(button);
        _statusButtons.add(button);
        return button;
    }

    /**
     * Wraps s in one foreground-colour span running from index 0 to its length. fixColours later
     * finds and recolours these spans.
     */
    private SpannableString colouredText(String s, int colour) {
        SpannableString spannable = new SpannableString(s);
        spannable.setSpan(new ForegroundColorSpan(colour), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // Add a dated status line, bold and italic if requested
    private void appendStatusTextState(SpannableStringBuilder builder, boolean bold, StatusObject status, String state) {
        int begin = builder.length();
        builder.append(colouredText(status.getDateFormatted(false), ContextCompat.getColor(getContext(), R.color.special_accent_tint)));
        builder.append(colouredText(" — ", ContextCompat.getColor(getContext(), R.color.special_accent_tint)));
        builder.append(colouredText(state, ContextCompat.getColor(getContext(), R.color.special_accent_tint)));
        builder.append('\n');
        int end = builder.length();
        if (bold)
            builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Add text in the form "name: value"
    private void appendStatusTextAttribute(SpannableStringBuilder builder, String name, String value) {
        // Writes the name and colon in the regular text colour and the value in the accent tint,
        // followed by a newline.
        builder.append(colouredText(name, ContextCompat.getColor(getContext(), R.color.text_regular)));
        builder.append(colouredText(": ", ContextCompat.getColor(getContext(), R.color.text_regular)));
        builder.append(colouredText(value, ContextCompat.getColor(getContext(), R.color.special_accent_tint)));
        builder.append('\n');
    }

    // Add formatted text in the form "name: value"
    private void appendStatusTextFormattedAttribute(SpannableStringBuilder builder, String name, SpannableStringBuilder value) {
        // Same layout as appendStatusTextAttribute, but the value is appended with its own spans,
        // such as the attribute icons, and gets no colour of its own.
        builder.append(colouredText(name, ContextCompat.getColor(getContext(), R.color.text_regular)));
        builder.append(colouredText(": ", ContextCompat.getColor(getContext(), R.color.text_regular)));
        builder.append(value);
        builder.append('\n');
    }

    private void appendStatusTextAddress(SpannableStringBuilder builder, String address) {
        // Appends an already formatted, possibly multi-line address in the regular text colour.
        builder.append(colouredText(address, ContextCompat.getColor(getContext(), R.color.text_regular)));
        builder.append('\n');
    }

    /**
     * Rebuilds the status text and button row from the database. A first loop records, for each
     * state type, the first row of that type in list order. A second loop writes one line per row,
     * skipping GPS rows and any row whose state equals the previous written one, and adds buttons
     * only for the first written row, which the code treats as the current state.
     */
    private void updateStatus() {
        // delete old buttons
        clearButtons();

        // short-circuit this method if we have no bookref
        if (_bookref == null)
            return;
        // select status messages by bookref
        openDB();
        // Both loops depend on the order fetchStatusObjectList returns, since the first row
        // decides the buttons and the bold line.
        List<StatusObject> statusList = mDbHelper.fetchStatusObjectList(_bookref);

        // First row of each type, or null when none exists. Together they decide which rows show
        // details and which buttons are shown or enabled.
        StatusObject statusDrivingTowardsCustomer = null;
        StatusObject statusPaymentReceived = null;
        StatusObject statusCancelledByCustomer = null;
        StatusObject statusOrderRegistered = null;
        StatusObject statusRateDriver = null;
        StatusObject statusSendBill = null;
        
        for (StatusObject so: statusList) {
            StatusState state = so.getStatus_type();
            switch (state) {
                case STATE_ORDER_REGISTERED:
                    if (statusOrderRegistered == null)
                        statusOrderRegistered = so;
                    break;
                case STATE_DRIVING_TOWARDS_CUSTOMER:
                    if (statusDrivingTowardsCustomer == null)
                        statusDrivingTowardsCustomer = so;
                    break;
                case STATE_PAYMENT_RECEIVED:
                    if (statusPaymentReceived == null)
                        statusPaymentReceived = so;
                    break;
                case STATE_CANCELLED_BY_CUSTOMER:
                    if (statusCancelledByCustomer == null)
                        statusCancelledByCustomer = so;
                    break;
                case STATE_RATE_DRIVER:
                    if (statusRateDriver == null)
                        statusRateDriver = so;
                    break;
                case STATE_SEND_BILL:
                    if (statusSendBill == null)
                        statusSendBill = so;
                    break;
                default:
                    break;
            }
        }

        // If no statuses then close fragment
        if(statusList.size() == 0) {
            finish(); // closes this fragment
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Starting at STATE_UNKNOWN means a leading row of that state counts as a repeat and is
        // skipped too. Rows ARRIVED_AT_PICKUP, ARRIVED_AT_PICKUP, TAXIMETER_ON produce two lines.
        // GPS rows do not update previousState, so DRIVING, GPS, DRIVING also collapses to one
        // line.
        StatusState previousState = StatusState.STATE_UNKNOWN;

        // First pass: each status
        Boolean firstPass = true;
        for (StatusObject so: statusList) {
            StatusState state = so.getStatus_type();
            if (state == StatusState.STATE_NEW_GPS_POSITION)
                continue;
            if(state == previousState)
                continue;
            // Free-form data fields of the row: status_data1 feeds the taxi caption and
            // status_data2 the paid amount.
            String status_data1 = so.getStatus_data1();
            String status_data2 = so.getStatus_data2();
            switch (state) {
                case STATE_ORDER_REGISTERED:
                {
                    /**
                     * Text
                     */
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeOrderRegistered));
                    // Full order details print under the first ORDER_REGISTERED row only. Any
                    // later ORDER_REGISTERED row, such as the one handleChangeOrderSuccess writes,
                    // shows only its dated header, and so does any row whose order row is missing.
                    OrderObject orderObject = mDbHelper.fetchOrderObject(_bookref);
                    // The identity comparison means only the exact row picked in the first loop
                    // qualifies. The order lookup above still runs for every ORDER_REGISTERED row.
                    if (statusOrderRegistered == so && orderObject != null) {
                        appendStatusTextAttribute(builder, getString(R.string.status_detailed_OrderPickupTime_title), orderObject.getDateFormatted(true));
                        appendStatusTextAttribute(builder, getString(R.string.status_detailed_OrderPersonInfoName_title), orderObject.getOrderName());
                        appendStatusTextAttribute(builder, getString(R.string.status_detailed_OrderPersonInfoPhone_title), orderObject.getOrderPhone());
                        // The fixed price line appears only when the field is non-empty, shown as
                        // the price, a space and the currency string.
                        if (!MyStrings.emptyOrNull(orderObject.getOrderFixedPrice()))
                            appendStatusTextAttribute(builder, getString(R.string.status_detailed_OrderFixedPrice_title), orderObject.getOrderFixedPrice() + " " + getString(R.string.currency));
                        /**
                         * Attributes
                         */
                        List<String> attributes = orderObject.fetchOrderAttributes(mDbHelper);
                        // Attribute short names stored for the order are matched against the
                        // car-property list, and a name with no match adds nothing. Each match is
                        // drawn as an icon: the view is measured with 0 specs, which is
                        // MeasureSpec UNSPECIFIED, so it takes its preferred size. It is then laid
                        // out to that size and drawn onto a transparent bitmap of the same size.
                        ArrayList<OrderReply.Attribute> attributeList = mDbHelper.getCarpropertyList();
                        SpannableStringBuilder attributesText = new SpannableStringBuilder();
                        for (String shortname : attributes) {
                            OrderReply.Attribute attribute = PropertiesMenuItem.lookupAttribute(getActivity(), attributeList, shortname, false);
                            if (attribute != null) {
                                View iconView = PropertiesMenuItem.getIconViewForAttribute(getActivity(), attribute);
                                iconView.measure(0, 0);
                                Bitmap b = Bitmap.createBitmap(iconView.getMeasuredWidth(), iconView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                                iconView.layout(0, 0, b.getWidth(), b.getHeight());
                                Canvas c = new Canvas(b);
                                c.drawColor(Color.TRANSPARENT);
                                iconView.draw(c);
                                iconView.setBackgroundColor(Color.TRANSPARENT);
                                ImageSpan span = new ImageSpan(getActivity(), b, ImageSpan.ALIGN_BASELINE);
                                // Two spaces are appended and the image span covers only the
                                // second, leaving a gap before each icon. After two icons the text
                                // is four characters long, with icons at index 1 and 3.
                                attributesText.append("  ");
                                attributesText.setSpan(span, attributesText.length() - 1, attributesText.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                        // The options line appears only when at least one attribute resolved to an
                        // icon.
                        if (attributesText.length() > 0)
                            appendStatusTextFormattedAttribute(builder, getString(R.string.mainmenu_options_title), attributesText);
                        /**
                         * Addresses
                         */
                        AddressObject orderAddress = mDbHelper.fetchOrderAddress(orderObject.getOrderAddress_id());
                        // Pickup address lines are joined with newlines by toFormattedString and
                        // written without a label.
                        if (orderAddress != null)
                            appendStatusTextAddress(builder, orderAddress.getAddress().toFormattedString(getActivity(), "\n"));

                        // Airport pickups also show the order comments
                        if (orderAddress != null)
                            if (orderAddress.getName() != null)
                                if (orderAddress.getName().equals("AIRPORT_PICKUP"))
                                    appendStatusTextAttribute(builder, getString(R.string.comment_title), orderObject.getOrderComments());

                        /**
                         * Destination
                         */
                        AddressObject orderDestinationAddress = mDbHelper.fetchOrderAddress(orderObject.getOrderDestinationAddress_id());
                        // The destination title is written as an attribute with an empty value,
                        // giving the title and colon on their own line, with the address lines
                        // below it.
                        if (orderDestinationAddress != null) {
                            appendStatusTextAttribute(builder, getString(R.string.status_detailed_OrderDestination_title), "");
                            appendStatusTextAddress(builder, orderDestinationAddress.getAddress().toFormattedString(getActivity(), "\n"));
                        }

                        /**
                         * paymentMethodText
                         */
                        String paymentMethodText = getString(PaymentSettingsFragment.PaymentMethodCellType.valueOfInt(orderObject.getPaymentType().intValue()).getLabel());
                        // The payment type integer picks the label through PaymentMethodCellType.
                        // For the account type the account id is added in brackets, so a label L
                        // with id 42 reads L (42).
                        if (orderObject.getPaymentType() == PaymentSettingsFragment.PaymentMethodCellType.Account.getValue())
                            paymentMethodText += " (" + orderObject.getOrderAccountInfo().accountId + ")";
                        appendStatusTextAttribute(builder, getString(R.string.settings_payment_method), paymentMethodText);
                    }
                    break;
                }
                case STATE_DRIVING_TOWARDS_CUSTOMER: {
                    // Only the first DRIVING_TOWARDS_CUSTOMER row is written, as the taxi title,
                    // status_data1, a dash and the driving text. Later rows of that state write
                    // nothing but still count as the previous state.
                    if (statusDrivingTowardsCustomer == so) {
                        String caption = getString(R.string.status_MapViewTaxiTitle)
                                + " " + status_data1
                                + " - "
                                + getString(R.string.status_MessagesTypeDrivingTowardsCustomer);

                        appendStatusTextState(builder, firstPass, so, caption);

                    }
                    break;
                }
                case STATE_ARRIVED_AT_PICKUP:
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeArrivedAtPickup));
                    break;
                case STATE_TAXIMETER_ON:
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeTaximeterOn));
                    break;
                case STATE_TAXIMETER_OFF:
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeTaximeterOff));
                    break;
                case STATE_ARRIVED_AT_DESTINATION:
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeArrivedAtDestination));
                    break;
                case STATE_PAYMENT_RECEIVED: {
                    // status_data2 carries the amount, and the currency string is joined with no
                    // space. So 250 gives " = 250" followed directly by the currency text.
                    String paid = " = " + status_data2 + getString(R.string.currency);
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypePaymentReceived) + paid);
                    break;
                }
                case STATE_CANCELLED_BY_CUSTOMER:
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeCancelledByCustomer));
                    break;
                case STATE_CANCELLED_BY_DRIVER:
                    // A driver or booking cancellation line is hidden whenever the list also holds
                    // a customer cancellation, at any position.
                    if (statusCancelledByCustomer == null)
                        appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeCancelledByDriver));
                    break;
                case STATE_CANCELLED_BY_BOOKING:
                    if (statusCancelledByCustomer == null)
                        appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeCancelledByBooking) + " " + getString(R.string.company_name));
                    break;
                case STATE_SEARCHING_CAR:
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeSearchingCar));
                    break;
                case STATE_RATE_DRIVER:
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeRateDriver));
                    break;
                case STATE_NEW_GPS_POSITION:
                    break;
                // Any state without its own case, STATE_SEND_BILL included, is written with the
                // unknown-status text.
                case STATE_UNKNOWN:
                default:
                    appendStatusTextState(builder, firstPass, so, getString(R.string.status_MessagesTypeUnknown));
                    break;
            }

            // Buttons are only created for the first status in the list.
            if (!firstPass) {
                // Later rows only advance previousState for the duplicate check.
                previousState = state;
                continue;
            }

            // More buttons on statuses
            switch (state) {
                case STATE_DRIVING_TOWARDS_CUSTOMER:
                case STATE_TAXIMETER_ON:
                    // While the car is on its way or the meter runs, the driver can be shown on
                    // the map or sent a message.
                    addButtonShowDriver(true);
                    addButtonWriteDriver(true);
                    break;
                case STATE_PAYMENT_RECEIVED:
                case STATE_RATE_DRIVER:
                case STATE_SEND_BILL:
                case STATE_TAXIMETER_OFF:
                    // Rating stays enabled until a RATE_DRIVER row exists, which
                    // handleRateDriverSuccess writes. The bill button appears only once a payment
                    // row exists and stays enabled until a SEND_BILL row exists.
                    addButtonRateDriver(statusRateDriver == null ? true : false);
                    if (statusPaymentReceived != null)
                        addButtonSendBill(statusSendBill == null ? true : false);
                    break;
                case STATE_ORDER_REGISTERED:
                case STATE_SEARCHING_CAR:
                    // Confirmation opens once more than 600 seconds have passed since
                    // getConfirmedDate. With a confirmed time of 1000, the button is disabled at
                    // 1600 and enabled at 1601. Without an order row it stays disabled and no
                    // change button is added, but cancel is still offered.
                    OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
                    long currentTime = System.currentTimeMillis() / 1000;
                    boolean canConfirm = false;
                    if (orderObj != null)
                        if (currentTime > orderObj.getConfirmedDate() + 600)
                            canConfirm = true;
                    // orders with a fixed price cannot be changed
                    if (orderObj != null && MyStrings.emptyOrNull(orderObj.getOrderFixedPrice()))
                        addButtonChangeOrder(true);
                    addButtonCancelOrder(true);
                    addButtonConfirmOrder(canConfirm);
                    break;
                case STATE_CANCELLED_BY_CUSTOMER:
                case STATE_CANCELLED_BY_DRIVER:
                case STATE_CANCELLED_BY_BOOKING:
                case STATE_NEW_GPS_POSITION:
                    break;
                default:
                    Log.e("DEBUG", "Unhandled status!");
                    break;
            }
            // Reached only by the first written row, after which firstPass stays false for the
            // rest of the loop.
            previousState = state;
            firstPass = false;
        }
        // Closed only after both loops, since the order, address and attribute lookups inside them
        // need the open database.
        closeDB();

        // Remove trailing newlines!
        while ((builder.length() > 0) && (builder.charAt(builder.length() - 1) == '\n'))
            builder.delete(builder.length() - 1, builder.length());
        // The spans built above, colours and icons, stay on the TextView; sendBillButton later
        // copies them back out through getText().
        _statusText.setText(builder);
    }

    @Override
    public void onResume() {
        Log.d("DEBUG", "-- debug -- :: onResume() --> StatusDetailedFragment");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("DEBUG", "-- debug -- :: onPause() --> StatusDetailedFragment");
        super.onPause();
    }

    /**
     * Both handled codes come from screens opened as CommentFragment, which makes the casts hold.
     * Any other code is ignored.
     */
    @Override
    public void onFragmentResult(int requestCode, CommonFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: onFragmentResult(" + requestCode + ", " + fragment.getClass().getSimpleName() + ") --> StatusDetailedFragment");
        switch (requestCode) {
            case RATE_DRIVER_REQUEST_CODE:
                handleRateDriverResult((CommentFragment) fragment);
                break;
            case WRITE_DRIVER_REQUEST_CODE:
                handleCommentsResult((CommentFragment) fragment);
                break;
            default:
                break;
        }
    }

    /**
     * Only logs; no activity result is acted on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEBUG", "-- debug -- :: onActivityResult() --> StatusDetailedFragment");
    }

    /**
     * Uses ChangeOrderListener, which seeds _pickupTime and starts the date, time and
     * handleChangeOrderButton chain.
     */
    private void addButtonChangeOrder(boolean enabled) {
        addButton(R.string.status_detailed_button_title_changeOrder, enabled, new ChangeOrderListener(this), false, false);
    }

    /**
     * Declining the cancel dialog does nothing further.
     */
    private void cancelOrderOnNegativeButton() {
    }

    /**
     * Sends the cancel request after the user confirms. A missing order row, or any other
     * NullPointerException while building the request, is only logged: no dialog appears and the
     * progress bar is not shown. The database is closed in finally on every path.
     */
    private void cancelOrderButton() {
        // Get tracker.
        MyApp application = (MyApp) getActivity().getApplication();
        FirebaseAnalytics mTracker = application.getTracker();

        Bundle button_mainoption_cancel = new Bundle();
        button_mainoption_cancel.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Status detail");
        button_mainoption_cancel.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        button_mainoption_cancel.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Cancel order");
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, button_mainoption_cancel);

        Log.d("DEBUG", "-- debug -- :: cancelOrderButton() --> StatusDetailedFragment");

        openDB();
        try {
            OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
            if (orderObj == null) {
                // Thrown on purpose so a missing order takes the same logged path as other null
                // failures.
                throw new NullPointerException("orderObj");
            }

            OrderRequest request = new OrderRequest(getApplicationContext());
            request.setUserIdentification(orderObj.getOrderPhone());
            request.setOrderIdentification(orderObj.getOrderBookref());
            request.generateCancelOrderRequest();

            // Shown only once the request is built; the reply callback hides it.
            _progress.setVisibility(View.VISIBLE);

            request.send(_cancelOrderCallback, orderObj.getOrderUrl());
        } catch (NullPointerException e) {
            Log.e("DEBUG", "Cancelling order failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
        } finally {
            closeDB();
        }
    }

    /**
     * Re-sends the whole order as a mobile order request with the new _pickupTime, carrying over
     * contact, comments, capacity, addresses, attributes, fleets, account and SMS choices. Only
     * the pickup address is required; the destination is added when present. Any
     * NullPointerException, such as a missing order or a pickup with a null name, is logged and
     * nothing is sent.
     */
    private void handleChangeOrderButton() {
        Log.d("DEBUG", "-- debug -- :: handleChangeOrderButton() --> StatusDetailedFragment");
        openDB();
        try {
            OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
            if (orderObj == null)
                throw new NullPointerException("orderObj");

            // Same fixed location id as the rating and message requests use.
            Location location = mDbHelper.fetchLocationObject(1l);
            String pushid = mDbHelper.getConfigPushid();

            AddressObject addressObj = mDbHelper.fetchOrderAddress(orderObj.getOrderAddress_id());
            if (addressObj == null)
                throw new NullPointerException("addressObj");

            AddressObject destinationObj = mDbHelper.fetchOrderAddress(orderObj.getOrderDestinationAddress_id());

            // User info
            String username = mDbHelper.getConfigUsername();
            String passwd = mDbHelper.getConfigPassword();
            boolean isLoggedIn = mDbHelper.getConfigIsLoggedIn();
            String home = MyPreferences.INSTANCE.getHomeCompany();
            Iterable<String> pref = MyPreferences.INSTANCE.getPreferredCompanies();
            // Airport pickups are marked by the pickup address name. They send requiresInvoice as
            // false and setProcess as true, while other orders pass null for both.
            boolean isAirport = addressObj.getName().equals("AIRPORT_PICKUP") ? true : false;
            Boolean requiresInvoice = isAirport ? false : null;
            boolean smsOnArrival = MyPreferences.INSTANCE.getSMSAtArrival();
            boolean smsOnConfirmation = MyPreferences.INSTANCE.getSMSAtConfirmation();

            String comments = orderObj.getOrderComments();
            // The new arrival goes into the comment text in dd/MM/yy HH:mm with the US locale.
            // handleChangeOrderSuccess appends the same kind of stamp to the stored comments once
            // a non-error reply arrives.
            if (isAirport) {
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
                String date = f.format(_pickupTime.getTime());
                comments += "; new Arrival: " + date;
            }

            List<String> dbAttributes = orderObj.fetchOrderAttributes(mDbHelper);

            OrderRequest request = new OrderRequest(getApplicationContext());
            request.setUserIdentification(orderObj.getOrderPhone());
            request.setUserLocation(location);
            request.setOrderIdentification(orderObj.getOrderBookref());
            request.setPushToken(pushid);
            // _pickupTime must already be set, which handleTimeSet does just before calling this
            // method.
            request.setTime(_pickupTime.getTime(), requiresInvoice);
            request.setName(orderObj.getOrderName());
            request.setProcess(isAirport ? true : null, null);
            request.setComment(comments);
            // At least one passenger is requested: a stored count of 0 becomes 1, while 3 stays 3.
            request.setCapacity(orderObj.getOrderNumPeople() > 0 ? orderObj.getOrderNumPeople() : 1);

            request.addAddress(null, null, addressObj.getAddress(), "pickup");
            if (destinationObj != null) {
                request.addAddress(null, null, destinationObj.getAddress(), "destination");
            }
            request.addAttributes(dbAttributes);

            // For two app_provider values, airport pickups request the two extra attribute codes,
            // with the condition passed alongside each code.
            request.addAttributeIf(isAirport && getString(R.string.app_provider).equals("taxinord"), "LR");
            request.addAttributeIf(isAirport && getString(R.string.app_provider).equals("taxinord"), "CL");

            request.addAttributeIf(isAirport && getString(R.string.app_provider).equals("dantaxi"), "LR");
            request.addAttributeIf(isAirport && getString(R.string.app_provider).equals("dantaxi"), "CL");

            // The home company is added with the flag true, then each preferred company with
            // false, in iteration order.
            request.addFleet(home, true);
            for (String s : pref)
                request.addFleet(s, false);
            request.setAccount(username, passwd, isLoggedIn, orderObj.getOrderAccountInfo());
            // A disabled SMS preference passes null instead of a callback type.
            request.addCallback(smsOnArrival ? OrderRequest.CallbackType.OnArrival : null);
            request.addCallback(smsOnConfirmation ? OrderRequest.CallbackType.OnConfirmation : null);
            // Generated only after every field above is set, then sent to the order's own URL.
            request.generateMobileOrderRequest();

            _progress.setVisibility(View.VISIBLE);

            request.send(_changeOrderCallback, orderObj.getOrderUrl());

        } catch (NullPointerException e) {
            Log.e("DEBUG", "Changing order failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
        } finally {
            closeDB();
        }
    }

    /**
     * The button only opens a confirmation dialog; the request itself is sent through
     * cancelOrderButton by _confirmListener's positive button. The last flags give it the cancel
     * style.
     */
    private void addButtonCancelOrder(boolean enabled) {
        addButton(R.string.status_detailed_button_title_cancelOrder, enabled, new View.OnClickListener() {
            public void onClick(View v) {

                startDialogFragment(AlertChoiceDialogFragment.newInstance(
                        getString(R.string.status_detailed_button_title_cancelOrder),
                        "",
                        R.string.status_detailed_button_cancelOrder_yes,
                        R.string.status_detailed_button_cancelOrder_no,
                        _confirmListener),
                        "alertchoicedialog");
            }
        }, true, false);
    }

    /**
     * Order-styled button that logs an analytics event and sends the confirmation straight away,
     * with no dialog.
     */
    private void addButtonConfirmOrder(boolean enabled) {
        addButton(R.string.status_detailed_button_title_confirmOrder, enabled, new View.OnClickListener() {
            public void onClick(View v) {

                // Get tracker.
                MyApp application = (MyApp) getActivity().getApplication();
                FirebaseAnalytics mTracker = application.getTracker();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Status detail");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
                bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Confirm order");
                mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                confirmOrderButton();
            }
        }, false, true);
    }

    /**
     * Sends a confirmation for the order; a missing order is only logged, with no progress bar and
     * no dialog. A successful reply stamps the confirmed date, which keeps the button disabled in
     * updateStatus for the next 600 seconds.
     */
    private void confirmOrderButton() {
        Log.d("DEBUG", "-- debug -- :: confirmOrderButton() --> StatusDetailedFragment");
        openDB();
        try {
            OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
            if (orderObj == null)
                throw new NullPointerException("orderObj");

            OrderRequest request = new OrderRequest(getApplicationContext());
            request.setUserIdentification(orderObj.getOrderPhone());
            request.setOrderIdentification(orderObj.getOrderBookref());
            request.generateConfirmOrderRequest();

            _progress.setVisibility(View.VISIBLE);

            request.send(_confirmOrderCallback, orderObj.getOrderUrl());
        } catch (NullPointerException e) {
            Log.e("DEBUG", "Confirming order failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
        } finally {
            closeDB();
        }
    }

    /**
     * Opens the comment screen with stars. Its result returns through onFragmentResult to
     * handleRateDriverResult.
     */
    private void addButtonRateDriver(boolean enabled) {
        addButton(R.string.status_detailed_button_title_rateDriver, enabled, new View.OnClickListener() {
            public void onClick(View v) {
                CommentFragment fragment = CommentFragment.newInstance("", true /*with stars*/);
                startFragmentForResult(fragment, RATE_DRIVER_REQUEST_CODE);
            }
        }, false, false);
    }

    /**
     * Sends the stars as a decimal string together with the comment. The caller has already shown
     * the progress bar, so a failure here calls handleRateDriverFailed to hide it and show the
     * error dialog, unlike the cancel and confirm paths.
     */
    private void handleRateDriverButton(String comments, int stars) {
        Log.d("DEBUG", "-- debug -- :: handleRateDriverButton() --> StatusDetailedFragment");
        openDB();
        try {
            OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
            if (orderObj == null)
                throw new NullPointerException("orderObj");

            Location location = mDbHelper.fetchLocationObject(1l);


            OrderRequest request = new OrderRequest(getApplicationContext());
            request.setUserIdentification(orderObj.getOrderPhone());
            request.setUserLocation(location);
            request.setOrderIdentification(orderObj.getOrderBookref());
            request.setRating(String.valueOf(stars));
            request.setComment(comments);
            request.generateSubmitRatingRequest();

            request.send(_rateDriverCallback, orderObj.getOrderUrl());
        } catch (NullPointerException e) {
            Log.e("DEBUG", "Rating driver failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
            handleRateDriverFailed(e);
        } finally {
            closeDB();
        }
    }

    /**
     * Opens the comment screen without stars and with an empty draft. The result reaches
     * handleCommentsResult through WRITE_DRIVER_REQUEST_CODE.
     */
    private void addButtonWriteDriver(boolean enabled) {
        addButton(R.string.status_detailed_button_title_writeDriver, enabled, new View.OnClickListener() {
            public void onClick(View v) {
                _writeDriver = "";
                CommentFragment fragment = CommentFragment.newInstance(_writeDriver, false /*with stars*/);
                startFragmentForResult(fragment, WRITE_DRIVER_REQUEST_CODE);
            }
        }, false, false);
    }

    /**
     * Stores the message in _writeDriver and sends it as a message request. Success only hides the
     * progress bar, so the screen stays open and no status row is written.
     */
    private void handleWriteDriverButton(String comments) {
        Log.d("DEBUG", "-- debug -- :: handleWriteDriverButton() --> StatusDetailedFragment");
        _writeDriver = comments;
        openDB();
        try {
            OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
            if (orderObj == null)
                throw new NullPointerException("orderObj");

            Location location = mDbHelper.fetchLocationObject(1l);

            OrderRequest request = new OrderRequest(getApplicationContext());
            request.setUserIdentification(orderObj.getOrderPhone());
            request.setUserLocation(location);
            request.setOrderIdentification(orderObj.getOrderBookref());
            request.setMessage(comments);
            request.generateSendMessageRequest();

            request.send(_writeDriverCallback, orderObj.getOrderUrl());
        } catch (NullPointerException e) {
            Log.e("DEBUG", "Writing to driver failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
            handleWriteDriverFailed(e);
        } finally {
            closeDB();
        }
    }

    private void addButtonShowDriver(boolean enabled) {
        addButton(R.string.status_detailed_button_title_showDriver, enabled, new ShowDriverListener(this), false, false);
    }

    /**
     * Package-private for ShowDriverListener. Reads the order and its pickup address, closes the
     * database, then opens the map screen in status mode, passing the pickup address and _bookref.
     */
    final void showDriverButton() {
        Log.d("DEBUG", "-- debug -- :: showDriverButton() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        openDB();
        OrderObject order = mDbHelper.fetchOrderObject(_bookref);
        AddressObject pickup = mDbHelper.fetchOrderAddress(order.getOrderAddress_id());

        closeDB();

        startFragmentForResult(SelectLocationOpenStreetFragment.newInstance(
                false /*multiAddressMode*/,
                "" /*supplement*/,
                pickup.getAddress() /*args*/,
                null /*globalPropertyList*/,
                true /*statusMode*/,
                _bookref /*statusBookref*/
        ), SHOW_DRIVER_REQUEST_CODE);
    }

    /**
     * Bill button; handing the status text to a mail app happens in sendBillButton.
     */
    private void addButtonSendBill(boolean enabled) {
        addButton(R.string.status_detailed_button_title_sendBill, enabled, new View.OnClickListener() {
            public void onClick(View v) {
                sendBillButton();
            }
        }, false, false);
    }

    /**
     * Replaces every foreground colour span with one of inverted brightness and the same UV
     * direction. Each channel is decoded with gamma 2.2 and turned into YUV; luma becomes 1 minus
     * Y and chroma is scaled by the same ratio. The result is converted back, clamped to 0..1,
     * re-encoded and rounded. White becomes black, black becomes white (255 on each channel), and
     * grey 128 becomes about 228.
     */
    private void fixColours(SpannableStringBuilder builder) {
        // Gamma-correct dark colours for white background
        int length = builder.length();
        ForegroundColorSpan spans[] = builder.getSpans(0, length, ForegroundColorSpan.class);
        // getSpans returns a snapshot array, so the replacement spans added in the loop are not
        // visited again.
        for (ForegroundColorSpan span: spans) {
            // Invert the luma in linear YUV space and scale the chroma by the same ratio

            int color = span.getForegroundColor();
            int ir = Color.red(color);
            int ig = Color.green(color);
            int ib = Color.blue(color);

            double r = Math.pow(ir / 255.0, 2.2);
            double g = Math.pow(ig / 255.0, 2.2);
            double b = Math.pow(ib / 255.0, 2.2);

            double y = 0.299 * r + 0.587 * g + 0.114 * b;
            double u = -0.14713 * r - 0.28886 * g + 0.436 * b;
            double v = 0.615 * r - 0.51499 * g - 0.10001 * b;

            double inverted = 1.0 - y;
            // The tiny constant keeps the ratio finite when Y is 0, as for black. There u and v
            // are 0, so the huge scale leaves them at 0.
            double scale = (inverted + 0.00000001) / (y + 0.00000001);
            u *= scale;
            v *= scale;
            y = inverted;

            r = y + 1.13983 * v;
            g = y - 0.39465 * u - 0.58060 * v;
            b = y + 2.03211 * u;

            // Clamping is needed because the scaled chroma can push channels outside 0..1, and pow
            // on a negative base gives NaN.
            r = Math.min(Math.max(r, 0.0), 1.0);
            g = Math.min(Math.max(g, 0.0), 1.0);
            b = Math.min(Math.max(b, 0.0), 1.0);

            // Adding 0.5 before the int cast rounds to the nearest value: 1.0 yields 255.5, which
            // casts to 255.
            r = 0.5 + 255.0 * Math.pow(r, 1 / 2.2);
            g = 0.5 + 255.0 * Math.pow(g, 1 / 2.2);
            b = 0.5 + 255.0 * Math.pow(b, 1 / 2.2);

            ir = (int) r;
            ig = (int) g;
            ib = (int) b;

            // The new span takes the old one's start, end and flags. Color.rgb makes it opaque
            // whatever the old alpha was.
            builder.setSpan(new ForegroundColorSpan(Color.rgb(ir, ig, ib)),
                    builder.getSpanStart(span), builder.getSpanEnd(span), builder.getSpanFlags(span));
            builder.removeSpan(span);
        }
    }

    /**
     * Builds a mail body with a bold heading between separator lines followed by a copy of the
     * status text, passes it through fixColours, and offers a chooser. The message/rfc822 type
     * asks for apps that handle mail, and an ActivityNotFoundException is answered with a toast.
     */
    private void sendBillButton() {
        Log.d("DEBUG", "-- debug -- :: sendBillButton() --> StatusDetailedFragment");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.status_detailed_email_subject));

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("\n\n————\n");
        int begin = builder.length();
        builder.append(getString(R.string.status_detailed_email_body));
        int end = builder.length();
        builder.setSpan(new StyleSpan(Typeface.BOLD), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\n————\n");
        // getText() still holds the coloured spans and icon images from updateStatus, so
        // fixColours has spans to recolour.
        builder.append(_statusText.getText());
        builder.append("\n————\n");

        fixColours(builder);

        // The builder itself is the extra, a CharSequence, so its styling travels with it.
        intent.putExtra(Intent.EXTRA_TEXT, builder);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.status_detailed_email_title)));
        } catch (ActivityNotFoundException e) {
            MyApplication.INSTANCE.longToast(getString(R.string.status_detailed_email_no_clients));
        }
    }

    /**
     * An empty message sends nothing and leaves the progress bar hidden. Otherwise the bar is
     * shown before the request goes out.
     */
    private void handleCommentsResult(CommentFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handleCommentsResult() --> StatusDetailedFragment");
        _writeDriver = fragment.getComment();
        if (_writeDriver.isEmpty())
            return;

        _progress.setVisibility(View.VISIBLE);

        handleWriteDriverButton(_writeDriver);
    }

    /**
     * Returns without sending only when there are no stars, a negative count, and no comment. A
     * comment with stars -1 is still sent, as rating -1.
     */
    private void handleRateDriverResult(CommentFragment fragment) {
        Log.d("DEBUG", "-- debug -- :: handleRateDriverResult() --> StatusDetailedFragment");
        String comment = fragment.getComment();
        int stars = fragment.getStars();

        if (stars < 0 && comment.isEmpty())
            return;

        _progress.setVisibility(View.VISIBLE);

        handleRateDriverButton(comment, stars);
    }

    /**
     * Hides progress and closes the screen first. When displayErrorIfIsError returns true nothing
     * is stored. Otherwise a CANCELLED_BY_CUSTOMER row stamped with the current time in seconds is
     * added and the change broadcast, so updateStatus then shows that row and hides driver and
     * booking cancellations.
     */
    private void handleCancelOrderSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleCancelOrderSuccess() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        finish();

        if (displayErrorIfIsError(reply))
            return;

        openDB();
        OrderObject orderObj = mDbHelper.fetchOrderObject(_bookref);
        if (orderObj != null) {
            long now = System.currentTimeMillis() / 1000;
            long order_id = orderObj.getOrderId();
            int state = StatusState.STATE_CANCELLED_BY_CUSTOMER.value;
            // The state goes in as its integer text, such as 7, which
            // StatusState.fromValue(String) maps back. The four data fields are 0.
            mDbHelper.createStatusObject(_bookref, now, String.valueOf(state), "0", "0", "0", "0", order_id);
        }
        closeDB();

        notifyStatusFragmentThatStatusListChanged();
    }

    private void handleCancelOrderFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleCancelOrderFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        startDialogFragment(AlertDialogFragment.newInstance(
                R.string.order_error_generic_title,
                R.string.order_error_generic), "alertdialog");
    }

    /**
     * Mirrors the accepted change locally. The order's date gets _pickupTime in seconds (90000 ms
     * becomes 90), and airport orders get the same arrival stamp the request carried appended to
     * their stored comments. A fresh ORDER_REGISTERED row is then added before the broadcast.
     */
    private void handleChangeOrderSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleChangeOrderSuccess() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        finish();

        if (displayErrorIfIsError(reply))
            return;

        openDB();
        OrderObject orderObject = mDbHelper.fetchOrderObject(_bookref);
        orderObject.setDate(_pickupTime.getTimeInMillis() / 1000); // Note the /1000
        long order_id = orderObject.getOrderId();

        AddressObject addressObject = mDbHelper.fetchOrderAddress(orderObject.getOrderAddress_id());
        // A pickup with a null name skips the comment stamp; checking for null first keeps equals
        // from being called on null.
        if (addressObject.getName() != null)
            if (addressObject.getName().equals("AIRPORT_PICKUP")){
                // Airport pickups get the new arrival time appended to the comments
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
                String date_replace = f.format(_pickupTime.getTime());
                String comments = orderObject.getOrderComments();
                comments += "; new Arrival: " + date_replace;
                orderObject.setOrderComments(comments);
            }
        mDbHelper.updateOrder(order_id, orderObject);
        long now = System.currentTimeMillis() / 1000;
        int state = StatusState.STATE_ORDER_REGISTERED.value;
        mDbHelper.createStatusObject(_bookref, now, String.valueOf(state), "0", "0", "0", "0", order_id);
        closeDB();

        notifyStatusFragmentThatStatusListChanged();
    }

    private void handleChangeOrderFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleChangeOrderFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        startDialogFragment(AlertDialogFragment.newInstance(
                R.string.order_error_generic_title,
                R.string.order_error_generic), "alertdialog");
    }

    /**
     * Stamps the confirmed time with the current time in seconds, which updateStatus compares
     * against to keep the confirm button off for 600 seconds.
     */
    private void handleConfirmOrderSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleConfirmOrderSuccess() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        finish();

        if (displayErrorIfIsError(reply))
            return;

        openDB();
        OrderObject orderObject = mDbHelper.fetchOrderObject(_bookref);
        orderObject.setConfirmedDate(System.currentTimeMillis() / 1000);
        long order_id = orderObject.getOrderId();
        mDbHelper.updateOrder(order_id, orderObject);
        closeDB();

        notifyStatusFragmentThatStatusListChanged();
    }

    private void handleConfirmOrderFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleConfirmOrderFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        startDialogFragment(AlertDialogFragment.newInstance(
                R.string.order_error_generic_title,
                R.string.order_error_generic), "alertdialog");
    }

    /**
     * Writes a RATE_DRIVER row, which makes updateStatus create the rate button disabled. The
     * order id comes from fetchOrder_id instead of loading the order.
     */
    private void handleRateDriverSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleRateDriverSuccess() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        finish();

        if (displayErrorIfIsError(reply))
            return;

        openDB();
        long now = System.currentTimeMillis() / 1000;
        long order_id = mDbHelper.fetchOrder_id(_bookref);
        int state = StatusState.STATE_RATE_DRIVER.value;
        mDbHelper.createStatusObject(_bookref, now, String.valueOf(state), "0", "0", "0", "0", order_id);
        closeDB();

        notifyStatusFragmentThatStatusListChanged();
    }

    private void handleRateDriverFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleRateDriverFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        startDialogFragment(AlertDialogFragment.newInstance(
                R.string.order_error_generic_title,
                R.string.order_error_generic), "alertdialog");
    }

    /**
     * Unlike the other success handlers, it neither closes the screen nor records anything.
     */
    private void handleWriteDriverSuccess(OrderReply reply) {
        Log.d("DEBUG", "-- debug -- :: handleWriteDriverSuccess() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
    }

    private void handleWriteDriverFailed(Exception e) {
        Log.d("DEBUG", "-- debug -- :: handleWriteDriverFailed() --> StatusDetailedFragment");
        _progress.setVisibility(View.GONE);
        startDialogFragment(AlertDialogFragment.newInstance(
                R.string.order_error_generic_title,
                R.string.order_error_generic), "alertdialog");
    }

    /**
     * Combines the stored date with the picked hour and minute in the default time zone, with
     * seconds and milliseconds at zero. It then sends the change request at once.
     */
    private void handleTimeSet(int hourOfDay, int minute) {
        Log.d("DEBUG", "-- debug -- :: handleTimeSet() --> StatusDetailedFragment");
        _pickupTime = new GregorianCalendar(_selectedYear, _selectedMonth, _selectedDay, hourOfDay, minute);
        handleChangeOrderButton();
    }

    /**
     * Stores the picked date, then opens the time dialog preset to _pickupTime's hour and minute,
     * which ChangeOrderListener filled from the order.
     */
    private void handleDateSet(int year, int month, int day) {
        Log.d("DEBUG", "-- debug -- :: handleDateSet() --> StatusDetailedFragment");
        _selectedYear = year;
        _selectedMonth = month;
        _selectedDay = day;

        startDialogFragment(TimeDialogFragment.newInstance(_pickupTime.get(Calendar.HOUR_OF_DAY), _pickupTime.get(Calendar.MINUTE), _timeSetListener, _selectedYear, _selectedMonth, _selectedDay), "timedialog");
    }

    /**
     * Logging wrapper around mDbHelper; each openDB call in this class has a closeDB later in the
     * same method.
     */
    private void openDB() {
        Log.d("DEBUG", "-- debug -- :: openDB() --> StatusDetailedFragment");
        mDbHelper.open();
    }

    private void closeDB() {
        Log.d("DEBUG", "-- debug -- :: closeDB() --> StatusDetailedFragment");
        mDbHelper.close();
    }

    /**
     * Debounce shared by all status buttons: a click counts only if more than 1000 ms have passed
     * since the last accepted one. With a click accepted at 5000, clicks at 5800 and 6000 are
     * dropped and one at 6001 passes.
     */
    private boolean isButtonReady() {
        Log.d("DEBUG", "-- debug -- :: isButtonReady() --> StatusDetailedFragment");
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        if (elapsedTime <= 1000) {
            return false;
        } else {
            lastClickTime = currentClickTime;
            return true;
        }
    }

    /**
     * Broadcasts the same action char that myReceiver rebuilds on, with an empty message.
     */
    private void notifyStatusFragmentThatStatusListChanged() {
        CommonUtilities.displayMessage(getActivity(), '\u221a', "");
    }

    // STATUS STATES CONSTANTS
    public enum StatusState {
        /**
         * Each constant holds its stored integer code, 0 to 14 in declaration order, plus a delete
         * flag, a map flag and a display symbol. Status rows store the code as text.
         */
        STATE_ORDER_REGISTERED(0, false, false, '○'),
        STATE_DRIVING_TOWARDS_CUSTOMER(1, false, true, '◎'),
        STATE_ARRIVED_AT_PICKUP(2, false, true, '◎'),
        STATE_TAXIMETER_ON(3, false, false, '◎'),
        STATE_TAXIMETER_OFF(4, true, false, '●'),
        STATE_ARRIVED_AT_DESTINATION(5, false, false, '◎'),
        STATE_PAYMENT_RECEIVED(6, true, false, '●'),
        STATE_CANCELLED_BY_CUSTOMER(7, true, false, '×'),
        STATE_CANCELLED_BY_DRIVER(8, true, false, '×'),
        STATE_CANCELLED_BY_BOOKING(9, true, false, '×'),
        STATE_SEARCHING_CAR(10, false, false, '○'),
        STATE_UNKNOWN(11, true, false, '?'),
        STATE_NEW_GPS_POSITION(12, false, true, '◎'),
        STATE_RATE_DRIVER(13, true, false, '●'),
        STATE_SEND_BILL(14, true, false, '●');

        /**
         * Cached because values() returns a new array copy on each call.
         */
        private static final StatusState[] values = StatusState.values();

        public final int value;
        public final boolean canDelete;
        public final boolean canShowOnMap;
        public final char symbol;
        StatusState(int value, boolean canDelete, boolean canShowOnMap, char symbol) {
            this.value = value;
            this.canDelete = canDelete;
            this.canShowOnMap = canShowOnMap;
            this.symbol = symbol;
        }
        /**
         * Linear search by code. An unmatched code such as 15 is logged with a stack trace from a
         * new IndexOutOfBoundsException, which is printed rather than thrown, and maps to
         * STATE_UNKNOWN.
         */
        public static StatusState fromValue(int value) {
            for (StatusState t : values)
                if (t.value == value)
                    return t;
            Log.e("DEBUG", "Invalid StatusState " + value);
            new IndexOutOfBoundsException().printStackTrace();
            return STATE_UNKNOWN;
        }
        /**
         * Parses the stored text first, so 7 gives STATE_CANCELLED_BY_CUSTOMER. Text that is not
         * an integer throws NumberFormatException before any lookup.
         */
        public static StatusState fromValue(String value) {
            return fromValue(Integer.parseInt(value));
        }
    }
}
