package dk.pelvovia.utility;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

/**
 * Iteration over view children, and enabling or disabling a whole view tree.
 */
public final class Foreach {
	private Foreach() {
	}

	/**
	 * Views that want the fragment's enabled state passed to them instead of having setEnabled
	 * called by setEnabledRecursive.
	 */
	public interface SetEnabledRecursiveSpecialCase {
		void setEnabledFromFragment(boolean enabled);
	}

	/**
	 * The direct children of group, in order. Each iterator() starts again from the first child,
	 * so the result can be looped over more than once; it reads the children live.
	 */
	public static Iterable<View> childrenOf(final ViewGroup group) {
		return new Iterable<View>() {
			@Override
			public Iterator<View> iterator() {
				return new Iterator<View>() {
					private int _index = 0;

					@Override
					public boolean hasNext() {
						return group != null && _index < group.getChildCount();
					}

					@Override
					public View next() {
						if (!hasNext()) throw new NoSuchElementException();
						return group.getChildAt(_index++);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * The children of view's parent, the view itself included. A view without a parent group has
	 * only itself.
	 */
	public static Iterable<View> siblingsOf(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) return childrenOf((ViewGroup) parent);
		return Collections.singletonList(view);
	}

	/**
	 * Views that setEnabledRecursive(…, false) switched off, so that enabling again switches back
	 * on only those, and a view that was already disabled stays disabled. Main thread only.
	 */
	private static final Map<View, Boolean> _disabledByUs = new WeakHashMap<View, Boolean>();

	/**
	 * Disables or re-enables view and everything below it. A SetEnabledRecursiveSpecialCase view
	 * gets setEnabledFromFragment instead, and its children are not visited. Null does nothing.
	 */
	public static void setEnabledRecursive(View view, boolean enabled) {
		if (view == null) return;
		if (view instanceof SetEnabledRecursiveSpecialCase) {
			((SetEnabledRecursiveSpecialCase) view).setEnabledFromFragment(enabled);
			return;
		}
		if (enabled) {
			if (_disabledByUs.remove(view) != null) view.setEnabled(true);
		} else if (view.isEnabled()) {
			_disabledByUs.put(view, Boolean.TRUE);
			view.setEnabled(false);
		}
		if (view instanceof ViewGroup) {
			for (View child : childrenOf((ViewGroup) view)) {
				setEnabledRecursive(child, enabled);
			}
		}
	}
}
