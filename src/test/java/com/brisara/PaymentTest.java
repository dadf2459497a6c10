/*
 * Tests the payment screen WXPayEntryActivity as reached from an order, together with the PayPal
 * screen and the coin shop. Each check reads the URL a WebView last loaded through its Robolectric
 * shadow. payFor waits for the order's id first and then builds the payment activity from the
 * intent that the order screen started. Server state that a real payment page would change is set
 * by calling test servlets directly.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.brisara.hk.R;
import com.brisara.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

public class PaymentTest extends AppTestBase {

	/** The payment screen as the order screen's pay button opens it. */
	private WXPayEntryActivity payFor(int orderId) throws Exception {
		final OrderActivity order = Robolectric.buildActivity(OrderActivity.class,
				new Intent(app, OrderActivity.class).putExtra("customer_id", orderId)).setup().get();
		await(() -> String.valueOf(orderId).equals(text(order, R.id.id_textview)));
		// payment is called directly rather than through the phone button, whose target switches
		// to a call once the order is paid.
		order.payment();
		return Robolectric.buildActivity(WXPayEntryActivity.class, nextStarted(order)).setup().get();
	}

	private static String loaded(Activity activity) {
		// payment_webview is the same view id on both payment screens and on the shop.
		return shadowOf((WebView) activity.findViewById(R.id.payment_webview)).getLastLoadedUrl();
	}

	@Test
	public void payPalPageThenPaidClosesScreen() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		int id = placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2);
		driver(id, 1, 0);
		final WXPayEntryActivity pay = payFor(id);
		String price = (String) call("/app/SelectCustomerServlet?id=" + id).get(0).get("price");
		assertEquals(price, text(pay, R.id.original_price_textview));
		// For this Hong Kong order, original_price_textview shows the stored string as it is, and
		// price_textview shows it through price_df with no discount.
		assertEquals(BaseActivity.price_df.format(Double.parseDouble(price)), text(pay, R.id.price_textview));

		pay.findViewById(R.id.paypal_submit_button).performClick();
		String url = loaded(pay);
		assertTrue(url, url.startsWith("https://www.payhost.example/app/paypal_payment.jsp?user_id=" + me.get("id")));
		assertTrue(url, url.contains("&customer_id=" + id + "&merchant_id=1&merchant_name=Chan+Tai+Man&merchant_license=UV1234"));
		// The price appears in Double's text form, so a stored "320" would appear as 320.0.
		assertTrue(url, url.contains("&price=" + Double.parseDouble(price) + "&coin=0&invoice="));
		// The invoice parameter ends with an underscore followed by the order id.
		assertTrue(url.endsWith("_" + id));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.payment_layout).getVisibility());

		call("/app/UpdateCustomerStatusServlet?id=" + id + "&status=1"); // the payment page's own work, done by the test
		await(() -> pay.isFinishing()); // the screen polls every 5 s
		// The paid order leaves exactly one payment record for the member.
		assertEquals(1, call("/app/SelectMemberPaymentServlet?user_id=" + me.get("id")).size());
	}

	@Test
	public void payDollarMethodsForMainlandMembersOnly() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		WXPayEntryActivity pay = payFor(placeOrder(me, 0, "Hong Kong", "Central", "Shenzhen", "Futian", 2));
		// For a Hong Kong member these three methods only show the not-activated alert. Each alert
		// is closed so the next click can show its own.
		int[] buttons = { R.id.unionpay_submit_button, R.id.wechat_submit_button, R.id.alipay_submit_button };
		for (int button : buttons) {
			pay.findViewById(button).performClick();
			awaitMessage(pay.getString(R.string.alert_not_activate));
			clickInDialog(R.id.ok_button);
		}
		HashMap<String, Object> mainland = signIn("86", "13812345678");
		pay = payFor(placeOrder(mainland, 3, "Macau", "Cotai", "Hong Kong", "Central", 0));
		// Id 2 is the mainland member's order, the second one placed in this test.
		String price = (String) call("/app/SelectCustomerServlet?id=2").get(0).get("price");
		final WXPayEntryActivity line = pay;
		// For the mainland member's order the original price is already the stored price times
		// 0.92 and shown in RMB.
		await(() -> BaseActivity.price_df.format(Double.parseDouble(price) * 0.92).equals(text(line, R.id.original_price_textview)));
		assertEquals(pay.getString(R.string.currency_rmb), text(pay, R.id.price_currency_textview));
		String[] methods = { "CHINAPAY", "WECHAT", "ALIPAY" };
		for (int i = 0; i < buttons.length; i++) {
			pay.findViewById(buttons[i]).performClick();
			assertTrue(loaded(pay).startsWith("https://www.payhost.example/app/paydollar_payment.jsp?user_id=" + mainland.get("id")));
			// Buttons and methods pair by index: unionpay with CHINAPAY, wechat with WECHAT,
			// alipay with ALIPAY.
			assertTrue(loaded(pay).endsWith("&payment_method=" + methods[i]));
		}
	}

	@Test
	public void weChatAnswerIsCheckedWithServer() throws Exception {
		signIn("86", "13812345678");
		WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent(app, WXPayEntryActivity.class)
				.putExtra("price", "100").putExtra(IWXAPI.EXTRA_RESP_TYPE, 5).putExtra(IWXAPI.EXTRA_RESP_ERROR, 0)).setup().get();
		awaitMessage(pay.getString(R.string.alert_transaction_failed));
	}

	@Test
	public void payPalScreenAndCoinRecharge() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		PaypalPaymentActivity paypal = Robolectric.buildActivity(PaypalPaymentActivity.class, new Intent(app, PaypalPaymentActivity.class)
				.putExtra("customer_id", 5).putExtra("merchant_name", "Chan+Tai+Man").putExtra("merchant_license", "UV1234")
				.putExtra("price", "320.0")).setup().get();
		// The URL is built from the intent extras in this order, with merchant_name passed on
		// exactly as given.
		assertTrue(loaded(paypal).startsWith("https://www.booking.example/app/paypal_payment.jsp?user_id=" + me.get("id")
				+ "&customer_id=5&merchant_name=Chan+Tai+Man&merchant_license=UV1234&price=320.0&invoice="));

		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		int[] buttons = { R.id.buy_1000_coin_button, R.id.buy_5000_coin_button, R.id.buy_10000_coin_button };
		int[] prices = { 1000, 5000, 10000 };
		for (int i = 0; i < buttons.length; i++) {
			shop.findViewById(buttons[i]).performClick();
			// Each coin button loads the PayPal page with its own price: 1000, 5000 or 10000.
			assertTrue(loaded(shop).contains("/app/paypal_payment.jsp?user_id=" + me.get("id") + "&price=" + prices[i] + "&invoice="));
		}
		assertEquals(View.VISIBLE, shop.findViewById(R.id.payment_webview).getVisibility());
	}
}
