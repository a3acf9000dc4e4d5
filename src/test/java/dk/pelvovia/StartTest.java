/*
 * Builds each entry activity fresh under Robolectric, with nothing stored beforehand, and checks
 * what its first screen shows. The tablet activities get the same landscape 1280x800 qualifiers
 * AppStart uses. Each test goes through start(), which drains the main looper so that fragments
 * added by posted transactions are in place before any view or fragment is looked up.
 */
package dk.pelvovia;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.tablet.HotelTabletLayout;
import dk.pelvovia.tablet.TabletLayout;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;
import dk.zalbenex.taxi.status.StatusFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each of the three entry points opens its first screen on a new install. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * setup() runs create, start and resume; visible() attaches the window so that isShown() can
	 * be true.
	 */
	private static <T extends FragmentActivity> T start(Class<T> entry) {
		T activity = Robolectric.buildActivity(entry).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void hotelStartScreenShowsLanguageAndOrderButtons() {
		HotelTabletLayout hotel = start(HotelTabletLayout.class);
		assertTrue(hotel.findViewById(R.id.primary_language_button).isShown());
		assertTrue(hotel.findViewById(R.id.secondary_language_button).isShown());
		// texts joins the labels of shown buttons with '|', so both order labels must be on screen
		// as buttons inside wrapper_layout.
		String texts = texts(hotel.findViewById(R.id.wrapper_layout));
		assertTrue(texts, texts.contains(hotel.getString(R.string.layout_hotel_order_now))
				&& texts.contains(hotel.getString(R.string.layout_hotel_pre_order)));
	}

	@Test
	public void phoneAppOpensFourTabsOnTheOrderScreen() {
		MainMenu menu = start(MainMenu.class);
		ViewGroup tabbar = menu.findViewById(R.id.activity_mainmenu_tabbar);
		assertEquals(4, tabbar.getChildCount());
		// Takes the first fragment the manager lists as the order screen; a different first
		// fragment would fail the cast.
		MainMenuFragment order = (MainMenuFragment) menu.getSupportFragmentManager().getFragments().get(0);
		assertTrue(order.isVisible());
		assertTrue(menu.findViewById(R.id.mainmenu_order_button).isShown());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void taxiTabletOpensItsThreePanes() {
		TabletLayout tablet = start(TabletLayout.class);
		int panes = 0;
		// Counts visible fragments that are any of the three pane types; the window is expected to
		// hold exactly three.
		for (android.support.v4.app.Fragment f : tablet.getSupportFragmentManager().getFragments()) {
			if (f.isVisible() && (f instanceof MainMenuFragment || f instanceof StatusFragment
					|| f instanceof SelectLocationOpenStreetFragment)) {
				panes++;
			}
		}
		assertEquals(3, panes);
		assertTrue(tablet.findViewById(R.id.mainmenu_order_button).isShown());
		// getVisibility checks only the list's own flag, unlike isShown above, which also needs
		// every ancestor visible and the window attached.
		assertTrue(tablet.findViewById(R.id.status_listview).getVisibility() == View.VISIBLE);
	}

	/**
	 * Collects only the labels of shown Buttons, each followed by '|', such as "Order
	 * now|Pre-order|"; children are searched even under hidden groups, but isShown then rejects
	 * them.
	 */
	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view instanceof Button && view.isShown()) {
			texts.append(((Button) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
