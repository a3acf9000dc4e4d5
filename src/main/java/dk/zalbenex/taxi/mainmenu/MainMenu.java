/*
 * Hosts four tabs (order, status, call and settings) in one frame and switches between them by
 * hiding one fragment and showing or adding another. Each tab has a root fragment, created the
 * first time the tab is selected, and a stack of fragments pushed on top of it. The order tab uses
 * the stack from CommonActivity; the other three use lists kept here. _selectedTab holds the
 * current tab's menu id and decides which stack getCurrentFragmentStack and getTopFragment look
 * at, so it must change between hiding the old top fragment and finding the new one. Finishing the
 * activity brings up the home screen and then ends the app process.
 */
package dk.zalbenex.taxi.mainmenu;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.Tabbar;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.call.CallFragment;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.preference.SettingsFragment;
import dk.zalbenex.taxi.status.StatusFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainMenu extends CommonActivity implements Tabbar.OnTabSelectedListener {
    /**
     * Intent extra holding the menu id of the tab to open first.
     */
    public static final String INITIAL_TAB = "initial-tab"; // Int.

    /**
     * Request code that onRequestPermissionsResult matches. Results with any other code go to the
     * superclass.
     */
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Menu id of the current tab, such as R.id.menu_order, or 0 before any tab has been chosen.
     */
    private int _selectedTab;

    /**
     * Root fragments, one per tab. Each stays null until its tab is first selected, and all four
     * are passed through onSaveOrRestoreInstanceState with the fragment manager.
     */
    private MainMenuFragment _order;

    private CallFragment     _call;

    private SettingsFragment _settings;
    private StatusFragment   _status;

    /**
     * Fragments pushed on top of a tab's root, with the last element on top. The order tab has no
     * list here because it uses the superclass stack.
     */
    protected ArrayList<CommonFragment> settings_fragment_stack = new ArrayList<>();
    protected ArrayList<CommonFragment> status_fragment_stack   = new ArrayList<>();
    protected ArrayList<CommonFragment> call_fragment_stack  = new ArrayList<>();

    private Tabbar _tabbar;

    //-------------------------------------------------------------------------
    //region onSaveOrRestoreInstanceState

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle icicle, FragmentManager fragMan) {
        _order = icicle.val(_order, fragMan);
        _settings = icicle.val(_settings, fragMan);
        _status = icicle.val(_status, fragMan);
        _call = icicle.val(_call, fragMan);
        _selectedTab = icicle.val(_selectedTab);

        settings_fragment_stack = icicle.val(settings_fragment_stack, fragMan);
        status_fragment_stack   = icicle.val(status_fragment_stack  , fragMan);
        call_fragment_stack  = icicle.val(call_fragment_stack, fragMan);
    }

    //endregion //region ---------------------------------------------------------------------------

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An INITIAL_TAB extra overrides the current value; a missing extra leaves it unchanged.
        _selectedTab = getIntent().getIntExtra(INITIAL_TAB, _selectedTab);

        setContentView(R.layout.activity_mainmenu);

        // With no tab chosen, the order tab is built and shown here. That call sets _selectedTab
        // to R.id.menu_order, so the tab bar below marks that tab.
        if (_selectedTab == 0)
            onTabSelected(R.id.menu_order);

        _tabbar = (Tabbar)findViewById(R.id.activity_mainmenu_tabbar);
        _tabbar.setOnTabSelectedListener(this);
        _tabbar.setSelectedTab(_selectedTab);
    }

    @Override public void finish() {
        Log.d("DEBUG", "-- debug -- :: finish() --> MainMenu");

        // Send user HOME
        Intent i = new Intent( Intent.ACTION_MAIN );
        // The home intent is started before finishing, so the launcher comes to the front.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addCategory( Intent.CATEGORY_HOME );
        startActivity(i);

        System.runFinalization();

        super.finish();
        // Killing the process after super.finish() means nothing else in this app process keeps
        // running once this activity finishes.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //region Overrides

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back switches to the order tab only when the current tab has nothing stacked to pop and
        // is not already the order tab. Any other key, a canceled or long press, or a non-empty
        // stack goes to the superclass.
        if (keyCode  == KeyEvent.KEYCODE_BACK
        && !event.isCanceled()
        && !event.isLongPress()
        && getCurrentFragmentStack().isEmpty()
        && _selectedTab != R.id.menu_order) {
            //
            // Not processed by child fragment and not on start page?
            //
            _tabbar.setSelectedTab(R.id.menu_order);
            onTabSelected(R.id.menu_order);
            // Returning true marks the key event as handled, so the superclass does not act on it.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    //endregion //region -----------------------------------------------------------------------

    @Override public void onTabSelected(int menuId) {
        // Set when the tab's root was just created, so it is added to the frame instead of shown.
        boolean isNewFragment = false;
        //
        //  Find/create the new fragment
        //
        switch (menuId) {
            // Each case reports a screen name to analytics and creates the tab's root on first
            // use. An unknown id creates nothing, yet it still hides the current fragment below,
            // and getTopFragment then finds nothing to show.
            case R.id.menu_order:
                ((MyApp)getApplication()).getTracker().setCurrentScreen(this, "Order", null);
                if (_order == null) {
                    _order = new MainMenuFragment();
                    isNewFragment = true;
                }
                break;
            case R.id.menu_status:
                ((MyApp)getApplication()).getTracker().setCurrentScreen(this, "Status", null);
                if (_status == null) {
                    _status = new StatusFragment();
                    isNewFragment = true;
                }
                break;
            case R.id.menu_call:
                ((MyApp)getApplication()).getTracker().setCurrentScreen(this, "Companies list", null);
                if (_call == null) {
                    _call = new CallFragment();
                    isNewFragment = true;
                }
                break;
            case R.id.menu_settings:
                ((MyApp)getApplication()).getTracker().setCurrentScreen(this, "Settings", null);
                if (_settings == null) {
                    _settings = new SettingsFragment();
                    isNewFragment = true;
                }
                break;
        }
        //
        //  Hide the current fragment and show the new one
        //
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Looked up while _selectedTab still names the old tab, so this is the old tab's top
        // fragment. Its views are disabled as well as hidden.
        CommonFragment curFrag = getTopFragment();
        if (curFrag != null) {
            Foreach.setEnabledRecursive(curFrag.getView(), false);
            fragTran.hide(curFrag);
        }

        // Changing _selectedTab between the two lookups makes getTopFragment return the new tab's
        // top, which may be a stacked fragment rather than the root.
        _selectedTab = menuId;

        CommonFragment newFrag = getTopFragment();
        if (newFrag != null) {
            //
            //  Order is important here. add() will auto show().
            //  So after the add() we must explicitly show() if the
            //  fragment was already attached once before.
            //
            if (isNewFragment) {
                fragTran.add(R.id.activity_mainmenu_frame, newFrag);
            } else {
                fragTran.show(newFrag);
                // Re-enables the views that were disabled when this fragment was last hidden.
                Foreach.setEnabledRecursive(newFrag.getView(), true);
            }
        }

        // Selecting the tab that is already current hides and then shows the same fragment within
        // this one transaction.
        fragTran.commit();
    }

    /**
     * Maps the current tab to its stack. The order tab uses the superclass stack and the other
     * tabs their own lists; any other id, including 0, gives null.
     */
    @Override protected ArrayList<CommonFragment> getCurrentFragmentStack() {
        switch (_selectedTab){
            case R.id.menu_order:
                return super.getCurrentFragmentStack();
            case R.id.menu_call:
                return call_fragment_stack;
            case R.id.menu_status:
                return status_fragment_stack;
            case R.id.menu_settings:
                return settings_fragment_stack;
            default:
                return null;
        }
    }

    /**
     * Returns the last pushed fragment of the current tab, or the tab's root when its stack is
     * null or empty. It returns null when _selectedTab is not a known tab id or that root has not
     * been created yet.
     */
    private CommonFragment getTopFragment() {
        ArrayList<CommonFragment> stack = getCurrentFragmentStack();

        if (stack == null || stack.isEmpty()) {
            switch (_selectedTab) {
                case R.id.menu_order:
                    return _order;
                case R.id.menu_status:
                    return _status;
                case R.id.menu_call:
                    return _call;
                case R.id.menu_settings:
                    return _settings;
            }
        } else {
            return stack.get(stack.size() - 1);
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            // Every permission starts as granted, so one missing from this result counts as
            // granted. Example: if only the two location permissions were asked for and fine
            // location was denied, the toast holds the still-denied text plus the location
            // paragraph.
            Map<String, Integer> perms = new HashMap<>();
            // Initialize the map with all permissions
            perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            // The loop below reads permissions and grantResults at the same index, so the two
            // arrays must have equal length. Entries in the result overwrite these defaults.
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            // Fill with actual results from user
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            // Check for all permissions
            if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Reached when any of the five permissions is not granted. Each group with a
                // denied permission then appends its own paragraph.
                String errorText = "\n\n" + getResources().getString(R.string.permission_still_denied);
                if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                        perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    errorText += "\n\n" + getResources().getString(R.string.permissions_location_gps_unavailable);
                }
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                        perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    errorText += "\n\n" + getResources().getString(R.string.permissions_accessing_file_system);
                }
                if(perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                    errorText += "\n\n" + getResources().getString(R.string.permission_denied_read_phone_state);
                }
                if(!errorText.isEmpty())
                    Toast.makeText(this, errorText + "\n\n", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a toast naming the display's density bucket when it is one of the six listed, then two
     * toasts with the raw horizontal and vertical dpi. Any other density gets only the two dpi
     * toasts.
     */
    private void tellMeDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int density = dm.densityDpi;

        switch(density)
        {
            case DisplayMetrics.DENSITY_LOW:
                Toast.makeText(this,"low density",Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Toast.makeText(this,"medium density",Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Toast.makeText(this,"high density",Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Toast.makeText(this,"xhigh density",Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Toast.makeText(this,"xxhigh density",Toast.LENGTH_LONG).show();
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                Toast.makeText(this,"xxxhigh density",Toast.LENGTH_LONG).show();
                break;
        }
        float dpi_x = dm.xdpi;
        float dpi_y = dm.ydpi;
        Toast.makeText(this,"xdpi="+dpi_x,Toast.LENGTH_LONG).show();
        Toast.makeText(this,"ydpi="+dpi_y,Toast.LENGTH_LONG).show();
    }
}
