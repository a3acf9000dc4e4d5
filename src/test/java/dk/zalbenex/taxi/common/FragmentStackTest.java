/*
 * Drives MainMenu's order screen under Robolectric to check how pushed screens stack over their
 * caller. Pushing hides the caller, back pops the top screen and writes its typed value into the
 * caller's row, a refused finish keeps the screen on top, and both screens come back after
 * recreation. Each test starts from a fresh activity built in openOrderScreen, and the helpers
 * find screens and rows through the activity's views and fragment manager. The dialog tests check
 * that an auto-closing alert is gone after a stop and a long idle, and that a choice dialog is not
 * restored on recreation.
 */
package dk.zalbenex.taxi.common;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;
import dk.zalbenex.taxi.mainmenu.ReferenceFragment;
import dk.zalbenex.taxi.preference.MissingDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The screens' stack (CommonActivity, CommonFragment) as the phone app's order screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class FragmentStackTest {

	/**
	 * Kept so tests can recreate, pause and stop the activity; recreation builds a new activity
	 * instance, so menu must be read again from controller.get() afterwards.
	 */
	private ActivityController<MainMenu> controller;
	private MainMenu menu;

	@Before
	public void openOrderScreen() {
		// setup() runs create, start, postCreate and resume, and visible() attaches the window so
		// views can be found and clicked.
		controller = Robolectric.buildActivity(MainMenu.class).setup().visible();
		menu = controller.get();
		Jobs.idle();
	}

	@Test
	public void pushedScreenHidesItsCallerAndBackHandsItsResultBack() {
		ReferenceFragment reference = push(R.id.mainmenu_reference_button, ReferenceFragment.class);
		// The caller is hidden, not removed: it stays in the fragment manager so it can take the
		// result later.
		assertTrue(order().isHidden());
		type(reference, R.id.reference_reference_edittext, "PO-17");

		menu.onBackPressed();
		// The row already holds the typed value before any idling, so the result reaches the
		// caller within onBackPressed itself.
		assertEquals("PO-17", referenceRow());
		// Only after idling has the pop completed: the caller is shown again and the pushed screen
		// is no longer added.
		Jobs.idle();
		assertTrue(order().isVisible());
		assertFalse(reference.isAdded());
	}

	@Test
	public void refusedFinishLeavesTheScreenOnTopOfItsHiddenCaller() {
		// The order screen hands on the stored phone, which is "" when unset; only a null phone with
		// a typed entry that is not a number makes the details screen refuse to close.
		MissingDetailsFragment details = MissingDetailsFragment.newInstance(null, "", "", new AccountInfo("{}"),
				0L, null, null, false, false, true);
		order().startFragmentForResult(details, 5);
		// With this entry the first back must be refused.
		type(details, R.id.missingdetails_phone, "12-34-56");

		menu.onBackPressed();
		Jobs.idle();
		// The refused back leaves the details screen visible and its caller still hidden.
		assertTrue(details.isVisible());
		assertTrue(order().isHidden());

		// A digits-only phone lets the same back close the screen and reveal the caller.
		type(details, R.id.missingdetails_phone, "12345678");
		menu.onBackPressed();
		Jobs.idle();
		assertTrue(order().isVisible());
		assertFalse(details.isAdded());
	}

	@Test
	public void pushedScreenAndItsCallerSurviveRecreation() {
		push(R.id.mainmenu_reference_button, ReferenceFragment.class);
		controller.recreate();
		Jobs.idle();
		// The old activity is gone, so every later lookup must go through the new instance.
		menu = controller.get();

		// The restored screen is a new object found by its class, not the one pushed before
		// recreation.
		ReferenceFragment restored = Jobs.fragment(menu, ReferenceFragment.class);
		assertNotNull(restored);
		assertTrue(order().isHidden());
		type(restored, R.id.reference_reference_edittext, "PO-18");
		menu.onBackPressed();
		// The result reaches the restored order screen's row, so the result path survives
		// recreation.
		assertEquals("PO-18", referenceRow());
	}

	@Test
	public void autoClosingAlertClosesItselfInTheBackground() {
		order().startDialogFragment(AlertDialogFragment.newInstance("Taxi booked", "Taxi 1011 is on its way", true), "alertdialog");
		// Stopping first checks that the close happens while the activity is in the background.
		controller.pause().stop();
		// Advances the main looper by 7.5 s so any close posted for later has run before the
		// activity returns.
		ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
		controller.start().resume();
		assertNull(Jobs.dialog(menu, "alertdialog"));
	}

	@Test
	public void choiceDialogWhoseAnswerWouldBeLostIsClosedOnRecreation() {
		// Both listener methods do nothing; the listener is an in-memory object a recreated dialog
		// could not get back, which is why recreation is expected to drop the dialog.
		order().startDialogFragment(AlertChoiceDialogFragment.newInstance(R.string.order_gps_title, R.string.order_gps_text,
				R.string.order_gps_yes, R.string.order_gps_no, new AlertChoiceDialogFragment.OnChoiceSelectedListener() {
					@Override
					public void onPositiveButton() {
					}

					@Override
					public void onNegativeButton() {
					}
				}), "alertchoicedialog");
		assertNotNull(Jobs.dialog(menu, "alertchoicedialog"));
		controller.recreate();
		menu = controller.get();
		assertNull(Jobs.dialog(menu, "alertchoicedialog"));
	}

	private <T extends CommonFragment> T push(int rowId, Class<T> type) {
		// The row is a container; the tap goes to the button inside it.
		menu.findViewById(rowId).findViewById(R.id.menuitem_button).performClick();
		T pushed = Jobs.fragment(menu, type);
		assertNotNull(pushed);
		return pushed;
	}

	/** The order screen; there is one, also after recreation. */
	private MainMenuFragment order() {
		// Fails if more than one order screen exists, so a duplicate left by recreation is caught;
		// returns null if there is none.
		MainMenuFragment order = null;
		for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainMenuFragment) {
				assertNull(order);
				order = (MainMenuFragment) f;
			}
		}
		return order;
	}

	/**
	 * The screen's view must already be created, since the field is looked up in it.
	 */
	private static void type(CommonFragment screen, int fieldId, String text) {
		((EditText) screen.getView().findViewById(fieldId)).setText(text);
	}

	private String referenceRow() {
		return ((TextView) menu.findViewById(R.id.mainmenu_reference_button).findViewById(R.id.menuitem_label))
				.getText().toString();
	}
}
