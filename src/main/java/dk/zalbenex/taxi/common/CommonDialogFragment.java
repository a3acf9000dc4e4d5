package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.database.DbAdapter;

/**
 * Base of the dialogs that read the database or keep state across recreation.
 */
public abstract class CommonDialogFragment extends DialogFragment {

	/**
	 * Title size of setHugeCustomTitle, in sp. It matches the large texts of the kiosk dialogs.
	 */
	private static final float HUGE_TITLE_SIZE = 48.0f;
	private static final int HUGE_TITLE_PADDING_DP = 24;

	/**
	 * Created when the dialog is attached, so it is ready in onCreateDialog.
	 */
	protected DbAdapter mDbHelper;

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

	/**
	 * Replaces the title of a dialog that the builder has created, before it is shown, with a large
	 * one.
	 */
	public static void setHugeCustomTitle(AlertDialog.Builder builder, AlertDialog dialog, int titleId) {
		setHugeCustomTitle(builder, dialog, builder.getContext().getString(titleId));
	}

	/**
	 * The same with the title text. A null title leaves the dialog as it is.
	 */
	public static void setHugeCustomTitle(AlertDialog.Builder builder, AlertDialog dialog, String title) {
		if (title == null) {
			return;
		}
		Context ctx = builder.getContext();
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HUGE_TITLE_PADDING_DP,
				ctx.getResources().getDisplayMetrics()));
		TextView titleView = new TextView(ctx);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, HUGE_TITLE_SIZE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setPadding(padding, padding, padding, padding / 2);
		dialog.setCustomTitle(titleView);
	}
}
