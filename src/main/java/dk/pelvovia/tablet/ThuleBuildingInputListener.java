/*
 * Handles a building entry from an input dialog: a single value is saved under the "thuleBuilding"
 * preference and set as the street number and letter of MainMenuFragment.thulePickupAddress.
 */
package dk.pelvovia.tablet;

import android.content.SharedPreferences;

import dk.zalbenex.taxi.common.InputDialogFragment;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;

class ThuleBuildingInputListener implements InputDialogFragment.OnInputValueSetListener {
  final TabletSettingsFragment tabletSettingsFragment;
  final SharedPreferences prefs;

  ThuleBuildingInputListener(TabletSettingsFragment tabletSettingsFragment, SharedPreferences prefs) {
    this.tabletSettingsFragment = tabletSettingsFragment;
    this.prefs = prefs;
  }

  @Override
  public boolean onValueSet(String input) {
    // apply updates the in-memory preferences at once and writes them to disk in the background.
    SharedPreferences.Editor editPrefs = prefs.edit();
    editPrefs.putString("thuleBuilding", input);
    editPrefs.apply();
    MainMenuFragment.thulePickupAddress.setStreetNumberAndLetter(input);
    return true;
  }

  @Override
  public boolean onValuesSet(String streetNumber, String postalInfo) {
    return true;
  }
}
