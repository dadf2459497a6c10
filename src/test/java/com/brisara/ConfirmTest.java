/*
 * Opens the order confirmation screen straight from a hand-built intent and checks the quote it
 * shows, the kind of fare it labels, and what a submit saves on the test server. The open helper
 * encodes the intent the same way the booking form does, so each test only gives the trip fields
 * it varies. Expected prices either come from asking the distance servlet directly or are fixed
 * figures, and saved orders are read back through the customer list servlet.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.brisara.hk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import common.Utils;

public class ConfirmTest extends AppTestBase {

	/** The confirm screen as the booking form opens it (values URL-encoded, as the form sends them). */
	private OrderConfirmActivity open(int serviceType, String fromRegion, String fromAddress, String toRegion, String toAddress,
			int port, String stop, String bookingTime, String returnTime) throws Exception {
		Intent intent = new Intent(app, OrderConfirmActivity.class).putExtra("service_type", serviceType)
				.putExtra("from_region", URLEncoder.encode(fromRegion, "UTF-8")).putExtra("from_address", URLEncoder.encode(fromAddress, "UTF-8"))
				.putExtra("to_region", URLEncoder.encode(toRegion, "UTF-8")).putExtra("to_address", URLEncoder.encode(toAddress, "UTF-8"))
				.putExtra("port", port)
				.putExtra("stop", stop).putExtra("passenger_amount", "2").putExtra("booking_time", URLEncoder.encode(bookingTime, "UTF-8"))
				.putExtra("merchant_name", "");
		// Port numbers are resource names. via is the text of portN, URL-encoded, while via2 is
		// the text of port0N, so port 2 gives port2 and port02; ports past 5 would index out of
		// this array.
		String[] ports = { "port0", "port1", "port2", "port3", "port4", "port5" };
		intent.putExtra("via", URLEncoder.encode(app.getString(app.getResources().getIdentifier(ports[port], "string", "com.brisara.hk")), "UTF-8"));
		intent.putExtra("via2", app.getString(app.getResources().getIdentifier(ports[port].replace("port", "port0"), "string", "com.brisara.hk")));
		// A null return time leaves the extra out completely, as one-way bookings do.
		if (returnTime != null) {
			intent.putExtra("return_time", URLEncoder.encode(returnTime, "UTF-8"));
		}
		return Robolectric.buildActivity(OrderConfirmActivity.class, intent).setup().get();
	}

	@Test
	public void oneWayQuotedThenOrdered() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		final OrderConfirmActivity confirm = open(0, "Hong Kong", "Central", "Shenzhen", "Futian", 2, "0", "2030/01/02 10:30", null);
		// The quote is taken from the same distance servlet the screen calls, with region and
		// address joined into one string, so the screen's figures can be compared with it.
		HashMap<String, Object> quote = call("/app/SelectDistanceServlet?from_address=Hong%20KongCentral&to_address=ShenzhenFutian"
				+ "&service_type=0&booking_time=2030/01/02%2010:30&port=2&stop=0").get(0);
		await(() -> quote.get("price").equals(text(confirm, R.id.price_textview)));
		assertEquals(quote.get("road_distance"), text(confirm, R.id.distance_textview));
		// The quoted duration is divided by 60 and formatted with the screen's own duration
		// pattern.
		assertEquals(BaseActivity.duration_df.format(Double.parseDouble((String) quote.get("duration")) / 60), text(confirm, R.id.duration_textview));
		assertEquals("12.0", text(confirm, R.id.price_per_km_textview));
		assertEquals("Hong Kong Central", text(confirm, R.id.from_address_textview));

		confirm.findViewById(R.id.submit_button).performClick();
		awaitMessage(confirm.getString(R.string.alert_order_success));
		List<HashMap<String, Object>> orders = call("/app/SelectCustomerListServlet?user_id=" + me.get("id"));
		assertEquals(1, orders.size());
		assertEquals("Central", orders.get(0).get("from_address"));
		// A new order is saved with merchant status -1 and status 0, and its id is stored locally
		// as customer_id for the order screen that opens after OK.
		assertEquals(-1, orders.get(0).get("merchant_status"));
		assertEquals(0, orders.get(0).get("status"));
		assertEquals(String.valueOf(orders.get(0).get("id")), Utils.loadObject(app, "BaseActivity", "customer_id", String.class));
		clickInDialog(R.id.ok_button);
		assertEquals(OrderActivity.class.getName(), nextStarted(confirm).getComponent().getClassName());
	}

	@Test
	public void fareKinds() throws Exception {
		signIn("852", "91234567");
		// A chartered trip uses the return-time extra as a number of hours, is priced per hour and
		// hides the night-rate field.
		final OrderConfirmActivity chartered = open(2, "Hong Kong", "Central", "Shenzhen", "Futian", 2, "0", "2030/01/02 10:30", "8");
		await(() -> "2400.0".equals(text(chartered, R.id.price_textview)));
		assertEquals(chartered.getString(R.string.price_per_hour), text(chartered, R.id.title_price_per_km_textview));
		assertEquals(View.GONE, chartered.findViewById(R.id.price_per_km_night_textview).getVisibility());

		// Extra stops at a late hour change the title to the price-changed text and hide the
		// per-km rate.
		final OrderConfirmActivity stops = open(0, "Hong Kong", "Central", "Shenzhen", "Futian", 2, "2", "2030/01/02 23:30", null);
		await(() -> stops.getString(R.string.price_changed).equals(text(stops, R.id.title_price_per_km_textview)));
		assertEquals(View.GONE, stops.findViewById(R.id.price_per_km_textview).getVisibility());

		// A line trip is priced per seat in RMB, and its return time is a full date.
		final OrderConfirmActivity line = open(3, "Macau", "Cotai", "Hong Kong", "Central", 0, "0", "2030/01/02 10:30", "2030/01/03 18:00");
		await(() -> "294.4".equals(text(line, R.id.price_textview)));
		assertEquals(line.getString(R.string.currency_rmb), text(line, R.id.price_currency_textview));
		assertEquals(line.getString(R.string.price_per_each), text(line, R.id.title_price_per_km_textview));

		// An address the server cannot route gives the distance-failed alert when the screen
		// loads, and submitting again repeats that alert instead of placing an order.
		final OrderConfirmActivity unknown = open(0, "Hong Kong", "Nowhere", "Shenzhen", "Futian", 2, "0", "Now", null);
		awaitMessage(unknown.getString(R.string.alert_distance_calculate_failed));
		clickInDialog(R.id.ok_button);
		unknown.findViewById(R.id.submit_button).performClick();
		awaitMessage(unknown.getString(R.string.alert_distance_calculate_failed));
	}

	@Test
	public void lineTripBooksReturnLeg() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		final OrderConfirmActivity line = open(3, "Macau", "Cotai", "Hong Kong", "Central", 0, "0", "2030/01/02 10:30", "2030/01/03 18:00");
		await(() -> "294.4".equals(text(line, R.id.price_textview)));
		line.findViewById(R.id.submit_button).performClick();
		awaitMessage(line.getString(R.string.alert_order_success));
		// A line booking saves two orders, and the list comes back newest first. So index 1 is the
		// outbound leg, and index 0 is the return leg with its ends swapped and the return time as
		// its booking time.
		await(() -> call("/app/SelectCustomerListServlet?user_id=" + me.get("id")).size() == 2);
		List<HashMap<String, Object>> orders = call("/app/SelectCustomerListServlet?user_id=" + me.get("id"));
		HashMap<String, Object> there = orders.get(1), back = orders.get(0);
		assertEquals("Cotai", there.get("from_address"));
		assertEquals("2030/01/02 10:30", there.get("booking_time"));
		assertEquals("Central", back.get("from_address"));
		assertEquals("Cotai", back.get("to_address"));
		assertEquals("2030/01/03 18:00", back.get("booking_time"));
	}

	@Test
	public void failedOrderSaysSo() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		// Replacing the stored user record sends the order under id 999. The failure alert must
		// show, and no order may be listed for that id.
		me.put("id", 999);
		Utils.storeObject(app, "me", "me", me);
		final OrderConfirmActivity confirm = open(0, "Hong Kong", "Central", "Shenzhen", "Futian", 2, "0", "Now", null);
		await(() -> text(confirm, R.id.price_textview).length() > 0);
		confirm.findViewById(R.id.submit_button).performClick();
		awaitMessage(confirm.getString(R.string.alert_order_failed));
		assertTrue(call("/app/SelectCustomerListServlet?user_id=999").isEmpty());
	}
}
