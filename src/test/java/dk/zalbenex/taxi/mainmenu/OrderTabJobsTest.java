/*
 * Runs MainMenu under Robolectric against a DispatchServer started for each test. The first tests
 * cover the order tab's jobs one by one: tabs with separate back stacks, GPS fixes turned into a
 * pickup address, detail rows, placing an order and reading it back from the database and status
 * tab, refused or unanswered orders, and the nearby-cars map and panel. The later tests check the
 * rules those jobs rest on: a missing street number, account payment, nearby favourites, a fixed
 * address, a locked name and refused permissions. Each test seeds the database or preferences,
 * calls open, then drives the screen through the shared helpers, which tap views, simulate fixes,
 * set geocoder answers and wait for asynchronous results.
 */
package dk.zalbenex.taxi.mainmenu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.payment.PaymentSettingsFragment.PaymentMethodCellType;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.SettingsMenuItem;
import dk.zalbenex.taxi.call.CallFragment;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.location.LocationNumberFragment;
import dk.zalbenex.taxi.preference.MissingDetailsFragment;
import dk.zalbenex.taxi.preference.MyPreferences;
import dk.zalbenex.taxi.preference.MySessionPreferences;
import dk.zalbenex.taxi.preference.SettingsFragment;
import dk.zalbenex.taxi.status.InternetObject;
import dk.zalbenex.taxi.status.OrderObject;
import dk.zalbenex.taxi.status.StatusDetailedFragment;
import dk.zalbenex.taxi.status.StatusFragment;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone app's order tab (MainMenu, MainMenuFragment) on a new install, against the
 * dispatch-server stand-in: one test per job, then the rules and error paths the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTabJobsTest {

	/**
	 * The row text expected when the geocoder answers with Vesterbrogade 10, 1620 København V at
	 * LAT, LON.
	 */
	static final String PICKUP = "Vesterbrogade 10, 1620 København V";
	static final double LAT = 55.6736, LON = 12.5645;

	DispatchServer server;
	ActivityController<MainMenu> controller;
	MainMenu menu;
	/**
	 * Time in ms of the last tapRow; 0 before the first tap, so the first tap never waits.
	 */
	private long lastTap;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server; stop shuts it down afterwards.
		server = Jobs.server(20);
		// Location permissions are granted before open so the activity can start location updates
		// without asking; refusedPermissionsAreExplained denies them again before its open.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void stop() {
		if (controller != null) {
			// Stops the location updates and the cars-around-me timer.
			controller.pause();
		}
		server.stop();
	}

	@Test
	public void tabsKeepTheirOwnStacksAndBackLeadsToTheOrderTabThenOut() throws Exception {
		open();
		tab(R.id.menu_status);
		assertShown(StatusFragment.class);
		tab(R.id.menu_call);
		assertShown(CallFragment.class);
		// A comment screen is pushed on the settings tab's own stack.
		tab(R.id.menu_settings);
		press(R.id.settings_comment_button);
		CommentFragment comment = assertShown(CommentFragment.class);
		tab(R.id.menu_order);
		assertShown(MainMenuFragment.class);
		// Switching to the order tab hides the comment screen without popping it, and switching
		// back shows it again.
		assertFalse(comment.isVisible());
		tab(R.id.menu_settings);
		assertShown(CommentFragment.class);

		// Back pops the settings tab's stack first, then falls back to the order tab, and only a
		// back from there finishes the activity.
		back();
		assertShown(SettingsFragment.class);
		back();
		assertShown(MainMenuFragment.class);
		assertFalse(menu.isFinishing());
		back();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aFixBecomesThePickupAddress() throws Exception {
		open();
		geocoderAnswers(address("Vesterbrogade", "10", "1620", "København V", LAT, LON));
		fix(LAT, LON);
		// The first fix is skipped for geocoding, so the row shows the searching text with the
		// fix's 10 m accuracy rather than an address.
		assertEquals("Finding your location \u25c0\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7 \u00b110 m", row(R.id.mainmenu_address_button));
		fix(LAT, LON);
		// The second fix is geocoded, and the address arrives asynchronously, hence the wait.
		Jobs.waitFor("the pickup address", () -> row(R.id.mainmenu_address_button).equals(PICKUP));
	}

	@Test
	public void detailRowsReturnTheirValuesToTheOrderScreen() throws Exception {
		open();
		tapRow(R.id.mainmenu_name_button);
		MissingDetailsFragment details = assertShown(MissingDetailsFragment.class);
		type(details, R.id.missingdetails_name, "Anna Jensen");
		type(details, R.id.missingdetails_phone, "12345678");
		press(details, R.id.missingdetails_done_button);
		// The name row joins name, phone and payment method with " : ", the payment being Cash on
		// a new install.
		assertEquals("Anna Jensen : 12345678 : Cash", row(R.id.mainmenu_name_button));

		tapRow(R.id.mainmenu_options_button);
		OptionsFragment options = assertShown(OptionsFragment.class);
		// The pets option is found by its tag and toggled by a tap on its inner button.
		option(options.getView(), "pets").findViewById(R.id.menuitem_button).performClick();
		press(options, R.id.options_done_button);
		assertEquals("Pets", ((BaseMenuItem) menu.findViewById(R.id.mainmenu_options_button)).getTooltip().toString());

		tapRow(R.id.mainmenu_comment_button);
		CommentFragment comment = assertShown(CommentFragment.class);
		type(comment, R.id.comment_text, "Ring on arrival");
		press(comment, R.id.comment_done_button);
		assertEquals("Ring on arrival", row(R.id.mainmenu_comment_button));

		tapRow(R.id.mainmenu_reference_button);
		ReferenceFragment reference = assertShown(ReferenceFragment.class);
		type(reference, R.id.reference_reference_edittext, "Project 42");
		press(reference, R.id.reference_done_button);
		assertEquals("Project 42", row(R.id.mainmenu_reference_button));
		// After each detail screen has closed, the order screen is visible again.
		assertShown(MainMenuFragment.class);
	}

	@Test
	public void orderAsksForMissingDetailsIsSentStoredAndShownOnTheStatusTab() throws Exception {
		open();
		locateAt(address("Vesterbrogade", "10", "1620", "København V", LAT, LON));
		// With no name or phone stored, the order tap opens the details screen instead of the
		// confirmation.
		tapOrder();
		MissingDetailsFragment details = assertShown(MissingDetailsFragment.class);
		type(details, R.id.missingdetails_name, "Anna Jensen");
		type(details, R.id.missingdetails_phone, "12345678");
		press(details, R.id.missingdetails_done_button);

		tapOrder();
		AlertDialog confirm = confirmation();
		// The confirmation lays the pickup out on lines where the row uses ", ".
		assertTrue(texts(confirm.getWindow().getDecorView()).contains(PICKUP.replace(", ", "\n")));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog answer = answer();
		assertEquals("Order received", shadowOf(answer).getTitle().toString());
		// The order number 100001 comes from the server's answer.
		assertEquals("Order 100001: Example Taxi will pick up Anna Jensen at " + PICKUP + " as soon as possible.",
				shadowOf(answer).getMessage().toString());

		// A second adapter on the same database; it must be closed after use.
		DbAdapter db = db();
		OrderObject order = db.fetchOrderObject("100001");
		assertEquals("Anna Jensen", order.getOrderName());
		assertEquals("12345678", order.getOrderPhone());
		// The stored order points to the pickup address, which is also added to the last-ordered
		// list, and its newest status is registered.
		assertEquals(PICKUP, db.fetchOrderAddress(order.getOrderAddress_id()).getAddress().toFormattedString(menu, ", "));
		assertEquals(order.getOrderAddress_id(), db.fetchLastOrderedObjectList().get(0).getAddress_id());
		assertEquals(StatusDetailedFragment.StatusState.STATE_ORDER_REGISTERED, db.fetchNewestStatusObject("100001").getStatus_type());
		db.close();

		tab(R.id.menu_status);
		ListView list = menu.findViewById(R.id.status_listview);
		// The status tab lists exactly the one stored order, showing its pickup.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains(PICKUP));
	}

	@Test
	public void anErrorAnswerIsShownAsAnErrorAndNothingIsStored() throws Exception {
		// A login kept from the tablet settings whose password the dispatch server no longer takes.
		DbAdapter db = db();
		// The stored tablet login is sent with the order, and the server refuses its password.
		db.setConfigTabletAccountName("hotel");
		db.setConfigTabletAccountPassword("old-password");
		db.close();
		// With name and phone stored, the order tap goes straight to the confirmation.
		knownCustomer();
		open();
		locateAt(address("Vesterbrogade", "10", "1620", "København V", LAT, LON));
		tapOrder();
		confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog answer = answer();
		// Title and message come from the app's resources for the refused login, and neither the
		// order nor the last-ordered address is stored.
		assertEquals(menu.getString(R.string.answercode_access_denied_title), shadowOf(answer).getTitle().toString());
		assertEquals(menu.getString(R.string.answercode_error_wrong_password), shadowOf(answer).getMessage().toString());
		db = db();
		assertTrue(db.fetchOrdersSortedByDate().isEmpty());
		assertTrue(db.fetchLastOrderedObjectList().isEmpty());
		db.close();
	}

	@Test
	public void noCapacityIsTriedOnceAtTheOtherCentreThenProvidersAreOfferedToCall() throws Exception {
		// Aarhus: no vehicle of the stand-in within reach, and an area another centre serves.
		double lat = 56.1500, lon = 10.2040;
		knownCustomer();
		open();
		locateAt(address("Banegårdspladsen", "1", "8000", "Aarhus C", lat, lon));
		// Clears the log so the counts below only hold lines written by this order.
		ShadowLog.clear();
		tapOrder();
		confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor("the providers", () -> Jobs.dialog(menu, "choicedialog") != null);
		// Exactly one retry at the alternative address and one request for providers are logged
		// before the list shows.
		assertEquals(1, logged("retryOrderWithAlternativeUrl()"));
		assertEquals(1, logged("RequestAlternativeProviders()"));

		AlertDialog choice = (AlertDialog) Jobs.dialog(menu, "choicedialog").getDialog();
		ListView providers = choice.getListView();
		assertEquals(4, providers.getAdapter().getCount());
		// Each entry reads "name : phone".
		assertEquals("Test Transport North : +4577777777", providers.getAdapter().getItem(0).toString());
		shadowOf(providers).performItemClick(0);
		Jobs.idle();
		Intent call = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Picking a provider starts a call to its number instead of storing an order.
		assertEquals("tel:+4577777777", call.getDataString());
		DbAdapter db = db();
		assertTrue(db.fetchOrdersSortedByDate().isEmpty());
		db.close();
	}

	@Test
	public void nearbyCarsPanelShowsTheFiveNearestCarsAndCycles() throws Exception {
		open();
		TextView label = menu.findViewById(R.id.infoLabelText);
		SlidingUpPanelLayout panel = menu.findViewById(R.id.sliding_layout);
		// The panel starts anchored, before any car is known.
		assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED, panel.getPanelState());
		locate(LAT, LON);
		// The label and the five markers appear only once the cars around the fix have come back.
		Jobs.waitFor("the cars around", () -> label.getText().toString().equals("5 taxis near you. Drag up for the full map"));
		assertEquals(5, markers().size());

		// Taps cycle the panel anchored, expanded, collapsed and anchored again, each with its own
		// label.
		tapPanel();
		assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
		assertEquals("5 taxis near you. Drag down to close", label.getText().toString());
		tapPanel();
		assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
		assertEquals("Drag up to see taxis near you", label.getText().toString());
		tapPanel();
		assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED, panel.getPanelState());
	}

	@Test
	public void theCarsMapListensForFixesOnlyWhileStartedAndIsSetUpAgainWithANewView() throws Exception {
		open();
		controller.pause().stop();
		// Stopping removes every location listener, and starting again registers them anew.
		assertTrue(locationListeners().isEmpty());
		controller.start().resume();
		assertFalse(locationListeners().isEmpty());

		Fragment map = menu.getSupportFragmentManager().findFragmentByTag("mapNearMeOSMFragment");
		// Detaching destroys the map fragment's view and attaching builds a new one, which must
		// again carry the location overlay.
		menu.getSupportFragmentManager().beginTransaction().detach(map).commitNow();
		menu.getSupportFragmentManager().beginTransaction().attach(map).commitNow();
		assertTrue(overlays().stream().anyMatch(o -> o instanceof SimpleLocationOverlay));
	}

	@Test
	public void carMarkersShownBeforeAPauseAreReplacedAfterIt() throws Exception {
		open();
		locate(LAT, LON);
		Jobs.waitFor("the cars around", () -> markers().size() == 5);
		controller.pause().resume();
		// Snapshot taken after the resume; the wait ends once some marker is not in it, and there
		// are still five markers.
		List<Overlay> before = overlays();
		Jobs.waitFor("new cars", () -> !before.containsAll(markers()));
		assertEquals(5, markers().size());
	}

	// ---- the rules and error paths the jobs rest on ----

	@Test
	public void aMissingStreetNumberIsAskedForBeforeTheConfirmation() throws Exception {
		knownCustomer();
		open();
		// The geocoder answer has no street number, so the row shows the street without one.
		locateAt(address("Vesterbrogade", null, "1620", "København V", LAT, LON));
		assertEquals("Vesterbrogade, 1620 København V", row(R.id.mainmenu_address_button));
		tapOrder();
		// The order tap asks for the number before any confirmation.
		LocationNumberFragment number = assertShown(LocationNumberFragment.class);
		type(number, R.id.location_number_edittext, "10");
		press(number, R.id.location_number_done_button);
		// The typed number completes the row to the full pickup.
		assertEquals(PICKUP, row(R.id.mainmenu_address_button));
		tapOrder();
		assertTrue(texts(confirmation().getWindow().getDecorView()).contains("Vesterbrogade 10\n"));
	}

	@Test
	public void accountPaymentWhenLoggedInNeedsAChosenAccount() throws Exception {
		DbAdapter db = db();
		db.setConfigIsLoggedIn(true);
		db.close();
		open();
		locateAt(address("Vesterbrogade", "10", "1620", "København V", LAT, LON));
		// The session's chosen account is kept so the finally block can restore it.
		AccountInfo chosen = MySessionPreferences.INSTANCE.getSelectedAccount();
		MySessionPreferences.INSTANCE.setSelectedPaymentMethod(PaymentMethodCellType.Account.getValue());
		// Account payment with no account chosen.
		MySessionPreferences.INSTANCE.setSelectedAccount(null);
		try {
			tapOrder();
			// The order is stopped by an alert naming the missing account.
			assertEquals(menu.getString(R.string.settings_no_account_selected),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			MySessionPreferences.INSTANCE.setSelectedPaymentMethod(PaymentMethodCellType.Cash.getValue());
			MySessionPreferences.INSTANCE.setSelectedAccount(chosen);
		}
	}

	@Test
	public void aPaymentChosenForThisOrderAfterRecreationStaysOutOfTheStoredSettings() throws Exception {
		DbAdapter db = db();
		db.setConfigIsLoggedIn(true);
		db.close();
		// The stored setting is set to Cash before open, so a change to it would show below.
		MyPreferences.INSTANCE.setSelectedPaymentMethod(PaymentMethodCellType.Cash.getValue());
		open();
		tapRow(R.id.mainmenu_name_button);
		// The payment row of the details screen opens the payment methods screen.
		assertShown(MissingDetailsFragment.class).getView().findViewById(R.id.missingdetails_payment_button)
				.findViewById(R.id.menuitem_button).performClick();
		Jobs.idle();
		assertShown(PaymentSettingsFragment.class);

		// The payment methods screen must be restored on top after recreation.
		controller.recreate();
		menu = controller.get();
		Jobs.idle();
		ListView methods = assertShown(PaymentSettingsFragment.class).getView().findViewById(R.id.payment_methods_list);
		try {
			// Position 1 is the Account method, as the assertion after it shows.
			methods.performItemClick(null, 1, 1);
			assertEquals(PaymentMethodCellType.Account.getValue().intValue(), MySessionPreferences.INSTANCE.getSelectedPaymentMethod());
			// The choice lands in the session preferences only; the stored setting stays Cash.
			assertEquals(PaymentMethodCellType.Cash.getValue().intValue(), MyPreferences.INSTANCE.getSelectedPaymentMethod());
		} finally {
			MySessionPreferences.INSTANCE.setSelectedPaymentMethod(PaymentMethodCellType.Cash.getValue());
			MyPreferences.INSTANCE.setSelectedPaymentMethod(PaymentMethodCellType.Cash.getValue());
		}
	}

	@Test
	public void aFavouriteWithinReachIsTakenForThePickup() throws Exception {
		// A favourite some 25 m from the fix, the geocoder knowing another address.
		DbAdapter db = db();
		long home = db.createAddressObject("", new MyAddress("Istedgade", "5", "", "1650", "København V",
				MyAddress.locationOf(LAT + 0.0002, LON + 0.0002)));
		db.createFavorit("Home", "5", "", 0L, home);
		db.close();
		open();
		geocoderAnswers(address("Vesterbrogade", "10", "1620", "København V", LAT, LON));
		locate(LAT, LON);
		// The favourite near the fix wins over the geocoder's address.
		assertEquals("Istedgade 5, 1650 København V", row(R.id.mainmenu_address_button));
	}

	@Test
	public void aFixedAddressFromTheSettingsIsUsedAsIs() throws Exception {
		DbAdapter db = db();
		// The app has seen the internet before, so no check at start writes over the address row.
		db.updateInternet(new InternetObject(1, System.currentTimeMillis() / 1000, "WIFI", 1));
		db.setConfigFixedAddressId(db.createAddressObject("", new MyAddress("Istedgade", "5", "", "1650", "København V",
				MyAddress.locationOf(LAT + 0.0002, LON + 0.0002))));
		db.close();
		open();
		assertEquals("Istedgade 5, 1650 København V", row(R.id.mainmenu_address_button));
		geocoderAnswers(address("Vesterbrogade", "10", "1620", "København V", LAT, LON));
		locate(LAT, LON);
		// Gives any geocoding set off by the fixes time to run, so the row is checked after it.
		Thread.sleep(200);
		Jobs.idle();
		// The fixed address still stands after the fixes.
		assertEquals("Istedgade 5, 1650 København V", row(R.id.mainmenu_address_button));
	}

	@Test
	public void aLockedNameKeepsTheNameRowShut() throws Exception {
		DbAdapter db = db();
		db.setConfigNameLocked(true);
		db.close();
		open();
		tapRow(R.id.mainmenu_name_button);
		// A locked name opens no details screen when its row is tapped.
		assertNull(Jobs.fragment(menu, MissingDetailsFragment.class));
	}

	@Test
	public void refusedPermissionsAreExplained() throws Exception {
		shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		open();
		AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
		// Explains each permission on its own bullet line, location first.
		assertEquals(menu.getString(R.string.permissions_in_order_to_work) + "\n\n"
				+ " \u2022 " + menu.getString(R.string.permission_find_location) + "\n"
				+ " \u2022 " + menu.getString(R.string.permission_find_file_system) + "\n"
				+ " \u2022 " + menu.getString(R.string.permission_find_access_phone) + "\n",
				shadowOf(why).getMessage().toString());
		// The positive button makes the activity request the permissions with its request code.
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
		ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
		assertEquals(MainMenu.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, asked.requestCode);
		assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		// Every location permission is answered as denied and the rest as granted.
		int[] answers = new int[asked.requestedPermissions.length];
		for (int i = 0; i < answers.length; i++) {
			answers[i] = asked.requestedPermissions[i].contains("LOCATION") ? PackageManager.PERMISSION_DENIED
					: PackageManager.PERMISSION_GRANTED;
		}
		menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
		// The refused location leads to a toast saying the permission is still denied and location
		// is unavailable.
		assertEquals("\n\n" + menu.getString(R.string.permission_still_denied) + "\n\n"
				+ menu.getString(R.string.permissions_location_gps_unavailable) + "\n\n", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noAnswerFromTheServerIsShownAsAnErrorAndNothingIsStored() throws Exception {
		knownCustomer();
		open();
		locateAt(address("Vesterbrogade", "10", "1620", "København V", LAT, LON));
		// The server stops after the pickup is found but before the order, so the send gets no
		// answer.
		server.stop();
		tapOrder();
		confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog answer = answer();
		// The generic error title is shown, and no order is stored.
		assertEquals(menu.getString(R.string.order_error_generic_title), shadowOf(answer).getTitle().toString());
		DbAdapter db = db();
		assertTrue(db.fetchOrdersSortedByDate().isEmpty());
		db.close();
	}

	// ---- shared steps ----

	/** Starts the phone app and lets the internet check it may start finish. */
	void open() throws Exception {
		controller = Robolectric.buildActivity(MainMenu.class).setup().visible();
		menu = controller.get();
		// checkForInternet is logged only when the activity starts an internet check; the wait for
		// handleInternet keeps its result from landing in the middle of a test.
		if (logged("checkForInternet()") > 0) {
			Jobs.waitFor("the internet check", () -> logged("handleInternet") > 0);
		}
	}

	List<LocationListener> locationListeners() {
		// The listeners the shadow location manager holds, used to check whether updates are
		// registered.
		return shadowOf((LocationManager) menu.getSystemService(android.content.Context.LOCATION_SERVICE)).getLocationUpdateListeners();
	}

	List<Overlay> overlays() {
		// A copy, so a snapshot is not changed by later overlay changes.
		return new ArrayList<>(((MapView) menu.findViewById(R.id.map)).getOverlays());
	}

	List<Overlay> markers() {
		List<Overlay> markers = overlays();
		markers.removeIf(o -> !(o instanceof Marker));
		return markers;
	}

	/** A fix of 10 m accuracy from the GPS. */
	void fix(double lat, double lon) {
		// The time is set to now so the fix is current.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) menu.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		Jobs.idle();
	}

	/** Two fixes at the position (the order screen skips the first one of each search). */
	void locate(double lat, double lon) {
		fix(lat, lon);
		fix(lat, lon);
	}

	/** Fixes at the position, answered by the geocoder with the address; waits for the pickup row. */
	void locateAt(Address address) throws Exception {
		geocoderAnswers(address);
		locate(address.getLatitude(), address.getLongitude());
		Jobs.waitFor("the pickup address", () -> row(R.id.mainmenu_address_button).startsWith(address.getThoroughfare()));
	}

	/**
	 * Sets the list of addresses the geocoder's shadow returns; with no arguments the list is
	 * empty.
	 */
	static void geocoderAnswers(Address... addresses) {
		List<Address> list = new ArrayList<>();
		for (Address a : addresses) {
			list.add(a);
		}
		shadowOf(MyGeocoder.geocoder(RuntimeEnvironment.getApplication())).setFromLocation(list);
	}

	static Address address(String street, String number, String zip, String city, double lat, double lon) {
		// A Danish address; number may be null for a street without a house number.
		Address a = new Address(new Locale("da", "DK"));
		a.setThoroughfare(street);
		a.setSubThoroughfare(number);
		a.setPostalCode(zip);
		a.setLocality(city);
		a.setCountryCode("DK");
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	void tab(int id) {
		menu.findViewById(id).performClick();
		Jobs.idle();
	}

	/** Name and phone the order screen finds in the settings. */
	void knownCustomer() {
		DbAdapter db = db();
		db.setConfigName("Anna Jensen");
		db.setConfigPhone("12345678");
		db.close();
	}

	/** A tap on a settings row. */
	void press(int row) {
		// Settings rows are containers; the tap goes to their inner button.
		menu.findViewById(row).findViewById(R.id.menuitem_button).performClick();
		Jobs.idle();
	}

	/** A tap on a button of a screen. */
	static void press(Fragment screen, int button) {
		screen.getView().findViewById(button).performClick();
		Jobs.idle();
	}

	void back() {
		// Both key down and key up are sent, since the activity handles back as a full key press.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Jobs.idle();
	}

	/** A tap on an order screen row; the screen takes one tap a second. */
	void tapRow(int id) throws InterruptedException {
		// Spaces taps at least 1001 ms apart: last tap at 5000 and now 5400 gives a sleep of 601
		// ms; a negative wait skips the sleep.
		long wait = lastTap + 1001 - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		View view = menu.findViewById(id);
		(view instanceof BaseMenuItem ? view.findViewById(R.id.menuitem_button) : view).performClick();
		lastTap = System.currentTimeMillis();
		Jobs.idle();
	}

	void tapOrder() throws InterruptedException {
		tapRow(R.id.mainmenu_order_button);
	}

	/** A tap on the panel's handle, then the frames of its slide. */
	void tapPanel() {
		menu.findViewById(R.id.dragView).performClick();
		View decor = menu.getWindow().getDecorView();
		// The slide only advances as the window is drawn, so each of the 30 frames idles the main
		// looper 50 ms and then draws, 1.5 s in all.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(canvas);
		}
	}

	AlertDialog confirmation() {
		// The order confirmation is the OrderDialogFragment under this tag; the assertion fails if
		// none is shown.
		OrderDialogFragment dialog = (OrderDialogFragment) Jobs.dialog(menu, "alertchoicedialog");
		assertNotNull("the order confirmation", dialog);
		return (AlertDialog) dialog.getDialog();
	}

	AlertDialog answer() throws Exception {
		// The answer arrives asynchronously as a dialog under "alertdialog".
		Jobs.waitFor("the answer", () -> Jobs.dialog(menu, "alertdialog") != null);
		return (AlertDialog) Jobs.dialog(menu, "alertdialog").getDialog();
	}

	String row(int id) {
		return ((SettingsMenuItem) menu.findViewById(id)).getText();
	}

	<T extends Fragment> T assertShown(Class<T> type) {
		// Requires the screen both present and visible, so a hidden caller fails.
		T fragment = Jobs.fragment(menu, type);
		assertNotNull(type.getSimpleName() + " shown", fragment);
		assertTrue(type.getSimpleName() + " visible", fragment.isVisible());
		return fragment;
	}

	static void type(Fragment screen, int field, String text) {
		((TextView) screen.getView().findViewById(field)).setText(text);
	}

	static View option(View options, String code) {
		for (View child : allViews(options)) {
			// Matches a checked menu item whose options tag equals the code; if none matches, the
			// test fails.
			if (child instanceof CheckedMenuItem && code.equals(child.getTag(R.id.tag_activity_Options_attribute))) {
				return child;
			}
		}
		throw new AssertionError("no option " + code);
	}

	DbAdapter db() {
		// Returns an open adapter; the caller must close it.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		return db;
	}

	static int logged(String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Counts log lines whose message contains the text, skipping lines with no message.
			count += item.msg != null && item.msg.contains(text) ? 1 : 0;
		}
		return count;
	}

	static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		for (View v : allViews(view)) {
			// Only views marked visible themselves are read, each followed by '|'; a hidden parent
			// is not checked.
			if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
				texts.append(((TextView) v).getText()).append('|');
			}
		}
		return texts.toString();
	}

	static List<View> allViews(View view) {
		// Collects the view and all its descendants depth first, the view itself first.
		List<View> views = new ArrayList<>();
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views.addAll(allViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return views;
	}
}
