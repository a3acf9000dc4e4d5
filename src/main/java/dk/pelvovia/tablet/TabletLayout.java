/*
 * Builds a tablet screen that shows a main menu, a status pane and a map pane side by side, and
 * adds a hidden settings screen that opens after a timed menu-button press sequence. onCreate
 * sizes and nests the frames, loads the configured fixed address and adds the three fragments on a
 * fresh start. Menu key releases pass through onKeyUp into handleMenuButton, which may schedule
 * secretAction on the shared handler. startFragmentForResult and finishFragment hide and restore
 * the top-left pane while a comment fragment occupies the bottom-left pane.
 */
package dk.pelvovia.tablet;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;
import dk.zalbenex.taxi.status.StatusFragment;

public class TabletLayout 
	extends
		CommonActivity {
	/**
	 * Called by the runnable that onUserInteraction schedules 10000 ms after the latest
	 * interaction.
	 */
	private void userNoninteraction() {
		Log.i("DEBUG","No interaction for X seconds.");
	}

	private LinearLayout layout;
	private LinearLayout leftLayout;
	private FrameLayout topLeftFrame;
	private FrameLayout bottomLeftFrame;
	private FrameLayout rightFrame;
	
	/**
	 * Non-null while a CommentFragment shown in the bottom-left frame keeps the top-left frame
	 * hidden.
	 */
	private CommonFragment reasonForHidingTopLeftFrame;
	/**
	 * Non-null while the settings fragment is open, so secretAction cannot open a second one.
	 */
	private CommonFragment tabletSettingsFragment;

	private MainMenuFragment mainMenu;
	private StatusFragment status;
	private CommonFragment map;

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle b, FragmentManager fm) {
		// Each field is passed through the bundle helper with the fragment manager, so the
		// fragments and the hiding state come back after recreation.
		mainMenu = b.val(mainMenu,fm);
		status = b.val(status,fm);
		map = b.val(map,fm);
		reasonForHidingTopLeftFrame = b.val(reasonForHidingTopLeftFrame,fm);
		tabletSettingsFragment = b.val(tabletSettingsFragment,fm);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Top-left pane height in dp: 160 on older platforms, otherwise the screen height, minus
		// 150 and capped at 425, then converted to pixels. An 800 dp screen gives 650, capped to
		// 425 dp; the fallback gives 10 dp; a reported 0 becomes the cap.
		int height = 160;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			height = getResources().getConfiguration().screenHeightDp;
		}
		if (height == 0)
			height = Integer.MAX_VALUE;
		height -= 150;
		height = Math.min(425, height);
		height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				height, getResources().getDisplayMetrics()));
		
		int orientation = LinearLayout.HORIZONTAL;
		int leftOrientation = LinearLayout.VERTICAL;
		// LinearLayout.LayoutParams is for default screen layout.
	    LinearLayout.LayoutParams layoutParamsFirst = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT, 2);
	    LinearLayout.LayoutParams layoutParamsSecond = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT, 3);
	    LinearLayout.LayoutParams layoutParamsLinearOne = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		height, 0);
	    LinearLayout.LayoutParams layoutParamsLinearTwo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		0, 1);

	    // Portrait stacks the two panes and splits each evenly, while landscape places them side
	    // by side at a 2:3 weight with a fixed-height top-left frame.
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = LinearLayout.VERTICAL;
			leftOrientation = LinearLayout.HORIZONTAL;
			layoutParamsFirst = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
			layoutParamsSecond = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
			layoutParamsLinearOne = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			layoutParamsLinearTwo = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	    }

		 
		 layout = new LinearLayout(this);
		 layout.setOrientation(orientation);
		 // Weighted panes are then measured at their share only; the order pane's sliding panel needs an exact width.
		 layout.setBaselineAligned(false);
		 // Fixed view ids let the fragment manager find these frames again when the activity is
		 // recreated.
		 layout.setId(1);
		 layout.setKeepScreenOn(true);
		 leftLayout = new LinearLayout(this);
		 leftLayout.setOrientation(leftOrientation); 
		 leftLayout.setBaselineAligned(false);
		 leftLayout.setId(2);
		 topLeftFrame = new FrameLayout(this);
		 topLeftFrame.setId(3);
		 // Keeps the top-left frame hidden if the hiding fragment is already set when the views
		 // are built.
		 if (reasonForHidingTopLeftFrame != null) {
			 topLeftFrame.setVisibility(FrameLayout.GONE);
		 }
		 leftLayout.addView(topLeftFrame, layoutParamsLinearOne);
		 bottomLeftFrame = new FrameLayout(this);
		 bottomLeftFrame.setId(4);
		 leftLayout.addView(bottomLeftFrame, layoutParamsLinearTwo);
		 layout.addView(leftLayout, layoutParamsFirst);
		 rightFrame = new FrameLayout(this);
		 rightFrame.setId(5);
		 layout.addView(rightFrame, layoutParamsSecond);
		 setContentView(layout);
		 
		mDbHelper.open();
		
		// An id of 0 means no fixed address is configured, and the map then starts from an empty
		// address.
		long id = mDbHelper.getConfigFixedAddressId();
		MyAddress address;
		if (id != 0)
			address = mDbHelper.fetchOrderAddress(id).getAddress();
		else
			address = new MyAddress();
	
		mDbHelper.close();

		// Fragments are added only on a fresh start, because on recreation the fragment manager
		// reattaches them to the frames by id.
		if (savedInstanceState == null) {
		    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		    mainMenu = new MainMenuFragment(); 
		    status = new StatusFragment(); 
		    map = SelectLocationOpenStreetFragment.newInstance(false, "", address, "", true, null);
		    ft.add(topLeftFrame.getId(), mainMenu);
		    ft.add(bottomLeftFrame.getId(), status); 
		    ft.add(rightFrame.getId(), map);
		    ft.commit();
		}
	}

	/**
	 * Sends the user to the home screen, finishes, then ends the whole process.
	 */
	public void finish()
	{
		Log.d("DEBUG","-- debug -- :: finish() --> TabletLayout");

		Intent intent = new Intent (Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_HOME);

		startActivity(intent);
		System.runFinalization();
		super.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void onUserInteraction() {
		long time = SystemClock.uptimeMillis();
		// Each interaction drops the pending callback and re-posts it, so it runs only after 10000
		// ms with no interaction.
		_handler.removeCallbacks(_userNoninteractionRunnable);
		_handler.postAtTime(_userNoninteractionRunnable, time + 10000);
		super.onUserInteraction();
	}
	private final Runnable _userNoninteractionRunnable = 
					new Runnable() {
							@Override
							public void run() {
								userNoninteraction();
							}
						};
						
	private final Runnable _secretActionRunnable = 
					new Runnable() {
							@Override
							public void run() {
								secretAction();
							}
						};
						
	// true: short gap before the next menu press, false: a pause.
	private final static boolean _secretPressPattern[] = {
																false,
																true ,
																true ,
																true ,
																false,
																true ,
																true ,
																false,
																true ,
																true ,
																true 
											 };

	/**
	 * Ring of the last presses: one more slot than the pattern, because each pattern entry
	 * describes the gap between two neighbouring presses.
	 */
	private final long _secretPressTimes[] = 
																new long[_secretPressPattern.length + 1];
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returnValue = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Only a short, uncancelled menu press is consumed and counted; other presses go to
			// the superclass.
			if (!event.isCanceled() == true && 
				event.isLongPress() == false)
			{
				handleMenuButton(event.getEventTime());
				returnValue = true;
			}
			else
			{
				returnValue = super.onKeyUp(keyCode,event);
			}
			break;
		default:
			returnValue = super.onKeyUp(keyCode,event);
			break;
		}
		return returnValue;
	}

	public void handleMenuButton(long eventTime)
	{
		int i;
		// Shifts out the oldest press and appends the new one, then measures each gap against the
		// pattern.
		System.arraycopy(_secretPressTimes, 1, _secretPressTimes, 0, _secretPressTimes.length - 1);
		_secretPressTimes[_secretPressTimes.length - 1] = eventTime;
		// Gap 0 is the pause before the first press, so it counts toward the shortest pause but
		// not toward the 10000 ms limit.
		long minFalsePeriod = Long.MAX_VALUE; // Includes the default openning.
		long maxTruePeriod = 0;
		long maxFalsePeriodBetweenTrue = 0;
		for (i = 0; i < _secretPressPattern.length; i++)
		{
			long period = _secretPressTimes[i + 1] - _secretPressTimes[i];
			if (_secretPressPattern[i])
			{
				// TRUE
				maxTruePeriod = Math.max(maxTruePeriod, period);
			}
			else
			{
				// FALSE
				minFalsePeriod = Math.min(minFalsePeriod, period);
				if (i != 0)
				{
					maxFalsePeriodBetweenTrue = Math.max(maxFalsePeriodBetweenTrue, period);					
				}
			}
		}
		// Every short gap must be below 5/6 of the shortest pause,
		// and no pause between presses may exceed 10000 ms.
		Log.d("DEBUG","Sequence: 0 \u2264 " + maxTruePeriod + " < " + minFalsePeriod + " \u2264 " + maxFalsePeriodBetweenTrue + " \u2264 10000");
		if (maxTruePeriod * 6 < minFalsePeriod * 5 &&
			maxFalsePeriodBetweenTrue <= 10000)
		{
			// Zeroing the newest time makes the next press's gap huge, so that press fails the
			// test and cancels the pending action.
			_secretPressTimes[_secretPressTimes.length - 1] = 0;			
			// Delay is the ceiling of 6/5 of the longest short gap plus 1. Example: a 200 ms gap
			// gives (1200+4)/5+1 = 241 ms, so the action runs only if no further press arrives in
			// that time.
			_handler.postAtTime(_secretActionRunnable, eventTime + (maxTruePeriod * 6 + 4) / 5 + 1);
		}
		else
		{
			_handler.removeCallbacks(_secretActionRunnable);
		}

	}

	private void secretAction()
	{
		MyApplication.INSTANCE.longToast("Secret code entered."); 

		// Ignores a repeated code while the settings fragment is still open.
		if (tabletSettingsFragment != null) {
			return;
		}
		else
		{
			tabletSettingsFragment = TabletSettingsFragment.newInstance();
			startFragmentForResult(map,	tabletSettingsFragment, -1);
		}
	}

	public void startFragmentForResult(View fragmentView, 
			CommonFragment caller, CommonFragment reasonForHiding,
			int resultCodeRequested) {
		// Only a CommentFragment shown in the bottom-left frame hides the top-left frame, and it
		// is remembered so finishFragment can show the frame again.
		if (fragmentView == bottomLeftFrame && reasonForHiding instanceof CommentFragment) {
			reasonForHidingTopLeftFrame = reasonForHiding;
			topLeftFrame.setVisibility(FrameLayout.GONE);
		}
		super.startFragmentForResult(fragmentView, caller, reasonForHiding, resultCodeRequested);
	}
		
	public void finishFragment( CommonFragment fragment) {
		// Identity comparison: only the exact fragment that hid the frame, or the open settings
		// fragment, clears its field.
		if (fragment == reasonForHidingTopLeftFrame) {
			reasonForHidingTopLeftFrame = null;
			topLeftFrame.setVisibility(FrameLayout.VISIBLE);			
		}
		else if (fragment == tabletSettingsFragment) {
			tabletSettingsFragment = null;
		}
		super.finishFragment(fragment);
	}

}
