/*
 * Builds XML request messages for a taxi-booking web service and posts them over HTTP. Public
 * setters and add methods each create a DOM element in the shared _doc and keep it in a field,
 * unattached. A generate method then picks the root name and adds the header elements it needs. It
 * then appends the chosen fields in a fixed order. toString serializes the document and send hands
 * the text to HttpPostService. Callers must run the setters before one generate method, and only
 * then call send, because every generate call appends a root to the same document.
 */
package dk.pelvovia.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.zalbenex.library.webservice.HttpPostService;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.payment.PaymentSettingsFragment;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.config.Config;

import java.io.StringWriter;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Intended for one request per instance: the setters fill fields, exactly one generate method
 * assembles them under a root, and send serializes the result.
 */
public class OrderRequest {
	private Context _context;
	private Document _doc;

	/**
	 * Every element field starts null and holds a detached element made by its setter; it only
	 * becomes part of the output when a generate method appends it, and a later setter call
	 * replaces the earlier element.
	 */
	private Element _root;
	private Element _mobileInfo;
	private Element _appIdentification;
	private Element _debug;
	private Element _orderIdentification;
	private Element _orderIdentificationList;
	private Element _api;
	private Element _customerIdentification;
	private Element _capacity;
	private Element _process;
	private Element _name;
	private Element _time;
	private Element _comment;
	private Element _message;
	private Element _location;
	private Element _userLocation;
	private Element _addressList;
	private Element _attributeList;
	private Element _fleet;
	private Element _fleetList;
	private Element _account;
	private Element _ePay;
	private Element _reference;
	private Element _fixedPrice;
	private Element _lastKnownLocation;
	private Element _paymentMethodType;
	private Element _callbackList;
	private Element _userIdentification;
	private Element _tlgIdentification;
	private Element _action;
	private Element _rating;
	private Element _facebookInfo;
	private Element _campaignInfo;
	private Element _pushToken;
	private Element _paymentTypeList;

	/**
	 * Both formatters use Locale.US so numbers and timestamps use ASCII digits and a dot decimal
	 * separator whatever the device language.
	 */
	private SimpleDateFormat _dateFormat;
	private NumberFormat _numberFormat;

	/**
	 * Values meant for the action argument of addAddress, marking an address as the pickup or the
	 * destination.
	 */
	public static final String ADDRESS_ACTION_SOURCE = "pickup";
	public static final String ADDRESS_ACTION_DESTINATION = "destination";

	/**
	 *
	 * @param context
	 */
	public OrderRequest(Context context) {
		// If the DOM parser cannot be configured the exception is only printed, _doc stays null
		// and every later createElement call throws NullPointerException.
		_context = context;

		// Produces local time with no zone, such as four-digit year, month and day, a literal T,
		// then 24-hour hours, minutes and seconds.
		_dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

		// Grouping is turned off so 12345 passengers becomes "12345" rather than "12,345"; up to
		// nine fraction digits are kept, so 12.1234567891 becomes "12.123456789".
		_numberFormat = NumberFormat.getInstance(Locale.US);
		_numberFormat.setGroupingUsed(false);
		_numberFormat.setMaximumFractionDigits(9);

		try {
			_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return _context;
	}

	/**
	 *
	 * @param name
	 */
	private void setRoot(String name) {
		// The root's specCreateTime and version attributes are fixed constants, identical for
		// every request type; the root joins _doc only in the generate method.
		_root = _doc.createElement(name);
		_root.setAttribute("specCreateTime", "2009-11-17T15:00:00");
		_root.setAttribute("version", "1.4");
	}

	/**
	 * Stamps the telegram with the current local time and the next sequence number.
	 */
	private void setTlgIdentification() {
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();

		_tlgIdentification = _doc.createElement("TlgIdentification");
		_tlgIdentification.setAttribute("createTime", _dateFormat.format(now));
		// Pre-increment means the first telegram in the process gets seqnum 1, the next 2, and so
		// on, counting across all instances because the counter is static.
		_tlgIdentification.setAttribute("seqnum", String.valueOf(++seqnum));
	}
	/**
	 * Static and shared by every OrderRequest, so numbering continues across request types for the
	 * life of the process.
	 */
	private static long seqnum = 0;

	/**
	 *
	 * @param appType
	 */
	private void setAppIdentification(String appType) {
		String version;
		try {
			// The version comes from the package manager; if the package lookup fails the
			// attribute falls back to "unknown" instead of aborting the request.
			PackageManager manager = _context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(MyApplication.getApplicationContext().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "unknown";
		}

		_appIdentification = _doc.createElement("AppIdentification");
		_appIdentification.setAttribute("type", appType);
		_appIdentification.setAttribute("version", version);
	}

	/**
	 *
	 * @param number
	 */
	public void setUserIdentification(String number) {
		// The hash attribute carries the value of Compatibility.getDeviceId, and setApi later
		// folds it into the signature.
		String deviceId = Compatibility.getDeviceId(_context);

		_userIdentification = _doc.createElement("UserIdentification");
		_userIdentification.setAttribute("type", "android");
		_userIdentification.setAttribute("phoneNum", number);
		_userIdentification.setAttribute("hash", deviceId);
	}

	/**
	 * Each alias becomes a PaymentType child whose id is the alias; an empty list still yields an
	 * empty PaymentTypeList, and a second call replaces the first list.
	 */
	public void setPaymentTypesSubscriptionAliases(ArrayList<String> aliases) {
		_paymentTypeList = _doc.createElement("PaymentTypeList");
		for (String subscriptionAlias : aliases) {
			Element paymentTypeElement = _doc.createElement("PaymentType");
			paymentTypeElement.setAttribute("id",subscriptionAlias);
			_paymentTypeList.appendChild(paymentTypeElement);
		}
	}

	/**
	 *
	 * @param user
	 * @param password
	 */
	public void setCustomerIdentification(String user, String password) {
		_customerIdentification = _doc.createElement("CustomerIdentification");
		_customerIdentification.setAttribute("type", "booking");
		_customerIdentification.setAttribute("username", user);
		_customerIdentification.setAttribute("password", password);
	}
	/**
	 * The id attribute is written only when typeId is neither null nor empty; the type attribute
	 * is always written.
	 */
	public void setPaymentMethodType(String type, String typeId) {
		_paymentMethodType = _doc.createElement("PaymentType");
		_paymentMethodType.setAttribute("type", type);
		if(typeId != null && !typeId.equals("")) {
			_paymentMethodType.setAttribute("id", typeId);
		}
	}

	/**
	 *
	 * @param currentLocation
	 */
	public void setUserLocation(Location currentLocation) {
		// Needs a non-null Location, since setLocationAttribute reads its latitude and longitude
		// directly.
		_userLocation = _doc.createElement("UserLocation");
		setLocationAttribute(_userLocation, currentLocation);
	}

	/**
	 *
	 * @param location
	 */
	public void setLocation(Location location) {
		_location = _doc.createElement("Location");
		setLocationAttribute(_location, location);
	}

	private void setMobileInfo() {
		String version;
		try {
			// Same version lookup and "unknown" fallback as setAppIdentification; language and
			// appProvider come from string resources, so they follow the app's resource
			// configuration.
			PackageManager manager = _context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(MyApplication.getApplicationContext().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "unknown";
		}

		_mobileInfo = _doc.createElement("MobileInfo");
		_mobileInfo.setAttribute("model", Build.MODEL);
		_mobileInfo.setAttribute("operatingSystem", Build.VERSION.RELEASE);
		_mobileInfo.setAttribute("language", _context.getString(R.string.app_language));
		_mobileInfo.setAttribute("app", version);
		_mobileInfo.setAttribute("appProvider", _context.getString(R.string.app_provider));
	}

	/**
	 *
	 * @param orderNumber
	 */
	public void setOrderIdentification(String orderNumber) {
		// Holds a single order id; the generate methods for mobile orders and price queries add
		// action="replace" to it when it is present.
		_orderIdentification = _doc.createElement("OrderIdentification");
		_orderIdentification.setAttribute("id", orderNumber);
	}

	public void addOrderIdentification(String orderNumber) {
		// The list is created lazily on the first call, and each later call appends another
		// OrderIdentification, duplicates included; only generateOrderStatusRequest uses it.
		if(_orderIdentificationList == null) {
			_orderIdentificationList = _doc.createElement("OrderIdentificationList");
		}
		Element orderIdentificationElement = _doc.createElement("OrderIdentification");
		orderIdentificationElement.setAttribute("id", orderNumber);
		_orderIdentificationList.appendChild(orderIdentificationElement);
	}

	/**
	 * Depends on _userIdentification and _time already existing, so setUserIdentification and
	 * setTime must run before either generate method that calls this.
	 */
	private void setApi() {
		// The signed string joins type, phone number, device hash, the salt, the time action and
		// the timestamp, plus the username when a customer is set, for example "android" + phone +
		// hash + salt + "pickup" + timestamp; reordering or adding parts changes the sig value.
		StringBuilder sb = new StringBuilder(100);
		sb.append(_userIdentification.getAttribute("type"));
		sb.append(_userIdentification.getAttribute("phoneNum"));
		sb.append(_userIdentification.getAttribute("hash"));
		// shared salt of the request signature
		sb.append("API_SALT_PLACEHOLDER");
		sb.append(_time.getAttribute("action"));
		sb.append(_time.getAttribute("timestamp"));
		// getAttribute returns an empty string for an absent attribute, so a Time element without
		// immediate does not affect the signature.
		if(_customerIdentification != null)
			sb.append(_customerIdentification.getAttribute("username"));

		_api = _doc.createElement("Api");
		// The concatenation is hashed by MyStrings.md5FromISOLatin, and the result becomes the sig
		// attribute.
		String md5 = MyStrings.md5FromISOLatin(sb.toString());
		_api.setAttribute("sig", md5);
	}

	/**
	 * A null or empty token leaves _pushToken unchanged, so the element is then left out or keeps
	 * an earlier token.
	 */
	public void setPushToken(String token) {
		if(!MyStrings.emptyOrNull(token)) {
			_pushToken = _doc.createElement("PushToken");
			_pushToken.setAttribute("id", token);
		}
	}

	/**
	 *
	 * @param pickup
	 * @param immediate
	 */
	public void setTime(Date pickup, Boolean immediate) {
		// The action is always "pickup" and the timestamp uses _dateFormat; immediate is written
		// as "true" or "false" only when a non-null Boolean is passed.
		_time = _doc.createElement("Time");
		_time.setAttribute("action", "pickup");
		_time.setAttribute("timestamp", _dateFormat.format(pickup));
		if (immediate != null)
			_time.setAttribute("immediate", String.valueOf(immediate));
	}

	/**
	 *
	 * @param name
	 */
	public void setName(String name) {
		_name = _doc.createElement("Name");
		_name.setAttribute("text", name);
	}

	/**
	 *
	 * @param manual
	 * @param urgent
	 */
	public void setProcess(Boolean manual, Boolean urgent) {
		// When both flags are null no element is built, and any earlier Process element is kept;
		// otherwise only the non-null flags become attributes.
		if (manual == null && urgent == null)
			return;

		_process = _doc.createElement("Process");
		if (manual != null)
			_process.setAttribute("manual", String.valueOf(manual));
		if (urgent != null)
			_process.setAttribute("urgent", String.valueOf(urgent));
	}

	/**
	 *
	 * @param comment
	 */
	public void setComment(String comment) {
		_comment = _doc.createElement("Comment");
		_comment.setAttribute("text", comment);
	}

	/**
	 *
	 * @param message
	 */
	public void setMessage(String message) {
		_message = _doc.createElement("Message");
		_message.setAttribute("text", message);
	}


	/**
	 *
	 * @param passengers
	 */
	public void setCapacity(long passengers) {
		// Formatted with _numberFormat, so 4 passengers gives numOfPassengers="4".
		_capacity = _doc.createElement("Capacity");
		_capacity.setAttribute("numOfPassengers", _numberFormat.format(passengers));
	}

	/**
	 *
	 * @param poi
	 * @param institution
	 * @param address
	 * @param action
	 */
	public void addAddress(String poi, String institution, MyAddress address, String action) {
		// Each call appends one Address to a lazily created AddressList, so the call order of
		// pickup and destination addresses is their order in the request.
		Element addressListElement;

		// check for address list
		addressListElement = _addressList;
		if (addressListElement == null) {
			_addressList = addressListElement = _doc.createElement("AddressList");
		}

		Element addressElement = _doc.createElement("Address");
		addressElement.setAttribute("action", action);

		// The source attribute is "HereComAppId" whenever Config.HERE_COM_APP_ID is non-null, and
		// "OSM" otherwise.
		if(Config.HERE_COM_APP_ID!= null) {
			addressElement.setAttribute("source", "HereComAppId");
		} else {
			addressElement.setAttribute("source","OSM");
		}

		// POI
		if (!MyStrings.emptyOrNull(poi)) {
			Element poiElement = _doc.createElement("PointOfInterest");
			poiElement.setAttribute("label", poi);
			addressElement.appendChild(poiElement);
		}

		// Institution
		if (!MyStrings.emptyOrNull(institution)) {
			Element institutionElement = _doc.createElement("Institution");
			institutionElement.setAttribute("name", institution);
			addressElement.appendChild(institutionElement);
		}

		// Street
		Element streetElement = _doc.createElement("Street");
		// The UNKNOWN_STREET marker is sent as an empty name; address and address.street must be
		// non-null because equals is called on the street.
		streetElement.setAttribute("name", address.street.equals(MyAddress.UNKNOWN_STREET) ? "" : address.street);
		// streetNum is written only when testStreetNumber reports Field.Exists, and letter only
		// when streetLetter is not empty.
		if (address.testStreetNumber() == Field.Exists)
			streetElement.setAttribute("streetNum", address.streetNumber);
		if (!MyStrings.emptyOrNull(address.streetLetter))
			streetElement.setAttribute("letter", address.streetLetter);
		addressElement.appendChild(streetElement);

		// City
		Element cityElement = _doc.createElement("City");
		cityElement.setAttribute("zipCode", address.zip);
		cityElement.setAttribute("town", address.city);
		addressElement.appendChild(cityElement);

		Element locationElement = _doc.createElement("Location");
		// address.location must be non-null, as setLocationAttribute reads its coordinates.
		setLocationAttribute(locationElement, address.location);
		addressElement.appendChild(locationElement);

		// append
		addressListElement.appendChild(addressElement);
	}

	/**
	 *
	 * @param code
	 */
	public void addAttribute(String code) {
		// The AttributeList is created on the first call; each code is appended in call order,
		// with no check for duplicates.
		if (_attributeList == null) {
			_attributeList = _doc.createElement("AttributeList");
		}

		Element attributeElement = _doc.createElement("Attribute");
		attributeElement.setAttribute("code", code);
		_attributeList.appendChild(attributeElement);

	}

	/**
	 *
	 * @param codeList
	 */
	public void addAttributes(List<String> codeList) {
		// A null list throws NullPointerException from the loop; an empty list adds nothing and
		// does not create the AttributeList.
		for (String code : codeList)
			addAttribute(code);
	}

	/**
	 *
	 * @param test
	 * @param code
	 */
	public void addAttributeIf(boolean test, String code) {
		if (test)
			addAttribute(code);
	}

	/**
	 *
	 * @param code
	 */
	public void setFleet(String code) {
		// An empty or null code keeps any earlier Fleet element; this single Fleet is separate
		// from the FleetList built by addFleet, and both can be sent.
		if (!MyStrings.emptyOrNull(code)) {
			_fleet = _doc.createElement("Fleet");
			_fleet.setAttribute("code", code);
		}
	}

	/**
	 *
	 * @param code
	 * @param isDefault
	 */
	public void addFleet(String code, boolean isDefault) {
		// Empty codes are skipped; isDefault true gives constraint "home", false gives
		// "preferred", and every accepted call appends another Fleet.
		if (MyStrings.emptyOrNull(code))
			return;

		if (_fleetList == null)
			_fleetList = _doc.createElement("FleetList");

		Element fleetElement = _doc.createElement("Fleet");
		fleetElement.setAttribute("code", code);
		fleetElement.setAttribute("constraint", isDefault ? "home" : "preferred");
		_fleetList.appendChild(fleetElement);
	}

	/**
	 *
	 * @param username
	 * @param password
	 * @param isCustomer
	 * @param accountInfo
	 */
	public void setAccount(String username, String password, boolean isCustomer, AccountInfo accountInfo) {

		// accountInfo must be non-null, because its type field is read below.
		if (isCustomer) {
			setCustomerIdentification(username, password);
		}

		// A null type is treated like an empty type and adds nothing; only the type "account"
		// together with isCustomer true creates the Account element, and any other type falls
		// through with no element.
		switch (MyStrings.nullToEmpty(accountInfo.type)) {
			case "":
				break;

			case "account":
				if (isCustomer) {
					_account = _doc.createElement("Account");
					_account.setAttribute("num", accountInfo.accountId);
				}
				break;
		}
	}

	/**
	 *
	 * @param customerRef
	 * @param projectNumber
	 */
	public void setReference(String customerRef, String projectNumber) {
		// Without a customer reference nothing is built, so a project number alone is never sent.
		if (MyStrings.emptyOrNull(customerRef))
			return;

		_reference = _doc.createElement("Reference");
		_reference.setAttribute("customer", customerRef);
		if (!MyStrings.emptyOrNull(projectNumber))
			_reference.setAttribute("project", projectNumber);
	}

	/**
	 * Null is ignored; each call appends another Callback, so the same type can appear twice.
	 */
	public void addCallback(CallbackType callbackType) {
		if (callbackType == null)
			return;

		if (_callbackList == null)
			_callbackList = _doc.createElement("CallbackList");

		Element callbackElement = _doc.createElement("Callback");
		callbackElement.setAttribute("type", callbackType.type);
		callbackElement.setAttribute("event", callbackType.event);
		_callbackList.appendChild(callbackElement);
	}

	/**
	 *
	 * @param action
	 */
	private void setAction(String action) {
		// Replaces any earlier Action element; setMaxResult and some generate methods call this,
		// so the last call wins.
		_action = _doc.createElement("Action");
		_action.setAttribute("type", action);
	}

	/**
	 *
	 * @param maxResult
	 */
	public void setMaxResult(long maxResult) {
		// Sets the action to findClosest with maxResult formatted without grouping, for example 10
		// gives "10"; generateAlternativeProvidersRequest and generateVehiclesAroundMeRequest
		// append _action without creating one, so they need this call first.
		setAction("findClosest");
		_action.setAttribute("maxResult", _numberFormat.format(maxResult));
	}

	/**
	 *
	 * @param stars
	 */
	public void setRating(String stars) {
		// The stars string is copied as given, with no range check.
		_rating = _doc.createElement("Rating");
		_rating.setAttribute("stars", stars);
	}

	/**
	 * The element is always created, even when every argument is empty; empty values just omit
	 * their attribute.
	 */
	public void setFacebookInfo(String userId, String email, String birthday, String gender) {
		_facebookInfo = _doc.createElement("FacebookInfo");

		if (!MyStrings.emptyOrNull(userId))
			_facebookInfo.setAttribute("id", userId);
		if (!MyStrings.emptyOrNull(email))
			_facebookInfo.setAttribute("email", email);
		if (!MyStrings.emptyOrNull(birthday))
			_facebookInfo.setAttribute("birthday", birthday);
		if (!MyStrings.emptyOrNull(gender))
			_facebookInfo.setAttribute("gender", gender);
	}


	/**
	 * campaignUrl must be non-null; its toString result becomes the id.
	 */
	public void setCampaignInfo(URL campaignUrl) {
		_campaignInfo = _doc.createElement("CampaignInfo");
		_campaignInfo.setAttribute("id", campaignUrl.toString());
	}

	/**
	 * A null fixedPrice leaves the field unchanged; otherwise its amount, discount, action and
	 * hash strings are copied into attributes.
	 */
	public void setFixedPrice(OrderReply.FixedPrice fixedPrice) {
		if (fixedPrice == null)
			return;

		_fixedPrice = _doc.createElement("FixedPrice");
		_fixedPrice.setAttribute("amount", fixedPrice.amount);
		_fixedPrice.setAttribute("discount", fixedPrice.discount);
		_fixedPrice.setAttribute("action", fixedPrice.action);
		_fixedPrice.setAttribute("hash", fixedPrice.hash);
	}

	/**
	 * Unlike setLocationAttribute this uses String.valueOf, so small values can appear in exponent
	 * form, for example 0.00001 becomes "1.0E-5".
	 */
	public void setLastKnownLocation(String gpsRef, double latitude, double longitude) {
		if (gpsRef == null)
			return;

		_lastKnownLocation = _doc.createElement("LastKnownLocation");
		_lastKnownLocation.setAttribute("gpsRef", gpsRef);
		_lastKnownLocation.setAttribute("latitude", String.valueOf(latitude));
		_lastKnownLocation.setAttribute("longitude", String.valueOf(longitude));
	}

	/**
	 *
	 * @param paymentMethod
	 * @param paymentMethodId
	 * @param username
	 * @param password
	 * @param accountInfo
	 * @param insertBookingPassword
	 */
	public void setPaymentExtraInfo(PaymentSettingsFragment.PaymentMethodCellType paymentMethod, String paymentMethodId, String username,
	                                String password, AccountInfo accountInfo, boolean insertBookingPassword, boolean useStoredCard) {
		// When accountInfo is non-null this delegates to setAccount, passing insertBookingPassword
		// as isCustomer; with a null accountInfo nothing changes.
		if (accountInfo != null) {
			setAccount(username, password, insertBookingPassword, accountInfo);
		}
	}

	/**
	 * Needs setUserIdentification, setUserLocation, setTime, setName, setComment, setCapacity and
	 * at least one addAddress first, because those fields are appended without a null check; the
	 * other fields are optional.
	 */
	public void generateMobileOrderRequest() {
		setRoot("MobileOrderRequest");

		setTlgIdentification();
		setDebug();
		setMobileInfo();
		setAppIdentification("hotel");
		if(_orderIdentification != null) {
			_orderIdentification.setAttribute("action", "replace");
		}
		// Must run after the setters above and before appending, because it signs values from
		// _userIdentification, _time and _customerIdentification.
		setApi();

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		appendChildUnlessNull(_root, _debug);

		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		appendChildUnlessNull(_root, _customerIdentification);
		_root.appendChild(_mobileInfo);
		appendChildUnlessNull(_root, _orderIdentification);

		_root.appendChild(_api);

		appendChildUnlessNull(_root, _pushToken);

		_root.appendChild(_time);
		_root.appendChild(_name);
		appendChildUnlessNull(_root, _process);
		_root.appendChild(_comment);
		appendChildUnlessNull(_root, _paymentMethodType);
		_root.appendChild(_capacity);
		_root.appendChild(_addressList);
		appendChildUnlessNull(_root, _attributeList);
		appendChildUnlessNull(_root, _fleet);
		appendChildUnlessNull(_root, _fleetList);
		appendChildUnlessNull(_root, _account);
		appendChildUnlessNull(_root, _ePay);
		appendChildUnlessNull(_root, _reference);
		appendChildUnlessNull(_root, _callbackList);
		appendChildUnlessNull(_root, _fixedPrice);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Produces the same element sequence and has the same requirements as
	 * generateMobileOrderRequest, but under a different root name; a change to one sequence needs
	 * the same change in the other.
	 */
	public void generatePriceQueryRequest() {
		setRoot("PriceQueryRequest");
		setTlgIdentification();
		setDebug();
		setMobileInfo();
		setAppIdentification("hotel");
		if(_orderIdentification != null) {
			_orderIdentification.setAttribute("action", "replace");
		}
		setApi();

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		appendChildUnlessNull(_root, _debug);

		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		appendChildUnlessNull(_root, _customerIdentification);
		_root.appendChild(_mobileInfo);
		appendChildUnlessNull(_root, _orderIdentification);

		_root.appendChild(_api);

		appendChildUnlessNull(_root, _pushToken);

		_root.appendChild(_time);
		_root.appendChild(_name);
		appendChildUnlessNull(_root, _process);
		_root.appendChild(_comment);
		appendChildUnlessNull(_root, _paymentMethodType);
		_root.appendChild(_capacity);
		_root.appendChild(_addressList);
		appendChildUnlessNull(_root, _attributeList);
		appendChildUnlessNull(_root, _fleet);
		appendChildUnlessNull(_root, _fleetList);
		appendChildUnlessNull(_root, _account);
		appendChildUnlessNull(_root, _ePay);
		appendChildUnlessNull(_root, _reference);
		appendChildUnlessNull(_root, _callbackList);
		appendChildUnlessNull(_root, _fixedPrice);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Needs both setUserIdentification and a customer identification, which comes from
	 * setCustomerIdentification or from setAccount with isCustomer true.
	 */
	public void generateCustomerConfigRequest() {
		setRoot("CustomerConfigRequest");

		setTlgIdentification();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_customerIdentification);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires setUserIdentification and setOrderIdentification; the action is forced to "gps"
	 * here, replacing anything set earlier.
	 */
	public void generateStartMonitorRequest() {
		setRoot("StartMonitorRequest");
		setTlgIdentification();
		setAction("gps");

		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_orderIdentification);
		_root.appendChild(_action);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires setUserIdentification and setOrderIdentification; no signature or mobile info is
	 * added.
	 */
	public void generateCancelOrderRequest() {
		setRoot("CancelOrderRequest");

		setTlgIdentification();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_orderIdentification);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * The comment is optional here, unlike in the order and rating requests.
	 */
	public void generateConfirmOrderRequest() {
		setRoot("ConfirmOrderRequest");

		setTlgIdentification();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_orderIdentification);
		appendChildUnlessNull(_root, _comment);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires setUserIdentification, setLocation and an earlier setMaxResult, because this method
	 * does not create _action itself.
	 */
	public void generateAlternativeProvidersRequest() {
		setRoot("AlternativeProvidersRequest");

		setTlgIdentification();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_action);
		_root.appendChild(_location);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires at least one addOrderIdentification call, since only the list, not the single order
	 * id, is sent.
	 */
	public void generateOrderStatusRequest() {
		setRoot("OrderStatusRequest");

		setTlgIdentification();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_orderIdentificationList);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires the user, user location, order id, rating and comment setters, all appended without
	 * null checks.
	 */
	public void generateSubmitRatingRequest() {
		setRoot("SubmitRatingRequest");

		setTlgIdentification();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		_root.appendChild(_orderIdentification);
		_root.appendChild(_rating);
		_root.appendChild(_comment);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires setUserIdentification, setUserLocation, setFacebookInfo and setCampaignInfo first.
	 */
	public void generateSubmitCampaignRequest() {
		setRoot("SubmitCampaignRequest");

		setTlgIdentification();
		setMobileInfo();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_mobileInfo);
		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		_root.appendChild(_facebookInfo);

		_root.appendChild(_campaignInfo);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * The action is forced to "gps"; the customer identification and order id are optional.
	 */
	public void generateVehicleLocationRequest() {
		setRoot("VehicleLocationRequest");

		setTlgIdentification();
		setDebug();
		setAction("gps");
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		_root.appendChild(_tlgIdentification);
		appendChildUnlessNull(_root, _debug);

		_root.appendChild(_userIdentification);
		appendChildUnlessNull(_root, _customerIdentification);

		appendChildUnlessNull(_root, _orderIdentification);

		_root.appendChild(_action);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Has no TlgIdentification, so the static sequence counter does not advance for this request.
	 */
	public void generateUserProfileRequest() {
		// root
		setRoot("UserProfileRequest");

		setDebug();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		appendChildUnlessNull(_root, _debug);

		_root.appendChild(_userIdentification);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires setPaymentTypesSubscriptionAliases first; like the profile request it carries no
	 * TlgIdentification.
	 */
	public void generateRemoveSubscriptionAliasesRequest() {
		// root
		setRoot("PaymentTypeDeleteRequest");

		setDebug();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		appendChildUnlessNull(_root, _debug);

		_root.appendChild(_userIdentification);
		_root.appendChild(_paymentTypeList);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires the user, user location, order id and message setters first.
	 */
	public void generateSendMessageRequest() {
		// root
		setRoot("SendMessageRequest");

		setTlgIdentification();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		_root.appendChild(_orderIdentification);
		_root.appendChild(_message);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires setUserIdentification and setUserLocation first.
	 */
	public void generateSystemInfoRequest() {
		// root
		setRoot("SystemInfoRequest");

		setTlgIdentification();
		setMobileInfo();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_mobileInfo);
		_root.appendChild(_userIdentification);
		_root.appendChild(_userLocation);
		appendChildUnlessNull(_root, _appIdentification);
	}

	/**
	 * Requires setUserIdentification and setLocation first.
	 */
	public void generateFavoriteListRequest() {
		// root
		setRoot("FavoriteListRequest");

		setTlgIdentification();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_location);
		appendChildUnlessNull(_root, _appIdentification);
	}


	/**
	 * Requires setUserIdentification, setLocation and an earlier setMaxResult, because _action is
	 * appended but not created here.
	 */
	public void generateVehiclesAroundMeRequest() {
		// root
		setRoot("VehiclesAroundMeRequest");

		setTlgIdentification();
		setMobileInfo();
		setAppIdentification("hotel");

		// Add root
		_doc.appendChild(_root);

		// Add to root
		_root.appendChild(_tlgIdentification);

		_root.appendChild(_userIdentification);
		_root.appendChild(_action);
		_root.appendChild(_location);
		appendChildUnlessNull(_root, _appIdentification);
	}




	/**
	 * Serializes the whole document with a default Transformer; any failure is printed and an
	 * empty string is returned, which send then posts as-is.
	 */
	@Override
	public String toString() {
		try {
			DOMSource domSource = new DOMSource(_doc);
			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
			TransformerFactory.newInstance().newTransformer().transform(domSource, sr);
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 *
	 * @param parent
	 * @param child
	 */
	private static void appendChildUnlessNull(Node parent, Node child) {
		// Lets the generate methods skip optional elements that no setter created.
		if (child != null)
			parent.appendChild(child);
	}

	/**
	 *
	 * @param element
	 * @param location
	 */
	private void setLocationAttribute(Element element, Location location) {
		// Latitude and longitude use _numberFormat, so 55.676098 stays "55.676098" and a west
		// longitude such as -0.1278 keeps its sign, with no grouping and at most nine fraction
		// digits.
		element.setAttribute("gpsRef", "wgs-84");
		element.setAttribute("latitude", _numberFormat.format(location.getLatitude()));
		element.setAttribute("longitude", _numberFormat.format(location.getLongitude()));
	}

	/**
	 * Each constant supplies the type and event attributes of one Callback element added by
	 * addCallback.
	 */
	public enum CallbackType {
		OnArrival("sms", "arrival"),
		OnConfirmation("sms", "confirmation");

		String type;
		String event;

		/**
		 *
		 * @param type
		 * @param event
		 */
		CallbackType(String type, String event) {
			this.type = type;
			this.event = event;
		}
	}

	/**
	 *
	 * @param callback
	 */
	public void send(Callback callback) {
		send(callback, null);
	}

	/**
	 * Calls toString at send time, so the generate method must already have run; data is null for
	 * the single-argument overload.
	 */
	public void send(Callback callback, String data) {
		HttpPostService.newRequest(_context, toString(), callback, data);
	}

	// No debug element is added to requests.
	private void setDebug() {
	}

	/**
	 * Receives the outcome from HttpPostService as an OrderReply and an Exception, in the
	 * combination that service chooses.
	 */
	public interface Callback {
		void onReply(OrderReply reply, Exception ex);
	}
}
