/*
 * Shows a tablet settings screen that stays locked until a password is accepted, and backs out by
 * itself after 30 seconds unless access is granted first. onCreateView wires each menu item to a
 * request method, starts that timeout, hides the protected items with handlePass(null) and fills
 * in values with updateGui. Text items open an editor fragment with startFragmentForResult and a
 * request code. onFragmentResult routes the returned fragment to the matching handle method, which
 * saves to mDbHelper, and then redraws. Toggle items save to mDbHelper as soon as they change.
 * Reads and writes are wrapped in mDbHelper.open() and close().
 */
package dk.pelvovia.tablet;

import android.app.Activity;
import android.location.Address;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.Foreach;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.utility.MyInput;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.PropertiesMenuItem;
import dk.pelvovia.view.SettingsMenuItem;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.common.InputDialogFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.OptionsFragment;
import dk.zalbenex.taxi.preference.AccountTabletFragment;
import dk.zalbenex.taxi.preference.AddressListFragment;
import dk.zalbenex.taxi.preference.MissingDetailsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

public class TabletSettingsFragment extends CommonFragment {
  /**
   * Container whose children handlePass shows or hides. Their order matters: only the children
   * after settings_password are locked.
   */
  private ViewGroup settings_menu;
  /**
   * One Timer per fragment instance. onCreateView schedules the timeout on it, and stopTimer
   * cancels it once access is granted.
   */
  private Timer timer = new Timer();
  private EditText settings_password;
  private TextView tablet_settings_text;
  private SettingsMenuItem settings_name_button;
  private CheckedMenuItem settings_name_locked_button;
  private CheckedMenuItem settings_phone_hidden_button;
  private CheckedMenuItem settings_room_hidden_button;
  private CheckedMenuItem settings_to_building_hidden_button;
  private CheckedMenuItem settings_number_of_passengers_hidden_button;
  private CheckedMenuItem settings_comment_hidden_button;
  private SettingsMenuItem settings_address_button;
  private PropertiesMenuItem settings_options_button;
  private SettingsMenuItem settings_comment_button;
  private SettingsMenuItem settings_account_button;

  /**
   * Passed as it is to OptionsFragment, together with the stored and available car properties.
   */
  private static final ArrayList<String> SpecialAttributes = new ArrayList<>(Arrays.asList(
      "R4", "R5", "LR", "R1", "11", "VP", "TS"));

  /**
   * Request codes tell onFragmentResult which editor returned, so each one must be distinct.
   */
  private static final int NAME_REQUEST_CODE = 1;
  private static final int ADDRESS_REQUEST_CODE = 2;
  private static final int OPTIONS_REQUEST_CODE = 3;
  private static final int COMMENT_REQUEST_CODE = 4;
  private static final int ACCOUNT_REQUEST_CODE = 5;

  public static TabletSettingsFragment newInstance() {
    return new TabletSettingsFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment and initialize the view
    View view = inflater.inflate(R.layout.tablet_settings, container, false);

    settings_menu = (ViewGroup) view.findViewById(R.id.settings_menu);

    settings_password = (EditText) view.findViewById(R.id.settings_password);
    // Returning false for empty text lets the editor's default action run. Non-empty text is
    // consumed and checked by handlePass.
    settings_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String pass = v.getText().toString();
        if (MyStrings.emptyOrNull(pass)) return false;
        handlePass(pass);
        return true;
      }
    });

    tablet_settings_text = (TextView) view.findViewById(R.id.tablet_settings_text);

    settings_name_button = (SettingsMenuItem) view.findViewById(R.id.settings_name_button);
    settings_name_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestName();
      }
    });

    // Leave the settings screen automatically unless access is granted within 30 seconds.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Timer runs its tasks on its own background thread, so the view work is wrapped in a
        // Runnable and posted to _handler. getActivity() may be null if the fragment has been
        // detached by the time the task fires.
        Runnable onTimer = () -> {
          MyInput.hideKeyboard(settings_password);
          Activity activity = getActivity();
          if (activity != null) activity.onBackPressed();
        };
        _handler.post(onTimer);
      }
    }, 30000);

    settings_name_locked_button = (CheckedMenuItem) view.findViewById(R.id.settings_name_locked_button);
    settings_name_locked_button.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
      @Override
      public void onChecked(CheckedMenuItem item, boolean checked) {
        requestNameLocked(checked);
      }
    });

    settings_phone_hidden_button = (CheckedMenuItem) view.findViewById(R.id.settings_phone_hidden_button);
    settings_phone_hidden_button.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
      @Override
      public void onChecked(CheckedMenuItem item, boolean checked) {
        requestPhoneHidden(checked);
      }
    });

    settings_room_hidden_button = (CheckedMenuItem) view.findViewById(R.id.settings_room_hidden_button);
    settings_room_hidden_button.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
      @Override
      public void onChecked(CheckedMenuItem item, boolean checked) {
        requestRoomHidden(checked);
      }
    });

    settings_to_building_hidden_button = (CheckedMenuItem) view.findViewById(R.id.settings_to_building_hidden_button);
    settings_to_building_hidden_button.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
      @Override
      public void onChecked(CheckedMenuItem item, boolean checked) {
        requestToBuildingHidden(checked);
      }
    });

    settings_number_of_passengers_hidden_button = (CheckedMenuItem) view.findViewById(R.id.settings_number_of_passengers_hidden_button);
    settings_number_of_passengers_hidden_button.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
      @Override
      public void onChecked(CheckedMenuItem item, boolean checked) {
        requestNumberOfPassengersHidden(checked);
      }
    });

    settings_comment_hidden_button = (CheckedMenuItem) view.findViewById(R.id.settings_comment_hidden_button);
    settings_comment_hidden_button.setVisibility(View.GONE);
    settings_comment_hidden_button.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
      @Override
      public void onChecked(CheckedMenuItem item, boolean checked) {
        requestCommentHidden(checked);
      }
    });

    settings_address_button = (SettingsMenuItem) view.findViewById(R.id.settings_address_button);
    settings_address_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestAddress();
      }
    });

    settings_options_button = (PropertiesMenuItem) view.findViewById(R.id.settings_options_button);
    settings_options_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestOptions();
      }
    });

    settings_comment_button = (SettingsMenuItem) view.findViewById(R.id.settings_comment_button);
    settings_comment_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestComment();
      }
    });

    settings_account_button = (SettingsMenuItem) view.findViewById(R.id.settings_account_button);
    settings_account_button.setOnClickListener(view1 -> {
      requestAccountInfo();
    });

    // Starts locked: the password field is shown, the status text is hidden, and every item after
    // the field is hidden.
    handlePass(null);

    // Runs after the lock state is set, so values are filled in whether or not the items are
    // visible yet.
    updateGui();

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Opens the keyboard on the password field so the password can be typed without tapping first.
    MyInput.showKeyboard(settings_password);
  }

  /**
   * Nothing is saved here. Every value shown is read back from mDbHelper in updateGui.
   */
  @Override
  public void onSaveOrRestoreInstanceState(MyBundle bundle) {

  }

  /**
   * Reads every stored setting in one open/close block and then pushes the values into the menu
   * items. It runs at creation, after each editor result, and after most toggles.
   */
  private void updateGui() {
    mDbHelper.open();
    String name = mDbHelper.getConfigName();
    String phone = mDbHelper.getConfigPhone();
    String eurobonus = mDbHelper.getConfigEurobonus();
    AccountInfo accountInfo = mDbHelper.getConfigAccountInfo();
    boolean nameLocked = mDbHelper.getConfigNameLocked();
    boolean phoneHidden = mDbHelper.getConfigPhoneHidden();
    boolean roomHidden = mDbHelper.getConfigRoomHidden();
    boolean toBuildingHidden = mDbHelper.getConfigToBuildingHidden();
    boolean numberOfPassengersHidden = mDbHelper.getConfigNumberOfPassengersHidden();
    boolean commentHidden = mDbHelper.getConfigCommentHidden();
    long addressId = mDbHelper.getConfigFixedAddressId();
    MyAddress address = null;
    // An id of 0 means no fixed address is stored, so address stays null and the item shows "?".
    if (addressId != 0) {
      address = mDbHelper.fetchOrderAddress(addressId).getAddress();
    }
    ArrayList<String> carProperties = mDbHelper.fetchConfigCarproperty();
    long numpeople = mDbHelper.getConfigNumPeople();
    String comment = mDbHelper.getConfigComments();
    mDbHelper.close();

    settings_name_button.setText(
        MissingDetailsFragment.format(mDbHelper, name, phone, eurobonus, accountInfo, null));
    settings_name_button.setTooltip(
        MissingDetailsFragment.formatTooltip(getActivity(), mDbHelper, name, phone, eurobonus, accountInfo, null));
    // setCheckedNoNotify leaves onChecked silent, so redrawing does not save the value again or
    // call updateGui in a loop through the request*Hidden methods.
    settings_name_locked_button.setCheckedNoNotify(nameLocked);
    settings_phone_hidden_button.setCheckedNoNotify(phoneHidden);
    settings_room_hidden_button.setCheckedNoNotify(roomHidden);
    settings_to_building_hidden_button.setCheckedNoNotify(toBuildingHidden);
    settings_number_of_passengers_hidden_button.setCheckedNoNotify(numberOfPassengersHidden);
    settings_comment_hidden_button.setCheckedNoNotify(commentHidden);
    // The same address is formatted with ", " for the one-line label and with "\n" for the
    // tooltip.
    settings_address_button.setText(address != null ? address.toFormattedString(getActivity(), ", ") : "?");
    settings_address_button.setTooltip(address != null ? address.toFormattedString(getActivity(), "\n") : "?");
    settings_options_button.setProperties(mDbHelper, carProperties, numpeople, true);
    settings_comment_button.setText(comment);
  }

  /**
   * Applies the lock state. pass is null before anything is entered. A non-null pass is checked,
   * the result is shown in tablet_settings_text, and the visibility of the menu children is then
   * set from whether a pass was entered and whether it was accepted.
   */
  private void handlePass(String pass) {
    boolean accessGranted = false;
    if (pass != null) {
      // The entered text is joined with a fixed character and the app's package name, and the MD5
      // of its UTF-8 bytes is compared as hex with a fixed digest. Case is ignored, so upper- and
      // lower-case hex both match.
      String password_md5 = MyStrings.md5FromUTF8(pass + "\u5869" + getActivity().getPackageName());
      accessGranted = password_md5.equalsIgnoreCase("a8b3edaf7d80dee76b47aff7f9088d37");
      // Cancelling the timer keeps the screen open once access is granted. After a denial the
      // timeout keeps running.
      if (accessGranted) stopTimer();
      // Builds the status HTML by text replacement. On success "*" becomes the amber font tag plus
      // "Access granted.)", and ")" becomes "</font>", giving "<b><font color="#ffc000">Access
      // granted.</font></b>". There is no "&" or "(" in it, so those two replacements change
      // nothing.
      String m = "<b>*</b>"
          .replace("&", "<br />")
          .replace("*", accessGranted
              ? "<font color=\"#ffc000\">Access granted.)"
              : "<font color=\"#ff8080\">Access denied.)")
          .replace("(", "<font color=\"#c0c0ff\">")
          .replace(")", "</font>")
          ;
      tablet_settings_text.setText(Html.fromHtml(m));
      // After any attempt the password field is hidden below, so there is no second try on this
      // screen.
      MyInput.hideKeyboard(settings_password);
    }
    boolean passEntered = pass != null;
    boolean accessDenied = !accessGranted;
    // Only the menu items after the password field are protected by the password.
    boolean foundPasswordField = false;
    // Per child: the password field is visible only until a pass is entered, and the status text
    // only after. A child later than the field is visible only when access is granted. Children
    // before the field are left as they are.
    for (View view : Foreach.childrenOf(settings_menu)) {
      if (view == settings_password) {
        view.setVisibility(passEntered ? View.GONE : View.VISIBLE);
      } else if (view == tablet_settings_text) {
        view.setVisibility(passEntered ? View.VISIBLE : View.GONE);
      } else if (foundPasswordField) {
        view.setVisibility(accessDenied ? View.GONE : View.VISIBLE);
      }
      // Set after the checks, so the field itself is not treated as protected but every later
      // child is.
      foundPasswordField |= (view == settings_password);
    }
    // Called once visibility is final, so setListPositions works on the menu as it will be shown.
    BaseMenuItem.setListPositions(settings_menu);
  }

  @Override
  public void onFragmentResult(int requestCode, final CommonFragment fragment) {
    Log.d("DEBUG", "-- debug -- :: onFragmentResult(" + requestCode + ", " + fragment.getClass().getSimpleName() + ") --> MainMenuFragment");

    // The cast follows the request code, so each code must be used only with its own fragment
    // type. A code not in the list skips saving but still redraws.
    switch (requestCode) {
      case NAME_REQUEST_CODE:
        handleNameResult((MissingDetailsFragment) fragment);
        break;
      case ADDRESS_REQUEST_CODE:
        handleAddressResult((AddressListFragment) fragment);
        break;
      case OPTIONS_REQUEST_CODE:
        handleOptionsResult((OptionsFragment) fragment);
        break;
      case COMMENT_REQUEST_CODE:
        handleCommentResult((CommentFragment) fragment);
        break;
      case ACCOUNT_REQUEST_CODE:
        handleAccountResult((AccountTabletFragment) fragment);
        break;
    }
    updateGui();
  }

  /**
   * Loads the current values so the details editor opens with them filled in.
   */
  private void requestName() {
    mDbHelper.open();
    String name = mDbHelper.getConfigName();
    String phone = mDbHelper.getConfigPhone();
    String eurobonus = mDbHelper.getConfigEurobonus();
    AccountInfo accountInfo = mDbHelper.getConfigAccountInfo();
    mDbHelper.close();

    CommonFragment fragment = MissingDetailsFragment.newInstance(
        phone, name, eurobonus, accountInfo, 0, null, null, false, true);
    startFragmentForResult(fragment, NAME_REQUEST_CODE);
  }

  /**
   * Saves all four returned fields, so a cleared field in the editor overwrites the stored value.
   */
  private void handleNameResult(MissingDetailsFragment fragment) {
    mDbHelper.open();
    fragment.getPhone();
    mDbHelper.setConfigName(fragment.getName());
    mDbHelper.setConfigPhone(fragment.getPhone());
    mDbHelper.setConfigEurobonus(fragment.getEurobonus());
    mDbHelper.setConfigAccountInfo(fragment.getAccount());
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fd");
  }

  /**
   * Unlike the other toggles, this one only saves. It shows no message and does not redraw.
   */
  private void requestNameLocked(boolean locked) {
    mDbHelper.open();
    mDbHelper.setConfigNameLocked(locked);
    mDbHelper.close();
  }

  /**
   * Saves the flag, shows a message and redraws, so the screen matches the stored value.
   */
  private void requestPhoneHidden(boolean hidden) {
    mDbHelper.open();
    mDbHelper.setConfigPhoneHidden(hidden);
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fd");
    updateGui();
  }

  private void requestRoomHidden(boolean hidden) {
    mDbHelper.open();
    mDbHelper.setConfigRoomHidden(hidden);
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fd");
    updateGui();
  }

  private void requestToBuildingHidden(boolean hidden) {
    mDbHelper.open();
    mDbHelper.setConfigToBuildingHidden(hidden);
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fd");
    updateGui();
  }

  private void requestNumberOfPassengersHidden(boolean hidden) {
    mDbHelper.open();
    mDbHelper.setConfigNumberOfPassengersHidden(hidden);
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fd");
    updateGui();
  }

  private void requestCommentHidden(boolean hidden) {
    mDbHelper.open();
    mDbHelper.setConfigCommentHidden(hidden);
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u01fd");
    updateGui();
  }

  /**
   * Asks for an address as free text, geocodes it, then opens AddressListFragment with the
   * matches. The chosen one comes back through onFragmentResult under ADDRESS_REQUEST_CODE. Both
   * callbacks do the same apart from storing the institution.
   */
  private void requestAddress() {
    startDialogFragment(InputDialogFragment.newInstance(
        R.string.address_input_title,
        "",
        new InputDialogFragment.OnInputValueSetListener() {
          @Override
          public boolean onValueSet(String enteredAddress) {
            // Extract a guess at the street number part of the entered address.
            Matcher tmatch = MyAddress.StreetNumberInAddress.matcher(enteredAddress);

            // matches() needs the whole text to fit StreetNumberInAddress. When it does not, the
            // guess is null.
            final String enteredAddressStreetNumberGuess = tmatch.matches() ? tmatch.group(1) : null;
            MyGeocoder.getAddress(getActivity(), _handler,
                new MyGeocoder.OnGetAddressByName() {
                  @Override
                  public void handleGetAddressByName(List<Address> addressList) {
                    // Runs when the geocoder answers, so the list screen opens after the dialog
                    // callback has already returned.
                    TabletSettingsFragment.this.startFragmentForResult(AddressListFragment.newInstance(
                        TabletSettingsFragment.this.getString(R.string.address_input_choose),
                        true, addressList, enteredAddressStreetNumberGuess), ADDRESS_REQUEST_CODE);
                  }
                }, enteredAddress);
            return true;
          }
          @Override
          public boolean onValuesSet(String institution, String enteredAddress) {
            // Extract a guess at the street number part of the entered address.
            Matcher tmatch = MyAddress.StreetNumberInAddress.matcher(enteredAddress);
            final String enteredAddressStreetNumberGuess = tmatch.matches() ? tmatch.group(1) : null;

            // Stored before geocoding, so the institution is kept even if no address is picked
            // afterwards.
            TabletSettingsFragment.this.persistInstitution(institution);
            MyGeocoder.getAddress(getActivity(), _handler,
                                  new MyGeocoder.OnGetAddressByName() {
                                    @Override
                                    public void handleGetAddressByName(List<Address> addressList) {
                                      TabletSettingsFragment.this.startFragmentForResult(AddressListFragment.newInstance(
                                          TabletSettingsFragment.this.getString(R.string.address_input_choose),
                                          true, addressList, enteredAddressStreetNumberGuess), ADDRESS_REQUEST_CODE);
                                    }
                                  }, enteredAddress);
            return true;
          }
          }),
        "inputdialog");
  }

  /**
   * Loads the stored tablet account so the account editor opens with it filled in.
   */
  private void requestAccountInfo() {
    mDbHelper.open();
    String accountName = mDbHelper.getConfigTabletAccountName();
    String accountPassword = mDbHelper.getConfigTabletAccountPassword();
    String accountNumber = mDbHelper.getConfigTabletAccountNumber();
    mDbHelper.close();

    CommonFragment fragment = AccountTabletFragment.newInstance(
        accountName, accountPassword, accountNumber);
    startFragmentForResult(fragment, ACCOUNT_REQUEST_CODE);
  }

  /**
   * A null name leaves the stored institution as it is.
   */
  private void persistInstitution(String institutionName) {
    if (institutionName != null) {
      mDbHelper.open();
      mDbHelper.setConfigInstitution(institutionName);
      mDbHelper.close();
    }
  }

  /**
   * Stores the picked address as the fixed address. The id arrives as a string and is parsed here.
   */
  private void handleAddressResult(final AddressListFragment fragment) {
    String addrId_str = fragment.getAddressId_str();
    long addrId = 0;
    try {
      addrId = Long.parseLong(addrId_str);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // 0 covers a parse failure (a null or non-numeric id is caught above) and a literal "0". Both
    // save nothing and show no message.
    if (addrId == 0) {
      return;
    }
    mDbHelper.open();
    mDbHelper.setConfigFixedAddressId(addrId);
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e5");
  }

  /**
   * Loads the chosen car properties, the full list of available ones and the passenger count for
   * OptionsFragment.
   */
  private void requestOptions() {
    mDbHelper.open();
    ArrayList<String> carProperties = mDbHelper.fetchConfigCarproperty();
    ArrayList<OrderReply.Attribute> carpropertyList = mDbHelper.getCarpropertyList();
    long numpeople = mDbHelper.getConfigNumPeople();
    mDbHelper.close();

    CommonFragment fragment = OptionsFragment.newInstance(
        carProperties, numpeople, carpropertyList, SpecialAttributes);
    startFragmentForResult(fragment, OPTIONS_REQUEST_CODE);
  }

  /**
   * Writes the chosen attributes and passenger count back. updateGui then shows them on the
   * options item.
   */
  private void handleOptionsResult(OptionsFragment fragment) {
    mDbHelper.open();
    mDbHelper.createConfigCarproperty(fragment.getAttributes());
    mDbHelper.setConfigNumPeople(fragment.getNumPeople());
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00e6");
  }

  /**
   * Loads the stored comment so the editor opens with it.
   */
  private void requestComment() {
    mDbHelper.open();
    String comment = mDbHelper.getConfigComments();
    mDbHelper.close();
    CommonFragment fragment = CommentFragment.newInstance(comment, false);
    startFragmentForResult(fragment, COMMENT_REQUEST_CODE);
  }

  private void handleCommentResult(CommentFragment fragment) {
    mDbHelper.open();
    mDbHelper.setConfigComments(fragment.getComment());
    mDbHelper.close();
    CommonUtilities.displayMessage(getActivity(), '\u00bf', "\u00f8");
  }

  /**
   * Saves all three account fields. Unlike the other handlers it shows no message.
   */
  private void handleAccountResult(AccountTabletFragment fragment) {
    mDbHelper.open();
    mDbHelper.setConfigTabletAccountName(fragment.getAccountName());
    mDbHelper.setConfigTabletAccountPassword(fragment.getAccountPassword());
    mDbHelper.setConfigTabletAccountNumber(fragment.getAccountNumber());
    mDbHelper.close();
  }

  /**
   * cancel drops the pending timeout task and purge clears it from the queue. After cancel this
   * Timer accepts no new tasks.
   */
  public void stopTimer() {
    timer.cancel();
    timer.purge();
  }
}
