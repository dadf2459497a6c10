/*
 * Shows the payment screen for one order, opens the chosen payment page inside a WebView, and then
 * polls the server until the order is marked paid. onCreate reads the order details from the
 * launching Intent and needs a stored user record with a numeric id and coin, otherwise it sends
 * the user to login. It then shows the price and wires up the payment buttons. Each button builds
 * a query URL, loads it with JavaScript enabled, reveals the payment layout and starts an
 * UpdateThread, which posts refreshOrder to the UI thread every five seconds until the order
 * status reads 1. The activity is also the WeChat SDK event handler: onCreate and onNewIntent pass
 * Intents to the API, and onResp confirms a successful pay result with the server before showing a
 * result dialog.
 */
package com.brisara.wxapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brisara.BaseActivity;
import com.brisara.CustomAlertDialog;
import com.brisara.LoginActivity2;
import com.brisara.OrderListActivity;
import com.brisara.hk.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import common.ListHttpResponseHandler;
import common.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {

	/**
	 * Shared with ProcessDialogAsyncTask, which replaces it in onPreExecute and dismisses and
	 * clears it in close().
	 */
	ProgressDialog progressDialog = null;
	private IWXAPI api;

	/**
	 * These keep "-1" until onActivityResult receives a REQUEST_CODE result carrying latitude and
	 * longitude extras.
	 */
	String currentLatitude = "-1";
	String currentLongitude = "-1";
	ProcessDialogAsyncTask processDialogAsyncTask = null;

	/**
	 * Sent as the out_trade_no parameter of the payment check query that onResp builds.
	 */
	String out_trade_no = null;
	String clientToken = null;

	/**
	 * Matched in onActivityResult to decide whether the returned extras hold an address and
	 * location.
	 */
	final int REQUEST_CODE = 2122;
	final int SCAN_REQUEST_CODE = 2123;

	String merchant_license;
	String merchant_name;
	String from_region;
	String from_address;
	String to_region;
	String to_address;
	String booking_time;
	String passenger_amount;

	String title = null;
	String description = null;
	String currency = null;
	String param = "";

	/**
	 * Numeric ids default to -1 when the matching extra is absent; sendOrder does nothing while
	 * customer_id is still -1.
	 */
	int user_id = -1;
	int product_id = -1;
	String tel_no = null;
	String country_code = null;
	String email = null;
	/**
	 * Filled from the stored user record in onCreate; onCreate turns to login instead if either
	 * cannot be read as an Integer.
	 */
	int mid = -1;
	String price = "";
	int service_type = -1;
	int customer_id = -1;
	int merchant_id = -1;
	int member_coin = 0;
	/**
	 * Starts at 50, but onCreate sets it to 0 before any price is shown, so shown and sent prices
	 * equal the given price.
	 */
	int DISCOUNT_COIN = 50;
	int MIN_DISCOUNT_PRICE = 100;
	/**
	 * True from sendOrder's request until either of its callbacks runs.
	 */
	boolean isLockButton = false;
	/**
	 * The one running poller; every button, refreshOrder and onDestroy stop it before replacing or
	 * dropping it.
	 */
	UpdateThread thread = null;

	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * The 62 digits and letters that randomString draws from.
	 */
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	static SecureRandom rnd = new SecureRandom();
	HashMap<String, Object> another = null;

	/**
	 * Loads the stored user map and replaces each Double value with its truncated int, so 12.0
	 * becomes 12 and 3.7 becomes 3. A value that is not a Double fails the cast and is left as it
	 * was. If the load yields null, null is returned and no conversion runs, and callers treat
	 * that as logged out. Each call reads storage again, so every getMe() call in onCreate works
	 * on a fresh map.
	 */
	@Override
	public HashMap<String, Object> getMe() {
		HashMap<String, Object> me = (HashMap<String, Object>) Utils.loadObject(this, "me", "me",
				new HashMap<String, Object>().getClass());
		System.out.println("getMe() =  " + me);

		if(me != null) {
			// stored numbers come back as Double; convert them to int
			Set<String> keys = me.keySet();
			for(String key: keys) {
				Object value = me.get(key);
				// put on a key that already exists replaces the value without changing the key
				// set, so writing while iterating the keys does not break the loop.
				try { me.put(key, (int) ((Double) value).doubleValue()); } catch (Exception e) { }
			}
		}
		return me;
	}

	/**
	 * Builds the screen from the Intent extras and the stored user record, then attaches every
	 * click handler. Nothing below setContentView runs for a user whose record cannot be read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		service_type = getIntent().getIntExtra("service_type", -1);
		customer_id = getIntent().getIntExtra("customer_id", -1);
		user_id = getIntent().getIntExtra("user_id", -1);
		merchant_id = getIntent().getIntExtra("merchant_id", -1);
		merchant_name = getIntent().getStringExtra("merchant_name");
		merchant_license = getIntent().getStringExtra("merchant_license");

		// Text extras arrive URL-encoded; a failed decode is printed and the raw value is kept.
		if(merchant_name != null) {
			try { merchant_name = URLDecoder.decode(merchant_name, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(merchant_license != null) {
			try { merchant_license = URLDecoder.decode(merchant_license, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(from_region != null) {
			try { from_region = URLDecoder.decode(from_region, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		from_region = getIntent().getStringExtra("from_region");
		if(from_region != null) {
			try { from_region = URLDecoder.decode(from_region, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		from_address = getIntent().getStringExtra("from_address");
		if(from_address != null) {
			try { from_address = URLDecoder.decode(from_address, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		to_region = getIntent().getStringExtra("to_region");
		if(to_region != null) {
			try { to_region = URLDecoder.decode(to_region, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		to_address = getIntent().getStringExtra("to_address");
		if(to_address != null) {
			try { to_address = URLDecoder.decode(to_address, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		passenger_amount = getIntent().getStringExtra("passenger_amount");
		if(passenger_amount != null) {
			try { passenger_amount = URLDecoder.decode(passenger_amount, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		booking_time = getIntent().getStringExtra("booking_time");
		if(booking_time != null) {
			try { booking_time = URLDecoder.decode(booking_time, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}				

		// This must be a numeric string: Double.parseDouble here and in every payment button
		// throws on null or non-numeric text.
		price = getIntent().getStringExtra("price");

		// Both casts need Integer values, which getMe makes from stored numbers. A null map or a
		// missing id or coin throws, because unboxing a null Integer fails, and the user is sent
		// to login instead.
		try {
			mid = (Integer) getMe().get("id");
			member_coin = (Integer) getMe().get("coin");
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(WXPayEntryActivity.this, LoginActivity2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			// Returning here skips setContentView and all button wiring for a user without a
			// readable record.
			return;
		}

		email = (String) getMe().get("email");
		tel_no = (String) getMe().get("tel_no");
		country_code = (String) getMe().get("country_code");

		setContentView(R.layout.payment_activity);

		// Registers with the WeChat SDK and hands it the launching Intent, so a pay result
		// delivered in that Intent reaches onResp.
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
		api.handleIntent(getIntent(), this);

		((TextView) findViewById(R.id.title_textview)).setText(R.string.title_payment);

		double deal_price = Double.parseDouble(price);

		// With zero discount, price "120" is shown as price_df's format of 120.0 and sent in each
		// URL as price=120.0 with coin=0.
		DISCOUNT_COIN = 0;
		((TextView) findViewById(R.id.coin_textview)).setText(String.valueOf(DISCOUNT_COIN));

		findViewById(R.id.not_use_textview).setVisibility(View.GONE);

		System.out.println("service_type = " + service_type);
		// Service type 3 shows RMB amounts: the price is multiplied by a rate fetched from the
		// server. For example, price "100" with rate 0.9 shows price_df's format of 90.0 in both
		// price lines. Until the response arrives, the price lines keep their layout text.
		if(service_type == 3) {	
			String url = "https://www.payhost.example/app/SelectRateServlet";
			System.out.println("url = " + url);
			Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
				@Override
				public void onSuccess(HashMap<String, Object> entry) {
					final double rate = (Double) entry.get("rate");
					// Android views may only be changed on the UI thread, so the text updates are
					// posted there.
					WXPayEntryActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((TextView) findViewById(R.id.original_price_currency_textview)).setText(R.string.currency_rmb);
							((TextView) findViewById(R.id.price_currency_textview)).setText(R.string.currency_rmb);
							((TextView) findViewById(R.id.original_price_textview)).setText(
								BaseActivity.price_df.format(Double.parseDouble(price) * rate));
							((TextView)findViewById(R.id.price_textview)).setText(
									BaseActivity.price_df.format(Double.parseDouble(price) * rate));
						}
					});
				}
			});

		} else {
			((TextView) findViewById(R.id.original_price_textview)).setText(price);
			((TextView) findViewById(R.id.price_textview))
					.setText(price_df.format(Double.parseDouble(price) - DISCOUNT_COIN));			
		}

		initButton();

		// The payment icon and the second back image both close the screen with the same slide
		// transition as onBackPressed.
		View payment_icon_imageview = findViewById(R.id.payment_icon_imageview);
		if (payment_icon_imageview != null) {
			payment_icon_imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WXPayEntryActivity.this.finish();
					WXPayEntryActivity.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});
		}

		View back_imageview2 = findViewById(R.id.back_imageview2);

		if (back_imageview2 != null) {
			back_imageview2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WXPayEntryActivity.this.finish();
					WXPayEntryActivity.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});
		}

		// Opens the paypal page for a logged-in user; a null user record opens login instead and
		// leaves this screen open below it.
		View paypal_submit_button = findViewById(R.id.paypal_submit_button);
		if (paypal_submit_button != null) {
			paypal_submit_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, Object> me = getMe();
					if (me == null) {
						final Intent intent = new Intent(WXPayEntryActivity.this,
								LoginActivity2.class);
						startActivity(intent);
						WXPayEntryActivity.this.overridePendingTransition(R.drawable.moveout,
								R.drawable.movein);
					} else {
						// If merchant_name is null, URLEncoder.encode throws and the catch leaves
						// this parameter empty; the same holds for merchant_license below.
						String merchant_name_url = "";
						try {
							merchant_name_url = URLEncoder.encode(merchant_name, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}

						String merchant_license_url = "";
						try {
							merchant_license_url = URLEncoder.encode(merchant_license, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// price is the parsed price minus DISCOUNT_COIN written as a double, so
						// "120" is sent as 120.0. invoice is whole seconds since the epoch joined
						// to the customer id, so 5000123 ms and customer 42 give 5000_42.
						String url = "https://www.payhost.example/app/paypal_payment.jsp?"
						+ "user_id="
								+ me.get("id")
								+ "&user_name="
								+ Uri.encode((String) getMe().get("name"))
								+ "&customer_id="+customer_id
								+ "&merchant_id="+merchant_id
								+ "&merchant_name="+merchant_name_url
								+ "&merchant_license="+merchant_license_url
								+ "&price="
								+ (Double.parseDouble(price) - DISCOUNT_COIN)
								+ "&coin=" + DISCOUNT_COIN
								+ "&invoice=" + System.currentTimeMillis()/1000 
										+ "_" + customer_id;

						System.out.println("url = " + url);
						WebView payment_webview = (WebView) findViewById(R.id.payment_webview);
						// Setting a WebViewClient keeps page navigation inside this WebView
						// instead of passing links to another app.
						payment_webview.setWebViewClient(new WebViewClient());
						payment_webview.setWebChromeClient(new WebChromeClient());

						WebSettings webSettings = payment_webview.getSettings();
						webSettings.setJavaScriptEnabled(true);

						payment_webview.loadUrl(url);

						payment_webview.setVisibility(View.VISIBLE);
						findViewById(R.id.payment_layout).setVisibility(View.VISIBLE);
						
						// Stops any earlier poller before starting a new one. The interrupt wakes
						// its sleep, after which it still posts one refreshOrder and then exits
						// because start is false.
						if(thread != null) {
							thread.start = false;
							thread.interrupt();
							thread = null;		
						}
						thread = new UpdateThread();
						thread.start();
					}
				}
			});
		}

		View unionpay_submit_button = findViewById(R.id.unionpay_submit_button);
		if (unionpay_submit_button != null) {
			unionpay_submit_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only users whose stored country_code is "86" may use this method; anyone
					// else gets a message dialog and nothing is loaded.
					if (!getMe().get("country_code").equals("86")) {
						MessageAlertDialog alertDialog = new MessageAlertDialog(
								getString(R.string.alert_not_activate),
								WXPayEntryActivity.this);
						alertDialog.show();
						return;
					} else {
						// This is the same paydollar page the WeChat and Alipay buttons use, and
						// only payment_method differs (CHINAPAY here). No merchant fields or
						// invoice are sent.
						String url = "https://www.payhost.example/app/paydollar_payment.jsp?"
								+ "user_id=" + getMe().get("id")
								+ "&user_name="+ Uri.encode((String) getMe().get("name"))
								+ "&customer_id="+customer_id 
								+ "&price="+ (Double.parseDouble(price) - DISCOUNT_COIN)
								+ "&coin=" + DISCOUNT_COIN
								+ "&payment_method=CHINAPAY";

						System.out.println("url = " + url);
						WebView payment_webview = (WebView) findViewById(R.id.payment_webview);
						payment_webview.setWebViewClient(new WebViewClient());
						payment_webview.setWebChromeClient(new WebChromeClient());

						WebSettings webSettings = payment_webview.getSettings();
						webSettings.setJavaScriptEnabled(true);

						payment_webview.loadUrl(url);

						payment_webview.setVisibility(View.VISIBLE);
						findViewById(R.id.payment_layout).setVisibility(View.VISIBLE);
						
						if(thread != null) {
							thread.start = false;
							thread.interrupt();
							thread = null;		
						}
						thread = new UpdateThread();
						thread.start();						

					}
				}
			});
		}

		View wechat_submit_button = findViewById(R.id.wechat_submit_button);
		if (wechat_submit_button != null) {
			wechat_submit_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!getMe().get("country_code").equals("86")) {
						MessageAlertDialog alertDialog = new MessageAlertDialog(
								getString(R.string.alert_not_activate),
								WXPayEntryActivity.this);
						alertDialog.show();
						return;

					} else {
						// payment_method WECHAT picks the WeChat option on the same page; the
						// price and coin values are the same as for the other buttons.
						String url = "https://www.payhost.example/app/paydollar_payment.jsp?"
								+ "user_id=" + getMe().get("id")
								+ "&user_name="+ Uri.encode((String) getMe().get("name"))
								+ "&customer_id="+customer_id 
								+ "&price="+ (Double.parseDouble(price) - DISCOUNT_COIN)
								+ "&coin=" + DISCOUNT_COIN
								+ "&payment_method=WECHAT";

						System.out.println("url = " + url);
						WebView payment_webview = (WebView) findViewById(R.id.payment_webview);
						payment_webview.setWebViewClient(new WebViewClient());
						payment_webview.setWebChromeClient(new WebChromeClient());

						WebSettings webSettings = payment_webview.getSettings();
						webSettings.setJavaScriptEnabled(true);

						payment_webview.loadUrl(url);

						payment_webview.setVisibility(View.VISIBLE);
						findViewById(R.id.payment_layout).setVisibility(View.VISIBLE);
						
						if(thread != null) {
							thread.start = false;
							thread.interrupt();
							thread = null;		
						}
						thread = new UpdateThread();
						thread.start();						
					}
				}
			});
		}

		View alipay_submit_button = findViewById(R.id.alipay_submit_button);
		if (alipay_submit_button != null) {
			alipay_submit_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!getMe().get("country_code").equals("86")) {
						MessageAlertDialog alertDialog = new MessageAlertDialog(
								getString(R.string.alert_not_activate),
								WXPayEntryActivity.this);
						alertDialog.show();
						return;

					} else {
						// payment_method ALIPAY picks the Alipay option; the rest of the flow
						// matches the two buttons above.
						String url = "https://www.payhost.example/app/paydollar_payment.jsp?"
								+ "user_id=" + getMe().get("id")
								+ "&user_name="+ Uri.encode((String) getMe().get("name"))
								+ "&customer_id="+customer_id 
								+ "&price="+ (Double.parseDouble(price) - DISCOUNT_COIN)
								+ "&coin=" + DISCOUNT_COIN
								+ "&payment_method=ALIPAY";

						System.out.println("url = " + url);
						WebView payment_webview = (WebView) findViewById(R.id.payment_webview);
						payment_webview.setWebViewClient(new WebViewClient());
						payment_webview.setWebChromeClient(new WebChromeClient());

						WebSettings webSettings = payment_webview.getSettings();
						webSettings.setJavaScriptEnabled(true);

						payment_webview.loadUrl(url);

						payment_webview.setVisibility(View.VISIBLE);
						findViewById(R.id.payment_layout).setVisibility(View.VISIBLE);
						
						if(thread != null) {
							thread.start = false;
							thread.interrupt();
							thread = null;		
						}
						thread = new UpdateThread();
						thread.start();						
					}
				}
			});
		}

		// Tapping the price area opens the same paypal page as paypal_submit_button, but this URL
		// has no user_name parameter.
		View price_layout = findViewById(R.id.price_layout);
		if (price_layout != null) {
			price_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, Object> me = getMe();
					if (me == null) {
						final Intent intent = new Intent(WXPayEntryActivity.this,
								LoginActivity2.class);
						startActivity(intent);
						WXPayEntryActivity.this.overridePendingTransition(R.drawable.moveout,
								R.drawable.movein);
					} else {
						String merchant_name_url = "";
						try {
							merchant_name_url = URLEncoder.encode(merchant_name, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						String merchant_license_url = "";
						try {
							merchant_license_url = URLEncoder.encode(merchant_license, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}						
						String url = "https://www.payhost.example/app/paypal_payment.jsp?"
						+ "user_id="
								+ me.get("id")
								+ "&customer_id="+customer_id 
								+ "&merchant_id="+merchant_id
								+ "&merchant_name="+merchant_name_url
								+ "&merchant_license="+merchant_license_url
								+ "&price="
								+ (Double.parseDouble(price) - DISCOUNT_COIN)
								+ "&coin=" + DISCOUNT_COIN
								+ "&invoice=" + System.currentTimeMillis()/1000 
										+ "_" + customer_id;

						WebView payment_webview = (WebView) findViewById(R.id.payment_webview);
						payment_webview.setWebViewClient(new WebViewClient());
						payment_webview.setWebChromeClient(new WebChromeClient());

						WebSettings webSettings = payment_webview.getSettings();
						webSettings.setJavaScriptEnabled(true);

						payment_webview.loadUrl(url);

						payment_webview.setVisibility(View.VISIBLE);
						findViewById(R.id.payment_layout).setVisibility(View.VISIBLE);
						
						if(thread != null) {
							thread.start = false;
							thread.interrupt();
							thread = null;		
						}
						thread = new UpdateThread();
						thread.start();						
					}
				}
			});
		}

	}
	
	/**
	 * Sets the customer_id order to status 1 on the server and reports the outcome in a dialog. An
	 * error_code of "000" means success. Any other code, a missing code or a transport failure
	 * shows the failure dialog.
	 */
	public void sendOrder() {
		if(customer_id != -1) {
			isLockButton = true;
			String url = "https://www.payhost.example/app/UpdateCustomerStatusServlet" + "?" +
				"member_type=0" +
				"&device_type=0" +
				"&id=" + customer_id +
				"&status=1";		
			System.out.println("url = " + url);
			Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
				@Override
				public void onSuccess(HashMap<String, Object> entry) {
					try {
						String error_code = (String) entry.get("error_code");
						if("000".equals(error_code)) {
							TransactionSuccessAlertDialog alertDialog = new TransactionSuccessAlertDialog(WXPayEntryActivity.this);
							alertDialog.show();					
						} else {
							TransactionFailedAlertDialog alertDialog = new TransactionFailedAlertDialog(WXPayEntryActivity.this, "");
							alertDialog.show();
						}
					} catch(Exception e) {}
					
					isLockButton = false;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					isLockButton = false;
					
					TransactionFailedAlertDialog alertDialog = new TransactionFailedAlertDialog(WXPayEntryActivity.this, "");
					alertDialog.show();							
				}
			});
		}
	}	

	/**
	 * Fetches the customer_id record. When the first returned entry has status 1, it stops the
	 * poller and closes the screen. Any other status, an empty list, or a parse or cast error
	 * leaves the screen open, so the next UpdateThread tick tries again.
	 */
	public void refreshOrder() {
		String url = "https://www.payhost.example/app/SelectCustomerServlet" + "?" 
			+ "member_type=0" 
			+ "&device_type=0"
			+ "&id=" + customer_id;
		System.out.println("url = " + url);

		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				System.out.println("success 000");
				// Working on the UI thread means the thread field and finish() are used on the
				// same thread as the buttons that replace the poller.
				WXPayEntryActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							List<HashMap<String, Object>> data = Utils.getData(response, "data");
							if(!data.isEmpty()) {
								HashMap<String, Object> entry = data.get(0);
								int status = (Integer) entry.get("status");
								if(status == 1) {
									if(thread != null) {
										thread.start = false;
										thread.interrupt();
										thread = null;		
									}
									WXPayEntryActivity.this.finish();
									WXPayEntryActivity.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);	
								}
							}
						} catch(Exception e) {}
					}
				});		
			}
		});

	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the newest delivery. handleIntent then routes
		// any SDK request or response to onReq or onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * The SDK requests the app receives are only logged.
	 */
	@Override
	public void onReq(BaseReq req) {
		System.out.println("onReq 000");
	}

	/**
	 * Confirms a WeChat payment with the server before telling the user. Results of any other
	 * type, or with a nonzero errCode such as a cancel, show no dialog here.
	 */
	@Override
	public void onResp(BaseResp resp) {
		// response type 5 is the WeChat pay result
		System.out.println("onResp 000 resp.getType()=" + resp.getType() + "," + 5);
		if (resp.getType() == 5) {
			System.out.println("onResp 001 resp.errCode=" + resp.errCode	+ "," + 0);
			if (resp.errCode == 0) {
				// The query starts with getToken()'s text, followed by appid, mch_id, a fresh
				// 32-character nonce_str from randomString and out_trade_no, each ending in "&".
				String baseurl = "https://www.payhost.example/app_wechat/WechatCheckPaymentServlet?"
						+ getToken() + "&" + "appid=" + WX_APP_ID + "&" + "mch_id=YOUR_MCH_ID&" + "nonce_str=" +
						randomString(32) + "&" + "out_trade_no=" + out_trade_no +"&";
				
				System.out.println("url = " + baseurl);
				
				Utils.getDataAsync(baseurl, new ListHttpResponseHandler("data") {
					@Override
					public void onSuccess(HashMap<String, Object> entry) {
						String trade_state = (String) entry.get("trade_state");
						System.out.println("trade_state = " + trade_state);
						// Only trade_state "SUCCESS" counts as paid. Any other value, including a
						// missing one, opens the failure dialog carrying that state.
						if ("SUCCESS".equals(trade_state)) {
							TransactionSuccessAlertDialog alertDialog = new TransactionSuccessAlertDialog(WXPayEntryActivity.this);
							alertDialog.show();
						} else {
							TransactionFailedAlertDialog alertDialog = new TransactionFailedAlertDialog(WXPayEntryActivity.this, trade_state);
							alertDialog.show();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						TransactionFailedAlertDialog alertDialog = new TransactionFailedAlertDialog(WXPayEntryActivity.this, "");
						alertDialog.show();							
					}					
				});

			}

		}
	}

	/**
	 * Builds len characters, each picked uniformly from AB's 62 characters using the shared
	 * SecureRandom. len 32 gives a 32-character string and len 0 gives an empty one.
	 */
	String randomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		return sb.toString();
	}

	/**
	 * Walks the network interfaces and their addresses in enumeration order and returns the first
	 * address that is not loopback, IPv4 or IPv6 alike. Returns null when none qualifies or the
	 * interface list cannot be read.
	 */
	private InetAddress getLocalAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stops the poller so it no longer posts refreshOrder once the screen is gone. The volatile
	 * flag ends its loop and the interrupt cuts the current sleep short.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy");
		
		if(thread != null) {
			thread.start = false;
			thread.interrupt();
			thread = null;		
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns 1 when the box is checked and 0 otherwise; cb must not be null.
	 */
	public int getCheck(CheckBox cb) {
		if (cb.isChecked())
			return 1;
		else
			return 0;
	}

	/**
	 * Only REQUEST_CODE results are read. The returned country, city and street fill the address
	 * text views, and latitude and longitude replace the "-1" defaults. A null data Intent throws
	 * before any field changes and is only printed.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		System.out.println("TransactionActivity:onActivityResult request = " + request);
		if (request == REQUEST_CODE) {
			try {
				String country_name = data.getExtras().getString("country_name");
				String city_name = data.getExtras().getString("city_name");
				String street_name = data.getExtras().getString("street_name");
				((TextView) findViewById(R.id.region_textview)).setText(country_name);
				((TextView) findViewById(R.id.district_textview)).setText(city_name);
				((TextView) findViewById(R.id.address_textview)).setText(street_name);
				currentLatitude = data.getExtras().getString("latitude");
				currentLongitude = data.getExtras().getString("longitude");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Closes with the same slide transition as the back images instead of the default one.
	 */
	@Override
	public void onBackPressed() {
		WXPayEntryActivity.this.finish();
		WXPayEntryActivity.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}

	/**
	 * Shows a spinner with the given message and removes it after about eight seconds.
	 * onPreExecute runs on the UI thread and cancels any dialog left in the shared progressDialog
	 * field, so only the newest one stays. The new dialog is indeterminate and cannot be cancelled
	 * by the user.
	 */
	public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
		String message = "";
		public ProcessDialogAsyncTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
			if (progressDialog != null) {
				if (progressDialog.isShowing())
					progressDialog.cancel();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(WXPayEntryActivity.this, "", message, true, false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
		}

		/**
		 * Sleeps 8000 ms off the UI thread, then calls close() from that worker thread; an
		 * interrupted sleep just closes early. params are ignored.
		 */
		@Override
		protected Object doInBackground(String... params) {
			System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
			try {
				Thread.sleep(8000);
			} catch (Exception e) {
			}
			close();
			return null;
		}

		@Override
		protected void onPostExecute(Object obj) {
		}

		/**
		 * Dismisses the dialog, cancels it as well if it still reports showing, and clears the
		 * field so a later onPreExecute starts fresh. A null field means there is nothing to
		 * close.
		 */
		public void close() {
			System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 001");
			if (progressDialog != null) {
				System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 002");
				progressDialog.dismiss();
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = null;
				System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
			}
		}
	}
	
	/**
	 * Polling loop: sleeps five seconds, then posts refreshOrder to the UI thread, and repeats
	 * until start turns false. The first refresh comes five seconds after start().
	 */
	class UpdateThread extends Thread {
		/**
		 * Volatile so that a false written on the UI thread is seen by this loop at its next
		 * check.
		 */
		volatile boolean start = true;
		
		public UpdateThread() {
		}
		
		@Override
		public void run() {
			while(start) {
				try {
					Thread.sleep(5 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}		
					
				WXPayEntryActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WXPayEntryActivity.this.refreshOrder();
					}
				});				
			}
		}
	}

	/**
	 * OK passes RESULT_OK with an empty Intent to the calling activity and closes this screen; the
	 * title is empty.
	 */
	class TransactionSuccessAlertDialog extends CustomAlertDialog {

		public TransactionSuccessAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return WXPayEntryActivity.this.getString(R.string.alert_transaction_success);
		}

		@Override
		public void setOkButtonOnClick() {
			Intent intent = new Intent();
			WXPayEntryActivity.this.setResult(RESULT_OK, intent);
			WXPayEntryActivity.this.finish();
		}

		@Override
		public String getTitle() {
			return "";
		}

	}

	/**
	 * Shows the fixed failure text from resources; setOkButtonOnClick adds no action of its own.
	 */
	class TransactionFailedAlertDialog extends CustomAlertDialog {

		String trade_state;
		
		public TransactionFailedAlertDialog(Context context, String trade_state) {
			super(context);
			this.trade_state = trade_state;	
		}

		@Override
		public String getMessage() {
			return WXPayEntryActivity.this.getString(R.string.alert_transaction_failed);
		}

		@Override
		public void setOkButtonOnClick() {
		}

		@Override
		public String getTitle() {
			return "";
		}

	}
	
	/**
	 * OK opens OrderListActivity with FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the task
	 * comes forward and the activities above it are finished. This screen is not finished by this
	 * dialog itself.
	 */
	class OrderSuccessAlertDialog extends CustomAlertDialog {

		public OrderSuccessAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return WXPayEntryActivity.this.getString(R.string.alert_order_success);
		}

		@Override
		public void setOkButtonOnClick() {
			final Intent intent = new Intent(WXPayEntryActivity.this, OrderListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			WXPayEntryActivity.this.startActivity(intent);
			WXPayEntryActivity.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);			
		}

		@Override
		public String getTitle() {
			return "";
		}
	}
	
	/**
	 * Fixed order-failure text; OK adds no action.
	 */
	class OrderFailedAlertDialog extends CustomAlertDialog {

		public OrderFailedAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return WXPayEntryActivity.this.getString(R.string.alert_order_failed);
		}

		@Override
		public void setOkButtonOnClick() {
			
		}

		@Override
		public String getTitle() {
			return "";
		}

	}	
	
	/**
	 * Shows text supplied by the caller, as the country check on the payment buttons does; OK
	 * dismisses it.
	 */
	class MessageAlertDialog extends CustomAlertDialog {

		String message;

		public MessageAlertDialog(String message, Context context) {
			super(context);
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}

	}

}
