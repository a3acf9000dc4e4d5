/*
 * Stand-in for the taxi dispatch server that the app talks to, which cannot be had. A small working
 * replacement written from what dk.pelvovia.protocol.OrderRequest sends and OrderReply reads: it
 * takes each request as an XML POST body and answers with an XML reply whose Answer element carries
 * the code and data that OrderReply looks up. Its state (orders, cards) lives in memory; its seed
 * data (customer logins, taxi companies, vehicles, alternative providers, areas that other centres
 * serve, stored cards, tariff) comes from dispatch-data.xml beside this file. It also serves the companies' small images and
 * layout zips (each a solid colour, made at start) under /files/.
 *
 * Start:  java stubs/server/DispatchServer.java [port [data-file]]
 *         (port 8089 by default, the one in the app's webservice_host; the data file defaults to
 *         stubs/server/dispatch-data.xml or ./dispatch-data.xml, or -Ddispatch.data=...)
 * In-process (tests):  DispatchServer server = DispatchServer.start(port, secondsPerState); ... server.stop();
 *
 * An order's state advances with the time since it was booked (or, for a later pickup, with the
 * time until the pickup): booked, findingCar, arriving (two steps, the vehicle driving towards the
 * pickup), withCustomer, completedWithPrice. One step lasts -Ddispatch.secondsPerState seconds
 * (default 20).
 *
 * Only the JDK is used, and the file compiles as Java 8.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DispatchServer implements AutoCloseable {

	public static final int DEFAULT_PORT = 8089;

	// Answer@code values; the same numbers as dk.pelvovia.protocol.AnswerCode.Code.
	static final int OK = 0;
	static final int FAILED = 1;
	static final int NO_CAPACITY = 2;
	static final int INVALID_REQUEST = 3;
	static final int ACCESS_DENIED = 4;
	static final int UNKNOWN_ORDER = 5;
	static final int ORDER_CLOSED = 6;

	// Error@subcode values; the same numbers as dk.pelvovia.protocol.AnswerCode.Error.
	static final int E_UNSPECIFIED = 0;
	static final int E_MISSING_PICKUP_ADDRESS = 1;
	static final int E_PICKUP_TIME_INVALID = 2;
	static final int E_MISSING_DESTINATION = 3;
	static final int E_UNKNOWN_USER = 4;
	static final int E_WRONG_PASSWORD = 5;
	static final int E_UNKNOWN_ORDER = 6;
	static final int E_ORDER_CLOSED = 7;
	static final int E_MISSING_LOCATION = 8;
	static final int E_UNKNOWN_CARD = 9;
	static final int E_NO_VEHICLE = 10;
	static final int E_INVALID_RATING = 11;
	static final int E_NOT_COMPLETED = 12;
	static final int E_ALREADY_RATED = 13;
	static final int E_BAD_SIGNATURE = 14;
	static final int E_PRICE_INVALID = 15;
	static final int E_UNSUPPORTED_REQUEST = 16;

	// The fixed salt that OrderRequest.setApi puts into the request signature.
	private static final String API_SALT = "API_SALT_PLACEHOLDER";

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private static final double EARTH_RADIUS_KM = 6371.0;

	// ---- seed data ----

	static class Tariff {
		String currency;
		double start, perKm, perMinute, minimum, averageSpeedKmh, routeFactor, largeCarSurcharge;
	}

	static class Customer {
		String username, password, firstName, lastName, email, layoutName;
		long layoutId, preorderMaxDays;
		double discountPercent;
		List<Element> accounts = new ArrayList<Element>();
		List<Element> attributes = new ArrayList<Element>();
	}

	static class Company {
		String id, name, phone, phoneDisplay;
		int color;
		double lat, lon;
	}

	static class Vehicle {
		String id, company;
		int seats;
		List<String> attributes = new ArrayList<String>();
		double homeLat, homeLon;
		List<Order> orders = new ArrayList<Order>();
	}

	static class Provider {
		String name, phoneNum;
		double lat, lon;
	}

	static class Card {
		String id, cardtype, cardno, name;
	}

	/** An area that another dispatch centre serves, at url. */
	static class Area {
		String name, url;
		double lat, lon, radiusKm;
	}

	// ---- state ----

	static class Place {
		String text;
		double lat, lon;
	}

	static class Order {
		String id, phone, name, comment, reference, customer, account, fixedPrice;
		int passengers;
		Place pickup, destination;
		long pickupTime, bookedAt;
		boolean immediate;
		Vehicle vehicle;
		long cancelledAt = -1, confirmedAt = -1;
		int ratingStars;
		String ratingComment;
		List<String> messages = new ArrayList<String>();
	}

	private final long stepMs;
	private final Tariff tariff = new Tariff();
	private final Map<String, Customer> customers = new LinkedHashMap<String, Customer>();
	private final List<Company> companies = new ArrayList<Company>();
	private final List<Vehicle> vehicles = new ArrayList<Vehicle>();
	private final List<Provider> providers = new ArrayList<Provider>();
	private final List<Area> areas = new ArrayList<Area>();
	private final Map<String, List<Card>> cards = new HashMap<String, List<Card>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private String companyListTimestamp;
	private long preorderMaxDays;
	private double maxPickupKm;
	private long nextOrderId;
	private final String priceSecret;

	private HttpServer httpServer;
	private ExecutorService executor;
	private boolean verbose;

	// ---- starting and stopping ----

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File data = args.length > 1 ? new File(args[1]) : defaultDataFile();
		DispatchServer server = new DispatchServer(data, secondsPerStateProperty());
		server.verbose = true;
		server.listen(port);
		System.out.println("Dispatch server stand-in listening on http://127.0.0.1:" + server.getPort() + "/ (data "
				+ data.getPath() + ", " + server.stepMs / 1000.0 + " s per order state)");
	}

	/** Starts on port (0 picks a free one) with the default data file and step length. */
	public static DispatchServer start(int port) throws IOException {
		return start(port, secondsPerStateProperty());
	}

	/** Starts on port (0 picks a free one) with the default data file; one order state lasts secondsPerState. */
	public static DispatchServer start(int port, double secondsPerState) throws IOException {
		DispatchServer server = new DispatchServer(defaultDataFile(), secondsPerState);
		server.listen(port);
		return server;
	}

	public DispatchServer(File dataFile, double secondsPerState) throws IOException {
		stepMs = Math.max(1L, Math.round(secondsPerState * 1000));
		byte[] secret = new byte[16];
		new SecureRandom().nextBytes(secret);
		priceSecret = hex(secret);
		loadData(dataFile);
	}

	private void listen(int port) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(port), 0);
		httpServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		executor = Executors.newFixedThreadPool(4);
		httpServer.setExecutor(executor);
		httpServer.start();
	}

	public int getPort() {
		return httpServer.getAddress().getPort();
	}

	/** The base URL, e.g. "http://127.0.0.1:8089/". */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		if (httpServer != null) {
			httpServer.stop(0);
			executor.shutdownNow();
			httpServer = null;
		}
	}

	@Override
	public void close() {
		stop();
	}

	private static double secondsPerStateProperty() {
		return Double.parseDouble(System.getProperty("dispatch.secondsPerState", "20"));
	}

	private static File defaultDataFile() {
		String property = System.getProperty("dispatch.data");
		if (property != null)
			return new File(property);
		File beside = new File("stubs/server/dispatch-data.xml");
		return beside.isFile() ? beside : new File("dispatch-data.xml");
	}

	// ---- seed data loading ----

	private void loadData(File dataFile) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read the dispatch data file " + dataFile.getAbsolutePath() + ": " + e, e);
		}
		preorderMaxDays = (long) number(root, "preorderMaxDays", 30);
		maxPickupKm = number(root, "maxPickupKm", 20);
		nextOrderId = (long) number(root, "firstOrderId", 100001);

		Element t = child(root, "Tariff");
		tariff.currency = attr(t, "currency", "DKK");
		tariff.start = number(t, "start", 0);
		tariff.perKm = number(t, "perKm", 0);
		tariff.perMinute = number(t, "perMinute", 0);
		tariff.minimum = number(t, "minimum", 0);
		tariff.averageSpeedKmh = number(t, "averageSpeedKmh", 30);
		tariff.routeFactor = number(t, "routeFactor", 1);
		tariff.largeCarSurcharge = number(t, "largeCarSurcharge", 0);

		for (Element e : children(child(root, "Customers"), "Customer")) {
			Customer c = new Customer();
			c.username = attr(e, "username", "");
			c.password = attr(e, "password", "");
			c.firstName = attr(e, "firstName", "");
			c.lastName = attr(e, "lastName", "");
			c.email = attr(e, "email", "");
			c.layoutId = (long) number(e, "layoutId", 0);
			c.layoutName = attr(e, "layoutName", "normal");
			c.preorderMaxDays = (long) number(e, "preorderMaxDays", preorderMaxDays);
			c.discountPercent = number(e, "discountPercent", 0);
			c.accounts = children(e, "Account");
			c.attributes = children(e, "Attribute");
			customers.put(c.username, c);
		}

		Element companyList = child(root, "Companies");
		companyListTimestamp = attr(companyList, "timestamp", formatDate(System.currentTimeMillis()));
		for (Element e : children(companyList, "Company")) {
			Company c = new Company();
			c.id = attr(e, "id", "");
			c.name = attr(e, "name", "");
			c.phone = attr(e, "phone", "");
			c.phoneDisplay = attr(e, "phoneDisplay", c.phone);
			c.color = Integer.parseInt(attr(e, "color", "#FFCC00").replace("#", ""), 16);
			c.lat = number(e, "latitude", 0);
			c.lon = number(e, "longitude", 0);
			companies.add(c);
			files.put("small-" + c.id + ".png", png(60, 60, c.color));
			files.put("layout-" + c.id + ".zip", zip("logo.png", png(300, 100, c.color)));
		}

		for (Element e : children(child(root, "Vehicles"), "Vehicle")) {
			Vehicle v = new Vehicle();
			v.id = attr(e, "id", "");
			v.company = attr(e, "company", "");
			v.seats = (int) number(e, "seats", 4);
			for (String code : attr(e, "attributes", "").split(";")) {
				if (!code.trim().isEmpty())
					v.attributes.add(code.trim());
			}
			v.homeLat = number(e, "latitude", 0);
			v.homeLon = number(e, "longitude", 0);
			vehicles.add(v);
		}

		for (Element e : children(child(root, "Providers"), "Provider")) {
			Provider p = new Provider();
			p.name = attr(e, "name", "");
			p.phoneNum = attr(e, "phoneNum", "");
			p.lat = number(e, "latitude", 0);
			p.lon = number(e, "longitude", 0);
			providers.add(p);
		}

		for (Element e : children(child(root, "Areas"), "Area")) {
			Area a = new Area();
			a.name = attr(e, "name", "");
			a.url = attr(e, "url", "");
			a.lat = number(e, "latitude", 0);
			a.lon = number(e, "longitude", 0);
			a.radiusKm = number(e, "radiusKm", 0);
			areas.add(a);
		}

		for (Element e : children(child(root, "PaymentCards"), "Card")) {
			Card c = new Card();
			c.id = attr(e, "id", "");
			c.cardtype = attr(e, "cardtype", "");
			c.cardno = attr(e, "cardno", "");
			c.name = attr(e, "name", "");
			String phone = attr(e, "phoneNum", "");
			if (!cards.containsKey(phone))
				cards.put(phone, new ArrayList<Card>());
			cards.get(phone).add(c);
		}
	}

	// ---- HTTP ----

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (method.equals("GET") && path.startsWith("/files/")) {
				byte[] bytes = files.get(path.substring("/files/".length()));
				if (bytes == null) {
					respond(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
				} else {
					respond(exchange, 200, path.endsWith(".png") ? "image/png" : "application/zip", bytes);
				}
				return;
			}
			if (!method.equals("POST")) {
				respond(exchange, 405, "text/plain", "POST a request, or GET /files/...".getBytes(UTF8));
				return;
			}
			Document request;
			try {
				request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			} catch (Exception e) {
				respond(exchange, 400, "text/plain", ("Not an XML request: " + e.getMessage()).getBytes(UTF8));
				return;
			}
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + getPort();
			byte[] reply;
			synchronized (this) {
				Document answer = answer(request.getDocumentElement(), "http://" + host + "/files/");
				if (verbose) {
					Element answerElement = child(answer.getDocumentElement(), "Answer");
					System.out.println(formatDate(System.currentTimeMillis()) + " " + request.getDocumentElement().getNodeName()
							+ " from " + attr(child(request.getDocumentElement(), "UserIdentification"), "phoneNum", "?")
							+ ": code " + attr(answerElement, "code", "?"));
				}
				reply = toBytes(answer);
			}
			respond(exchange, 200, "text/xml; charset=UTF-8", reply);
		} catch (Exception e) {
			e.printStackTrace();
			respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
		} finally {
			exchange.close();
		}
	}

	private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream ostream = exchange.getResponseBody();
		ostream.write(body);
		ostream.close();
	}

	// ---- requests ----

	/** A reply in the making: its document and Answer element. */
	private static class Reply {
		final Document doc;
		final Element answer;

		Reply(Element request) throws Exception {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			String name = request.getNodeName();
			Element root = doc.createElement(name.endsWith("Request") ? name.substring(0, name.length() - "Request".length()) + "Reply" : name + "Reply");
			doc.appendChild(root);
			Element tlg = doc.createElement("TlgIdentification");
			tlg.setAttribute("createTime", formatDate(System.currentTimeMillis()));
			String seqnum = attr(child(request, "TlgIdentification"), "seqnum", null);
			if (seqnum != null)
				tlg.setAttribute("seqNum", seqnum);
			root.appendChild(tlg);
			answer = doc.createElement("Answer");
			answer.setAttribute("code", String.valueOf(OK));
			root.appendChild(answer);
		}

		Element add(Element parent, String name, String... attributes) {
			Element e = doc.createElement(name);
			for (int i = 0; i + 1 < attributes.length; i += 2)
				e.setAttribute(attributes[i], attributes[i + 1]);
			parent.appendChild(e);
			return e;
		}

		Element add(String name, String... attributes) {
			return add(answer, name, attributes);
		}

		void message(String text) {
			add("Presentation", "message", text);
		}

		/** Turns the answer into an error answer with one ErrorList/Error entry. */
		Document error(int code, int subcode) {
			answer.setAttribute("code", String.valueOf(code));
			Element list = add("ErrorList");
			add(list, "Error", "code", String.valueOf(code), "subcode", String.valueOf(subcode));
			return doc;
		}
	}

	private Document answer(Element request, String filesUrl) throws Exception {
		Reply reply = new Reply(request);
		long now = System.currentTimeMillis();
		String name = request.getNodeName();
		if (name.equals("MobileOrderRequest"))
			return mobileOrder(request, reply, now);
		if (name.equals("PriceQueryRequest"))
			return priceQuery(request, reply, now);
		if (name.equals("CustomerConfigRequest"))
			return customerConfig(request, reply);
		if (name.equals("OrderStatusRequest"))
			return orderStatus(request, reply, now);
		if (name.equals("CancelOrderRequest"))
			return cancelOrder(request, reply, now);
		if (name.equals("ConfirmOrderRequest"))
			return confirmOrder(request, reply, now);
		if (name.equals("SubmitRatingRequest"))
			return submitRating(request, reply, now);
		if (name.equals("SendMessageRequest"))
			return sendMessage(request, reply, now);
		if (name.equals("AlternativeProvidersRequest"))
			return alternativeProviders(request, reply);
		if (name.equals("VehiclesAroundMeRequest"))
			return vehiclesAroundMe(request, reply, now);
		if (name.equals("SystemInfoRequest"))
			return systemInfo(reply);
		if (name.equals("FavoriteListRequest"))
			return favoriteList(request, reply, filesUrl);
		if (name.equals("UserProfileRequest"))
			return userProfile(request, reply);
		if (name.equals("PaymentTypeDeleteRequest"))
			return paymentTypeDelete(request, reply);
		return reply.error(FAILED, E_UNSUPPORTED_REQUEST);
	}

	/** A new order, or with OrderIdentification action="replace" a change of an open one. */
	private Document mobileOrder(Element request, Reply reply, long now) {
		Order order = new Order();
		Document refused = readOrder(request, reply, now, order);
		if (refused != null)
			return refused;

		Element orderId = child(request, "OrderIdentification");
		Order replaced = null;
		if (orderId != null && attr(orderId, "action", "").equals("replace")) {
			replaced = orders.get(attr(orderId, "id", ""));
			if (replaced == null || !replaced.phone.equals(order.phone))
				return reply.error(UNKNOWN_ORDER, E_UNKNOWN_ORDER);
			String state = state(replaced, now);
			if (!state.equals("booked") && !state.equals("findingCar"))
				return reply.error(ORDER_CLOSED, E_ORDER_CLOSED);
		}

		Element fixed = child(request, "FixedPrice");
		if (fixed != null) {
			Price price = new Price(attr(fixed, "amount", ""), attr(fixed, "discount", ""), attr(fixed, "action", ""));
			if (order.destination == null || !priceHash(price, order).equals(attr(fixed, "hash", "")))
				return reply.error(INVALID_REQUEST, E_PRICE_INVALID);
			order.fixedPrice = price.amount;
		}

		List<String> fleets = new ArrayList<String>();
		for (Element fleet : children(child(request, "FleetList"), "Fleet")) {
			if (attr(fleet, "constraint", "").equals("home"))
				fleets.add(0, attr(fleet, "code", ""));
			else
				fleets.add(attr(fleet, "code", ""));
		}
		List<String> wanted = new ArrayList<String>();
		for (Element attribute : children(child(request, "AttributeList"), "Attribute"))
			wanted.add(attr(attribute, "code", ""));

		// Take the replaced order off its vehicle while a vehicle is sought for the new one.
		Vehicle oldVehicle = replaced != null ? replaced.vehicle : null;
		if (oldVehicle != null)
			oldVehicle.orders.remove(replaced);
		Vehicle vehicle = findVehicle(order, fleets, wanted);
		if (vehicle == null) {
			if (oldVehicle != null)
				oldVehicle.orders.add(replaced);
			Document none = reply.error(NO_CAPACITY, E_NO_VEHICLE);
			// A pickup in an area that another centre serves names that centre, to be tried there.
			for (Area area : areas) {
				if (distanceKm(area.lat, area.lon, order.pickup.lat, order.pickup.lon) <= area.radiusKm) {
					reply.add("UrlProvider", "url", area.url);
					break;
				}
			}
			return none;
		}

		if (replaced != null) {
			order.id = replaced.id;
			order.confirmedAt = replaced.confirmedAt;
			order.messages = replaced.messages;
		} else {
			order.id = String.valueOf(nextOrderId++);
		}
		order.vehicle = vehicle;
		vehicle.orders.add(order);
		orders.put(order.id, order);

		reply.add("OrderIdentification", "id", order.id);
		StringBuilder text = new StringBuilder();
		text.append(replaced != null ? "Order " + order.id + " is changed: " : "Order " + order.id + ": ");
		text.append(companyName(vehicle.company)).append(" will pick up ");
		text.append(order.name.isEmpty() ? "you" : order.name).append(" at ").append(order.pickup.text);
		if (order.immediate)
			text.append(" as soon as possible.");
		else
			text.append(" at ").append(new SimpleDateFormat("HH:mm 'on' d MMM yyyy", Locale.UK).format(new Date(order.pickupTime))).append('.');
		if (order.fixedPrice != null)
			text.append(" Fixed price ").append(order.fixedPrice).append(' ').append(tariff.currency).append('.');
		reply.message(text.toString());
		return reply.doc;
	}

	/** A price for the trip in the request, from the tariff and the distance. */
	private Document priceQuery(Element request, Reply reply, long now) {
		Order order = new Order();
		Document refused = readOrder(request, reply, now, order);
		if (refused != null)
			return refused;
		if (order.destination == null)
			return reply.error(INVALID_REQUEST, E_MISSING_DESTINATION);
		Customer customer = customers.get(order.customer);
		double total = fare(order);
		double discount = round2(total * (customer != null ? customer.discountPercent : 0) / 100);
		Price price = new Price(money(total - discount), money(discount), "fixed");
		reply.add("Price", "amount", price.amount, "discount", price.discount, "action", price.action, "hash", priceHash(price, order));
		return reply.doc;
	}

	/**
	 * Reads what MobileOrderRequest and PriceQueryRequest share into order, checking signature,
	 * login, pickup and time; returns an error answer, or null when the request can be taken.
	 */
	private Document readOrder(Element request, Reply reply, long now, Order order) {
		Element user = child(request, "UserIdentification");
		Element time = child(request, "Time");
		Element login = child(request, "CustomerIdentification");
		StringBuilder sig = new StringBuilder();
		sig.append(attr(user, "type", "")).append(attr(user, "phoneNum", "")).append(attr(user, "hash", ""));
		sig.append(API_SALT).append(attr(time, "action", "")).append(attr(time, "timestamp", ""));
		if (login != null)
			sig.append(attr(login, "username", ""));
		if (!sameHex(md5(sig.toString().getBytes(Charset.forName("ISO-8859-1"))), attr(child(request, "Api"), "sig", "")))
			return reply.error(INVALID_REQUEST, E_BAD_SIGNATURE);

		String username = attr(login, "username", "");
		if (!username.isEmpty()) {
			Customer customer = customers.get(username);
			if (customer == null)
				return reply.error(ACCESS_DENIED, E_UNKNOWN_USER);
			if (!customer.password.equals(attr(login, "password", "")))
				return reply.error(ACCESS_DENIED, E_WRONG_PASSWORD);
			order.customer = username;
		}

		order.phone = attr(user, "phoneNum", "");
		order.name = attr(child(request, "Name"), "text", "");
		order.comment = attr(child(request, "Comment"), "text", "");
		order.reference = attr(child(request, "Reference"), "customer", "");
		order.account = attr(child(request, "Account"), "num", null);
		order.passengers = Math.max(1, (int) number(child(request, "Capacity"), "numOfPassengers", 1));
		for (Element address : children(child(request, "AddressList"), "Address")) {
			String action = attr(address, "action", "");
			Place place = place(address);
			if (place == null)
				continue;
			if (action.equals("pickup") && order.pickup == null)
				order.pickup = place;
			else if (action.equals("destination") && order.destination == null)
				order.destination = place;
		}
		if (order.pickup == null)
			return reply.error(INVALID_REQUEST, E_MISSING_PICKUP_ADDRESS);

		long pickupTime;
		try {
			pickupTime = parseDate(attr(time, "timestamp", ""));
		} catch (ParseException e) {
			return reply.error(INVALID_REQUEST, E_PICKUP_TIME_INVALID);
		}
		Customer customer = customers.get(order.customer);
		long maxDays = customer != null && customer.preorderMaxDays >= 0 ? customer.preorderMaxDays : preorderMaxDays;
		if (pickupTime < now - 3600000L || pickupTime > now + maxDays * 86400000L)
			return reply.error(INVALID_REQUEST, E_PICKUP_TIME_INVALID);
		order.immediate = attr(time, "immediate", "").equals("true") || pickupTime <= now + 5 * 60000L;
		order.pickupTime = order.immediate ? now : pickupTime;
		order.bookedAt = now;
		return null;
	}

	/** The address's text and position, or null without a usable Location (0, 0 is none). */
	private static Place place(Element address) {
		Element location = child(address, "Location");
		if (location == null)
			return null;
		Place place = new Place();
		try {
			place.lat = Double.parseDouble(attr(location, "latitude", ""));
			place.lon = Double.parseDouble(attr(location, "longitude", ""));
		} catch (NumberFormatException e) {
			return null;
		}
		if (place.lat == 0 && place.lon == 0)
			return null;
		Element street = child(address, "Street");
		Element city = child(address, "City");
		StringBuilder text = new StringBuilder();
		String label = attr(child(address, "PointOfInterest"), "label", attr(child(address, "Institution"), "name", ""));
		if (!label.isEmpty())
			text.append(label).append(", ");
		text.append(attr(street, "name", ""));
		if (!attr(street, "streetNum", "").isEmpty())
			text.append(' ').append(attr(street, "streetNum", "")).append(attr(street, "letter", ""));
		if (!attr(city, "town", "").isEmpty())
			text.append(", ").append(attr(city, "zipCode", "")).append(' ').append(attr(city, "town", ""));
		place.text = text.toString().replaceAll("^[ ,]+", "").trim();
		if (place.text.isEmpty())
			place.text = String.format(Locale.US, "%.5f, %.5f", place.lat, place.lon);
		return place;
	}

	/**
	 * The nearest suitable vehicle (enough seats, the requested attributes it knows of, free while
	 * the order needs it, close enough to the pickup), home fleet first, then the preferred ones,
	 * then any other; null when there is none.
	 */
	private Vehicle findVehicle(final Order order, final List<String> fleets, List<String> wanted) {
		List<String> known = new ArrayList<String>();
		for (Vehicle v : vehicles)
			known.addAll(v.attributes);
		final long from = activeFrom(order);
		final long until = doneAt(order);
		List<Vehicle> candidates = new ArrayList<Vehicle>();
		for (Vehicle v : vehicles) {
			if (v.seats < order.passengers)
				continue;
			boolean fits = true;
			for (String code : wanted) {
				if (known.contains(code) && !v.attributes.contains(code))
					fits = false;
			}
			for (Order other : v.orders) {
				if (other.cancelledAt < 0 || other.cancelledAt > activeFrom(other)) {
					if (activeFrom(other) < until && from < endAt(other))
						fits = false;
				}
			}
			double[] at = position(v, from);
			if (fits && distanceKm(at[0], at[1], order.pickup.lat, order.pickup.lon) <= maxPickupKm)
				candidates.add(v);
		}
		if (candidates.isEmpty())
			return null;
		Collections.sort(candidates, new Comparator<Vehicle>() {
			@Override
			public int compare(Vehicle a, Vehicle b) {
				int rankA = fleets.contains(a.company) ? fleets.indexOf(a.company) : fleets.size();
				int rankB = fleets.contains(b.company) ? fleets.indexOf(b.company) : fleets.size();
				if (rankA != rankB)
					return rankA - rankB;
				double[] pa = position(a, from);
				double[] pb = position(b, from);
				return Double.compare(distanceKm(pa[0], pa[1], order.pickup.lat, order.pickup.lon),
						distanceKm(pb[0], pb[1], order.pickup.lat, order.pickup.lon));
			}
		});
		return candidates.get(0);
	}

	/** Personal data, settings, accounts and attributes of the customer whose login is right. */
	private Document customerConfig(Element request, Reply reply) {
		Element login = child(request, "CustomerIdentification");
		Customer customer = customers.get(attr(login, "username", ""));
		if (customer == null)
			return reply.error(ACCESS_DENIED, E_UNKNOWN_USER);
		if (!customer.password.equals(attr(login, "password", "")))
			return reply.error(ACCESS_DENIED, E_WRONG_PASSWORD);
		Element personal = reply.add("Personal");
		reply.add(personal, "Name", "firstName", customer.firstName, "lastName", customer.lastName);
		reply.add(personal, "EMail", "primary", customer.email);
		Element settings = reply.add("Settings");
		reply.add(settings, "Layout", "id", String.valueOf(customer.layoutId), "name", customer.layoutName);
		reply.add(settings, "Preorder", "maxDays", String.valueOf(customer.preorderMaxDays));
		Element accounts = reply.add("AccountList");
		for (Element account : customer.accounts)
			accounts.appendChild(reply.doc.importNode(account, true));
		Element attributes = reply.add("AttributeList");
		for (Element attribute : customer.attributes)
			attributes.appendChild(reply.doc.importNode(attribute, true));
		return reply.doc;
	}

	/** The state of each asked order; an order this server does not know is "unknown". */
	private Document orderStatus(Element request, Reply reply, long now) {
		Element list = reply.add("OrderStatusList");
		for (Element id : children(child(request, "OrderIdentificationList"), "OrderIdentification")) {
			Element status = reply.add(list, "OrderStatus");
			reply.add(status, "OrderIdentification", "id", attr(id, "id", ""));
			Order order = orders.get(attr(id, "id", ""));
			if (order == null) {
				reply.add(status, "Status", "state", "unknown");
				continue;
			}
			String state = state(order, now);
			Element statusElement = reply.add(status, "Status", "state", state);
			if (state.equals("arriving") || state.equals("withCustomer") || state.equals("completedWithPrice"))
				statusElement.setAttribute("vehicleId", order.vehicle.id);
			if (state.equals("arriving") || state.equals("withCustomer")) {
				double[] at = position(order.vehicle, now);
				reply.add(status, "Location", "gpsRef", "wgs-84", "latitude", coordinate(at[0]), "longitude", coordinate(at[1]),
						"timestamp", formatDate(now));
			}
			if (state.equals("completedWithPrice"))
				reply.add(status, "Price", "taxameter", order.fixedPrice != null ? order.fixedPrice : money(fare(order)));
		}
		return reply.doc;
	}

	private Document cancelOrder(Element request, Reply reply, long now) {
		Order order = ownOrder(request);
		if (order == null)
			return reply.error(UNKNOWN_ORDER, E_UNKNOWN_ORDER);
		String state = state(order, now);
		if (!state.equals("booked") && !state.equals("findingCar") && !state.equals("arriving"))
			return reply.error(ORDER_CLOSED, E_ORDER_CLOSED);
		order.cancelledAt = now;
		reply.add("OrderIdentification", "id", order.id);
		reply.message("Order " + order.id + " is cancelled.");
		return reply.doc;
	}

	private Document confirmOrder(Element request, Reply reply, long now) {
		Order order = ownOrder(request);
		if (order == null)
			return reply.error(UNKNOWN_ORDER, E_UNKNOWN_ORDER);
		if (!isOpen(state(order, now)))
			return reply.error(ORDER_CLOSED, E_ORDER_CLOSED);
		order.confirmedAt = now;
		String comment = attr(child(request, "Comment"), "text", "");
		if (!comment.isEmpty())
			order.messages.add(comment);
		reply.add("OrderIdentification", "id", order.id);
		reply.message("Order " + order.id + " is confirmed.");
		return reply.doc;
	}

	private Document submitRating(Element request, Reply reply, long now) {
		Order order = ownOrder(request);
		if (order == null)
			return reply.error(UNKNOWN_ORDER, E_UNKNOWN_ORDER);
		if (!state(order, now).equals("completedWithPrice"))
			return reply.error(INVALID_REQUEST, E_NOT_COMPLETED);
		if (order.ratingStars > 0)
			return reply.error(INVALID_REQUEST, E_ALREADY_RATED);
		int stars;
		try {
			stars = Integer.parseInt(attr(child(request, "Rating"), "stars", "").trim());
		} catch (NumberFormatException e) {
			stars = 0;
		}
		if (stars < 1 || stars > 5)
			return reply.error(INVALID_REQUEST, E_INVALID_RATING);
		order.ratingStars = stars;
		order.ratingComment = attr(child(request, "Comment"), "text", "");
		reply.add("OrderIdentification", "id", order.id);
		reply.message("Thank you for rating the trip with " + stars + (stars == 1 ? " star." : " stars."));
		return reply.doc;
	}

	private Document sendMessage(Element request, Reply reply, long now) {
		Order order = ownOrder(request);
		if (order == null)
			return reply.error(UNKNOWN_ORDER, E_UNKNOWN_ORDER);
		String state = state(order, now);
		if (!isOpen(state))
			return reply.error(ORDER_CLOSED, E_ORDER_CLOSED);
		order.messages.add(attr(child(request, "Message"), "text", ""));
		reply.add("OrderIdentification", "id", order.id);
		if (state.equals("arriving") || state.equals("withCustomer"))
			reply.message("The message is sent to the driver of vehicle " + order.vehicle.id + ".");
		else
			reply.message("The message will be given to the driver.");
		return reply.doc;
	}

	/** The asked order, when it exists and belongs to the asking phone number. */
	private Order ownOrder(Element request) {
		Order order = orders.get(attr(child(request, "OrderIdentification"), "id", ""));
		String phone = attr(child(request, "UserIdentification"), "phoneNum", "");
		return order != null && order.phone.equals(phone) ? order : null;
	}

	private Document alternativeProviders(Element request, Reply reply) {
		final double[] here = location(request);
		if (here == null)
			return reply.error(INVALID_REQUEST, E_MISSING_LOCATION);
		List<Provider> sorted = new ArrayList<Provider>(providers);
		Collections.sort(sorted, new Comparator<Provider>() {
			@Override
			public int compare(Provider a, Provider b) {
				return Double.compare(distanceKm(here[0], here[1], a.lat, a.lon), distanceKm(here[0], here[1], b.lat, b.lon));
			}
		});
		Element list = reply.add("ProviderList");
		for (Provider p : sorted.subList(0, Math.min(sorted.size(), maxResult(request, 3))))
			reply.add(list, "Provider", "name", p.name, "phoneNum", p.phoneNum);
		return reply.doc;
	}

	/** The free vehicles nearest to the Location, at most maxResult. */
	private Document vehiclesAroundMe(Element request, Reply reply, final long now) {
		final double[] here = location(request);
		if (here == null)
			return reply.error(INVALID_REQUEST, E_MISSING_LOCATION);
		List<Vehicle> free = new ArrayList<Vehicle>();
		for (Vehicle v : vehicles) {
			if (busyAt(v, now) == null)
				free.add(v);
		}
		Collections.sort(free, new Comparator<Vehicle>() {
			@Override
			public int compare(Vehicle a, Vehicle b) {
				double[] pa = position(a, now);
				double[] pb = position(b, now);
				return Double.compare(distanceKm(here[0], here[1], pa[0], pa[1]), distanceKm(here[0], here[1], pb[0], pb[1]));
			}
		});
		Element list = reply.add("VehicleList");
		for (Vehicle v : free.subList(0, Math.min(free.size(), maxResult(request, 5)))) {
			Element vehicle = reply.add(list, "Vehicle", "id", v.id);
			double[] at = position(v, now);
			reply.add(vehicle, "Location", "gpsRef", "wgs-84", "latitude", coordinate(at[0]), "longitude", coordinate(at[1]));
		}
		return reply.doc;
	}

	/** The date of the company list; the app asks for the list itself when it has changed. */
	private Document systemInfo(Reply reply) {
		reply.add("FavoriteList", "timestamp", companyListTimestamp);
		return reply.doc;
	}

	/** The taxi companies, nearest to the Location first, with their files' URLs. */
	private Document favoriteList(Element request, Reply reply, String filesUrl) {
		final double[] here = location(request);
		List<Company> sorted = new ArrayList<Company>(companies);
		if (here != null) {
			Collections.sort(sorted, new Comparator<Company>() {
				@Override
				public int compare(Company a, Company b) {
					return Double.compare(distanceKm(here[0], here[1], a.lat, a.lon), distanceKm(here[0], here[1], b.lat, b.lon));
				}
			});
		}
		Element list = reply.add("FavoriteList", "timestamp", companyListTimestamp);
		for (Company c : sorted) {
			reply.add(list, "Favorite", "id", c.id, "name", c.name, "phoneNum", c.phone, "phoneDisplay", c.phoneDisplay,
					"smallImage", filesUrl + "small-" + c.id + ".png", "layout", filesUrl + "layout-" + c.id + ".zip");
		}
		return reply.doc;
	}

	/** The stored cards of the asking phone number. */
	private Document userProfile(Element request, Reply reply) {
		addCards(reply, attr(child(request, "UserIdentification"), "phoneNum", ""));
		return reply.doc;
	}

	/** Deletes the listed card aliases of the asking phone number; all must exist, or none goes. */
	private Document paymentTypeDelete(Element request, Reply reply) {
		String phone = attr(child(request, "UserIdentification"), "phoneNum", "");
		List<Card> own = cards.containsKey(phone) ? cards.get(phone) : new ArrayList<Card>();
		List<Card> delete = new ArrayList<Card>();
		for (Element type : children(child(request, "PaymentTypeList"), "PaymentType")) {
			Card found = null;
			for (Card card : own) {
				if (card.id.equals(attr(type, "id", "")))
					found = card;
			}
			if (found == null)
				return reply.error(INVALID_REQUEST, E_UNKNOWN_CARD);
			delete.add(found);
		}
		own.removeAll(delete);
		addCards(reply, phone);
		return reply.doc;
	}

	private void addCards(Reply reply, String phone) {
		Element list = reply.add("PaymentTypeList");
		List<Card> own = cards.containsKey(phone) ? cards.get(phone) : Collections.<Card>emptyList();
		for (Card card : own) {
			reply.add(list, "PaymentType", "type", "creditcard", "cardtype", card.cardtype, "id", card.id, "name", card.name,
					"cardno", card.cardno);
		}
	}

	private static double[] location(Element request) {
		Element location = child(request, "Location");
		if (location == null)
			return null;
		try {
			return new double[] { Double.parseDouble(attr(location, "latitude", "")), Double.parseDouble(attr(location, "longitude", "")) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int maxResult(Element request, int defaultValue) {
		Element action = child(request, "Action");
		return Math.max(0, (int) number(action, "maxResult", defaultValue));
	}

	// ---- order timeline ----
	//
	// From start (the booking, or four steps before a later pickup): one step booked, one step
	// findingCar, two steps arriving (the vehicle drives to the pickup), one step withCustomer (it
	// drives to the destination), then completedWithPrice. A cancel ends the order at once.

	private long start(Order o) {
		return Math.max(o.bookedAt, o.pickupTime - 4 * stepMs);
	}

	private long activeFrom(Order o) {
		return start(o) + 2 * stepMs;
	}

	private long pickedUpAt(Order o) {
		return start(o) + 4 * stepMs;
	}

	private long doneAt(Order o) {
		return start(o) + 5 * stepMs;
	}

	/** When the order stops needing its vehicle. */
	private long endAt(Order o) {
		return o.cancelledAt >= 0 ? Math.min(o.cancelledAt, doneAt(o)) : doneAt(o);
	}

	String state(Order o, long now) {
		if (o.cancelledAt >= 0 && o.cancelledAt <= now)
			return "cancelled";
		long elapsed = now - start(o);
		if (elapsed < stepMs)
			return "booked";
		if (elapsed < 2 * stepMs)
			return "findingCar";
		if (elapsed < 4 * stepMs)
			return "arriving";
		if (elapsed < 5 * stepMs)
			return "withCustomer";
		return "completedWithPrice";
	}

	private static boolean isOpen(String state) {
		return state.equals("booked") || state.equals("findingCar") || state.equals("arriving") || state.equals("withCustomer");
	}

	/** The order that keeps the vehicle busy at time t, or null. */
	private Order busyAt(Vehicle v, long t) {
		for (Order o : v.orders) {
			if (activeFrom(o) <= t && t < endAt(o))
				return o;
		}
		return null;
	}

	/** Where the vehicle is at time t: at home, driving an order's legs, or where its last order ended. */
	double[] position(Vehicle v, long t) {
		Order last = null;
		for (Order o : v.orders) {
			if (endAt(o) > activeFrom(o) && activeFrom(o) <= t && (last == null || activeFrom(o) > activeFrom(last)))
				last = o;
		}
		if (last == null)
			return new double[] { v.homeLat, v.homeLon };
		long at = Math.min(t, endAt(last));
		if (at < pickedUpAt(last)) {
			double[] origin = position(v, activeFrom(last) - 1);
			double f = (at - activeFrom(last)) / (double) (pickedUpAt(last) - activeFrom(last));
			return between(origin[0], origin[1], last.pickup.lat, last.pickup.lon, f);
		}
		Place to = last.destination != null ? last.destination : last.pickup;
		double f = Math.min(1.0, (at - pickedUpAt(last)) / (double) (doneAt(last) - pickedUpAt(last)));
		return between(last.pickup.lat, last.pickup.lon, to.lat, to.lon, f);
	}

	private static double[] between(double lat1, double lon1, double lat2, double lon2, double f) {
		return new double[] { lat1 + (lat2 - lat1) * f, lon1 + (lon2 - lon1) * f };
	}

	// ---- prices ----

	private static class Price {
		final String amount, discount, action;

		Price(String amount, String discount, String action) {
			this.amount = amount;
			this.discount = discount;
			this.action = action;
		}
	}

	/** The taxameter fare of the order's trip: start fee, distance and driving time, at least the minimum. */
	private double fare(Order order) {
		Place to = order.destination != null ? order.destination : order.pickup;
		double km = distanceKm(order.pickup.lat, order.pickup.lon, to.lat, to.lon) * tariff.routeFactor;
		double minutes = km / tariff.averageSpeedKmh * 60;
		double fare = tariff.start + km * tariff.perKm + minutes * tariff.perMinute;
		if (order.passengers > 4)
			fare += tariff.largeCarSurcharge;
		return round2(Math.max(tariff.minimum, fare));
	}

	/** Ties a price to its trip, so an order can only carry a price that this server gave for it. */
	private String priceHash(Price price, Order order) {
		Place to = order.destination != null ? order.destination : order.pickup;
		String text = price.amount + "|" + price.discount + "|" + price.action + "|" + coordinate5(order.pickup.lat) + ","
				+ coordinate5(order.pickup.lon) + "|" + coordinate5(to.lat) + "," + coordinate5(to.lon) + "|"
				+ (order.passengers > 4 ? "large" : "normal") + "|" + priceSecret;
		return md5(text.getBytes(UTF8));
	}

	// ---- small helpers ----

	private String companyName(String id) {
		for (Company c : companies) {
			if (c.id.equals(id))
				return c.name;
		}
		return "A taxi";
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static double round2(double value) {
		return Math.round(value * 100) / 100.0;
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", round2(value));
	}

	private static String coordinate(double value) {
		return String.format(Locale.US, "%.6f", value);
	}

	private static String coordinate5(double value) {
		return String.format(Locale.US, "%.5f", value);
	}

	private static String formatDate(long millis) {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(millis));
	}

	private static long parseDate(String text) throws ParseException {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text).getTime();
	}

	private static String md5(byte[] bytes) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** Equal hex numbers, whatever the case and leading zeros. */
	private static boolean sameHex(String a, String b) {
		return a.replaceFirst("^0+", "").equalsIgnoreCase(b.replaceFirst("^0+", "")) && !b.isEmpty();
	}

	static Element child(Element parent, String name) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(name))
				return (Element) n;
		}
		return null;
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null)
			return list;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(name))
				list.add((Element) n);
		}
		return list;
	}

	/** The attribute's value, or defaultValue when the element or the attribute is absent. */
	static String attr(Element e, String name, String defaultValue) {
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
	}

	private static double number(Element e, String name, double defaultValue) {
		String value = attr(e, name, null);
		if (value == null)
			return defaultValue;
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	private static byte[] toBytes(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString().getBytes(UTF8);
	}

	/** A width x height PNG of one RGB colour. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] raw = new byte[height * (1 + width * 3)];
		for (int y = 0, i = 0; y < height; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < width; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			compressed.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] header = new byte[13];
		putInt(header, 0, width);
		putInt(header, 4, height);
		header[8] = 8; // bits per sample
		header[9] = 2; // colour type: RGB
		chunk(out, "IHDR", header);
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] length = new byte[4];
		putInt(length, 0, data.length);
		out.write(length);
		byte[] typeBytes = type.getBytes(Charset.forName("US-ASCII"));
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		byte[] sum = new byte[4];
		putInt(sum, 0, (int) crc.getValue());
		out.write(sum);
	}

	private static void putInt(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >>> 16);
		bytes[offset + 2] = (byte) (value >>> 8);
		bytes[offset + 3] = (byte) value;
	}

	private static byte[] zip(String name, byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}
}
