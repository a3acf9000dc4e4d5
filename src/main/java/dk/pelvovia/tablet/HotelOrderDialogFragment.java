/*
 * Shows a confirmation dialog for a hotel taxi order. newInstance stores the order fields and a
 * listener on a new fragment. onCreateDialog builds an AlertDialog whose rows show only the fields
 * that are neither empty nor hidden by configuration, and onResume enlarges its three buttons.
 * onSaveOrRestoreInstanceState passes the text fields through MyBundle but not the listener, so a
 * dialog rebuilt without a listener dismisses itself. Each button forwards to the matching
 * OnOrderSelectedListener method, and the listener decides what each choice means.
 */
package dk.pelvovia.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.view.BaseMenuItem;
import dk.zalbenex.taxi.common.CommonDialogFragment;

public class HotelOrderDialogFragment extends CommonDialogFragment {

    /**
     * A fragment without a listener, as one that the system recreates, dismisses its dialog.
     */
    public interface OnOrderSelectedListener {
        public void onPositiveButton();

        public void onNegativeButton();

        public void onNeutralButton();
    }

    /**
     * Assigned in onCreateDialog and read in onResume, which needs this same instance to reach the
     * dialog's buttons.
     */
    private AlertDialog _dialog;

    // Holds the params
    private String _name;
    private String _roomNumber;
    private String _toBuilding;
    private String _numberOfPassengers;
    private String _phoneNumber;
    private String _dateString;
    private OnOrderSelectedListener _listener;

    /**
     * Fields are set directly on the new instance. The listener exists only in this object, which
     * is why onCreateDialog checks it before building anything.
     */
    public static HotelOrderDialogFragment newInstance(String name, String roomNumber, String toBuilding, String numberOfPassengers, String phoneNumber, String dateString, String comment, String additionalPrompt, OnOrderSelectedListener listener) {
        HotelOrderDialogFragment frag = new HotelOrderDialogFragment();
        frag._name = name;
        frag._roomNumber = roomNumber;
        frag._toBuilding = toBuilding;
        frag._numberOfPassengers = numberOfPassengers;
        frag._phoneNumber = phoneNumber;
        frag._dateString = dateString;
        frag._listener = listener;
        return frag;
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle bundle) {
        // Each string field is passed to bundle.val and replaced with its result. _listener is not
        // among them, so after recreation it stays null.
        _name = bundle.val(_name);
        _roomNumber = bundle.val(_roomNumber);
        _toBuilding = bundle.val(_toBuilding);
        _numberOfPassengers = bundle.val(_numberOfPassengers);
        _phoneNumber = bundle.val(_phoneNumber);
        _dateString = bundle.val(_dateString);
    }

    @Override
    public synchronized Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a listener no button could act, so the fragment dismisses itself. It returns a
        // plain empty Dialog because onCreateDialog must still return one.
        if (_listener == null) {
            Log.w("DEBUG", "Don't know how to restore dialogue, dismissing it!");
            dismiss();
            return new Dialog(getActivity());
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.hotel_order_dialog, (ViewGroup) getView(), false);

        TextView name = (TextView) v.findViewById(R.id.order_dialog_name);
        TextView room = (TextView) v.findViewById(R.id.order_dialog_room);
        TextView toBuilding = (TextView) v.findViewById(R.id.order_dialog_to_building);
        TextView numberOfPassengers = (TextView) v.findViewById(R.id.order_dialog_number_of_passengers);
        TextView phone = (TextView) v.findViewById(R.id.order_dialog_phone);
        TextView dateString = (TextView) v.findViewById(R.id.order_dialog_date);

        // Configuration flags are read in one pass between open() and close(), so the helper is
        // not left open while the views are filled.
        mDbHelper.open();
        boolean nameLocked = mDbHelper.getConfigNameLocked();
        boolean roomHidden = mDbHelper.getConfigRoomHidden();
        boolean toBuildingHidden = mDbHelper.getConfigToBuildingHidden();
        boolean numberOfPassengersHidden = mDbHelper.getConfigNumberOfPassengersHidden();
        boolean commentHidden = mDbHelper.getConfigCommentHidden();
        mDbHelper.close();

        // A locked name gets no label text. Its visibility is decided further down from _name
        // alone, not from the lock flag.
        if (!nameLocked)
            name.setText(getString(R.string.contact_info_screen_name_label) + ": " + _name);

        // Room text is written only when the room is shown and not empty; in every other case the
        // row is hidden below anyway.
        if (!roomHidden && _roomNumber != null && !_roomNumber.equals(""))
            room.setText(getString(R.string.contact_info_screen_room_label) + ": " + _roomNumber);

        // Concatenation turns a null value into the text "null", giving label + ": null". The
        // visibility checks below hide such rows, so that text never shows for toBuilding,
        // passengers or phone.
        toBuilding.setText(getString(R.string.layout_hotel_to_building) + ": " + _toBuilding);
        numberOfPassengers.setText(getString(R.string.layout_hotel_number_of_passengers) + ": " + _numberOfPassengers);

        phone.setText(getString(R.string.contact_info_screen_phone_label) + ": " + _phoneNumber);

        // Phone visibility depends only on the value itself; no configuration flag is read for the
        // phone here.
        if (_phoneNumber == null || _phoneNumber.equals(""))
            phone.setVisibility(View.GONE);
        else
            phone.setVisibility(View.VISIBLE);

        dateString.setText(_dateString);

        if (_name == null || _name.equals(""))
            name.setVisibility(View.GONE);
        else
            name.setVisibility(View.VISIBLE);

        // A row is shown only when its flag is off and its value is non-empty. For example,
        // _roomNumber "" with roomHidden false still gives GONE.
        if (roomHidden || _roomNumber == null || _roomNumber.equals(""))
            room.setVisibility(View.GONE);
        else
            room.setVisibility(View.VISIBLE);

        if (roomHidden || _roomNumber == null || _roomNumber.equals(""))
            room.setVisibility(View.GONE);
        else
            room.setVisibility(View.VISIBLE);

        if (toBuildingHidden || _toBuilding == null || _toBuilding.equals(""))
            toBuilding.setVisibility(View.GONE);
        else
            toBuilding.setVisibility(View.VISIBLE);

        if (numberOfPassengersHidden || _numberOfPassengers == null || _numberOfPassengers.equals(""))
            numberOfPassengers.setVisibility(View.GONE);
        else
            numberOfPassengers.setVisibility(View.VISIBLE);

        BaseMenuItem.setListPositions(v);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_info_order_confirm_title)
                .setView(v)
                .setPositiveButton(R.string.contact_info_order_confirm_yes, new DialogInterface.OnClickListener() {
                    // An AlertDialog closes itself after any of its three builder buttons is
                    // clicked. The listener therefore only reacts to the choice, and a click does
                    // nothing more when _listener is null.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (_listener != null)
                            _listener.onPositiveButton();
                    }
                })
                .setNegativeButton(R.string.contact_info_order_confirm_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (_listener != null)
                            _listener.onNegativeButton();
                    }
                })
                .setNeutralButton(R.string.contact_info_order_confirm_edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (_listener != null)
                            _listener.onNeutralButton();
                    }
                });

        // The dialog is created before the text sizes are set and before setHugeCustomTitle, which
        // takes both the builder and the created dialog.
        _dialog = builder.create();

        // These sizes are in scaled pixels, the unit that TextView.setTextSize(float) uses.
        name.setTextSize(36);
        room.setTextSize(42);
        phone.setTextSize(42);
        dateString.setTextSize(36);
        setHugeCustomTitle(builder, _dialog, R.string.contact_info_order_confirm_title);
        return _dialog;
    }

    // The dialog buttons exist here, so their lines and text size are set in onResume()
    @Override
    public void onResume() {
        super.onResume();

        Button positiveButton = _dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = _dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button neutralButton = _dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        // Each of the three buttons gets room for two lines and size 42 text, the same size as the
        // room and phone rows.
        positiveButton.setLines(2);
        negativeButton.setLines(2);
        neutralButton.setLines(2);

        positiveButton.setTextSize(42);
        negativeButton.setTextSize(42);
        neutralButton.setTextSize(42);
    }
}
