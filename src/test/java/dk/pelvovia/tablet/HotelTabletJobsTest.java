/*
 * Drives the hotel tablet through its screens as a guest would and checks both what it shows and
 * what reaches the DispatchServer. setUp starts the server with one second per order state and
 * stores the tablet's address, name and phone. After each screen change the test takes the intent
 * the previous activity started and builds that activity by hand, since Robolectric records
 * started activities without launching them. Orders are confirmed in the fragment tagged
 * alertchoicedialog, replies are awaited by the title of the latest AlertDialog, and the sent
 * order is read from the server's private orders map by reflection.
 */
package dk.pelvovia.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Map;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.database.DbAdapter;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hotel tablet's jobs from its launcher, against the dispatch-server stand-in, on a tablet whose
 * fixed pickup address, name and phone were stored as the tablet settings store them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class HotelTabletJobsTest {

	private DispatchServer server;
	/**
	 * Closed once setUp returns; every test that changes settings opens it, writes and closes it
	 * before the screen reads them.
	 */
	private DbAdapter db;

	@Before
	public void setUp() throws Exception {
		server = Jobs.server(1);
		db = Jobs.storeDetails("Hotel Reception", "33112233");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void languageButtonsSwitchTheScreenAndAnOrderReturnsToThePrimaryLanguage() throws Exception {
		HotelTabletLayout hotel = start();
		assertEquals("English", ((Button) hotel.findViewById(R.id.primary_language_button)).getText().toString());
		assertEquals("Dansk", ((Button) hotel.findViewById(R.id.secondary_language_button)).getText().toString());

		// Pressing a language button re-creates the activity, so the screen must be fetched again
		// through the controller; the stored primaryLanguage preference follows the button, "da"
		// for Dansk.
		hotel = pressLanguage(R.id.secondary_language_button);
		assertEquals("da", language());
		assertNotNull(button(hotel, "Bestil taxa nu"));
		hotel = pressLanguage(R.id.primary_language_button);
		assertEquals("en", language());
		assertNotNull(button(hotel, "Order taxi now"));

		// An order placed in Danish returns to the start screen in the primary language.
		hotel = pressLanguage(R.id.secondary_language_button);

		HotelTabletContactLayout contact = next(hotel, "Bestil taxa nu", HotelTabletContactLayout.class);
		type(contact, R.id.guest_name, "Ann Berg");
		contact.findViewById(R.id.order_button).performClick();
		// The positive answer sends the order; the Danish reply title shows the reply still uses
		// the chosen language.
		yes(contact);
		AlertDialog done = reply("Taxa bestilt");
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dismissing the reply resets the preference to "en" and starts HotelTabletLayout again,
		// which then shows English labels.
		Jobs.idle();
		assertEquals("en", language());
		Intent relaunch = shadowOf(contact).getNextStartedActivity();
		assertEquals(HotelTabletLayout.class.getName(), relaunch.getComponent().getClassName());
		hotel = Robolectric.buildActivity(HotelTabletLayout.class, relaunch).setup().get();
		assertNotNull(button(hotel, "Order taxi now"));
	}

	@Test
	public void orderNowSendsWhatTheGuestEnteredAndConfirms() throws Exception {
		HotelTabletContactLayout contact = next(start(), "Order taxi now", HotelTabletContactLayout.class);
		type(contact, R.id.guest_name, "Ann Berg");
		type(contact, R.id.room_number, "412");
		type(contact, R.id.to_building, "B");
		type(contact, R.id.number_of_passengers, "3");
		type(contact, R.id.phone_number, "40506070");
		type(contact, R.id.comments, "Two suitcases");
		contact.findViewById(R.id.order_button).performClick();

		// The dialog's texts are read from the root of its view, reached through one of its
		// fields; only visible TextViews count.
		String shown = texts(Jobs.dialog(contact, "alertchoicedialog").getDialog().findViewById(R.id.order_dialog_name).getRootView());
		assertTrue(shown, shown.contains("Guest name: Ann Berg") && shown.contains("Room: 412") && shown.contains("To building: B")
				&& shown.contains("Number of passengers: 3") && shown.contains("Phone: 40506070"));
		yes(contact);
		reply("Taxi ordered");

		// The values come from the server's record of the request: the room number travels as
		// reference, passengers as an Integer, and immediate is true for Order now.
		Object order = lastOrder();
		assertEquals("Ann Berg", Jobs.field(order, "name"));
		assertEquals("412", Jobs.field(order, "reference"));
		assertEquals("40506070", Jobs.field(order, "phone"));
		assertEquals(3, Jobs.field(order, "passengers"));
		assertEquals("Two suitcases", Jobs.field(order, "comment"));
		assertEquals(true, Jobs.field(order, "immediate"));
		assertTrue((String) Jobs.field(Jobs.field(order, "pickup"), "text"), ((String) Jobs.field(Jobs.field(order, "pickup"), "text")).startsWith("Vesterbrogade 10"));
	}

	@Test
	public void preOrderCarriesTheChosenTime() throws Exception {
		HotelTabletTimeChooserLayout chooser = next(start(), "Order taxi for later", HotelTabletTimeChooserLayout.class);
		TextView hour = chooser.findViewById(R.id.hour_text_view);
		TextView minute = chooser.findViewById(R.id.minute_text_view);
		String earliest = hour.getText() + ":" + minute.getText();
		// At the earliest allowed time a minute step down is refused, so the time stays unchanged.
		chooser.didPressMinuteMinusButton(null);
		assertEquals(earliest, hour.getText() + ":" + minute.getText());

		// Only an ACTION_DOWN touch is dispatched to the tomorrow button, with no click.
		touch(chooser.findViewById(R.id.tomorrow_button));
		for (int i = 0; i < 10; i++) {
			chooser.didPressHourPlusButton(null);
		}
		chooser.didPressMinutePlusButton(null);
		chooser.didPressMinutePlusButton(null);
		// From tomorrow's starting time, ten hour steps and two minute steps must give 10:30.
		assertEquals("10:30", hour.getText() + ":" + minute.getText());
		chooser.didPressNext(null);
		HotelTabletContactLayout contact = next(chooser, HotelTabletContactLayout.class);
		assertEquals("Order taxi for tomorrow 10:30", ((Button) contact.findViewById(R.id.order_button)).getText().toString());

		type(contact, R.id.room_number, "12");
		contact.findViewById(R.id.order_button).performClick();
		String shown = texts(Jobs.dialog(contact, "alertchoicedialog").getDialog().findViewById(R.id.order_dialog_date).getRootView());
		assertTrue(shown, shown.contains("Tomorrow at 10:30"));
		yes(contact);
		reply("Taxi ordered");

		// The expected pickupTime is tomorrow at 10:30:00.000 in the default time zone, in
		// milliseconds; with no guest name typed, the name sent is the stored one.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 30);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		Object order = lastOrder();
		assertEquals(false, Jobs.field(order, "immediate"));
		assertEquals(tomorrow.getTimeInMillis(), Jobs.field(order, "pickupTime"));
		assertEquals("Hotel Reception", Jobs.field(order, "name"));
	}

	@Test
	public void anOrderThatGetsNoReplyIsDeclinedAndCanBeTriedAgain() throws Exception {
		HotelTabletContactLayout contact = next(start(), "Order taxi now", HotelTabletContactLayout.class);
		type(contact, R.id.guest_name, "Ann Berg");
		type(contact, R.id.to_building, "B");
		contact.findViewById(R.id.order_button).performClick();
		// The server is stopped after the confirmation opens but before it is answered, so the
		// send gets no reply and the decline dialog appears within the wait.
		server.stop();
		yes(contact);
		AlertDialog declined = reply("Order failed");

		// Answering the decline offers the same confirmation again with the details still filled
		// in.
		declined.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
		String shown = texts(Jobs.dialog(contact, "alertchoicedialog").getDialog().findViewById(R.id.order_dialog_name).getRootView());
		assertTrue(shown, shown.contains("Guest name: Ann Berg") && shown.contains("To building: B"));
	}

	@Test
	public void orderNeedsAGuestNameOrRoomAndTheTabletsAddressNameAndPhone() throws Exception {
		HotelTabletContactLayout contact = next(start(), "Order taxi now", HotelTabletContactLayout.class);
		// The passenger field does not keep 0, leaving it empty.
		type(contact, R.id.number_of_passengers, "0");
		assertEquals("", ((TextView) contact.findViewById(R.id.number_of_passengers)).getText().toString());
		// With neither guest name nor room, a plain AlertDialog titled Missing information appears
		// instead of any dialog fragment, and no confirmation opens.
		contact.findViewById(R.id.order_button).performClick();
		assertEquals("Missing information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(Jobs.dialog(contact, "alertchoicedialog"));

		type(contact, R.id.room_number, "12");
		// Address id 0 counts as no fixed address; the old id is kept so it can be restored below.
		long address = setAddress(0);
		contact.findViewById(R.id.order_button).performClick();
		assertEquals("Address missing", alertTitle(contact));

		setAddress(address);
		db.open();
		// An empty stored phone is reported as Details missing once the address is back.
		db.setConfigPhone("");
		db.close();
		contact.findViewById(R.id.order_button).performClick();
		assertEquals("Details missing", alertTitle(contact));
		assertNull(Jobs.dialog(contact, "alertchoicedialog"));
	}

	@Test
	public void hiddenFieldsStayHiddenAndALockedNameIsTheStoredOne() throws Exception {
		// With the name locked and these fields hidden, the guest name and or_block are not shown
		// either, and the room is the one field left to fill; name and phone then come from
		// storage.
		db.open();
		db.setConfigNameLocked(true);
		db.setConfigToBuildingHidden(true);
		db.setConfigPhoneHidden(true);
		db.setConfigNumberOfPassengersHidden(true);
		db.setConfigCommentHidden(true);
		db.close();
		HotelTabletContactLayout contact = next(start(), "Order taxi now", HotelTabletContactLayout.class);
		for (int id : new int[] {R.id.guest_name, R.id.or_block, R.id.to_building, R.id.phone_number, R.id.number_of_passengers, R.id.comments}) {
			assertFalse(contact.getResources().getResourceEntryName(id), contact.findViewById(id).isShown());
		}
		assertTrue(contact.findViewById(R.id.room_number).isShown());
		type(contact, R.id.room_number, "12");
		contact.findViewById(R.id.order_button).performClick();
		yes(contact);
		reply("Taxi ordered");
		assertEquals("Hotel Reception", Jobs.field(lastOrder(), "name"));
		assertEquals("33112233", Jobs.field(lastOrder(), "phone"));

		// With the room hidden too there is nothing to fill in: the order is offered at once, and No
		// goes back to the start screen.
		db.open();
		// With the room hidden too, the contact screen opens the confirmation at once, and its
		// negative answer starts the start screen again.
		db.setConfigRoomHidden(true);
		db.close();
		contact = next(start(), "Order taxi now", HotelTabletContactLayout.class);
		DialogFragment confirm = Jobs.dialog(contact, "alertchoicedialog");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Jobs.idle();
		assertEquals(HotelTabletLayout.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aConfirmationOpenWhenTheScreenIsRecreatedIsWithdrawnAndTheOrderCanBePlacedAgain() throws Exception {
		// The first screen comes from start(), which keeps the controller that the next line reads
		// the started intent from.
		button(start(), "Order taxi now").performClick();
		ActivityController<HotelTabletContactLayout> screen = Robolectric.buildActivity(HotelTabletContactLayout.class,
				shadowOf(controller.get()).getNextStartedActivity()).setup().visible();
		type(screen.get(), R.id.room_number, "412");
		screen.get().findViewById(R.id.order_button).performClick();
		assertNotNull(Jobs.dialog(screen.get(), "alertchoicedialog"));

		// recreate() destroys and rebuilds the contact screen; its confirmation must be gone,
		// while the typed room number survives and is sent as reference.
		screen.recreate();
		HotelTabletContactLayout contact = screen.get();
		assertNull("a confirmation that lost its order is withdrawn", Jobs.dialog(contact, "alertchoicedialog"));
		contact.findViewById(R.id.order_button).performClick();
		yes(contact);
		reply("Taxi ordered");
		assertEquals("412", Jobs.field(lastOrder(), "reference"));
	}

	// ---- the screens ----

	private ActivityController<HotelTabletLayout> controller;

	/**
	 * Keeps the controller so that later steps reach the current instance after a language press
	 * or re-creation has replaced it.
	 */
	private HotelTabletLayout start() {
		controller = Robolectric.buildActivity(HotelTabletLayout.class).setup().visible();
		Jobs.idle();
		return controller.get();
	}

	/** Presses a language button on the start screen; returns the re-created screen. */
	private HotelTabletLayout pressLanguage(int buttonId) {
		controller.get().findViewById(buttonId).performClick();
		Jobs.idle();
		return controller.get();
	}

	/** Presses the button with the given text and opens the screen it starts. */
	private <T extends Activity> T next(Activity from, String buttonText, Class<T> screen) {
		Button button = button(from, buttonText);
		assertNotNull(buttonText, button);
		button.performClick();
		return next(from, screen);
	}

	private <T extends Activity> T next(Activity from, Class<T> screen) {
		// Consumes the next started intent; a screen that started nothing would fail here with a
		// NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		Jobs.idle();
		return activity;
	}

	private static Button button(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Searches depth-first and returns the first shown Button whose text equals the given one
	 * exactly, or null.
	 */
	private static Button find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown()) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the button-only walk in StartTest, collects every visible TextView, buttons included,
	 * and stops at any group whose own flag is not VISIBLE.
	 */
	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/** Answers the hotel confirmation dialog with its positive button. */
	private static void yes(HotelTabletContactLayout contact) {
		DialogFragment confirm = Jobs.dialog(contact, "alertchoicedialog");
		assertTrue(confirm instanceof HotelOrderDialogFragment);
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the reply dialog with the given title. */
	private static AlertDialog reply(final String title) throws Exception {
		// The reply is posted onto the main looper, so the wait keeps idling it; String.valueOf
		// turns a missing title into "null" rather than throwing.
		Jobs.waitFor("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Dismissing and idling removes the alert fragment, so the next lookup by the alertdialog tag
	 * finds only a new one.
	 */
	private static String alertTitle(HotelTabletContactLayout contact) {
		DialogFragment alert = Jobs.dialog(contact, "alertdialog");
		assertNotNull(alert);
		String title = String.valueOf(shadowOf((AlertDialog) alert.getDialog()).getTitle());
		alert.dismiss();
		Jobs.idle();
		return title;
	}

	/** Stores the tablet's fixed pickup address id; returns the one it had. */
	private long setAddress(long id) {
		db.open();
		long old = db.getConfigFixedAddressId();
		db.setConfigFixedAddressId(id);
		db.close();
		return old;
	}

	private static String language() {
		// Null when the preference was never written.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("primaryLanguage", null);
	}

	// ---- what the stand-in holds ----

	private Object lastOrder() throws Exception {
		// Fails if nothing was sent; returns the last value in the map's iteration order.
		Map<?, ?> orders = (Map<?, ?>) Jobs.field(server, "orders");
		assertFalse("the stand-in holds no order", orders.isEmpty());
		Object last = null;
		for (Object order : orders.values()) {
			last = order;
		}
		return last;
	}
}
