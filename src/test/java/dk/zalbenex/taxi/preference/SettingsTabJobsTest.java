/*
 * Drives MainMenu's settings tab in Robolectric against a DispatchServer and checks each result
 * twice: in the DbAdapter tables or preference singletons, and in the row texts of the settings
 * and order screens. openSettingsTab sets up every test the same way. It resets the preference
 * singletons, grants location permission, builds and shows the activity, and selects the settings
 * tab. stopServer ends the server afterwards. Tests act only through views and dialogs, using the
 * helpers open, click, type, row and list. After each action they call Jobs.idle, so the screen's
 * reaction has run before anything is asserted.
 */
package dk.zalbenex.taxi.preference;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.NumberMenuItem;
import dk.pelvovia.view.SettingsMenuItem;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.location.FavoriteFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import dk.zalbenex.taxi.mainmenu.OptionsFragment;
import dk.zalbenex.taxi.mainmenu.RecentFragment;
import dk.zalbenex.taxi.mainmenu.ReferenceFragment;
import dk.zalbenex.taxi.status.FavoritObject;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone app's settings tab on a new install, against the dispatch-server stand-in: each job
 * through its own screens, stored, and where the order screen shows it, reaching it through the
 * settings broadcast; then the rules those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabJobsTest {

	/**
	 * One server per test, created in openSettingsTab and stopped in stopServer.
	 */
	private DispatchServer server;
	private ActivityController<MainMenu> controller;
	/**
	 * Every helper looks up views through this field, so it is reassigned after
	 * controller.recreate() to point at the new activity.
	 */
	private MainMenu menu;

	@Before
	public void openSettingsTab() throws Exception {
		// The argument is the seconds each server state lasts (placeOrder in StatusTabJobsTest
		// passes the same value), so orders placed here stay in their early states.
		server = Jobs.server(20);
		Application app = RuntimeEnvironment.getApplication();
		// Must run before the activity is built, so that the activity reads the preferences of
		// this test's application and not those left behind by an earlier test.
		newInstall(app);
		// Granted before setup so the order screen can use the simulated GPS fixes in placeOrderAt
		// without a permission prompt.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// setup() takes the activity through create, start and resume; visible() attaches its
		// window so clicks and isShown behave as on a device.
		controller = Robolectric.buildActivity(MainMenu.class).setup().visible();
		menu = controller.get();
		// Startup work is run before switching tabs, so the settings tab is built on a finished
		// main screen.
		Jobs.idle();
		tab(R.id.menu_settings);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void detailsWithConsentAreStoredAndShownInTheSettings() {
		// enterDetails accepts the consent dialog for both fields; without consent nothing is
		// stored (see refusedConsentKeepsNameAndPhoneUnsaved).
		enterDetails("Anna Jensen", "12345678");

		DbAdapter db = db();
		assertEquals("Anna Jensen", db.getConfigName());
		assertEquals("12345678", db.getConfigPhone());
		// Each db() result is closed here because db() opens a new adapter on every call.
		db.close();
		// The row joins name, phone and payment method with " : ", and Cash is the method a new
		// install starts with.
		assertEquals("Anna Jensen : 12345678 : Cash", row(R.id.settings_name_button));
	}

	@Test
	public void loginStoresTheCustomerAndLogoutClearsIt() throws Exception {
		// The server accepts demo/demo1234; every customer value asserted below comes from its
		// reply.
		AccountFragment account = logIn("demo", "demo1234");
		assertEquals("Anna Jensen", text(account, R.id.account_name));
		assertEquals("anna.jensen@example.com", text(account, R.id.account_email));
		DbAdapter db = db();
		assertEquals(true, db.getConfigIsLoggedIn());
		assertEquals("Anna Jensen", db.getConfigName());
		// The server's reply gives 14 days, two accounts and three car properties, and its first
		// account (5001, "Reception") becomes the stored one.
		assertEquals(14, db.getConfigAccountMaxDays());
		assertEquals(2, db.getAccountList().size());
		assertEquals(3, db.getCarpropertyList().size());
		assertEquals("5001", db.getConfigAccountInfo().accountId);
		assertEquals("Reception", db.getConfigAccountName());
		db.close();

		// Logout is clicked on the same AccountFragment, whose view stays attached, so its
		// visibility can be checked afterwards.
		account.getView().findViewById(R.id.account_logout).performClick();
		Jobs.idle();
		db = db();
		assertEquals(false, db.getConfigIsLoggedIn());
		assertEquals(0, db.getAccountList().size());
		assertEquals(0, db.getCarpropertyList().size());
		// Logout resets the user name to an empty string but the account id to null.
		assertEquals("", db.getConfigUsername());
		assertEquals(null, db.getConfigAccountInfo().accountId);
		db.close();
		// After logout the account box is hidden again and the login button is shown.
		assertEquals(View.GONE, account.getView().findViewById(R.id.account_box).getVisibility());
		assertEquals(View.VISIBLE, account.getView().findViewById(R.id.account_login).getVisibility());
	}

	@Test
	public void paymentListsAccountWhenLoggedInAndStoresTheChosenAccount() throws Exception {
		PaymentSettingsFragment payment = open(R.id.settings_payment_button, PaymentSettingsFragment.class);
		// Without a login only one payment method row is listed.
		assertEquals(1, list(payment, R.id.payment_methods_list).getAdapter().getCount());
		// Closes the payment screen so the next open starts from the settings tab.
		menu.onBackPressed();
		Jobs.idle();

		logIn("demo", "demo1234");
		// Two back presses: one closes AccountFragment, the other the MissingDetailsFragment that
		// logIn opened it from.
		menu.onBackPressed();
		menu.onBackPressed();
		Jobs.idle();
		payment = open(R.id.settings_payment_button, PaymentSettingsFragment.class);
		ListView methods = list(payment, R.id.payment_methods_list);
		// After login the adapter holds two rows, and row 1 is the account method.
		assertEquals(2, methods.getAdapter().getCount());
		// Position 1 and id 1 choose the account row; no row view is needed because only the
		// list's item listener is used.
		methods.performItemClick(null, 1, 1);
		Jobs.idle();
		// The preference holds the enum's integer value, so the comparison goes through
		// getValue().intValue().
		assertEquals(PaymentSettingsFragment.PaymentMethodCellType.Account.getValue().intValue(),
				MyPreferences.INSTANCE.getSelectedPaymentMethod());
		assertEquals(menu.getString(R.string.settings_payment_method_account), row(R.id.settings_payment_button));

		// getView builds a fresh view for row 1, and its manage button carries a working click
		// listener, which opens AccountListFragment.
		methods.getAdapter().getView(1, null, methods).findViewById(R.id.payment_method_manage_button).performClick();
		Jobs.idle();
		AccountListFragment accounts = Jobs.fragment(menu, AccountListFragment.class);
		ListView accountRows = list(accounts, R.id.account_list);
		// Row 0 is account 5001; choosing it from the settings tab writes it to the stored config.
		click(accountRows.getAdapter().getView(0, null, accountRows));
		DbAdapter db = db();
		assertEquals("5001", db.getConfigAccountInfo().accountId);
		assertEquals("Reception", db.getConfigAccountName());
		db.close();
		// Row 1 is built again after the choice, so its subtitle shows the account name current at
		// that moment.
		View accountRow = methods.getAdapter().getView(1, null, methods);
		assertEquals("Reception", ((TextView) accountRow.findViewById(R.id.payment_method_subtitle)).getText().toString());
	}

	@Test
	public void accountChosenForTheSessionOnlyLeavesTheStoredAccountAlsoAfterRecreation() throws Exception {
		logIn("demo", "demo1234");
		menu.onBackPressed();
		menu.onBackPressed();
		// The order tab is reached through the tab button, not with back presses.
		tab(R.id.menu_order);
		// The name row on the order screen opens MissingDetailsFragment, and its payment button
		// opens PaymentSettingsFragment.
		click(menu.findViewById(R.id.mainmenu_name_button));
		click(Jobs.fragment(menu, MissingDetailsFragment.class).getView().findViewById(R.id.missingdetails_payment_button));
		ListView methods = list(Jobs.fragment(menu, PaymentSettingsFragment.class), R.id.payment_methods_list);
		methods.getAdapter().getView(1, null, methods).findViewById(R.id.payment_method_manage_button).performClick();
		Jobs.idle();
		// The activity is recreated while AccountListFragment is open, so the choice is made on a
		// restored fragment.
		controller.recreate();
		Jobs.idle();
		menu = controller.get();

		DbAdapter db = db();
		// The stored account id is read before the choice so it can be compared afterwards.
		String stored = db.getConfigAccountInfo().accountId;
		db.close();
		ListView accountRows = list(Jobs.fragment(menu, AccountListFragment.class), R.id.account_list);
		// Row 1 is account 5002, chosen on the path that started from the order screen.
		click(accountRows.getAdapter().getView(1, null, accountRows));
		// The session holds 5002 while the stored account stays as it was, so the choice made from
		// the order screen applies only to this session.
		assertEquals("5002", MySessionPreferences.INSTANCE.getSelectedAccount().accountId);
		db = db();
		assertEquals(stored, db.getConfigAccountInfo().accountId);
		db.close();
	}

	@Test
	public void defaultOptionsCommentAndReferenceAreStoredAndReachTheOrderScreen() {
		OptionsFragment options = open(R.id.settings_options_button, OptionsFragment.class);
		// Each attribute row carries its code as a view tag, which is how the big-car row is told
		// apart from the others.
		ViewGroup attributes = options.getView().findViewById(R.id.options_attribute_list);
		NumberMenuItem people = null;
		for (int i = 0; i < attributes.getChildCount(); i++) {
			View item = attributes.getChildAt(i);
			if (OptionsFragment.BigCarAttributeCode.equals(item.getTag(R.id.tag_activity_Options_attribute))) {
				// The big-car attribute is picked by clicking its row.
				click(item);
			} else if (item instanceof NumberMenuItem) {
				// The last NumberMenuItem among the rows is kept as the people counter.
				people = (NumberMenuItem) item;
			}
		}
		// The people counter is checked only after the loop, once the big-car attribute has been
		// picked.
		assertEquals(View.VISIBLE, people.getVisibility());
		// Two increments give 6 (see the stored value below), so the counter starts at 4: 4 + 1 +
		// 1 = 6.
		people.findViewById(R.id.menuitem_number_inc).performClick();
		people.findViewById(R.id.menuitem_number_inc).performClick();
		options.getView().findViewById(R.id.options_done_button).performClick();
		Jobs.idle();

		CommentFragment comment = open(R.id.settings_comment_button, CommentFragment.class);
		type(comment, R.id.comment_text, "Ring on arrival");
		comment.getView().findViewById(R.id.comment_done_button).performClick();
		Jobs.idle();
		ReferenceFragment reference = open(R.id.settings_reference_button, ReferenceFragment.class);
		type(reference, R.id.reference_reference_edittext, "Project 42");
		reference.getView().findViewById(R.id.reference_done_button).performClick();
		Jobs.idle();

		DbAdapter db = db();
		// Only the big-car code is stored as the default car property.
		assertEquals(Collections.singletonList(OptionsFragment.BigCarAttributeCode), db.fetchConfigCarproperty());
		assertEquals(6, db.getConfigNumPeople());
		assertEquals("Ring on arrival", db.getConfigComments());
		assertEquals("Project 42", db.getConfigReference());
		db.close();
		assertEquals("Ring on arrival", row(R.id.settings_comment_button));
		assertEquals("Project 42", row(R.id.settings_reference_button));
		// The order screen's options tooltip ends with the people count in parentheses.
		assertTrue(String.valueOf(((BaseMenuItem) menu.findViewById(R.id.mainmenu_options_button)).getTooltip()).endsWith(" (6)"));
		assertEquals("Ring on arrival", row(R.id.mainmenu_comment_button));
		assertEquals("Project 42", row(R.id.mainmenu_reference_button));
	}

	@Test
	public void homeAndPreferredCompaniesAreChosenFromTheServersCompanies() throws Exception {
		// The home company row is visible on a new install.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.settings_home_company_button).getVisibility());
		PreferredCompanyFragment home = open(R.id.settings_home_company_button, PreferredCompanyFragment.class);
		final ListView companies = list(home, R.id.company_list);
		// The company list fills only when the server's answer arrives, so the test waits until
		// the adapter holds the server's 3 companies.
		Jobs.waitFor("the server's companies", () -> companies.getAdapter().getCount() == 3);
		clickCompany(companies, "Sample Cabs");
		home.getView().findViewById(R.id.preferredcompany_done_button).performClick();
		Jobs.idle();
		// The server's ids: 102 is Sample Cabs, 101 Example Taxi and 103 Demo Vogne.
		assertEquals("102", MyPreferences.INSTANCE.getHomeCompany());
		assertEquals("Sample Cabs", MyPreferences.INSTANCE.getHomeCompanyName());
		assertEquals("Sample Cabs", row(R.id.settings_home_company_button));

		PreferredCompanyFragment preferred = open(R.id.settings_preferred_companies_button, PreferredCompanyFragment.class);
		ListView choices = list(preferred, R.id.company_list);
		clickCompany(choices, "Example Taxi");
		// Picking two companies in one visit selects both, so the preferred list is a multiple
		// choice.
		clickCompany(choices, "Demo Vogne");
		preferred.getView().findViewById(R.id.preferredcompany_done_button).performClick();
		Jobs.idle();
		assertEquals(new HashSet<>(Arrays.asList("101", "103")), MyPreferences.INSTANCE.getPreferredCompanies());
		// The preferred row shows how many companies are chosen, not their names.
		assertEquals("2", row(R.id.settings_preferred_companies_button));
	}

	@Test
	public void recentListShowsTheOrderedAddressAddsItToTheFavouritesAndClears() throws Exception {
		// Places a real order so that an entry appears in the recent list; placeOrderAt returns to
		// the settings tab.
		placeOrderAt("Vesterbrogade", "12", "1620", 55.6731, 12.5620);
		RecentListFragment recent = open(R.id.settings_recent_button, RecentListFragment.class);
		ListView rows = list(recent, R.id.recent_listview);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Vesterbrogade 12", text(row, R.id.address_name));
		DbAdapter db = db();
		// The order date is stored in seconds, so it is multiplied by 1000 to get milliseconds for
		// Date.
		long ordered = db.fetchLastOrderedObjectList().get(0).getDate() * 1000L;
		db.close();
		// The time column uses HH:mm in the default time zone; for example, a date of 1700000000 s
		// shows 22:13 in UTC.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(ordered)), text(row, R.id.time));

		// Tapping the row opens RecentFragment with that address.
		rows.performItemClick(row, 0, 0);
		Jobs.idle();
		RecentFragment details = Jobs.fragment(menu, RecentFragment.class);
		details.getView().findViewById(R.id.recent_favorite_button).performClick();
		Jobs.idle();
		FavoriteFragment favourite = Jobs.fragment(menu, FavoriteFragment.class);
		favourite.getView().findViewById(R.id.favorite_done_button).performClick();
		Jobs.idle();
		db = db();
		assertEquals(1, db.fetchFavoritObjectList().size());
		// The favourite keeps the ordered house number "12".
		assertEquals("12", db.fetchFavoritObjectList().get(0).getStreetnumber());
		db.close();

		// Closes the details and returns to the recent list, whose clear button is used next.
		details.getView().findViewById(R.id.recent_done_button).performClick();
		Jobs.idle();
		recent.getView().findViewById(R.id.recent_clear_button).performClick();
		Jobs.idle();
		// The same ListView instance shows the empty adapter after clearing, and the empty text
		// replaces it.
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(View.VISIBLE, recent.getView().findViewById(R.id.recent_empty).getVisibility());
	}

	@Test
	public void favouriteOfAnOrderedAddressIsEditedSavedAndDeleted() throws Exception {
		placeOrderAt("Vesterbrogade", "12", "1620", 55.6731, 12.5620);
		addRecentToFavourites();
		FavoriteListFragment favourites = open(R.id.settings_favorite_button, FavoriteListFragment.class);
		ListView rows = list(favourites, R.id.favorites_listview);
		assertEquals("Vesterbrogade", text(rows.getAdapter().getView(0, null, rows), R.id.title));

		rows.performItemClick(null, 0, 0);
		Jobs.idle();
		FavoriteFragment favourite = Jobs.fragment(menu, FavoriteFragment.class);
		// Tapping the name field opens an input dialog tagged "inputdialog", not an in-place edit.
		click(favourite.getView().findViewById(R.id.favorite_name));
		EditText input = input();
		input.setText("Home");
		ok("inputdialog");
		click(favourite.getView().findViewById(R.id.favorite_number));
		input = input();
		input.setText("14");
		// Appending "-" and "b" yields "14b", so the house number field drops the dash but keeps
		// the letter.
		input.append("-");
		input.append("b");
		assertEquals("14b", input.getText().toString());
		ok("inputdialog");
		click(favourite.getView().findViewById(R.id.favorite_comment));
		CommentFragment comment = Jobs.fragment(menu, CommentFragment.class);
		type(comment, R.id.comment_text, "Back door");
		comment.getView().findViewById(R.id.comment_done_button).performClick();
		Jobs.idle();
		favourite.getView().findViewById(R.id.favorite_done_button).performClick();
		Jobs.idle();

		DbAdapter db = db();
		FavoritObject stored = db.fetchFavoritObjectList().get(0);
		db.close();
		assertEquals("Home", stored.getName());
		// The stored house number is upper-cased: "14b" becomes "14B".
		assertEquals("14B", stored.getStreetnumber());
		assertEquals("Back door", stored.getComment());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Home", text(row, R.id.title));
		// A row view built after saving shows the new name and house number.
		assertTrue(text(row, R.id.address).startsWith("Vesterbrogade 14B"));

		rows.performItemClick(null, 0, 0);
		Jobs.idle();
		// Deleting from the details empties the list shown behind them.
		Jobs.fragment(menu, FavoriteFragment.class).getView().findViewById(R.id.favorite_delete_favorite_button).performClick();
		Jobs.idle();
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void longPressDeletesAFavourite() throws Exception {
		placeOrderAt("Istedgade", "3", "1650", 55.6717, 12.5590);
		addRecentToFavourites();
		FavoriteListFragment favourites = open(R.id.settings_favorite_button, FavoriteListFragment.class);
		ListView rows = list(favourites, R.id.favorites_listview);
		assertEquals(1, rows.getAdapter().getCount());
		// The long-click listener is called directly with a null view, because the adapter's row
		// views are not laid out as children here.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		DialogFragment menuDialog = Jobs.dialog(menu, "choicedialog");
		// Item 0 of the choice dialog deletes the favourite.
		shadowOf((AlertDialog) menuDialog.getDialog()).clickOnItem(0);
		Jobs.idle();
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.favorites_empty).getVisibility());
	}

	@Test
	public void addressListWithoutAListShowsTheEmptyText() {
		// Built with the no-argument constructor, the fragment has no address list, so it shows
		// the empty text.
		Jobs.fragment(menu, SettingsFragment.class).startFragment(new AddressListFragment());
		Jobs.idle();
		AddressListFragment addresses = Jobs.fragment(menu, AddressListFragment.class);
		assertEquals(0, list(addresses, R.id.favorites_listview).getAdapter().getCount());
		assertEquals(View.VISIBLE, addresses.getView().findViewById(R.id.favorites_empty).getVisibility());
	}

	@Test
	public void addressListThatDoesNotReturnOpensTheTappedAddressInTheDetails() {
		Address nyhavn = new Address(Locale.US);
		nyhavn.setThoroughfare("Nyhavn");
		nyhavn.setSubThoroughfare("17");
		nyhavn.setPostalCode("1051");
		// The third argument is the address list shown. The second argument is false, which by the
		// test's name makes the list open a tapped address in FavoriteFragment instead of
		// returning it.
		nyhavn.setCountryCode("DK");
		Jobs.fragment(menu, SettingsFragment.class).startFragment(
				AddressListFragment.newInstance("Addresses", false, Collections.singletonList(nyhavn), null));
		Jobs.idle();
		// The first row is tapped with a null view; the list's item listener alone opens the
		// details.
		list(Jobs.fragment(menu, AddressListFragment.class), R.id.favorites_listview).performItemClick(null, 0, 0);
		Jobs.idle();
		FavoriteFragment details = Jobs.fragment(menu, FavoriteFragment.class);
		// The details show street and house number first, as "Nyhavn 17".
		assertTrue(text(details, R.id.favorite_address).startsWith("Nyhavn 17"));
	}

	// -- rules

	@Test
	public void phoneThatIsNotDigitsIsRefusedAndTheStoredNumberKept() {
		enterDetails("Anna Jensen", "12345678");
		MissingDetailsFragment details = open(R.id.settings_name_button, MissingDetailsFragment.class);
		// The dash makes the phone number not all digits, so the screen refuses it.
		type(details, R.id.missingdetails_phone, "1234-567");
		details.getView().findViewById(R.id.missingdetails_done_button).performClick();
		Jobs.idle();
		DbAdapter db = db();
		assertEquals("12345678", db.getConfigPhone());
		db.close();
		// The order screen's row still shows the number stored before.
		assertEquals("Anna Jensen : 12345678 : Cash", row(R.id.mainmenu_name_button));
	}

	@Test
	public void refusedConsentKeepsNameAndPhoneUnsaved() {
		MissingDetailsFragment details = open(R.id.settings_name_button, MissingDetailsFragment.class);
		// Refusing consent still lets the text be typed into the field, but nothing is stored on
		// done.
		refuseAndType(details, R.id.missingdetails_name, "Anna Jensen");
		refuseAndType(details, R.id.missingdetails_phone, "12345678");
		details.getView().findViewById(R.id.missingdetails_done_button).performClick();
		Jobs.idle();
		DbAdapter db = db();
		// The config getters return empty strings on a new install, not null.
		assertEquals("", db.getConfigName());
		assertEquals("", db.getConfigPhone());
		db.close();
		// Missing name and phone each show as "?" in the order screen's row.
		assertEquals("? : ? : Cash", row(R.id.mainmenu_name_button));
	}

	@Test
	public void aFavouriteWhoseRowsAreMissingClosesAgain() {
		SettingsFragment settings = Jobs.fragment(menu, SettingsFragment.class);
		// Id "999" has no stored rows, so the fragment closes itself right after it starts.
		settings.startFragment(FavoriteFragment.newInstance("999", 0));
		Jobs.idle();
		assertNull(Jobs.fragment(menu, FavoriteFragment.class));
		// After the favourite closes itself, the settings fragment is shown again.
		assertTrue(settings.isVisible());
	}

	@Test
	public void refusedLoginShowsTheAnswerAndClearsTheAccountData() throws Exception {
		AccountFragment account = logIn("demo", "wrong");
		// The refusal arrives as a dialog tagged "alertdialog", whose message is the text for a
		// wrong password.
		AlertDialog refusal = (AlertDialog) Jobs.dialog(menu, "alertdialog").getDialog();
		assertEquals(menu.getString(R.string.answercode_error_wrong_password), shadowOf(refusal).getMessage().toString());
		DbAdapter db = db();
		assertEquals(false, db.getConfigIsLoggedIn());
		// A refused login clears both user name and password, leaving no half-stored credentials.
		assertEquals("", db.getConfigUsername());
		assertEquals("", db.getConfigPassword());
		assertEquals(0, db.getAccountList().size());
		db.close();
		assertEquals(View.GONE, account.getView().findViewById(R.id.account_box).getVisibility());
		assertEquals(View.VISIBLE, account.getView().findViewById(R.id.account_login).getVisibility());
	}

	// -- helpers

	/**
	 * The preference singletons outlive a test in Robolectric's shared class loader; pointing them
	 * at this test's application gives each test the preferences of a new install.
	 */
	private static void newInstall(Application app) {
		// The field names must match MyPreferences' private fields exactly; a rename there breaks
		// this silently at run time.
		ReflectionHelpers.setField(MyPreferences.INSTANCE, "_context", app);
		ReflectionHelpers.setField(MyPreferences.INSTANCE, "_preferences",
				app.getSharedPreferences(MyPreferences.PELVOVIA_PREFERENCES, Context.MODE_PRIVATE));
		ReflectionHelpers.setField(MySessionPreferences.INSTANCE, "mContext", app);
		// The session preferences get a new DbAdapter bound to this application, in place of one
		// left from an earlier test.
		ReflectionHelpers.setField(MySessionPreferences.INSTANCE, "mDbHelper", new DbAdapter(app));
		// reset() runs only after context and adapter point at this application, so it clears this
		// test's session state, such as a selected account.
		MySessionPreferences.INSTANCE.reset();
	}

	/** Settings, recent: adds the first address to the favourites and returns to the settings. */
	private void addRecentToFavourites() {
		RecentListFragment recent = open(R.id.settings_recent_button, RecentListFragment.class);
		// Opens the first recent address; callers place exactly one order first.
		list(recent, R.id.recent_listview).performItemClick(null, 0, 0);
		Jobs.idle();
		RecentFragment details = Jobs.fragment(menu, RecentFragment.class);
		details.getView().findViewById(R.id.recent_favorite_button).performClick();
		Jobs.idle();
		Jobs.fragment(menu, FavoriteFragment.class).getView().findViewById(R.id.favorite_done_button).performClick();
		Jobs.idle();
		// Closing the details returns to the recent list, and the back press that follows returns
		// to the settings tab.
		details.getView().findViewById(R.id.recent_done_button).performClick();
		menu.onBackPressed();
		Jobs.idle();
	}

	/** The text field of the shown input dialog. */
	private EditText input() {
		// The dialog's own layout is searched for its first EditText, so the test does not depend
		// on the field's id.
		return find(Jobs.dialog(menu, "inputdialog").getDialog().getWindow().getDecorView(), EditText.class);
	}

	private void ok(String tag) {
		((AlertDialog) Jobs.dialog(menu, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
	}

	/**
	 * Depth-first search that checks the view itself before its children and returns the first
	 * match in child order, or null if no view matches.
	 */
	private static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Settings, details: consents to storing name and phone, types them and closes. */
	private void enterDetails(String name, String phone) {
		MissingDetailsFragment details = open(R.id.settings_name_button, MissingDetailsFragment.class);
		// Consent is given per field, and the dialog appears for the name field and again for the
		// phone field.
		consentAndType(details, R.id.missingdetails_name, name);
		consentAndType(details, R.id.missingdetails_phone, phone);
		details.getView().findViewById(R.id.missingdetails_done_button).performClick();
		Jobs.idle();
	}

	/**
	 * Orders a taxi on the order tab from the address that the GPS position gives (the geocoder
	 * answers with the given address), after entering the customer's details in the settings tab;
	 * ends back on the settings tab.
	 */
	private void placeOrderAt(String street, String number, String zip, double latitude, double longitude)
			throws Exception {
		// An order needs name and phone, so they are entered first.
		enterDetails("Anna Jensen", "12345678");
		Application app = RuntimeEnvironment.getApplication();
		Address address = new Address(Locale.US);
		address.setThoroughfare(street);
		address.setSubThoroughfare(number);
		address.setPostalCode(zip);
		address.setLocality("Copenhagen");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		// The shadow geocoder answers every reverse lookup with this one address, so the GPS fix
		// below resolves to the given street.
		shadowOf(MyGeocoder.geocoder(app)).setFromLocation(Collections.singletonList(address));
		tab(R.id.menu_order);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// An accuracy of 10 m and the current time make the fix look precise and fresh.
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		Jobs.idle();
		// A copy of the same fix is sent once more after the first one has been handled.
		shadowOf(locations).simulateLocation(new Location(fix));
		// Lookup of the pickup address finishes asynchronously, so the test waits until the order
		// screen's address row names the street.
		Jobs.waitFor("the pickup address", () -> row(R.id.mainmenu_address_button).contains(street));

		menu.findViewById(R.id.mainmenu_order_button).performClick();
		// Pressing order brings up the confirmation dialog, tagged "alertchoicedialog".
		DialogFragment confirm = Jobs.dialog(menu, "alertchoicedialog");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A separate adapter is opened and closed on each poll, so every check reads the latest
		// rows and no connection is left open.
		final DbAdapter db = new DbAdapter(menu);
		Jobs.waitFor("the order's answer", () -> {
			db.open();
			try {
				// The order counts as done once it appears among the last ordered addresses.
				return !db.fetchLastOrderedObjectList().isEmpty();
			} finally {
				db.close();
			}
		});
		tab(R.id.menu_settings);
	}

	/** Settings, details, login: types the user name and password and waits for the answer. */
	private AccountFragment logIn(String username, String password) throws Exception {
		MissingDetailsFragment details = open(R.id.settings_name_button, MissingDetailsFragment.class);
		details.getView().findViewById(R.id.account_login).performClick();
		Jobs.idle();
		final AccountFragment account = Jobs.fragment(menu, AccountFragment.class);
		assertNotNull(account);
		type(account, R.id.account_username, username);
		type(account, R.id.account_password, password);
		account.getView().findViewById(R.id.account_login).performClick();
		// The wait ends when the progress view hides, whether the login succeeded or not, so
		// refused logins also return here.
		Jobs.waitFor("the login's answer", () -> account.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
		return account;
	}

	/** Types into the edit field of a menu item, or into the field itself. */
	private static void type(CommonFragment screen, int id, String text) {
		View view = screen.getView().findViewById(id);
		// Menu-item rows hold their text field under menuitem_edit; a plain EditText has no such
		// child and is typed into directly.
		View edit = view.findViewById(R.id.menuitem_edit);
		((EditText) (edit != null ? edit : view)).setText(text);
		Jobs.idle();
	}

	private static String text(CommonFragment screen, int id) {
		return text(screen.getView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void tab(int id) {
		menu.findViewById(id).performClick();
		Jobs.idle();
	}

	private <T extends CommonFragment> T open(int rowId, Class<T> type) {
		click(menu.findViewById(rowId));
		T screen = Jobs.fragment(menu, type);
		// The assertion message names the expected screen class when it did not open.
		assertNotNull(type.getSimpleName(), screen);
		return screen;
	}

	private static void click(View view) {
		// Menu-item rows react through their inner menuitem_button; any other view is clicked
		// itself.
		View button = view.findViewById(R.id.menuitem_button);
		(button != null ? button : view).performClick();
		Jobs.idle();
	}

	/** Focuses the field, accepts the consent dialog that the first focus shows, and types the text. */
	private static void consentAndType(CommonFragment screen, int fieldId, String text) {
		EditText field = screen.getView().findViewById(fieldId);
		// Focusing the field is what brings up the consent dialog, so it must come before typing.
		field.requestFocus();
		Jobs.idle();
		// The latest alert dialog is taken to be the consent dialog; if none was shown, the
		// assertion fails here.
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("consent dialog", consent);
		consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
		field.setText(text);
	}

	private static void clickCompany(ListView companies, String name) {
		for (int i = 0; i < companies.getAdapter().getCount(); i++) {
			// Rows are matched by the company name in their OrderReply.Favorite item, and every
			// matching row is clicked.
			if (name.equals(((OrderReply.Favorite) companies.getAdapter().getItem(i)).name)) {
				click(companies.getAdapter().getView(i, null, companies));
			}
		}
	}

	private static ListView list(CommonFragment screen, int id) {
		return screen.getView().findViewById(id);
	}

	/** Focuses the field, refuses the consent dialog and types the text anyway. */
	private static void refuseAndType(CommonFragment screen, int fieldId, String text) {
		EditText field = screen.getView().findViewById(fieldId);
		field.requestFocus();
		Jobs.idle();
		// The negative button refuses consent; the field stays editable afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Jobs.idle();
		field.setText(text);
	}

	private String row(int id) {
		// Reads the row text of a SettingsMenuItem, which is also the type of the order screen's
		// rows.
		return ((SettingsMenuItem) menu.findViewById(id)).getText();
	}

	private DbAdapter db() {
		// Bound to the live activity; the caller must close what this returns.
		DbAdapter db = new DbAdapter(menu);
		db.open();
		return db;
	}
}
