/*
 * Robolectric tests for the hotel tablet's settings screen, run on a landscape tablet-sized
 * configuration against a DispatchServer started before each test and stopped after it. Tests
 * reach the locked screen either through the start screen's tap or menu-key rhythm, or through
 * openSettings, which swaps the fragment's private timer for a Clock so the 30-second close can be
 * run by hand. behindTheGate then shows the items. Each item test saves a value through its
 * fragment and checks the row text and a broadcast recorded by the application shadow. It then
 * orders from the contact screen and reads the fields of the order the server kept, through
 * reflection.
 */
package dk.pelvovia.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.SettingsMenuItem;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.OptionsFragment;
import dk.zalbenex.taxi.preference.AccountTabletFragment;
import dk.zalbenex.taxi.preference.AddressListFragment;
import dk.zalbenex.taxi.preference.MissingDetailsFragment;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hotel tablet's settings: the hidden ways in, the password gate, and each item behind it, whose
 * value the contact screen or the hotel order then shows. No password is known here, and none is
 * made: the tests of the items begin behind the gate (see behindTheGate).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class HotelTabletSettingsTest {

	private DispatchServer server;
	private DbAdapter db;
	private HotelTabletSettingsActivity activity;
	/**
	 * Looked up by the tag "TabletSettingsFragment"; view() and behindTheGate read from it, so it
	 * must be set before either is used.
	 */
	private TabletSettingsFragment settings;
	/**
	 * Set only by openSettings, so it stays null in the test that opens the settings from the
	 * start screen.
	 */
	private Clock clock;

	@Before
	public void setUp() throws Exception {
		server = Jobs.server(1);
		// Keeps the adapter so tests can read and write the stored account info around the
		// settings calls; each access opens and closes it.
		db = Jobs.storeDetails("Hotel Reception", "33112233");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void startScreensHiddenEntriesOpenTheSettingsAtThePassword() {
		HotelTabletLayout hotel = Robolectric.buildActivity(HotelTabletLayout.class).setup().visible().get();
		Jobs.idle();
		// With no gaps this sends a single lift, which must not open anything.
		settingsTaps(hotel);
		assertNull("one tap opens nothing", shadowOf(hotel).getNextStartedActivity());
		// Twelve lifts: a lead-in, then groups of 4, 3 and 4 lifts 100 ms apart, each group after
		// a 1000 ms pause.
		settingsTaps(hotel, 1000, 100, 100, 100, 1000, 100, 100, 1000, 100, 100, 100);
		// getNextStartedActivity consumes the intent, so the null at the even-rhythm check
		// reflects only the key presses sent after it.
		Intent intent = shadowOf(hotel).getNextStartedActivity();
		assertEquals(HotelTabletSettingsActivity.class.getName(), intent.getComponent().getClassName());

		// The same twelve presses 100 ms apart: the count matches the pattern but the pauses do
		// not.
		menuKeys(hotel, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100);
		assertNull("an even rhythm opens nothing", shadowOf(hotel).getNextStartedActivity());
		menuKeys(hotel, 1000, 100, 100, 100, 1000, 100, 100, 1000, 100, 100, 100);
		assertEquals(HotelTabletSettingsActivity.class.getName(), shadowOf(hotel).getNextStartedActivity().getComponent().getClassName());

		// Starts the settings from the intent the gesture produced, not from a fresh one.
		activity = Robolectric.buildActivity(HotelTabletSettingsActivity.class, intent).setup().visible().get();
		Jobs.idle();
		settings = (TabletSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("TabletSettingsFragment");
		// No Clock was installed here, so the fragment's own timer is stopped to keep it from
		// closing the screen during the test.
		settings.stopTimer();
		assertTrue(view(R.id.settings_password).isShown());
		assertFalse(view(R.id.settings_name_button).isShown());
	}

	@Test
	public void aWrongPasswordKeepsTheItemsHiddenAndAfter30SecondsTheScreenCloses() {
		openSettings();
		EditText password = (EditText) view(R.id.settings_password);
		password.setText("wrong");
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A wrong password also hides the password field itself, so the loop below includes it.
		assertEquals("Access denied.", ((TextView) view(R.id.tablet_settings_text)).getText().toString());
		for (int id : new int[] {R.id.settings_name_button, R.id.settings_name_locked_button, R.id.settings_address_button,
				R.id.settings_options_button, R.id.settings_comment_button, R.id.settings_account_button, R.id.settings_password}) {
			assertFalse(activity.getResources().getResourceEntryName(id), view(id).isShown());
		}

		// The Clock only records the schedule call, so the delay can be read and the close task
		// run at once.
		assertEquals(30000, clock.delay);
		clock.task.run();
		// Lets the work the task posts on the main looper finish before checking that the activity
		// is finishing.
		Jobs.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nameAndPhoneAreWhatAHotelOrderIsSentWith() throws Exception {
		// Stores an account id first, so the assertion after saving can show that name and phone
		// leave it unchanged.
		db.open();
		db.setConfigAccountInfo(AccountInfo.accountId("5001"));
		db.close();
		openSettings();
		behindTheGate();
		click(R.id.settings_name_button);
		MissingDetailsFragment details = Jobs.fragment(activity, MissingDetailsFragment.class);
		((TextView) details.getView().findViewById(R.id.missingdetails_name)).setText("Front Desk");
		((TextView) details.getView().findViewById(R.id.missingdetails_phone)).setText("70201020");
		details.getView().findViewById(R.id.missingdetails_done_button).performClick();
		Jobs.idle();

		// startsWith, because the row text begins with "name : phone" and may carry more after it.
		assertTrue(((SettingsMenuItem) view(R.id.settings_name_button)).getText().startsWith("Front Desk : 70201020"));
		db.open();
		assertEquals(AccountInfo.accountId("5001"), db.getConfigAccountInfo());
		db.close();
		assertBroadcast("\u01fd");
		Object order = orderFromTheContactScreen();
		assertEquals("Front Desk", Jobs.field(order, "name"));
		assertEquals("70201020", Jobs.field(order, "phone"));
	}

	@Test
	public void aFixedAddressPickedFromTheGeocoderIsWhereHotelOrdersAreSentFrom() throws Exception {
		openSettings();
		behindTheGate();
		Address nyhavn = new Address(Locale.US);
		nyhavn.setThoroughfare("Nyhavn");
		nyhavn.setSubThoroughfare("17");
		nyhavn.setPostalCode("1051");
		nyhavn.setLocality("K\u00f8benhavn K");
		nyhavn.setCountryCode("DK");
		nyhavn.setLatitude(55.6798);
		nyhavn.setLongitude(12.5907);
		// The geocoder's shadow gets this one address as its lookup result, so the list below must
		// hold exactly one row.
		shadowOf(MyGeocoder.geocoder(activity)).setFromLocation(Collections.singletonList(nyhavn));

		click(R.id.settings_address_button);
		DialogFragment input = Jobs.dialog(activity, "inputdialog");
		// The input dialog's text field is found by searching its decor view, since only the
		// dialog's tag is used here.
		firstEditText(input.getDialog().getWindow().getDecorView()).setText("Nyhavn 17");
		((AlertDialog) input.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The lookup answers after the click returns, so the test waits for the list fragment to
		// appear and later to go.
		Jobs.waitFor("the list of found addresses", () -> Jobs.fragment(activity, AddressListFragment.class) != null);
		ListView list = (ListView) Jobs.fragment(activity, AddressListFragment.class).getView().findViewById(R.id.favorites_listview);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Jobs.waitFor("the pick", () -> Jobs.fragment(activity, AddressListFragment.class) == null);

		// The row shows street and number, then postal code and locality, as built from the
		// Address fields set above.
		assertEquals("Nyhavn 17, 1051 K\u00f8benhavn K", ((SettingsMenuItem) view(R.id.settings_address_button)).getText());
		assertBroadcast("\u00e5");
		// The pickup is nested, so two reflective field reads reach its text.
		String pickup = (String) Jobs.field(Jobs.field(orderFromTheContactScreen(), "pickup"), "text");
		assertTrue(pickup, pickup.startsWith("Nyhavn 17"));
	}

	@Test
	public void optionsDefaultCommentAndTabletAccountGoWithAHotelOrder() throws Exception {
		openSettings();
		behindTheGate();
		click(R.id.settings_options_button);
		OptionsFragment options = Jobs.fragment(activity, OptionsFragment.class);
		ViewGroup attributes = (ViewGroup) options.getView().findViewById(R.id.options_attribute_list);
		// The first child of the attribute list is taken as the pets option; the order's vehicle
		// attributes must then contain "pets".
		CheckedMenuItem pets = (CheckedMenuItem) attributes.getChildAt(0);
		pets.findViewById(R.id.menuitem_button).performClick();
		options.getView().findViewById(R.id.options_done_button).performClick();
		Jobs.idle();
		assertBroadcast("\u00e6");

		click(R.id.settings_comment_button);
		CommentFragment comment = Jobs.fragment(activity, CommentFragment.class);
		((TextView) comment.getView().findViewById(R.id.comment_text)).setText("Guests wait in the lobby");
		comment.getView().findViewById(R.id.comment_done_button).performClick();
		Jobs.idle();
		assertEquals("Guests wait in the lobby", ((SettingsMenuItem) view(R.id.settings_comment_button)).getText());
		assertBroadcast("\u00f8");

		click(R.id.settings_account_button);
		AccountTabletFragment account = Jobs.fragment(activity, AccountTabletFragment.class);
		((TextView) account.getView().findViewById(R.id.tablet_account_name)).setText("hotel");
		((TextView) account.getView().findViewById(R.id.tablet_account_password)).setText("lobby-2024");
		((TextView) account.getView().findViewById(R.id.tablet_account_number)).setText("7001");
		account.getView().findViewById(R.id.account_done_button).performClick();
		Jobs.idle();

		// All three saved values, plus the option, must reach one order sent from the contact
		// screen.
		Object order = orderFromTheContactScreen();
		assertEquals("Guests wait in the lobby", Jobs.field(order, "comment"));
		assertEquals("hotel", Jobs.field(order, "customer"));
		assertEquals("7001", Jobs.field(order, "account"));
		assertTrue(((List<?>) Jobs.field(Jobs.field(order, "vehicle"), "attributes")).contains("pets"));
	}

	@Test
	public void hiddenTogglesHideTheContactScreensFieldsAndAllHiddenOrdersAtOnce() {
		openSettings();
		behindTheGate();
		// Five toggles, each turned on with a single click.
		for (int id : new int[] {R.id.settings_name_locked_button, R.id.settings_phone_hidden_button,
				R.id.settings_to_building_hidden_button, R.id.settings_number_of_passengers_hidden_button,
				R.id.settings_comment_hidden_button}) {
			click(id);
			assertTrue(((CheckedMenuItem) view(id)).isChecked());
		}
		assertBroadcast("\u01fd");

		// A fresh contact screen reads the toggles when it is created.
		HotelTabletContactLayout contact = contactScreen();
		// Six views are checked, one more than the toggles: or_block goes hidden with the others.
		for (int id : new int[] {R.id.guest_name, R.id.or_block, R.id.phone_number, R.id.to_building,
				R.id.number_of_passengers, R.id.comments}) {
			assertFalse(contact.getResources().getResourceEntryName(id), contact.findViewById(id).isShown());
		}
		// The room number stays, since orderFromTheContactScreen types into it.
		assertTrue(contact.findViewById(R.id.room_number).isShown());

		click(R.id.settings_room_hidden_button);
		// Once the room field is hidden as well, the contact screen opens the order dialog
		// straight away, under the tag "alertchoicedialog".
		assertTrue(contactScreen().getSupportFragmentManager().findFragmentByTag("alertchoicedialog") instanceof HotelOrderDialogFragment);
	}

	// ---- the settings screen ----

	/** Stands in for the fragment's Timer, so the test runs its task instead of waiting 30 seconds. */
	private static class Clock extends Timer {
		TimerTask task;
		long delay;

		/**
		 * Only this two-argument overload is overridden; it stores the last task and delay and
		 * runs nothing.
		 */
		@Override
		public void schedule(TimerTask task, long delay) {
			this.task = task;
			this.delay = delay;
		}
	}

	/** Opens HotelTabletSettingsActivity, with the fragment's timer in the test's hands. */
	private void openSettings() {
		// Only create() is called at first, so the fragment exists but has not started; the timer
		// is swapped before start and resume, so any scheduling done from then on lands in the
		// Clock.
		ActivityController<HotelTabletSettingsActivity> controller = Robolectric.buildActivity(HotelTabletSettingsActivity.class).create();
		// Runs the pending fragment transaction so the fragment can be found by its tag right
		// after create.
		controller.get().getSupportFragmentManager().executePendingTransactions();
		settings = (TabletSettingsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("TabletSettingsFragment");
		try {
			Field timer = TabletSettingsFragment.class.getDeclaredField("timer");
			timer.setAccessible(true);
			((Timer) timer.get(settings)).cancel();
			clock = new Clock();
			timer.set(settings, clock);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible "timer" field fails the test instead of leaving the real
			// timer in place.
			throw new AssertionError(e);
		}
		activity = controller.start().postCreate(null).resume().visible().get();
		Jobs.idle();
	}

	/**
	 * The test's own doing, not the password's: puts the fragment where access granted puts it, by
	 * the call the gate makes on success (stopTimer) and by showing the items after the password field.
	 */
	private void behindTheGate() {
		settings.stopTimer();
		ViewGroup menu = (ViewGroup) view(R.id.settings_menu);
		View password = view(R.id.settings_password);
		boolean behind = false;
		// Only children after the password field are shown: the flag turns true after the field
		// itself is checked. For children [text, password, name, address], name and address become
		// visible and text is left as it was.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (behind) {
				menu.getChildAt(i).setVisibility(View.VISIBLE);
			}
			behind |= menu.getChildAt(i) == password;
		}
		password.setVisibility(View.GONE);
	}

	private View view(int id) {
		return settings.getView().findViewById(id);
	}

	private void click(int item) {
		// Asserts the row is shown first, with its resource name as the message, so hidden items
		// fail clearly instead of being clicked.
		assertTrue(activity.getResources().getResourceEntryName(item), view(item).isShown());
		// The click goes to the row's inner menuitem_button, which is the view that reacts.
		view(item).findViewById(R.id.menuitem_button).performClick();
		Jobs.idle();
	}

	/** Releases the menu key 12 times, the given milliseconds apart, as the hardware would. */
	private static void menuKeys(HotelTabletLayout hotel, long... gaps) {
		// Only key-ups are sent, straight to onKeyUp. Each event's time is the previous one plus
		// its gap, so the rhythm lives in the event times while the looper clock stands still.
		long time = SystemClock.uptimeMillis();
		hotel.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(time, time, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
		for (long gap : gaps) {
			time += gap;
			hotel.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(time, time, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
		}
		// Idles the main looper ten seconds afterwards so any work the activity posted or delayed
		// has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/** Lifts a finger off the start screen's settings touch area, once and then after each of the given gaps. */
	private static void settingsTaps(HotelTabletLayout hotel, long... gaps) {
		View area = hotel.findViewById(R.id.settings_button);
		long time = SystemClock.uptimeMillis();
		// Only ACTION_UP events are dispatched, at (5, 5) inside the area, each timed like the key
		// presses above.
		area.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 5, 5, 0));
		for (long gap : gaps) {
			time += gap;
			area.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/**
	 * Depth-first search in child order; returns null when no EditText is found.
	 */
	private static EditText firstEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The settings' message broadcast with the given value was sent. */
	private static void assertBroadcast(String value) {
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent.add(intent.getCharExtra("code", '\0') + intent.getStringExtra("message"));
		}
		assertTrue(sent.toString(), sent.contains("\u00bf" + value));
	}

	// ---- the hotel screens ----

	/** The contact screen as the start screen's "order now" opens it. */
	private static HotelTabletContactLayout contactScreen() {
		// A new activity on every call, so each one reads the settings as they stand at that
		// moment.
		HotelTabletContactLayout contact = Robolectric.buildActivity(HotelTabletContactLayout.class,
				new Intent(RuntimeEnvironment.getApplication(), HotelTabletContactLayout.class)).setup().visible().get();
		Jobs.idle();
		return contact;
	}

	/** Orders for room 12 from the contact screen, confirms, and returns the order the stand-in got. */
	private Object orderFromTheContactScreen() throws Exception {
		HotelTabletContactLayout contact = contactScreen();
		((TextView) contact.findViewById(R.id.room_number)).setText("12");
		contact.findViewById(R.id.order_button).performClick();
		// The confirm dialog must be present; the positive button places the order.
		DialogFragment confirm = Jobs.dialog(contact, "alertchoicedialog");
		assertNotNull(confirm);
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server's private "orders" map is read by reflection; it is filled from a separate
		// thread, so the test waits until it is not empty.
		final Map<?, ?> orders = (Map<?, ?>) Jobs.field(server, "orders");
		Jobs.waitFor("the order at the stand-in", () -> !orders.isEmpty());
		// Returns the first value in the map, which is this test's only order when one order has
		// been placed.
		return orders.values().iterator().next();
	}
}
