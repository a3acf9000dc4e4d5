package dk.pelvovia.protocol;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.status.StatusDetailedFragment.StatusState;
import dk.zalbenex.taxi.status.StatusObject;

import java.net.ServerSocket;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own OrderRequest and OrderReply, through HttpPostService, against the dispatch-server
 * stand-in on the port that webservice_host names, with order states lasting 0.2 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DispatchExchangeTest {
	private static final String PHONE = "12345678";
	private static DispatchServer server;
	private Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		server = DispatchServer.start(DispatchServer.DEFAULT_PORT, 0.2);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		MyApplication.setApplicationContext(context);
	}

	private static class Result implements OrderRequest.Callback {
		OrderReply reply;
		Exception exception;
		boolean called;
		boolean onMainThread;

		@Override
		public void onReply(OrderReply reply, Exception ex) {
			this.reply = reply;
			this.exception = ex;
			called = true;
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
		}
	}

	/** Sends the request and runs the main looper until the callback has been called. */
	private static Result send(OrderRequest request, String data) throws InterruptedException {
		Result result = new Result();
		request.send(result, data);
		long deadline = System.currentTimeMillis() + 10000;
		while (!result.called && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("callback called", result.called);
		assertTrue("callback on the main thread", result.onMainThread);
		return result;
	}

	private OrderRequest trip(Date pickupTime) {
		OrderRequest request = new OrderRequest(context);
		request.setUserIdentification(PHONE);
		request.setUserLocation(MyAddress.locationOf(55.6761, 12.5683));
		request.setTime(pickupTime, null);
		request.setName("Ole Hansen");
		request.setComment("");
		request.setCapacity(2);
		request.addAddress(null, null, new MyAddress("Vesterbrogade", "1", "", "1620", "København V", MyAddress.locationOf(55.6750, 12.5650)), OrderRequest.ADDRESS_ACTION_SOURCE);
		request.addAddress(null, null, new MyAddress("Strandvejen", "100", "", "2900", "Hellerup", MyAddress.locationOf(55.7310, 12.5750)), OrderRequest.ADDRESS_ACTION_DESTINATION);
		return request;
	}

	@Test
	public void orderWithFixedPriceIsBookedAndCompletesWithThatPrice() throws Exception {
		OrderRequest query = trip(new Date());
		query.generatePriceQueryRequest();
		OrderReply.FixedPrice price = send(query, null).reply.getPrice();
		assertNotNull(price.amount);

		OrderRequest order = trip(new Date());
		order.setFixedPrice(price);
		order.generateMobileOrderRequest();
		OrderReply reply = send(order, "url").reply;
		assertFalse(reply.getAnswerCode().isError());
		String orderId = reply.getOrderID();
		assertFalse(orderId.isEmpty());
		assertTrue(reply.getAnswerCode().getMessage().contains(orderId));

		DbAdapter db = new DbAdapter(context);
		long deadline = System.currentTimeMillis() + 10000;
		StatusObject newest;
		do {
			Thread.sleep(100);
			OrderRequest status = new OrderRequest(context);
			status.setUserIdentification(PHONE);
			status.addOrderIdentification(orderId);
			status.generateOrderStatusRequest();
			assertNotNull(send(status, null).reply);
			db.open();
			newest = db.fetchNewestStatusObject(orderId);
			db.close();
		} while (newest.getStatus_type() != StatusState.STATE_PAYMENT_RECEIVED && System.currentTimeMillis() < deadline);
		assertEquals(StatusState.STATE_PAYMENT_RECEIVED, newest.getStatus_type());
		assertEquals(price.amount, newest.getStatus_data2());
		assertFalse(newest.getStatus_data1().isEmpty());
	}

	@Test
	public void customerLoginIsAccepted() throws Exception {
		OrderRequest request = new OrderRequest(context);
		request.setUserIdentification(PHONE);
		request.setCustomerIdentification("demo", "demo1234");
		request.generateCustomerConfigRequest();
		OrderReply reply = send(request, server.getUrl()).reply;
		assertFalse(reply.getAnswerCode().isError());
		assertEquals("Anna", reply.getPersonal().firstName);
		assertEquals("5001", reply.getAccountList().get(0).num);
		assertTrue(reply.getAccountList().get(0).checked);
	}

	@Test
	public void customerLoginWithWrongPasswordIsRefused() throws Exception {
		OrderRequest request = new OrderRequest(context);
		request.setUserIdentification(PHONE);
		request.setCustomerIdentification("demo", "wrong");
		request.generateCustomerConfigRequest();
		AnswerCode answer = send(request, null).reply.getAnswerCode();
		assertTrue(answer.isError());
		assertEquals(AnswerCode.Code.AccessDenied.value, answer.getCode());
		assertEquals(context.getString(R.string.answercode_error_wrong_password), answer.getMessage());
	}

	@Test
	public void orderWithPastPickupTimeGetsAnErrorAnswer() throws Exception {
		OrderRequest order = trip(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
		order.generateMobileOrderRequest();
		OrderReply reply = send(order, null).reply;
		AnswerCode answer = reply.getAnswerCode();
		assertTrue(answer.isError());
		assertEquals(AnswerCode.Code.InvalidRequest.value, answer.getCode());
		assertEquals(AnswerCode.Error.PickupTimeInvalid.ordinal(), answer.getErrors().get(0).subcode);
		assertEquals(context.getString(R.string.answercode_invalid_request_title), answer.getTitle());
		assertNotNull(OrderReply._errorList);
	}

	@Test
	public void transportFailureReachesTheCallback() throws Exception {
		int unusedPort;
		ServerSocket socket = new ServerSocket(0);
		unusedPort = socket.getLocalPort();
		socket.close();
		OrderRequest request = new OrderRequest(context);
		request.setUserIdentification(PHONE);
		request.setCustomerIdentification("demo", "demo1234");
		request.generateCustomerConfigRequest();
		Result result = send(request, "http://127.0.0.1:" + unusedPort + "/");
		assertNull(result.reply);
		assertNotNull(result.exception);
	}
}
