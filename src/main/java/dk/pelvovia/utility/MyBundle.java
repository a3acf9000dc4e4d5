package dk.pelvovia.utility;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import dk.pelvovia.payment.AccountInfo;
import dk.zalbenex.taxi.common.CommonFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Saves and restores a screen's fields with one method, written once as a list of
 * {@code x = bundle.val(x);} lines.
 *
 * <pre>
 * // in onSaveInstanceState(Bundle outState):
 * onSaveOrRestoreInstanceState(MyBundle.forSave(outState));
 * // in onCreate(Bundle savedInstanceState), after super.onCreate:
 * if (savedInstanceState != null) onSaveOrRestoreInstanceState(MyBundle.forRestore(savedInstanceState));
 * </pre>
 *
 * Values carry no names: the n-th val() call uses the n-th slot, so saving and restoring must
 * make the same calls in the same order. Use one MyBundle per Bundle (a base class and its
 * subclass share one). When saving, val(x) stores x and returns it unchanged. When restoring,
 * val(x) returns the stored value (null if null was stored), or x itself when the Bundle has
 * nothing in that slot. forRestore(null) restores nothing, so every val(x) returns x.
 */
public class MyBundle {
	private static final String TAG = "MyBundle";
	private static final String KEY_PREFIX = "dk.pelvovia.utility.MyBundle:";

	private final Bundle _bundle;
	private final boolean _saving;
	private int _next = 0;

	private MyBundle(Bundle bundle, boolean saving) {
		_bundle = bundle;
		_saving = saving;
	}

	/**
	 * A MyBundle that writes into outState.
	 */
	public static MyBundle forSave(Bundle outState) {
		if (outState == null) throw new IllegalArgumentException("outState is null");
		return new MyBundle(outState, true);
	}

	/**
	 * A MyBundle that reads from savedState, which may be null.
	 */
	public static MyBundle forRestore(Bundle savedState) {
		if (savedState != null) savedState.setClassLoader(MyBundle.class.getClassLoader());
		return new MyBundle(savedState, false);
	}

	private String nextKey() {
		return KEY_PREFIX + (_next++);
	}

	/** Restoring, and the slot has something (possibly a stored null). */
	private boolean has(String key) {
		return _bundle != null && _bundle.containsKey(key);
	}

	/** Restoring, and the slot holds a stored null. */
	@SuppressWarnings("deprecation")
	private boolean holdsNull(String key) {
		return _bundle.get(key) == null;
	}

	//-------------------------------------------------------------------------
	// Plain values

	public String val(String value) {
		String key = nextKey();
		if (_saving) {
			_bundle.putString(key, value);
			return value;
		}
		return has(key) ? _bundle.getString(key) : value;
	}

	public boolean val(boolean value) {
		String key = nextKey();
		if (_saving) {
			_bundle.putBoolean(key, value);
			return value;
		}
		return has(key) ? _bundle.getBoolean(key, value) : value;
	}

	public int val(int value) {
		String key = nextKey();
		if (_saving) {
			_bundle.putInt(key, value);
			return value;
		}
		return has(key) ? _bundle.getInt(key, value) : value;
	}

	public long val(long value) {
		String key = nextKey();
		if (_saving) {
			_bundle.putLong(key, value);
			return value;
		}
		return has(key) ? _bundle.getLong(key, value) : value;
	}

	@SuppressWarnings({"unchecked", "deprecation"})
	public <T extends Parcelable> T val(T value) {
		String key = nextKey();
		if (_saving) {
			_bundle.putParcelable(key, value);
			return value;
		}
		return has(key) ? (T) _bundle.getParcelable(key) : value;
	}

	/**
	 * Stored as the JSON of AccountInfo.toJson() and read back with new AccountInfo(json).
	 */
	public AccountInfo val(AccountInfo value) {
		String key = nextKey();
		if (_saving) {
			_bundle.putString(key, value == null ? null : value.toJson());
			return value;
		}
		if (!has(key)) return value;
		String json = _bundle.getString(key);
		return json == null ? null : new AccountInfo(json);
	}

	public ArrayList<String> val(ArrayList<String> value) {
		String key = nextKey();
		if (_saving) {
			_bundle.putStringArrayList(key, value);
			return value;
		}
		return has(key) ? _bundle.getStringArrayList(key) : value;
	}

	public HashSet<String> val(HashSet<String> value) {
		String key = nextKey();
		if (_saving) {
			_bundle.putStringArrayList(key, value == null ? null : new ArrayList<String>(value));
			return value;
		}
		if (!has(key)) return value;
		ArrayList<String> stored = _bundle.getStringArrayList(key);
		return stored == null ? null : new HashSet<String>(stored);
	}

	/**
	 * A list of Parcelables. The second argument only picks this overload and is not used. When
	 * saving, an ArrayList is returned as it is and any other list as an ArrayList copy.
	 */
	@SuppressWarnings({"unchecked", "deprecation"})
	public <T extends Parcelable> ArrayList<T> val(List<T> value, Parcelable unused) {
		String key = nextKey();
		ArrayList<T> asArrayList = (value == null || value instanceof ArrayList)
				? (ArrayList<T>) value : new ArrayList<T>(value);
		if (_saving) {
			_bundle.putParcelableArrayList(key, asArrayList);
			return asArrayList;
		}
		return has(key) ? _bundle.<T>getParcelableArrayList(key) : asArrayList;
	}

	//-------------------------------------------------------------------------
	// Fragments

	/**
	 * A fragment is stored as a reference (FragmentManager.putFragment), so that after restoring
	 * the field points at the instance the FragmentManager recreated. A fragment that is not in
	 * fragmentManager (never added, or removed) is stored as null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Fragment> T val(T fragment, FragmentManager fragmentManager) {
		String key = nextKey();
		if (_saving) {
			if (!putFragment(_bundle, key, fragment, fragmentManager)) _bundle.putString(key, null);
			return fragment;
		}
		if (!has(key)) return fragment;
		if (holdsNull(key)) return null;
		return (T) getFragment(_bundle, key, fragmentManager);
	}

	/**
	 * A stack of fragments, stored like val(Fragment, FragmentManager). Fragments that are not in
	 * fragmentManager are left out of the stored stack.
	 */
	public ArrayList<CommonFragment> val(ArrayList<CommonFragment> fragments, FragmentManager fragmentManager) {
		String key = nextKey();
		if (_saving) {
			Bundle stack = null;
			if (fragments != null) {
				stack = new Bundle();
				int n = 0;
				for (CommonFragment fragment : fragments) {
					if (putFragment(stack, String.valueOf(n), fragment, fragmentManager)) n++;
				}
			}
			_bundle.putBundle(key, stack);
			return fragments;
		}
		if (!has(key)) return fragments;
		Bundle stack = _bundle.getBundle(key);
		if (stack == null) return null;
		ArrayList<CommonFragment> result = new ArrayList<CommonFragment>();
		for (int i = 0; stack.containsKey(String.valueOf(i)); i++) {
			Fragment fragment = getFragment(stack, String.valueOf(i), fragmentManager);
			if (fragment instanceof CommonFragment) result.add((CommonFragment) fragment);
		}
		return result;
	}

	private static boolean putFragment(Bundle bundle, String key, Fragment fragment, FragmentManager fragmentManager) {
		if (fragment == null || fragmentManager == null || fragment.getFragmentManager() != fragmentManager) return false;
		try {
			fragmentManager.putFragment(bundle, key, fragment);
			return true;
		} catch (IllegalStateException e) {
			Log.w(TAG, "Fragment " + fragment + " is not in the FragmentManager, saved as null", e);
			return false;
		}
	}

	private static Fragment getFragment(Bundle bundle, String key, FragmentManager fragmentManager) {
		if (fragmentManager == null) return null;
		try {
			return fragmentManager.getFragment(bundle, key);
		} catch (IllegalStateException e) {
			Log.w(TAG, "Saved fragment no longer exists", e);
			return null;
		}
	}
}
