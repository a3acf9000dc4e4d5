package dk.pelvovia.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.status.StatusListObject;
import dk.zalbenex.taxi.status.StatusObject;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The taxi tablet's jobs, from TabletLayout on a tablet-sized screen, against the dispatch-server
 * stand-in. The tablet is set up as its (password-gated) settings leave it: a fixed pickup address,
 * a name and a phone number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletLayoutJobsTest {

	private static final GeoPoint PICKUP = new GeoPoint(55.6736, 12.5630);

	private DispatchServer server;
	private ActivityController<TabletLayout> controller;
	private TabletLayout tablet;
	private ListView statusList;
	private long startedAt;
	private long orderedAt;

	@Before
	public void setUp() throws Exception {
		// An order drives towards the pickup 6 to 12 s after it is booked.
		server = Jobs.server(3);
		Jobs.storeDetails("Tablet Reception", "12345678");
		controller = Robolectric.buildActivity(TabletLayout.class).setup().visible();
		tablet = controller.get();
		Jobs.idle();
		startedAt = System.currentTimeMillis();
		statusList = tablet.findViewById(R.id.status_listview);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void orderInTheOrderPaneShowsInTheStatusPane() throws Exception {
		order();
		StatusListObject row = (StatusListObject) statusList.getAdapter().getItem(0);
		assertEquals("Tablet Reception", row.getOrderObject().getOrderName());
		assertEquals("Vesterbrogade", row.getAddressObject().getAddress().street);
		assertTrue(statusList.isShown() && tablet.findViewById(R.id.mainmenu_order_button).isShown());
	}

	@Test
	public void commentFromTheStatusPaneHidesTheOrderPaneUntilItFinishes() throws Exception {
		order();
		resumeOnceTheStatusPaneMayAskAgain();
		shadowOf(statusList).performItemClick(0);
		Jobs.idle();
		View orderPane = tablet.findViewById(3); // the top-left frame
		button(tablet.getString(R.string.status_detailed_button_title_writeDriver)).performClick();
		Jobs.idle();
		CommentFragment comment = Jobs.fragment(tablet, CommentFragment.class);
		assertNotNull(comment);
		assertEquals(View.GONE, orderPane.getVisibility());
		((EditText) comment.getView().findViewById(R.id.comment_text)).setText("Ring at the gate");
		comment.getView().findViewById(R.id.comment_done_button).performClick();
		Jobs.idle();
		assertNull(Jobs.fragment(tablet, CommentFragment.class));
		assertEquals(View.VISIBLE, orderPane.getVisibility());
	}

	@Test
	public void mapPaneShowsThePickupAndTheTaxisAndFollowsTheOpenedOrder() throws Exception {
		assertEquals(Collections.singletonList(PICKUP), markers());
		order();
		Thread.sleep(1100); // the order button takes one press a second
		order();
		resumeOnceTheStatusPaneMayAskAgain();
		String first = bookref(0);
		String second = bookref(1);
		Jobs.waitFor("both taxis on the map", () -> markers().size() == 3);
		assertTrue(markers().contains(reportedTaxi(first)) && markers().contains(reportedTaxi(second)));

		shadowOf(statusList).performItemClick(1); // broadcasts '\u221e' with the order's bookref
		Jobs.idle();
		assertEquals(2, markers().size());
		assertTrue(markers().contains(PICKUP) && markers().contains(reportedTaxi(second)));
	}

	@Test
	public void menuKeyAndAddressButtonPatternsOpenTheLockedSettings() {
		pressPattern(() -> {
			long now = SystemClock.uptimeMillis();
			tablet.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
			tablet.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
		});
		assertSettingsOpenAndLocked();
		tablet.onBackPressed();
		Jobs.idle();
		assertNull(Jobs.fragment(tablet, TabletSettingsFragment.class));

		View addressButton = tablet.findViewById(R.id.mainmenu_address_button).findViewById(R.id.menuitem_button);
		pressPattern(addressButton::performClick);
		assertSettingsOpenAndLocked();
	}

	/** Presses the order button and confirms; the order shows in the status pane. */
	private void order() throws Exception {
		final int rows = statusList.getAdapter().getCount();
		tablet.findViewById(R.id.mainmenu_order_button).performClick();
		AlertDialog confirm = (AlertDialog) Jobs.dialog(tablet, "alertchoicedialog").getDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		orderedAt = System.currentTimeMillis();
		Jobs.waitFor("the order in the status pane", () -> statusList.getAdapter().getCount() == rows + 1);
	}

	/**
	 * The status pane asks the stand-in for the orders' states when the tablet comes to the front,
	 * at most every 10 s; this brings it back (screen off and on) once it may ask again and the
	 * last order's taxi is on its way, and waits for the answer.
	 */
	private void resumeOnceTheStatusPaneMayAskAgain() throws Exception {
		Thread.sleep(Math.max(0, Math.max(startedAt + 10500, orderedAt + 6500) - System.currentTimeMillis()));
		controller.pause().stop().restart().start().resume();
		Jobs.waitFor("the taxis driving towards the pickup", () -> {
			for (int i = 0; i < statusList.getAdapter().getCount(); i++) {
				if (reportedTaxi(bookref(i)) == null) {
					return false;
				}
			}
			return true;
		});
	}

	private String bookref(int row) {
		return ((StatusListObject) statusList.getAdapter().getItem(row)).getOrderObject().getOrderBookref();
	}

	/** Where the stand-in last reported the order's taxi, or null. */
	private GeoPoint reportedTaxi(String bookref) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		StatusObject status = db.fetchNewestStatusObject(bookref);
		db.close();
		if (status == null || !status.getStatus_type().canShowOnMap) {
			return null;
		}
		return new GeoPoint(Double.parseDouble(status.getStatus_data2()), Double.parseDouble(status.getStatus_data3()));
	}

	/** The positions of the markers on the map pane. */
	private List<GeoPoint> markers() {
		MapView map = tablet.findViewById(R.id.select_location_map);
		List<GeoPoint> points = new ArrayList<>();
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof Marker) {
				GeoPoint p = ((Marker) overlay).getPosition();
				points.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
			}
		}
		return points;
	}

	/**
	 * Presses twelve times: a lead-in press, then 4, 3 and 4 presses 300 ms apart with 600 ms
	 * pauses between the groups; then waits for the settings to open.
	 */
	private static void pressPattern(Runnable press) {
		long[] gaps = {600, 300, 300, 300, 600, 300, 300, 600, 300, 300, 300};
		press.run();
		for (long gap : gaps) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap));
			press.run();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void assertSettingsOpenAndLocked() {
		TabletSettingsFragment settings = Jobs.fragment(tablet, TabletSettingsFragment.class);
		assertNotNull(settings);
		assertNull(Jobs.fragment(tablet, SelectLocationOpenStreetFragment.class)); // the map pane gives way
		assertTrue(settings.getView().findViewById(R.id.settings_password).isShown());
		assertFalse(settings.getView().findViewById(R.id.settings_name_button).isShown());
		assertFalse(settings.getView().findViewById(R.id.settings_address_button).isShown());
	}

	private Button button(String text) {
		List<View> found = new ArrayList<>();
		find(tablet.getWindow().getDecorView(), text, found);
		assertEquals(text, 1, found.size());
		return (Button) found.get(0);
	}

	private static void find(View view, String text, List<View> found) {
		if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), text, found);
			}
		}
	}
}
