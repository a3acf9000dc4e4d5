package dk.pelvovia.view;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.mainmenu.MainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu rows as the order and settings screens inflate them from their layouts. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemViewsTest {

	private MainMenu menu;

	@Before
	public void openOrderScreen() {
		menu = Robolectric.buildActivity(MainMenu.class).setup().visible().get();
		Jobs.idle();
	}

	@Test
	public void rowsShowTheTitleTheirLayoutGives() {
		View reference = menu.findViewById(R.id.mainmenu_reference_button);
		TextView alone = reference.findViewById(R.id.menuitem_title_when_label_empty);
		assertEquals(menu.getString(R.string.layout_reference_title), alone.getText().toString());
		assertTrue(alone.isShown());
		assertEquals(View.INVISIBLE, reference.findViewById(R.id.menuitem_title).getVisibility());

		View settings = menu.getLayoutInflater().inflate(R.layout.settings, null);
		View favourites = settings.findViewById(R.id.settings_favorite_button);
		assertEquals(menu.getString(R.string.address_menu_favourites), title(favourites, R.id.menuitem_title));
		View payment = settings.findViewById(R.id.settings_payment_button);
		assertEquals(menu.getString(R.string.settings_payment_method), title(payment, R.id.menuitem_title));
		assertEquals(View.GONE, payment.findViewById(R.id.menuitem_label).getVisibility());
	}

	@Test
	public void orderRowsGetRoundedEndsOnTheFirstAndLastShownRow() {
		assertEquals(View.GONE, menu.findViewById(R.id.mainmenu_pickuptime_button).getVisibility());
		assertEquals(R.drawable.menu_top_selector, background(R.id.mainmenu_name_button));
		assertEquals(R.drawable.menu_middle_selector, background(R.id.mainmenu_address_button));
		assertEquals(R.drawable.menu_middle_selector, background(R.id.mainmenu_reference_button));
		assertEquals(R.drawable.menu_bottom_selector, background(R.id.mainmenu_comment_button));
	}

	private static String title(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int background(int rowId) {
		View button = menu.findViewById(rowId).findViewById(R.id.menuitem_button);
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}
}
