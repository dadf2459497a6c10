package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import common.Utils;

public class StartTest extends AppTestBase {

	@Test
	public void freshInstallOpensSignIn() throws Exception {
		assertEquals(LoginActivity2.class.getName(), awaitStarted(launch()).getComponent().getClassName());
	}

	@Test
	public void settingSendsTheAppsRequestsToTheServer() throws Exception {
		// Two different hosts are both answered with seed data, so while brisara.server is set,
		// the request path goes to that server whatever host is named.
		assertEquals(0.92, Utils.getData("https://www.rides.example/app/SelectRateServlet", app).get(0).get("rate"));
		assertTrue(Utils.getHtmlString("http://www.booking.example/agreement.html").contains("Passenger agreement"));
		// Once the property is cleared, the URL is used as given; nothing answers on port 1, and
		// getData must return an empty list rather than throw.
		System.clearProperty("brisara.server");
		assertTrue(Utils.getData("http://127.0.0.1:1/app/SelectRateServlet", app).isEmpty());
	}

	@Test
	public void storedMemberIsSignedInAgain() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		// The nickname changes on the server after sign-in, so the stored copy can read Ada only
		// if launch fetched the member again.
		call("/app/UpdateMemberServlet?id=" + me.get("id") + "&nickname=Ada&wechat=ada_hk");
		Intent started = awaitStarted(launch());
		assertEquals(OrderFormActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Ada", Utils.loadObject(app, "me", "me", HashMap.class).get("nickname"));
		assertTrue(service.thread.isAlive());
		await(() -> FirebaseInstanceId.getInstance().getToken().equals(call("/app/SelectMemberServlet?id=" + me.get("id")).get(0).get("registration_id")));
	}

	@Test
	public void storedMemberUnknownOrLookupFailing() throws Exception {
		HashMap<String, Object> gone = new HashMap<String, Object>();
		// Id 99 was never signed in, so launch must go to sign-in and remove the stored member.
		gone.put("id", 99);
		Utils.storeObject(app, "me", "me", gone);
		assertEquals(LoginActivity2.class.getName(), awaitStarted(launch()).getComponent().getClassName());
		assertEquals(null, Utils.loadObject(app, "me", "me", HashMap.class));

		signIn("852", "91234567");
		System.setProperty("brisara.server", "http://127.0.0.1:1"); // nothing answers
		IndexActivity index = launch();
		// Waits until the lookup task exists and isStart is false before pointing the property
		// back at the working server.
		await(() -> index.processDialogAsyncTask != null && !index.isStart);
		System.setProperty("brisara.server", server.url());
		index.findViewById(com.brisara.hk.R.id.view).performClick(); // a tap tries again
		assertEquals(OrderFormActivity.class.getName(), awaitStarted(index).getComponent().getClassName());
	}

	@Test
	public void newerVersionAsksToUpdate() throws Exception {
		// Seeding app_version 2 is expected to put the server ahead of the installed build.
		server.seed.put("app_version", 2);
		IndexActivity declined = launch();
		await(() -> app.getString(com.brisara.hk.R.string.update_message).equals(dialogText(com.brisara.hk.R.id.message_textview)));
		ShadowDialog.getLatestDialog().findViewById(com.brisara.hk.R.id.leave_button).performClick();
		assertTrue(declined.isFinishing());

		IndexActivity accepted = launch();
		// The second launch only waits for any showing dialog, since the same update prompt is
		// expected.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(com.brisara.hk.R.id.ok_button).performClick();
		Intent install = awaitStarted(accepted);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Agreeing must first save the downloaded body to cache/apk/app.apk.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(app.getCacheDir(), "apk/app.apk").toPath())).startsWith("Stand-in apk"));
	}
}
