/*
 * Drives the booking form screen through Robolectric, checking what the form shows, accepts and
 * rejects, and what it hands to the next screen. Each test signs in, then builds a fresh activity
 * with open(), which also stores it in the form field that click, set and submitExpecting use, so
 * open() has to run before any of them. Choices in the region, via and time lists go through pick
 * with an index, and fillTrip fills one fixed valid trip for tests that only need the route done.
 * The tests cover the service-type tabs, the named-driver lookup for an admin number, voice input
 * and the clear buttons, the first-run agreement dialog and the side drawer.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import com.brisara.hk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import common.Utils;

public class BookingFormTest extends AppTestBase {
	private OrderFormActivity form;

	private OrderFormActivity open() {
		form = Robolectric.buildActivity(OrderFormActivity.class).setup().get();
		return form;
	}

	private void click(int id) {
		form.findViewById(id).performClick();
	}

	private void set(int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	/**
	 * Presses submit, waits until the alert shows the given string resource, then dismisses it
	 * with OK so that later steps start with no dialog open.
	 */
	private void submitExpecting(int message) throws Exception {
		click(R.id.submit_button);
		awaitMessage(form.getString(message));
		clickInDialog(R.id.ok_button);
	}

	/** Hong Kong Central to Shenzhen Futian via Lok Ma Chau. */
	private void fillTrip() {
		click(R.id.from_region_textview);
		pick(0);
		click(R.id.to_region_textview);
		pick(4);
		set(R.id.from_address_textview, "Central");
		set(R.id.to_address_textview, "Futian");
		click(R.id.via_textview);
		pick(2);
	}

	@Test
	public void oneWayFormChecksThenConfirm() throws Exception {
		signIn("852", "91234567");
		open();
		assertEquals(View.GONE, form.findViewById(R.id.form2_linearlayout).getVisibility());
		// With nothing filled in, the region check is the first one to fail, and each later submit
		// moves on to the next empty field in turn.
		submitExpecting(R.string.alert_region_not_empty);
		click(R.id.from_region_textview);
		pick(0);
		click(R.id.to_region_textview);
		// Index 0 is already the origin, so picking it as the destination leaves the field blank;
		// the same list is then used to pick index 4.
		pick(0);
		assertEquals("", text(form, R.id.to_region_textview));
		pick(4);
		submitExpecting(R.string.alert_address2_not_empty);
		set(R.id.from_address_textview, "Central");
		set(R.id.to_address_textview, "Futian");
		submitExpecting(R.string.alert_via_not_empty);
		click(R.id.via_textview);
		pick(2);
		assertEquals("Lok Ma Chau", text(form, R.id.via_textview));
		submitExpecting(R.string.alert_booking_time_not_empty);
		click(R.id.booking_time_textview);
		CharSequence[] times = listItems();
		// The "now" entry followed by 168 dated slots, each on the hour or the half hour.
		assertEquals(169, times.length);
		assertEquals(form.getString(R.string.now), times[0]);
		assertTrue(times[1].toString().matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:(00|30)"));
		pick(1);
		// Twelve presses go past both upper limits: stops stop at 10 and passengers at 7. The
		// twelve minus presses that follow bring passengers from 7 down to the floor of 1.
		for (int i = 0; i < 12; i++) {
			click(R.id.stop_plus_button);
			click(R.id.passenger_amount_plus_button);
		}
		assertEquals("10", text(form, R.id.stop_textview));
		assertEquals("7", text(form, R.id.passenger_amount_textview));
		for (int i = 0; i < 12; i++) {
			click(R.id.passenger_amount_minus_button);
		}
		assertEquals("1", text(form, R.id.passenger_amount_textview));
		click(R.id.submit_button);
		Intent confirm = nextStarted(form);
		assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(0, confirm.getIntExtra("service_type", -1));
		// Text values reach the confirm screen URL-encoded, so the space in the region name
		// arrives as a plus sign.
		assertEquals("Hong+Kong", confirm.getStringExtra("from_region"));
		assertEquals("Futian", confirm.getStringExtra("to_address"));
		assertEquals(2, confirm.getIntExtra("port", -1));
		// Via index 2 is sent both as the number in port and as the string named port02.
		assertEquals(form.getString(R.string.port02), confirm.getStringExtra("via2"));
		assertEquals("10", confirm.getStringExtra("stop"));
		// The booking time is sent encoded, so it is decoded here before being compared with the
		// slot picked from the list.
		assertEquals(times[1].toString(), java.net.URLDecoder.decode(confirm.getStringExtra("booking_time"), "UTF-8"));
		assertFalse(confirm.hasExtra("return_time"));
	}

	@Test
	public void serviceTypeTabs() throws Exception {
		signIn("852", "91234567");
		open();
		// The round-trip tab shows the return-time row, so a fully filled trip is still turned
		// away until a return time is chosen.
		click(R.id.service_type1_textview);
		assertEquals(View.VISIBLE, form.findViewById(R.id.return_time_linearlayout).getVisibility());
		fillTrip();
		click(R.id.booking_time_textview);
		pick(0);
		submitExpecting(R.string.alert_return_time_not_empty);

		click(R.id.service_type2_textview);
		assertEquals(View.GONE, form.findViewById(R.id.return_time_linearlayout).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.booking_hour_relativelayout).getVisibility());
		// Eight presses from the starting value stop at 12, and eight presses back stop at 6,
		// since 12 minus 8 would fall below that floor; the hours are then sent as return_time.
		for (int i = 0; i < 8; i++) {
			click(R.id.booking_hour_plus_button);
		}
		assertEquals("12", text(form, R.id.booking_hour_textview));
		for (int i = 0; i < 8; i++) {
			click(R.id.booking_hour_minus_button);
		}
		assertEquals("6", text(form, R.id.booking_hour_textview));
		// Changing tabs seems to drop the via choice, so it is picked again before submitting.
		click(R.id.via_textview);
		pick(2);
		click(R.id.submit_button);
		assertEquals("6", nextStarted(form).getStringExtra("return_time"));

		click(R.id.service_type3_textview);
		// The line tab loads its fixed routes before showing them, so the test waits for all four
		// entries.
		await(() -> listItems() != null && listItems().length == 4);
		assertEquals("[Central-Cotai, Cotai-Central, Tsim Sha Tsui-Futian, Futian-Tsim Sha Tsui]", Arrays.toString(listItems()));
		// Choosing a route fills and locks both ends and the via, disables the stop control and
		// hides the return-time star, since a line trip has a fixed route.
		pick(1);
		assertEquals("Macau", text(form, R.id.from_region_textview));
		assertEquals("Cotai", text(form, R.id.from_address_textview));
		assertEquals("Hong Kong", text(form, R.id.to_region_textview));
		assertEquals("Central", text(form, R.id.to_address_textview));
		assertEquals(form.getString(R.string.port0), text(form, R.id.via_textview));
		assertFalse(form.findViewById(R.id.from_address_textview).isEnabled());
		assertFalse(form.findViewById(R.id.stop_plus_button).isEnabled());
		assertEquals(View.GONE, form.findViewById(R.id.return_time_star).getVisibility());
		click(R.id.booking_time_textview);
		assertEquals(54, listItems().length); // two days of the line's departures
		pick(3);
		click(R.id.submit_button);
		Intent line = nextStarted(form);
		assertEquals(3, line.getIntExtra("service_type", -1));
		assertEquals(0, line.getIntExtra("port", -1));
		// A line trip sends an empty return_time instead of leaving the extra out.
		assertEquals("", line.getStringExtra("return_time"));

		// Going back to the one-way tab clears the address the line route filled in and unlocks it
		// again.
		click(R.id.service_type0_textview);
		assertEquals("", text(form, R.id.from_address_textview));
		assertTrue(form.findViewById(R.id.from_address_textview).isEnabled());
	}

	@Test
	public void namedDriverIsLookedUp() throws Exception {
		// This number signs in as an admin, which shows the second form block containing the
		// driver-name field.
		HashMap<String, Object> admin = signIn("852", "98887777");
		open();
		assertEquals(View.VISIBLE, form.findViewById(R.id.form2_linearlayout).getVisibility());
		fillTrip();
		click(R.id.booking_time_textview);
		pick(0);
		set(R.id.merchant_name_textview, "Nobody");
		click(R.id.submit_button);
		awaitMessage(form.getString(R.string.alert_merchant_name_not_exist));
		// A name the server does not know stops the booking with an alert, and no screen is
		// started.
		assertNull(nextStarted(form));
		set(R.id.merchant_name_textview, "Chan Tai Man");
		click(R.id.submit_button);
		Intent confirm = awaitStarted(form);
		assertEquals(1, confirm.getIntExtra("merchant_id", -1));
		assertEquals("UV1234", confirm.getStringExtra("merchant_license"));
		assertEquals("85261234567", confirm.getStringExtra("merchant_tel_no"));
		// The confirm screen is built from the exact intent the form sent, so the merchant extras
		// above travel with the order that is then saved.
		OrderConfirmActivity confirmScreen = Robolectric.buildActivity(OrderConfirmActivity.class, confirm).setup().get();
		await(() -> !text(confirmScreen, R.id.price_textview).isEmpty());
		confirmScreen.findViewById(R.id.submit_button).performClick();
		awaitMessage(form.getString(R.string.alert_order_success));
		assertEquals("Chan Tai Man", call("/app/SelectCustomerListServlet?user_id=" + admin.get("id")).get(0).get("merchant_name"));
	}

	@Test
	public void voiceInputAndClearButtons() throws Exception {
		signIn("852", "91234567");
		open();
		int[][] voice = { { R.id.from_address_voice_button, R.id.from_address_textview }, { R.id.to_address_voice_button, R.id.to_address_textview } };
		for (int[] v : voice) {
			click(v[0]);
			Intent speech = shadowOf(form).getNextStartedActivityForResult().intent;
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
			// Two recognition results come back, and only the first one is written into the
			// address field.
			shadowOf(form).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Mong Kok", "Mongkok"))));
			assertEquals("Mong Kok", text(form, v[1]));
		}
		fillTrip();
		click(R.id.booking_time_textview);
		pick(0);
		// Each pair is a clear button and the field it empties. The to-address button is checked
		// against the to-region field, which it empties as well.
		int[][] clears = { { R.id.remove_from_address_button, R.id.from_address_textview }, { R.id.remove_to_address_button, R.id.to_region_textview },
				{ R.id.remove_via_button, R.id.via_textview }, { R.id.remove_booking_time_button, R.id.booking_time_textview },
				{ R.id.remove_passenger_amount_button, R.id.passenger_amount_textview } };
		for (int[] c : clears) {
			click(c[0]);
			assertEquals("", text(form, c[1]));
		}
		// Clearing the from address empties the from region too, even though that region has no
		// pair of its own.
		assertEquals("", text(form, R.id.from_region_textview));
	}

	@Test
	public void firstRunAgreement() throws Exception {
		signIn("852", "91234567");
		// Deleting the stored consent flag makes the next open show the agreement again.
		Utils.deleteObject(app, "agree", "agree");
		open();
		await(() -> dialogText(R.id.message0_textview) != null && dialogText(R.id.message0_textview).startsWith("Passenger agreement"));
		clickInDialog(R.id.ok_button);
		// Accepting stores "1" under the agree key, so the next open shows no dialog.
		// ShadowDialog.reset clears the last-dialog record, which keeps the null check below from
		// finding the old one.
		assertEquals("1", Utils.loadObject(app, "agree", "agree", String.class));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.reset();
		open();
		assertNull(ShadowDialog.getLatestDialog());

		Utils.deleteObject(app, "agree", "agree");
		open();
		await(() -> dialogText(R.id.message0_textview) != null);
		// Leaving the agreement finishes the form, so it cannot be used without consent.
		clickInDialog(R.id.leave_button);
		assertTrue(form.isFinishing());
	}

	/** Draws frames for a second, as the screen would, so that the drawer's slide runs. */
	private void frames() {
		// The decor view needs a nonzero laid-out size, since Bitmap.createBitmap rejects zero
		// dimensions.
		View root = form.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		// Each pass moves the main looper clock on by 16 ms and draws once, so 60 passes cover 960
		// ms.
		for (int i = 0; i < 60; i++) {
			shadowOf(form.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	@Test
	public void drawerMenu() throws Exception {
		signIn("852", "91234567");
		// The drawer entries in order. The seventh opens a view action with no component, so for
		// it the test compares the action instead of the class.
		String[] targets = { OrderFormActivity.class.getName(), OrderActivity.class.getName(), OrderListActivity.class.getName(),
				UpdateAccountActivity.class.getName(), AboutUsActivity.class.getName(), ContactUsActivity.class.getName(), Intent.ACTION_VIEW };
		for (int i = 0; i < targets.length; i++) {
			open();
			// The account line shows the country code and the first four digits, with the last
			// four masked.
			assertEquals("8529123xxxx", text(form, R.id.account_textview));
			click(R.id.open_menu_imageview);
			frames();
			android.widget.ListView menu = form.findViewById(R.id.left_drawer_list);
			menu.performItemClick(menu.getChildAt(i), i, i);
			frames();
			Intent started = nextStarted(form);
			assertEquals(targets[i], i == 6 ? started.getAction() : started.getComponent().getClassName());
		}
		click(R.id.open_menu_imageview);
		frames();
		click(R.id.logout_button);
		frames();
		// Logging out deletes the stored "me" object and reopens the booking form.
		assertNull(Utils.loadObject(app, "me", "me", HashMap.class));
		assertEquals(OrderFormActivity.class.getName(), nextStarted(form).getComponent().getClassName());
	}
}
