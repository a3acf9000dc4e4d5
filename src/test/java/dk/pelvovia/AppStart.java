/*
 * Launches one entry activity under Robolectric with the local DispatchServer running, lets the
 * main looper run, then prints every visible text of its window and renders the window into
 * target/start-<name>.png. The layout qualifiers are set before the activity is built, so the
 * tablet screens get landscape 1280x800 resources while MainMenu keeps the default. The server is
 * stopped in finally even when starting or drawing throws.
 */
package dk.pelvovia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.DispatchServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of starting the app, as Android would: starts the dispatch-server stand-in,
 * starts one entry point under Robolectric, prints the texts its screen shows and saves a PNG of it.
 * Run from the README: mvn -B -q test -Dtest=AppStart -Dstart=HotelTabletLayout|MainMenu|TabletLayout
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("start", "HotelTabletLayout");
		// An unknown name fails here with ClassNotFoundException, and a class that is not an
		// Activity fails with ClassCastException from asSubclass.
		Class<? extends Activity> entry = Class.forName(
				"MainMenu".equals(name) ? "dk.zalbenex.taxi.mainmenu.MainMenu" : "dk.pelvovia.tablet." + name)
				.asSubclass(Activity.class);
		if (!"MainMenu".equals(name)) {
			RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
		}
		DispatchServer server = DispatchServer.start(DispatchServer.DEFAULT_PORT);
		try {
			Activity activity = Robolectric.buildActivity(entry).setup().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			// The window has a size only because visible() attached and laid it out; a zero width
			// or height would make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String png = "target/start-" + name + ".png";
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved to " + png);
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the views depth-first; a view that is not VISIBLE hides its whole subtree, and button
	 * labels print too because buttons are TextViews.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("| " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
