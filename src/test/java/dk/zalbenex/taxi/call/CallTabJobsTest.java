/*
 * Robolectric tests of the call tab. Each test starts a DispatchServer, builds MainMenu, clicks
 * the call tab and reads its list. The list test reads rows before and after the server's
 * companies and their files arrive, and waits on the database and the logo bitmaps. The tap tests
 * click a row with the CALL_PHONE permission granted or denied. They then check the started
 * intent, or the permission request and the toast.
 */
package dk.zalbenex.taxi.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.pelvovia.Jobs;
import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Companies;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call tab on a new install: the company list from the dispatch server, and calling a company. */
@RunWith(RobolectricTestRunner.class)
public class CallTabJobsTest {

	private DispatchServer server;
	private MainMenu menu;
	private ListView list;

	/** Opens the call tab; the server's answers stay queued on the main looper until a test idles. */
	@Before
	public void openCallTab() throws Exception {
		server = Jobs.server(20);
		menu = Robolectric.buildActivity(MainMenu.class).setup().visible().get();
		Jobs.idle();
		menu.findViewById(R.id.menu_call).performClick();
		// Runs the tab's fragment transaction at once so the list view exists when it is looked
		// up.
		menu.getSupportFragmentManager().executePendingTransactions();
		list = menu.findViewById(R.id.call_listview);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void listShowsTheBuiltInCompaniesThenTheServersWithTheirLogos() throws Exception {
		// Before idling, only the two built-in companies are listed, in that order.
		assertEquals(Arrays.asList("Harbour Taxi", "Park Cabs"), rows(R.id.title));
		// The wait ends only when six stored company files have data and the list's logos are
		// three bitmaps, each 300 pixels wide.
		Jobs.waitFor("the server's companies, their small images and layout files", () ->
				filesFetched() == 6 && logoWidths().equals(Arrays.asList(300, 300, 300)));
		assertTrue(rows(R.id.title).containsAll(Arrays.asList("Example Taxi", "Sample Cabs", "Demo Vogne")));
		// The phone column shows the number split into pairs of digits.
		assertTrue(rows(R.id.phone).contains("33\u201333\u201333\u201333"));
	}

	@Test
	public void tapWithPermissionCallsTheCompany() {
		// With the permission granted, the tap starts an ACTION_CALL intent with a tel: number
		// directly.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		tap(1);
		Intent call = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:004570000002", call.getDataString());
	}

	@Test
	public void refusedPermissionShowsWhyNoCallIsMade() {
		// No permission is granted here, so the tap asks for CALL_PHONE alone. The denial is then
		// fed back through onRequestPermissionsResult with the same request code.
		tap(0);
		ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(asked.requestedPermissions));
		menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(menu.getString(R.string.permission_denied_call_phone), ShadowToast.getTextOfLatestToast());
		Intent started;
		// Drains every started activity, so no ACTION_CALL may be among them.
		while ((started = shadowOf(menu).getNextStartedActivity()) != null) {
			assertTrue(started.toString(), !Intent.ACTION_CALL.equals(started.getAction()));
		}
	}

	private void tap(int position) {
		// Clicks with a null view, using the adapter's id for that position.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	private List<String> rows(int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) row(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/**
	 * A row whose logo has no bitmap counts as width 0; each logo is expected to be a
	 * BitmapDrawable.
	 */
	private List<Integer> logoWidths() {
		List<Integer> widths = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			BitmapDrawable logo = (BitmapDrawable) ((ImageView) row(i).findViewById(R.id.icon)).getDrawable();
			widths.add(logo.getBitmap() == null ? 0 : logo.getBitmap().getWidth());
		}
		return widths;
	}

	/** How many of the companies' files the download has stored. */
	private static int filesFetched() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		int fetched = 0;
		for (Companies.File file : db.getCompanyFileList()) {
			fetched += file.haveData() ? 1 : 0;
		}
		db.close();
		return fetched;
	}

	private View row(int position) {
		// Builds a fresh row view with no view to reuse, so its content reflects the adapter at
		// that moment.
		return list.getAdapter().getView(position, null, list);
	}
}
