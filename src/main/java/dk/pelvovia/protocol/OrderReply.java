/*
 * Wraps a parsed XML reply document: the constructor finds the elements of interest once, and
 * getters turn their attributes into strings, numbers, dates and small holder objects. Elements
 * are found by tag name among the direct children of the root or of its first Answer child, and
 * only the first match is kept. While building, the constructor also writes order status changes
 * to the local DbAdapter database and logs location data. Most getters return defaults or empty
 * lists when a section is absent, so a sparse reply still yields usable values. getAnswerCode also
 * reports error replies to Answers.
 */
package dk.pelvovia.protocol;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import dk.pelvovia.common.CreditCard;
import dk.pelvovia.common.Taxi;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.status.StatusDetailedFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extracts the data used by this application from an XML reply document.
 * Note that only data used by this application is collected. There is much more which could be parsed.
 */
public class OrderReply {
	/**
	 * Set from the first ErrorList under Answer; getAnswerCode reads its Error children.
	 */
	public Element _errorList; // Element holding the Error entries
	private Element _answer;
	private Element _presentation;
	private Element _redirect;
	private Element _urlProvider;
	private Element _providerList;
	private Element _orderStatusList;
	private Element _name;
	private Element _email;
	private Element _layout;
	private Element _preorder;
	private Element _accountList;
	private Element _attributeList;
	private Element _favoriteList;
	private Element _price;
	private Element _userIdentification;
	/**
	 * _root is the document element. _tlgIdentification sits directly under the root, while the
	 * other Elements here sit under Answer.
	 */
	private Element _root, _tlgIdentification, _orderIdentification, _paymentTypeList, _vehiclesList;
	private Element _location;
	private Context _context;
	/**
	 * Uses the US locale so '.' is always the decimal point, with grouping off, regardless of the
	 * device locale.
	 */
	private NumberFormat _numberFormat;
	/**
	 * The pattern has no zone field, so timestamps are read in the device's default time zone.
	 */
	private SimpleDateFormat _dateFormat;
	private Document _doc;

	public OrderReply(Context context, Document response) {
		_context = context;
		_dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		_numberFormat = NumberFormat.getInstance(Locale.US);
		_numberFormat.setGroupingUsed(false);
		_numberFormat.setMaximumFractionDigits(9);

		// Any exception stops the remaining lookups and is only printed, so the fields not yet
		// assigned stay null and their getters return defaults.
		try {
			_doc = response;
			_root = _doc.getDocumentElement();
			_tlgIdentification = findElement(_root, "TlgIdentification");

			_answer = findElement(_root, "Answer");
			// Without an Answer element every Answer-derived field stays null and no database
			// processing runs.
			if (_answer != null) {
				_errorList = findElement(_answer, "ErrorList");

				_orderIdentification = findElement(_answer, "OrderIdentification");
				_presentation = findElement(_answer, "Presentation");
				_redirect = findElement(_answer, "Redirect");
				_urlProvider = findElement(_answer, "UrlProvider");
				_providerList = findElement(_answer, "ProviderList");
				_orderStatusList = findElement(_answer, "OrderStatusList");

				// Personal or Settings may be missing; findElement returns null for a null parent,
				// so the child fields then just stay null.
				Element personal = findElement(_answer, "Personal");
				_name = findElement(personal, "Name");
				_email = findElement(personal, "EMail");

				Element settings = findElement(_answer, "Settings");
				_layout = findElement(settings, "Layout");
				_preorder = findElement(settings, "Preorder");

				_accountList = findElement(_answer, "AccountList");

				_attributeList = findElement(_answer, "AttributeList");

				_favoriteList = findElement(_answer, "FavoriteList");

				_price = findElement(_answer, "Price");

				_location = findElement(_answer, "Location");

				_paymentTypeList = findElement(_answer, "PaymentTypeList");

				_vehiclesList = findElement(_answer, "VehicleList");

				// Both calls must come after all fields are assigned, because they read
				// _orderStatusList, _orderIdentification and _location.
				processOrderStatusList(context);
				processLocationStatus(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each OrderStatus child, maps the state text to a StatusState and picks a timestamp in
	 * epoch seconds. It then compares the result with the newest stored status for that order and
	 * inserts a new status row when the state changed, or when the state is one that may repeat.
	 */
	private void processOrderStatusList(Context context) {
		if (_orderStatusList == null) return;

		DbAdapter db = new DbAdapter(_context);
		db.open();

		List<Element> orderStatusList = findElements(_orderStatusList, "OrderStatus");
		for (Element orderStatusElement : orderStatusList) {
			Element orderIdentification = findElement(orderStatusElement, "OrderIdentification");
			Element status = findElement(orderStatusElement, "Status");
			Element price = findElement(orderStatusElement, "Price");
			Element location = findElement(orderStatusElement, "Location");

			// A missing child element or attribute gives "", so an unknown state text falls
			// through to STATE_UNKNOWN.
			String orderNum = getAttribute(orderIdentification, "id", "");
			String receivedStatus = getAttribute(status, "state", "");
			String vehicleId = getAttribute(status, "vehicleId", "");
			String kmTotal = getAttribute(price, "taxameter", "");
			String gpsLatitude = getAttribute(location, "latitude", "");
			String gpsLongitude = getAttribute(location, "longitude", "");

			// Converted to epoch seconds; 0 when the timestamp is missing or fails to parse.
			Date tempDate = getAttributeDate(location, "timestamp", null);
			long statusDate;
			if (tempDate != null)
				statusDate = tempDate.getTime() / 1000;
			else
				statusDate = 0;

			long statusTimestamp = System.currentTimeMillis() / 1000;
			StatusDetailedFragment.StatusState status_type = StatusDetailedFragment.StatusState.STATE_UNKNOWN;

			// The kmTotal slot carries the taxameter value only for completedWithPrice. For every
			// other state it carries the latitude, and the longitude goes in its own argument.
			if (!receivedStatus.equals("completedWithPrice")) kmTotal = gpsLatitude;

			// Only "arriving" keeps the reported Location timestamp, and only when it is positive.
			// For example, a parsed time of 1000 s stays 1000, while a missing timestamp becomes
			// the current time. Every other state, including unrecognised ones that stay
			// STATE_UNKNOWN, uses the current time.
			if (receivedStatus.equals("unknown")) {
				statusDate = statusTimestamp;
			} else if (receivedStatus.equals("booked")) {
				status_type = StatusDetailedFragment.StatusState.STATE_ORDER_REGISTERED;
				statusDate = statusTimestamp;
			} else if (receivedStatus.equals("findingCar")) {
				status_type = StatusDetailedFragment.StatusState.STATE_SEARCHING_CAR;
				statusDate = statusTimestamp;
			} else if (receivedStatus.equals("arriving")) {
				status_type = StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER;
				if (statusDate <= 0) statusDate = statusTimestamp;
			} else {
				if (receivedStatus.equals("withCustomer")) {
					status_type = StatusDetailedFragment.StatusState.STATE_TAXIMETER_ON;
				} else if (receivedStatus.equals("completed")) {
					status_type = StatusDetailedFragment.StatusState.STATE_TAXIMETER_OFF;
				} else if (receivedStatus.equals("completedWithPrice")) {
					status_type = StatusDetailedFragment.StatusState.STATE_PAYMENT_RECEIVED;
				} else if (receivedStatus.equals("cancelled")) {
					status_type = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_CUSTOMER;
				} else if (receivedStatus.equals("deleted")) {
					status_type = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_BOOKING;
				} else if (receivedStatus.equals("noCustomer")) {
					status_type = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_DRIVER;
				}
				statusDate = statusTimestamp;
			}

			StatusDetailedFragment.StatusState lastStatus = db.fetchNewestStatusObject(orderNum).getStatus_type();

			boolean updateStatus = false;

			// A repeated state is skipped unless it is unknown, driving towards customer or new
			// GPS position. Two consecutive "booked" replies store one row, but two "arriving"
			// replies store two rows, each with its own position.
			if (lastStatus == status_type) {
				if (lastStatus == StatusDetailedFragment.StatusState.STATE_UNKNOWN ||
						lastStatus == StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER || lastStatus == StatusDetailedFragment.StatusState.STATE_NEW_GPS_POSITION)
					updateStatus = true;
			} else updateStatus = true;

			if (updateStatus) {
				long order_id = db.fetchOrder_id(orderNum);
				// The state is stored as the decimal text of its value, with "" in the fourth
				// column.
				db.createStatusObject(orderNum, statusDate, "" + status_type.value, "", vehicleId, kmTotal, gpsLongitude, order_id);
				Log.d("DEBUG", "-- debug -- StatusObj[" + orderNum + ", " + statusDate + ", " + status_type.value + ", " +
						vehicleId + ", " + kmTotal + ", " + gpsLongitude + "] :: handleResponse() --> OrderReply");
			}


		}
		// Closed only after every OrderStatus has been handled, so a single connection serves the
		// whole loop.
		db.close();
	}

	private void processVehiclesList() {

	}

	/**
	 * Reads the order id, the gpsRef, the coordinates and the timestamp of the Answer's Location
	 * and writes them to a debug log line. The database is opened and closed, but nothing is
	 * stored. It also looks up UserIdentification under the root, so that field is set only when a
	 * Location exists.
	 */
	private void processLocationStatus(Context context) {
		if (_location == null) return;

		DbAdapter db = new DbAdapter(_context);
		db.open();

		_userIdentification = findElement(_root, "UserIdentification");

		String orderNum = getAttribute(_orderIdentification, "id", "");
		String carLocationID = getAttribute(_location, "gpsRef", "");
		String vehicleGPSlatitude = getAttribute(_location, "latitude", "");
		String vehicleGPSlongitude = getAttribute(_location, "longitude", "");

		long statusTimestamp = System.currentTimeMillis() / 1000;

		Date tempDate = getAttributeDate(_location, "timestamp", null);
		long statusDate;
		if (tempDate != null)
			statusDate = tempDate.getTime() / 1000;
		else
			statusDate = 0;

		Log.d("DEBUG", "-- debug -- StatusObj[" + orderNum + ", " + statusTimestamp + ", " + carLocationID + ", " +
				vehicleGPSlatitude + ", " + vehicleGPSlongitude + ", " + statusDate + "] :: handleResponse() --> OrderReply");

		db.close();
	}

	/**
	 * Looks up Answer again from the root and reads a Status directly under it, not one inside
	 * OrderStatusList. Returns "" when Answer, Status or the attribute is missing.
	 */
	public String getVehicleId() {
		String vehicleId = "";
		Element answer = findElement(_root, "Answer");

		if (answer != null) {
			Element status = findElement(answer, "Status");

			if (status != null) {
				vehicleId = getAttribute(status, "vehicleId", "");
			}
		}

		return vehicleId;
	}

	public String getGPSRef() {
		return getAttribute(_location, "gpsRef", "");
	}

	public String getLatitude() {
		return getAttribute(_location, "latitude", "");
	}

	public String getLongitude() {
		return getAttribute(_location, "longitude", "");
	}

	/**
	 * Epoch seconds, or 0 when the timestamp is missing or unparseable.
	 */
	public long getGPSTimeStamp() {
		long date = 0;

		Date tempDate = getAttributeDate(_location, "timestamp", null);
		if (tempDate != null)
			date = tempDate.getTime() / 1000;

		return date;
	}

	/**
	 * Keeps only PaymentType entries whose id, type, cardno and cardtype are all non-empty and
	 * whose type is exactly "creditcard". The name may be empty.
	 */
	public ArrayList<CreditCard> getPaymentTypeList() {
		ArrayList<CreditCard> arrayList = new ArrayList<CreditCard>();
		List<Element> paymentTypeList = findElements(_paymentTypeList, "PaymentType");

		for (Element paymentType : paymentTypeList) {
			String type = paymentType.getAttribute("type");
			String cardType = paymentType.getAttribute("cardtype");
			String id = paymentType.getAttribute("id");
			String name = paymentType.getAttribute("name");
			String cardNumber = paymentType.getAttribute("cardno");

			if (id != null && !id.equals("") && type != null && !type.equals("") && cardNumber != null && !cardNumber.equals("") && cardType != null && !cardType.equals("")) {
				if (type.equals("creditcard"))
					arrayList.add(new CreditCard(id, cardNumber, cardType, name));
			}
		}

		return arrayList;
	}

	/**
	 * Each Vehicle needs a Location child with numeric latitude and longitude. Otherwise the
	 * lookup or Double.parseDouble throws out of this method. A coordinate of exactly -1 counts as
	 * no position and the vehicle is left out. Taxis are built with an empty second argument.
	 */
	public ArrayList<Taxi> getCarsNearbyList() {
		ArrayList<Taxi> arrayList = new ArrayList<Taxi>();
		List<Element> vehicleList = findElements(_vehiclesList, "Vehicle");

		for (Element vehicle : vehicleList) {
			String id = vehicle.getAttribute("id");
			Element locationElement = findElement(vehicle, "Location");
			String latitude = locationElement.getAttribute("latitude");
			String longitude = locationElement.getAttribute("longitude");
			double lat = Double.parseDouble(latitude);
			double lon = Double.parseDouble(longitude);

			if (id != null && !id.equals("") && lat != -1 && lon != -1) {
				arrayList.add(new Taxi(id, "", lat, lon));
			}
		}

		return arrayList;
	}

	/**
	 * Defaults to 0 when TlgIdentification or seqNum is absent.
	 */
	public long getTlgIdentificationSeqNum() {
		return getAttributeLong(_tlgIdentification, "seqNum", 0);
	}

	/**
	 * Builds the result from Answer's code (default -1), an optional Presentation message, and one
	 * entry per Error child with code and subcode defaulting to -1. For error replies it then
	 * reports to Answers: the answer code indexes AnswerCode.codes and the first error's subcode
	 * indexes AnswerCode.errors. With no Error entries, a -1 subcode or any index out of range,
	 * the empty catch skips the report. The returned object is the same either way.
	 */
	public AnswerCode getAnswerCode() {
		AnswerCode answerCode = new AnswerCode(_context, getAttributeLong(_answer, "code", -1));

		// Passing null as the default lets absence be told apart from an empty message, which
		// would still replace the code's own message.
		String presentationMessage = getPresentationMessage(null);

		if (presentationMessage != null)
			answerCode.setMessage(presentationMessage);

		List<Element> errorList = findElements(_errorList, "Error");

		for (Element errorElement : errorList) {
			answerCode.addError(_context, getAttributeLong(errorElement, "code", -1), getAttributeLong(errorElement, "subcode", -1));
		}

		if (answerCode.isError()) {
			try {
				String errorMessage;

				String errorCode = Arrays.asList(AnswerCode.codes).get(answerCode.getCode()).name();
				AnswerCode.ErrorValues errorValues = answerCode.getErrors().get(0);
				AnswerCode.Error errorSubCode = Arrays.asList(AnswerCode.errors).get(errorValues.subcode);
				String errorSubCodeName = errorSubCode.name();
				errorMessage = _context.getResources().getString(errorSubCode.message);

				String orderID = getOrderID() != null ? getOrderID() : "";

				String user;
				Account account;
				// Reports the name of the first Account when there is one, otherwise the name from
				// the database configuration. Each getAccountList call builds a new list from the
				// DOM.
				if (getAccountList() != null && getAccountList().size() > 0)
					account = getAccountList().get(0);
				else
					account = null;

				DbAdapter db = new DbAdapter(_context);
				db.open();
				user = (account != null) ? account.name : db.getConfigName();
				db.close();

				// Default locale and time zone, minute precision.
				SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date timestamp = new Date();
				String formattedTime = simpleTimeFormat.format(timestamp);

				// Log status
				Answers.getInstance().logCustom(new CustomEvent("Order errors")
						.putCustomAttribute("Status code", answerCode.getCode())
						.putCustomAttribute("Status name", errorCode)
						.putCustomAttribute("Error code", errorValues.subcode)
						.putCustomAttribute("Error code name", errorSubCodeName)
						.putCustomAttribute("Error code message", errorMessage)
						.putCustomAttribute("Custom message", answerCode.getMessage())
						.putCustomAttribute("Order Id", orderID)
						.putCustomAttribute("User", user)
						.putCustomAttribute("Timestamp", formattedTime)
				);
			} catch (Exception ex) {
				// nothing
			}
		}

		return answerCode;
	}

	public String getOrderID() {
		return getAttribute(_orderIdentification, "id", "");
	}

	public String getPresentationMessage(String defaultValue) {
		return getAttribute(_presentation, "message", defaultValue);
	}

	/**
	 * Null when Redirect or its url is absent, unlike getOrderID which gives "".
	 */
	public String getRedirectUrl() {
		return getAttribute(_redirect, "url", null);
	}

	public String getUrlProvider() {
		return getAttribute(_urlProvider, "url", null);
	}

	public List<Provider> getProviderList() {
		List<Provider> providerList = new ArrayList<Provider>();

		List<Element> list = findElements(_providerList, "Provider");
		for (Element element : list) {
			Provider provider = new Provider();
			provider.name = getAttribute(element, "name", "");
			provider.phoneNum = getAttribute(element, "phoneNum", "");
			providerList.add(provider);
		}

		return providerList;
	}

	/**
	 * Each field is null when its element or attribute is absent.
	 */
	public Personal getPersonal() {
		Personal personal = new Personal();
		personal.firstName = getAttribute(_name, "firstName", null);
		personal.lastName = getAttribute(_name, "lastName", null);
		personal.email = getAttribute(_email, "primary", null);
		return personal;
	}

	/**
	 * Defaults are layoutId 0, layoutName "normal" and preorderMaxDays -1.
	 */
	public Settings getSettings() {
		Settings settings = new Settings();
		settings.layoutId = getAttributeLong(_layout, "id", 0);
		settings.layoutName = getAttribute(_layout, "name", "normal");
		settings.preorderMaxDays = getAttributeLong(_preorder, "maxDays", -1);
		return settings;
	}

	public List<Account> getAccountList() {
		List<Account> accountList = new ArrayList<Account>();

		List<Element> list = findElements(_accountList, "Account");
		for (Element element : list) {
			Account account = new Account();
			account.num = getAttribute(element, "num", "");
			// Falls back to the account number, so an Account with only num="7" is shown with name
			// "7".
			account.name = getAttribute(element, "name", account.num);
			account.checked = getAttributeBoolean(element, "checked", false);
			account.departmentMin = getAttributeLong(element, "departmentMin", 0);
			account.departmentMax = getAttributeLong(element, "departmentMax", 0);
			accountList.add(account);
		}

		return accountList;
	}

	public List<Attribute> getAttributeList() {
		List<Attribute> attributeList = new ArrayList<Attribute>();

		List<Element> list = findElements(_attributeList, "Attribute");
		for (Element element : list) {
			Attribute attribute = new Attribute();
			attribute.code = getAttribute(element, "code", "");
			// Same fallback as accounts: the name defaults to the code.
			attribute.name = getAttribute(element, "name", attribute.code);
			attribute.checked = getAttributeBoolean(element, "checked", false);
			attributeList.add(attribute);
		}

		return attributeList;
	}

	public Date getFavoriteListDate() {
		return getAttributeDate(_favoriteList, "timestamp", null);
	}

	public List<Favorite> getFavoriteList() {
		List<Favorite> favoriteList = new ArrayList<Favorite>();

		List<Element> list = findElements(_favoriteList, "Favorite");
		for (Element element : list) {
			Favorite favorite = new Favorite();
			favorite.id = getAttribute(element, "id", "");
			favorite.name = getAttribute(element, "name", "");
			favorite.phoneNum = getAttribute(element, "phoneNum", "");
			favorite.phoneDisplay = getAttribute(element, "phoneDisplay", "");
			favorite.smallImage = getAttribute(element, "smallImage", "");
			favorite.layout = getAttribute(element, "layout", "");
			favoriteList.add(favorite);
		}

		return favoriteList;
	}

	public FixedPrice getPrice() {
		FixedPrice price = new FixedPrice();
		price.amount = getAttribute(_price, "amount", null);
		price.discount = getAttribute(_price, "discount", null);
		price.action = getAttribute(_price, "action", null);
		price.hash = getAttribute(_price, "hash", null);
		return price;
	}

	/**
	 * Searches only direct children and returns the first whose node name equals tagName, compared
	 * including any namespace prefix. Returns null for a null parent or when nothing matches.
	 */
	private static Element findElement(Element parent, String tagName) {
		if (parent == null) return null;
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals(tagName)) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * Matches are returned in document order. A null parent gives an empty list from
	 * Collections.emptyList(), which cannot be modified.
	 */
	private static List<Element> findElements(Element parent, String tagName) {
		if (parent == null) return Collections.emptyList();
		List<Element> elementList = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals(tagName)) {
				elementList.add((Element) child);
			}
		}
		return elementList;
	}

	/**
	 * getAttributeNode tells a missing attribute from an empty one: name="" returns "" and not
	 * defaultValue.
	 */
	private static String getAttribute(Element element, String name, String defaultValue) {
		if (element == null) return defaultValue;
		Attr attribute = element.getAttributeNode(name);
		return (attribute != null) ? attribute.getValue() : defaultValue;
	}

	/**
	 * NumberFormat.parse reads the longest leading number and longValue truncates. So "42" gives
	 * 42, "3.9" gives 3 and "12px" gives 12. Text with no leading number, such as "abc", prints a
	 * stack trace and gives defaultValue.
	 */
	private long getAttributeLong(Element element, String name, long defaultValue) {
		long value = defaultValue;
		String stringValue = getAttribute(element, name, null);
		if (stringValue != null) {
			try {
				Number number = _numberFormat.parse(stringValue);
				value = number.longValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Only "true" in any letter case gives true. Any other present value, such as "1" or "yes",
	 * gives false rather than defaultValue.
	 */
	private static boolean getAttributeBoolean(Element element, String name, boolean defaultValue) {
		boolean value = defaultValue;
		String stringValue = getAttribute(element, name, null);
		if (stringValue != null) {
			value = Boolean.parseBoolean(stringValue);
		}
		return value;
	}

	/**
	 * An unparseable value prints a stack trace and returns defaultValue.
	 */
	private Date getAttributeDate(Element element, String name, Date defaultValue) {
		Date value = defaultValue;
		String stringValue = getAttribute(element, name, null);
		if (stringValue != null) {
			try {
				value = _dateFormat.parse(stringValue);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static class Personal {
		public String firstName;
		public String lastName;
		public String email;
	}

	public static class Provider {
		public String name;
		public String phoneNum;
	}

	public static class Settings {
		public long layoutId;
		public String layoutName;
		public long preorderMaxDays;
	}

	public static class Account {
		public String num;
		public String name;
		public boolean checked;
		public long departmentMin;
		public long departmentMax;
	}

	/**
	 * writeToParcel and the Parcel constructor must use the same field order and types.
	 * iconResource and iconFont are never set by the parser, so they stay 0 unless a caller sets
	 * them.
	 */
	public static class Attribute implements Parcelable {
		public static final Creator<Attribute> CREATOR = new Creator<Attribute>() {
			@Override
			public Attribute createFromParcel(Parcel in) {
				return new Attribute(in);
			}

			@Override
			public Attribute[] newArray(int size) {
				return new Attribute[size];
			}
		};
		public String code;
		public String name;
		public boolean checked;
		public int iconResource = 0;
		public int iconFont = 0;

		public Attribute() {
		}

		private Attribute(Parcel in) {
			code = in.readString();
			name = in.readString();
			// checked travels as one byte, 1 or 0.
			checked = in.readByte() != 0;
			iconResource = in.readInt();
			iconFont = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(code);
			dest.writeString(name);
			dest.writeByte((byte) (checked ? 1 : 0));
			dest.writeInt(iconResource);
			dest.writeInt(iconFont);
		}
	}

	public static class Favorite {
		public String id;
		public String name;
		public String phoneNum;
		public String phoneDisplay;
		public String smallImage;
		public String layout;

		@Override
		public String toString() {
			// Every field is quoted, so null shows as "null" inside quotes.
			return "Favorite{" + "id=\"" + id + "\"" + ",name=\"" + name + "\"" + ",phoneNum=\"" + phoneNum + "\"" + ",phoneDisplay=\"" + phoneDisplay + "\"" + ",smallImage=\"" + smallImage + "\"" + ",layout=\"" + layout + "\"" + '}';
		}
	}

	/**
	 * The constructor is private, so instances come only from getPrice or from a Parcel. The four
	 * strings are parcelled in declaration order.
	 */
	public static class FixedPrice implements Parcelable {
		public static final Creator<FixedPrice> CREATOR = new Creator<FixedPrice>() {
			@Override
			public FixedPrice createFromParcel(Parcel in) {
				return new FixedPrice(in);
			}

			@Override
			public FixedPrice[] newArray(int size) {
				return new FixedPrice[size];
			}
		};
		public String amount;
		public String discount;
		public String action;
		public String hash;

		private FixedPrice() {
		}

		private FixedPrice(Parcel in) {
			amount = in.readString();
			discount = in.readString();
			action = in.readString();
			hash = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(amount);
			dest.writeString(discount);
			dest.writeString(action);
			dest.writeString(hash);
		}

		/**
		 * Swaps '.' for the default locale's decimal separator. For example, "125.50" becomes
		 * "125,50" where ',' is the separator, and any other characters are left as they are. If
		 * the locale's NumberFormat is not a DecimalFormat, the raw amount is returned. A null
		 * amount makes the replace throw, and the catch then returns that null.
		 */
		public String amountLocalised() {
			try {
				NumberFormat nf = NumberFormat.getInstance();
				DecimalFormat df = (DecimalFormat) nf;
				DecimalFormatSymbols sym = df.getDecimalFormatSymbols();
				char sepChar = sym.getDecimalSeparator();
				return amount.replace('.', sepChar);
			} catch (ClassCastException | NullPointerException e) {
				e.printStackTrace();
				return amount;
			}
		}
	}
}
