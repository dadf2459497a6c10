/*
 * Drives OrderActivity through an order's life against the test server: waiting for a driver, the
 * driver accepting, the passenger accepting, payment, trip statuses, scoring and cancellation. It
 * also covers opening the latest or kept order, coin use and the merchant account screen. Instead
 * of waiting 20 s, the activity's refresh thread is woken by interrupting it, and checks then wait
 * for the text and views that the refresh sets. The order field holds the activity last opened,
 * and refresh, awaitStatus and visibleBottom all act on it.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.brisara.hk.R;
import com.brisara.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;

import common.Utils;

public class OrderTest extends AppTestBase {
	/**
	 * Set by open or directly by a test. The helpers read this field, so a newly built activity
	 * must be stored here before they are called.
	 */
	private OrderActivity order;

	/**
	 * setup creates, starts and resumes the activity before it becomes the current order.
	 */
	private OrderActivity open(Intent intent) {
		order = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
		return order;
	}

	/** What the 20 s refresh does: UseCoinSuccessAlertDialog wakes the thread the same way. */
	private void refresh() {
		order.thread.interrupt();
	}

	/**
	 * The string resource is resolved on the activity itself, so the expected text uses the same
	 * resources as the label.
	 */
	private void awaitStatus(final int text) throws Exception {
		await(() -> order.getString(text).equals(text(order, R.id.driver_status_textview)));
	}

	/**
	 * Returns the index of the first visible bar among bottom_layout0 to bottom_layout4, or -1 if
	 * none shows. In these tests it is 2 while waiting for a driver, 1 after a driver accepts, 0
	 * once the passenger accepts and 4 after a cancel.
	 */
	private int visibleBottom() {
		int[] bottoms = { R.id.bottom_layout0, R.id.bottom_layout1, R.id.bottom_layout2, R.id.bottom_layout3, R.id.bottom_layout4 };
		for (int i = 0; i < bottoms.length; i++) {
			if (order.findViewById(bottoms[i]).getVisibility() == View.VISIBLE) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void followOrderFromDriverToScore() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		int id = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		open(new Intent(app, OrderActivity.class).putExtra("customer_id", id));
		awaitStatus(R.string.merchant_status_waiting_driver);
		HashMap<String, Object> stored = call("/rideorder/SelectCustomerServlet?id=" + id).get(0);
		assertEquals(String.valueOf(id), text(order, R.id.id_textview));
		assertEquals(order.getString(R.string.service_type0), text(order, R.id.service_type_textview));
		assertEquals("Hong Kong Central", text(order, R.id.from_address_textview));
		assertEquals("Shenzhen Futian", text(order, R.id.to_address_textview));
		assertEquals(order.getString(R.string.port2), text(order, R.id.via_textview));
		assertEquals("2", text(order, R.id.passenger_amount_textview));
		assertEquals("2030/01/02 10:30", text(order, R.id.booking_time_textview));
		assertEquals(stored.get("road_distance"), text(order, R.id.distance_textview));
		assertEquals(stored.get("price"), text(order, R.id.price_textview));
		assertEquals("12.0", text(order, R.id.price_per_km_textview));
		assertEquals(order.getString(R.string.status_not_paid), text(order, R.id.customer_status_textview));
		assertEquals(2, visibleBottom());
		assertEquals(View.GONE, order.findViewById(R.id.driver_layout).getVisibility());
		assertTrue(service.thread.isAlive());
		// Opening an order sets isKeep to "1". Destroying the screen resets it to "0", as
		// latestOrderKeptOrderAndCoins checks.
		assertEquals("1", Utils.loadObject(app, "OrderActivity", "isKeep", String.class));

		driver(id, 1, 0);
		// A driver change on the server shows only after the activity refreshes, so each driver
		// update is followed by a wake.
		refresh();
		awaitStatus(R.string.merchant_status_driver_order_accepted);
		assertEquals(1, visibleBottom());
		assertEquals("Chan Tai Man", text(order, R.id.driver_name_textview));
		assertEquals("UV1234", text(order, R.id.license_textview));
		// Car type and photo arrive later than name and licence, so they are awaited instead of
		// asserted at once.
		await(() -> "Toyota Alphard".equals(text(order, R.id.car_type_textview)));
		await(() -> order.findViewById(R.id.driver_imageview).getVisibility() == View.VISIBLE);
		assertEquals("0", text(order, R.id.score3_textview));

		order.findViewById(R.id.accept_order_button).performClick();
		awaitStatus(R.string.merchant_status_passenger_order_accepted);
		assertEquals(0, visibleBottom());
		assertEquals(1, call("/rideorder/SelectCustomerServlet?id=" + id).get(0).get("merchant_status"));

		// While the order is unpaid, the phone button opens payment. After the status is set to 1
		// below, it places a call instead.
		order.findViewById(R.id.phone_button).performClick();
		Intent pay = nextStarted(order);
		assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
		// The merchant name is carried URL-encoded, with spaces as plus signs.
		assertEquals("Chan+Tai+Man", pay.getStringExtra("merchant_name"));
		assertEquals(stored.get("price"), pay.getStringExtra("price"));

		call("/app/UpdateCustomerStatusServlet?id=" + id + "&status=1"); // paid, as only a test may set it
		refresh();
		await(() -> order.getString(R.string.status_paid).equals(text(order, R.id.customer_status_textview)));
		order.findViewById(R.id.phone_button).performClick();
		Intent call = nextStarted(order);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The plus of the international number is percent-encoded as %2B in the tel URI.
		assertEquals("tel:%2B85261234567", call.getDataString());
		order.findViewById(R.id.driver_button).performClick();
		Intent account = nextStarted(order);
		assertEquals(MerchantAccountActivity.class.getName(), account.getComponent().getClassName());
		assertEquals(1, account.getIntExtra("merchant_id", -1));
		order.findViewById(R.id.location_button).performClick();
		assertEquals(OrderAMapActivity.class.getName(), nextStarted(order).getComponent().getClassName());

		driver(id, 1, 10);
		refresh();
		awaitStatus(R.string.merchant_status_find_passenger);
		driver(id, 1, 20);
		refresh();
		awaitStatus(R.string.merchant_status_driving);
		driver(id, 1, 30);
		refresh();
		awaitStatus(R.string.merchant_status_finish);
		// After the finish status the score dialog appears. Choosing star3 and OK raises the
		// driver's score3 on the server to 1.
		await(() -> order.getString(R.string.dialog_confirm_score).equals(dialogText(R.id.title_textview)));
		clickInDialog(R.id.star3_imageview);
		clickInDialog(R.id.ok_button);
		await(() -> ((Integer) 1).equals(call("/rideorder/SelectMerchantServlet?id=1").get(0).get("score3")));
		assertEquals(0, call("/rideorder/SelectCustomerServlet?id=" + id).get(0).get("score_status"));
		// Once the order is scored the refresh stops and the thread field is cleared.
		assertNull(order.thread);
	}

	@Test
	public void cancelAndDriverCancel() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		int id = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		open(new Intent(app, OrderActivity.class).putExtra("customer_id", id));
		awaitStatus(R.string.merchant_status_waiting_driver);
		// The cancel button of the waiting state asks for confirmation before anything is sent.
		order.findViewById(R.id.cancel_button0).performClick();
		assertEquals(order.getString(R.string.alert_cancel_order), dialogText(R.id.message_textview));
		clickInDialog(R.id.ok_button);
		awaitStatus(R.string.merchant_status_passenger_cancel);
		assertEquals(4, visibleBottom());

		int second = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		// Driver 3 accepts, then moves to 90 before the passenger accepts, so accepting shows the
		// driver-cancel alert instead of moving on.
		driver(second, 3, 0);
		open(new Intent(app, OrderActivity.class).putExtra("customer_id", second));
		awaitStatus(R.string.merchant_status_driver_order_accepted);
		driver(second, 3, 90);
		order.findViewById(R.id.accept_order_button).performClick();
		awaitMessage(order.getString(R.string.alert_driver_cancel_order));
		clickInDialog(R.id.ok_button);
		refresh();
		awaitStatus(R.string.merchant_status_driver_cancel);
		assertEquals(4, visibleBottom());
		// dialogText gives null once no dialog is showing.
		assertNull(dialogText(R.id.message_textview));
		assertEquals(90, call("/rideorder/SelectCustomerServlet?id=" + second).get(0).get("merchant_status"));
	}

	@Test
	public void latestOrderKeptOrderAndCoins() throws Exception {
		HashMap<String, Object> referrer = signIn("852", "61112222");
		// The member 91234567 is verified by SMS code with the first member's name as parent. The
		// referral is what leaves the new member with 10 coin0.
		call("/shop/LoginMemberOutboundSmsServlet?country_code=852&tel_no=91234567");
		call("/shop/ValidateMemberOutboundSmsServlet?country_code=852&tel_no=91234567&verification_code=" + lastSmsCode()
				+ "&parent=" + referrer.get("name"));
		HashMap<String, Object> me = signIn("852", "91234567");
		assertEquals(10, me.get("coin0"));
		open(new Intent(app, OrderActivity.class)); // no order yet: the refresh keeps asking for the latest
		refresh();
		// Runs due tasks, sleeps 200 ms for the background request, then runs them again so its
		// posted result is applied. The id label stays empty because no order exists yet.
		runDueTasks();
		Thread.sleep(200);
		runDueTasks();
		assertEquals("", text(order, R.id.id_textview));
		placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		// This newest order is of service type 3, from Macau, with 0 passengers. An activity
		// opened without customer_id shows it.
		final int latest = placeOrder(me, 3, "Macau", "Cotai", "Hong Kong", "Central", 0);
		ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class).setup();
		order = controller.get();
		await(() -> String.valueOf(latest).equals(text(order, R.id.id_textview)));
		String price = (String) call("/rideorder/SelectCustomerServlet?id=" + latest).get(0).get("price");
		// This order shows in RMB at the stored price times 0.92, formatted by
		// BaseActivity.price_df. For example, a stored 100 is shown as price_df's form of 92.0.
		await(() -> BaseActivity.price_df.format(Double.parseDouble(price) * 0.92).equals(text(order, R.id.price_textview)));
		assertEquals(order.getString(R.string.currency_rmb), text(order, R.id.price_currency_textview));
		assertEquals(String.valueOf(latest), Utils.loadObject(app, "OrderActivity", "customer_id", String.class));

		// The first use of coin0 succeeds and spends all 10 coins. The second use fails because
		// the balance is then 0.
		order.findViewById(R.id.use_coin0_button).performClick();
		awaitMessage("Order no. " + latest + order.getString(R.string.use_coin0_button) + " "
				+ order.getString(R.string.alert_use_coin_success));
		assertEquals(0, call("/app/SelectMemberServlet?id=" + me.get("id")).get(0).get("coin0"));
		clickInDialog(R.id.ok_button);
		order.findViewById(R.id.use_coin0_button).performClick();
		awaitMessage(order.getString(R.string.alert_use_coin_failed));

		controller.pause();
		assertNull(order.thread); // no refresh while the screen is left
		controller.resume();
		assertTrue(order.thread.isAlive());
		// Destroying the screen removes the kept customer_id and sets isKeep to "0". A customer_id
		// stored by hand afterwards is what an intent without an id opens.
		controller.pause().stop().destroy();
		assertNull(Utils.loadObject(app, "OrderActivity", "customer_id", String.class));
		assertEquals("0", Utils.loadObject(app, "OrderActivity", "isKeep", String.class));
		Utils.storeObject(app, "OrderActivity", "customer_id", "1");
		open(new Intent(app, OrderActivity.class));
		await(() -> "1".equals(text(order, R.id.id_textview)));
	}

	@Test
	public void merchantAccountScreen() throws Exception {
		signIn("852", "91234567");
		final MerchantAccountActivity account = Robolectric.buildActivity(MerchantAccountActivity.class,
				new Intent(app, MerchantAccountActivity.class).putExtra("merchant_id", 2)).setup().get();
		await(() -> "Wong Siu Ming".equals(text(account, R.id.driver_name_textview)));
		assertEquals("KX5678", text(account, R.id.license_textview));
		assertEquals("Mercedes Vito", text(account, R.id.car_type_textview));
		assertEquals("0", text(account, R.id.score4_textview));
		await(() -> account.findViewById(R.id.driver_imageview).getVisibility() == View.VISIBLE);
		// An unknown merchant id yields an empty list, not an error.
		List<HashMap<String, Object>> none = call("/rideorder/SelectMerchantServlet?id=99");
		assertTrue(none.isEmpty());
	}
}
