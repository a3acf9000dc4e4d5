/*
 * Places orders through the order tab against a DispatchServer made per test by Jobs.server. It
 * then checks what the status list and the order details show, and what they send back. setUp
 * writes name, phone and a fixed pickup address straight into the database before the activity is
 * built, so the order button books without asking for details. Server states advance by wall-clock
 * time: placeOrder records orderedAt, and sleepUntil waits a chosen number of per-state seconds
 * past it to reach a given state. askStandInForState and ask fetch states with the app's own
 * OrderRequest, bypassing the screens. tearDown pauses the activity before stopping the server.
 */
package dk.zalbenex.taxi.status;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment.PaymentMethodCellType;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import dk.zalbenex.taxi.status.StatusDetailedFragment.StatusState;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone app's status tab (StatusFragment) and its order details (StatusDetailedFragment), on
 * orders placed through the order tab, against the dispatch-server stand-in: one test per job.
 * The stand-in moves an order on one state per step: booked, findingCar, arriving (two steps),
 * withCustomer, then completedWithPrice; each test picks the step its job needs.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTabJobsTest {

	private static final String NAME = "Anna Jensen";
	private static final String PHONE = "22334455";
	/**
	 * Stored as the fixed address in setUp, so every order picks up here, at the same coordinates
	 * the settings tests use.
	 */
	private static final MyAddress PICKUP = new MyAddress("Vesterbrogade", "12", null, "1620", "Copenhagen",
			MyAddress.locationOf(55.6731, 12.5620));

	private DispatchServer server;
	private ActivityController<MainMenu> controller;
	private MainMenu menu;
	/**
	 * Shared adapter that each helper opens and closes around its own use, so nothing is held open
	 * between steps.
	 */
	private DbAdapter db;
	/**
	 * Set by placeOrder right after the server's answer, and used as the zero point for
	 * sleepUntil.
	 */
	private long orderedAt;

	/** A new install whose user has saved a name, a phone number and a fixed pickup address. */
	@Before
	public void setUp() {
		// The application context is used because the activity does not exist yet.
		db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.setConfigName(NAME);
		db.setConfigPhone(PHONE);
		// createAddressObject returns the new row's id, which becomes the fixed pickup address.
		db.setConfigFixedAddressId(db.createAddressObject("", PICKUP));
		db.close();
		controller = Robolectric.buildActivity(MainMenu.class).setup().visible();
		menu = controller.get();
		Jobs.idle();
	}

	@After
	public void tearDown() {
		controller.pause(); // stops the status list's rating timer
		// The server is null only when a test stopped before creating one.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void listShowsTheOrderAndResumingAsksTheStandInForItsStateAtMostEvery10s() throws Exception {
		String bookref = placeOrder(1);
		// At 1 s per state, 2.2 s past booking falls in the first arriving step (booked 0 s,
		// findingCar 1 s, arriving 2 s).
		sleepUntil(orderedAt + 2200); // the taxi is on its way
		openStatusTab();
		// Marks the list's first request, which starts the 10 s window checked below.
		long askedAt = System.currentTimeMillis();
		Jobs.waitFor("the taxi's state in the list", () -> row(R.id.status).endsWith("Taxi 1011 - on its way to you"));
		assertEquals(NAME, row(R.id.username));
		assertEquals("Vesterbrogade 12, 1620 Copenhagen", row(R.id.address));
		assertEquals("Cash", row(R.id.payment));
		StatusObject state = newest(bookref);
		assertEquals("1011", state.getStatus_data1());
		// status_data2 and status_data3 hold the taxi's position; the map test turns them into a
		// marker.
		assertTrue(Double.parseDouble(state.getStatus_data2()) != 0 && Double.parseDouble(state.getStatus_data3()) != 0);

		// Counting status rows shows whether a request was made, because each answer adds a row.
		int rows = statuses(bookref);
		controller.pause().resume();
		Thread.sleep(500);
		Jobs.idle();
		assertEquals("no request within 10 s", rows, statuses(bookref));

		// 10.2 s after the first request, and with 1 s states, the order passed completedWithPrice
		// (step 5, at about 5 s) long ago.
		sleepUntil(askedAt + 10200); // the trip is paid by now
		controller.pause().resume();
		// A paid order is removed from the list and also deleted from the database, as the null
		// fetch below confirms.
		Jobs.waitFor("the paid order to leave the list", () -> list().getAdapter().getCount() == 0);
		assertTrue(menu.findViewById(R.id.status_empty).isShown());
		db.open();
		assertNull(db.fetchOrderObject(bookref));
		db.close();
	}

	@Test
	public void detailsShowTheOrderAndFollowItsStateWhileOpen() throws Exception {
		placeOrder(1);
		sleepUntil(orderedAt + 2200);
		// Opens the tab and taps the row before the stand-in's answer is handled.
		menu.findViewById(R.id.menu_status).performClick();
		// Only pending fragment transactions are run, not Jobs.idle, so the list exists but the
		// server's answer is still unhandled.
		menu.getSupportFragmentManager().executePendingTransactions();
		shadowOf(list()).performItemClick(0);
		String text = detailsText();
		// (?s) lets "." match newlines; the details list states newest first, each as time, " — ",
		// then text, followed by name, phone, address and payment lines.
		assertTrue(text, text.matches("(?s).* — Order received\nPickup time: .*\nName: Anna Jensen\nPhone: 22334455\n"
				+ "Vesterbrogade 12\n1620 Copenhagen\nPayment: Cash"));
		// Confirm is present but disabled, because the pickup time is not yet ten minutes past.
		assertEquals("[Change pickup time, Cancel order, Confirm order (off)]", buttons());

		Jobs.waitFor("the new state on the open details", () -> detailsText().contains("Taxi 1011 - on its way to you"));
		// After the update, the new state is listed above "Order received".
		assertTrue(detailsText(), detailsText().matches("(?s).* — Taxi 1011 - on its way to you\n.* — Order received\n.*"));
		// Once the taxi is on its way, the buttons change to map and message.
		assertEquals("[Show taxi on map, Message driver]", buttons());
	}

	@Test
	public void cancelAsksFirstThenCancelsAtTheStandInAndTheOrderLeavesTheList() throws Exception {
		// At 60 s per state the order stays booked for the whole test, so Cancel is offered.
		String bookref = placeOrder(60);
		openDetails();
		button("Cancel order").performClick();
		DialogFragment sure = Jobs.dialog(menu, "alertchoicedialog");
		((AlertDialog) sure.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor("the details to close", () -> Jobs.fragment(menu, StatusDetailedFragment.class) == null);
		Jobs.waitFor("the cancelled order to leave the list", () -> list().getAdapter().getCount() == 0);
		// No error dialog appears after the cancellation.
		assertNull(Jobs.dialog(menu, "alertdialog"));

		// The list no longer has the order, so its state is fetched directly; the newest status
		// row shows the cancellation.
		askStandInForState(bookref);
		assertEquals(StatusState.STATE_CANCELLED_BY_CUSTOMER, newest(bookref).getStatus_type());
	}

	@Test
	public void confirmIsOfferedTenMinutesAfterThePickupAndAgainTenMinutesAfterAConfirmation() throws Exception {
		// Created here because orderBooked bypasses placeOrder, which would otherwise create the
		// server.
		server = Jobs.server(60);
		// Booked 11 minutes ago, one more than the ten, so Confirm is enabled.
		String bookref = orderBooked(11);
		openDetails();
		assertEquals("[Change pickup time, Cancel order, Confirm order]", buttons());
		button("Confirm order").performClick();
		Jobs.waitFor("the details to close", () -> Jobs.fragment(menu, StatusDetailedFragment.class) == null);
		assertNull(Jobs.dialog(menu, "alertdialog"));
		db.open();
		// The confirmation date is stored in seconds and checked against now with a 5 s tolerance.
		assertEquals(System.currentTimeMillis() / 1000, db.fetchOrderObject(bookref).getConfirmedDate(), 5);
		db.close();

		// Reopened at once, within ten minutes of the confirmation, the details show Confirm
		// disabled again.
		shadowOf(list()).performItemClick(0);
		Jobs.idle();
		assertEquals("[Change pickup time, Cancel order, Confirm order (off)]", buttons());
	}

	@Test
	public void changingThePickupTimeReplacesTheOrderAtTheStandIn() throws Exception {
		String bookref = placeOrder(2);
		openDetails();
		Calendar later = Calendar.getInstance();
		// Two hours ahead keeps the new time in the future even if the date rolls over at
		// midnight.
		later.add(Calendar.HOUR_OF_DAY, 2);
		button("Change pickup time").performClick();
		DatePickerDialog date = (DatePickerDialog) Jobs.dialog(menu, "datedialog").getDialog();
		date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		// The date dialog's OK leads straight to the time dialog, tagged "timedialog".
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TimePickerDialog time = (TimePickerDialog) Jobs.dialog(menu, "timedialog").getDialog();
		time.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor("the details to close", () -> Jobs.fragment(menu, StatusDetailedFragment.class) == null);
		assertNull(Jobs.dialog(menu, "alertdialog"));
		db.open();
		// The pickers have minute resolution, so the stored seconds are the time cut to whole
		// minutes; 14:37:25 is stored as the seconds of 14:37:00.
		assertEquals(later.getTimeInMillis() / 60000 * 60, db.fetchOrderObject(bookref).getDate());
		db.close();
		// After the change the server registers the order again.
		assertEquals(StatusState.STATE_ORDER_REGISTERED, newest(bookref).getStatus_type());

		// Booked for now, the taxi would be on its way after two steps; booked for later it waits.
		sleepUntil(orderedAt + 4500);
		// At 2 s per state an order for now would be on its way 4.5 s after booking, but the order
		// for later is still registered.
		askStandInForState(bookref);
		assertEquals(StatusState.STATE_ORDER_REGISTERED, newest(bookref).getStatus_type());
	}

	@Test
	public void messageToTheDriverGoesToTheStandIn() throws Exception {
		drivingOrderDetails();
		button("Message driver").performClick();
		Jobs.idle();
		CommentFragment comment = Jobs.fragment(menu, CommentFragment.class);
		// The comment screen hides its rating bar when used for a message to the driver.
		assertEquals(View.GONE, comment.getView().findViewById(R.id.comment_ratingBar).getVisibility());
		((EditText) comment.getView().findViewById(R.id.comment_text)).setText("Ring at the gate");
		comment.getView().findViewById(R.id.comment_done_button).performClick();
		View progress = menu.findViewById(R.id.status_progress);
		// The progress view shows while the message is sent and hides when the answer arrives,
		// which is what the wait below watches for.
		assertEquals(View.VISIBLE, progress.getVisibility());
		Jobs.waitFor("the stand-in's answer", () -> progress.getVisibility() == View.GONE);
		assertNull(Jobs.dialog(menu, "alertdialog"));
		// Sending a message leaves the details open, unlike rating, cancelling or confirming.
		assertNotNull(Jobs.fragment(menu, StatusDetailedFragment.class));
	}

	@Test
	public void showTaxiOpensTheMapInStatusModeWithTheTaxi() throws Exception {
		String bookref = drivingOrderDetails();
		button("Show taxi on map").performClick();
		Jobs.idle();
		SelectLocationOpenStreetFragment map = Jobs.fragment(menu, SelectLocationOpenStreetFragment.class);
		assertNotNull(map);
		// In status mode the map hides its automatic-location button.
		assertEquals(View.GONE, map.getView().findViewById(R.id.select_location_automatic_button).getVisibility());
		StatusObject taxi = newest(bookref);
		List<String> markers = markers(map.getView().findViewById(R.id.select_location_map));
		// Both sides are formatted to 4 decimals in the same locale, so they compare equal without
		// floating-point noise.
		assertTrue(markers.toString(), markers.contains(String.format("%.4f,%.4f",
				Double.parseDouble(taxi.getStatus_data2()), Double.parseDouble(taxi.getStatus_data3()))));
	}

	@Test
	public void ratingThePaidTripSendsTheStarsToTheStandIn() throws Exception {
		paidOrderDetails();
		// A paid order offers only rating and receipt.
		assertEquals("[Rate driver, Email receipt]", buttons());
		button("Rate driver").performClick();
		Jobs.idle();
		CommentFragment comment = Jobs.fragment(menu, CommentFragment.class);
		((RatingBar) comment.getView().findViewById(R.id.comment_ratingBar)).setRating(4);
		((EditText) comment.getView().findViewById(R.id.comment_text)).setText("Friendly");
		comment.getView().findViewById(R.id.comment_done_button).performClick();
		// The details close once the rating is accepted.
		Jobs.waitFor("the details to close", () -> Jobs.fragment(menu, StatusDetailedFragment.class) == null);
		assertNull(Jobs.dialog(menu, "alertdialog"));
	}

	@Test
	public void emailReceiptOffersTheStatusTextToAMailApp() throws Exception {
		paidOrderDetails();
		button("Email receipt").performClick();
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Your taxi receipt", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body holds the status text, including the paid amount the server reported (75.00
		// DKK) and the pickup street.
		assertTrue(body, body.contains("Taxi trip") && body.contains("Paid = 75.00DKK") && body.contains("Vesterbrogade 12"));
	}

	@Test
	public void aPaidOrderInTheListBringsTheAppRatingPromptAndTheAnswerIsStored() throws Exception {
		// At 0.2 s per state the order reaches completedWithPrice (step 5) about 1 s after
		// booking, and 1.2 s is past that.
		placeOrder(0.2);
		sleepUntil(orderedAt + 1200);
		openStatusTab();
		// The list's timer looks every 15 s whether a paid row was shown since its last look.
		long end = System.currentTimeMillis() + 20000;
		// Polls every 50 ms for up to 20 s, covering one 15 s timer round plus margin.
		while (appRatePrompt() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			Jobs.idle();
		}
		AlertDialog prompt = appRatePrompt();
		assertNotNull(prompt);
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // later
		Jobs.idle();
		db.open();
		AppRateObject answer = db.fetchAppRateObject(1);
		int version = db.getConfigVersion();
		db.close();
		// The answer "later" stores state 0, the current database version, and a date one day
		// ahead (now + 86400 s) within 5 s.
		assertEquals(0, answer.getState());
		assertEquals(version, answer.getDBversion());
		assertEquals(System.currentTimeMillis() / 1000 + 86400, answer.getDate(), 5);
	}

	@Test
	public void longPressOffersNoDeleteForARunningOrder() throws Exception {
		placeOrder(60);
		openStatusTab();
		// Long-pressing the first row of an order still running shows no choice dialog, so it
		// offers no delete.
		list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
		assertNull(Jobs.dialog(menu, "choicedialog"));
	}

	// ---- helpers ----

	/** Presses order on the order tab and confirms; the stand-in's states last the given seconds. */
	private String placeOrder(double secondsPerState) throws Exception {
		server = Jobs.server(secondsPerState);
		menu.findViewById(R.id.mainmenu_order_button).performClick();
		AlertDialog confirm = (AlertDialog) Jobs.dialog(menu, "alertchoicedialog").getDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The order's answer is shown as a dialog tagged "alertdialog", which the test dismisses
		// below.
		Jobs.waitFor("the order's answer", () -> Jobs.dialog(menu, "alertdialog") != null);
		orderedAt = System.currentTimeMillis(); // the stand-in booked it a moment before
		((AlertDialog) Jobs.dialog(menu, "alertdialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
		db.open();
		List<OrderObject> orders = db.fetchOrdersSortedByDate();
		db.close();
		// Sorted by date, the newest order is the last one, and its booking reference is returned.
		return orders.get(orders.size() - 1).getOrderBookref();
	}

	/**
	 * An order booked the given minutes ago (the order tab books from now on), sent and stored
	 * with the OrderRequest and DbAdapter calls that MainMenuFragment makes for an order.
	 */
	private String orderBooked(int minutesAgo) throws Exception {
		// Minutes are multiplied as long (60000L), so large values do not overflow int.
		Date pickup = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
		OrderRequest request = new OrderRequest(menu);
		request.setUserIdentification(PHONE);
		request.setUserLocation(PICKUP.location);
		request.setTime(pickup, null);
		request.setName(NAME);
		request.setComment("");
		request.setCapacity(1);
		request.addAddress(null, null, PICKUP, "pickup");
		request.generateMobileOrderRequest();
		// The server's reply carries the booking reference used as the order's key.
		String bookref = ask(request).getOrderID();
		long seconds = pickup.getTime() / 1000;
		db.open();
		// The pickup time in seconds goes into both date fields, and the order uses no account and
		// Cash.
		long orderId = db.createOrderObject(seconds, seconds, NAME, db.createAddressObject("", PICKUP), 0L, 1L, PHONE, 0, "",
				bookref, AccountInfo.noAccount(), "url", 1L, null, "", "", PaymentMethodCellType.Cash.getValue());
		// A first status row of zeros gives the list a row for the order before any request is
		// made.
		db.createStatusObject(bookref, System.currentTimeMillis() / 1000, "0", "0", "0", "0", "0", orderId);
		db.close();
		return bookref;
	}

	/** Details of an order whose taxi is on its way (steps of 1 s), as the list's request stored it. */
	private String drivingOrderDetails() throws Exception {
		String bookref = placeOrder(1);
		sleepUntil(orderedAt + 2200);
		openStatusTab();
		// The wait ends when the list's request has stored the driving state.
		Jobs.waitFor("the taxi on its way", () -> newest(bookref).getStatus_type() == StatusState.STATE_DRIVING_TOWARDS_CUSTOMER);
		shadowOf(list()).performItemClick(0);
		Jobs.idle();
		return bookref;
	}

	/**
	 * Details of a paid order. The list drops an ended order in the moment it shows it
	 * (StatusFragment.loadList), and with it the details of that order, so the paid state is asked
	 * for here with the request the list makes, and the details opened from the row before any
	 * broadcast makes the list reload.
	 */
	private String paidOrderDetails() throws Exception {
		String bookref = placeOrder(0.5);
		openStatusTab();
		// At 0.5 s per state, 2.7 s is past completedWithPrice (step 5, at 2.5 s).
		sleepUntil(orderedAt + 2700);
		askStandInForState(bookref);
		assertEquals(StatusState.STATE_PAYMENT_RECEIVED, newest(bookref).getStatus_type());
		shadowOf(list()).performItemClick(0);
		Jobs.idle();
		return bookref;
	}

	private void openStatusTab() {
		menu.findViewById(R.id.menu_status).performClick();
		Jobs.idle();
	}

	private void openDetails() {
		openStatusTab();
		shadowOf(list()).performItemClick(0);
		Jobs.idle();
	}

	private ListView list() {
		return menu.findViewById(R.id.status_listview);
	}

	/** A text of the list's first row. */
	private String row(int id) {
		View row = list().getChildAt(0);
		// Returns an empty string while the list has no row, so waits using endsWith simply keep
		// waiting.
		return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
	}

	private String detailsText() {
		return ((TextView) Jobs.fragment(menu, StatusDetailedFragment.class).getView().findViewById(R.id.status_text)).getText().toString();
	}

	/** The details' buttons, in order, "(off)" after a disabled one. */
	private String buttons() {
		ViewGroup group = Jobs.fragment(menu, StatusDetailedFragment.class).getView().findViewById(R.id.status_button_list);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			// Only Button children count; any other view in the group is skipped.
			if (group.getChildAt(i) instanceof Button) {
				Button b = (Button) group.getChildAt(i);
				labels.add(b.getText() + (b.isEnabled() ? "" : " (off)"));
			}
		}
		return labels.toString();
	}

	private Button button(String label) {
		ViewGroup group = Jobs.fragment(menu, StatusDetailedFragment.class).getView().findViewById(R.id.status_button_list);
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof Button && ((Button) group.getChildAt(i)).getText().toString().equals(label)) {
				return (Button) group.getChildAt(i);
			}
		}
		// The error lists the buttons present, to show which screen state was reached.
		throw new AssertionError("no button " + label + " in " + buttons());
	}

	private AlertDialog appRatePrompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A prompt counts only if it is showing and its message is the app-rating title text.
		return dialog != null && dialog.isShowing()
				&& menu.getString(R.string.apprate_rate_message_title).equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
	}

	private static List<String> markers(MapView map) {
		List<String> points = new ArrayList<>();
		// Only Marker overlays are collected, each as "lat,lon" to 4 decimals.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof Marker) {
				points.add(String.format("%.4f,%.4f", ((Marker) overlay).getPosition().getLatitude(), ((Marker) overlay).getPosition().getLongitude()));
			}
		}
		return points;
	}

	private StatusObject newest(String bookref) {
		db.open();
		try {
			return db.fetchNewestStatusObject(bookref);
		} finally {
			// The adapter is closed even when the fetch throws.
			db.close();
		}
	}

	private int statuses(String bookref) {
		db.open();
		try {
			return db.fetchStatusObjectList(bookref).size();
		} finally {
			db.close();
		}
	}

	/** Asks the stand-in for the order's state as StatusFragment does; OrderReply stores the answer. */
	private void askStandInForState(String bookref) throws Exception {
		OrderRequest request = new OrderRequest(menu);
		request.setUserIdentification(PHONE);
		request.addOrderIdentification(bookref);
		request.generateOrderStatusRequest();
		ask(request);
	}

	/** Sends the request with the app's own protocol classes and waits for the stand-in's reply. */
	private static OrderReply ask(OrderRequest request) throws Exception {
		// A one-element array holds the reply, because the lambda cannot assign a local variable.
		final OrderReply[] reply = new OrderReply[1];
		// The error argument is ignored: an error with a null reply leaves the slot empty, so the
		// wait does not end on it.
		request.send((r, e) -> reply[0] = r);
		Jobs.waitFor("the stand-in's reply", () -> reply[0] != null);
		return reply[0];
	}

	private static void sleepUntil(long millis) throws InterruptedException {
		// A target already past gives 0, so the call returns at once instead of failing on a
		// negative sleep.
		Thread.sleep(Math.max(0, millis - System.currentTimeMillis()));
	}
}
