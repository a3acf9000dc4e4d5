package dk.pelvovia.view;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.mainmenu.MainMenu;

import static org.junit.Assert.assertEquals;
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
	public void orderRowsGetRoundedEndsOnTheFirstAndLastShownRow() {
		assertEquals(View.GONE, menu.findViewById(R.id.mainmenu_pickuptime_button).getVisibility());
		assertEquals(R.drawable.menu_top_selector, background(R.id.mainmenu_name_button));
		assertEquals(R.drawable.menu_middle_selector, background(R.id.mainmenu_address_button));
		assertEquals(R.drawable.menu_middle_selector, background(R.id.mainmenu_reference_button));
		assertEquals(R.drawable.menu_bottom_selector, background(R.id.mainmenu_comment_button));
	}

	private int background(int rowId) {
		View button = menu.findViewById(rowId).findViewById(R.id.menuitem_button);
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}
}
