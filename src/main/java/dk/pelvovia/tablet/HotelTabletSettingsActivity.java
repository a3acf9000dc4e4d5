/*
 * Hosts the tablet settings fragment full-screen under android.R.id.content after applying the
 * saved language, and stops that fragment's timer when the user backs out.
 */
package dk.pelvovia.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonActivity;

public class HotelTabletSettingsActivity extends CommonActivity {


    private Fragment fragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HotelTabletSessionSingleton.getInstance().setLanguageToPrefs(HotelTabletSettingsActivity.this);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by tag first means that after a recreation the fragment restored by the
        // manager is reused instead of a second copy being added.
        fragment = fragmentManager.findFragmentByTag("TabletSettingsFragment");

        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new TabletSettingsFragment();
            fragmentTransaction.add(android.R.id.content, fragment, "TabletSettingsFragment");
            fragmentTransaction.commit();
        }
    }


    public void didPressBackButton(View v) {
        Log.d(getClass().getSimpleName(), "didPressBackButton");

        finish();
    }


    @Override
    public void onBackPressed() {
        // The field is cast to TabletSettingsFragment for stopTimer, so whatever
        // onSaveOrRestoreInstanceState stores in it must be of that type.
        super.onBackPressed();
        ((TabletSettingsFragment) fragment).stopTimer();

        finish();
    }

    //------------------------//
    //--   Api functions.   --//
    //------------------------//

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle myBundle, FragmentManager fragmentManager) {
        // Hands the current field and the fragment manager to myBundle.val and keeps the fragment
        // it returns.
        fragment = myBundle.val(fragment, fragmentManager);
    }
}
