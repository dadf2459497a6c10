package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brisara.hk.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

import common.Utils;

public class SignInTest extends AppTestBase {
	/**
	 * The sign-in screen under test, set by open() or, in countdownEndsWithTheScreen, through its
	 * controller.
	 */
	private LoginActivity2 login;

	@Before
	public void openSignIn() {
		// Set before any screen is built, so the screen reads hk as the SIM country; the referral
		// test then expects country code 852 to be filled in.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("hk");
	}

	private void open() {
		login = Robolectric.buildActivity(LoginActivity2.class).setup().get();
	}

	/**
	 * Leaves the country code field as it is, so tests that need another code set it before
	 * calling.
	 */
	private void typePhoneAndSend(String telNo, boolean agree) {
		((TextView) login.findViewById(R.id.tel_no_textview)).setText(telNo);
		((CheckBox) login.findViewById(R.id.agreement_checkbox)).setChecked(agree);
		login.findViewById(R.id.login_button).performClick();
	}

	@Test
	public void signInWithSmsCodeAndReferral() throws Exception {
		// Signs a first member in so that 85261112222 exists, then visits passenger.jsp with it as
		// parent; the screen opened next must show that number in a locked referral field.
		signIn("852", "61112222");
		fetch("/passenger.jsp?parent=85261112222");
		open();
		assertEquals("852", text(login, R.id.country_code_textview));
		await(() -> "85261112222".equals(text(login, R.id.parent_textview)) && !login.findViewById(R.id.parent_textview).isEnabled());
		await(() -> text(login, R.id.news_textview).startsWith("Lok Ma Chau"));

		typePhoneAndSend("91234567", true);
		await(() -> login.getString(R.string.dialog_verification_code_title).equals(dialogText(R.id.message_textview)));
		assertEquals(View.VISIBLE, login.findViewById(R.id.time_textview).getVisibility());
		// The replace accepts either 120 or 119, since a second of the countdown may already have
		// passed when the field is read.
		assertEquals("120", text(login, R.id.time_textview).replace("119", "120"));
		// The wrong code keeps the first five characters and swaps the sixth between '1' and '2',
		// so it always differs from the sent one: 123451 becomes 123452, 123456 becomes 123451.
		// The code needs at least six characters.
		String code = lastSmsCode();
		((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.message1_textview))
				.setText(code.substring(0, 5) + (code.charAt(5) == '1' ? '2' : '1'));
		clickInDialog(R.id.ok_button);
		awaitMessage(login.getString(R.string.alert_verification_code_failed));
		// A rejected code must store no member.
		assertEquals(null, Utils.loadObject(login, "me", "me", HashMap.class));

		((TextView) login.findViewById(R.id.email_textview)).setText("mei.ling+rides@example.hk");
		// The second attempt also carries an email, which the server's member record must then
		// hold.
		typePhoneAndSend("91234567", true);
		await(() -> login.getString(R.string.dialog_verification_code_title).equals(dialogText(R.id.message_textview)));
		((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.message1_textview)).setText(lastSmsCode());
		clickInDialog(R.id.ok_button);
		// Success reports 10 coins, matched below by coin0 of 10.0 in the stored member.
		awaitMessage(String.format(login.getString(R.string.alert_verify_success), "10"));
		HashMap<?, ?> me = Utils.loadObject(login, "me", "me", HashMap.class);
		assertEquals("85291234567", me.get("name"));
		assertEquals("mei.ling+rides@example.hk", call("/app/SelectMemberServlet?country_code=852&tel_no=91234567").get(0).get("email"));
		assertEquals(10.0, me.get("coin0"));
		assertTrue(service.thread.isAlive());
		// The Firebase token reaches the member's registration_id only some time after sign-in, so
		// the test waits for it.
		await(() -> FirebaseInstanceId.getInstance().getToken().equals(call("/app/SelectMemberServlet?country_code=852&tel_no=91234567").get(0).get("registration_id")));
		clickInDialog(R.id.ok_button);
		assertEquals(OrderFormActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void countdownEndsWithTheScreen() throws Exception {
		// Built through the controller rather than open(), because the test must drive pause, stop
		// and destroy itself.
		org.robolectric.android.controller.ActivityController<LoginActivity2> controller = Robolectric.buildActivity(LoginActivity2.class).setup();
		login = controller.get();
		typePhoneAndSend("91234567", true);
		await(() -> login.timer != null && login.timer.isAlive());
		Thread countdown = login.timer;
		// Destroying the screen must end the countdown thread; join gives it up to 3000 ms before
		// the check.
		controller.pause().stop().destroy();
		countdown.join(3000);
		assertFalse(countdown.isAlive());
	}

	@Test
	public void phoneNumberChecks() throws Exception {
		open();
		typePhoneAndSend("", true);
		awaitMessage(login.getString(R.string.alert_tel_no_empty));
		// Under the SIM's 852 code, seven digits are refused because eight are needed.
		typePhoneAndSend("9123456", true);
		awaitMessage(login.getString(R.string.alert_tel_no_8_digit));
		typePhoneAndSend("91234567", false);
		awaitMessage(login.getString(R.string.alert_agreement_need_check));
		((TextView) login.findViewById(R.id.country_code_textview)).setText("853");
		// 853 also needs eight digits, so nine are refused; 86 below needs eleven, so ten are
		// refused.
		typePhoneAndSend("912345678", true);
		awaitMessage(login.getString(R.string.alert_tel_no_8_digit));
		((TextView) login.findViewById(R.id.country_code_textview)).setText("86");
		typePhoneAndSend("1381234567", true);
		awaitMessage(login.getString(R.string.alert_tel_no_11_digit));
		// None of the refused attempts may send an SMS, so the server's outbox stays empty.
		assertTrue(call("/stub/outbox").isEmpty());
	}

	@Test
	public void numberTheServerCannotTakeIsRefused() throws Exception {
		open();
		((TextView) login.findViewById(R.id.country_code_textview)).setText("1");
		// Under country code 1, a two-digit number must end in alert_account_failed rather than in
		// a length message.
		typePhoneAndSend("12", true);
		awaitMessage(login.getString(R.string.alert_account_failed));
	}

	@Test
	public void termsLinkAndClearButtons() throws Exception {
		open();
		login.findViewById(R.id.terms_of_service).performClick();
		Intent browser = nextStarted(login);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/agreement.html"));
		((TextView) login.findViewById(R.id.tel_no_textview)).setText("91234567");
		((TextView) login.findViewById(R.id.email_textview)).setText("a@b.example");
		// The clear buttons must empty their fields without closing the screen.
		login.findViewById(R.id.remove_tel_no_button).performClick();
		login.findViewById(R.id.remove_email_button).performClick();
		assertEquals("", text(login, R.id.tel_no_textview));
		assertEquals("", text(login, R.id.email_textview));
		assertFalse(login.isFinishing());
	}
}
