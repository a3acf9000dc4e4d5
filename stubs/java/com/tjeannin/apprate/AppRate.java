package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for the AppRate library (com.tjeannin.apprate), which no registry serves here. A small
 * working replacement: init() counts launches in SharedPreferences and, once both the minimum days
 * since the first launch and the minimum launches are reached, shows the given custom dialog.
 * A button press calls the given click listener with the button; rate (positive) also opens the
 * app's store page when something can show it, and rate or never (negative) stop the prompts until
 * reset(); later (neutral) starts the count again.
 */
public class AppRate {

	private static final String PREFS_NAME = "apprate_prefs";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "first_launch";
	private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final Activity hostActivity;
	private AlertDialog.Builder customDialog;
	private long minDaysUntilPrompt;
	private long minLaunchesUntilPrompt;
	private DialogInterface.OnClickListener clickListener;

	public AppRate(Activity hostActivity) {
		this.hostActivity = hostActivity;
	}

	public AppRate setCustomDialog(AlertDialog.Builder customDialog) {
		this.customDialog = customDialog;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		this.minDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	public AppRate setOnClickListener(DialogInterface.OnClickListener clickListener) {
		this.clickListener = clickListener;
		return this;
	}

	/**
	 * Forgets the launch count, the first launch and an earlier "don't show again".
	 */
	public static void reset(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
	}

	/**
	 * Counts this launch and shows the dialog when the prompt is due.
	 */
	public void init() {
		if (hostActivity == null || hostActivity.isFinishing()) {
			return;
		}
		SharedPreferences prefs = hostActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long launches = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		SharedPreferences.Editor editor = prefs.edit().putLong(KEY_LAUNCH_COUNT, launches);
		if (firstLaunch == 0) {
			firstLaunch = now;
			editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
		}
		editor.apply();

		if (launches >= minLaunchesUntilPrompt && now >= firstLaunch + minDaysUntilPrompt * DAY_MILLIS) {
			showDialog();
		}
	}

	private void showDialog() {
		if (customDialog == null) {
			Log.w("AppRate", "No dialog to show");
			return;
		}
		final AlertDialog dialog = customDialog.create();
		// The builder's buttons may have no listener of their own, so each button is taken over
		// once the dialog is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
						DialogInterface.BUTTON_NEUTRAL };
				for (final int which : buttons) {
					Button button = dialog.getButton(which);
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onButton(dialog, which);
							}
						});
					}
				}
			}
		});
		dialog.show();
	}

	private void onButton(AlertDialog dialog, int which) {
		SharedPreferences prefs = hostActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
			openStorePage();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
			break;
		default:
			prefs.edit().putLong(KEY_LAUNCH_COUNT, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
			break;
		}
		if (clickListener != null) {
			clickListener.onClick(dialog, which);
		}
		dialog.dismiss();
	}

	private void openStorePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + hostActivity.getPackageName()));
		try {
			hostActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("AppRate", "No store to rate the app in");
		}
	}
}
