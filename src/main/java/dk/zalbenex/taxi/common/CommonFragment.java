package dk.zalbenex.taxi.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import dk.pelvovia.protocol.AnswerCode;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.ArrayList;

/**
 * Base of the app's screens. A screen starts another one on top of itself with startFragment or
 * startFragmentForResult; when that one finishes, this one is shown again and, for a result, gets
 * onFragmentResult with the finished fragment, whose getters hold the result.
 */
public abstract class CommonFragment extends Fragment {

	private static final String TAG = "CommonFragment";

	/**
	 * Created when the fragment is attached, so it is ready before onCreateView. Null while the
	 * fragment has never been attached.
	 */
	public DbAdapter mDbHelper;

	protected Handler _handler = new Handler(Looper.getMainLooper());

	/**
	 * The stack this fragment was pushed on, and whether it is being finished; kept by
	 * CommonActivity.
	 */
	ArrayList<CommonFragment> _pushedOnto;
	boolean _finishing;

	private Dialog _progressDialog;

	/**
	 * One method both saves and restores: each field is passed to a val() overload and set to what
	 * it returns. Saving runs from onSaveInstanceState; restoring runs in onCreate, and only when
	 * there is saved state.
	 */
	public abstract void onSaveOrRestoreInstanceState(MyBundle bundle);

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (mDbHelper == null) {
			mDbHelper = new DbAdapter(context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			onSaveOrRestoreInstanceState(MyBundle.forRestore(savedInstanceState));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveOrRestoreInstanceState(MyBundle.forSave(outState));
	}

	@Override
	public void onDestroyView() {
		hideProgressDialog();
		super.onDestroyView();
	}

	/**
	 * Called on the caller when a fragment it started for a result finishes. The finished fragment
	 * is passed so its getters can be read. Does nothing by default.
	 */
	public void onFragmentResult(int requestCode, CommonFragment fragment) {
	}

	/**
	 * Starts fragment on top of this one with no result.
	 */
	public void startFragment(CommonFragment fragment) {
		startFragmentForResult(fragment, -1);
	}

	/**
	 * Starts fragment on top of this one. Unless requestCode is -1, onFragmentResult gets it back
	 * when it finishes.
	 */
	public void startFragmentForResult(CommonFragment fragment, int requestCode) {
		FragmentActivity activity = getActivity();
		if (activity instanceof CommonActivity) {
			((CommonActivity) activity).startFragmentForResult(this, fragment, requestCode);
		} else {
			Log.w(TAG, "startFragmentForResult: " + this + " is not in a CommonActivity");
		}
	}

	/**
	 * Closes this fragment and returns to the one that started it. The fragment stays attached
	 * until the removal runs on the main looper, so it may still use its views and context after
	 * this returns.
	 */
	public void finish() {
		FragmentActivity activity = getActivity();
		if (activity instanceof CommonActivity) {
			((CommonActivity) activity).finishFragment(this);
		}
	}

	/**
	 * Back pressed while this fragment is the top one. It finishes the fragment.
	 */
	public void onBackPressed() {
		finish();
	}

	public void startDialogFragment(DialogFragment dialog, String tag) {
		FragmentActivity activity = getActivity();
		if (activity instanceof CommonActivity) {
			((CommonActivity) activity).startDialogFragment(dialog, tag);
		} else if (activity != null) {
			CommonActivity.showDialog(activity.getSupportFragmentManager(), dialog, tag);
		} else {
			Log.w(TAG, "startDialogFragment: " + this + " is detached, \"" + tag + "\" not shown");
		}
	}

	/**
	 * Shows the answer's title and message in an alert when it is an error.
	 *
	 * @return true when the answer is an error
	 */
	public boolean displayErrorIfIsError(AnswerCode answerCode) {
		if (answerCode == null || !answerCode.isError()) {
			return false;
		}
		startDialogFragment(AlertDialogFragment.newInstance(answerCode.getTitle(), answerCode.getMessage()),
				AlertDialogFragment.NAME);
		return true;
	}

	/**
	 * The same for the answer code of a reply. No reply is no answer, and not shown.
	 */
	public boolean displayErrorIfIsError(OrderReply reply) {
		return reply != null && displayErrorIfIsError(reply.getAnswerCode());
	}

	/**
	 * The application context, also while the fragment is not attached.
	 */
	public Context getApplicationContext() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			return activity.getApplicationContext();
		}
		return MyApplication.getApplicationContext();
	}

	/**
	 * Starts an activity with a fade. An intent that nothing handles is logged and dropped.
	 */
	public void startAnimatedActivity(Intent intent) {
		FragmentActivity activity = getActivity();
		try {
			if (activity != null) {
				activity.startActivity(intent);
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} else {
				Context context = getApplicationContext();
				if (context != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing handles " + intent, e);
		}
	}

	/**
	 * A spinner in a small dialog. Back cancels it.
	 */
	public void showProgressDialog() {
		showProgress(false);
	}

	/**
	 * A spinner over the whole screen that blocks all input until hideProgressDialog.
	 */
	public void showProgressDialogWithOverlay() {
		showProgress(true);
	}

	/**
	 * Hides either progress dialog; does nothing when none is shown.
	 */
	public void hideProgressDialog() {
		if (_progressDialog != null) {
			if (_progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
			_progressDialog = null;
		}
	}

	private void showProgress(boolean overlay) {
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		hideProgressDialog();
		Dialog dialog;
		ProgressBar spinner = new ProgressBar(activity);
		if (overlay) {
			dialog = new Dialog(activity, android.R.style.Theme_Panel);
			FrameLayout frame = new FrameLayout(activity);
			frame.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			dialog.setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.setCancelable(false);
		} else {
			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			int padding = Math.round(24 * getResources().getDisplayMetrics().density);
			spinner.setPadding(padding, padding, padding, padding);
			dialog.setContentView(spinner);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(true);
		}
		dialog.setCanceledOnTouchOutside(false);
		_progressDialog = dialog;
		dialog.show();
	}

	/**
	 * On a large screen the top bar (topbarId inside view) loses its vertical padding, so the panes
	 * of the tablet layout keep more room for content.
	 */
	public void makeTopbarNarrowerOnTablet(View view, int topbarId) {
		if (view == null) {
			return;
		}
		int size = view.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return;
		}
		View topbar = view.findViewById(topbarId);
		if (topbar != null) {
			topbar.setPadding(topbar.getPaddingLeft(), 0, topbar.getPaddingRight(), 0);
			topbar.setMinimumHeight(0);
		}
	}
}
