/*
 * Stand-in for the Facebook sign-in that the personal-details screen offers. The Facebook SDK is
 * not served here, so this signs nobody in: it adds nothing to the screen and takes no activity
 * result.
 */
package dk.zalbenex.taxi.preference;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import dk.zalbenex.taxi.database.DbAdapter;

public class Facebook {

    private Facebook() {
    }

    /**
     * The sign-in for the details screen; container is where its button would go.
     */
    public static Facebook create(Activity activity, LayoutInflater inflater, DbAdapter dbHelper, ViewGroup container) {
        return new Facebook();
    }

    /**
     * @return true when the result belonged to the sign-in; never, as nobody signs in
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
