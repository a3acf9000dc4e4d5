/*
 * Stand-in for the AppRate library (com.tjeannin.apprate), which no registry serves here. A small
 * working replacement: init() shows the given custom dialog. A button press calls the given click
 * listener with the button; rate (positive) also opens the app's store page when something can
 * show it.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class AppRate {

	private final Activity hostActivity;
	private AlertDialog.Builder customDialog;
	private DialogInterface.OnClickListener clickListener;

	public AppRate(Activity hostActivity) {
		this.hostActivity = hostActivity;
	}

	public AppRate setCustomDialog(AlertDialog.Builder customDialog) {
		this.customDialog = customDialog;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		return this;
	}

	public AppRate setOnClickListener(DialogInterface.OnClickListener clickListener) {
		this.clickListener = clickListener;
		return this;
	}

	/**
	 * Nothing is kept between prompts, so there is nothing to forget.
	 */
	public static void reset(Context context) {
	}

	/**
	 * Shows the dialog.
	 */
	public void init() {
		if (hostActivity == null || hostActivity.isFinishing()) {
			return;
		}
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
		if (which == DialogInterface.BUTTON_POSITIVE) {
			openStorePage();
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
