/*
 * Shows an order confirmation dialog with the pickup address, an optional destination and an
 * optional payment method, and passes the user's yes or no to a listener. newInstance sets the
 * strings, the price and the listener. onSaveOrRestoreInstanceState carries the strings and the
 * price but not the listener. onCreateDialog builds the view and keeps the dialog in _dialog.
 * onResume runs after it, labels the positive button with the price and enlarges both buttons, so
 * it relies on _dialog already existing.
 */
package dk.zalbenex.taxi.mainmenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.BaseMenuItem;
import dk.zalbenex.taxi.common.CommonDialogFragment;

public class OrderDialogFragment extends CommonDialogFragment
{
	/**
	 * The positive callback receives the same FixedPrice given to newInstance, which may be null
	 * when no price is known.
	 */
	public interface OnOrderSelectedListener
	{
		void onPositiveButton(OrderReply.FixedPrice pickup_fixed_price);
		void onNegativeButton();
	}

	/**
	 * Assigned only in onCreateDialog; onResume and updatePositiveButtonLabel dereference it, so
	 * they must run after the dialog has been created.
	 */
	private AlertDialog          _dialog;
	private String               _addressString, _destinationAddressString, _paymentMethod;
	private OrderReply.FixedPrice _price;
	private OnOrderSelectedListener _listener;

	public static OrderDialogFragment newInstance(String addressString, String destinationAddressString, OrderReply.FixedPrice price, String paymentMethod, OnOrderSelectedListener listener)
	{
		OrderDialogFragment odf = new OrderDialogFragment();
		odf._addressString = addressString;
		odf._destinationAddressString = destinationAddressString;
		odf._price = price;
		odf._paymentMethod = paymentMethod;
		odf._listener = listener;

		return odf;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle mybndl)
	{
		// Only these four fields go through the bundle; _listener is left as it is, so a fragment
		// without a listener makes both buttons do nothing.
		_addressString = mybndl.val(_addressString);
		_destinationAddressString = mybndl.val(_destinationAddressString);
		_price = mybndl.val(_price);
		_paymentMethod = mybndl.val(_paymentMethod);
	}

	@Override
	public synchronized Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.order_dialog, (ViewGroup)getView(), false);
		TextView addressTitle = (TextView)ll.findViewById(R.id.order_dialog_address_title);
		TextView addressView = (TextView)ll.findViewById(R.id.order_dialog_address);
		TextView destinationTitle = (TextView)ll.findViewById(R.id.order_dialog_destination_address_title);
		TextView destinationAddressView = (TextView)ll.findViewById(R.id.order_dialog_destination_address);
		TextView paymentMethodTitle = (TextView)ll.findViewById(R.id.order_dialog_payment_method_title);
		TextView paymentMethodView = (TextView)ll.findViewById(R.id.order_dialog_payment_method);

		addressView.setText(_addressString);

		// With no destination, the pickup title is hidden along with the destination title and
		// value, leaving just the bare pickup address.
		if(_destinationAddressString != null)
		{
			destinationAddressView.setText(_destinationAddressString);
		}
		else
		{
			addressTitle.setVisibility(View.GONE);
			destinationTitle.setVisibility(View.GONE);
			destinationAddressView.setVisibility(View.GONE);
		}

		// A null payment method hides both its title and its value rather than showing an empty
		// row.
		if (_paymentMethod != null)
		{
			paymentMethodView.setText(_paymentMethod);
		}
		else {
			paymentMethodTitle.setVisibility(View.GONE);
			paymentMethodView.setVisibility(View.GONE);
		}

		BaseMenuItem.setListPositions(ll);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.order_confirm_title)
				.setView(ll)
				.setPositiveButton(R.string.order_confirm_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Guards against a fragment that has no listener; the dialog still closes
						// on the click.
						if(_listener != null)
						{
							_listener.onPositiveButton(_price);
						}
					}
				})
				.setNegativeButton(R.string.order_confirm_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if(_listener != null)
						{
							_listener.onNegativeButton();
						}
					}
				});
		// The dialog is built before the text sizes below are set; the sizes still apply because
		// they change the views inside ll, which the dialog shows.
		_dialog = builder.create();

		// Single-argument setTextSize is in scaled pixels; the destination views are sized even
		// when they were hidden above.
		addressTitle.setTextSize(36);
		addressView.setTextSize(42);
		destinationTitle.setTextSize(36);
		destinationAddressView.setTextSize(42);

		setHugeCustomTitle(builder, _dialog, R.string.order_confirm_title);
		return _dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// AlertDialog buttons exist only once the dialog has been shown, which DialogFragment does
		// before onResume, so labels and sizes are set here and not in onCreateDialog.
		updatePositiveButtonLabel();

		Button positive_button = _dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button negative_button = _dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		// Two lines leave room for the longer positive label that includes the price.
		positive_button.setLines(2);
		negative_button.setLines(2);
		positive_button.setTextSize(42);
		negative_button.setTextSize(42);
	}

	private String getPrintablePrice()
	{
		// A price whose amountLocalised() is "150" gives "150 " followed by the currency string; a
		// null price gives the waiting-for-price text.
		return _price != null ? _price.amountLocalised() + " " + getString(R.string.currency) : getString(R.string.mainmenu_waiting_for_price);
	}

	private void updatePositiveButtonLabel()
	{
		Button positive_button = _dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Without a price the button reads just the yes text; with one it reads the yes text, ": "
		// and the printable price, for example yes text + ": 150 " + currency.
		if (_price == null)
		{
			positive_button.setText(R.string.order_confirm_yes);
		}
		else
		{
			positive_button.setText(getString(R.string.order_confirm_yes) + ": " + getPrintablePrice());
		}
	}
}
