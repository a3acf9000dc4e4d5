package dk.zalbenex.taxi.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.ArrayList;

/**
 * Base of the app's activities. It keeps a stack of pushed CommonFragments: a pushed fragment is
 * added to its caller's container and the caller is hidden (not replaced) until the pushed one
 * finishes. Back finishes the top of the stack first. The pushed fragment remembers its caller and
 * request code as its target fragment, so both survive recreation.
 *
 * Pushes run their transaction at once, so the new fragment exists when the call returns. Finishing
 * only commits: the fragment stays attached until the main looper runs the removal, because
 * fragments still use their context and views right after finish() returns.
 */
public abstract class CommonActivity extends FragmentActivity {

	private static final String TAG = "CommonActivity";

	protected DbAdapter mDbHelper;

	protected Handler _handler = new Handler(Looper.getMainLooper());

	private ArrayList<CommonFragment> _fragmentStack = new ArrayList<>();

	/**
	 * One method both saves and restores: each field is passed to a val() overload and set to what
	 * it returns. Saving runs from onSaveInstanceState; restoring runs inside onCreate, before it
	 * returns, and only when there is saved state.
	 */
	public abstract void onSaveOrRestoreInstanceState(MyBundle bundle, FragmentManager fragmentManager);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDbHelper = new DbAdapter(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			saveOrRestore(MyBundle.forRestore(savedInstanceState));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveOrRestore(MyBundle.forSave(outState));
	}

	/**
	 * The base's own stack goes first, then the subclass, in the same order both ways.
	 */
	private void saveOrRestore(MyBundle bundle) {
		FragmentManager fm = getSupportFragmentManager();
		_fragmentStack = bundle.val(_fragmentStack, fm);
		if (_fragmentStack == null) {
			_fragmentStack = new ArrayList<>();
		}
		onSaveOrRestoreInstanceState(bundle, fm);
	}

	/**
	 * The stack that pushes go onto and Back pops. May be null when a subclass has no stack for its
	 * current state.
	 */
	protected ArrayList<CommonFragment> getCurrentFragmentStack() {
		return _fragmentStack;
	}

	/**
	 * Pushes fragment into the container that holds caller. A request code of -1 asks for no
	 * result.
	 */
	public void startFragmentForResult(CommonFragment caller, CommonFragment fragment, int requestCode) {
		View container = findViewById(caller.getId());
		if (container == null && caller.getView() != null && caller.getView().getParent() instanceof View) {
			container = (View) caller.getView().getParent();
		}
		startFragmentForResult(container, caller, fragment, requestCode);
	}

	/**
	 * Adds fragment to the container, disables and hides caller, and pushes fragment on the current
	 * stack. finishFragment undoes this and hands the result to caller.
	 */
	public void startFragmentForResult(View container, CommonFragment caller, CommonFragment fragment,
			int requestCode) {
		if (container == null) {
			Log.w(TAG, "No container to start " + fragment + " in");
			return;
		}
		ArrayList<CommonFragment> stack = getCurrentFragmentStack();

		fragment.setTargetFragment(caller, requestCode);
		fragment._pushedOnto = stack;
		fragment._finishing = false;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(container.getId(), fragment);
		if (caller != null) {
			// Disabled at once, because hide() only takes effect when the transaction runs.
			setEnabled(caller, false);
			ft.hide(caller);
		}
		if (stack != null) {
			stack.add(fragment);
		}
		ft.commitAllowingStateLoss();
		executePendingTransactions();
	}

	/**
	 * Removes fragment and shows its caller again, then calls caller.onFragmentResult with the
	 * request code and the finished fragment, unless the code is -1. Fragments pushed above it are
	 * removed first, without results. A fragment that was never pushed is left alone.
	 */
	public void finishFragment(CommonFragment fragment) {
		if (fragment == null || fragment._finishing) {
			return;
		}
		ArrayList<CommonFragment> current = getCurrentFragmentStack();
		ArrayList<CommonFragment> stack = fragment._pushedOnto;
		if (stack == null || !stack.contains(fragment)) {
			stack = current;
		}
		Fragment target = fragment.getTargetFragment();
		CommonFragment caller = (target instanceof CommonFragment) ? (CommonFragment) target : null;
		boolean onStack = (stack != null && stack.contains(fragment));
		if (!onStack && caller == null) {
			Log.w(TAG, "finishFragment: " + fragment + " was not started as a pushed fragment");
			return;
		}
		int requestCode = fragment.getTargetRequestCode();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		if (onStack) {
			while (stack.get(stack.size() - 1) != fragment) {
				CommonFragment above = stack.remove(stack.size() - 1);
				above._finishing = true;
				setEnabled(above, false);
				ft.remove(above);
			}
			stack.remove(stack.size() - 1);
		}
		fragment._finishing = true;
		setEnabled(fragment, false);
		ft.remove(fragment);
		// A stack that is not the current one belongs to a screen that is not shown (another tab):
		// its caller stays hidden until that screen is shown again.
		boolean shown = !onStack || stack == current;
		if (caller != null && shown) {
			ft.show(caller);
			setEnabled(caller, true);
		}
		ft.commitAllowingStateLoss();

		if (caller != null && requestCode != -1) {
			caller.onFragmentResult(requestCode, fragment);
		}
	}

	public void startDialogFragment(DialogFragment dialog, String tag) {
		showDialog(getSupportFragmentManager(), dialog, tag);
	}

	/**
	 * Adds the dialog with a state-loss-tolerant commit, so a reply that arrives while the activity
	 * is stopped cannot crash it.
	 */
	static void showDialog(FragmentManager fm, DialogFragment dialog, String tag) {
		fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
		executePendingTransactions(fm);
	}

	/**
	 * Back finishes the top pushed fragment, which may refuse. With an empty stack Back does what
	 * the activity does by default.
	 */
	@Override
	public void onBackPressed() {
		if (!finishTopFragment()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled() && finishTopFragment()) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private boolean finishTopFragment() {
		ArrayList<CommonFragment> stack = getCurrentFragmentStack();
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		stack.get(stack.size() - 1).onBackPressed();
		return true;
	}

	private static void setEnabled(Fragment fragment, boolean enabled) {
		View view = fragment.getView();
		if (view != null) {
			Foreach.setEnabledRecursive(view, enabled);
		}
	}

	private void executePendingTransactions() {
		executePendingTransactions(getSupportFragmentManager());
	}

	/**
	 * Runs committed transactions now. When the manager is already running transactions (a push
	 * from a fragment's lifecycle callback) the running pass picks the new one up, and a destroyed
	 * host has nothing left to run.
	 */
	private static void executePendingTransactions(FragmentManager fm) {
		try {
			fm.executePendingTransactions();
		} catch (IllegalStateException e) {
			String message = String.valueOf(e.getMessage());
			if (!message.contains("already executing") && !message.contains("has been destroyed")) {
				throw e;
			}
		}
	}
}
