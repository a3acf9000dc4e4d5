package dk.pelvovia.utility;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * MyBundle keeps values by call order through a saved Bundle that went through a Parcel, as in a
 * process restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyBundleTest {

	@Test
	public void valuesSurviveSaveAndRestoreInCallOrder() {
		Bundle out = new Bundle();
		MyBundle save = MyBundle.forSave(out);
		save.val("name");
		save.val((String) null);
		save.val(true);
		save.val(7);
		save.val(42L);
		save.val(new MyAddress("Vestergade", "12", "B", "8000", "Aarhus", MyAddress.locationOf(56.15, 10.2)));
		save.val(AccountInfo.accountId("A-17"));
		save.val(new ArrayList<String>(Arrays.asList("pets", "estate")));
		save.val(new HashSet<String>(Arrays.asList("c1", "c2")));
		save.val(Arrays.asList(new MyAddress(), new MyAddress()), null);

		MyBundle restore = MyBundle.forRestore(throughParcel(out));
		assertEquals("name", restore.val("other"));
		assertNull(restore.val("other"));
		assertEquals(true, restore.val(false));
		assertEquals(7, restore.val(0));
		assertEquals(42L, restore.val(0L));
		MyAddress address = restore.val((MyAddress) null);
		assertEquals("Vestergade 12B, 8000 Aarhus", address.toFormattedString(null, ", "));
		AccountInfo account = restore.val((AccountInfo) null);
		assertEquals(AccountInfo.Account, account.type);
		assertEquals("A-17", account.accountId);
		assertEquals(Arrays.asList("pets", "estate"), restore.val((ArrayList<String>) null));
		assertEquals(new HashSet<String>(Arrays.asList("c1", "c2")), restore.val((HashSet<String>) null));
		List<MyAddress> list = restore.val((List<MyAddress>) null, null);
		assertEquals(2, list.size());
		assertTrue(list.get(0).isEmpty());

		// Nothing saved: every value stays as it is.
		assertEquals(5, MyBundle.forRestore(null).val(5));
		assertEquals("kept", MyBundle.forRestore(new Bundle()).val("kept"));
	}

	@Test
	public void fragmentRestoresAsTheRecreatedInstance() {
		ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
		Fragment fragment = new Fragment();
		first.get().getSupportFragmentManager().beginTransaction().add(fragment, "tab").commitNow();
		Bundle out = new Bundle();
		first.saveInstanceState(out);
		MyBundle save = MyBundle.forSave(out);
		save.val(fragment, first.get().getSupportFragmentManager());
		save.val(new Fragment(), first.get().getSupportFragmentManager());   // never added

		ActivityController<FragmentActivity> second = Robolectric.buildActivity(FragmentActivity.class).create(out);
		MyBundle restore = MyBundle.forRestore(out);
		Fragment restored = restore.val((Fragment) null, second.get().getSupportFragmentManager());
		assertNotNull(restored);
		assertNotSame(fragment, restored);
		assertSame(second.get().getSupportFragmentManager().findFragmentByTag("tab"), restored);
		assertNull(restore.val(new Fragment(), second.get().getSupportFragmentManager()));
	}

	private static Bundle throughParcel(Bundle bundle) {
		Parcel parcel = Parcel.obtain();
		try {
			bundle.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Bundle copy = Bundle.CREATOR.createFromParcel(parcel);
			copy.setClassLoader(MyBundleTest.class.getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}
}
