/*
 * Stand-in for the ad dialog of the outside ad service, which is not served here. It is a plain
 * Dialog: its caller sets the R.layout.ktx_ad content, and nothing is fetched or tracked.
 */
package dk.zalbenex.taxi.ads;

import android.app.Dialog;
import android.content.Context;

public class KTX_Ad_Dialog extends Dialog {

	public KTX_Ad_Dialog(Context context) {
		super(context);
	}
}
