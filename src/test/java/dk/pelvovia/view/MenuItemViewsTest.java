/*
 * Robolectric tests that check how MainMenu's rows and buttons look and behave. The activity is
 * built in the before step. Some tests read the rows it inflates. Others build a CheckedMenuItem,
 * ActionButton or OrderButton by hand and add it to the content view or keep it detached. They
 * check which drawable resource a background came from, checked state in a RadioGroup, a bubble's
 * text size and padding, and the background alpha after enable changes.
 */
package dk.pelvovia.view;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Skin;
import dk.pelvovia.protocol.OrderReply.Attribute;
import dk.zalbenex.taxi.mainmenu.MainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu rows and buttons as the screens inflate or build them. */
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
		// With the pickup-time row gone, the name row takes the top selector and the comment row
		// the bottom one; the rows between use the middle one.
		assertEquals(View.GONE, menu.findViewById(R.id.mainmenu_pickuptime_button).getVisibility());
		assertEquals(R.drawable.menu_top_selector, background(R.id.mainmenu_name_button));
		assertEquals(R.drawable.menu_middle_selector, background(R.id.mainmenu_address_button));
		assertEquals(R.drawable.menu_middle_selector, background(R.id.mainmenu_reference_button));
		assertEquals(R.drawable.menu_bottom_selector, background(R.id.mainmenu_comment_button));
	}

	@Test
	public void checkedRowsInARadioGroupAreCheckedOneAtATimeAndTellTheirState() {
		// Two rows built with empty attribute sets are put in one RadioGroup and attached, so
		// clicks go through the group.
		RadioGroup group = new RadioGroup(menu);
		CheckedMenuItem first = new CheckedMenuItem(menu, Robolectric.buildAttributeSet().build());
		CheckedMenuItem second = new CheckedMenuItem(menu, Robolectric.buildAttributeSet().build());
		group.addView(first);
		group.addView(second);
		content().addView(group);
		first.findViewById(R.id.menuitem_button).performClick();
		second.findViewById(R.id.menuitem_button).performClick();
		assertFalse(first.isChecked());
		assertTrue(second.isChecked());

		AccessibilityEvent event = AccessibilityEvent.obtain();
		// The inner button reports the row's checked state in its accessibility event.
		second.findViewById(R.id.menuitem_button).onInitializeAccessibilityEvent(event);
		assertTrue(event.isChecked());
	}

	@Test
	public void optionWithoutAnIconIsShownAsAStyledBubble() {
		// The attribute is looked up by the code "VP" with a null argument and false; the bubble
		// view comes back as a TextView.
		Attribute code = SettingsPropertiesMenuItem.lookupAttribute(menu, null, "VP", false);
		TextView bubble = (TextView) SettingsPropertiesMenuItem.getIconViewForAttribute(menu, code);
		// The text size must equal 12 sp in pixels within 0.01, and the left padding 8 dp rounded
		// to whole pixels.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, menu.getResources().getDisplayMetrics()),
				bubble.getTextSize(), 0.01f);
		assertEquals(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, menu.getResources().getDisplayMetrics())),
				bubble.getPaddingLeft());
	}

	@Test
	public void defaultButtonKeepsItsAlternativeLookAfterASkinChange() {
		ActionButton button = new ActionButton(menu);
		content().addView(button);
		// The button is attached before the skin reloads, so its background is checked after the
		// reload.
		Skin.reloadSkin();
		assertEquals(R.drawable.alternative_button_selector, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void disabledButtonStaysFadedWhenItsLastDependencyIsMet() {
		TextView name = new TextView(menu), phone = new TextView(menu);
		OrderButton order = new OrderButton(menu);
		ActionButton action = new ActionButton(menu, "order");
		// Both buttons are disabled first. Each dependency is then reported unmet and then met,
		// and the background alpha must still be 70 afterwards.
		order.setEnabled(false);
		action.setEnabled(false);
		order.setEnabledBecause(name, false, false);
		action.setEnabledBecause(phone, false, false);
		order.setEnabledBecause(name, true, false);
		action.setEnabledBecause(phone, true, false);
		assertEquals(70, order.getBackground().getAlpha());
		assertEquals(70, action.getBackground().getAlpha());
	}

	private ViewGroup content() {
		return (ViewGroup) menu.findViewById(android.R.id.content);
	}

	private int background(int rowId) {
		View button = menu.findViewById(rowId).findViewById(R.id.menuitem_button);
		// Reads which drawable resource the row button's background was created from, through its
		// shadow.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}
}
