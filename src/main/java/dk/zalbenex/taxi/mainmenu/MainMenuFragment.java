/*
 * Runs the taxi order screen: it collects pickup and drop-off address, pickup time, customer
 * details, options, comment and reference, checks them and sends an order request, then writes the
 * placed order to the local database. Addresses come from reverse-geocoded location fixes, typed
 * text, the map, favourites, recents or a chain of airport dialogs, mostly through
 * updateGUIwithAddress, with _editingAddress choosing pickup or destination. Shared fields such as
 * address_id, _automaticAddress and _addressValid carry state between these asynchronous
 * callbacks. executeOrderForHotels is a separate flow driven by a tablet activity, and onResume
 * reloads defaults after five idle minutes.
 */
package dk.zalbenex.taxi.mainmenu;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.payment.PaymentSettingsFragment.PaymentMethodCellType;
import dk.pelvovia.protocol.AnswerCode;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.tablet.HotelOrderDialogFragment;
import dk.pelvovia.tablet.HotelTabletSessionSingleton;
import dk.pelvovia.tablet.TabletLayout;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.utility.MyHtml;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.utility.Pointer;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.FontableTextView;
import dk.pelvovia.view.IconableTextView;
import dk.pelvovia.view.MainMenuItem;
import dk.pelvovia.view.PropertiesMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.ads.KTX_Ad_Dialog;
import dk.zalbenex.taxi.common.AlertChoiceDialogFragment;
import dk.zalbenex.taxi.common.AlertDialogFragment;
import dk.zalbenex.taxi.common.AsyncTaskCompleteListener;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.DateDialogFragment;
import dk.zalbenex.taxi.common.Direction;
import dk.zalbenex.taxi.common.FetchMyDataTask;
import dk.zalbenex.taxi.common.InputDialogFragment;
import dk.zalbenex.taxi.common.TimeDialogFragment;
import dk.zalbenex.taxi.common.WakeLocker;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.location.LocationGuesser;
import dk.zalbenex.taxi.location.LocationNumberFragment;
import dk.zalbenex.taxi.location.LocationUpdateListener;
import dk.zalbenex.taxi.location.MapGoogleFragment;
import dk.zalbenex.taxi.location.MapOpenStreetFragment;
import dk.zalbenex.taxi.location.MyLocationManager;
import dk.zalbenex.taxi.location.SelectLocationFragmentInterface;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.preference.AccountFragment;
import dk.zalbenex.taxi.preference.AddressListFragment;
import dk.zalbenex.taxi.preference.FavoriteListFragment;
import dk.zalbenex.taxi.preference.MissingDetailsFragment;
import dk.zalbenex.taxi.preference.MyPreferences;
import dk.zalbenex.taxi.preference.MySessionPreferences;
import dk.zalbenex.taxi.preference.RecentListFragment;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.FacebookObject;
import dk.zalbenex.taxi.status.FavoritObject;
import dk.zalbenex.taxi.status.InternetObject;
import dk.zalbenex.taxi.status.LastOrderedObject;
import dk.zalbenex.taxi.status.PointOfInterestObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.ANCHORED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED;
import static dk.pelvovia.payment.PaymentSettingsFragment.PaymentMethodCellType.valueOfInt;

/**
 * Implements both geocoder callbacks: handleGetAddressByName receives forward-geocoding matches
 * for typed text, and handleAddressRetrieved receives the reverse-geocoded address for a position.
 */
public class MainMenuFragment extends CommonFragment implements MyGeocoder.OnGetAddressByName, MyGeocoder.OnAddressRetrieved {
  /* ******** public static attributes and enums */
  public static MyAddress thulePickupAddress = new MyAddress();

  /* ******** private static attributes and enums */
  private static final String DEBUG = "DEBUG";

  /**
   * Request codes passed to startFragmentForResult; onFragmentResult switches on them to cast the
   * returned fragment to its type, so each code must stay paired with the fragment it starts.
   */
  private static final int OPTIONS_REQUEST_CODE = 1;
  private static final int COMMENTS_REQUEST_CODE = 2;
  private static final int MAP_REQUEST_CODE = 3;
  private static final int FAVORITE_REQUEST_CODE = 4;
  private static final int DETAILS_REQUEST_CODE = 5;
  private static final int RECENT_REQUEST_CODE = 6;
  private static final int NUMBER_REQUEST_CODE = 7;
  private static final int FIND_ADDRESS_REQUEST_CODE = 8;
  private static final int REFERENCE_REQUEST_CODE = 9;
  private static final int PROJECT_REQUEST_CODE = 10;

  /**
   * Permission request codes used only with requestPermissions and onRequestPermissionsResult;
   * they reuse the values 1 and 2, but fragment results arrive through onFragmentResult instead,
   * so the two sets never meet.
   */
  private static final int ACCESS_LOCATION_PERMISSION_REQUEST = 1;
  private static final int READ_PHONE_STATE_PERMISSION_REQUEST = 2;

  /* ******** private attributes */
  // View most important items
  private ScrollView mScrollViewContent;
  private View mDragView;                 // for nearByCars: a view that contains the draggable portion of the sliding layout.
  private SlidingUpPanelLayout mLayout;    // for nearByCars
  private FrameLayout mMapNearmeLayout;
  private MapOpenStreetFragment mMapOpenStreetFragment;       // for nearByCars
  private MapGoogleFragment mMapGoogleFragment;              // for nearByCars
  // dragable label at top
  private FontableTextView mDraggableInfoLabelText;   // for nearByCars
  private IconableTextView mDraggableViewArrowUp;   // for nearByCars
  private IconableTextView mDraggableViewArrowDown; // for nearByCars
  /**
   * Nearby vehicle count as text, set by the broadcast receiver and inserted into the slider
   * label.
   */
  private String mNumberOfVehicles = "0";                      // for nearByCars
  /**
   * Mirrors the panel state from onPanelStateChanged so updateInfoLabelText can pick its text
   * without asking the layout.
   */
  private SlidingUpPanelLayout.PanelState mSliderState = SlidingUpPanelLayout.PanelState.ANCHORED;

  /**
   * Suffix appended to both order button captions when the configured host is the test server;
   * empty otherwise.
   */
  private String testServerString;

  /**
   * Time in milliseconds of the last accepted click, used by isButtonReady to drop clicks less
   * than a second apart.
   */
  private long lastClickTime;

  // Number of people currently selected
  private long _numPeople;
  /**
   * Selected car attribute codes; filtered against the allowed list in checkLoginConsistency and
   * sent with the order.
   */
  private ArrayList<String> _carproperties = new ArrayList<>();

  private DateFormat _dateFormat;
  private OrderDialogFragment.OnOrderSelectedListener _confirmListener;
  private AlertChoiceDialogFragment.OnChoiceSelectedListener _saveNameListener;
  private AlertChoiceDialogFragment.OnChoiceSelectedListener _saveEurobonusListener;
  private AlertChoiceDialogFragment.OnChoiceSelectedListener _openGPSListener;
  private InputDialogFragment.OnInputValueSetListener _typedAddressSetListener;
  private ChoiceDialogFragment.OnSelectionListener _poiSelectionListener;
  private ChoiceDialogFragment.OnSelectionListener _airportpickupTerminalSelectionListener;
  private ChoiceDialogFragment.OnSelectionListener _airportpickupNowSelectionListener;
  private ChoiceDialogFragment.OnSelectionListener _airportpickupBagageSelectionListener;
  private InputDialogFragment.OnInputValueSetListener _airportpickupFlightSetListener;
  private ChoiceDialogFragment.OnSelectionListener _alternativeSelectionListener;
  private OrderRequest.Callback _orderCallback;
  private OrderRequest.Callback _orderCallbackForHotels;
  private OrderRequest.Callback _alternativeCallback;
  /**
   * Set when the database cannot be opened in onCreateView, so onDestroyView skips unregistering a
   * receiver that was never registered.
   */
  private boolean _onCreateFailed = false;
  protected Location _location;

  private TimeDialogFragment.CustomTimeSetListener _timeSetListener;
  private DatePickerDialog.OnDateSetListener _dateSetListener;
  private MainMenuItem _timeMenuItem;
  private MainMenuItem _addressMenuItem;
  private TextView _orderButtonsLabel;
  private ActionButton _orderFixedPriceActionButton;
  private ActionButton _orderActionButton;

  private MainMenuItem _destinationAddressMenuItem;

  private MainMenuItem _commentMenuItem;
  private MainMenuItem _nameMenuItem;
  private PropertiesMenuItem _optionsMenuItem;
  private MainMenuItem _referenceMenuItem;
  private MainMenuItem _projectMenuItem;
  private ProgressBar _progress;
  private Dialog _overlayDialog;


  /**
   * Posted through _handler by checkForInternet; each run starts a new HostAvailabilityTask, since
   * an AsyncTask instance can execute only once.
   */
  private Runnable _internetTask = new Runnable() {
    @Override
    public void run() {
      new HostAvailabilityTask().execute(new String[0]);
    }
  };
  /**
   * Coordinates last passed to getAddress; FetchMyDataTaskCompleteListener reads them to resolve
   * or display the position, and they are zeroed when automatic lookup restarts or no network
   * exists.
   */
  private double _currentLatitude;
  private double _currentLongitude;

  /**
   * Two-way handle on one of the address fields, so map, favourite, recent and search results can
   * write to whichever address is being edited. Subclasses implement access to read or replace
   * their backing field and updatePrintable to refresh their menu item; setAutomatic is empty
   * here, so only a subclass that overrides it reacts.
   */
  private abstract class AddressSetter extends Pointer<MyAddress> {
    public void setAutomatic(boolean automatic) {
    }

    public abstract void updatePrintable();
  }

  // Current selected address
  private MyAddress _address = new MyAddress();
  private MyAddress _destinationAddress = new MyAddress();

  /**
   * Point of interest sent with the order and shown in the comment item: AIRPORT_PICKUP marks the
   * airport flow, a lat/lon string marks an unmatched map position, and empty or null means none.
   */
  private String _pointOfInterest;
  private String _institution;
  private String _phone;
  private AccountInfo _account;
  private String _name;
  private String _comment;
  private String _reference;
  private String _project;
  /**
   * True while the pickup address should follow location updates; set through setAutomaticAddress.
   */
  private boolean _automaticAddress;
  /**
   * True once the pickup came from a database row or a fixed configured address; while true, late
   * reverse-geocoding results are ignored.
   */
  private boolean _addressValid;
  /**
   * Lets handleLocationUpdates drop the first fix after automatic mode starts.
   */
  private boolean _gotFirstLocationUpdate;
  private MyLocationManager _locationManager;

  private LocationUpdateListener _locationUpdates;
  /**
   * Where the pickup came from: a database row id as text, "0" for automatic, "-1" for an
   * unmatched map point, "AIRPORT_PICKUP" for the airport flow, or empty for a fixed configured
   * address.
   */
  private String address_id;

  /**
   * Building value shown in the hotel confirmation dialog and kept so a retry after a declined
   * hotel order can pass it again.
   */
  private String _toBuilding;

  /**
   * Passenger count as text for hotel orders; parsed in handleConfirmationForHotelsSelected.
   */
  private String _numberOfPassengers;

  private String _dateString;
  /**
   * Kept from the hotel entry point so a retry after a declined order repeats the same
   * now-or-later choice.
   */
  private boolean _isOrderNow = true;
  /**
   * Marks which server the current order went to: handleConfirmationSelected sets the literal
   * "url" for the default, and retryOrderWithAlternativeUrl stores the alternative address, so a
   * second NoCapacity reply goes to the provider list instead of retrying again.
   */
  private String _url;
  private OrderReply.FixedPrice _fixedPrice;
  private String _eurobonus;
  /**
   * When false, the next onResume reloads every order field from the database defaults;
   * findDefaultValues and a restored state set it true.
   */
  private boolean _firstRun;
  /**
   * Time of the last user change; onResume treats a value older than five minutes as stale.
   */
  private Calendar _lastChange;
  /**
   * Requested pickup time; its minutes are rounded up to a multiple of five each time the time
   * item is refreshed.
   */
  private Calendar _pickupTime;

  // Airport pickup parameters
  private String _airportpickup_terminal;
  /**
   * With the terminal field above, these hold the airport flow: terminal is "T3", "T1" or empty,
   * time is "now" or an arrival formatted dd/MM/yy HH:mm, bagage is "YES" or "NO"; all are reset
   * when a terminal is chosen.
   */
  private String _airportpickup_flight;
  private String _airportpickup_time;
  private String _airportpickup_bagage;

  /**
   * Non-null only while the delayed ad dialog is pending or shown, which keeps showKTXAd from
   * creating a second one.
   */
  private KTX_Ad_Dialog ktxAdDialog = null;

  @Override
  public void onSaveOrRestoreInstanceState(MyBundle state) {
    // Only whether the pickup or the destination was being edited is saved, as a boolean, and the
    // matching setter is picked on restore; the other values go through onSaveInstanceState.
    _editingAddress = state.val(_editingAddress == _addressPtr) ? _addressPtr : _destinationAddressPtr;
    _fixedPrice = state.val(_fixedPrice);
    _didRequestAccessLocation = state.val(_didRequestAccessLocation);
    _typedAddress = state.val(_typedAddress);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // LocationListener
    _locationUpdates =
        new LocationUpdateListener() {
          @Override
          public void onLocationChanged(Location location) {
            MainMenuFragment.this.handleLocationUpdates(location);
          }
        };
    // Location fixes go through the listener to handleLocationUpdates; the manager is created here
    // but started only when automatic address mode needs it.
    _locationManager = new MyLocationManager(_locationUpdates);
  }

  /*
   * OnCreateView
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(DEBUG, "-- debug -- :: onCreate() --> MainMenuFragment");
    // Inflate the layout for this fragment
    View v;
    // The feature flag chooses between the layout with the nearby-cars sliding panel and the plain
    // menu; the panel code below runs only for the first.
    if (Config.FEATURE_CARS_AROUND_ME) {
      v = inflater.inflate(R.layout.mainmenu_cars_around_me, container, false);
    }
    else {
      v = inflater.inflate(R.layout.mainmenu, container, false);
    }
    // Fix so the text is accessible.
    TextView textView = (TextView) v.findViewById(R.id.privacy);
    // Lets links in the privacy text be tapped; the transparent highlight avoids a coloured flash
    // on touch.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setHighlightColor(Color.TRANSPARENT);

    // scroll up the container --> _scrollViewContent
    mScrollViewContent = (ScrollView) v.findViewById(R.id.scrollContent);
    // Scrolls the menu to the top after the first layout pass and then removes itself, so later
    // layouts don't keep snapping the view up; the removal method has a different name below API
    // 16.
    mScrollViewContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        mScrollViewContent.fullScroll(View.FOCUS_UP);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          mScrollViewContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        else {
          mScrollViewContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });

    // Only for nearBarCars
    if (Config.FEATURE_CARS_AROUND_ME) {
      // dragView is the top portion of the sliding up panel layout that will remain on the screen
      mDragView = v.findViewById(R.id.dragView);
      mDragView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String tag = "setOnClickListener";
          Log.d(this.getClass().getSimpleName(), tag);

          // Tapping the handle cycles the panel: expanded to collapsed, collapsed to anchored,
          // anchored to expanded.
          if(mLayout.getPanelState() == EXPANDED) {
            mLayout.setPanelState(COLLAPSED);
          }
          else if(mLayout.getPanelState() == ANCHORED) {
            mLayout.setPanelState(EXPANDED);
          }
          else if(mLayout.getPanelState() == COLLAPSED) {
            mLayout.setPanelState(ANCHORED);
          }
        }
      });

      mLayout = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);
      mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
          // While sliding neither arrow is dimmed; onPanelStateChanged dims the arrow pointing the
          // way the panel can no longer move.
          mDraggableViewArrowUp.setAlpha(1.0f);
          mDraggableViewArrowDown.setAlpha(1.0f);
          updateInfoLabelText();
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
          // Stored before updateInfoLabelText runs, so the label matches the new state.
          mSliderState = newState;
          if(newState == EXPANDED) {
            mDraggableViewArrowUp.setAlpha(1.0f);
            mDraggableViewArrowDown.setAlpha(0.35f);
            // When fully expanded the content scroll view is moved to its bottom.
            mScrollViewContent.fullScroll(View.FOCUS_DOWN);
          }
          else if(newState == COLLAPSED) {
            mDraggableViewArrowUp.setAlpha(0.35f);
            mDraggableViewArrowDown.setAlpha(1.0f);
          }
          else if(newState == ANCHORED) {
            mDraggableViewArrowUp.setAlpha(1.0f);
            mDraggableViewArrowDown.setAlpha(1.0f);
          }
          updateInfoLabelText();
        }
      });
      mDraggableInfoLabelText = (FontableTextView) v.findViewById(R.id.infoLabelText);
      mDraggableViewArrowUp = (IconableTextView) v.findViewById(R.id.arrowUp);
      mDraggableViewArrowDown = (IconableTextView) v.findViewById(R.id.arrowDown);
      // Runs after the three label views are found, because it writes to the label.
      updateInfoLabelText();

      mMapNearmeLayout = (FrameLayout) v.findViewById(R.id.mapNearmeLayout);
      // Adds a new map fragment into mapNearmeLayout each time the view is created, under a fixed
      // tag.
      FragmentManager fmOSM = getFragmentManager();
      FragmentTransaction ftOSM = fmOSM.beginTransaction();
      mMapOpenStreetFragment = new MapOpenStreetFragment();
      ftOSM.add(R.id.mapNearmeLayout, mMapOpenStreetFragment, "mapNearMeOSMFragment");
      ftOSM.commit();
    }

    // Open the database.
    try {
      // Opening the database is the first step that can fail; on failure the activity is finished
      // and null returned before the receiver is registered, and the flag keeps onDestroyView from
      // unregistering it.
      mDbHelper.open();
    } catch (RuntimeException e) {
      Log.e("Taxi", "**** Opening the database threw a RuntimeException! ****");
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), R.string.order_devicebug_text, Toast.LENGTH_LONG).show();
      _onCreateFailed = true;
      getActivity().finish();
      return null;
    }

    testServerString = "";
    // Detects the test server from the configured host; getGUIElements appends the suffix to the
    // button captions, so this must run before it.
    if (getString(R.string.webservice_host).contains("app1.taxi-test.example")) {
      testServerString = " — TEST SERVER";
    }

    // *********
    // Get all elements
    getGUIElements(v);

    // Register receiver
    getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));

    //Initialize Firebase Push service
    // The receiver registered just above is paired with the unregister in onDestroyView.
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);

    // The configuration version is read only to log it and show it in a toast.
    openDB();
    Integer versionNumber = mDbHelper.getConfigVersion();
    closeDB();
    Log.d(DEBUG, "Database version = " + versionNumber.toString());
    MyApplication.INSTANCE.longToast("Database version = " + versionNumber.toString());

    // TMP calls of functions
    openDB();
    // The address-object cleanup runs on every view creation.
    mDbHelper.cleanUpAddressObjects();
    closeDB();

    // TMP test data
    String uniqeID = Compatibility.getDeviceId(this.getActivity());
    openDB();
    mDbHelper.fetchLocationObject(1L);
    mDbHelper.updateFacebook(uniqeID, "0", "", "", "");
    // Get test data to the object
    FacebookObject data = mDbHelper.fetchFacebookObject(1L);
    closeDB();
    data.getUniqeID();
    data.getFBid();
    data.getBirthday();
    data.getGender();
    String city = _address.city;
    String zip = _address.zip;

    // Set the date formatter.
    _dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);

    // **** Call back implementations
    // DatePicker call back
    _dateSetListener =
        new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The date picker only stores the day; handleDateSet then opens the time picker, so
            // the pickup time is set in two steps.
            MainMenuFragment.this.handleDateSet(year, monthOfYear, dayOfMonth);
          }
        };
    // TimePicker call back
    _timeSetListener =
        new TimeDialogFragment.CustomTimeSetListener() {
          @Override
          public void onTimeAndDateSet(TimePicker view, int year, int month, int day, int hourOfDay, int minute) {
            // The time dialog also reports year, month and day; they are stored first because
            // handleTimeSet builds the pickup time from these fields.
            _selectedYear = year;
            _selectedMonth = month;
            _selectedDay = day;
            MainMenuFragment.this.handleTimeSet(hourOfDay, minute);
          }
        };
    // Address call back
    _typedAddressSetListener =
        new InputDialogFragment.OnInputValueSetListener() {
          @Override
          public boolean onValueSet(String value) {
            // Returning true tells the input dialog the value was accepted; the two-value variant
            // returns false.
            MainMenuFragment.this.handleAddressSet(value);
            return true;
          }

          @Override
          public boolean onValuesSet(String value1, String value2) {
            return false;
          }
        };
    // Poi call back
    _poiSelectionListener =
        new ChoiceDialogFragment.OnSelectionListener() {
          @Override
          public void onOptionSelected(int selection, int menuItem) {
            // The menu-item overload passes an empty option text, so handlePoiChosen then clears
            // the point of interest.
            MainMenuFragment.this.handlePoiChosen(selection, "");
          }

          @Override
          public void onOptionSelected(int selection, String optionText) {
            MainMenuFragment.this.handlePoiChosen(selection, optionText);
          }
        };

    // airport terminal call back
    _airportpickupTerminalSelectionListener =
        new ChoiceDialogFragment.OnSelectionListener() {
          @Override
          public void onOptionSelected(int selection, int menuItem) {
            // Only the selection index matters for the terminal choice, so both overloads reach
            // the same handler.
            MainMenuFragment.this.handleAirportPickupTerminalChosen(selection, "");
          }

          @Override
          public void onOptionSelected(int selection, String optionText) {
            MainMenuFragment.this.handleAirportPickupTerminalChosen(selection, optionText);
          }
        };

    // airport pickup now call back
    _airportpickupNowSelectionListener =
        new ChoiceDialogFragment.OnSelectionListener() {
          @Override
          public void onOptionSelected(int selection, int menuItem) {
            MainMenuFragment.this.handleAirportPickupNowChosen(selection, "");
          }

          @Override
          public void onOptionSelected(int selection, String optionText) {
            MainMenuFragment.this.handleAirportPickupNowChosen(selection, optionText);
          }
        };

    // airport bagage call back
    _airportpickupBagageSelectionListener =
        new ChoiceDialogFragment.OnSelectionListener() {
          @Override
          public void onOptionSelected(int selection, int menuItem) {
            MainMenuFragment.this.handleAirportPickupBagageChosen(selection, "");
          }

          @Override
          public void onOptionSelected(int selection, String optionText) {
            MainMenuFragment.this.handleAirportPickupBagageChosen(selection, optionText);
          }
        };

    // airport flight call back
    _airportpickupFlightSetListener =
        new InputDialogFragment.OnInputValueSetListener() {
          @Override
          public boolean onValueSet(String value) {
            MainMenuFragment.this.handleAirportPickupFlightChosen(value);
            return true;
          }

          @Override
          public boolean onValuesSet(String value1, String value2) {
            return false;
          }
        };

    // Lets the user pick an alternative provider; handleAlternativeChosen reads the phone number
    // out of the option text.
    _alternativeSelectionListener =
        new ChoiceDialogFragment.OnSelectionListener() {
          @Override
          public void onOptionSelected(int selection, int menuItem) {
            MainMenuFragment.this.handleAlternativeChosen(selection, "");
          }

          @Override
          public void onOptionSelected(int selection, String optionText) {
            MainMenuFragment.this.handleAlternativeChosen(selection, optionText);
          }
        };

    _saveNameListener =
        new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
          @Override
          public void onPositiveButton() {
            FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Save name as default");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            //
            MainMenuFragment.this.handleSaveNameSelected();
          }

          @Override
          public void onNegativeButton() {
          }
        };

    _saveEurobonusListener =
        new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
          @Override
          public void onPositiveButton() {
            FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Save eurobonus as default");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            //
            MainMenuFragment.this.handleSaveEurobonusSelected();
          }

          @Override
          public void onNegativeButton() {
          }
        };

    _openGPSListener =
        new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
          @Override
          public void onPositiveButton() {
            MainMenuFragment.this.handleOpenGPSSelected();
          }

          @Override
          public void onNegativeButton() {
          }
        };

    // The positive button carries the price shown in the order dialog, or null, into
    // handleConfirmationSelected; the negative button only logs an event.
    _confirmListener =
        new OrderDialogFragment.OnOrderSelectedListener() {
          @Override
          public void onPositiveButton(OrderReply.FixedPrice fixedPrice) {
            MainMenuFragment.this.handleConfirmationSelected(fixedPrice);
          }

          @Override
          public void onNegativeButton() {
            FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Cancel order");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
          }
        };

    // A null reply means the request failed and the exception tells why; any reply, even one with
    // an error code, goes to handleOrderSuccess, which checks the answer code itself.
    _orderCallback =
        new OrderRequest.Callback() {
          @Override
          public void onReply(OrderReply reply, Exception error) {
            if (reply != null) {
              MainMenuFragment.this.handleOrderSuccess(reply);
            } else {
              MainMenuFragment.this.handleOrderFailed(error);
            }
          }
        };

    // Same split as the order callback: a reply goes to the alternative list handler, a missing
    // one to the failure handler.
    _alternativeCallback =
        new OrderRequest.Callback() {
          @Override
          public void onReply(OrderReply reply, Exception error) {
            if (reply != null) {
              MainMenuFragment.this.handleAlternativeSuccess(reply);
            } else {
              MainMenuFragment.this.handleAlternativeFailed(error);
            }
          }
        };


    // A non-null bundle means recreation, so fields come from the saved state; _firstRun is then
    // set so onResume keeps them instead of loading defaults, and an address without a street
    // restarts automatic lookup.
    if (savedInstanceState != null) {
      // EXISTING INSTANCE :: Restore the fragment's state here
      restoreState(savedInstanceState);
      _firstRun = true;
      if (_address.street == null) {
        setAutomaticAddress(true);
      }
    } else {
      // Initialize members with default values for a new instance
      openDB();
      // A fresh instance loads name, phone and account from the configuration; an empty stored
      // phone triggers reading the device number, which may first ask for permission.
      _name = mDbHelper.getConfigName();
      _phone = mDbHelper.getConfigPhone();
      _account = mDbHelper.getConfigAccountInfo();
      closeDB();
      if (_phone.isEmpty()) {
        readPhoneNumber();
      }
    }

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
    // From API 23 all needed permissions are checked together; below that only the location
    // request runs, at most once per instance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      checkForPermissions();
    } else {
      requestAccessLocationPermission(false);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Builds the ad dialog at once but shows it a second later through a main-thread handler; the
   * dismiss listener clears the field so a later call can show it again.
   */
  private void showKTXAd() {
    if(ktxAdDialog == null) {
      ktxAdDialog = new KTX_Ad_Dialog(this.getContext());
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        public void run() {
          ktxAdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          ktxAdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          ktxAdDialog.setContentView(R.layout.ktx_ad);
          ktxAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              ktxAdDialog = null;
            }
          });
          ktxAdDialog.show();
        }
      }, 1000);
    }
  }

  /**
   * Dismisses a pending or shown ad and clears the field; does nothing when no ad exists.
   */
  private void hideKTXAd() {
    if(ktxAdDialog != null) {
      ktxAdDialog.dismiss();
      ktxAdDialog = null;
    }
  }


  /**
   * Reads the SIM line number once READ_PHONE_STATE is granted, strips its country prefix using
   * the comma-separated country_code resource (local code first, main code second) and stores the
   * result as the configured phone. Without the permission it asks for it, and
   * onRequestPermissionsResult calls this again after a grant.
   */
  public void readPhoneNumber() {
    // Reading the phone number needs the READ_PHONE_STATE permission,
    // which from API 23 on has to be requested at runtime.
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        checkForPermissions();
      } else {
        requestReadPhoneStatePermission(false);
      }
      // permission not granted
    } else {
      // permission granted
      TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
      String mPhoneNumber = tMgr.getLine1Number();

      // The device may report no number; then nothing is changed or stored.
      if (!MyStrings.emptyOrNull(mPhoneNumber)) {
        // split the settings country code string: {local,main}
        String countryCodes = getString(R.string.country_code);
        // The -1 limit keeps trailing empty parts, so a value ending in a comma still gives two
        // codes, the second one empty.
        String[] codes = countryCodes.split(",", -1);

        // With two codes, a number starting with the main code gets it swapped for the local code;
        // with one code, a leading code is removed. If neither prefix matches, _phone keeps its
        // old value, and that value is stored below.
        if (countryCodes != null && !countryCodes.isEmpty() && codes.length >= 1 && mPhoneNumber.length() >= 3) {
          if (codes.length == 2 && mPhoneNumber.startsWith(codes[1])) {
            // we found the main country code, so replace it with the local country code
            _phone = mPhoneNumber.replaceFirst(Pattern.quote(codes[1]), codes[0]);
          } else if (codes.length == 1 && mPhoneNumber.startsWith(codes[0])) {
            // we found a local country code, and the app must remove the country code from the phone number
            _phone = mPhoneNumber.replaceFirst(Pattern.quote(codes[0]), ""); //replaceFirst() expects regex pattern
          }
        } else if (mPhoneNumber.length() >= 3 && mPhoneNumber.charAt(0) == '+') {
          // no country codes found in settings, so just try a reasonable phone number trim
          _phone = mPhoneNumber.substring(3);
        } else if (mPhoneNumber.length() >= 4 && mPhoneNumber.charAt(0) == '0') {
          //'00' is country code - remove it
          _phone = mPhoneNumber.substring(4);
        } else if (mPhoneNumber.length() == 10) {
          // These fallbacks run only when the first condition fails, for example with an empty
          // country_code: "+4512345678" drops three characters to "12345678", a number starting
          // with "0" drops four, and a ten-character number like "4512345678" drops its first two
          // to "12345678".
          _phone = mPhoneNumber.substring(2);
        } else {
          _phone = mPhoneNumber;
        }
        // Store the phone number
        openDB();
        mDbHelper.setConfigPhone(_phone);
        closeDB();
      }
    }
  }

  @Override
  public void onDestroyView() {
    Log.d(DEBUG, "-- debug -- :: onDestroyView() --> MainMenuFragment");
    if (!_onCreateFailed) {
      // Unregister receiver
      getActivity().unregisterReceiver(mHandleMessageReceiver);
    }
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    Log.d(DEBUG, "-- debug -- :: onResume() --> MainMenuFragment");
    super.onResume();
    // The database is opened for the reads below and closed before the system info request, which
    // opens it itself.
    mDbHelper.open();
    // Shows a network alert when no active network exists; isNetworkAvailable also records the
    // offline state and shows it in the address item.
    hasNetworkAvailable();
    // reset address and time settings on main menu if there is more than 5 minutes since last update
    if(_lastChange != null) {
      // Example: last change at 10:00 and resume at 10:07 gives a cutoff of 10:02, so the change
      // is stale, _firstRun is cleared and defaults are reloaded below; orders older than 14 days
      // are purged at the same moment.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.MINUTE, -5);
      if (_lastChange.before(cal)) {
        _firstRun = false;
        mDbHelper.deleteOrderOlderThan14Days();
      }
    }
    // The configured passenger count is only a fallback when none is set yet.
    if (_numberOfPassengers == null) {
      _numberOfPassengers = String.valueOf(mDbHelper.getConfigNumPeople());
    }
    // Check for internet
    if (isNetworkAvailable()) {
      // The reachability probe runs only when a network exists and the database still records no
      // internet; a stored success stops further probes from here.
      if (!mDbHelper.fetchHasInternet()) {
        checkForInternet(0);
      }
    }
    // Only find the default values if this is the first run
    if (!_firstRun) {
      // Stale or new state reloads all defaults and stamps the change time; otherwise only an
      // empty comment, name or phone is refilled from the configuration.
      findDefaultValues();
      _lastChange = Calendar.getInstance();
    } else {
      if (MyStrings.emptyOrNull(_comment)) {
        _comment = mDbHelper.getConfigComments();
        updateCurrentComment();
      }
      if (MyStrings.emptyOrNull(_name)) {
        _name = mDbHelper.getConfigName();
        updateCurrentName();
      }
      if (MyStrings.emptyOrNull(_phone)) {
        _phone = mDbHelper.getConfigPhone();
        updateCurrentName();
      }
    }

    // The reference is refilled from configuration whenever it is empty, in both branches above.
    if (MyStrings.emptyOrNull(_reference)) {
      _reference = mDbHelper.getConfigReference();
    }
    updateCurrentReference();

    Log.d(DEBUG, "-- debug -- _addressValid = " + _addressValid + " :: onResume() --> MainMenuFragment");
    Log.d(DEBUG, "-- debug -- _automaticAddress = " + _automaticAddress + " :: onResume() --> MainMenuFragment");
    // Location updates start only when the pickup is still unresolved and automatic mode is on.
    if (!_addressValid && _automaticAddress) {
      if (!_locationManager.getLocationServiceState_isStarted()) {
        _locationManager.startLocationService(getActivity());
        Log.d(DEBUG, "-- debug -- _a startLocationService() :: onResume() --> MainMenuFragment");
      } else {
        Log.d(DEBUG, "-- debug -- _a startLocationService() allready started :: onResume() --> MainMenuFragment");
      }
    }
    checkLoginConsistency();
    mDbHelper.close();
    // Sent on every resume, after the database was closed.
    requestSendSystemInfo();
  }

  /**
   * Fire-and-forget request carrying the configured phone and stored location row 1; a missing
   * reply only prints its exception.
   */
  private void requestSendSystemInfo() {
    mDbHelper.open();
    OrderRequest request = new OrderRequest(mDbHelper.getContext());
    request.setUserIdentification(mDbHelper.getConfigPhone());
    request.setUserLocation(mDbHelper.fetchLocationObject(1L));
    request.generateSystemInfoRequest();
    request.send(new OrderRequest.Callback() {
      @Override
      public void onReply(OrderReply reply, Exception error) {
        if (reply == null) error.printStackTrace();
      }
    });
    mDbHelper.close();
  }

  /**
   * Runs after settings may have changed: when the selected account id is no longer in the account
   * list, the configured account is loaded again, and car attributes no longer allowed are
   * dropped. An empty account id skips the account check.
   */
  private void checkLoginConsistency() {
    // Ensure selected account still exists
    mDbHelper.open();
    boolean accountRemoved = true;
    if (!MyStrings.emptyOrNull(_account.accountId)) {
      List<OrderReply.Account> accounts = mDbHelper.getAccountList();
      for (OrderReply.Account value : accounts) {
        if (value.num.equals(_account.accountId)) {
          accountRemoved = false;
          break;
        }
      }
      if (accountRemoved) {
        _account = mDbHelper.getConfigAccountInfo();
        updateCurrentName();
      }
    }

    // Ensure attributes are still all allowed.
    _carproperties = AccountFragment.filterAttributes(mDbHelper.getCarpropertyList(), _carproperties);

    updateCurrentOptions();
    mDbHelper.close();
  }

  @Override
  public void onPause() {
    Log.d(DEBUG, "-- debug -- :: onPause() --> MainMenuFragment");
    super.onPause();
    // Stop receiving GPS events
    _locationManager.stopLocationService();
    Log.d(DEBUG, "-- debug -- stopLocationService() :: onPause() --> MainMenuFragment");
    Log.d(DEBUG, "-- debug -- _addressValid = " + _addressValid + " :: onPause() --> MainMenuFragment");
    Log.d(DEBUG, "-- debug -- _automaticAddress = " + _automaticAddress + " :: onPause() --> MainMenuFragment");
  }

  @Override
  public void onFragmentResult(int requestCode, CommonFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: onFragmentResult(" + requestCode + ", " + fragment.getClass().getSimpleName() + ") --> MainMenuFragment");
    // Any returned child screen counts as a user change, refreshing the clock that onResume
    // checks.
    _lastChange = Calendar.getInstance();
    // Each code is cast to the fragment type it was started with; an unknown code is ignored.
    switch (requestCode) {
      case OPTIONS_REQUEST_CODE:
        handleOptionsResult((OptionsFragment) fragment);
        break;
      case COMMENTS_REQUEST_CODE:
        handleCommentsResult((CommentFragment) fragment);
        break;
      case MAP_REQUEST_CODE:
        handleMapResult((SelectLocationFragmentInterface) fragment);
        break;
      case FAVORITE_REQUEST_CODE:
        handleFavoriteResult((FavoriteListFragment) fragment);
        break;
      case DETAILS_REQUEST_CODE:
        handleMissingDetailsResult((MissingDetailsFragment) fragment);
        break;
      case RECENT_REQUEST_CODE:
        handleRecentResult((RecentListFragment) fragment);
        break;
      case NUMBER_REQUEST_CODE:
        handleNumberResult((LocationNumberFragment) fragment);
        break;
      case FIND_ADDRESS_REQUEST_CODE:
        handleFindAddressResult((AddressListFragment) fragment);
        break;
      case REFERENCE_REQUEST_CODE:
        handleReferenceResult((ReferenceFragment) fragment);
        break;
      case PROJECT_REQUEST_CODE:
        handleProjectResult((ProjectFragment) fragment);
        break;
      default:
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(DEBUG, "-- debug -- :: onActivityResult(" + requestCode + ", " + resultCode + ") --> MainMenuFragment");
    _lastChange = Calendar.getInstance();
  }

  /*
   * OnSaveInstanceState
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    Log.d(DEBUG, "-- debug -- :: onSaveInstanceState() --> MainMenuFragment");

    outState.putParcelable("address", _address);
    outState.putParcelable("destinationAddress", _destinationAddress);
    outState.putString("poi", _pointOfInterest);
    outState.putString("institution", _institution);
    outState.putString("name", _name);
    outState.putString("phone", _phone);
    outState.putString("eurobonus", _eurobonus);
    // The account is saved as JSON text; restoreState rebuilds it with AccountInfo and uses "{}"
    // when the key is missing.
    outState.putString("account", _account.toJson());
    outState.putString("comment", _comment);
    outState.putString("reference", _reference);
    outState.putString("project", _project);
    outState.putInt("selectedyear", _selectedYear);
    outState.putInt("selectedmonth", _selectedMonth);
    outState.putInt("selectedday", _selectedDay);
    outState.putStringArrayList("carproperties", _carproperties);
    outState.putLong("numPeople", _numPeople);
    // Saved under "new", the key restoreState reads; _pickupTime is assigned by setCurrentTime,
    // restoreState, handleTimeSet or the hotel flow.
    outState.putLong("new", _pickupTime.getTimeInMillis());
    // The last change is written only when known; restoreState reads a missing key as 0 and then
    // leaves _lastChange unset.
    if (_lastChange != null) {
      outState.putLong("lastchange", _lastChange.getTimeInMillis());
    }
  }

  /*
   * RestoreState
   */
  public void restoreState(Bundle savedInstanceState) {
    Log.d(DEBUG, "-- debug -- :: restoreState() --> MainMenuFragment");
    // Restore each member variable from savedInstanceState.
    if (savedInstanceState != null) {
      // A missing "new" key reads as 0, giving a pickup time at the epoch start.
      Calendar pTime = Calendar.getInstance();
      pTime.setTimeInMillis(savedInstanceState.getLong("new"));
      _pickupTime = pTime;

      _address = savedInstanceState.getParcelable("address");
      _destinationAddress = savedInstanceState.getParcelable("destinationAddress");
      _pointOfInterest = savedInstanceState.getString("poi");
      _institution = savedInstanceState.getString("institution");
      _name = savedInstanceState.getString("name");
      _phone = savedInstanceState.getString("phone");
      _eurobonus = savedInstanceState.getString("eurobonus");
      _account = new AccountInfo(savedInstanceState.getString("account", "{}"));
      _comment = savedInstanceState.getString("comment");
      _reference = savedInstanceState.getString("reference");
      _project = savedInstanceState.getString("project");
      _selectedYear = savedInstanceState.getInt("selectedyear");
      _selectedMonth = savedInstanceState.getInt("selectedmonth");
      _selectedDay = savedInstanceState.getInt("selectedday");
      _carproperties = savedInstanceState.getStringArrayList("carproperties");
      _numPeople = savedInstanceState.getLong("numPeople");
      Calendar logTime = Calendar.getInstance();
      long time = savedInstanceState.getLong("lastchange");
      if (time != 0) {
        logTime.setTimeInMillis(time);
        _lastChange = logTime;
      }

      // Redraws every menu item from the restored fields; this needs the views from
      // getGUIElements, which onCreateView runs before restoreState.
      updatePrintableAddress();
      updateCurrentComment();
      updatePrintableAddress();
      updatePrintableDestinationAddress();
      updateCurrentName();
      updateCurrentOptions();
      updateCurrentTime();

    }
  }

  /**
   * Open DB
   */
  private void openDB() {
    Log.d(DEBUG, "-- debug -- :: openDB() --> MainMenuFragment");
    mDbHelper.open();
  }

  /**
   * Close DB
   */
  private void closeDB() {
    Log.d(DEBUG, "-- debug -- :: closeDB() --> MainMenuFragment");
    mDbHelper.close();
  }

  /**
   * Check for internet with delay
   */
  private void checkForInternet(int delay) {
    Log.d(DEBUG, "-- debug -- :: checkForInternet() --> MainMenuFragment");
    // Posts _internetTask after delay milliseconds; a delay of 0 probes at once.
    _handler.postDelayed(_internetTask, delay);
  }

  /**
   * ************************************************ Handling internet callback
   */
  private void handleInternetSuccess() {
    Log.d(DEBUG, "-- debug -- :: handleInternetSuccess() --> MainMenuFragment");
    String type;
    NetworkInfo info = getNetworkInfo();
    if (info != null) {
      type = info.getTypeName();
    } else {
      type = "unknown";
    }
    long now = System.currentTimeMillis() / 1000L;
    // Row 1 of the internet table is overwritten with the time in seconds, the network type name
    // and a reachable flag of 1; the failure paths write 0 with an empty type.
    InternetObject net = new InternetObject(1, now, type, 1);
    openDB();
    mDbHelper.updateInternet(net);
    closeDB();
    // Start receiving GPS events but only if coordinates is needed
    if (_automaticAddress) {
      // A successful probe starts location updates when the address is still automatic and the
      // service is not running.
      if (!_locationManager.getLocationServiceState_isStarted()) {
        _locationManager.startLocationService(getActivity());
        Log.d(DEBUG, "-- debug -- startLocationService() :: handleInternetSuccess() --> MainMenuFragment");
      } else {
        Log.d(DEBUG, "-- debug -- startLocationService() allready started :: handleInternetSuccess() --> MainMenuFragment");
      }
    }
    MyApplication.INSTANCE.longToast("handleInternetSuccess :: " + type);
  }

  /**
   * ************************************************ Handling internet callback
   */
  private void handleInternetFailed() {
    Log.d(DEBUG, "-- debug -- :: handleInternetFailed() --> MainMenuFragment");
    String type = "";
    long now = System.currentTimeMillis() / 1000L;
    InternetObject net = new InternetObject(1, now, type, 0);
    openDB();
    mDbHelper.updateInternet(net);
    closeDB();
    MyApplication.INSTANCE.longToast("handleInternetFailed");
    // Shows the offline text in the address item and schedules the next probe 30 seconds on; each
    // failure schedules another, so probing repeats until a success.
    _addressMenuItem.setText(R.string.mainmenu_no_internet);
    checkForInternet(30 * 1000); // Check again after 30 seconds.
  }

  /**
   * Return the current state of the network.
   */
  private boolean isNetworkAvailable() {
    Log.d(DEBUG, "-- debug -- :: isNetworkAvailable() --> MainMenuFragment");
    // Any non-null active network counts as available, whether or not it is connected.
    ConnectivityManager manager = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager.getActiveNetworkInfo() != null) {
      return true;
    }
    // Store internet objekt
    long now = System.currentTimeMillis() / 1000L;
    // With no active network the internet row is marked unreachable and the address item shows the
    // offline text before false is returned.
    InternetObject net = new InternetObject(1, now, "", 0);
    openDB();
    mDbHelper.updateInternet(net);
    closeDB();
    _addressMenuItem.setText(R.string.mainmenu_no_internet);
    return false;
  }

  /**
   * Return the current state of the network.
   */
  private NetworkInfo getNetworkInfo() {
    Log.d(DEBUG, "-- debug -- :: getNetworkInfo() --> MainMenuFragment");
    ConnectivityManager manager = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }

  /**
   * Debounce for buttons: a click is accepted only when the last accepted one was more than 1000
   * ms earlier. Example: last accepted at 4500 and now 5000 gives 4500 < 4000, false, so the click
   * is dropped and lastClickTime is kept.
   */
  private boolean isButtonReady() {
    Log.d(DEBUG, "-- debug -- :: isButtonReady() --> MainMenuFragment");
    long now = System.currentTimeMillis();
    if (lastClickTime < now - 1000) {
      lastClickTime = now;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Resets the order to database defaults: clears both addresses and the point of interest, sets
   * pickup to now and loads name, options, comment, reference, project, phone, account and tablet
   * credentials. A configured fixed address id other than 0 becomes the pickup and marks it valid.
   */
  private void findDefaultValues() {
    Log.d(DEBUG, "-- debug -- :: findDefaultValues() --> MainMenuFragment");
    _pointOfInterest = null;
    _address = new MyAddress();
    _destinationAddress = new MyAddress();
    setCurrentTime();
    // Marks defaults as loaded so onResume won't repeat this until the state goes stale.
    _firstRun = true;
    openDB();
    _name = mDbHelper.getConfigName();
    _eurobonus = mDbHelper.getConfigEurobonus();
    _carproperties = mDbHelper.fetchConfigCarproperty();
    _numPeople = mDbHelper.getConfigNumPeople();
    _comment = mDbHelper.getConfigComments();
    _reference = mDbHelper.getConfigReference();
    _project = mDbHelper.getConfigProject();
    _phone = mDbHelper.getConfigPhone();
    _account = mDbHelper.getConfigAccountInfo();
    _tabletAccountName = mDbHelper.getConfigTabletAccountName();
    _tabletAccountPassword = mDbHelper.getConfigTabletAccountPassword();
    _tabletAccountNumber = mDbHelper.getConfigTabletAccountNumber();
    long fixedAddressId = mDbHelper.getConfigFixedAddressId();
    if (0L != fixedAddressId) {
      _address = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
      _addressValid = true;
      address_id = "";
      _pointOfInterest = "";
    }
    updatePrintableAddress();
    updatePrintableDestinationAddress();

    // Only without a fixed address does the pickup follow the device location.
    if (0 == fixedAddressId) {
      setAutomaticAddress(true);
    }
    closeDB();
    updateCurrentName();
    updateCurrentOptions();
    updateCurrentComment();
    updateFixedPrice(null);
  }

  // **************************************
  // UPDATE GUI

  private void getGUIElements(View v) {
    Log.d(DEBUG, "-- debug -- :: getGUIElements() --> MainMenuFragment");
    // Finds the menu items and buttons, wires each click to its handler and hides items this
    // screen doesn't use: pickup time, destination, project and, with no attributes configured,
    // options.
    LinearLayout layout = (LinearLayout) v.findViewById(R.id.main_menu);

    _timeMenuItem = (MainMenuItem) v.findViewById(R.id.mainmenu_pickuptime_button);
    _timeMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleTimeButtonClick(v);
      }
    });
    // The pickup time item and its separator start hidden.
    _timeMenuItem.setVisibility(View.GONE);
    View pu_separator = v.findViewById(R.id.mainmenu_pickuptime_separator);
    pu_separator.setVisibility(View.GONE);

    _nameMenuItem = (MainMenuItem) v.findViewById(R.id.mainmenu_name_button);
    _nameMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleNameButtonClick(v);
      }
    });
    _nameMenuItem.setTitleText(R.string.missingdetails_name);

    _addressMenuItem = (MainMenuItem) v.findViewById(R.id.mainmenu_address_button);
    _addressMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleAddressButtonClick(v);
      }
    });

    _destinationAddressMenuItem = (MainMenuItem) v.findViewById(R.id.mainmenu_destination_address_button);
    _destinationAddressMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleDestinationAddressButtonClick(v);
      }
    });
    _destinationAddressMenuItem.setVisibility(View.GONE);
    View da_separator = v.findViewById(R.id.mainmenu_destination_address_separator);
    da_separator.setVisibility(View.GONE);

    _optionsMenuItem = (PropertiesMenuItem) v.findViewById(R.id.mainmenu_options_button);
    _optionsMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleOptionsButtonClick(v);
      }
    });
    // With an empty attribute list the options item and its separator are hidden.
    if (Config.ATTRIBUTE_LIST.length <= 0) {
      _optionsMenuItem.setVisibility(View.GONE);
      View separator = v.findViewById(R.id.mainmenu_options_separator);
      separator.setVisibility(View.GONE);
    }

    _referenceMenuItem = (MainMenuItem) v.findViewById(R.id.mainmenu_reference_button);
    _referenceMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleReferenceButtonClick(v);
      }
    });

    _projectMenuItem = (MainMenuItem) v.findViewById(R.id.mainmenu_project_button);
    _projectMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleProjectButtonClick(v);
      }
    });

    _commentMenuItem = (MainMenuItem) v.findViewById(R.id.mainmenu_comment_button);
    _commentMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleCommentButtonClick(v);
      }
    });

    _orderButtonsLabel = (TextView) v.findViewById(R.id.mainmenu_order_buttons_label);
    _orderFixedPriceActionButton = (ActionButton) v.findViewById(R.id.mainmenu_order_fixed_price_button);
    _orderFixedPriceActionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleOrderButtonClick(v);
      }
    });
    _orderFixedPriceActionButton.setVisibility(View.GONE);

    _orderActionButton = (ActionButton) v.findViewById(R.id.mainmenu_order_button);
    _orderActionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainMenuFragment.this.handleOrderButtonClick(v);
      }
    });

    // The test-server suffix is appended here, so testServerString must be set before this method
    // runs.
    if (!MyStrings.emptyOrNull(testServerString)) {
      _orderFixedPriceActionButton.setText(_orderFixedPriceActionButton.getText() + testServerString);
      _orderActionButton.setText(_orderActionButton.getText() + testServerString);
    }

    // Assigns list positions within the menu layout after the visibility changes above.
    BaseMenuItem.setListPositions(layout);
    // Handle for the main spinner
    _progress = (ProgressBar) v.findViewById(R.id.mainmenu_progress);

    // Full-screen, non-cancelable panel that disableRootLayout shows while a request is pending,
    // blocking touches on the menu.
    _overlayDialog = new Dialog(this.getContext(), android.R.style.Theme_Panel);
    _overlayDialog.setCancelable(false);

    // Resize layout according to size
    changeLayoutForTablet(layout);
    // Applies the larger sizing to each item and the main order button.
    changeLayoutForTablet(_nameMenuItem);
    changeLayoutForTablet(_addressMenuItem);
    changeLayoutForTablet(_optionsMenuItem);
    changeLayoutForTablet(_referenceMenuItem);
    changeLayoutForTablet(_projectMenuItem);
    changeLayoutForTablet(_commentMenuItem);
    changeLayoutForTablet(_orderActionButton);

    // Show the order buttons label and hide the project option
    _orderButtonsLabel.setVisibility(View.VISIBLE);
    // The project item and its separator are hidden after the list positions were assigned.
    _projectMenuItem.setVisibility(View.GONE);
    View project_separator = v.findViewById(R.id.mainmenu_project_separator);
    project_separator.setVisibility(View.GONE);
  }

  /**
   * Removes the menu layout's top padding and keeps the other sides.
   */
  private void changeLayoutForTablet(LinearLayout layout) {
    layout.setPadding(layout.getPaddingLeft(), 0, layout.getPaddingRight(), layout.getPaddingBottom());
  }

  /**
   * Text at 21 sp; the height 60 is passed to setButtonHeight as is.
   */
  private void changeLayoutForTablet(BaseMenuItem menuItem) {
    menuItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
    menuItem.setButtonHeight(60);
  }

  /**
   * Lets the button text scale between 10 and 100 sp and fixes its height at 100 dp converted to
   * pixels, e.g. 200 px on a density 2.0 screen.
   */
  private void changeLayoutForTablet(ActionButton actionButton) {
    actionButton.setTextSizeRange(TypedValue.COMPLEX_UNIT_SP, 10, 100);
    // Fill vertical space
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
    params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
    params.topMargin = 0;
    actionButton.setLayoutParams(params);
  }

  /**
   * Zeroes vertical padding and sets 10 px margins above and below.
   */
  private void changeLayoutForTabletSmall(ActionButton actionButton) {
    actionButton.setPadding(actionButton.getPaddingLeft(), 0, actionButton.getPaddingRight(), 0);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
    params.topMargin = 10;
    params.bottomMargin = 10;
    actionButton.setLayoutParams(params);
  }

  /**
   * Sets pickup to now; refreshing the item also rounds the minutes.
   */
  private void setCurrentTime() {
    Log.d(DEBUG, "-- debug -- :: setCurrentTime() --> MainMenuFragment");
    _pickupTime = Calendar.getInstance();
    updateCurrentTime();
  }

  private void updateCurrentTime() {
    Log.d(DEBUG, "-- debug -- :: updateCurrentTime() --> MainMenuFragment");
    // Round minutes up to a multiple of 5
    _pickupTime.set(Calendar.MINUTE, (_pickupTime.get(Calendar.MINUTE) + 5 - 1) / 5 * 5);
    _timeMenuItem.setText(_dateFormat.format(_pickupTime.getTime()));
  }

  /**
   * Shows the pickup on one line with a multi-line tooltip, then enables or disables both order
   * buttons with the address item as the reason, depending on haveBasicAddress.
   */
  private void updatePrintableAddress() {
    Log.d(DEBUG, "-- debug -- :: updatePrintableAddress() --> MainMenuFragment");
    _addressMenuItem.setText(_address.toFormattedString(getActivity(), ", "));
    _addressMenuItem.setTooltip(_address.toFormattedString(getActivity(), "\n"));
    _orderActionButton.setEnabledBecause(_addressMenuItem, haveBasicAddress(), true);
    _orderFixedPriceActionButton.setEnabledBecause(_addressMenuItem, haveBasicAddress(), true);
  }

  /**
   * The destination gates only the fixed-price button, which needs a non-empty destination; the
   * plain order button does not.
   */
  private void updatePrintableDestinationAddress() {
    Log.d(DEBUG, "-- debug -- :: updatePrintableDestinationAddress() --> MainMenuFragment");
    _destinationAddressMenuItem.setText(_destinationAddress.toFormattedString(getActivity(), ", "));
    _destinationAddressMenuItem.setTooltip(_destinationAddress.toFormattedString(getActivity(), "\n"));
    _orderFixedPriceActionButton.setEnabledBecause(_destinationAddressMenuItem, !_destinationAddress.isEmpty(), false);
  }

  /**
   * Builds the customer text from name, phone, eurobonus, account and payment text; for account
   * payment the session's selected account replaces _account and no payment text is passed. Both
   * order buttons are then gated on haveNameAndPhone.
   */
  private void updateCurrentName() {
    Log.d(DEBUG, "-- debug -- :: updateCurrentName() --> MainMenuFragment");

    // check for payment type
    PaymentSettingsFragment.PaymentMethodCellType paymentMethod = valueOfInt(MySessionPreferences.INSTANCE.getSelectedPaymentMethod());
    String paymentText = null;
    if (paymentMethod == PaymentMethodCellType.Cash) {
      paymentText = getString(R.string.settings_payment_method_cash);
    } else if (paymentMethod == PaymentMethodCellType.Account) {
      _account = MySessionPreferences.INSTANCE.getSelectedAccount(); // Get the new select Account object
    } else if (paymentMethod == PaymentMethodCellType.CreditCard) {
      paymentText = getString(R.string.settings_payment_method_credit_card);
    }

    _nameMenuItem.setText(MissingDetailsFragment.format(mDbHelper, _name, _phone, _eurobonus, _account, paymentText));
    _nameMenuItem.setTooltip(MissingDetailsFragment.formatTooltip(getActivity(), mDbHelper, _name, _phone, _eurobonus, _account, paymentText));
    _orderActionButton.setEnabledBecause(_nameMenuItem, haveNameAndPhone(), true);
    _orderFixedPriceActionButton.setEnabledBecause(_nameMenuItem, haveNameAndPhone(), true);
  }

  /**
   * Comment item text by case: without a comment only "Poi = X" or nothing; with POI "Hotel" and
   * comment "Room 5" it shows "Poi = Hotel; Room 5"; in the airport flow only the comment, which
   * holds flight details, is shown.
   */
  private void updateCurrentComment() {
    Log.d(DEBUG, "-- debug -- :: updateCurrentComment() --> MainMenuFragment");
    // If no comment has been entered
    if (_comment == null) {
      // If no point of interest has been entered
      if (MyStrings.emptyOrNull(_pointOfInterest)) {
        _commentMenuItem.setText("");
      }
      // If point of interest has been entered
      else {
        _commentMenuItem.setText("Poi = " + _pointOfInterest);
      }
    }
    // If a comment has been entered
    else {
      // If no point of interest has been entered
      if (MyStrings.emptyOrNull(_pointOfInterest)) {
        _commentMenuItem.setText(_comment);
      }
      // If a point of interest is entered
      else {
        // If a "Airport pick up" has been entered, show only the comment
        if (_pointOfInterest.equals("AIRPORT_PICKUP")) {
          _commentMenuItem.setText(_comment);
        }
        // If a point of interest and comment is entered
        else {
          _commentMenuItem.setText("Poi = " + _pointOfInterest + "; " + _comment);
        }
      }
    }
  }

  private void updateCurrentReference() {
    Log.d(DEBUG, "-- debug -- :: updateCurrentReference() --> MainMenuFragment");
    if ((_reference == null) || (_reference.isEmpty())) {
      // This will not show text in the Info Button
      _referenceMenuItem.setText("");
    } else {
      _referenceMenuItem.setText(_reference);
    }
  }

  private void updateCurrentProject() {
    Log.d(DEBUG, "-- debug -- :: updateCurrentProject() --> MainMenuFragment");
  }

  /**
   * The properties item renders the selected attributes and passenger count, looking names up
   * through the database helper.
   */
  private void updateCurrentOptions() {
    Log.d(DEBUG, "-- debug -- :: updateCurrentOptions() --> MainMenuFragment");
    _optionsMenuItem.setProperties(mDbHelper, _carproperties, _numPeople);
  }

  private void hasNetworkAvailable() {
    Log.d(DEBUG, "-- debug -- :: hasNetworkAvailable() --> MainMenuFragment");
    if (!isNetworkAvailable()) {
      startDialogFragment(AlertDialogFragment.newInstance(R.string.order_network_title, R.string.order_network_text), "alertdialog");
    }
  }

  /**
   * An empty or missing allowed-providers setting means location is off; the dialog's yes button
   * opens the location settings through _openGPSListener.
   */
  private void hasGPSAbility() {
    Log.d(DEBUG, "-- debug -- :: hasGPSAbility() --> MainMenuFragment");
    String provider = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    if ((null == provider) || ("".equals(provider.trim()))) {
      startDialogFragment(AlertChoiceDialogFragment.newInstance(R.string.order_gps_title, R.string.order_gps_text, R.string.order_gps_yes, R.string.order_gps_no, _openGPSListener), "alertchoicedialog");
    }
  }


  // **************************************
  // Thread callback - Invoked when getFromLocation is ready
  @Override
  public void handleAddressRetrieved(Address address, double currentLatitude, double currentLongitude) {
    Log.d(DEBUG, "-- debug -- :: handleAddressRetrieved() --> MainMenuFragment");

    // Once a valid address is set, a late reverse-geocoding result must not overwrite it.
    if (_addressValid) {
      MyApplication.INSTANCE.longToast("return : _addressValid is true  :: handleAddressRetrieved() --> MainMenuFragment");
      Log.d(DEBUG, "-- debug -- return <_addressValid = true> :: handleAddressRetrieved() --> MainMenuFragment");
      return;
    }

    Log.d(DEBUG, "-- debug -- current[lat ; lng]    = [" + currentLatitude + " , " + currentLongitude + "]");
    Log.d(DEBUG, "-- debug -- address[lat ; lng]    = [" + address.getLatitude() + " , " + address.getLongitude() + "]");

    // Compares the device position with the geocoded address position to decide whether that
    // address is close enough to use.
    Location sLoc = new Location("original");
    sLoc.setLatitude(currentLatitude);
    sLoc.setLongitude(currentLongitude);

    // Distance between 2 locations
    float sMeters = sLoc.distanceTo(sLoc);
    Location nearestAddr = new Location("");
    nearestAddr.setLatitude(address.getLatitude());
    nearestAddr.setLongitude(address.getLongitude());
    sMeters = sLoc.distanceTo(nearestAddr);
    Log.d(DEBUG, "-- debug -- distance i meters from current location to closest address    = " + sMeters);
    MyApplication.INSTANCE.longToast("distance gps to closest address = " + String.format(Locale.US, "%.2f", sMeters) + "m");

    // Over 200 m apart, a directions query from the geocoded address to the device position runs
    // in a FetchMyDataTask, whose listener takes the address from the route. Within 200 m the
    // geocoded address is used directly, stored and shown.
    if (sMeters > 200) {
      String url = "http://maps.googleapis.com/maps/api/directions/json?" +
          "origin=" + nearestAddr.getLatitude() + "," + nearestAddr.getLongitude() +
          "&destination=" + sLoc.getLatitude() + "," + sLoc.getLongitude() +
          "&sensor=true";
      // Create a instance and parse the json data in a AsyncTask
      FetchMyDataTask task = new FetchMyDataTask(getActivity(), new FetchMyDataTaskCompleteListener());
      task.execute(url);
    } else {
      // Copies the platform Address into MyAddress and stores it, so updateGUIwithAddress can load
      // it by the new row id.
      _address = new MyAddress(address);
      openDB();
      long addressSetId = mDbHelper.createAddressObject("", _address);
      closeDB();
      updateGUIwithAddress(_addressPtr, String.valueOf(addressSetId), null);
      openDB();
      FacebookObject data = mDbHelper.fetchFacebookObject(1L);
      closeDB();
      data.getUniqeID();
      data.getFBid();
      data.getBirthday();
      data.getGender();
      // Source address is the address where the car should be ordered from
      String city = _address.city;
      String zip = _address.zip;
    }
  }

  /**
   * Reverse-geocodes a position through MyGeocoder, which answers in handleAddressRetrieved;
   * clearing _addressValid first lets that callback accept the result. Without a network the
   * stored coordinates are zeroed and nothing is requested.
   */
  private void getAddress(double currentLatitude, double currentLongitude) {
    Log.d(DEBUG, "-- debug -- getAddress() : MainMenu");
    _addressValid = false;
    if (!isNetworkAvailable()) {
      Log.d(DEBUG, "-- debug -- return because isNetworkAvailable = false : getAddress() : MainMenu");
      _currentLatitude = 0.0;
      _currentLongitude = 0.0;
      return;
    }

    _currentLatitude = currentLatitude;
    _currentLongitude = currentLongitude;
    MyGeocoder.getAddress(getActivity(), _handler, this, new LatLng(currentLatitude, currentLongitude));
  }

  /**
   * Switching on resets the lookup state, shows the accuracy bar for 5000 m (marker on the last
   * dot) and starts location updates unless already running; switching off stops them.
   */
  private void setAutomaticAddress(boolean automatic) {
    Log.d(DEBUG, "-- debug -- :: setAutomaticAddress() --> MainMenuFragment");
    _automaticAddress = automatic;
    if (automatic) {
      updateAddressAccuracyString(5 * 1000);
      _gotFirstLocationUpdate = false;
      _addressValid = false;
      _currentLatitude = 0.0;
      _currentLongitude = 0.0;
      // Start receiving GPS events
      if (!_locationManager.getLocationServiceState_isStarted()) {
        _locationManager.startLocationService(getActivity());
        Log.d(DEBUG, "-- debug -- startLocationService() :: setAutomaticAddress() --> MainMenuFragment");
      } else {
        Log.d(DEBUG, "-- debug -- startLocationService() allready started :: setAutomaticAddress() --> MainMenuFragment");
      }
    } else {
      // Stop receiving GPS events
      _locationManager.stopLocationService();
      Log.d(DEBUG, "-- debug -- stopLocationService() :: setAutomaticAddress() --> MainMenuFragment");
    }
    updateFixedPrice(null);
  }

  // Progress text: a row of dots with a marker at the position of the accuracy on a log scale
  private void updateAddressAccuracyString(float acc) {
    // Maps accuracy in metres to a marker slot 0..9: ix = (int)(1 + 8*(log10(acc) - log10(20))),
    // clamped. Example: 20 m gives slot 1, 50 m gives 4.18 so slot 4, 5000 m gives 20.18 clamped
    // to 9, and 5 m gives -3.8, truncated to -3 and clamped to 0. The 1e-10 keeps the log defined
    // when acc is 0.
    final int numBlocks = 10;
    double termBlocks = -Math.log((2 * numBlocks));
    double termGranularity = (1 / Math.log(10));
    int ix = Math.min(Math.max((int) (1 + (termBlocks * termGranularity +
        (Math.log(acc + 1e-10)) * termGranularity) * 8), 0), numBlocks - 1);
    StringBuilder builder = new StringBuilder("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
    // The string holds exactly ten dots, matching numBlocks, so every clamped index is in range.
    builder.setCharAt(ix, '\u25c0');
    // The resource formats the bar and the accuracy truncated to a whole number.
    String address_acc = getString(R.string.mainmenu_location_acc, builder, (int) acc);
    // Append progress to text
    _addressMenuItem.setText(address_acc);
  }

  /*
   * Location Updates
   */
  private void handleLocationUpdates(Location location) {
    // Each fix refreshes the accuracy bar and feeds LocationGuesser, which may match a stored
    // address; the first fix after automatic mode starts is skipped and a guess without a location
    // is ignored. A usable guess ends automatic mode, so one address is resolved per start.
    Log.d(DEBUG, "-- debug -- :: handleLocationUpdates() --> MainMenuFragment");
    Log.d(DEBUG, "-- debug -- Provider = " + location.getProvider() + "; Accuracy = " + location.getAccuracy() + " : handleLocationUpdates() --> MainMenuFragment");
    updateAddressAccuracyString(location.getAccuracy());

    final long current_time = System.currentTimeMillis() / 1000L;
    // Runs before the first-fix check, so even the skipped fix reaches the guesser.
    final LocationGuesser.Guess guess = LocationGuesser.updateLocation(mDbHelper, location);
    if (!_gotFirstLocationUpdate) {
      // Ignore the first real time update.
      _gotFirstLocationUpdate = true;
      return;
    }
    if (guess.location == null) {
      return;
    }
    // Stop automatic address find on first event
    setAutomaticAddress(false);
    _addressMenuItem.setText(R.string.mainmenu_location_finding);
    // No stored address for the fix means reverse geocoding; a stored match is reused after its
    // last-used time and use count are updated.
    if (guess.address == null) {
      // Find address name from latitude and longitude
      getAddress(guess.location.getLatitude(), guess.location.getLongitude());
    } else {
      // update last used
      guess.address.setDate(current_time);
      guess.address.setUsedCounter(guess.address.getUsedCounter() + 1);
      // Update dataBase
      openDB();
      long rowsAffected = mDbHelper.updateAddress(guess.address.getId(), guess.address, 0.0f);
      closeDB();
      Log.d(DEBUG, "-- debug -- mDbHelper.updateAddress(address_id, usedCounter)  = (" + rowsAffected + ", " + guess.address.getUsedCounter() + ") - handleLocationUpdates :: MainMenu");
      // Passing the stored row id lets updateGUIwithAddress reload the updated address and mark
      // the pickup valid.
      updateGUIwithAddress(_addressPtr, guess.address.getId_str(), null);
      openDB();
      FacebookObject data = mDbHelper.fetchFacebookObject(1L);
      closeDB();
      data.getUniqeID();
      data.getFBid();
      data.getBirthday();
      data.getGender();
      // Source address is the address where the car will be ordered from
      String city = _address.city;
      String zip = _address.zip;
    }
  }

  /*
   * Get address from name
   */
  private void handleAddressSet(String address) {
    // Keeps the typed text for re-editing and guesses a street number from it with the address
    // regex (group 1), or null; the geocoder then calls handleGetAddressByName with its matches.
    Log.d(DEBUG, "-- debug -- :: handleAddressSet() --> MainMenuFragment");
    _typedAddress = address;
    Matcher m = MyAddress.StreetNumberInAddress.matcher(address);
    _enteredAddressStreetNumberGuess = m.find() ? m.group(1) : null;
    MyGeocoder.getAddress(getActivity(), _handler, this, address);
  }

  // MyGeocoder.OnGetAddressByName
  @Override
  public void handleGetAddressByName(List<Address> addresses) {
    // Shows the geocoder matches in an address list together with the street number guess; the
    // chosen id returns through FIND_ADDRESS_REQUEST_CODE to handleFindAddressResult.
    Log.d(DEBUG, "-- debug -- :: handleGetAddressByName() --> MainMenuFragment");
    String address_update = getString(R.string.address_input_choose);
    // Start address input fragment
    String provider = getString(R.string.app_provider);
    startFragmentForResult(AddressListFragment.newInstance(address_update, true, addresses, _enteredAddressStreetNumberGuess, true, provider), FIND_ADDRESS_REQUEST_CODE);
  }

  /*
   * Find the time when the date is set
   */
  private void handleTimeSet(int hourOfDay, int minute) {
    // Builds the pickup time from the stored date plus the picked hour and minute. In airport mode
    // only the first time is accepted; it is recorded as the arrival and the airport address is
    // then applied.
    Log.d(DEBUG, "-- debug -- :: handleTimeSet(" + hourOfDay + ", " + minute + ") --> MainMenuFragment");

    // In AirportPickup mode only react on the first setting
    if (address_id != null && address_id.equals("AIRPORT_PICKUP")) {
      // _airportpickup_time is reset to empty when a terminal is picked, so the first time set
      // after that passes; "now" or a stored arrival rejects later picks.
      if (!_airportpickup_time.isEmpty()) {
        Log.d(DEBUG, "-- debug -- reject setting time again on a AIRPORT_PICKUP ! :: handleTimeSet() --> MainMenuFragment");
        return;
      }
    }

    Calendar timeCal = new GregorianCalendar(_selectedYear, _selectedMonth, _selectedDay, hourOfDay, minute);
    // A time in the past is replaced by now, e.g. picking 09:00 at 09:30 gives 09:30;
    // GregorianCalendar months are zero-based like the picker's.
    _pickupTime = timeCal.before(validDateBegin()) ? validDateBegin() : timeCal;
    updateCurrentTime();
    // if in AirportPickup mode
    if (address_id != null && address_id.equals("AIRPORT_PICKUP")) {
      // Set the ordered time as arrival time
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
      if (_airportpickup_time.isEmpty()) {
        _airportpickup_time = sdf.format(_pickupTime.getTime());
      }
      // invoke the fixed Airport options like: flight, terminal etc.
      updateGUIwithAddress(_addressPtr, "AIRPORT_PICKUP", null);
    }
    updateFixedPrice(null);
  }

  /**
   * Earliest allowed pickup: the current time, as a new Calendar on each call.
   */
  public final static Calendar validDateBegin() {
    return Calendar.getInstance();
  }

  /**
   * Booking window in days used when the configuration gives zero or less.
   */
  private final static long _defaultMaxDaysPickup = 7;

  /**
   * Latest allowed pickup: now plus the account's maximum days, read through a DbAdapter opened
   * and closed here. Example: maxDays 0 falls back to 7, so the result is the same time seven days
   * from now.
   */
  public final static Calendar validDateEnd(Context cxt) {
    DbAdapter db = new DbAdapter(cxt);
    db.open();
    long maxDays = db.getConfigAccountMaxDays();
    db.close();

    if (maxDays <= 0) maxDays = _defaultMaxDaysPickup;
    Calendar result = validDateBegin();
    result.add(Calendar.DAY_OF_MONTH, (int) maxDays);
    return result;
  }

  /*
   * Find the time when date is set
   */
  private void handleDateSet(int year, int monthOfYear, int dayOfMonth) {
    // Stores the picked date and opens the time dialog preset to the current pickup hour and
    // minute; the time listener hands the date back along with the time.
    Log.d(DEBUG, "-- debug -- :: handleDateSet(" + year + ", " + monthOfYear + ", " + dayOfMonth + ") --> MainMenuFragment");
    _selectedYear = year;
    _selectedMonth = monthOfYear;
    _selectedDay = dayOfMonth;
    startDialogFragment(TimeDialogFragment.newInstance(_pickupTime.get(Calendar.HOUR_OF_DAY), _pickupTime.get(Calendar.MINUTE), _timeSetListener, _selectedYear, _selectedMonth, _selectedDay), "timedialog");
  }

  /*
   * Time button click -- pick up time
   */
  @SuppressWarnings("unused")
  private void handleTimeButtonClick(View v) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Pick up time");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleTimeButtonClick() --> MainMenuFragment");
    // The analytics event is logged before the debounce, so a fast double tap logs twice but opens
    // one dialog.
    if (!isButtonReady()) return;
    startDialogFragment(DateDialogFragment.newInstance(_pickupTime, _dateSetListener), "datedialog");
  }

  /*
   * Name button click
   */
  private void handleNameButtonClick(View v) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Customer info");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleNameButtonClick() --> MainMenuFragment");
    // Check if name is fixed
    mDbHelper.open();
    // A locked name blocks the details editor entirely; this check runs before the debounce.
    boolean isNameLocked = mDbHelper.getConfigNameLocked();
    mDbHelper.close();
    if (isNameLocked) return;

    if (!isButtonReady()) return;
    startFragmentForResult(MissingDetailsFragment.newInstance(_phone, _name, _eurobonus, _account, 0L, null, null, false, false, true), DETAILS_REQUEST_CODE);
  }

  /*
   * Address button click
   */
  private void handleAddressButtonClick(View v) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Pick up address");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleAddressButtonClick() --> MainMenuFragment");

    // The pickup menu is handled by the hosting activity when it is a TabletLayout; another host
    // throws ClassCastException, which is caught and printed.
    try {
      ((TabletLayout) getActivity()).handleMenuButton(SystemClock.uptimeMillis());
    } catch (ClassCastException e) {
      e.printStackTrace();
    }
  }

  /*
   * Destination address button click
   */
  private void handleDestinationAddressButtonClick(View v) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Drop off address");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleDestinationAddressButtonClick() --> MainMenuFragment");

    if (!isButtonReady()) return;
    // The destination menu's choice comes back to handleMenuChosen, which uses the menu id to
    // point _editingAddress at the destination.
    startDialogFragment(ChoiceDialogFragment.newInstance(R.string.address_menu_title, R.array.destination_address_menu, _menuSelectionListener, R.array.destination_address_menu), "choicedialog");
  }


  /*
   * Options button click
   */
  private void handleOptionsButtonClick(View v) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Order options");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    Log.d(DEBUG, "-- debug -- :: handleOptionsButtonClick() --> MainMenuFragment");
    if (!isButtonReady()) return;
    // Get the options list
    mDbHelper.open();
    ArrayList<OrderReply.Attribute> attributes = mDbHelper.getCarpropertyList();
    mDbHelper.close();
    // A copy of the attribute list is passed, so edits in the options screen don't touch
    // _carproperties until handleOptionsResult assigns the result.
    startFragmentForResult(OptionsFragment.newInstance(new ArrayList<String>(_carproperties), _numPeople, attributes), OPTIONS_REQUEST_CODE);
  }

  /*
   * Comments button click
   */
  private void handleCommentButtonClick(View v) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Add comment");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleCommentButtonClick() --> MainMenuFragment");
    if (!isButtonReady()) return;
    startFragmentForResult(CommentFragment.newInstance(_comment, false), COMMENTS_REQUEST_CODE);
  }

  /*
   * Reference button click
   */
  private void handleReferenceButtonClick(View v) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Add reference");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleReferenceButtonClick() --> MainMenuFragment");
    if (!isButtonReady()) return;
    startFragmentForResult(ReferenceFragment.newInstance(_reference), REFERENCE_REQUEST_CODE);
  }

  /*
   * Project button click
   */
  private void handleProjectButtonClick(View v) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Add project");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleProjectButtonClick() --> MainMenuFragment");
    if (!isButtonReady()) return;
    startFragmentForResult(ProjectFragment.newInstance(_project), PROJECT_REQUEST_CODE);
  }

  /*
   * Checks of the order details
   */
  private boolean haveBasicAddress() {
    // A usable pickup needs street, zip and city; the literal text "null" counts as missing too.
    return ((_address.street != null) &&
        (_address.zip != null) &&
        (_address.city != null) &&
        !("null".equals(_address.street)) &&
        !("null".equals(_address.zip)) &&
        !("null".equals(_address.city)));
  }

  /**
   * The street number must be neither Field.Missing nor the text "null"; bookATaxi opens the
   * number screen when this fails.
   */
  private boolean haveRestOfAddress() {
    return (_address.testStreetNumber() != Field.Missing) &&
        !("null".equals(_address.streetNumber));
  }

  /**
   * Name and phone must both contain non-whitespace, so a name of "  " fails.
   */
  private boolean haveNameAndPhone() {
    return (_name != null && !_name.trim().isEmpty()) && (_phone != null && !_phone.trim().isEmpty());
  }

  /**
   * The hotel flow can run on an instance whose views were never built, so the database helper,
   * the spinner and the overlay are created from the passed activity when absent. No reply is a
   * failure; otherwise the outcome is read from the reply's _errorList. The reply and the error are
   * only passed on.
   */
  private void prepareHelpersForHotel(final CommonActivity activity) {
    _orderCallbackForHotels = new OrderRequest.Callback() {
      @Override
      public void onReply(OrderReply reply, Exception error) {
        if (reply != null && reply._errorList == null) {
          Log.d(DEBUG, "Order success...");
          handleOrderSuccessForHotels(activity, reply);
        }
        else {
          Log.d(DEBUG, "Order cancelled...");
          handleOrderFailedForHotels(activity, error);
        }
      }
    };
    if (mDbHelper == null) {
      mDbHelper = new DbAdapter(activity);
    }
    if (_progress == null) {
      _progress = (ProgressBar) activity.findViewById(R.id.mainmenu_progress);
    }
    if (_overlayDialog == null) {
      _overlayDialog = new Dialog(activity, android.R.style.Theme_Panel);
      _overlayDialog.setCancelable(false);
    }
    // A retry from the declined-order dialog comes through here, so this hides the overlay that
    // handleConfirmationForHotelsSelected showed.
    enableRootLayout();
  }

  /**
   * Overwrites the per-order fields with the tablet's input: name is the configured one when
   * locked or when none is given, phone is the given one if non-empty and otherwise the configured
   * one, and a configured fixed address becomes the pickup.
   */
  private void prepareDataForHotel(final CommonActivity activity, final Calendar pickupTime, final boolean isOrderNow,
                                   final String name, final String reference, final String phoneNumber,
                                   final String comment, final String dateString, final String numberOfPassengers) {
    mDbHelper.open();
    _pickupTime = pickupTime;
    _isOrderNow = isOrderNow;

    if (mDbHelper.getConfigNameLocked()) {
      _name = mDbHelper.getConfigName();
    }
    else {
      _name = name;
      if (name == null || name.equals("")) {
        _name = mDbHelper.getConfigName();
      }
    }
    _comment = comment;
    _reference = reference;
    _dateString = dateString;
    _phone = mDbHelper.getConfigPhone();
    if (phoneNumber != null && !phoneNumber.isEmpty()) {
      _phone = phoneNumber;
    }
    _account = mDbHelper.getConfigAccountInfo();
    long fixedAddressId = mDbHelper.getConfigFixedAddressId();
    if (0L != fixedAddressId) {
      _address = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
      _addressValid = true;
      address_id = "";
      _pointOfInterest = "";
    }

    // Get the number of people
    _numberOfPassengers = numberOfPassengers;
    mDbHelper.close();
  }

  /**
   * Like prepareDataForHotel but with set place values: the pickup building comes from the
   * "thuleBuilding" shared preference into the static thulePickupAddress, shared by all instances,
   * and the drop-off building comes from the dialog; the reference is cleared.
   */
  private void prepareDataForThuleHotel(final CommonActivity activity, final Calendar pickupTime, final boolean isOrderNow,
                                   final String name, final String destinationStreetNumber, final String numberOfPassengers,
                                   final String phoneNumber, final String comment, final String dateString) {
    mDbHelper.open();
    _pickupTime = pickupTime;
    _isOrderNow = isOrderNow;

    if (mDbHelper.getConfigNameLocked()) {
      _name = mDbHelper.getConfigName();
    }
    else {
      _name = name;
      if (name == null || name.equals("")) {
        _name = mDbHelper.getConfigName();
      }
    }
    _comment = comment;
    _reference = "";
    _numberOfPassengers = numberOfPassengers;
    _dateString = dateString;
    _phone = mDbHelper.getConfigPhone();
    _account = mDbHelper.getConfigAccountInfo();
    if (phoneNumber != null && !phoneNumber.isEmpty()) {
      _phone = phoneNumber;
    }

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    String streetNumber = sharedPrefs.getString("thuleBuilding", "");
    if(streetNumber != null && !streetNumber.isEmpty()) {
      thulePickupAddress.setStreetNumberAndLetter(streetNumber);
    }
    thulePickupAddress.street = "Bygning";
    thulePickupAddress.setLocation(76.537203, -68.747876);
    thulePickupAddress.zip = "1000";
    thulePickupAddress.city = "Thule";

    // The shared pickup replaces _address only when it has a street number; otherwise the earlier
    // pickup stays.
    if(thulePickupAddress.streetNumber != null && !thulePickupAddress.streetNumber.isEmpty()) {
      _address = thulePickupAddress;
    }

    // pick up address from shared preferences
    // drop off address from dialog
    _destinationAddress.street = "Bygning";
    _destinationAddress.zip = "1000";
    _destinationAddress.city = "Thule";
    _destinationAddress.setStreetNumberAndLetter(destinationStreetNumber);

    mDbHelper.close();
  }

  /**
   * The name always comes from configuration. With a locked name, a non-empty cost code replaces
   * the reference and an empty one keeps the old value; otherwise cost code and reference are
   * joined with " - ", e.g. "A1" and "Room 4" give "A1 - Room 4", and either alone is used as is.
   */
  private void prepareDataForHotelEsbjergTaxa(final CommonActivity activity, final Calendar pickupTime, final boolean isOrderNow,
                                      final String reference, final String costcode, final String phoneNumber,
                                      final String comment, final String dateString) {
    mDbHelper.open();
    _pickupTime = pickupTime;
    _isOrderNow = isOrderNow;

    boolean bIsConfigNameLocked = mDbHelper.getConfigNameLocked();
    _name = mDbHelper.getConfigName();
    if(_name == null) {
      _name = "";
    }
    String refString = "";
    _comment = comment;
    if(bIsConfigNameLocked) {
      if((costcode != null) && (!costcode.isEmpty())) {
        _reference = costcode;
      }
    }
    else {
      if((costcode != null) && (!costcode.isEmpty())) {
        refString += costcode;
      }
      if((reference != null) && (!reference.isEmpty())) {
        if((costcode != null) && (!costcode.isEmpty())) {
          refString += " - ";
        }
        refString += reference;
      }
      _reference = refString;
    }
    _dateString = dateString;
    _phone = mDbHelper.getConfigPhone();
    if (phoneNumber != null && !phoneNumber.isEmpty()) {
      _phone = phoneNumber;
    }
    _account = mDbHelper.getConfigAccountInfo();
    long fixedAddressId = mDbHelper.getConfigFixedAddressId();
    if (0L != fixedAddressId) {
      _address = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
      _addressValid = true;
      address_id = "";
      _pointOfInterest = "";
    }

    mDbHelper.close();
  }

  /**
   * Entry point used by a tablet activity: ensures helpers exist, reloads defaults, applies the
   * given fields, then checks address, street number and name/phone in turn, showing an alert
   * through the activity and stopping at the first failure. Otherwise it shows the hotel
   * confirmation dialog, whose confirm button sends the order with _orderCallbackForHotels.
   */
  public void executeOrderForHotels(final boolean isOrderNow, final Calendar pickupTime, final String name,
                                    final String reference, final String toBuilding,
                                    final String numberOfPassengers, final String phoneNumber,
                                    final String comment, final String dateString, final CommonActivity activity) {

    Log.d(DEBUG, "-- debug -- :: executeOrder() --> MainMenuFragment");

    prepareHelpersForHotel(activity);
    // Order matters: defaults load first so prepareDataForHotel can overwrite them with the
    // tablet's values, and prepareHelpersForHotel must run earlier because both use mDbHelper.
    clearFieldsIfInTabletMode();
    prepareDataForHotel(activity, pickupTime, isOrderNow, name, reference, phoneNumber, comment, dateString, numberOfPassengers);
    _toBuilding = toBuilding;

    if (!haveBasicAddress()) {
      activity.startDialogFragment(AlertDialogFragment.newInstance(R.string.order_missing_address_title,
        R.string.order_missing_address), "alertdialog");
      return;
    }

    if (!haveRestOfAddress()) {
      activity.startDialogFragment(AlertDialogFragment.newInstance(R.string.order_missing_address_title,
        R.string.order_missing_address), "alertdialog");
      return;
    }

    if (!haveNameAndPhone()) {
      activity.startDialogFragment(AlertDialogFragment.newInstance(R.string.order_missing_details_title,
        R.string.order_missing_details), "alertdialog");
      return;
    }

    // The dialog shows the passed values plus the formatted addresses; the destination line is
    // null when no drop-off is set.
    activity.startDialogFragment(HotelOrderDialogFragment.newInstance(name, reference, toBuilding,
        numberOfPassengers, phoneNumber, dateString, _address.toFormattedString(activity,"\n"),
        !_destinationAddress.isEmpty() ? _destinationAddress.toFormattedString(activity,"\n") : null,
        new HotelOrderDialogFragment.OnOrderSelectedListener() {
          @SuppressWarnings("unused")
          @Override
          public void onPositiveButton() {
            MainMenuFragment.this.handleConfirmationForHotelsSelected(null, activity);
          }

          @SuppressWarnings("unused")
          @Override
          public void onNegativeButton() {
            FirebaseAnalytics mFirebaseAnalytics = ((MyApp) activity.getApplication()).getTracker();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Cancel order");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            // this will restart the app after cancelled order
            Context mContext = activity.getBaseContext();
            // Cancelling relaunches the app from its launch intent with CLEAR_TOP.
            Intent i = mContext.getPackageManager().
                getLaunchIntentForPackage(mContext.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
          }

          @SuppressWarnings("unused")
          @Override
          public void onNeutralButton() {
            FirebaseAnalytics mFirebaseAnalytics = ((MyApp) activity.getApplication()).getTracker();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit order");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
          }
        }
    ), "alertchoicedialog");

  }

  /**
   * Reloads name, phone, eurobonus, options, comment, reference, project and tablet credentials
   * from the configuration; the addresses stay as they are.
   */
  private void clearFieldsIfInTabletMode() {
    // Clear per-order fields.
    mDbHelper.open();
    // Get the names.
    _name = mDbHelper.getConfigName();
    _phone = mDbHelper.getConfigPhone();
    _eurobonus = mDbHelper.getConfigEurobonus();
    _carproperties = mDbHelper.fetchConfigCarproperty();
    _numPeople = mDbHelper.getConfigNumPeople();
    _comment = mDbHelper.getConfigComments();
    _reference = mDbHelper.getConfigReference();
    _project = mDbHelper.getConfigProject();
    _tabletAccountName = mDbHelper.getConfigTabletAccountName();
    _tabletAccountPassword = mDbHelper.getConfigTabletAccountPassword();
    _tabletAccountNumber = mDbHelper.getConfigTabletAccountNumber();
    // Do not clear the address.
    mDbHelper.close();
  }

  /**
   * Showing and hiding the modal overlay brackets each server request.
   */
  private void disableRootLayout() {
    _overlayDialog.show();
  }

  private void enableRootLayout() {
    _overlayDialog.hide();
  }

  /**
   * Confirmed hotel order: OK and cancel both dismiss the overlay, reset the tablet session's
   * language and relaunch the app.
   */
  private void handleOrderSuccessForHotels(final CommonActivity activity, OrderReply reply) {
    AlertDialog.Builder build = new AlertDialog.Builder(activity)
        .setTitle(R.string.messages_screen_order_confirmed_title)
        .setMessage(R.string.messages_screen_order_confirmed_text)
        .setPositiveButton(R.string.messages_screen_order_confirmed_ok_button, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Dismiss overlay dialog
            _overlayDialog.dismiss();
            HotelTabletSessionSingleton.getInstance().selectPrimaryLanguage(activity);
            // Restart Activity
            Context mContext = activity.getBaseContext();
            Intent intent = mContext.getPackageManager().
                getLaunchIntentForPackage(mContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            _overlayDialog.dismiss();
            HotelTabletSessionSingleton.getInstance().selectPrimaryLanguage(activity);
            // Restart Activity
            Context mContext = activity.getBaseContext();
            Intent i = mContext.getPackageManager().
                getLaunchIntentForPackage(mContext.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
          }
        });
    build.create().show();
  }

  /**
   * Handles any reply that arrived: NoCapacity either retries once with the provider URL from the
   * reply or asks for alternative providers, and other errors show a dialog. On success the
   * addresses, recent list, order, car properties and a status row are written, a confirmation is
   * shown and per-order fields are reset.
   */
  private void handleOrderSuccess(OrderReply reply) {
    Log.d(DEBUG, "-- debug -- :: handleOrderSuccess() --> MainMenuFragment");
    // Not waiting anymore
    _progress.setVisibility(View.GONE);
    enableRootLayout();

    // This order has been placed and is not considered to be first any more.
    MyPreferences.INSTANCE.setNoLongerFirstOrder();

    // A redirect URL takes priority over the answer code: it is opened with ACTION_VIEW and
    // nothing is stored.
    String openUrl = reply.getRedirectUrl();
    if (openUrl != null) {
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(openUrl));
      startAnimatedActivity(intent);
      return;
    }
    String orderId = reply.getOrderID();
    AnswerCode answerCode = reply.getAnswerCode();
    if (answerCode.getCode() == AnswerCode.Code.NoCapacity.value) {
      String alternativeUrl = reply.getUrlProvider();
      // _url still "url" means this was the first attempt on the default server; after a retry it
      // holds the alternative URL, so a second NoCapacity goes to the provider list instead of
      // looping.
      if (alternativeUrl != null && (_url.equals("url"))) {
        retryOrderWithAlternativeUrl(alternativeUrl);
      } else {
        requestAlternativeProviders();
      }
      return;
    }

    // Quickly return if anything else other than success has been returned.
    if (displayErrorIfIsError(answerCode)) {
      return;
    }

    long current_time = System.currentTimeMillis() / 1000L;

    boolean sendSms = MyPreferences.INSTANCE.getSMSAtArrival();

    // Add in the address objects
    long fAddressId_long, tAddressId_long;
    // If a address was choosen from the Airport pickup mode
    if ((address_id != null) && (address_id.equals("AIRPORT_PICKUP"))) {
      // Airport pickups are stored with the AIRPORT_PICKUP tag and others with an empty tag; both
      // get a LastOrdered row.
      openDB();
      fAddressId_long = mDbHelper.createAddressObject("AIRPORT_PICKUP", _address);
    } else {
      openDB();
      fAddressId_long = mDbHelper.createAddressObject("", _address);
    }
    // update LastOrdered table
    mDbHelper.createLastOrdered(current_time, 1L, fAddressId_long);
    // Try to find ToAddress
    tAddressId_long = 0L;
    // A destination, when set, is stored too; otherwise its id stays 0 in the order row.
    if (!_destinationAddress.isEmpty()) {
      tAddressId_long = mDbHelper.createAddressObject("", _destinationAddress);
      // update LastOrdered table
      mDbHelper.createLastOrdered(current_time, 1L, tAddressId_long);
    }

    //
    // Delete old records
    //
    List<LastOrderedObject> oldObject = mDbHelper.fetchLastOrderedObjectList();
    // Keeps the first ten entries in the order the database returns and deletes the rest; with 12
    // rows, entries 11 and 12 are removed.
    int count = 0;
    for (LastOrderedObject lastOrder : oldObject) {
      // Only keep the last 10
      count++;
      if (count > 10) {
        String rowId = lastOrder.getId_str();
        mDbHelper.deleteLastOrdered(rowId);
      }
    }

    // Order is ready to be placed
    if (_name == null) _name = "";
    // Null fields become empty text or the no-account value before the order row is written.
    if (_phone == null) _phone = "";
    if (_account == null) _account = AccountInfo.noAccount();
    if (_comment == null) _comment = "";
    String reference = (_reference != null && !_reference.isEmpty()) ? _reference : "";
    Integer orderPaymentMethod = MySessionPreferences.INSTANCE.getSelectedPaymentMethod();
    // The pickup time is stored in seconds and used for both time columns of the order row.
    long orderPickupTime_sec = _pickupTime.getTimeInMillis() / 1000L;

    long orderId_long = mDbHelper.createOrderObject(orderPickupTime_sec, orderPickupTime_sec, _name, fAddressId_long,
        tAddressId_long, 1L, _phone, sendSms ? 1 : 0, _comment, orderId, _account,
        _url, _numPeople, _fixedPrice, reference, "", orderPaymentMethod);
    mDbHelper.createOrderCarproperty(orderId_long, _carproperties);

    // Minutesleft = 0 --> Mark this order as new.
    mDbHelper.createStatusObject(orderId, current_time, "0", "0", "0", "0", "0", orderId_long);

    closeDB();

    String title = answerCode.getTitle();
    String message = answerCode.getMessage();
    // The success title and message come from the server's answer code.
    AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message, true);
    startDialogFragment(dialog, "alertdialog");

    // Inform the main activity that the button should be updated.
    CommonUtilities.displayMessage(getActivity(), '\u221a', "");

    // Per-order fields return to their defaults after a successful order; the addresses stay.
    clearFieldsIfInTabletMode();

    updateFixedPrice(null);
  }

  /**
   * Declined hotel order: retry runs executeOrderForHotels again with the stored values, which
   * re-validates and shows the confirmation again; cancel or back hides the spinner, dismisses the
   * overlay, resets the session language and relaunches the app.
   */
  private void handleOrderFailedForHotels(final CommonActivity activity, Exception error) {
    AlertDialog.Builder build = new AlertDialog.Builder(activity)
        .setTitle(R.string.messages_screen_order_declined_title)
        .setMessage(R.string.messages_screen_order_declined_text)
        .setPositiveButton(R.string.messages_screen_order_declined_try_again_button,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Retry
              executeOrderForHotels(_isOrderNow, _pickupTime, _name, _reference, _toBuilding, _numberOfPassengers,
                  _phone, _comment, _dateString, activity);
            }
          }
        ).setNegativeButton(R.string.messages_screen_order_declined_cancel_button,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Not waiting any more
              _progress.setVisibility(View.GONE);
              // Close Alert dialog
              _overlayDialog.dismiss();
              HotelTabletSessionSingleton.getInstance().selectPrimaryLanguage(activity);
              // Restart Activity
              Context mContext = activity.getBaseContext();
              Intent intent = mContext.getPackageManager().
                  getLaunchIntentForPackage(mContext.getPackageName());
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              activity.startActivity(intent);
            }
          }
        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Not waiting any more
            _progress.setVisibility(View.GONE);
            // Close Alert dialog
            _overlayDialog.dismiss();
            HotelTabletSessionSingleton.getInstance().selectPrimaryLanguage(activity);
            // Restart Activity
            Context mContext = activity.getBaseContext();
            Intent i = mContext.getPackageManager().
                getLaunchIntentForPackage(mContext.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
          }
        });
    build.create().show();
  }

  /**
   * Transport failure: a generic error is shown, the spinner hidden and the overlay removed so the
   * menu is usable again.
   */
  private void handleOrderFailed(Exception error) {
    Log.d(DEBUG, "-- debug -- :: handleOrderFailed() --> MainMenuFragment");
    // Sending the order to the server failed.
    startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic), "alertdialog");
    // Not waiting any more
    _progress.setVisibility(View.GONE);
    enableRootLayout();

    // Order failed. Forget price.
    updateFixedPrice(null);
  }

  /**
   * Builds an order or price request from the current fields. Without any fixed price a pickup
   * time in the past moves to now; a passenger count below 1 is sent as 1, the destination only
   * when set, the home company as primary fleet followed by the preferred ones, and the tablet
   * account credentials last.
   */
  private OrderRequest newOrderRequest(OrderReply.FixedPrice fixedPrice, Context context) {
    if (_fixedPrice == null && fixedPrice == null) {
      // Only change time for real orders to be placed in the near future.
      Calendar now = Calendar.getInstance();
      _pickupTime = _pickupTime.after(now) ? _pickupTime : now;
    }

    openDB();
    Location location = mDbHelper.fetchLocationObject(1L);

    String pushToken = mDbHelper.getConfigPushid();
    String username = mDbHelper.getConfigUsername();
    String password = mDbHelper.getConfigPassword();
    boolean isLoggedIn = mDbHelper.getConfigIsLoggedIn();
    closeDB();

    String homeFleet = MyPreferences.INSTANCE.getHomeCompany();
    Iterable<String> addTaxiApps = MyPreferences.INSTANCE.getPreferredCompanies();


    boolean airportpickup = false;
    if ((_pointOfInterest != null && (_pointOfInterest.equals("AIRPORT_PICKUP")))) {
      airportpickup = true;
    }
    Boolean airportPickupNow = null;
    if ((_institution != null && (_institution.isEmpty()))) {
    }
    if (airportpickup) {
      // Airport pickups report now versus later; setProcess gets the negation, so a later arrival
      // sends true, now sends false and a non-airport order passes null.
      airportPickupNow = _airportpickup_time.equals("now");
    }

    boolean SmsAtArrival = MyPreferences.INSTANCE.getSMSAtArrival();
    boolean SmsAtConfirmed = MyPreferences.INSTANCE.getSMSAtConfirmation();

    OrderRequest orderReq = new OrderRequest(context);
    orderReq.setUserIdentification(_phone);
    orderReq.setUserLocation(location);
    orderReq.setPushToken(pushToken);
    orderReq.setTime(_pickupTime.getTime(), airportPickupNow);
    orderReq.setName(_name);
    orderReq.setProcess(airportpickup ? !airportPickupNow : null, null);
    orderReq.setCapacity(_numPeople > 0 ? _numPeople : 1);
    orderReq.addAddress(_pointOfInterest, _institution, _address, "pickup");
    if (!_destinationAddress.isEmpty()) {
      orderReq.addAddress(_pointOfInterest, _institution, _destinationAddress, "destination");
    }
    orderReq.addAttributes(_carproperties);
    // Airport pickups for the two provider values named here add the LR and CL attributes.
    boolean taxinordAirportpickup = airportpickup && getString(R.string.app_provider).equals("taxinord");
    orderReq.addAttributeIf(taxinordAirportpickup, "LR");
    orderReq.addAttributeIf(taxinordAirportpickup, "CL");
    taxinordAirportpickup = airportpickup && getString(R.string.app_provider).equals("dantaxi");
    orderReq.addAttributeIf(taxinordAirportpickup, "LR");
    orderReq.addAttributeIf(taxinordAirportpickup, "CL");
    orderReq.addFleet(homeFleet, true);
    for (String fleet : addTaxiApps) {
      orderReq.addFleet(fleet, false);
    }
    orderReq.setPaymentExtraInfo(valueOfInt(MySessionPreferences.INSTANCE.getSelectedPaymentMethod()), null, username, password, _account, isLoggedIn, fixedPrice == null);
    if (_comment == null) _comment = "";
    String reference = "";
    if (_reference != null && !_reference.isEmpty()) {
      reference = _reference;
    }
    orderReq.setReference(reference, null);
    orderReq.setComment(_comment);
    // send callback request for confirmed and/or on arrive
    orderReq.addCallback(SmsAtArrival ? OrderRequest.CallbackType.OnArrival : null);
    // Each SMS preference adds its callback type, or passes null when switched off.
    orderReq.addCallback(SmsAtConfirmed ? OrderRequest.CallbackType.OnConfirmation : null);

    orderReq.setFixedPrice(fixedPrice);
    orderReq.setCustomerIdentification(_tabletAccountName, _tabletAccountPassword);
    orderReq.setAccount(_tabletAccountName, _tabletAccountPassword, true, new AccountInfo(_tabletAccountNumber));
    return orderReq;
  }

  /**
   * Stores the price shown, marks the default server with "url", builds a mobile order, shows the
   * spinner and overlay and sends it; the reply goes to handleOrderSuccess or handleOrderFailed.
   */
  private void handleConfirmationSelected(OrderReply.FixedPrice fixedPrice) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Confirm order");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleConfirmationSelected() --> MainMenuFragment");

    _fixedPrice = fixedPrice;
    _url = "url";
    OrderRequest orderReq = newOrderRequest(fixedPrice, this.getApplicationContext());
    orderReq.generateMobileOrderRequest();
    _progress.setVisibility(View.VISIBLE);
    disableRootLayout();
    orderReq.send(_orderCallback);
  }

  private void handleConfirmationForHotelsSelected(OrderReply.FixedPrice fixedPrice, CommonActivity activity) {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) activity.getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Confirm order");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleConfirmationSelected() --> MainMenuFragment");

    _fixedPrice = fixedPrice;
    _url = "url";
    OrderRequest orderReq = newOrderRequest(fixedPrice, activity.getApplicationContext());

    // Missing passenger text defaults to 4, and the parsed count replaces the capacity
    // newOrderRequest set.
    if (_numberOfPassengers == null || _numberOfPassengers.equals("")) {
      _numberOfPassengers = "4";
    }
    orderReq.setCapacity(Long.parseLong(_numberOfPassengers));
    orderReq.generateMobileOrderRequest();
    _progress.setVisibility(View.VISIBLE);
    disableRootLayout();
    orderReq.send(_orderCallbackForHotels);
  }

  /**
   * Second attempt after NoCapacity: _url keeps the alternative address, so another NoCapacity
   * goes to requestAlternativeProviders instead.
   */
  private void retryOrderWithAlternativeUrl(String url) {
    Log.d(DEBUG, "-- debug -- :: retryOrderWithAlternativeUrl() --> MainMenuFragment");

    _url = url;
    OrderRequest orderReq = newOrderRequest(_fixedPrice, this.getApplicationContext());
    orderReq.generateMobileOrderRequest();
    _progress.setVisibility(View.VISIBLE);
    disableRootLayout();
    orderReq.send(_orderCallback, url);
  }

  // Ask the server for alternative providers and present in ListView if any.
  private void requestAlternativeProviders() {
    // Asks for up to three providers near the pickup location; the database stays open while the
    // request is built and sent, and a NullPointerException meanwhile is only logged.
    Log.d(DEBUG, "-- debug -- :: RequestAlternativeProviders() --> MainMenuFragment");

    openDB();
    try {
      OrderRequest orderReq = new OrderRequest(this.getApplicationContext());
      orderReq.setUserIdentification(_phone);
      orderReq.setMaxResult(3);
      orderReq.setLocation(_address.location);
      orderReq.generateAlternativeProvidersRequest();
      _progress.setVisibility(View.VISIBLE);
      disableRootLayout();
      orderReq.send(_alternativeCallback);
    } catch (NullPointerException e) {
      Log.e(DEBUG, "Confirming order failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
    } finally {
      closeDB();
    }
  }

  // Alternative providers has arrived, so show them.
  private void handleAlternativeSuccess(OrderReply reply) {
    // Alternatives reply: an error answer or an empty list ends in a dialog; otherwise each
    // provider becomes a "name : phone" option with a cancel entry last, so two providers give
    // three options.
    Log.d(DEBUG, "-- debug -- :: handleAlternativeSuccess() --> MainMenuFragment");
    _progress.setVisibility(View.GONE);
    enableRootLayout();

    List<OrderReply.Provider> providers;

    AnswerCode answerCode = reply.getAnswerCode();
    // Quickly return if anything else other than success has been returned.
    if (answerCode.isError()) {
      String title = answerCode.getTitle();
      String message = answerCode.getMessage();
      AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message);
      startDialogFragment(dialog, "alertdialog");
      return;
    }

    // Load the list of providers.
    providers = reply.getProviderList();

    // If no providers, show popup and quit.
    if (providers.isEmpty()) {
      startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_no_capacity_title, R.string.order_error_no_capacity), "alertdialog");
      return;
    }
    //
    // *** Get list of alternatives *********************
    String[] alt = new String[providers.size() + 1];
    // Cancel takes the last slot, so the loop fills only the provider slots before it.
    alt[alt.length - 1] = getString(R.string.alternative_menu_cancel);
    for (int i = 0; i < alt.length - 1; i++) {
      OrderReply.Provider p = providers.get(i);
      alt[i] = p.name + " : " + p.phoneNum;
    }
    //
    // Start the alternative view/fragment
    //
    startDialogFragment(ChoiceDialogFragment.newInstance(R.string.alternative_menu_title, alt, 0, _alternativeSelectionListener), "choicedialog");
  }

  private void handleAlternativeFailed(Exception error) {
    Log.d(DEBUG, "-- debug -- :: handleAlternativeFailed() --> MainMenuFragment");
    // Sending the order to the server failed.
    startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.order_error_generic), "alertdialog");
    // Not waiting any more
    _progress.setVisibility(View.GONE);
    enableRootLayout();
  }

  /*
   * The GPS is not enabled. Show the location settings panel.
   */
  private void handleOpenGPSSelected() {
    FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Show location settings from bad GPS");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    //
    Log.d(DEBUG, "-- debug -- :: handleOpenGPSSelected() --> MainMenuFragment");
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    startAnimatedActivity(intent);
  }

  /*
   * Store as default value
   */
  @SuppressWarnings("unused")
  private void handleSaveNameSelected() {
    Log.d(DEBUG, "-- debug -- :: handleSaveNameSelected() --> MainMenuFragment");
    if (_name != null) {
      openDB();
      mDbHelper.setConfigName(_name);
      closeDB();
    }
  }

  /*
   * Store as default value
   */
  @SuppressWarnings("unused")
  private void handleSaveEurobonusSelected() {
    Log.d(DEBUG, "-- debug -- :: handleSaveEurobonusSelected() --> MainMenuFragment");
    if (_eurobonus != null) {
      openDB();
      mDbHelper.setConfigEurobonus(_eurobonus);
      closeDB();
    }
  }

  /**
   * The returned address replaces the pickup and the order buttons are re-evaluated.
   */
  private void handleNumberResult(LocationNumberFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleNumberResult() --> MainMenuFragment");
    _address = fragment.getAddress();
    updatePrintableAddress();
    updateFixedPrice(null);
  }

  /**
   * Phone and account apply at once so checkLoginConsistency can verify the account; name and
   * eurobonus are assigned afterwards, then the name item and reference are redrawn.
   */
  private void handleMissingDetailsResult(MissingDetailsFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleMissingDetailsResult() --> MainMenuFragment");
    String name;
    String eurobonus;

    name = fragment.getName();
    eurobonus = fragment.getEurobonus();
    _phone = fragment.getPhone();
    _account = fragment.getAccount();

    // Check for account consistency
    openDB();
    mDbHelper.getConfigName();
    mDbHelper.getConfigEurobonus();
    checkLoginConsistency();
    closeDB();

    // The details can take effect now.
    _name = name;
    _eurobonus = eurobonus;
    updateCurrentName();
    updateCurrentReference();

    updateFixedPrice(null);
  }

  /**
   * Map result by id: "-1" keeps the picked position with no stored row and turns its coordinates
   * into the point of interest; "0" switches the edited address to automatic; any other id is
   * loaded through updateGUIwithAddress with the map's street number.
   */
  private void handleMapResult(SelectLocationFragmentInterface fragment) {
    Log.d(DEBUG, "-- debug -- :: handleMapResult() --> MainMenuFragment");
    String id_str = fragment.getCurrentAddressId();
    // Case 1 : no address found for the selected position
    if (id_str.equals("-1")) {
      address_id = "-1";
      MyAddress newAddr = _editingAddress.set(fragment.getCurrentAddress());
      // Each coordinate string is cut to its first seven characters, e.g. "55.676098" becomes
      // "55.6760".
      _pointOfInterest = null;
      // Use the coordinates as point of interest
      _pointOfInterest = "lat:" + newAddr.getLatitudeString().substring(0, 7) +
          ";lon:" + newAddr.getLongitudeString().substring(0, 7);
      _editingAddress.updatePrintable();
      updateCurrentComment();
    }
    // Case 2: find the address automatically
    else if (id_str.equals("0")) {
      // Only the pickup setter reacts; the destination setter keeps the empty base setAutomatic.
      _editingAddress.setAutomatic(true);
    }
    // Case 3 : user taped map, and a valid address were returned
    else {
      MyAddress newAddr = _editingAddress.set(fragment.getCurrentAddress());
      updateGUIwithAddress(_editingAddress, id_str, newAddr.streetNumber);
    }
    updateFixedPrice(null);
  }

  /*
   * Update the current GUI
   */
  private void updateGUIwithAddress(AddressSetter setter, String id_str, String extraStreet) {
    // Applies an address id to the given setter. Null or "0" does nothing. "AIRPORT_PICKUP" builds
    // the airport comment and terminal address once a flight or time exists. Any other id is read
    // as a database row: a found row replaces the address, a street number override applies and
    // nearby points of interest are offered; a missing row switches the setter to automatic.
    Log.d(DEBUG, "-- debug -- :: updateGUIwithAddress() --> MainMenuFragment");
    // Case 1: no address id, so just return
    if ((id_str == null) || id_str.equals("0")) {
      Log.d(DEBUG, "-- debug -- return invalid address_id_str = " + id_str + " :: updateGUIwithAddress() --> MainMenuFragment");
      return;
    }

    // Case 2: if this is a normal address
    else {
      setter.setAutomatic(false);

      // If app is in Airport pickup mode
      if ((id_str.equals("AIRPORT_PICKUP"))) {
        // Nothing to do until a flight or a time has been entered
        if (_airportpickup_flight.isEmpty() && _airportpickup_time.isEmpty()) {
          // Returning here skips the redraw at the end, so the address item keeps its previous
          // text.
          return;
        }
        // We are in "Now" mode, so use current time
        if (_airportpickup_time.equals("now")) {
          // Now mode takes the current time and leaves _comment as the terminal handler cleared
          // it; a later arrival writes flight, baggage and arrival into the comment.
          setCurrentTime();
        }
        // Arrival time in format dd/MM/yy HH:mm
        else {
          // Build the comment for taxi driver
          String airportComment = "Flight: " + _airportpickup_flight +
              ", Bagage: " + _airportpickup_bagage +
              ", Arrival: " + _airportpickup_time;
          _comment = airportComment;
        }
        _pointOfInterest = "AIRPORT_PICKUP";
        // set the address depending on the chosen airport terminal
        boolean hasFoundAddress = false;
        // Only two provider values have terminal addresses: "T3" selects the Terminal 3 address
        // and any other terminal, including empty, the Terminal 1 address. Other providers leave
        // the address unchanged and log an error.
        switch (getString(R.string.app_provider)) {
          case "taxinord":
            if (_airportpickup_terminal.equals("T3")) {
              MyAddress airportAddress = new MyAddress(
                  "CPH/Udenrigs, Terminal ", "3", "", "2770", "Kastrup",
                  MyAddress.locationOf(55.629029, 12.650233));
              setter.set(airportAddress);
            } else { // Indenrigs
              MyAddress airportAddress = new MyAddress(
                  "CPH/Indenrigs, Terminal ", "1", "", "2770", "Kastrup",
                  MyAddress.locationOf(55.629026, 12.631235));
              setter.set(airportAddress);
            }
            hasFoundAddress = true;
            break;
          case "dantaxi":
            if (_airportpickup_terminal.equals("T3")) {
              MyAddress airportAddress = new MyAddress(
                  "CPH/Udenrigs, Terminal ", "3", "", "2770", "Kastrup",
                  MyAddress.locationOf(55.629029, 12.650233));
              setter.set(airportAddress);
            } else { // Indenrigs
              MyAddress airportAddress = new MyAddress(
                  "CPH/Indenrigs, Terminal ", "1", "", "2770", "Kastrup",
                  MyAddress.locationOf(55.629026, 12.631235));
              setter.set(airportAddress);
            }
            hasFoundAddress = true;
            break;
        }
        if (!hasFoundAddress) {
          Log.e(DEBUG, "Airport not implemented!");
        }
        // Redraws the pickup item whichever setter was passed, then the comment, and returns
        // before the shared tail.
        updatePrintableAddress();
        updateCurrentComment();
        return;
      }

      // else: this is a normal address (not Airportpickup)

      // Convert address_id_str to java long
      long id_long = Long.valueOf(id_str).longValue();
      openDB();
      AddressObject foundAddress = mDbHelper.fetchOrderAddress(id_long);
      closeDB();
      if (foundAddress != null) {
        // Only the pickup setter records validity, id and a cleared point of interest; a
        // destination only receives the address.
        if (setter == _addressPtr) {
          _addressValid = true;
          address_id = id_str;
          _pointOfInterest = "";
        }
        setter.set(new MyAddress(foundAddress.getAddress()));
        // A street number from the caller overrides the stored one, such as the map's or a
        // favourite's.
        if (!MyStrings.emptyOrNull(extraStreet)) {
          setter.get().streetNumber = extraStreet;
        }
        // Find the points of interest near the address
        openDB();
        // Points of interest are fetched with a search distance of 2000 around the address, then
        // each is kept only if the address lies inside that point's own radius.
        List<PointOfInterestObject> pois = mDbHelper.fetchPointOfInterestObjectList(MyAddress.latLngOf(foundAddress.getLocation()), 2000f);
        closeDB();
        if (!pois.isEmpty()) {
          // loop the each poi object and get the data
          int matchCount = 0;
          String[] optionsChoice = {"poi 1", "poi 2", "poi 3", "poi 4"};
          for (PointOfInterestObject poiData : pois) {
            if (poiData != null) {
              // If the point of interest is within the radius of the chosen point
              Location chooseLoc = new Location("selected");
              chooseLoc.setLatitude(foundAddress.getLatitude());    // Lat from the selected address (from DB)
              chooseLoc.setLongitude(foundAddress.getLongitude());  // Lng from the selected address (from DB)

              // For debugging, remove later
              float distMeters = chooseLoc.distanceTo(chooseLoc);

              Location poiLoc = new Location("poi");
              poiLoc.setLatitude(poiData.getLatitude());
              poiLoc.setLongitude(poiData.getLongitude());
              distMeters = chooseLoc.distanceTo(poiLoc);
              Log.d(DEBUG, "-- debug -- distance i meters between selected and poi location = " + poiData.getId() + " : " + distMeters);

              // compare with the radius from the poi
              if (distMeters < poiData.getRadius()) {
                optionsChoice[matchCount] = poiData.getName();
                matchCount++;
              }
              // Only allow max 4 lines
              if (matchCount > 3) {
                break;
              }
            }
          }
          // The loop stops after four matches, but at most three are offered plus a cancel entry;
          // five matching points give the first three and cancel. A chosen entry's text becomes
          // the point of interest in handlePoiChosen.
          if (matchCount > 0) {
            int shownCount = Math.min(matchCount, 3);
            String[] options = new String[shownCount + 1];
            for (int i = 0; i < shownCount; i++) {
              options[i] = optionsChoice[i];
            }
            //cancel
            options[options.length - 1] = getString(R.string.poi_menu_cancel);
            // let the user choose which poi should be used
            startDialogFragment(ChoiceDialogFragment.newInstance(R.string.poi_menu_title, options, 0, _poiSelectionListener), "choicedialog");
          }
        }
      } else {
        // the address doesn't exist in DB. Find automatically address
        setter.setAutomatic(true);
      }
    }
    // Shared tail for database ids: redraws the edited item and the comment.
    updateFixedPrice(null);
    setter.updatePrintable();
    updateCurrentComment();
  }

  /**
   * The favourite's street number is written onto the edited address and also passed as the
   * override, so it survives when updateGUIwithAddress replaces that address with the stored row;
   * a non-empty favourite comment replaces _comment. A null id makes updateGUIwithAddress return
   * at once.
   */
  private void handleFavoriteResult(FavoriteListFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleFavoriteResult() --> MainMenuFragment");
    String id_str = fragment.getAddressId_str();
    if (id_str != null) {
      openDB();
      FavoritObject foundAddress = mDbHelper.fetchFavoritObject(id_str);
      closeDB();
      if (foundAddress != null) {
        _editingAddress.get().streetNumber = foundAddress.getStreetnumber();
        if (!MyStrings.emptyOrNull(foundAddress.getComment())) {
          _comment = foundAddress.getComment();
        }
      }
    }

    updateGUIwithAddress(_editingAddress, id_str, _editingAddress.get().streetNumber);
  }

  /**
   * No choice or id "0" reopens the input dialog with the typed text kept; updateGUIwithAddress
   * then returns at once for those ids.
   */
  private void handleFindAddressResult(AddressListFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleFindAddressResult() --> MainMenuFragment");
    String id_str = fragment.getAddressId_str();
    if (id_str == null || id_str.equals("0")) {
      // Back to input address
      enterAddress(true);
    }
    updateGUIwithAddress(_editingAddress, id_str, null);
  }


  private void handleRecentResult(RecentListFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleRecentResult() --> MainMenuFragment");
    String id_str = fragment.getAddressId_str();
    updateGUIwithAddress(_editingAddress, id_str, null);
  }

  /**
   * Opens the address input; _typedAddress is cleared for a fresh entry and kept when coming back
   * from the search list.
   */
  private void enterAddress(boolean isFind) {
    // Keep the typed address only when returning from the address search
    if (!isFind) {
      _typedAddress = "";
    }
    Log.d(DEBUG, MyStrings.joinNonEmpty("enterAddress", _typedAddress, ": "));
    startDialogFragment(InputDialogFragment.newInstance(R.string.address_input_title, _typedAddress, _typedAddressSetListener), "inputdialog");
  }

  /**
   * Stores the chosen option text as the point of interest and redraws the comment item that shows
   * it.
   */
  private void handlePoiChosen(int selection, String optionText) {
    Log.d(DEBUG, "-- debug -- :: handlePoiChosen() --> MainMenuFragment");
    _pointOfInterest = optionText;
    updateCurrentComment();
    updateFixedPrice(null);
  }

  /**
   * First step of the airport dialog chain: clears flight, time, baggage and comment, tags
   * address_id as AIRPORT_PICKUP and maps selection 0 to "T3" and 1 to "T1". The now-or-later menu
   * follows; for providers not handled here the terminal stays empty and that menu still opens.
   */
  private void handleAirportPickupTerminalChosen(int selection, String optionText) {
    Log.d(DEBUG, "-- debug -- :: handleAirportPickupTerminalChosen() --> MainMenuFragment");
    _airportpickup_terminal = "";
    // clear manual input fields
    _airportpickup_flight = "";
    _airportpickup_time = "";
    _airportpickup_bagage = "";
    _comment = "";
    address_id = "AIRPORT_PICKUP"; //to mark that pick up is from airport

    switch (getString(R.string.app_provider)) {
      case "taxinord":
        // first menuOption is terminal 3
        // second menuOption is terminal 1
        if (selection == 0) {
          _airportpickup_terminal = "T3";
        } else if (selection == 1) {
          _airportpickup_terminal = "T1";
        }
        break;
      case "dantaxi":
        if (selection == 0) {
          _airportpickup_terminal = "T3";
        } else if (selection == 1) {
          _airportpickup_terminal = "T1";
        }
        break;
      default:
        Log.e(DEBUG, "Airport not implemented!");
        startDialogFragment(ChoiceDialogFragment.newInstance(R.string.airportpickup_now_menu_title, R.array.airportpickup_now_menu, 0, _airportpickupNowSelectionListener), "choicedialog");
        return;
    }

    if (selection == 0) {
      _airportpickup_terminal = "T3";
    } else if (selection == 1) {
      _airportpickup_terminal = "T1";
    }
    // add "Now or Later" to the menu
    startDialogFragment(ChoiceDialogFragment.newInstance(R.string.airportpickup_now_menu_title, R.array.airportpickup_now_menu, 0, _airportpickupNowSelectionListener), "choicedialog");
  }

  /**
   * Now sets the time marker and applies the airport address at once; later asks for the flight
   * number, then baggage, date and time, ending in handleTimeSet.
   */
  private void handleAirportPickupNowChosen(int selection, String optionText) {
    Log.d(DEBUG, "-- debug -- :: handleAirportPickupNowChosen() --> MainMenuFragment");
    if (selection == 0) {
      _airportpickup_time = "now";   // means current time
      updateGUIwithAddress(_editingAddress, "AIRPORT_PICKUP", null); // sets the airport address
    } else if (selection == 1) {
      // enter the flight number
      startDialogFragment(InputDialogFragment.newInstance(R.string.airportpickup_flight_input_title, _airportpickup_flight, _airportpickupFlightSetListener), "inputdialog");
    }
  }


  // *********************************
  // ****** Airport flights parameters

  private void handleAirportPickupFlightChosen(String optionText) {
    Log.d(DEBUG, "-- debug -- :: handleAirportPickupFlightChosen() --> MainMenuFragment");
    // Empty flight input ends the chain without opening the baggage dialog.
    if (MyStrings.emptyOrNull(optionText)) return;
    _airportpickup_flight = optionText;
    //
    startDialogFragment(ChoiceDialogFragment.newInstance(R.string.airportpickup_yesno_menu_title, R.array.airportpickup_yesno_menu, 0, _airportpickupBagageSelectionListener), "choicedialog");
    // next will invoke handleAirportPickupBagageChosen(..)
  }

  /**
   * Records baggage as YES or NO, then opens the date dialog; date and time pickers lead to
   * handleTimeSet, which records the arrival and applies the airport address.
   */
  private void handleAirportPickupBagageChosen(int selection, String optionText) {
    Log.d(DEBUG, "-- debug -- :: handleAirportPickupBagageChosen() --> MainMenuFragment");
    if (selection == 0) {
      _airportpickup_bagage = "YES";
    } else if (selection == 1) {
      _airportpickup_bagage = "NO";
    }
    // last in this context
    startDialogFragment(DateDialogFragment.newInstance(_pickupTime, _dateSetListener), "datedialog");
  }


  /**
   * Takes the text after " : " as the phone number and places a call only when PhoneNumberUtils
   * accepts it as a global number; the cancel entry has no separator and does nothing.
   */
  private void handleAlternativeChosen(int selection, String optionText) {
    Log.d(DEBUG, "-- debug -- :: handleAlternativeChosen() --> MainMenuFragment");
    // Intended for call intent
    if (optionText != null) {
      int index = optionText.indexOf(" : ");
      if (index >= 0) {
        String phoneNumber = optionText.substring(index + 3);
        if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
          Uri call = Uri.parse("tel:" + phoneNumber);
          Intent intent = new Intent(Intent.ACTION_CALL, call);
          startAnimatedActivity(intent);
        }
      }
    }
  }

  private void handleOptionsResult(OptionsFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleOptionsResult() --> MainMenuFragment");
    _carproperties = fragment.getAttributes();
    _numPeople = fragment.getNumPeople();

    updateCurrentOptions();
    updateFixedPrice(null);
  }

  private void handleCommentsResult(CommentFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleCommentsResult() --> MainMenuFragment");
    _comment = fragment.getComment();
    updateCurrentComment();
    updateFixedPrice(null);
  }

  private void handleReferenceResult(ReferenceFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleReferenceResult() --> MainMenuFragment");
    _reference = fragment.getReference();
    updateCurrentReference();
    updateFixedPrice(null);
  }

  private void handleProjectResult(ProjectFragment fragment) {
    Log.d(DEBUG, "-- debug -- :: handleProjectResult() --> MainMenuFragment");
    _project = fragment.getProject();
    updateCurrentProject();
    updateFixedPrice(null);
  }

  /*
   * The user has selected an option to view or change the address.
   */
  private AddressSetter _editingAddress;
  /**
   * Pickup setter: switching to automatic clears the address, marks address_id "0" and empties the
   * point of interest before setAutomaticAddress starts the location flow.
   */
  private final AddressSetter _addressPtr = new AddressSetter() {
    @Override
    public MyAddress access(MyAddress address, boolean set) {
      return set ? (_address = address) : _address;
    }

    @Override
    public void updatePrintable() {
      MainMenuFragment.this.updatePrintableAddress();
    }

    @Override
    public void setAutomatic(boolean automatic) {
      if (automatic) {
        _address = new MyAddress();
        address_id = "0";
        _pointOfInterest = "";
      }
      MainMenuFragment.this.setAutomaticAddress(automatic);
    }
  };
  /**
   * Destination setter keeps the empty base setAutomatic, so automatic requests leave the drop-off
   * unchanged.
   */
  private final AddressSetter _destinationAddressPtr = new AddressSetter() {
    @Override
    public MyAddress access(MyAddress address, boolean set) {
      return set ? (_destinationAddress = address) : _destinationAddress;
    }

    @Override
    public void updatePrintable() {
      MainMenuFragment.this.updatePrintableDestinationAddress();
    }
  };

  /**
   * Shared by both address menus; handleMenuChosen tells them apart by menu id.
   */
  private ChoiceDialogFragment.OnSelectedListener _menuSelectionListener = new ChoiceDialogFragment.OnSelectedListener() {
    @Override
    public void onSelected(int selection, int id, String value, int menuId) {
      MainMenuFragment.this.handleMenuChosen(selection, id, value, menuId);
    }
  };
  /**
   * Last typed address text, kept across the search list so the input dialog can reopen with it;
   * saved with the instance state.
   */
  private String _typedAddress;
  /**
   * Street number guessed from the typed text and handed to the address list.
   */
  private String _enteredAddressStreetNumberGuess;

  /**
   * Points _editingAddress at pickup or destination by the menu id, then acts on the chosen item's
   * string id; an unknown menu id throws InvalidParameterException.
   */
  private void handleMenuChosen(int selection, int id, String value, int menuId) {
    Log.d(DEBUG, "-- debug -- :: handleMenuChosen() --> MainMenuFragment");
    if (menuId == R.array.address_menu) {
      _editingAddress = _addressPtr;
    } else if (menuId == R.array.destination_address_menu) {
      _editingAddress = _destinationAddressPtr;
    } else {
      throw new InvalidParameterException("This can't happen.");
    }

    switch (id) {
      // Getting address from GPS
      case R.string.address_menu_current_location:
        //
        FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Address from user location");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        //
        // Clear first GPS entry in Location table
        openDB();
        // Sets the time of stored location row 1 to 0 before restarting automatic lookup;
        // permissions are then requested again, forced below API 23.
        Location update_location = mDbHelper.fetchLocationObject(1);
        update_location.setTime(0);
        mDbHelper.updateLocation(1, update_location);
        closeDB();
        _editingAddress.setAutomatic(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          checkForPermissions();
        } else {
          requestAccessLocationPermission(true);
        }
        updateFixedPrice(null);
        break;
      // Set address from input dialog
      case R.string.address_menu_enter:
        //
        mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Address from input");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        //
        enterAddress(false);
        break;
      // Set address from address map dialog
      case R.string.address_menu_map:
        //
        mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Address from map");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        //
        // start the map at the current address
        startFragmentForResult(SelectLocationOpenStreetFragment.newInstance(_automaticAddress, "", _address, address_id, false, null), MAP_REQUEST_CODE);
        break;
      // Choice menu selections
      case R.string.address_menu_favourites:
        //
        mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Address from favorites");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        //
        startFragmentForResult(FavoriteListFragment.newInstance(true), FAVORITE_REQUEST_CODE);
        break;
      case R.string.address_menu_recent:
        //
        mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Address from recents");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        //
        startFragmentForResult(RecentListFragment.newInstance(true), RECENT_REQUEST_CODE);
        break;
      case R.string.address_menu_airport:
        //
        mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Address from airport");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        //
        Log.d("handleMenuChosen", "processing airport pickup!");
        // Clearing the street makes haveBasicAddress fail, so the order buttons stay disabled
        // until the airport flow sets a terminal address; termMenu stays 0 for other providers.
        int termMenu = 0;
        setAutomaticAddress(false);
        _address.street = null;
        updatePrintableAddress();
        switch (getString(R.string.app_provider)) {
          case "taxinord":
            termMenu = R.array.airportpickup_terminal_menu;
            break;
          case "dantaxi":
            termMenu = R.array.airportpickup_terminal_menu2;
            break;
          default:
        }
        startDialogFragment(ChoiceDialogFragment.newInstance(R.string.airportpickup_terminal_menu_title, termMenu, 0, _airportpickupTerminalSelectionListener), "choicedialog");
        break;
      default:
        break;
    }
  }

  // ********************** ORDER UI - handling

  private String _tabletAccountName;
  private String _tabletAccountPassword;
  private String _tabletAccountNumber;

  /**
   * Date chosen in the date dialog; handleTimeSet combines it with the picked time. Saved with the
   * instance state.
   */
  private int _selectedYear;
  private int _selectedMonth;
  private int _selectedDay;


  /*
   * Order button click
   */
  private void handleOrderButtonClick(View v) {
    // Both order buttons land here; the analytics variant depends on which was tapped, and
    // bookATaxi tells fixed price from the same view.
    Log.d(DEBUG, "-- debug -- :: handleOrderButtonClick() --> MainMenuFragment");
    if (!isButtonReady()) return;
    Log.d(DEBUG, "" + _address.toString());
    if (v == _orderFixedPriceActionButton) {
      //
      FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
      bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Place order with fixed price");
      mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      //
    } else {
      //
      FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
      bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Place order");
      mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      //
    }
    bookATaxi(v);
  }

  /**
   * Checks run in order and stop at the first failure: an account must be chosen for account
   * payment when logged in; only cash or account payment passes; the address must be complete, a
   * missing street number opening the number screen; name and phone must be set, else the details
   * screen opens; fixed price needs the legal text accepted.
   */
  private void bookATaxi(View v) {
    boolean isFixedPrice = (v == _orderFixedPriceActionButton);
    PaymentMethodCellType paymentMethod = valueOfInt(MySessionPreferences.INSTANCE.getSelectedPaymentMethod());

    openDB();
    boolean loggedIn = mDbHelper.getConfigIsLoggedIn();
    closeDB();
    AccountInfo account = MySessionPreferences.INSTANCE.getSelectedAccount();
    if (paymentMethod == PaymentMethodCellType.Account
        && loggedIn
        && account == null) {
      startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.settings_no_account_selected), "alertdialog");
      return;
    }
    if (paymentMethod == PaymentMethodCellType.Account
        && loggedIn
        && account != null && account.accountId == null) {
      startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.settings_no_account_selected), "alertdialog");
      return;
    }
    if (paymentMethod != PaymentMethodCellType.Cash && paymentMethod != PaymentMethodCellType.Account) {
      startDialogFragment(AlertDialogFragment.newInstance(R.string.order_error_generic_title, R.string.settings_wrong_payment_method), "alertdialog");
      return;
    }
    if (!haveBasicAddress()) {
      startDialogFragment(AlertDialogFragment.newInstance(R.string.order_missing_address_title, R.string.order_missing_address), "alertdialog");
      return;
    }
    if (!haveRestOfAddress()) {
      startFragmentForResult(LocationNumberFragment.newInstance(_address), NUMBER_REQUEST_CODE);
      return;
    }
    if (!haveNameAndPhone()) {
      //
      FirebaseAnalytics mFirebaseAnalytics = ((MyApp) getActivity().getApplication()).getTracker();
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Order");
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Secondary option");
      bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Customer info invalid");
      mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      //
      startFragmentForResult(MissingDetailsFragment.newInstance(_phone, _name, _eurobonus, _account, 0L, null, null, false), DETAILS_REQUEST_CODE);
      return;
    }
    // Check if the user has accepted the legal text for fixed-price orders.
    if (isFixedPrice && !MyPreferences.INSTANCE.getLegalFixedPriceAccept()) {
      int title = R.string.legal_fixed_price_title;
      int text = R.string.legal_fixed_price;
      int buttonOK = R.string.legal_fixed_price_yes;
      int buttonNo = R.string.legal_fixed_price_no;
      startDialogFragment(
          AlertChoiceDialogFragment.newInstance(title, MyHtml.fromHtml(getString(text)), buttonOK, buttonNo,
              new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
                @Override
                public void onPositiveButton() {
                  MyPreferences.INSTANCE.setLegalFixedPriceAccept(true);
                  // Accepting stores the consent and re-enters the order click for the fixed-price
                  // button, which passes through isButtonReady again.
                  handleOrderButtonClick(_orderFixedPriceActionButton);
                }

                @Override
                public void onNegativeButton() {
                }
              }), "alertdialog");
      return;
    }

    String from = _address.toFormattedString(getActivity(), "\n");
    String to = !_destinationAddress.isEmpty() ? _destinationAddress.toFormattedString(getActivity(), "\n") : null;
    OrderReply.FixedPrice price = null;
    // Fixed price without a price yet sends a price query, answered in _onPriceQueryReplyListener,
    // and the button shows a waiting caption. Otherwise the confirmation dialog shows from, to,
    // the price for a fixed order and the payment name.
    if (isFixedPrice && _fixedPrice == null) {
      // Start waiting for reply before any dialogs.
      OrderRequest orderReq = newOrderRequest(null, this.getApplicationContext());
      orderReq.generatePriceQueryRequest();
      _progress.setVisibility(View.VISIBLE);
      disableRootLayout();
      orderReq.send(_onPriceQueryReplyListener);
      _orderFixedPriceActionButton.setText(R.string.mainmenu_waiting_for_price);
    } else {
      String paymentMethodName = null;
      PaymentMethodCellType selectedPaymentMethod = valueOfInt(MySessionPreferences.INSTANCE.getSelectedPaymentMethod());
      if (selectedPaymentMethod == PaymentMethodCellType.Cash) {
        paymentMethodName = getString(R.string.settings_payment_method_cash);
      } else if (selectedPaymentMethod == PaymentMethodCellType.Account) {
        paymentMethodName = getString(R.string.settings_payment_method_account);
      }
      price = isFixedPrice ? _fixedPrice : null;
      startDialogFragment(OrderDialogFragment.newInstance(from, to, price, paymentMethodName, _confirmListener), "alertchoicedialog");
    }
  }

  /**
   * Price query reply: ignored once detached; it hides the spinner and overlay, shows an error
   * answer through displayErrorIfIsError, and passes the price or null to updateFixedPrice.
   */
  private final OrderRequest.Callback _onPriceQueryReplyListener = new OrderRequest.Callback() {
    @Override
    public void onReply(OrderReply reply, Exception error) {
      if (getActivity() == null) {
        return;
      }
      _progress.setVisibility(View.GONE);
      enableRootLayout();
      OrderReply.FixedPrice fp = null;
      if (reply != null) {
        AnswerCode ac = reply.getAnswerCode();
        if (displayErrorIfIsError(ac)) {
          updateFixedPrice(null);
          return;
        }
        fp = reply.getPrice();
      }
      updateFixedPrice(fp);
    }
  };

  /*
   * Handle JSON Request
   */
  public class FetchMyDataTaskCompleteListener implements
      AsyncTaskCompleteListener<String> {
    @Override
    public void onTaskComplete(String result) {
      Log.d(DEBUG, "-- Debug :: FetchMyDataTaskCompleteListener --> onTaskComplete");
      // Direction parses the JSON against the coordinates stored by getAddress; on success its
      // address becomes the pickup, otherwise the item shows the coordinates with four decimals
      // and a dot separator, e.g. "lat:55.6761;lon:12.5683".
      double currentLatitude = _currentLatitude;
      double currentLongitude = _currentLongitude;
      Log.d(DEBUG, "-- debug -- current[lat , lng]    = [" + currentLatitude + " , " + currentLongitude + "]");
      Direction dir = new Direction();
      boolean ok = dir.passJSONObject(result, currentLatitude, currentLongitude);
      if (ok) {
        _address = dir.getAddress();
        updatePrintableAddress();
        updateFixedPrice(null);
      } else {
        // Show the coordinates instead
        _handler.post(new Runnable() {
          public void run() {
            _addressMenuItem.setText(String.format(Locale.US, "lat:%.4f;lon:%.4f", currentLatitude, currentLongitude));
          }
        });
      }
    }
  }

  /**
   * Host & internet availability
   */
  public class HostAvailabilityTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Reachability probe off the UI thread: connects over HTTPS with a 45 s connect timeout and
     * succeeds only on status 200; any URL or I/O error counts as failure.
     */
    @Override
    protected Boolean doInBackground(String... params) {
      Log.d(DEBUG, "-- debug -- HostAvailabilityTask :: MainMenu");

      try {
        URL url = new URL("https://google.com");
        HttpsURLConnection urlc = (HttpsURLConnection) url.openConnection();
        urlc.setRequestProperty("Connection", "close");
        urlc.setConnectTimeout(45 * 1000);
        urlc.connect();
        if (urlc.getResponseCode() == 200) {
          return true;
        } else {
          return false;
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Skipped once detached, since both handlers touch views and the activity.
      if (getActivity() == null) {
        return;
      }

      if (result) {
        handleInternetSuccess();
      } else {
        handleInternetFailed();
      }
    }
  }

  /**
   * Handle messages
   */
  private final CommonUtilities.CommonReceiver mHandleMessageReceiver = new CommonUtilities.CommonReceiver() {
    // Receiver for broadcasts registered in onCreateView: one code wakes the screen, the
    // configuration code carries a value that selects which cached fields to reload from the
    // database, and another updates the nearby vehicle count.
    @Override
    public void onReceive(char code, String value) {
      Log.d(DEBUG, "-- debug -- CommonReceiver() -> :: onReceive() --> MainMenuFragment");
      switch (code) {
        // Wake up screen
        case '\u222b':
          WakeLocker.wakeup(getApplicationContext());
          break;
        // Configuration changed
        case '\u00bf':
          Log.d(DEBUG, "Setting changed: " + value);
          // The database is opened once for the whole configuration case and closed after the
          // branch chain; a value matching no branch just opens and closes it.
          mDbHelper.open();
          if (value.equals("\u01fd")) {
            _name = mDbHelper.getConfigName();
            _phone = mDbHelper.getConfigPhone();
            _eurobonus = mDbHelper.getConfigEurobonus();
            _account = mDbHelper.getConfigAccountInfo();
            updateCurrentName();
            updateCurrentReference();
            updateFixedPrice(null);
          } else if (value.equals("\u00e2")) {
            updateCurrentName();
          } else if (value.equals("\u00eb")) {
            updateCurrentName();
          } else if (value.equals("\u00e5")) { // Fixed Address was updated
            long fixedAddressId = mDbHelper.getConfigFixedAddressId();
            if (0 != fixedAddressId) {
              _address = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
              _addressValid = true;
              address_id = "";
              _pointOfInterest = "";
              updatePrintableAddress();
              updateFixedPrice(null);
            }
          } else if (value.equals("\u00e6")) { // Carproperties and people selection changed
            _carproperties = mDbHelper.fetchConfigCarproperty();
            _numPeople = mDbHelper.getConfigNumPeople();
            updateCurrentOptions();
            updateFixedPrice(null);
          } else if (value.equals("'\u00ef")) { // Project updated
            _project = mDbHelper.getConfigProject();
            updateCurrentProject();
            updateFixedPrice(null);
          } else if (value.equals("\u01fb")) {
            checkLoginConsistency();
            updateFixedPrice(null);
          } else if (value.equals("\u00f8")) { // Comments
            _comment = mDbHelper.getConfigComments();
            updateCurrentComment();
            updateFixedPrice(null);
          } else if (value.equals("\u00ed")) { // Reference
            _reference = mDbHelper.getConfigReference();
            updateCurrentReference();
            updateFixedPrice(null);
          }
          mDbHelper.close();
          break;
        // Number of vehicles updated
        case '\u00a7':
          // A null or empty count shows as 0.
          if ((value != null) && (!value.equals(""))) {
            mNumberOfVehicles = value;
          } else {
            mNumberOfVehicles = "0";
          }
          updateInfoLabelText();
          break;
      }
    }
  };

  /**
   * Info label is countdown label for nearByCars.
   */
  private void updateInfoLabelText() {
    // Expanded and anchored labels insert the vehicle count with String.format; collapsed shows
    // fixed text; any other panel state leaves the label unchanged.
    if(mSliderState == EXPANDED) {
      String labelText = String.format(getString(R.string.nearby_cars_map_view_list_position_down_text), mNumberOfVehicles);
      mDraggableInfoLabelText.setText(labelText);
    }
    else if(mSliderState == COLLAPSED) {
      mDraggableInfoLabelText.setText(R.string.nearby_cars_map_view_list_position_up_text);
    }
    else if(mSliderState == ANCHORED) {
      getString(R.string.nearby_cars_map_view_list_position_middle_text);
      String labelText = String.format(getString(R.string.nearby_cars_map_view_list_position_middle_text), mNumberOfVehicles);
      mDraggableInfoLabelText.setText(labelText);
    }
  }

  private void updateFixedPrice(OrderReply.FixedPrice fixedPrice) {
  }

  /**
   * ************************* Permissions for dynamic permissions --> Android 23
   */

  @TargetApi(Build.VERSION_CODES.M)
  private void checkForPermissions() {
    // Collects every missing permission; groups where addPermission returns false also add a
    // reason line. With reasons, a dialog lists them and its OK button requests all missing
    // permissions; without, the request goes out at once. The result uses the MainMenu request
    // code, not this fragment's codes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }

    List<String> permissionsNeeded = new ArrayList<>();
    final List<String> permissionsList = new ArrayList<>();
    // The || short-circuits: when fine location returns false, coarse location is neither checked
    // nor added here; the storage pair works the same way.
    if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION) ||
        !addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      permissionsNeeded.add(getResources().getString(R.string.permission_find_location));
    }
    if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
        !addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE)) {
      permissionsNeeded.add(getResources().getString(R.string.permission_find_file_system));
    }
    if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) {
      permissionsNeeded.add(getResources().getString(R.string.permission_find_access_phone));
    }
    if (permissionsList.size() > 0) {
      if (permissionsNeeded.size() > 0) {
        // Need Rationale
        String message = getResources().getString(R.string.permissions_in_order_to_work) + "\n\n";
        for (int i = 0; i < permissionsNeeded.size(); i++)
          message = message + " \u2022 " + permissionsNeeded.get(i) + "\n";
        showMessageOKCancel(message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), MainMenu.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), MainMenu.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }
  }

  /**
   * Adds a missing permission to the list and returns false only when it is missing and
   * shouldShowRequestPermissionRationale is false; a granted permission returns true without being
   * added.
   */
  private boolean addPermission(List<String> permissionsList, String permission) {
    if (ContextCompat.checkSelfPermission(this.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
      permissionsList.add(permission);
      // Check for Rationale Option
      if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
        return false;
    }
    return true;
  }

  /**
   * OK runs the given listener; Cancel only closes the dialog.
   */
  private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
    new AlertDialog.Builder(getActivity())
        .setMessage(message)
        .setPositiveButton(getString(R.string.alert_dialog_ok), okListener)
        .setNegativeButton(getString(R.string.alert_dialog_cancel), null)
        .create()
        .show();
  }

  /**
   * Saved with the instance state, so the location request below is made at most once per fragment
   * instance unless forced.
   */
  private boolean _didRequestAccessLocation = false;

  @TargetApi(Build.VERSION_CODES.M)
  private void requestAccessLocationPermission(boolean force) {
    // Requests both location permissions when either is missing; force skips the once-only flag,
    // as the current-location menu item does below API 23.
    if (!_didRequestAccessLocation || force) {
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
          != PackageManager.PERMISSION_GRANTED ||
          ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
        _didRequestAccessLocation = true;
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_LOCATION_PERMISSION_REQUEST);
      }
    }
  }

  /**
   * Unlike the location flag, this one is not saved with the instance state.
   */
  private boolean _didRequestReadPhoneState = false;

  @TargetApi(Build.VERSION_CODES.M)
  private void requestReadPhoneStatePermission(boolean force) {
    if (!_didRequestReadPhoneState || force) {
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
          != PackageManager.PERMISSION_GRANTED) {
        _didRequestReadPhoneState = true;
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION_REQUEST);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    Log.d(DEBUG, "-- debug -- :: onRequestPermissionsResult(" + requestCode + ", " + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults) + ") --> MainMenuFragment");
    switch (requestCode) {
      // Location needs both results granted, in the order requested, coarse then fine; a running
      // location service is restarted so it can use the grant, and a stopped one stays stopped.
      case ACCESS_LOCATION_PERMISSION_REQUEST:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted: restart the location service if it is running
          if (_locationManager.getLocationServiceState_isStarted()) {
            _locationManager.stopLocationService();
            _locationManager.startLocationService(getActivity());
          }
        } else {
          // permission denied
          Toast.makeText(getActivity(), R.string.permission_denied_access_location, Toast.LENGTH_LONG).show();
        }
        break;
      // A granted phone permission runs readPhoneNumber again, which now reads the line number.
      case READ_PHONE_STATE_PERMISSION_REQUEST:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readPhoneNumber();
        } else {
          Toast.makeText(getActivity(), R.string.permission_denied_read_phone_state, Toast.LENGTH_LONG).show();
        }
        break;
    }
  }
}
