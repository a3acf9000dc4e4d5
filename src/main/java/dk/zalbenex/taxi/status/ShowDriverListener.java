/*
 * Forwards a click on the show-driver button to the owning fragment's showDriverButton.
 */
package dk.zalbenex.taxi.status;

import android.view.View;

class ShowDriverListener implements View.OnClickListener {
    final StatusDetailedFragment outer;
    ShowDriverListener(StatusDetailedFragment o) { outer = o; }
    @Override
    public void onClick(View v) {
        outer.showDriverButton();
    }
}
