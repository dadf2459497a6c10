/*
 * Checks under Robolectric that each activity declared in the app's package info can be built and
 * set up, and that it ends with a non-empty content view. It also checks that the order-confirm
 * and payment screens refuse to run without a stored member. The first test signs one member in
 * and hands every screen that member, plus a "price" extra.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTestBase {

	/** Every Activity the manifest declares is created and shown with its layout. */
	@Test
	public void everyDeclaredActivityOpens() throws Exception {
		java.util.HashMap<String, Object> me = signIn("852", "91234567");
		ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// Requires at least 19 declared activities, so the loop cannot pass on an empty or
		// shrunken list.
		assertTrue(activities.length >= 19);
		for (ActivityInfo info : activities) {
			// Written again before each activity so every screen starts with the member present,
			// whatever the screen before did to the store.
			common.Utils.storeObject(app, "me", "me", me);
			Intent intent = new Intent().setClassName(app, info.name).putExtra("price", "100");
			// setup takes the activity through create, start, resume and visible; Class.forName
			// fails the test if a declared name has no class.
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			assertNotNull(info.name, content);
			assertTrue(info.name, content.getChildCount() > 0);
		}
	}

	/** With no member stored, the confirm and payment screens open sign-in and close. */
	@Test
	public void confirmAndPaymentWithoutMemberOpenSignIn() throws Exception {
		Class<?>[] screens = { OrderConfirmActivity.class, com.brisara.wxapi.WXPayEntryActivity.class };
		for (Class<?> screen : screens) {
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class),
					new Intent(app, screen).putExtra("price", "100")).setup().get();
			// Without a member, each screen must finish itself and start LoginActivity2 next.
			assertTrue(activity.isFinishing());
			assertEquals(LoginActivity2.class.getName(), nextStarted(activity).getComponent().getClassName());
		}
	}
}
