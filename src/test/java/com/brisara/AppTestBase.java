package com.brisara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brisara.hk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import common.Utils;
import stubserver.BackendServer;

/** Starts the stand-in server for each test and points the app at it, as the README's start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendServer server;
	protected Application app;
	protected OrderNotificationService service;

	@Before
	public void startServer() throws Exception {
		// a frame moves the clock on by 16 ms, as on a device (the news line's marquee runs frame by frame)
		org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
		// each test its own serial AsyncTask executor, as each start of the app has: an earlier test's
		// 8 s progress tasks would otherwise hold up this test's
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
		server = BackendServer.start(0);
		System.setProperty("brisara.server", server.url());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		service = Robolectric.setupService(OrderNotificationService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OrderNotificationService.class),
				service.onBind(null));
	}

	@After
	public void stopServer() throws Exception {
		if (service.thread != null) {
			service.thread.start = false;
		}
		java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((java.util.Map<?, ?>) paths.get(null)).clear(); // roots of this test's data folder
		server.stop();
		// a later test's server may get this port again: no kept-alive connection to this one may be reused
		Utils.getHttpClient().getConnectionManager().closeIdleConnections(0, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.clearProperty("brisara.server");
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected void await(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			runDueTasks();
			Boolean done;
			try {
				done = condition.call();
			} catch (RuntimeException e) {
				done = false;
			}
			if (Boolean.TRUE.equals(done)) {
				return;
			}
			assertTrue("timed out waiting", System.nanoTime() < end);
			Thread.sleep(20);
		}
	}

	/** Runs the main looper's due tasks, a bounded number, so a task that posts itself can't hold the test. */
	protected static void runDueTasks() {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 500 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** A GET to the stand-in server, as another client (the driver, a browser) would make it. */
	protected String fetch(String pathAndQuery) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + pathAndQuery).openConnection();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	/** The list a servlet of the stand-in server answers. */
	protected List<HashMap<String, Object>> call(String pathAndQuery) throws Exception {
		return Utils.getData(new JSONObject(fetch(pathAndQuery)), "data");
	}

	/** The code in the stand-in SMS outbox's last message. */
	protected String lastSmsCode() throws Exception {
		List<HashMap<String, Object>> outbox = call("/stub/outbox");
		String text = (String) outbox.get(outbox.size() - 1).get("text");
		return text.substring(text.length() - 6);
	}

	/** Signs a member up on the server and stores it as the app does after sign-in. */
	protected HashMap<String, Object> signIn(String countryCode, String telNo) throws Exception {
		call("/shop/LoginMemberOutboundSmsServlet?country_code=" + countryCode + "&tel_no=" + telNo);
		call("/shop/ValidateMemberOutboundSmsServlet?country_code=" + countryCode + "&tel_no=" + telNo
				+ "&verification_code=" + lastSmsCode() + "&parent=");
		HashMap<String, Object> me = call("/shop/SelectMemberServlet?country_code=" + countryCode + "&tel_no=" + telNo).get(0);
		Utils.storeObject(app, "me", "me", me);
		Utils.storeObject(app, "agree", "agree", "1");
		return me;
	}

	/** Places an order on the server as the confirm screen does, priced by the server; its id. */
	protected int placeOrder(HashMap<String, Object> me, int serviceType, String fromRegion, String fromAddress, String toRegion,
			String toAddress, int port) throws Exception {
		String from = java.net.URLEncoder.encode(fromRegion, "UTF-8"), fromA = java.net.URLEncoder.encode(fromAddress, "UTF-8");
		String to = java.net.URLEncoder.encode(toRegion, "UTF-8"), toA = java.net.URLEncoder.encode(toAddress, "UTF-8");
		HashMap<String, Object> quote = call("/app/SelectDistanceServlet?from_address=" + from + fromA + "&to_address=" + to + toA
				+ "&service_type=" + serviceType + "&booking_time=2030/01/02%2010:30&port=" + port + "&stop=0").get(0);
		return (Integer) call("/app/InsertCustomerServlet?user_id=" + me.get("id") + "&service_type=" + serviceType + "&from_region=" + from
				+ "&from_address=" + fromA + "&to_region=" + to + "&to_address=" + toA + "&via=&port=" + port + "&stop=0&passenger_amount=2"
				+ "&booking_time=2030/01/02%2010:30&merchant_name=&price=" + quote.get("price") + "&road_distance=" + quote.get("road_distance")
				+ "&duration=" + quote.get("duration") + "&coin=0").get(0).get("id");
	}

	/** The driver's app (not this one) moves the order to status. */
	protected void driver(int orderId, int merchantId, int status) throws Exception {
		call("/rideorder/UpdateCustomerMerchantStatusServlet?id=" + orderId + "&merchant_id=" + merchantId + "&status=" + status);
	}

	/** The launcher as the manifest declares it, created and shown. */
	protected IndexActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(IndexActivity.class, launch).setup().get();
	}

	/** Waits for the next screen the activity starts. */
	protected Intent awaitStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		await(() -> (started[0] = nextStarted(activity)) != null);
		return started[0];
	}

	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks item index of the latest list dialog (AlertDialog with items). */
	protected static void pick(int index) {
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	protected static CharSequence[] listItems() {
		return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	protected static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Waits for a dialog showing this message (message_textview) and presses its OK button. */
	protected void awaitMessage(final String message) throws Exception {
		await(() -> message.equals(dialogText(R.id.message_textview)));
	}

	protected static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
