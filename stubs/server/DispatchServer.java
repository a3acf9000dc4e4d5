/*
 * Stand-in for the taxi dispatch server that the app talks to, which cannot be had. A small working
 * replacement written from what dk.pelvovia.protocol.OrderRequest sends and OrderReply reads: it
 * takes each request as an XML POST body and answers with an XML reply whose Answer element carries
 * the code and data that OrderReply looks up. Its state (orders) lives in memory; its seed data
 * (customer logins, taxi companies, vehicles, alternative providers, areas that other centres
 * serve, tariff) comes from dispatch-data.xml beside this file. It also serves the companies' small
 * images and layout zips (each a solid colour, made at start) under /files/.
 *
 * Start:  java stubs/server/DispatchServer.java [port [data-file]]
 *         (port 8089 by default, the one in the app's webservice_host; the data file defaults to
 *         stubs/server/dispatch-data.xml or ./dispatch-data.xml, or -Ddispatch.data=...)
 * In-process (tests):  DispatchServer server = DispatchServer.start(port, secondsPerState); ... server.stop();
 *
 * An order's state advances with the time since it was booked (or, for a later pickup, with the
 * time until the pickup): booked, findingCar, arriving (two steps, the vehicle driving towards the
 * pickup from its home), withCustomer, completedWithPrice. One step lasts -Ddispatch.secondsPerState
 * seconds (default 20).
 *
 * Only the JDK is used, and the file compiles as Java 8.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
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
	static final int NO_CAPACITY = 1;
	static final int INVALID_REQUEST = 2;
	static final int ACCESS_DENIED = 3;
	static final int ORDER_CLOSED = 4;

	// Error@subcode values; the same numbers as dk.pelvovia.protocol.AnswerCode.Error.
	static final int E_PICKUP_TIME_INVALID = 0;
	static final int E_UNKNOWN_USER = 1;
	static final int E_WRONG_PASSWORD = 2;
	static final int E_ORDER_CLOSED = 3;
	static final int E_NO_VEHICLE = 4;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private static final double EARTH_RADIUS_KM = 6371.0;

	// ---- seed data ----

	static class Tariff {
		double start, perKm, minimum;
	}

	static class Customer {
		String username, password, firstName, lastName, email, layoutName;
		long layoutId;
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
	}

	static class Provider {
		String name, phoneNum;
		double lat, lon;
	}

	/** An area that another dispatch centre serves, at url. */
	static class Area {
		String url;
		double lat, lon, radiusKm;
	}

	// ---- state ----

	static class Place {
		String text;
		double lat, lon;
	}

	static class Order {
		String id, phone, name, comment, reference, customer, account;
		int passengers;
		Place pickup, destination;
		long pickupTime, bookedAt;
		boolean immediate;
		Vehicle vehicle;
		long cancelledAt = -1;
	}

	private final long stepMs;
	private final Tariff tariff = new Tariff();
	private final Map<String, Customer> customers = new LinkedHashMap<String, Customer>();
	private final List<Company> companies = new ArrayList<Company>();
	private final List<Vehicle> vehicles = new ArrayList<Vehicle>();
	/** Every attribute code that some vehicle carries. */
	private final List<String> knownAttributes = new ArrayList<String>();
	private final List<Provider> providers = new ArrayList<Provider>();
	private final List<Area> areas = new ArrayList<Area>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private String companyListTimestamp;
	private long preorderMaxDays;
	private double maxPickupKm;
	private long nextOrderId;

	private HttpServer httpServer;
	private ExecutorService executor;

	// ---- starting and stopping ----

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File data = args.length > 1 ? new File(args[1]) : defaultDataFile();
		DispatchServer server = new DispatchServer(data, secondsPerStateProperty());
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
		tariff.start = number(t, "start", 0);
		tariff.perKm = number(t, "perKm", 0);
		tariff.minimum = number(t, "minimum", 0);

		for (Element e : children(child(root, "Customers"), "Customer")) {
			Customer c = new Customer();
			c.username = attr(e, "username", "");
			c.password = attr(e, "password", "");
			c.firstName = attr(e, "firstName", "");
			c.lastName = attr(e, "lastName", "");
			c.email = attr(e, "email", "");
			c.layoutId = (long) number(e, "layoutId", 0);
			c.layoutName = attr(e, "layoutName", "normal");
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
			knownAttributes.addAll(v.attributes);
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
			a.url = attr(e, "url", "");
			a.lat = number(e, "latitude", 0);
			a.lon = number(e, "longitude", 0);
			a.radiusKm = number(e, "radiusKm", 0);
			areas.add(a);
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
				reply = toBytes(answer(request.getDocumentElement(), "http://" + host + "/files/"));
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
		if (name.equals("CustomerConfigRequest"))
			return customerConfig(request, reply);
		if (name.equals("OrderStatusRequest"))
			return orderStatus(request, reply, now);
		if (name.equals("CancelOrderRequest"))
			return cancelOrder(request, reply, now);
		if (name.equals("ConfirmOrderRequest"))
			return confirmOrder(request, reply, now);
		if (name.equals("SubmitRatingRequest"))
			return submitRating(request, reply);
		if (name.equals("SendMessageRequest"))
			return sendMessage(request, reply, now);
		if (name.equals("AlternativeProvidersRequest"))
			return alternativeProviders(request, reply);
		if (name.equals("VehiclesAroundMeRequest"))
			return vehiclesAroundMe(request, reply);
		if (name.equals("SystemInfoRequest"))
			return systemInfo(reply);
		if (name.equals("FavoriteListRequest"))
			return favoriteList(request, reply, filesUrl);
		throw new IllegalArgumentException("Unsupported request " + name);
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
			String state = state(replaced, now);
			if (!state.equals("booked") && !state.equals("findingCar"))
				return reply.error(ORDER_CLOSED, E_ORDER_CLOSED);
		}

		List<String> wanted = new ArrayList<String>();
		for (Element attribute : children(child(request, "AttributeList"), "Attribute"))
			wanted.add(attr(attribute, "code", ""));

		Vehicle vehicle = findVehicle(order, wanted);
		if (vehicle == null) {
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
		} else {
			order.id = String.valueOf(nextOrderId++);
		}
		order.vehicle = vehicle;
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
		reply.message(text.toString());
		return reply.doc;
	}

	/**
	 * Reads a MobileOrderRequest into order, checking login and time; returns an error answer, or
	 * null when the order can be taken.
	 */
	private Document readOrder(Element request, Reply reply, long now, Order order) {
		Element user = child(request, "UserIdentification");
		Element time = child(request, "Time");
		Element login = child(request, "CustomerIdentification");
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
			if (action.equals("pickup") && order.pickup == null)
				order.pickup = place;
			else if (action.equals("destination") && order.destination == null)
				order.destination = place;
		}

		long pickupTime;
		try {
			pickupTime = parseDate(attr(time, "timestamp", ""));
		} catch (ParseException e) {
			return reply.error(INVALID_REQUEST, E_PICKUP_TIME_INVALID);
		}
		if (pickupTime < now - 3600000L || pickupTime > now + preorderMaxDays * 86400000L)
			return reply.error(INVALID_REQUEST, E_PICKUP_TIME_INVALID);
		order.immediate = attr(time, "immediate", "").equals("true") || pickupTime <= now + 5 * 60000L;
		order.pickupTime = order.immediate ? now : pickupTime;
		order.bookedAt = now;
		return null;
	}

	/** The address's text and position. */
	private static Place place(Element address) {
		Element location = child(address, "Location");
		Place place = new Place();
		place.lat = Double.parseDouble(attr(location, "latitude", ""));
		place.lon = Double.parseDouble(attr(location, "longitude", ""));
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
	 * The nearest vehicle with enough seats and all the requested attributes, when it is within
	 * reach of the pickup; null when there is none. A code that no vehicle here carries (such as
	 * the tablet's R4 or LR) asks for nothing.
	 */
	private Vehicle findVehicle(Order order, List<String> wanted) {
		wanted.retainAll(knownAttributes);
		for (Vehicle v : nearestVehicles(order.pickup.lat, order.pickup.lon)) {
			if (v.seats >= order.passengers && v.attributes.containsAll(wanted)
					&& distanceKm(v.homeLat, v.homeLon, order.pickup.lat, order.pickup.lon) <= maxPickupKm)
				return v;
		}
		return null;
	}

	/** The vehicles, nearest to lat, lon first. */
	private List<Vehicle> nearestVehicles(final double lat, final double lon) {
		List<Vehicle> sorted = new ArrayList<Vehicle>(vehicles);
		Collections.sort(sorted, new Comparator<Vehicle>() {
			@Override
			public int compare(Vehicle a, Vehicle b) {
				return Double.compare(distanceKm(lat, lon, a.homeLat, a.homeLon), distanceKm(lat, lon, b.homeLat, b.homeLon));
			}
		});
		return sorted;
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
		reply.add(settings, "Preorder", "maxDays", String.valueOf(preorderMaxDays));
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
				double[] at = position(order, now);
				reply.add(status, "Location", "gpsRef", "wgs-84", "latitude", coordinate(at[0]), "longitude", coordinate(at[1]),
						"timestamp", formatDate(now));
			}
			if (state.equals("completedWithPrice"))
				reply.add(status, "Price", "taxameter", String.format(Locale.US, "%.2f", fare(order)));
		}
		return reply.doc;
	}

	private Document cancelOrder(Element request, Reply reply, long now) {
		Order order = askedOrder(request);
		String state = state(order, now);
		if (!state.equals("booked") && !state.equals("findingCar") && !state.equals("arriving"))
			return reply.error(ORDER_CLOSED, E_ORDER_CLOSED);
		order.cancelledAt = now;
		reply.add("OrderIdentification", "id", order.id);
		reply.message("Order " + order.id + " is cancelled.");
		return reply.doc;
	}

	private Document confirmOrder(Element request, Reply reply, long now) {
		Order order = askedOrder(request);
		if (!isOpen(state(order, now)))
			return reply.error(ORDER_CLOSED, E_ORDER_CLOSED);
		reply.add("OrderIdentification", "id", order.id);
		reply.message("Order " + order.id + " is confirmed.");
		return reply.doc;
	}

	private Document submitRating(Element request, Reply reply) {
		reply.add("OrderIdentification", "id", askedOrder(request).id);
		reply.message("Thank you for rating the trip.");
		return reply.doc;
	}

	private Document sendMessage(Element request, Reply reply, long now) {
		Order order = askedOrder(request);
		String state = state(order, now);
		if (!isOpen(state))
			return reply.error(ORDER_CLOSED, E_ORDER_CLOSED);
		reply.add("OrderIdentification", "id", order.id);
		if (state.equals("arriving") || state.equals("withCustomer"))
			reply.message("The message is sent to the driver of vehicle " + order.vehicle.id + ".");
		else
			reply.message("The message will be given to the driver.");
		return reply.doc;
	}

	/** The asked order. */
	private Order askedOrder(Element request) {
		return orders.get(attr(child(request, "OrderIdentification"), "id", ""));
	}

	private Document alternativeProviders(Element request, Reply reply) {
		final double[] here = location(request);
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

	/** The vehicles nearest to the Location, at most maxResult, at their home positions. */
	private Document vehiclesAroundMe(Element request, Reply reply) {
		double[] here = location(request);
		List<Vehicle> sorted = nearestVehicles(here[0], here[1]);
		Element list = reply.add("VehicleList");
		for (Vehicle v : sorted.subList(0, Math.min(sorted.size(), maxResult(request, 5)))) {
			Element vehicle = reply.add(list, "Vehicle", "id", v.id);
			reply.add(vehicle, "Location", "gpsRef", "wgs-84", "latitude", coordinate(v.homeLat), "longitude", coordinate(v.homeLon));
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
		Collections.sort(sorted, new Comparator<Company>() {
			@Override
			public int compare(Company a, Company b) {
				return Double.compare(distanceKm(here[0], here[1], a.lat, a.lon), distanceKm(here[0], here[1], b.lat, b.lon));
			}
		});
		Element list = reply.add("FavoriteList", "timestamp", companyListTimestamp);
		for (Company c : sorted) {
			reply.add(list, "Favorite", "id", c.id, "name", c.name, "phoneNum", c.phone, "phoneDisplay", c.phoneDisplay,
					"smallImage", filesUrl + "small-" + c.id + ".png", "layout", filesUrl + "layout-" + c.id + ".zip");
		}
		return reply.doc;
	}

	private static double[] location(Element request) {
		Element location = child(request, "Location");
		return new double[] { Double.parseDouble(attr(location, "latitude", "")), Double.parseDouble(attr(location, "longitude", "")) };
	}

	private static int maxResult(Element request, int defaultValue) {
		Element action = child(request, "Action");
		return Math.max(0, (int) number(action, "maxResult", defaultValue));
	}

	// ---- order timeline ----
	//
	// From start (the booking, or four steps before a later pickup): one step booked, one step
	// findingCar, two steps arriving (the vehicle drives from its home to the pickup), one step
	// withCustomer (it drives to the destination), then completedWithPrice. A cancel ends the order
	// at once.

	private long start(Order o) {
		return Math.max(o.bookedAt, o.pickupTime - 4 * stepMs);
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

	/** Where the order's vehicle is at time t while the order is arriving or withCustomer. */
	double[] position(Order o, long t) {
		double steps = (t - start(o)) / (double) stepMs;
		if (steps < 4)
			return between(o.vehicle.homeLat, o.vehicle.homeLon, o.pickup.lat, o.pickup.lon, (steps - 2) / 2);
		Place to = o.destination != null ? o.destination : o.pickup;
		return between(o.pickup.lat, o.pickup.lon, to.lat, to.lon, steps - 4);
	}

	private static double[] between(double lat1, double lon1, double lat2, double lon2, double f) {
		return new double[] { lat1 + (lat2 - lat1) * f, lon1 + (lon2 - lon1) * f };
	}

	// ---- prices ----

	/** The taxameter fare of the order's trip: start fee and distance, at least the minimum. */
	private double fare(Order order) {
		Place to = order.destination != null ? order.destination : order.pickup;
		double km = distanceKm(order.pickup.lat, order.pickup.lon, to.lat, to.lon);
		return Math.max(tariff.minimum, tariff.start + km * tariff.perKm);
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

	private static String coordinate(double value) {
		return String.format(Locale.US, "%.6f", value);
	}

	private static String formatDate(long millis) {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(millis));
	}

	private static long parseDate(String text) throws ParseException {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text).getTime();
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
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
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
