package com.brisara;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void freshInstallOpensSignIn() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final IndexActivity index = Robolectric.buildActivity(IndexActivity.class, launch).setup().get();
		final Intent[] started = new Intent[1];
		await(() -> (started[0] = nextStarted(index)) != null);
		assertEquals(LoginActivity2.class.getName(), started[0].getComponent().getClassName());
	}
}
