/*
 * Checks the app's list screens: order history, the group list, the gift list and payment history.
 * Each screen shows its rows in a ListView with the id menu, and the tests fill it from orders
 * placed on the test server. row asks the adapter to build a detached row, while shownText reads
 * the first child the list has actually laid out, so only shownText shows what a refresh put on
 * screen. Each test checks paging with the more button, the state of the row buttons, how reused
 * rows are bound, and the refresh and search buttons.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisara.hk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import common.Utils;

public class ListsTest extends AppTestBase {

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.menu);
	}

	private static View row(Activity activity, int position) {
		ListView list = list(activity);
		// Passing null as the convert view makes the adapter build a new row each time, not
		// attached to the list. Clicks on it still go through the adapter's listeners.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The text of a view in the first row the list shows on screen (laid out, not only in the adapter). */
	private static String shownText(Activity activity, int id) {
		return rowText(list(activity).getChildAt(0), id);
	}

	private static void press(Activity activity, int id) {
		// The more button is driven with a bare touch-down event instead of performClick, so it
		// reacts to touch.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void orderHistoryPagesRowsAndButtons() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		// 24 one-way orders plus one line order make 25. The first page shows 24 of them, newest
		// first, and the more button loads the 25th.
		for (int i = 0; i < 24; i++) {
			placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		}
		int newest = placeOrder(me, 3, "Macau", "Cotai", "Hong Kong", "Central", 0);
		// Assigning a driver to the newest order makes its row show the accepted status.
		driver(newest, 2, 0);
		final OrderListActivity history = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		await(() -> list(history).getAdapter() != null && list(history).getAdapter().getCount() == 24);
		View first = row(history, 0);
		HashMap<String, Object> order = call("/app/SelectCustomerServlet?id=" + newest).get(0);
		assertEquals(history.getString(R.string.merchant_status_driver_order_accepted), rowText(first, R.id.merchant_status_textview));
		assertEquals(history.getString(R.string.status_not_paid), rowText(first, R.id.customer_status_textview));
		assertEquals("Macau", rowText(first, R.id.from_region_textview));
		assertEquals("Central", rowText(first, R.id.to_address_textview));
		assertEquals("2030/01/02 10:30", rowText(first, R.id.booking_time_textview));
		assertEquals(BaseActivity.price_df.format(Double.parseDouble((String) order.get("price"))), rowText(first, R.id.price_textview));
		assertTrue(rowText(first, R.id.date_textview).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));

		press(history, R.id.more_button);
		await(() -> list(history).getAdapter().getCount() == 25);

		first.findViewById(R.id.status_sold_button).performClick();
		// Marking an order sold disables that button and hides cancel in the same row, and the
		// server then holds status 2 for it.
		await(() -> !first.findViewById(R.id.status_sold_button).isEnabled());
		assertEquals(View.GONE, first.findViewById(R.id.status_cancelled_button).getVisibility());
		assertEquals(2, call("/app/SelectCustomerServlet?id=" + newest).get(0).get("status"));
		View second = row(history, 1);
		second.findViewById(R.id.status_cancelled_button).performClick();
		await(() -> !second.findViewById(R.id.status_cancelled_button).isEnabled());
		assertEquals(View.GONE, second.findViewById(R.id.status_sold_button).getVisibility());

		first.performClick();
		Intent open = nextStarted(history);
		assertEquals(OrderActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newest, open.getIntExtra("customer_id", -1));
		// Binding row 2 into the view that was marked sold has to bring back both buttons, so the
		// adapter resets button state on every bind instead of keeping it from the earlier order.
		View reused = list(history).getAdapter().getView(2, first, list(history)); // a row scrolled out, bound again
		assertTrue(reused.findViewById(R.id.status_sold_button).isEnabled());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.status_cancelled_button).getVisibility());
		history.findViewById(R.id.search_button).performClick();
		assertEquals(OrderSearchActivity.class.getName(), nextStarted(history).getComponent().getClassName());
		history.findViewById(R.id.back_imageview).performClick();
		assertEquals(OrderFormActivity.class.getName(), nextStarted(history).getComponent().getClassName());

		assertEquals("Macau", shownText(history, R.id.from_region_textview));
		placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		history.findViewById(R.id.refresh_button).performClick();
		// Before the refresh the top row is still the line order. Afterwards it is the order just
		// placed, whose region is Hong Kong.
		await(() -> "Hong Kong".equals(shownText(history, R.id.from_region_textview)));

		// Setting the end date to the creation time of the line order leaves out the order placed
		// after it. Of the 26 orders, 25 fall in range: 24 on the first page and one on the next.
		Utils.storeObject(app, "search_end_date", "search_end_date", String.valueOf(order.get("create_date")));
		final OrderListActivity searched = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		await(() -> list(searched).getAdapter() != null && list(searched).getAdapter().getCount() == 24);
		press(searched, R.id.more_button); // the next page keeps the search: 25 orders up to the newest
		await(() -> list(searched).getAdapter().getCount() > 24);
		assertEquals(25, list(searched).getAdapter().getCount());
	}

	@Test
	public void searchKeepsItsTermsAndTheListAppliesThem() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		placeOrder(me, 3, "Macau", "Cotai", "Hong Kong", "Central", 0);
		OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
		search.findViewById(R.id.start_date_textview).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 0 is January and the field shows 2020/01/31.
		picker.updateDate(2020, 0, 31);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks that are due so that the date set from the dialog reaches the text field
		// before the check.
		runDueTasks();
		assertEquals("2020/01/31", text(search, R.id.start_date_textview));
		((TextView) search.findViewById(R.id.key_textview)).setText("Cotai");
		search.findViewById(R.id.search_button).performClick();
		assertEquals(OrderListActivity.class.getName(), nextStarted(search).getComponent().getClassName());
		assertEquals("Cotai", Utils.loadObject(app, "search_key", "search_key", String.class));
		// The start date is stored as a millisecond count in a string, which must be earlier than
		// the present.
		long start = Long.parseLong(Utils.loadObject(app, "search_start_date", "search_start_date", String.class));
		assertTrue(start < System.currentTimeMillis());

		final OrderListActivity history = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		// The list reads the stored search key, so only the order starting at Cotai is listed.
		await(() -> list(history).getAdapter() != null && list(history).getAdapter().getCount() == 1);
		assertEquals("Cotai", rowText(row(history, 0), R.id.from_address_textview));

		OrderSearchActivity again = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
		assertEquals("Cotai", text(again, R.id.key_textview));
		assertEquals("2020/01/31", text(again, R.id.start_date_textview));
		// The remove buttons clear both the fields and the stored terms, so the list no longer
		// filters by them.
		again.findViewById(R.id.remove_key_button).performClick();
		again.findViewById(R.id.remove_start_date_button).performClick();
		assertEquals("", text(again, R.id.key_textview));
		assertNull(Utils.loadObject(app, "search_key", "search_key", String.class));
		assertNull(Utils.loadObject(app, "search_start_date", "search_start_date", String.class));
	}

	@Test
	public void groupListLoadsDriverPhotos() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		int id = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		driver(id, 1, 0);
		final GroupListActivity group = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		await(() -> list(group).getAdapter() != null && list(group).getAdapter().getCount() == 1);
		final View row = row(group, 0);
		assertEquals(String.valueOf(id), rowText(row, R.id.id_textview));
		// The driver photo loads after the row is built, so the test waits until the image view is
		// visible and then checks that it has a drawable.
		await(() -> row.findViewById(R.id.imageview).getVisibility() == View.VISIBLE);
		assertTrue(((ImageView) row.findViewById(R.id.imageview)).getDrawable() != null);
		placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		group.findViewById(R.id.refresh_button).performClick();
		await(() -> list(group).getAdapter().getCount() == 2);
		final View sold = row(group, 0);
		sold.findViewById(R.id.status_sold_button).performClick();
		await(() -> !sold.findViewById(R.id.status_sold_button).isEnabled());
		// Binding row 1 into the view that was marked sold must bring its buttons back to their
		// default state.
		View reused = list(group).getAdapter().getView(1, sold, list(group)); // a row scrolled out, bound again
		assertTrue(reused.findViewById(R.id.status_sold_button).isEnabled());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.status_cancelled_button).getVisibility());
		group.findViewById(R.id.search_button).performClick();
		assertEquals(OrderSearchActivity.class.getName(), nextStarted(group).getComponent().getClassName());
	}

	@Test
	public void coinsAsFlowersAndTheGift() throws Exception {
		HashMap<String, Object> referrer = signIn("852", "61112222");
		// The server is seeded with a referral bonus of 12, and a new member is then registered
		// with the signed-in user as parent before the test signs in as that member.
		server.seed.put("referral_bonus", 12);
		call("/shop/LoginMemberOutboundSmsServlet?country_code=852&tel_no=91234567");
		call("/shop/ValidateMemberOutboundSmsServlet?country_code=852&tel_no=91234567&verification_code=" + lastSmsCode()
				+ "&parent=" + referrer.get("name"));
		signIn("852", "91234567");
		final GiftListActivity gifts = Robolectric.buildActivity(GiftListActivity.class).setup().get();
		assertEquals(5, list(gifts).getAdapter().getCount()); // three rows of flowers, two empty
		int[] coins = { R.id.coin0, R.id.coin1, R.id.coin2, R.id.coin3, R.id.coin4 };
		for (int id : coins) {
			// Twelve coins at five per row fill rows 0 and 1 and leave two in row 2, which is why
			// coin1 shows there and coin2 stays invisible.
			assertEquals(View.VISIBLE, row(gifts, 1).findViewById(id).getVisibility());
		}
		View last = row(gifts, 2);
		assertEquals(View.VISIBLE, last.findViewById(R.id.coin1).getVisibility());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.coin2).getVisibility());
		// Binding the last row into a full row's view must hide the coins it does not have, not
		// keep the full row's ones.
		View reused = list(gifts).getAdapter().getView(2, row(gifts, 1), list(gifts)); // a full row bound again to the last
		assertEquals(View.VISIBLE, reused.findViewById(R.id.coin1).getVisibility());
		assertEquals(View.INVISIBLE, reused.findViewById(R.id.coin2).getVisibility());
		// The gift text loads later, so the test waits for the gift name followed by the coin icon
		// text and the count of 10.
		await(() -> ("Free airport transfer " + gifts.getString(R.string.coin0) + "X10").equals(text(gifts, R.id.gift_button_textview)));
		assertTrue(text(gifts, R.id.gift_remark_textview).startsWith("Spend 10 coins"));
		gifts.findViewById(R.id.gift_button_textview).performClick();
		assertEquals(OrderActivity.class.getName(), nextStarted(gifts).getComponent().getClassName());
	}

	@Test
	public void paymentHistory() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		for (int i = 0; i < 26; i++) {
			int id = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
			// Each order is marked paid with status 1, except the one at loop index 3, order 4,
			// which stays at status 0. That leaves 25 paid orders: 24 on the first page, starting
			// from order 26, and order 1 last after the more button.
			call("/app/UpdateCustomerStatusServlet?id=" + id + "&status=" + (i == 3 ? 0 : 1));
		}
		final PaymentListActivity payments = Robolectric.buildActivity(PaymentListActivity.class).setup().get();
		await(() -> list(payments).getAdapter() != null && list(payments).getAdapter().getCount() == 24);
		View first = row(payments, 0);
		assertEquals("26", rowText(first, R.id.order_id_textview));
		assertTrue(rowText(first, R.id.date_textview).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		press(payments, R.id.more_button);
		await(() -> list(payments).getAdapter().getCount() == 25);
		assertEquals("1", rowText(row(payments, 24), R.id.order_id_textview)); // the unpaid order 4 is not listed

		assertEquals("26", shownText(payments, R.id.order_id_textview));
		call("/app/UpdateCustomerStatusServlet?id=" + placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2) + "&status=1");
		payments.findViewById(R.id.refresh_button).performClick();
		// A newly paid order 27 shows at the top only once refresh reloads the list.
		await(() -> "27".equals(shownText(payments, R.id.order_id_textview)));
	}
}
