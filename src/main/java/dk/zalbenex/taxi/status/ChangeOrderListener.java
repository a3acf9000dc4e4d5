/*
 * Starts the change-order flow for the fragment it holds. It logs a select-content analytics
 * event, reads the booking's order through the fragment's database helper, and copies the order's
 * stored time into the fragment's _pickupTime. It then opens the date dialog wired to the
 * fragment's _dateSetListener. Nothing opens when no order row exists.
 */
package dk.zalbenex.taxi.status;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.DateDialogFragment;

import java.util.GregorianCalendar;

class ChangeOrderListener implements View.OnClickListener {
    final StatusDetailedFragment outer;
    ChangeOrderListener(StatusDetailedFragment o) { outer = o; }
    @Override
    public void onClick(View v) {

        // Get tracker.
        MyApp application = (MyApp) outer.getActivity().getApplication();
        FirebaseAnalytics mTracker = application.getTracker();

        Bundle button_mainoption_changeorder = new Bundle();
        button_mainoption_changeorder.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Status detail");
        button_mainoption_changeorder.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
        button_mainoption_changeorder.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Change order");

        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, button_mainoption_changeorder);

        outer.mDbHelper.open();
        OrderObject orderObj = outer.mDbHelper.fetchOrderObject(outer._bookref);
        outer.mDbHelper.close();

        if (orderObj != null) {
            if (outer._pickupTime == null)
                outer._pickupTime = new GregorianCalendar(0,0,0,0,0);
            // getDate() holds seconds and setTimeInMillis wants milliseconds, so 90 becomes 90000.
            // The placeholder calendar above exists only so this call has an object to update.
            outer._pickupTime.setTimeInMillis(orderObj.getDate() * 1000); // Note the *1000
            outer.startDialogFragment(DateDialogFragment.newInstance(outer._pickupTime, outer._dateSetListener), "datedialog");
        }
    }
}
