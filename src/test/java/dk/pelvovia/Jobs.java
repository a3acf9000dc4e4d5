package dk.pelvovia;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.Callable;

import dk.pelvovia.common.MyAddress;
import dk.zalbenex.taxi.database.DbAdapter;
import stubs.server.DispatchServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the dispatch-server stand-in, the main looper, and finding screens. */
public final class Jobs {

	private Jobs() {
	}

	/** Starts the stand-in on the port that webservice_host names; each order state lasts the given seconds. */
	public static DispatchServer server(double secondsPerState) throws IOException {
		return DispatchServer.start(DispatchServer.DEFAULT_PORT, secondsPerState);
	}

	/**
	 * Stores a fixed pickup address (Vesterbrogade 10, at 55.6736, 12.5630), a name and a phone number,
	 * as the tablet settings store them; returns the (closed) adapter.
	 */
	public static DbAdapter storeDetails(String name, String phone) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.setConfigFixedAddressId(db.createAddressObject("", new MyAddress("Vesterbrogade", "10", null, "1620",
				"K\u00f8benhavn V", MyAddress.locationOf(55.6736, 12.5630))));
		db.setConfigName(name);
		db.setConfigPhone(phone);
		db.close();
		return db;
	}

	/** Runs what the main looper has queued. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (a reply from the stand-in arrives on it); fails after 10 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** The shown fragment of the given class in the activity, or in the fragments' own child managers. */
	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.isAdded() && !f.isHidden()) {
				return type.cast(f);
			}
		}
		return null;
	}

	/** The dialog fragment shown under the tag (alertdialog, choicedialog, inputdialog, ...), or null. */
	public static DialogFragment dialog(FragmentActivity activity, String tag) {
		idle();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The value of the object's field of that name, private ones too (what the stand-in holds, say). */
	public static Object field(Object object, String name) {
		return ReflectionHelpers.getField(object, name);
	}
}
