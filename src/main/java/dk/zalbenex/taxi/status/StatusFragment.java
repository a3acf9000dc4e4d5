package dk.zalbenex.taxi.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tjeannin.apprate.AppRate;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.FontableTextView;
import dk.pelvovia.view.IconableTextView;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatusFragment extends CommonFragment  {

	//*****************************************************************
	//************************* Variables *****************************
	//*****************************************************************
	
	public static final String TITLE_KEY           = "title";
	public static final String STATUS_KEY          = "status";
	public static final String ORDERTEXT_KEY       = "ordertext";
	public static final String EDIT_VALUE_ON_CLICK_KEY = "editonclick";
	public static final String RETURN_VALUE_ON_CLICK_KEY  = "returnonclick";
	
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated; the
	 * holder is stored as the row's tag and read back when ListView hands in a recycled row.
	 */
	private static class ElementHolder {
		FontableTextView title;
		FontableTextView username;
		FontableTextView address;
		FontableTextView payment;
		FontableTextView status;
		IconableTextView image;
		IconableTextView paymentIcon;
		IconableTextView statusIcon;
	}

    /**
     * Binds StatusListObject rows to R.layout.status_row. As an inner class it reads and writes
     * fragment state (_rateAppNow, myTimer, _returnOnClick) and uses the fragment's getString.
     */
    private class ItemArrayAdapter extends ArrayAdapter<StatusListObject> {
	     private Context _context;
	     private List<StatusListObject> _list;
	     private int _resourceId;
	
	    /**
	     * The list reference is kept for position lookups in getView; loadList passes _list
	     * itself. The context must be an Activity, because getView casts it to get the layout
	     * inflater.
	     */
	    public ItemArrayAdapter(Context context, int resourceId, List<StatusListObject> objects) {
	        super(context, resourceId, objects);
	        this._context = context;
	        this._list = objects;
	        this._resourceId = resourceId;
	    }
	
	    /**
	     * (Note from android documentation:
	     *
	     * Get a View that displays the data at the specified
	     * position in the data set. You can either create a
	     * View manually or inflate it from an XML layout file.
	     * If the View can instead be recycled, pass it into this
	     * method as ConvertView.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View rowView = convertView;
	        Log.d("DEBUG", "-- debug -- getView() :: ItemArrayAdapter --> StatusFragment");

            // Check if already created holder objects aka ViewHolder
	        ElementHolder hold;
	        // A null convertView means there is no recycled row, so the layout is inflated and a
	        // new holder is built; otherwise the holder saved in the tag is reused.
	        if (rowView == null) {
	            // Inflate view
	            LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
	            // attachToRoot is false because ListView attaches the returned row itself.
	            rowView = inflater.inflate(_resourceId, parent, false);
	            
	            // New holder
	            hold = new ElementHolder();
	            hold.title     = (FontableTextView) rowView.findViewById(R.id.title);
	            hold.username  = (FontableTextView) rowView.findViewById(R.id.username);
	            hold.address   = (FontableTextView) rowView.findViewById(R.id.address);
	            hold.payment   = (FontableTextView) rowView.findViewById(R.id.payment);
	            hold.paymentIcon = (IconableTextView) rowView.findViewById(R.id.paymentIcon);
	            hold.status    = (FontableTextView) rowView.findViewById(R.id.status);
	            hold.image     = (IconableTextView) rowView.findViewById(R.id.details);
	            hold.statusIcon = (IconableTextView) rowView.findViewById(R.id.status_icon);
	            rowView.setTag(hold);
	        }  else {
                // Get existing hold object
                hold = (ElementHolder) convertView.getTag();
            }
	        
	        // Fill hold
	        StatusListObject list_item = _list.get(position);
	        OrderObject order_object = list_item.getOrderObject();
	        AddressObject address_object = list_item.getAddressObject();
	        // The status may be null for an order, and that case is handled first, before the
	        // order or address is read.
	        final StatusObject status_object = list_item.getStatusObject();

	        // With no status, every field shows "?" with default icons and the method returns
	        // early, so such rows neither set _rateAppNow nor start the rating timer.
	        if (status_object == null){
    	        hold.title.setText("?");
                hold.username.setText("?");
                hold.address.setText("?");
                hold.payment.setText("?");
                hold.status.setText("?");
                hold.paymentIcon.setText(R.string.cash);
                hold.image.setText(R.string.chevron);
                hold.statusIcon.setText(R.string.info);
                return rowView;
	        }

	        int imageId = R.string.info;
	        String statusDataInfo = "";
	        String statusDataSuffix = "";
            // Meaning depends on the state: data1 is shown as the taxi designation while driving
            // towards the customer, and data2 as the amount once payment is received.
            String statusData1 = status_object.getStatus_data1();
            String statusData2 = status_object.getStatus_data2();
            int messageResourceId = R.string.status_MessagesTypeUnknown;
            final String company      = _context.getString(R.string.app_name);
            final String currency     = _context.getString(R.string.currency);
            // Only read when the payment type is Account, to show its id.
            AccountInfo accountInfo   = order_object.getOrderAccountInfo();
            
            int SpecialAccentColor =  _context.getResources().getColor(R.color.special_accent_tint);
            int TextAccentColor =  _context.getResources().getColor(R.color.text_accent);
            
            hold.title.setText(order_object.getDateFormatted(true));
            final String  uesrname_text =  order_object.getOrderName();
            final String  address_text = address_object.getAddress().toFormattedString(_context, ", ");

            hold.username.setText(uesrname_text);
            hold.address.setText(address_text);
            // The special accent is the default colour, and cancelled or unknown states override
            // it below. Setting it on every bind also resets a recycled row that last showed a
            // cancelled order.
            hold.status.setTextColor(SpecialAccentColor);


            StatusDetailedFragment.StatusState statusType = status_object.getStatus_type();

            
            // Maps the state to a message resource and an icon. STATE_NEW_GPS_POSITION keeps the
            // defaults (unknown message, info icon), and STATE_RATE_DRIVER keeps the info icon.
            switch (statusType){
            case STATE_ORDER_REGISTERED:
                messageResourceId = R.string.status_MessagesTypeOrderRegistered;
                imageId = R.string.order;
                break;
            case STATE_DRIVING_TOWARDS_CUSTOMER:
                messageResourceId = R.string.status_MessagesTypeDrivingTowardsCustomer;
                imageId = R.string.taxi_ontheway;
                // Prefixes the message with the taxi title and statusData1, for example "<taxi
                // title> 42 - <driving message>".
                statusDataInfo = getString(R.string.status_MapViewTaxiTitle) + " " + statusData1 + " - ";
                break;
            case STATE_ARRIVED_AT_PICKUP:
                messageResourceId = R.string.status_MessagesTypeArrivedAtPickup;
                imageId = R.string.taxi_start;
                break;
            case STATE_TAXIMETER_ON:
                messageResourceId = R.string.status_MessagesTypeTaximeterOn;
                imageId = R.string.taximeter_on;
                break;
            case STATE_TAXIMETER_OFF:
                messageResourceId = R.string.status_MessagesTypeTaximeterOff;
                imageId = R.string.taximeter_off;
                break;
            case STATE_ARRIVED_AT_DESTINATION:
                messageResourceId = R.string.status_MessagesTypeArrivedAtDestination;
                imageId = R.string.taxi_end;
                break;
            case STATE_PAYMENT_RECEIVED:
                // Read and cleared by the next Timer_Tick, so seeing a paid order on screen leads
                // to the rating check.
                _rateAppNow = true;
                messageResourceId = R.string.status_MessagesTypePaymentReceived;
                imageId = R.string.payment;
                // For statusData2 "120" this gives " = 120" followed by the currency string,
                // appended after the message.
                statusDataSuffix = " = " + statusData2 + currency;
                break;
            case STATE_RATE_DRIVER:
                _rateAppNow = true;
                messageResourceId = R.string.status_MessagesTypeRateDriver;
                break;
            case STATE_NEW_GPS_POSITION:
                break;
            case STATE_SEARCHING_CAR:
                messageResourceId = R.string.status_MessagesTypeSearchingCar;
                imageId = R.string.search_car;
                break;
            case STATE_CANCELLED_BY_CUSTOMER:
                messageResourceId = R.string.status_MessagesTypeCancelledByCustomer;
                imageId = R.string.order_canceled;
                hold.status.setTextColor(TextAccentColor);
                break;
            case STATE_CANCELLED_BY_BOOKING:
                messageResourceId = R.string.status_MessagesTypeCancelledByBooking;
                imageId = R.string.order_canceled;
                hold.status.setTextColor(TextAccentColor);
                break;
            case STATE_CANCELLED_BY_DRIVER:
                messageResourceId = R.string.status_MessagesTypeCancelledByDriver;
                imageId = R.string.order_canceled;
                hold.status.setTextColor(TextAccentColor);
                break;
            case STATE_UNKNOWN:
            default:
                messageResourceId = R.string.status_MessagesTypeUnknown;
                imageId = R.string.info;
                hold.status.setTextColor(TextAccentColor);
                break;
            }
            
            String message = statusDataInfo + getString(messageResourceId) + statusDataSuffix;
            // Final row text: "<status date> - <prefix><message><suffix>".
            final String status_text = status_object.getDateFormatted(true) + " - " + message;
            hold.status.setText(status_text);
            
            // Payment type values come from PaymentSettingsFragment's cell types; any value that
            // matches none of the three is shown as cash.
            if (order_object.getPaymentType() == PaymentSettingsFragment.PaymentMethodCellType.Cash.getValue()){
            	hold.paymentIcon.setText(R.string.cash);
            	hold.payment.setText(getString(R.string.settings_payment_method_cash));
            }
            else if (order_object.getPaymentType() == PaymentSettingsFragment.PaymentMethodCellType.Account.getValue()) {
                hold.paymentIcon.setText(R.string.account);
                // Account payments add the account id in parentheses, for example "<account text>
                // (1234)".
                hold.payment.setText(getString(R.string.settings_payment_method_account) + " (" +  accountInfo.accountId + ")");
            }
            else if (order_object.getPaymentType() == PaymentSettingsFragment.PaymentMethodCellType.CreditCard.getValue()) {
                hold.paymentIcon.setText(R.string.credit_card);
                hold.payment.setText(getString(R.string.settings_payment_method_credit_card));
            }
            else {
            	hold.paymentIcon.setText(R.string.cash);
            	hold.payment.setText(getString(R.string.settings_payment_method_cash));
            }
            
            
            
            hold.statusIcon.setText(imageId);
            // Forces a redraw of the icon text view after its glyph changes.
            hold.statusIcon.invalidate();

            SelectLocationOpenStreetFragment.getDriverColour(order_object.getOrderBookref());
             
            final boolean canShowOnMap = status_object.getStatus_type().canShowOnMap;
            // Tapping the chevron opens the same details screen as tapping the row itself.
            hold.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsClicked(order_object);
                }
            });

            // The chevron is hidden when _returnOnClick is set; onCreateView sets it to false.
            if (_returnOnClick)
                hold.image.setVisibility(View.GONE);
            else
                hold.image.setVisibility(View.VISIBLE);

	        /**
	         * Initiate timer, periodically check whether the user should be asked to rate the app
	         */
	        if (myTimer == null){
                // The timer is created by the first bind after onResume or onPause has cancelled
                // and cleared it, so only one timer runs at a time. With a 0 delay and a 15000 ms
                // period, the first check runs right away.
                Log.d("DEBUG", "-- debug -- new TimerTask() - getView() :: ItemArrayAdapter --> StatusFragment");
	            // Create timer object
		        myTimer = new Timer();
		        // Schedule task, repeat every 15 seconds
	        	myTimer.scheduleAtFixedRate(new TimerTask() {
	                @Override
	                public void run() {
	                    // TimerTask runs on the Timer's background thread, and Timer_Tick touches
	                    // the database and shows dialogs, so it is posted to the UI thread.
	                    Log.d("DEBUG", "-- debug -- TimerTask(timeout) - getView() :: ItemArrayAdapter --> StatusFragment");
	                      // Run on the UI thread
	                     StatusFragment.this.getActivity().runOnUiThread(Timer_Tick);
	                }
	            }, 0, 1000*15);
	        }  
	        
	        return rowView;
	        
	    }
	}
	
	/**
	 * Rating check on the UI thread. It reads the rating record with id 1 and the config version,
	 * decides whether to prompt, shows the AppRate dialog if so, and clears _rateAppNow at the
	 * end.
	 */
	private Runnable Timer_Tick = new Runnable() {
        public void run() {
            /**
             * Check whether the user should be asked to rate the app
             */
            Log.d("DEBUG", "-- debug -- :: Runnable Timer_Tick --> StatusFragment");
        	// The database is opened only for these two reads and is closed before any dialog is
        	// built.
        	openDB();
        	AppRateObject appRateObjectOld = mDbHelper.fetchAppRateObject(1);
			int configVersion = mDbHelper.getConfigVersion();
        	closeDB();
        	
        	// Only proceeds when a payment-received or rate-driver row was bound since the last
        	// tick.
        	if (_rateAppNow == true){
	            Log.d("DEBUG", "-- debug -- _rateAppNow = true :: Runnable Timer_Tick --> StatusFragment");
        		// Check if app has been updated
    			if (appRateObjectOld != null){
	            	
        			boolean rateAppNow = false;

                    // A config version newer than the one stored with the rating record prompts
                    // regardless of the stored state. For example, stored 3 and current 4 prompts.
                    if (appRateObjectOld.getDBversion() < configVersion){
                        Log.d("DEBUG", "-- debug -- App DB has been updated, old version(" + appRateObjectOld.getDBversion() + "), new version(" + configVersion + "), so ask user to rate App :: Runnable Timer_Tick --> StatusFragment");
                        rateAppNow = true;
                        AppRate.reset(getActivity());
		            }
                    else {
                    	
                    	// State values follow the comments in the dialog listener below: -1 ask
                    	// now, 0 postponed until the stored time, 1 rated, 2 never ask.
                    	if (appRateObjectOld.getState() == -1){

                    		rateAppNow = true;
                    		Log.d("DEBUG", "-- debug -- Ask user to rate App :: Runnable Timer_Tick --> StatusFragment");
                    		AppRate.reset(getActivity());
                    	}
                    	else if (appRateObjectOld.getState() == 0) {
                    		// Check if the postponed time has passed
                    		long timestampNew = System.currentTimeMillis() / 1000;
                    		// The stored date is the earliest time to ask again, in seconds since
                    		// the epoch. The neutral button stores now + 86400, so a postponement
                    		// expires one day later.
                    		long timestampOld = appRateObjectOld.getDate();
                    		// Example: a stored 100000 and a current time of 186401 prompts again;
                    		// a current time of 90000 does not.
                    		if (timestampOld < timestampNew) {
	                    		Log.d("DEBUG", "-- debug -- time has passed Ask user again to rate App :: Runnable Timer_Tick --> StatusFragment");
	                    		AppRate.reset(getActivity());
	                    		rateAppNow = true;
	                    	}
	                    	else {
	                    		long timeDifference = timestampNew -timestampOld;
	                    		Log.d("DEBUG", "-- debug -- time left " + Long.toString(timeDifference) + "sec. before Ask user again to rate App :: Runnable Timer_Tick --> StatusFragment");
	                    	}
                    	}
                    	else if (appRateObjectOld.getState() == 1) {
                    		Log.d("DEBUG", "-- debug -- App has already been rated! :: Runnable Timer_Tick --> StatusFragment");
                    	}
                    	else if (appRateObjectOld.getState() == 2) {
                    		Log.d("DEBUG", "-- debug -- User don't whant to rate the app! :: Runnable Timer_Tick --> StatusFragment");
                    	}
                    	else {
                    		Log.d("DEBUG", "-- debug -- should not get hear :: Runnable Timer_Tick --> StatusFragment");
                    	}
                    }
                    
                    if (rateAppNow) {
	                    // Buttons get null listeners here; the AppRate listener set below receives
	                    // every button press.
	                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.icon)
                        .setMessage(getString(R.string.apprate_rate_message_title))
                        .setPositiveButton(getString(R.string.apprate_positive_button_title), null)
                        .setNegativeButton(getString(R.string.apprate_negative_button_title), null)
                        .setNeutralButton(getString(R.string.apprate_neutral_button_title), null);
		            
		                // Minimum days and launches of 0, together with the AppRate.reset calls
		                // above, let init show the dialog on this tick instead of waiting for the
		                // library's own counters.
		                new AppRate(getActivity())
		                        .setCustomDialog(builder)
		                        .setMinDaysUntilPrompt(0)
		                        .setMinLaunchesUntilPrompt(0)
		                        .setOnClickListener(new DialogInterface.OnClickListener() {
		
		                            @Override
		                            public void onClick(DialogInterface dialogInterface, int which) {
		                                // Each choice is written with the current config version.
		                                // Check 310 will therefore prompt again only after the
		                                // config version increases beyond it.
		                                Log.d("DEBUG", "-- debug -- AppRate - onClick(" + which + ") :: Runnable Timer_Tick --> StatusFragment");
		                            	openDB();
		                            	int configVersion = mDbHelper.getConfigVersion();
		                            	long timestamp = System.currentTimeMillis() / 1000;
		                            	if (which == Dialog.BUTTON_POSITIVE) {
		                            		mDbHelper.updateAppRate(configVersion, 1, timestamp);	// configVersion, state (0 = pending, 1 = rated, 2 = never ask user,-1=ask user), timestamp
		                            		Log.d("DEBUG", "-- debug -- User pressed Rate App :: Runnable Timer_Tick --> StatusFragment");
		                            	}
		                            	else if (which == Dialog.BUTTON_NEGATIVE) {
		                            		mDbHelper.updateAppRate(configVersion, 2, timestamp);	// configVersion, state (0 = pending, 1 = rated, 2 = never ask user,-1=ask user), timestamp
		                            		Log.d("DEBUG", "-- debug -- User pressed Don't Rate App :: Runnable Timer_Tick --> StatusFragment");
		                            	}
		                            	else if (which == Dialog.BUTTON_NEUTRAL) {
		                            		// 60*60*24 = 86400 seconds, so "later" postpones the
		                            		// prompt by one day.
		                            		mDbHelper.updateAppRate(configVersion, 0, timestamp + (60*60*24));	// configVersion, state (0 = pending, 1 = rated, 2 = never ask user,-1=ask user), timestamp
		                            		Log.d("DEBUG", "-- debug -- User pressed Rate App Later :: Runnable Timer_Tick --> StatusFragment");
		                            	}
		                            	closeDB();
		                            }            
		                        })
		                        .init();
		            
                    }
                }
            }
        	else {
	            Log.d("DEBUG", "-- debug -- _rateAppNow = false :: Runnable Timer_Tick --> StatusFragment");
        		
        	}
        	// Cleared whatever the outcome, so another check needs a new bind of a payment or
        	// rate-driver row.
        	_rateAppNow = false;
        }
    }; 
	
	
	/**
	 * Handles the delete-menu choice from ChoiceDialogFragment; created in onCreateView and passed
	 * to the dialog in handleItemLongClicked.
	 */
	private ChoiceDialogFragment.OnSelectionListener _menuSelectionListener;
	private boolean _returnOnClick;
	private String _headline;
	private TextView _emptyText;
	private ListView _listView;
	/**
	 * Rows currently shown. It is replaced as a whole by database reloads and deletions, and both
	 * the adapter and the click handlers index into it by position.
	 */
	private List<StatusListObject> _list;
	private OrderRequest.Callback _orderStatusRequest;
	/**
	 * Null means no rating timer is running; getView creates it and the lifecycle methods cancel
	 * and clear it.
	 */
	private Timer myTimer; 
	/**
	 * Set during row binding and consumed by Timer_Tick.
	 */
	private boolean _rateAppNow;
	
	//*****************************************************************
	//************************* Overrides *****************************
	//*****************************************************************

	public StatusFragment() {

	}
	
	/**
	 * Wires the listeners, registers myReceiver (undone in onDestroyView) and binds the views; the
	 * list itself is loaded in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("DEBUG", "-- debug -- :: onCreateView() --> StatusFragment");
		View view = inflater.inflate(R.layout.statuslist , container, false);
		
		//Setup variables
		_returnOnClick = false;	
		_headline = getString(R.string.status_title);
		_menuSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
			@Override
			public void onOptionSelected(int option, int value) {
				handleMenuChosen(option, value);
			}
			@Override
			public void onOptionSelected(int option, String value) {
				// The text variant of the callback maps to the same option, with row position 0.
				handleMenuChosen(option, 0);
			}
		};
		_orderStatusRequest = new OrderRequest.Callback() {
			@Override
			public void onReply(OrderReply orderReplyStatus, Exception exception) {
				// A null reply means the request failed, and the exception goes to the failure
				// handler.
				if (orderReplyStatus != null){
					handleOrderStatusRequestSuccess(orderReplyStatus);
				}
				else {
					handleOrderStatusRequestFailed(exception);
				}
			}
		};
		getActivity().registerReceiver(
			myReceiver, 
			new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE")
		);
		_rateAppNow = false; // Should the app prompt user for rating the app
		getGUIElements(view);
	    
	    makeTopbarNarrowerOnTablet(view, R.id.navbar);
	    
		return view;
		
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so the receiver stops before the views it
		// reloads are gone.
		getActivity().unregisterReceiver(myReceiver);
		super.onDestroyView();
	}
	
	@Override
	public void onSaveOrRestoreInstanceState(MyBundle mb) {	
		
	}
	

	@Override
	public void onResume() {

		Log.d("DEBUG", "-- debug -- :: onResume() --> StatusFragment");
		super.onResume();
		
		// Stop any running timer
		if (myTimer != null){
            // Stopping the timer here lets the first getView after loadList start a fresh one.
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
		}	
		
		
		// The request completes through the callback. The list loaded next shows what is already
		// stored until a reply triggers a reload.
		orderStatusRequest();
		// Update layout
		openDB();
		_list = mDbHelper.fetchStatusList();
		closeDB();
		loadList();
		
	}

	@Override
	public void onPause() {

		Log.d("DEBUG", "-- debug -- :: onPause() --> StatusFragment");
		super.onPause();
		// The timer must not keep posting Timer_Tick while the fragment is paused.
		if (myTimer != null){
			myTimer.cancel();
			myTimer.purge();
			myTimer = null;
		}	
		
	}

	//******************************************************************
	//************************** Methods *******************************
	//******************************************************************
	
    /**
     * Events 
     */

	private void handleMenuChosen(int option, int value){
		Log.d("DEBUG", "-- debug -- :: handleMenuChosen() --> StatusFragment");
        switch(option){
            // option 0 is the first entry of the menu shown in handleItemLongClicked, and value is
            // the row position given to that dialog.
            case 0: // Delete order
            	// value is the row position passed to the dialog, so it indexes the same _list
            	// that was on screen when the menu opened.
            	if (_list != null){
            		StatusListObject list_object = _list.get(value);
            		if (list_object != null){      
            			OrderObject order = list_object.getOrderObject();
                    	// Delete in DB
                    	openDB();
                    	// deleteOrder returns the remaining status list, which replaces _list
                    	// before the view is rebuilt.
                    	_list = mDbHelper.deleteOrder(order.getOrderBookref());
                        closeDB();
                        loadList();
            		}
            	}
            	break;
        }
	}
	
	private void handleDetailsClicked(OrderObject order){
        String valueToReturn = order.getOrderBookref();

        // Logs a select-content analytics event through the app's tracker before navigating.
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();

        // Log the tap
        Bundle  bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Status");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Tap on status");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);



        Log.d("DEBUG", "-- debug -- :: handleDetailsClicked() --> StatusFragment");
        startFragment(StatusDetailedFragment.newInstance(valueToReturn));
        CommonUtilities.displayMessage(getActivity(), '\u221e' , order.getOrderBookref());
       
	}

    private void handleItemLongClicked(int position) {
    	 
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();

        // Log the long press
        Bundle  bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Status");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Long press on status");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        
    	Log.d("DEBUG", "-- debug -- :: handleItemLongClicked() --> StatusFragment");
    	// The delete menu is offered only when the newest status type allows deletion; the
    	// position travels as the dialog value back to handleMenuChosen.
    	if (_list.get(position).getStatusObject().getStatus_type().canDelete == true){
    		startDialogFragment(ChoiceDialogFragment.newInstance(0, R.array.delete_order_menu, position, _menuSelectionListener), "choicedialog");
    	}
    	else {
    		Log.d("DEBUG", "-- debug -- can't be deleted :: handleItemLongClicked() --> StatusFragment");
    	}
    	
    }
    
    private void handleOrderStatusRequestSuccess(OrderReply orderReplyStatus){
        Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestSuccess() --> StatusFragment");
        
        // Ask the list to refresh
        CommonUtilities.displayMessage(getActivity(), '\u221a' , "");
        
    }
    
    private void handleOrderStatusRequestFailed(Exception exception){
        Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestFailed() --> StatusFragment");
    }
    
    
    /**
     * Each database use in this class is bracketed by openDB and closeDB; loadList calls mDbHelper
     * directly with the same pairing.
     */
    private void openDB() {
    	Log.d("DEBUG", "-- debug -- :: openDB() --> StatusFragment");
    	mDbHelper.open();
    }
    
    private void closeDB() {
    	Log.d("DEBUG", "-- debug -- :: closeDB() --> StatusFragment");
    	mDbHelper.close();
    }
    
    /**
     * Method to show AlertBox
     * */
    static public void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
    	// Builds a rating dialog in code: a message, then buttons to rate, to be reminded later
    	// and to decline. Declining writes "dontshowagain" = true to the given editor when it is
    	// not null.
    	final Dialog dialog = new Dialog(mContext);
    	dialog.setTitle("Rate Cabby");
    	
    	LinearLayout ll = new LinearLayout(mContext);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	
    	TextView tv = new TextView(mContext);
    	tv.setText("If you enjoy using Cabby, please take a moment to rate it. Thanks for your support!");
    	// setWidth takes pixels, so the width does not scale with screen density.
    	tv.setWidth(240);
    	tv.setPadding(4, 0, 4, 10);
    	ll.addView(tv);
    	
    	Button rateButton = new Button(mContext);
    	rateButton.setText("Rate Cabby");
    	rateButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
                // The market: URI is resolved by an installed store app; startActivity throws
                // ActivityNotFoundException if nothing handles it.
                Uri marketUri = Uri.parse("market://details?id=" + "YOUR_APP_ID");
	    		Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
	    		mContext.startActivity(marketIntent);
	    		dialog.dismiss();
	    	}
    	});
    	ll.addView(rateButton);
    	
    	Button remindLaterButton = new Button(mContext);
    	remindLaterButton.setText("Remind me later");
    	remindLaterButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    	}
    	});
    	ll.addView(remindLaterButton);
    	
    	Button noThanksButton = new Button(mContext);
    	noThanksButton.setText("No, thanks");
    	noThanksButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if (editor != null) {
	    			editor.putBoolean("dontshowagain", true);
	    			editor.commit();
	    		}
	    		dialog.dismiss();
	    	}
    	});
    	ll.addView(noThanksButton);
    	
    	dialog.setContentView(ll);        
    	dialog.show();        
    }
    
    /**
     * Make a request to the server for the status on the active bookings
     */
    private void orderStatusRequest(){
    	
        Log.d("DEBUG", "-- debug -- :: orderStatusRequest() --> StatusFragment");
        /**
         * Get all order bookrefs, send them in a orderStatusRequest
         */
        openDB();
        // A NullPointerException anywhere stops the whole pass. Requests are built only after the
        // first loop, so none are sent, and finally still closes the database.
        try{
        	// When this returns false, no request is built on this resume.
        	if(mDbHelper.checkAndUpdateShouldRequestStatus() == true){
               
		        // Fetch all active orders
		        // Go through the active orders, request status on each active order 
		        List<OrderObject> orders = mDbHelper.fetchOrdersSortedByDate();
		
		        HashMap<String, List<String>> urlMap = new HashMap<String, List<String>>();
		
		        for (OrderObject order : orders){
		        	if (order == null) {
                        continue;
                    }
	                
                    // Check last OrderStatus, if it is not an end-state then request the server
	                StatusObject statusObject = mDbHelper.fetchNewestStatusObject(order.getOrderBookref());
	                
	                // Orders whose newest state is final (cancelled, paid, rate driver, unknown)
	                // are skipped, so only orders still in progress are queried.
	                if (statusObject.getStatus_type() == StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_BOOKING ||
	                	statusObject.getStatus_type() == StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_CUSTOMER || 
	                	statusObject.getStatus_type() == StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_DRIVER	||
	                	statusObject.getStatus_type() == StatusDetailedFragment.StatusState.STATE_PAYMENT_RECEIVED	||
	                	statusObject.getStatus_type() == StatusDetailedFragment.StatusState.STATE_RATE_DRIVER			|| 
		                statusObject.getStatus_type() == StatusDetailedFragment.StatusState.STATE_UNKNOWN)	{
		                // Ignore
                        continue;
	                }
	                
	                // If no end-state, then ask the server for a status
		            String orderUrl = order.getOrderUrl();
	                // Groups bookrefs by server URL, with null URLs under the key "url". Example:
	                // two orders at URL A and one with no URL give two requests, A with two
	                // bookrefs and "url" with one.
	                String index = (orderUrl != null ? orderUrl : "url");
	                List<String> list = urlMap.get(index);
	                if (list == null) {
	                    list = new ArrayList<String>();
	                    urlMap.put(index, list);
	                }
	                list.add(order.getOrderBookref());
		        }
		
		        for (String key : urlMap.keySet()) {
		            List<String> bookrefs = urlMap.get(key);
		            
			        // One request per URL, identified by the configured phone number; every reply
			        // goes to _orderStatusRequest.
			        OrderRequest orderRequestStatus = new OrderRequest(getApplicationContext());
			        orderRequestStatus.setUserIdentification(mDbHelper.getConfigPhone());
		
		            for (String s : bookrefs) {
		                orderRequestStatus.addOrderIdentification(s);
		            }
	
			        // The request body is generated after all bookrefs are added; send then uses
			        // the map key as the destination.
			        orderRequestStatus.generateOrderStatusRequest();
			        orderRequestStatus.send(_orderStatusRequest, key);
		        }
		
		       
            }
        }
        catch (NullPointerException e) {
        	Log.e("DEBUG", "Order status failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
	    finally {
	    	closeDB();
	    }
        
    }
    
    
    /**
     * Receiver for status update messages
     */
    private CommonUtilities.CommonReceiver myReceiver = new CommonUtilities.CommonReceiver() {
        @Override
        public void onReceive(char type, String status) {
        	if(type == '\u221a'){
        		Log.d("DEBUG", "CommonReceiver - myReceiver: " + status);
        		openDB();
        		_list = mDbHelper.fetchStatusList();
                closeDB();
                loadList();
        	}
        }
    };


    /**
     * Rebuilds the adapter from _list, then deletes from the database every shown order whose
     * status allows deletion. The current pass still shows those orders; the reload triggered at
     * the end removes them.
     */
    private void loadList(){

        Log.d("DEBUG", "-- debug -- start :: loadList() --> StatusFragment");
        _listView.setAdapter(new ItemArrayAdapter(getActivity(), R.layout.status_row, _list));
        // The empty text is shown for both a null and an empty list.
        _emptyText.setVisibility((_list == null || _list.size() == 0) ? View.VISIBLE : View.GONE);

        /**
         * Remove canceled and paied orders or status objects
         */
        mDbHelper.open();
        List<StatusListObject> listUpdated = _list;
        
        for (StatusListObject listobj : listUpdated){
        	// canDelete is the same flag that enables the long-press delete menu. listUpdated
        	// takes the list returned by the last deletion.
        	if (listobj.getStatusObject().getStatus_type().canDelete == true){
                 listUpdated = mDbHelper.deleteOrder(listobj.getOrderObject().getOrderBookref());
        	}
        }   
        mDbHelper.close();
        
        if (_list != listUpdated){
        	// Update view
        	CommonUtilities.displayMessage(getActivity(), '\u221a' , "");
        }

    }
    
    /**
     * 
     * GUI Elements 
     */

    private void getGUIElements(View root_view){
    	Log.d("DEBUG", "-- debug -- :: getGUIElements() --> StatusFragment");
        _listView = (ListView) root_view.findViewById(R.id.status_listview);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                // Row taps and chevron taps both lead to handleDetailsClicked with the row's
                // order.
                StatusListObject list_object = _list.get(position);
                OrderObject order = list_object.getOrderObject();
                handleDetailsClicked(order);
		    }
		});
        _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         	public boolean onItemLongClick(AdapterView<?> parentView, View itemView, int position, long id) {
         		// Show options
         		handleItemLongClicked(position);
         		// Returning true consumes the long press, so no normal click follows it.
         		return true;
         	}
        }); 
        _emptyText = (TextView) root_view.findViewById(R.id.status_empty);
        _emptyText.setText(getString(R.string.status_empty));
        // Hidden until loadList decides from the list size.
        _emptyText.setVisibility(View.GONE);
        
    }


}
