/*
 * Collects a customer's phone number and name before the caller continues. It also offers a
 * department entry panel, an optional account login button and, in session-only mode, a payment
 * method row. newInstance stores the starting values in fields, and onSaveOrRestoreInstanceState
 * passes the same fields through MyBundle. onCreateView inflates the layout, wires the fields and
 * their consent dialogs, and registers a broadcast receiver that refreshes the payment row;
 * onDestroyView unregisters it. The static format and formatTooltip methods read the phone-hidden
 * setting and an account label from the database and build a one-line summary and a bold-labelled
 * multi-line summary.
 */
package dk.zalbenex.taxi.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.ActionButton;
import dk.pelvovia.view.CheckedMenuItem;
import dk.pelvovia.view.SettingsMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Values given to newInstance live in plain fields rather than in fragment arguments, so they
 * survive recreation only through onSaveOrRestoreInstanceState.
 */
public class MissingDetailsFragment extends CommonFragment {
	private AccountInfo _account;
	/**
	 * Starting phone number; getPhone returns it instead of the field text when that text is not
	 * all digits.
	 */
	private String _phone;
	private String _name;
	private String _eurobonus;
	private String _initials;
	private String _project;
	/**
	 * Department, initials and project change together: the department button sets them, and
	 * AccountListItem resets them when the account selection changes.
	 */
	private long _department;
	private boolean _allowLogin;
	private EditText _projectEdit;
	private EditText _initialsEdit;
	private EditText _departmentEdit;
	private OrderReply.Account _enteringDepartment;
	private ActionButton _departmentButton;
	private ViewGroup _departmentLayout;
	private ViewGroup _standardLayout;
	private EditText _phoneField;
	/**
	 * When true, the database phone-hidden setting is skipped and the phone field always stays
	 * visible.
	 */
	private boolean _doNotHidePhone;
	private EditText _nameField;
	private EditText _eurobonusField;
	private ActionButton _logIn;
	private Facebook _facebook;
	private SettingsMenuItem _paymentMenuItem;
	private View _paymentMenuItemSeparator;
	/**
	 * When true, the payment row is shown and read from MySessionPreferences; otherwise it is
	 * hidden, and refreshPaymentMethodRow reads MyPreferences.
	 */
	private boolean _onlySession = false;


	/**
	 * Same as the full factory with doNotHidePhone and onlySession both false.
	 */
	public static MissingDetailsFragment newInstance(String phone, String name, String eurobonus, AccountInfo account, long department, String initials, String project, boolean allowLogin) {
		return MissingDetailsFragment.newInstance(phone, name,eurobonus, account, department, initials, project, allowLogin, false);
	}

	/**
	 * Same as the full factory with onlySession false.
	 */
	public static MissingDetailsFragment newInstance(String phone, String name, String eurobonus, AccountInfo account, long department, String initials, String project, boolean allowLogin, boolean doNotHidePhone) {
		return MissingDetailsFragment.newInstance(phone, name,eurobonus, account, department, initials, project, allowLogin, doNotHidePhone, false);

	}

	/**
	 * Only fills fields; views are created later in onCreateView and read these values in
	 * getGUIElements.
	 */
	public static MissingDetailsFragment newInstance(String phone, String name, String eurobonus, AccountInfo account, long department, String initials, String project, boolean allowLogin, boolean doNotHidePhone, boolean onlySession) {
		MissingDetailsFragment f = new MissingDetailsFragment();
		f._phone = phone;
		f._name = name;
		f._eurobonus = eurobonus;
		f._account = account;
		f._department = department;
		f._initials = initials;
		f._project = project;
		f._allowLogin = allowLogin;
		f._doNotHidePhone = doNotHidePhone;
		f._onlySession = onlySession;
		return f;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle) {
		_phone = bundle.val(_phone);
		_name = bundle.val(_name);
		_eurobonus = bundle.val(_eurobonus);
		_account = bundle.val(_account);
		_department = bundle.val(_department);
		_initials = bundle.val(_initials);
		_project = bundle.val(_project);
		_allowLogin = bundle.val(_allowLogin);
		_doNotHidePhone = bundle.val(_doNotHidePhone);
		_onlySession = bundle.val(_onlySession);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 final Bundle savedInstanceState) {
		// Runs before refreshPaymentMethodRow below, which reads the selected method from
		// MySessionPreferences in session-only mode.
		MySessionPreferences.INSTANCE.init();

		// Paired with the unregisterReceiver in onDestroyView, so each created view holds exactly
		// one registration of mHandleMessageReceiver.
		getActivity().registerReceiver(mHandleMessageReceiver,
				new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));


		View v = inflater.inflate(R.layout.missingdetails, container, false);
		// Must run before the focus listeners below, because it assigns _nameField and
		// _phoneField.
		getGUIElements(v);

		// Built inside the standard layout; onActivityResult later hands activity results to it
		// first.
		_facebook = Facebook.create(getActivity(), inflater, mDbHelper, (ViewGroup) v.findViewById(R.id.account_standard_layout));

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


		// Each time the name field gains focus, an analytics event is logged. Until the user
		// accepts the consent dialog, the dialog appears again on every focus: yes stores
		// name_status true in gdpr_settings, and no only clears focus.
		_nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					FirebaseAnalytics e_tracker = ((MyApp) getActivity().getApplication()).getTracker();
					Bundle e_bundle = new Bundle();
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit name");
					e_tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, e_bundle);

					Boolean dialogdisplay = getActivity().getSharedPreferences("gdpr_settings", Context.MODE_PRIVATE).getBoolean("name_status", false);
					if (!dialogdisplay) {
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setTitle(R.string.gpdr_field_dialog_title);
						adb.setMessage(R.string.gpdr_field_dialog_message_name);
						adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final SharedPreferences prefs = getActivity().getSharedPreferences("gdpr_settings", Context.MODE_PRIVATE);
								final SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("name_status", true);
								edit.commit();
							}
						});
						adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								_nameField.clearFocus();
							}
						});
						AlertDialog ad = adb.create();
						ad.show();
					}
				}
			}
		});

		// Same consent flow as the name field, keyed on phone_status, with its own analytics
		// variant.
		_phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					FirebaseAnalytics e_tracker = ((MyApp) getActivity().getApplication()).getTracker();
					Bundle e_bundle = new Bundle();
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Edit phone number");
					e_tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, e_bundle);

					Boolean dialogdisplay = getActivity().getSharedPreferences("gdpr_settings", Context.MODE_PRIVATE).getBoolean("phone_status", false);
					if (!dialogdisplay){
						AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
						adb.setTitle(R.string.gpdr_field_dialog_title);
						adb.setMessage(R.string.gpdr_field_dialog_message_phone);
						adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final SharedPreferences prefs = getActivity().getSharedPreferences("gdpr_settings", Context.MODE_PRIVATE);
								final SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("phone_status", true);
								edit.commit();
							}
						});
						adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								_phoneField.clearFocus();
							}
						});
						AlertDialog ad=adb.create();
						ad.show();
					}
				}
			}
		});


		_paymentMenuItem = (SettingsMenuItem)v.findViewById(R.id.missingdetails_payment_button);
		_paymentMenuItemSeparator = v.findViewById(R.id.missingdetails_payment_separator);

		// Session-only mode shows the payment row and fills in its label right away; otherwise the
		// row and its separator are removed from the layout.
		if (_onlySession) {
			_paymentMenuItem.setVisibility(View.VISIBLE);
			_paymentMenuItemSeparator.setVisibility(View.VISIBLE);
			refreshPaymentMethodRow();
		} else {
			_paymentMenuItem.setVisibility(View.GONE);
			_paymentMenuItemSeparator.setVisibility(View.GONE);
		}

		// The click listener is attached in both modes; while the row is GONE it cannot be
		// clicked.
		_paymentMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePaymentButtonClick(v);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(mHandleMessageReceiver);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		// Blocks closing only when getPhone returns null, which happens when the field holds a
		// non-digit entry and the stored _phone is null. An empty field returns an empty string
		// and passes this check.
		if (getPhone() == null) {
			MyApplication.INSTANCE.longToast(getString(R.string.missing_number));
		} else {
			super.finish();
		}
	}

	private void refreshPaymentMethodRow() {
		// -1 means no method is selected; in that case the row keeps whatever text it already
		// shows.
		int method = -1;

		if (_onlySession) {
			method = MySessionPreferences.INSTANCE.getSelectedPaymentMethod();
		} else {
			method = MyPreferences.INSTANCE.getSelectedPaymentMethod();
		}

		if (method != -1) {
			// Maps the stored integer back to its cell type so the row shows the same label as the
			// payment settings screen.
			final PaymentSettingsFragment.PaymentMethodCellType mct = PaymentSettingsFragment.PaymentMethodCellType.valueOfInt(method);
			_paymentMenuItem.setText(mct.getLabel());
		}
	}

	/**
	 * Logs and opens mDbHelper; callers must pair it with closeDB.
	 */
	private void openDB() {
		Log.d("DEBUG", "-- debug -- :: openDB() --> SettingsFragment");
		mDbHelper.open();
	}

	private void closeDB() {
		Log.d("DEBUG", "-- debug -- :: closeDB() --> SettingsFragment");
		mDbHelper.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the Facebook helper reports true, the failure event is logged and the result stops
		// here. Otherwise the success event is logged and the result is forwarded to the
		// superclass.
		if (_facebook.onActivityResult(requestCode, resultCode, data)) {
			FirebaseAnalytics e_tracker = ((MyApp) getActivity().getApplication()).getTracker();
			Bundle e_bundle = new Bundle();
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Login with facebook fail");
			e_tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, e_bundle);
		} else {
			FirebaseAnalytics e_tracker = ((MyApp) getActivity().getApplication()).getTracker();
			Bundle e_bundle = new Bundle();
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Login with facebook success");
			e_tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, e_bundle);

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Traces: a blank field gives ""; "12345678" is returned as typed; "12 34" fails the
	 * digits-only match and yields the stored _phone, which may be null.
	 */
	public String getPhone() {
		String ret = _phoneField.getText().toString();
		if (ret == null || ret.trim().isEmpty())
			return "";
		String num = _phoneField.getText().toString();
		if (num.matches("^\\d+$") == false) // Not a number: keep the stored phone.
			ret = _phone;
		else {
			ret = _phoneField.getText().toString();
		}
		return ret;
	}

	public String getName() {
		return _nameField.getText().toString();
	}

	/**
	 * Always returns an empty string, whatever _eurobonus holds.
	 */
	public String getEurobonus() {
		return "";
	}

	public AccountInfo getAccount() {
		return _account;
	}

	public long getDepartment() {
		return _department;
	}

	public String getInitials() {
		return _initials;
	}

	public String getProject() {
		return _project;
	}

	/**
	 * Looks up the views, fills them from the stored fields, and wires the done, department and
	 * login buttons. For the phone-hidden setting it opens and closes the database.
	 */
	private void getGUIElements(View v) {
		_standardLayout = (ViewGroup) v.findViewById(R.id.account_standard_layout);

		TextView title = (TextView) v.findViewById(R.id.missingdetails_title);
		_phoneField = (EditText) v.findViewById(R.id.missingdetails_phone);
		_phoneField.setText(_phone);
		// Limits phone entry to eight characters.
		_phoneField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		// Counts whether the phone and the name were both pre-filled; only when count reaches 2
		// does the title switch to the details wording.
		int count = 0;

		if (_phone != null && _phone.trim().isEmpty() == false)
			++count;
		TextView phoneTitle = (TextView) v.findViewById(R.id.missingdetails_phone_title);
		TextView phoneFooter = (TextView) v.findViewById(R.id.missingdetails_phone_footer);
		_nameField = (EditText) v.findViewById(R.id.missingdetails_name);
		_nameField.setText(_name);
		if (_name != null && _name.trim().isEmpty() == false)
		{
			++count;
		}
		TextView eurobonusTitle = (TextView) v.findViewById(R.id.missingdetails_eurobonus_title);
		if (count == 2)
			title.setText(getString(R.string.missingdetails_details_title));

		final Button button = (Button) v.findViewById(R.id.missingdetails_done_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish runs only when checkEurobonus passes, and finish itself still applies the
				// phone check.
				if (checkEurobonus())
					finish();
			}
		});

		_departmentLayout = (ViewGroup) v.findViewById(R.id.account_department_layout);
		_departmentEdit = (EditText) v.findViewById(R.id.account_department_edit);
		_projectEdit = (EditText) v.findViewById(R.id.account_project_edit);
		_initialsEdit = (EditText) v.findViewById(R.id.account_initials_edit);
		_departmentButton = (ActionButton) v.findViewById(R.id.account_department_button);
		_departmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Example: with a range of 100 to 199, entering 150 stores the department,
					// initials, project and the matching account. Entering 250 changes nothing.
					// Non-numeric text throws NumberFormatException, which is swallowed below. In
					// every case the panel then switches back to the standard layout.
					long departmentNumber = Long.valueOf(_departmentEdit.getText().toString());
					String initiales = _initialsEdit.getText().toString();
					String project = _projectEdit.getText().toString();

					if (_enteringDepartment.departmentMin <= departmentNumber
							&&
							departmentNumber <= _enteringDepartment.departmentMax)
					{
						_department = departmentNumber;
						_initials = initiales;
						_project = project;
						_account = AccountInfo.accountId(_enteringDepartment.num);
					}
				}
				catch (NumberFormatException e) {

				}

				showEnterDepartment(false);
			}
		});
		// The login button is wired and made visible only when login is allowed; otherwise its
		// visibility comes from the layout.
		if (_allowLogin) {
			_logIn = (ActionButton) v.findViewById(R.id.account_login);
			_logIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FirebaseAnalytics e_tracker = ((MyApp) getActivity().getApplication()).getTracker();
					Bundle e_bundle = new Bundle();
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
					e_bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Use account");
					e_tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, e_bundle);

					startFragment(AccountFragment.newInstance());
				}
			});
			_logIn.setVisibility(View.VISIBLE);
		}

		// The phone field, title and footer are hidden only when the database setting says so and
		// the caller did not force the phone to stay visible.
		if (_doNotHidePhone == false) {
			mDbHelper.open();
			boolean hidePhone = mDbHelper.getConfigPhoneHidden();
			mDbHelper.close();

			if (hidePhone == true) {
				_phoneField.setVisibility(View.GONE);
				phoneTitle.setVisibility(View.GONE);
				phoneFooter.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true when there is no EuroBonus field. Otherwise the text is uppercased back into
	 * the field, so "eb123456789" becomes "EB123456789" and passes "EB" plus nine digits. An empty
	 * entry is valid; any other mismatch shows an alert and returns false.
	 */
	private boolean checkEurobonus() {
			Boolean valid = true;

		if (_eurobonusField != null) {
			String eb_str = _eurobonusField.getText().toString();
			String eb = eb_str.toUpperCase();
			_eurobonusField.setText(eb);


				eb_str = _eurobonusField.getText().toString();
				if (eb_str.length() == 0)
					valid = true;
				else {
					Pattern pattern = Pattern.compile("^EB\\d{9}$");
					Matcher matcher = pattern.matcher(eb_str);
					if (!matcher.matches() || eb_str.length() < 11)
					{
						valid = false;
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
						alert.setTitle(R.string.missingdetails_eurobonus);
						alert.setMessage(R.string.missingdetails_eurobonus_wrong_format);
						alert.setPositiveButton(R.string.alert_dialog_ok, null);
						alert.show();
					} else {
						valid = true;
					}
				}
			}
			return valid;
	}

	/**
	 * Shows exactly one of the two layouts: true shows the department panel and false restores the
	 * standard one.
	 */
	private void showEnterDepartment(boolean show)
	{
		_standardLayout.setVisibility(show ? View.GONE : View.VISIBLE);
		_departmentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens and closes mDbHelper itself. Example: name "Ann", phone null, phone shown, no payment
	 * method and account label "A1" give "Ann : ? : A1". A non-empty payment method takes
	 * precedence over the account label, and with neither the cash label is used.
	 */
	public static String format(DbAdapter mDbHelper, String name, String phone, String eurobonus, AccountInfo account, String paymentMethod) {
		mDbHelper.open();
		String accLabel = null;
		if (account != null)
			accLabel = account.getLabel(mDbHelper);
		boolean hidePhone = mDbHelper.getConfigPhoneHidden();
		mDbHelper.close();

		if (name == null || name.isEmpty())
			name = "?";
		// A hidden phone drops the whole " : phone" part rather than showing "?".
		String ret = name + (hidePhone ? "" : " : " + (phone == null || phone.isEmpty() ? "?" : phone));
		Context ctx = MyApplication.getApplicationContext();

		if (paymentMethod != null && paymentMethod.length() > 0) {
			ret += (MyStrings.emptyOrNull(paymentMethod)) ? (" : " + ctx.getString(R.string.settings_payment_method_cash)) : (" : " + paymentMethod);
		} else if (accLabel != null && !accLabel.isEmpty())
			ret += (MyStrings.emptyOrNull(accLabel)) ? " : ?": " : " + accLabel;
		else
			ret += (" : " + ctx.getString(R.string.settings_payment_method_cash));
		return ret;
	}

	/**
	 * Follows the same precedence as format: payment method, then account, then cash. Lines are
	 * separated by newlines, and each label is bold. The account appears as its id followed by its
	 * label in parentheses.
	 */
	public static CharSequence formatTooltip(Context context, DbAdapter mDbHelper, String name, String phone, String eurobonus, AccountInfo account, String paymentMethod) {
		mDbHelper.open();
		String accLabel = null;
		if (account != null)
			accLabel = account.getLabel(mDbHelper);
		boolean hidePhone = mDbHelper.getConfigPhoneHidden();
		mDbHelper.close();

		final String missing = "?";

		SpannableStringBuilder sb = new SpannableStringBuilder();

		// Records the length before appending a label so the bold span covers only that label, not
		// the ": " or the value after it.
		int sbFrom = sb.length();
		sb.append(context.getString(R.string.missingdetails_name));
		sb.setSpan(new StyleSpan(Typeface.BOLD), sbFrom, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		sb.append(": ");

		sb.append(name == null || name.isEmpty() ? missing : name);
		sb.append('\n');

		// With the phone hidden, the name line still ends in a newline, and the next branch adds
		// another, so an empty line separates them.
		if (!hidePhone) {
			sbFrom = sb.length();
			sb.append(context.getString(R.string.missingdetails_phone));
			sb.setSpan(new StyleSpan(Typeface.BOLD), sbFrom, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			sb.append(": ");
			sb.append(phone == null || phone.isEmpty() ? missing : phone);
		}

		if (paymentMethod != null && paymentMethod.length() > 0) {
			sb.append('\n');

			sbFrom = sb.length();
			sb.append(context.getString(R.string.mainmenu_payment_prefix));
			sb.setSpan(new StyleSpan(Typeface.BOLD), sbFrom, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			sb.append(": ");

			sb.append((paymentMethod == null || paymentMethod.isEmpty()) ? context.getString(R.string.settings_payment_method_cash) : paymentMethod);
		} else if (accLabel != null && !accLabel.isEmpty()) {
			sb.append('\n');

			sbFrom = sb.length();
			sb.append(context.getString(R.string.account_number_prefix));
			sb.setSpan(new StyleSpan(Typeface.BOLD), sbFrom, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			sb.append(": ");
			sb.append(accLabel == null || accLabel.isEmpty() ? missing : (account.accountId + "(" + accLabel + ")"));
		}
		else
		{
			sb.append('\n');

			sbFrom = sb.length();
			sb.append(context.getString(R.string.mainmenu_payment_prefix));
			sb.setSpan(new StyleSpan(Typeface.BOLD), sbFrom, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			sb.append(": ");
			sb.append(context.getString(R.string.settings_payment_method_cash));
		}

		return sb;
	}

	/**
	 * Opens the payment settings screen with true, so the selection flows back through the
	 * broadcast that refreshes this row.
	 */
	private void handlePaymentButtonClick(View view) {
		Log.d("DEBUG", "-- debug -- :: handlePaymentButtonClick() --> SettingsFragment");
		startFragment(PaymentSettingsFragment.newInstance(true));
	}

	/**
	 * Refreshes the payment method row on broadcast messages.
	 */
	private final CommonUtilities.CommonReceiver mHandleMessageReceiver =
			new CommonUtilities.CommonReceiver() {
				@Override
				public void onReceive(char ctrl, String data) {

					Log.d("DEBUG", "-- debug -- CommonReceiver() -> :: onReceive() --> MainMenuFragment");

					// Acts only on the one listed control character, and within it on the two
					// listed data values; any other message is ignored.
					if (ctrl == '\u00bf') {
						switch (data) {
							case "\u00e2":
							case "\u00eb":
								refreshPaymentMethodRow();
								break;
							default:
								break;
						}
					}
				}
			};

	/**
	 * A checkable row for one account. Its check mark mirrors whether the row's account equals the
	 * fragment's selected _account.
	 */
	private class AccountListItem extends CheckedMenuItem implements CheckedMenuItem.OnCheckedChangeListener {
		public AccountListItem() {
			super(getActivity(), true);
			this.setOnCheckedChangeListener(this);
		}

		private AccountInfo _itemAccount;

		void setAccount(AccountInfo ai) {
			_itemAccount = ai;
			// Needs mDbHelper to look up the label, and uses the item's own account to set the
			// check state.
			String label = ai.getLabel(mDbHelper);
			setTitleText(label);
			setCheckedNoNotify(_itemAccount.equals(_account));
		}

		@Override
		public void onChecked(CheckedMenuItem checkedMenuItem, boolean checked) {
			FirebaseAnalytics e_tracker = ((MyApp) getActivity().getApplication()).getTracker();
			Bundle e_bundle = new Bundle();
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Personal info");
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main option");
			e_bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Select account");
			e_tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, e_bundle);

			// Unchecking falls back to noAccount. Department, initials and project are cleared
			// because they applied to the previous selection. setAccount then redraws the row
			// against the new _account.
			_account = checked ?
					_itemAccount : AccountInfo.noAccount();
			_department = 0;
			_initials = null;
			_project = null;
			setAccount(_itemAccount);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);

			// On becoming visible, the row re-reads the account list and refreshes itself only
			// when at least one account exists.
			if (visibility == View.VISIBLE) {
				mDbHelper.open();
				List<OrderReply.Account> listAccount = mDbHelper.getAccountList();
				mDbHelper.close();

				if (listAccount.size() > 0) {
					setAccount(_itemAccount);
				}
			}
		}
	}

}
