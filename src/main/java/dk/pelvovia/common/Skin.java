package dk.pelvovia.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's look beyond its resources: bitmaps for buttons and the tab bar. Views that draw with
 * it register while attached (addSkinnable / removeSkinnable) and are told by reloadSkin() when
 * it changes. A null bitmap means "use the view's own resource". Nothing in the app supplies skin
 * bitmaps, so the current skin has none and views keep their default look.
 */
public class Skin {

	public interface Skinnable {
		void onSkinChanged(Skin skin);
	}

	private static final List<Skinnable> _skinnables = new ArrayList<Skinnable>();
	private static Skin _current = new Skin(null, null, null);

	private final Bitmap _button;
	private final Bitmap _tabbar;
	private final Bitmap _tabbarSelected;

	private Skin(Bitmap button, Bitmap tabbar, Bitmap tabbarSelected) {
		_button = button;
		_tabbar = tabbar;
		_tabbarSelected = tabbarSelected;
	}

	/** Nullable. */
	public Bitmap getButton() {
		return _button;
	}

	/** Nullable. */
	public Bitmap getTabbar() {
		return _tabbar;
	}

	/** Nullable. */
	public Bitmap getTabbarSelected() {
		return _tabbarSelected;
	}

	/**
	 * Registers a view; adding one twice keeps one registration.
	 */
	public static synchronized void addSkinnable(Skinnable skinnable) {
		if (skinnable != null && !_skinnables.contains(skinnable)) _skinnables.add(skinnable);
	}

	public static synchronized void removeSkinnable(Skinnable skinnable) {
		_skinnables.remove(skinnable);
	}

	/**
	 * Makes the skin anew and tells every registered view, on the main thread (posted there when
	 * called from another thread).
	 */
	public static void reloadSkin() {
		synchronized (Skin.class) {
			_current = new Skin(null, null, null);
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifySkinnables();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifySkinnables();
				}
			});
		}
	}

	private static void notifySkinnables() {
		List<Skinnable> targets;
		Skin skin;
		synchronized (Skin.class) {
			// A copy, so a view may register or unregister while being told.
			targets = new ArrayList<Skinnable>(_skinnables);
			skin = _current;
		}
		for (Skinnable skinnable : targets) {
			skinnable.onSkinChanged(skin);
		}
	}
}
