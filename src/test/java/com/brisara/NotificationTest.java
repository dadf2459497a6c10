/*
 * Tests that order status changes and push messages become Android notifications, read back
 * through Robolectric's shadow NotificationManager. The polling service is driven by calling
 * updateOrder directly after each driver change instead of waiting for its timer. The last status
 * it has seen is kept under last_driver_status_<id> through Utils. Push handling is checked for
 * both the FCM service and the broadcast receiver, and token refresh is checked against the member
 * record on the test server. A final test shows the driver on OrderAMapActivity and stops that
 * screen's polling thread through the activity lifecycle.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.brisara.hk.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import common.Common;
import common.Utils;

public class NotificationTest extends AppTestBase {

	/**
	 * Lists the notifications the shadow manager currently holds, so after cancelAll this list is
	 * empty.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Joins title and text with a bar. A missing title or text becomes the literal "null" through
	 * String.valueOf or string concatenation, so an assertion then shows that value instead of
	 * throwing.
	 */
	private static String textOf(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/**
	 * Returns the Intent saved inside the notification's PendingIntent, read through its shadow.
	 */
	private static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void serviceNotifiesEachNewDriverStatus() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		int id = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		// The order id is stored before the service is created, so it is in place when the service
		// starts.
		Utils.storeObject(app, "BaseActivity", "customer_id", String.valueOf(id));
		Common.createService(app);
		// Idling the main looper runs the queued service start, so service.thread exists before it
		// is checked.
		shadowOf(app.getMainLooper()).idle();
		assertTrue(service.thread.isAlive());
		// Waits until a last status is stored. Notifications must still be empty then, so the
		// first status read is recorded without showing anything.
		await(() -> Utils.loadObject(service, "last_driver_status_" + id, "last_driver_status_" + id, String.class) != null);
		assertTrue(notifications().isEmpty());

		// The two leading zeros check that a repeated status adds nothing. The last value, 30, is
		// the one whose finish text and stored value are asserted below.
		int[] statuses = { 0, 0, 1, 10, 20, 30 };
		for (int status : statuses) {
			driver(id, 1, status);
			service.updateOrder(id); // what the 10 s poll runs
		}
		List<String> shown = new ArrayList<String>();
		for (Notification n : notifications()) {
			shown.add(textOf(n));
		}
		assertEquals(1, shown.size()); // one order, one notification, replaced at each status
		assertEquals("Driver:Chan Taixxxx|" + app.getString(R.string.merchant_status_finish), shown.get(0));
		assertEquals(id, opens(notifications().get(0)).getIntExtra("customer_id", -1));
		assertEquals(OrderActivity.class.getName(), opens(notifications().get(0)).getComponent().getClassName());
		assertEquals(String.valueOf(30), Utils.loadObject(service, "last_driver_status_" + id, "last_driver_status_" + id, String.class));

		// The reference is taken before onDestroy so that the same thread is checked afterwards.
		// The join is bounded at 2 s, so a thread that never ends cannot hang the test.
		Thread polling = service.thread;
		service.onDestroy();
		polling.join(2000);
		assertFalse(polling.isAlive());
	}

	@Test
	public void statusWithoutNotificationAndNoRepeat() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		int id = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		driver(id, 1, 0);
		service.updateOrder(id);
		assertEquals(1, notifications().size());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// After cancelAll, repeating status 0 and then moving to status 1 both leave the manager
		// empty. Status 0 is not shown twice and status 1 brings no notification, while 90 below
		// does.
		manager.cancelAll();
		service.updateOrder(id);
		driver(id, 1, 1);
		service.updateOrder(id);
		assertTrue(notifications().isEmpty());
		driver(id, 1, 90);
		service.updateOrder(id);
		assertEquals("Driver:Chan Taixxxx|" + app.getString(R.string.merchant_status_driver_cancel), textOf(notifications().get(0)));
	}

	@Test
	public void pushMessagesBecomeNotifications() throws Exception {
		// customer_id is sent as the string "7" and read back from the notification's intent as
		// the int 7.
		Robolectric.buildService(FcmMessageService.class, new Intent().putExtra("title", "Brisara").putExtra("body", "Your car is here")
				.putExtra("customer_id", "7")).create().startCommand(0, 1);
		Notification push = notifications().get(0);
		assertEquals("Brisara|Your car is here", textOf(push));
		assertEquals(7, opens(push).getIntExtra("customer_id", -1));

		GCMBroadcastReceiver receiver = new GCMBroadcastReceiver();
		// Each row holds a type, a message and the expected text. Types 0 and 1 turn "3&120" into
		// "3X120" and "2&80" into "2X80" and append the sender name. Type 2 builds order-number
		// and status text from "12&x&30". An unknown type shows the raw message with the name.
		String[][] messages = { { "0", "3&120", "3X120  Driver:Chan" }, { "1", "2&80", "2X80  Driver:Chan" },
				{ "2", "12&x&30", app.getString(R.string.order_id) + "12 " + app.getString(R.string.order_accept) + " "
						+ app.getString(R.string.merchant_status_finish) }, { "test", "hello", "hello  Driver:Chan" } };
		for (String[] m : messages) {
			receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("name", "Chan")
					.putExtra("type", m[0]).putExtra("message", m[1]));
			// Every message uses the receiver's fixed NOTIFICATION_ID, so each one replaces the
			// last and is read back by that id.
			Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GCMBroadcastReceiver.NOTIFICATION_ID);
			assertEquals(app.getString(R.string.app_name) + "|" + m[2], textOf(n));
			assertEquals(OrderListActivity.class.getName(), opens(n).getComponent().getClassName());
		}
	}

	@Test
	public void tokenRefreshReachesServer() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		Robolectric.buildService(FcmInstancelIDService.class).create().startCommand(0, 1);
		// Passes once the server's registration_id for the signed-in member equals the current
		// FirebaseInstanceId token.
		await(() -> FirebaseInstanceId.getInstance().getToken().equals(call("/app/SelectMemberServlet?id=" + me.get("id")).get(0).get("registration_id")));
	}

	@Test
	public void driverOnTheMap() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		int id = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		driver(id, 1, 0);
		// The stored order row is wrapped in a list inside SerializableObject and passed as the
		// "another" extra of the map screen.
		HashMap<String, Object> another = call("/rideorder/SelectCustomerServlet?id=" + id).get(0);
		SerializableObject so = new SerializableObject();
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.add(another);
		so.object = list;
		ActivityController<OrderAMapActivity> controller = Robolectric.buildActivity(OrderAMapActivity.class,
				new Intent(app, OrderAMapActivity.class).putExtra("another", so)).setup();
		final OrderAMapActivity mapScreen = controller.get();
		final AMap map = ((MapView) mapScreen.findViewById(R.id.map)).getMap();
		// At first only the driver marker shows. The member's own marker arrives with the location
		// fix, which makes the count 2.
		await(() -> map.getMapScreenMarkers().size() == 1);
		Marker driverMarker = map.getMapScreenMarkers().get(0);
		assertEquals("Chan Tai Man|UV1234", driverMarker.getTitle());
		assertEquals(22.2830, driverMarker.getPosition().latitude, 1e-9);
		assertTrue(driverMarker.isInfoWindowShown());

		mapScreen.onLocationChanged(new AMapLocation(new Location(LocationManager.GPS_PROVIDER), 12)); // a failed fix first
		MapTest.fix(mapScreen, 22.2819, 114.1580);
		// The label is expected to show the simulated GPS fix that follows the failed one.
		await(() -> "GPS:22.281900,114.158000".equals(text(mapScreen, R.id.location_textview)));
		assertEquals(22.2819, map.getCameraTarget().latitude, 1e-9);
		assertEquals(2, map.getMapScreenMarkers().size());
		// The server returns the member's latitude as a string, so the comparison is against
		// "22.2819".
		await(() -> "22.2819".equals(call("/app/SelectMemberServlet?id=" + me.get("id")).get(0).get("latitude")));

		Thread polling = mapScreen.driverThread;
		controller.pause().stop(); // the driver's position is polled only while the map shows
		polling.join(2000);
		assertFalse(polling.isAlive());
		// Restarting creates a new driverThread, so the field is read again instead of the old
		// reference.
		controller.start();
		assertTrue(mapScreen.driverThread.isAlive());
	}
}
