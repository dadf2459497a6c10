/*
 * Shows one ride order to the passenger and keeps it current. updateOrder queries the server,
 * stores the first returned record in `another`, and redraws the status, route, price and driver
 * panels from it. The button handlers, payment() and the dialogs read order fields from `another`,
 * so they depend on at least one successful updateOrder. onCreate works out which order to show
 * and loads it once. onResume starts an UpdateThread that calls updateOrder on the UI thread every
 * 20 seconds, and onPause, onDestroy, a cancelled order or a finished order stop it.
 */
package com.brisara;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisara.hk.R;
import com.brisara.wxapi.WXPayEntryActivity;

import common.Common;
import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity implements ICommon {
	/**
	 * Value of a record's error_code meaning the order was cancelled. updateOrder stops polling on
	 * it, and the accept and cancel handlers show DriverCancelAlertDialog instead of refreshing.
	 */
	private static final String ERROR_CODE_ORDER_CANCEL = "004";
	private static final String ERROR_CODE_ORDER_NOT_PAID = "005";

	/**
	 * The spinner owned by ProcessDialogAsyncTask. onPreExecute cancels any earlier one before
	 * showing a new one, so at most one is held here.
	 */
	ProgressDialog progressDialog;

	/**
	 * Set while an accept or cancel request is in flight so a second tap is ignored. Both the
	 * success and the failure callbacks clear it, so a failed request does not leave the buttons
	 * dead.
	 */
	boolean isLockButton = false;

	/**
	 * Exchange rate for line-service prices. -1 means not loaded yet: the first line-service
	 * refresh fetches it, and later refreshes reuse the cached value.
	 */
	double rate = -1;
	/**
	 * Driver phone number with a leading "+". Each refresh compares the new number against it to
	 * decide whether to reload the driver panel, and phone_button dials it.
	 */
	String tel_no = null;

	/**
	 * Order position as strings from the server record, or from a result with request code 2122.
	 * They stay "-1" until either arrives.
	 */
	String currentLatitude = "-1", currentLongitude = "-1";

	ProcessDialogAsyncTask processDialogAsyncTask = null;

	/**
	 * First record of the latest order response, keyed by the server's field names. It is null
	 * until updateOrder succeeds once, and every later refresh replaces it.
	 */
	HashMap<String, Object> another = null;

	/**
	 * merchant_id from the previous refresh. -1 means no refresh yet, so the first value is only
	 * recorded and no sound plays.
	 */
	int last_merchant_id = -1;

	/**
	 * Id of the order to query. At -1 the order is unknown, and updateOrder instead asks for the
	 * newest order of user mid or takes the id from `another`.
	 */
	int customer_id = -1;

	/**
	 * merchant_status from the last response. It is sent back as last_merchant_status on the next
	 * query and decides which bottom layout updateOrder shows.
	 */
	int driver_status = -1;

	/**
	 * Id of the logged-in member from getMe(). It is used for the newest-order query and when
	 * creating the services in onCreate.
	 */
	int mid = -1;

	/**
	 * The current polling thread. Each owner of this field clears its start flag, interrupts it
	 * and nulls the field before a new one can be created in onResume.
	 */
	UpdateThread thread = null;

	/**
	 * Builds the query in one of three ways and, on success, redraws the whole screen from the
	 * first record. A known customer_id queries by id. Otherwise isFromNotification=true asks for
	 * the user's newest order only (start=0, end=1), and false takes the id from `another`, which
	 * must then be non-null. For example, customer_id=-1, mid=7 and driver_status=-1 with the flag
	 * true query user_id=7 with last_merchant_status=-1.
	 */
	public void updateOrder(boolean isFromNotification) {
		String url = null;

		if(customer_id != -1) {
			url = "https://www.rideorder.example/rideorder/SelectCustomerServlet?member_type=0&device_type=0&id=" + customer_id + "&last_merchant_status=" + driver_status;
		} else {
			if(isFromNotification) {
				url = "https://www.rideorder.example/rideorder/SelectCustomerServlet?member_type=0&device_type=0&user_id=" + mid + "&last_merchant_status=" + driver_status + "&start=0&end=1";
			} else {
				// Remembering the id means the next refreshes query by id directly and no longer
				// depend on the flag.
				customer_id = (Integer) another.get("id");
				url = "https://www.rideorder.example/rideorder/SelectCustomerServlet?member_type=0&device_type=0&id=" + customer_id + "&last_merchant_status=" + driver_status;
			}
		}

		System.out.println("url = " + url);

		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				System.out.println("success 000");

				// All parsing and view updates run inside this Runnable, so views are touched only
				// on the UI thread. The catch at its end discards any failure, which leaves the
				// screen partly updated.
				OrderActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							int id = -1, service_type = -1;
							int merchant_id;
							String from_region = null;
							String from_address = null;
							String to_region = null;
							String to_address = null;
							int port = -1;
							int stop = -1;

							double duration = 0;

							int passenger_amount = -1;
							String pbooking_time = null;
							String return_time = null;
							String cost = null;
							String cost_per_km = null;
							String cost_per_km_night = null;
							String road_distance = null;
							String merchant_name = null;
							String merchant_tel_no = null;
							String merchant_license = null;

							int score_status = -1;

							List<HashMap<String, Object>> data = Utils.getData(response, "data");

							// An empty response changes nothing: `another` and all views keep
							// their previous values.
							if(data.isEmpty()) {
								return;
							}

							// Replaced before the cancel check, so handlers see the newest record
							// even when the order turns out to be cancelled.
							another = data.get(0);

							// A cancelled order stops polling before the dialog is shown, so the
							// dialog is not raised again on each 20-second tick. None of the
							// drawing below runs.
							if(ERROR_CODE_ORDER_CANCEL.equals((String) another.get("error_code"))) {
								if(thread != null) {
									thread.start = false;
									thread.interrupt();
									thread = null;
								}
								new DriverCancelAlertDialog(OrderActivity.this).show();
								return;
							}

							id = (Integer) another.get("id");
							// Persisted so that onCreate without a customer_id extra can reopen
							// this order. onDestroy clears the stored value.
							Utils.storeObject(OrderActivity.this, "OrderActivity", "customer_id", String.valueOf(id));

							merchant_id = (Integer) another.get("merchant_id");

							// Play a notification sound when the assigned driver changes
							if(last_merchant_id == -1) {
								last_merchant_id = merchant_id;
							} else {
								// Example: the previous refresh had merchant 12 and this one has
								// 15. The default notification sound plays and 15 becomes the new
								// reference; if the ringtone fails, the error is only logged.
								if(merchant_id != last_merchant_id) {
									last_merchant_id = merchant_id;

									try {
										Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
										Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
										r.play();
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							}

							service_type = (Integer) another.get("service_type");
							from_region = (String) another.get("from_region");
							from_address = (String) another.get("from_address");
							to_region = (String) another.get("to_region");
							to_address = (String) another.get("to_address");
							port = (Integer) another.get("port");
							stop = (Integer) another.get("stop");

							// These overwrite any position that arrived earlier through
							// onActivityResult.
							currentLatitude = (String) another.get("latitude");
							currentLongitude = (String) another.get("longitude");

							passenger_amount = (Integer) another.get("passenger_amount");

							pbooking_time = (String) another.get("booking_time");
							// A missing or empty booking time is shown as the "now" string.
							if(pbooking_time == null || "".equals(pbooking_time)) {
								pbooking_time = getString(R.string.now);
							}
							return_time = (String) another.get("return_time");
							// null is normalised to "", so the return-time view is cleared rather
							// than set from a null.
							if(return_time == null || "".equals(return_time)) {
								return_time = "";
							}
							cost = (String) another.get("price");
							road_distance = (String) another.get("road_distance");

							String pduration = (String) another.get("duration");
							// A missing or non-numeric duration is caught here and leaves duration
							// at 0, so the rest of the refresh still runs.
							try {
								duration = Double.parseDouble(pduration);
							} catch (Exception e) {
								e.printStackTrace();
							}

							cost_per_km = (String) another.get("price_per_km");
							cost_per_km_night = (String) another.get("price_per_km_night");

							// Stored before drawing, so the next query reports this status and the
							// branch below uses it.
							driver_status = (Integer) another.get("merchant_status");

							// status falls back to 0 and score_status to -1 when the field is
							// missing or not an Integer. Status 0 is treated as unpaid both here
							// and in every button handler that checks it.
							int status = 0;
							try {
								status = (Integer) another.get("status");
							} catch (Exception e) {
							}

							try {
								score_status = (Integer) another.get("score_status");
							} catch (Exception e) {
							}

							if(status == 0) {
								CustomTextView status_textview = (CustomTextView) findViewById(R.id.customer_status_textview);
								status_textview.setText(getString(R.string.status_not_paid));
							} else {
								CustomTextView status_textview = (CustomTextView) findViewById(R.id.customer_status_textview);
								status_textview.setText(getString(R.string.status_paid));
							}

							// create_date is taken as epoch milliseconds and formatted in the
							// device's default time zone, for example 2024/01/05 09:30:00.
							long create_date = (Long) another.get("create_date");
							String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(create_date));

							TextView id_textview = (TextView) findViewById(R.id.id_textview);
							id_textview.setText(String.valueOf(id));

							TextView date_textview = (TextView) findViewById(R.id.date_textview);
							date_textview.setText(dateString);

							// The bottom action layout follows driver_status. For
							// SERVICE_TYPE_LINE, the waiting and driver-accepted states look the
							// same as the passenger-accepted state (layout0 with the same text). A
							// status that matches no branch leaves the text and the layouts as
							// they were.
							CustomTextView status_textview = (CustomTextView) findViewById(R.id.driver_status_textview);
							if(driver_status == MERCHANT_STATUS_WAITING) {
								if(service_type == SERVICE_TYPE_LINE) {
									status_textview.setText(getString(R.string.merchant_status_passenger_order_accepted2));

									findViewById(R.id.bottom_layout0).setVisibility(View.VISIBLE);
									findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
								} else {
									status_textview.setText(getString(R.string.merchant_status_waiting_driver));

									findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout2).setVisibility(View.VISIBLE);
									findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
								}
							} else if(driver_status == MERCHANT_STATUS_DRIVER_ORDER_ACCEPT) {
								if(service_type == SERVICE_TYPE_LINE) {
									status_textview.setText(getString(R.string.merchant_status_passenger_order_accepted2));

									findViewById(R.id.bottom_layout0).setVisibility(View.VISIBLE);
									findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
								} else {
									status_textview.setText(getString(R.string.merchant_status_driver_order_accepted));

									findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout1).setVisibility(View.VISIBLE);
									findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
									findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
								}
							} else if(driver_status == MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT) {
								status_textview.setText(getString(R.string.merchant_status_passenger_order_accepted));

								findViewById(R.id.bottom_layout0).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if(driver_status == MERCHANT_STATUS_FIND_PASSENGER) {
								status_textview.setText(getString(R.string.merchant_status_find_passenger));

								findViewById(R.id.bottom_layout0).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if(driver_status == MERCHANT_STATUS_DRIVING) {
								status_textview.setText(getString(R.string.merchant_status_driving));

								findViewById(R.id.bottom_layout0).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if(driver_status == MERCHANT_STATUS_FINISH) {
								// Polling stops at the finish, so the score dialog is not re-shown
								// every 20 seconds. A later onResume starts a new thread, which
								// shows it again if score_status is still 1.
								if(thread != null) {
									thread.start = false;
									thread.interrupt();
									thread = null;
								}
								status_textview.setText(getString(R.string.merchant_status_finish));

								findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3);
								// score_status 1 asks for a rating. The dialog's OK sends the
								// dialog's score for this merchant_id through updateScore; the
								// local class can capture merchant_id because that local is
								// assigned only once.
								if(score_status == 1) {
									class CustomScoreConfirmDialog extends ScoreConfirmDialog {

										public CustomScoreConfirmDialog(Context context) {
											super(context);
										}

										@Override
										public String getTitle() {
											return getString(R.string.dialog_confirm_score);
										}

										@Override
										public void setOkButtonOnClick() {
											updateScore(merchant_id, score);
										}

										@Override
										public String getMessage() {
											return null;
										}

										@Override
										public void setLeaveButtonOnClick() {
										}
									}

									new CustomScoreConfirmDialog(OrderActivity.this).show();
								}
								findViewById(R.id.bottom_layout3).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if(driver_status == MERCHANT_STATUS_DRIVER_CANCEL) {
								status_textview.setText(getString(R.string.merchant_status_driver_cancel));

								findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.VISIBLE);
							} else if(driver_status == MERCHANT_STATUS_PASSENGER_CANCEL) {
								status_textview.setText(getString(R.string.merchant_status_passenger_cancel));

								findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.VISIBLE);
							}

							// Only the four known service types set a label. Any other value keeps
							// the previous text.
							if(service_type == SERVICE_TYPE_ONE_WAY) {
								TextView service_type_textview = (TextView) findViewById(R.id.service_type_textview);
								service_type_textview.setText(getString(R.string.service_type0));
							} else if(service_type == SERVICE_TYPE_TWO_WAY) {
								TextView service_type_textview = (TextView) findViewById(R.id.service_type_textview);
								service_type_textview.setText(getString(R.string.service_type1));
							} else if(service_type == SERVICE_TYPE_CHARTERED) {
								TextView service_type_textview = (TextView) findViewById(R.id.service_type_textview);
								service_type_textview.setText(getString(R.string.service_type2));
							} else if(service_type == SERVICE_TYPE_LINE) {
								TextView service_type_textview = (TextView) findViewById(R.id.service_type_textview);
								service_type_textview.setText(getString(R.string.service_type3));
							}

							TextView from_address_textview = (TextView) findViewById(R.id.from_address_textview);
							from_address_textview.setText(from_region + " " + from_address);

							TextView to_address_textview = (TextView) findViewById(R.id.to_address_textview);
							to_address_textview.setText(to_region + " " + to_address);

							// port -1 clears the via text, and 0 through 5 choose the matching
							// port string. Any other value leaves the previous text.
							if(port == -1) {
								TextView via_textview = (TextView) findViewById(R.id.via_textview);
								via_textview.setText("");
							} else if(port == 0) {
								TextView via_textview = (TextView) findViewById(R.id.via_textview);
								via_textview.setText(R.string.port0);
							} else if(port == 1) {
								TextView via_textview = (TextView) findViewById(R.id.via_textview);
								via_textview.setText(R.string.port1);
							} else if(port == 2) {
								TextView via_textview = (TextView) findViewById(R.id.via_textview);
								via_textview.setText(R.string.port2);
							} else if(port == 3) {
								TextView via_textview = (TextView) findViewById(R.id.via_textview);
								via_textview.setText(R.string.port3);
							} else if(port == 4) {
								TextView via_textview = (TextView) findViewById(R.id.via_textview);
								via_textview.setText(R.string.port4);
							} else if(port == 5) {
								TextView via_textview = (TextView) findViewById(R.id.via_textview);
								via_textview.setText(R.string.port5);
							}

							TextView stop_textview = (TextView) findViewById(R.id.stop_textview);
							stop_textview.setText(String.valueOf(stop));

							TextView passenger_amount_textview = (TextView) findViewById(R.id.passenger_amount_textview);
							passenger_amount_textview.setText(String.valueOf(passenger_amount));

							TextView booking_time_textview = (TextView) findViewById(R.id.booking_time_textview);
							booking_time_textview.setText(pbooking_time);

							TextView return_time_textview = (TextView) findViewById(R.id.return_time_textview);
							return_time_textview.setText(return_time);

							TextView road_distance_textview = (TextView) findViewById(R.id.distance_textview);
							road_distance_textview.setText(road_distance);

							TextView duration_textview = (TextView) findViewById(R.id.duration_textview);
							// The value is divided by 60 before formatting, so a duration of 90 is
							// shown as 1.5 in duration_df's format.
							duration_textview.setText(duration_df.format(duration / 60d));

							// The async rate callback is an anonymous class and can capture only
							// effectively final locals. cost is assigned twice, so this final copy
							// is needed.
							final String cost0 = cost;
							if(service_type == SERVICE_TYPE_LINE) {
								// Prices for this service type are shown converted with the current exchange rate
								if(rate == -1) {
									// First time only: the rate is fetched and cached, the
									// currency label is switched, and price × rate is shown.
									// Example: price "100" with rate 0.9 shows 90 in price_df's
									// format. Later refreshes take the else branch and reuse the
									// cached rate; the label set here stays.
									String url = "https://www.rideorder.example/rideorder/SelectRateServlet";
									System.out.println("url = " + url);
									Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
										@Override
										public void onSuccess(HashMap<String, Object> data) {
											rate = (Double) data.get("rate");

											TextView price_currency_textview = (TextView) findViewById(R.id.price_currency_textview);
											price_currency_textview.setText(R.string.currency_rmb);

											TextView cost_textview = (TextView) findViewById(R.id.price_textview);
											cost_textview.setText(price_df.format(Double.parseDouble(cost0) * rate));
										}
									});
								} else {
									TextView cost_textview = (TextView) findViewById(R.id.price_textview);
									cost_textview.setText(price_df.format(Double.parseDouble(cost0) * rate));
								}

								// Line-service orders show only the converted total, so every
								// per-km title and value is hidden.
								TextView title_cost_per_km_textview = (TextView) findViewById(R.id.title_price_per_km_textview);
								title_cost_per_km_textview.setVisibility(View.GONE);

								TextView title_cost_per_km_night_textview = (TextView) findViewById(R.id.title_price_per_km_night_textview);
								title_cost_per_km_night_textview.setVisibility(View.GONE);

								TextView cost_per_km_textview = (TextView) findViewById(R.id.price_per_km_textview);
								cost_per_km_textview.setVisibility(View.GONE);

								TextView cost_per_km_night_textview = (TextView) findViewById(R.id.price_per_km_night_textview);
								cost_per_km_night_textview.setVisibility(View.GONE);
							} else {
								TextView cost_textview = (TextView) findViewById(R.id.price_textview);
								cost_textview.setText(cost);

								// An empty price_per_km shows the price_changed title and hides
								// the per-km values. A null price_per_km does not match here and
								// falls to the else branch.
								if("".equals(cost_per_km)) {
									TextView title_cost_per_km_textview = (TextView) findViewById(R.id.title_price_per_km_textview);
									title_cost_per_km_textview.setText(R.string.price_changed);

									TextView title_cost_per_km_night_textview = (TextView) findViewById(R.id.title_price_per_km_night_textview);
									title_cost_per_km_night_textview.setVisibility(View.GONE);

									TextView cost_per_km_textview = (TextView) findViewById(R.id.price_per_km_textview);
									cost_per_km_textview.setVisibility(View.GONE);

									TextView cost_per_km_night_textview = (TextView) findViewById(R.id.price_per_km_night_textview);
									cost_per_km_night_textview.setVisibility(View.GONE);
								} else {
									// Chartered orders relabel the first rate as per hour and hide
									// the night rate. The values are still written below,
									// including into the hidden night view.
									if(service_type == SERVICE_TYPE_CHARTERED) {
										TextView title_cost_per_km_textview = (TextView) findViewById(R.id.title_price_per_km_textview);
										title_cost_per_km_textview.setText(R.string.price_per_hour);
										TextView title_cost_per_km_night_textview = (TextView) findViewById(R.id.title_price_per_km_night_textview);
										title_cost_per_km_night_textview.setVisibility(View.GONE);

										TextView cost_per_km_night_textview = (TextView) findViewById(R.id.price_per_km_night_textview);
										cost_per_km_night_textview.setVisibility(View.GONE);
									}

									TextView cost_per_km_textview = (TextView) findViewById(R.id.price_per_km_textview);
									cost_per_km_textview.setText(cost_per_km);

									TextView cost_per_km_night_textview = (TextView) findViewById(R.id.price_per_km_night_textview);
									cost_per_km_night_textview.setText(cost_per_km_night);
								}
							}

							// merchant_id -1 means no driver is assigned, so the driver panel is
							// hidden and none of its fields are read.
							if(merchant_id != -1) {
								merchant_name = (String) another.get("merchant_name");
								merchant_tel_no = "+" + (String) another.get("merchant_tel_no");
								merchant_license = (String) another.get("merchant_license");

								TextView driver_name_textview = (TextView) findViewById(R.id.driver_name_textview);
								driver_name_textview.setText(merchant_name);

								TextView merchant_license_textview = (TextView) findViewById(R.id.license_textview);
								merchant_license_textview.setText(merchant_license);

								// Reload the driver details only when the driver's phone number changes
								if(tel_no == null || !tel_no.equals(merchant_tel_no)) {
									// tel_no is updated before the request starts, so refreshes
									// that arrive while it is running with the same number do not
									// start another driver lookup.
									tel_no = merchant_tel_no;

									String url = "https://www.rideorder.example/rideorder/SelectMerchantServlet?member_type=0&device_type=0&id=" + merchant_id;
									System.out.println("url = " + url);
									Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
										@Override
										public void onSuccess(HashMap<String, Object> data) {
											if(tel_no == null) {
												tel_no = "+" + data.get("country_code") + data.get("tel_no");
											}

											// The lookup's callback hands the view updates to the
											// UI thread. The five scores are read as Integers and
											// shown as plain numbers.
											OrderActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													TextView car_type_textview = (TextView) findViewById(R.id.car_type_textview);
													car_type_textview.setText((String) data.get("car_type"));

													int score0 = (Integer) data.get("score0");
													TextView score0_textview = (TextView) findViewById(R.id.score0_textview);
													score0_textview.setText(String.valueOf(score0));

													int score1 = (Integer) data.get("score1");
													TextView score1_textview = (TextView) findViewById(R.id.score1_textview);
													score1_textview.setText(String.valueOf(score1));

													int score2 = (Integer) data.get("score2");
													TextView score2_textview = (TextView) findViewById(R.id.score2_textview);
													score2_textview.setText(String.valueOf(score2));

													int score3 = (Integer) data.get("score3");
													TextView score3_textview = (TextView) findViewById(R.id.score3_textview);
													score3_textview.setText(String.valueOf(score3));

													int score4 = (Integer) data.get("score4");
													TextView total_score_textview = (TextView) findViewById(R.id.score4_textview);
													total_score_textview.setText(String.valueOf(score4));
												}
											});

											// icon_path from the server is appended to the server
											// base address. The downloaded bitmap is cropped to a
											// circle and its view is made visible only once it
											// loads.
											final String icon_path = "https://www.rideorder.example/rideorder" + (String) data.get("icon_path");
											System.out.println("setListItemView url = " + icon_path);
											Utils.getImageAsync(icon_path, new ImageHttpResponseHandler() {
												@Override
												public void onSuccessLoadBitmap(final Bitmap b) {
													OrderActivity.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															ImageView circleImageView = (ImageView) findViewById(R.id.driver_imageview);
															circleImageView.setVisibility(View.VISIBLE);
															circleImageView.setImageBitmap(Utils.getCircularBitmap(b));
														}
													});
												}
											});
										}
									});
								}

								findViewById(R.id.driver_layout).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.driver_layout).setVisibility(View.GONE);
							}
						} catch(Exception e) {

						}
					}
				});
			}
		});
	}

	/**
	 * Sends a rating for a merchant as query parameters. The response is ignored, so a failure is
	 * not reported to the user.
	 */
	public void updateScore(int merchant_id, int score) {
		String url = "https://www.rideorder.example/rideorder/UpdateMerchantScoreServlet?member_type=0&device_type=0&id=" + merchant_id + "&score=" + score;
		System.out.println("url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			}
		});
	}

	/**
	 * Shows a modal spinner with the given message, sleeps 8000 ms on the background thread, and
	 * then closes it. onPostExecute does nothing, so the task has no effect beyond the spinner.
	 */
	public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
		String message = "";

		public ProcessDialogAsyncTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			// An earlier spinner still showing is cancelled and dropped first, so progressDialog
			// refers only to the one created below.
			if(progressDialog != null) {
				if(progressDialog.isShowing()) {
					progressDialog.cancel();
				}

				progressDialog = null;
			}

			// The arguments make it indeterminate and not cancelable, so the back key cannot
			// dismiss it before close() runs.
			progressDialog = ProgressDialog.show(OrderActivity.this, "", message, true, false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected Object doInBackground(String... params) {
			System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
			try {
				// An interrupt ends the sleep early and is ignored, which closes the spinner
				// sooner.
				Thread.sleep(8000);
			} catch(Exception e) {
			}

			close();

			return null;
		}

		/**
		 * Dismisses and releases the spinner if one is held. Calling it with none held is a no-op.
		 */
		public void close() {
			if(progressDialog != null) {
				progressDialog.dismiss();

				if(progressDialog.isShowing()) {
					progressDialog.cancel();
				}

				progressDialog = null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}

	/**
	 * Opens WXPayEntryActivity for result with request code 1000, carrying the order fields from
	 * `another`. onActivityResult then refreshes the order. Missing numeric ids default to -1.
	 * Text fields are URL-encoded as UTF-8, so "A B" is sent as "A+B", and a field that fails to
	 * encode is sent as "".
	 */
	public void payment() {
		int service_type = -1;
		try {
			service_type = (Integer) another.get("service_type");
		} catch(Exception e) {
		}
		int customer_id = -1;
		try {
			customer_id = (Integer) another.get("id");
		} catch(Exception e) {
		}
		int user_id = -1;
		try {
			user_id = (Integer) another.get("user_id");
		} catch(Exception e) {
		}
		int merchant_id = -1;
		try {
			merchant_id = (Integer) another.get("merchant_id");
		} catch(Exception e) {
		}
		String pmerchant_name = (String) another.get("merchant_name");
		String p_merchant_name = "";
		try {
			p_merchant_name = URLEncoder.encode(pmerchant_name, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}
		String pmerchant_license = (String) another.get("merchant_license");
		String p_merchant_license = "";
		try {
			p_merchant_license = URLEncoder.encode(pmerchant_license, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}
		String pfrom_region = (String) another.get("from_region");
		String pfrom_address = (String) another.get("from_address");
		String pto_region = (String) another.get("to_region");
		String pto_address = (String) another.get("to_address");
		int passenger_amount = (Integer) another.get("passenger_amount");
		String pbooking_time = (String) another.get("booking_time");
		String road_distance = (String) another.get("road_distance");
		String pcost = (String) another.get("price");

		String p_from_region = "";
		try {
			p_from_region = URLEncoder.encode(pfrom_region, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}

		String p_from_address = "";
		try {
			p_from_address = URLEncoder.encode(pfrom_address, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}
		String p_to_region = "";
		try {
			p_to_region = URLEncoder.encode(pto_region, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}
		String p_to_address = "";
		try {
			p_to_address = URLEncoder.encode(pto_address, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(OrderActivity.this, WXPayEntryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("service_type", service_type);
		intent.putExtra("customer_id", customer_id);
		intent.putExtra("user_id", user_id);
		intent.putExtra("merchant_id", merchant_id);
		intent.putExtra("merchant_name", p_merchant_name);
		intent.putExtra("merchant_license", p_merchant_license);
		intent.putExtra("from_region", p_from_region);
		intent.putExtra("from_address", p_from_address);
		intent.putExtra("to_region", p_to_region);
		intent.putExtra("to_address", p_to_address);
		intent.putExtra("passenger_amount", passenger_amount);
		intent.putExtra("booking_time", pbooking_time);
		intent.putExtra("price", pcost);
		intent.putExtra("road_distance", road_distance);
		startActivityForResult(intent, 1000);

		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}

	/**
	 * Request code for the CALL_PHONE permission prompts raised in onCreate and by phone_button.
	 */
	public static final int PERMISSION_CALL = 1000;

	/**
	 * The member id is read before super.onCreate. If getMe() fails, LoginActivity2 is started on
	 * top, but the rest of onCreate still runs in this activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			mid = (Integer) getMe().get("id");
		} catch(Exception e) {
			e.printStackTrace();

			Intent intent = new Intent(OrderActivity.this, LoginActivity2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		super.onCreate(savedInstanceState);

		// Order id resolution: the intent extra first, then the id saved by a previous
		// updateOrder. The two Common services are created only when the extra is present.
		customer_id = getIntent().getIntExtra("customer_id", -1);
		if(customer_id == -1) {
			String cid = Utils.loadObject(OrderActivity.this, "OrderActivity", "customer_id", String.class);
			if(cid != null) {
				customer_id = Integer.parseInt(cid);
			}
		} else {

			Common.createService(this);

			Common.createFirebase(this, String.valueOf(mid));
		}

		// Permission is requested up front. phone_button checks again before dialing, because the
		// user may deny it here.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL);
		}

		// The flag is "1" while this activity exists, and onDestroy sets it back to "0".
		Utils.storeObject(this, "OrderActivity", "isKeep", "1");

		setContentView(R.layout.order_activity);

		setUpdateLocation(true);

		TextView title_textview = (TextView) findViewById(R.id.title_textview);
		title_textview.setText(R.string.title_order);

		try {
			mid = (Integer) getMe().get("id");
		} catch(Exception e) {
			e.printStackTrace();
		}

		initButton();

		View use_coin0_button = findViewById(R.id.use_coin0_button);
		if(use_coin0_button != null) {
			use_coin0_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses gift 2 on the current order. Response success 1 shows the success
					// dialog with the returned id, any other value shows the failure dialog, and
					// empty data shows nothing.
					String url = "https://www.rideorder.example/rideorder/UseGiftServlet?member_type=0&device_type=0&gift_id=2&customer_id=" + another.get("id");
					System.out.println("url = " + url);
					Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							System.out.println(" success 000");

							OrderActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										List<HashMap<String, Object>> data = Utils.getData(response, "data");

										if(data.size() > 0) {
											HashMap<String, Object> responseMap = data.get(0);

											if(((Integer) responseMap.get("success")).intValue() == 1) {
												int order_id = (Integer) responseMap.get("id");
												new UseCoinSuccessAlertDialog(OrderActivity.this, order_id).show();
											} else {
												new UseCoinFailedAlertDialog(OrderActivity.this).show();
											}
										}
									} catch(Exception e) {
									}
								}
							});
						}
					});
				}
			});
		}

		// The licence view gets a fixed border once here; updateOrder later only changes its text.
		CustomTextView license_textview = (CustomTextView) findViewById(R.id.license_textview);
		license_textview.setFixedBorder(true);

		View phone_button = findViewById(R.id.phone_button);
		if(phone_button != null) {
			phone_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unpaid orders (status 0, including a missing status) are sent to payment()
					// instead of calling.
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch(Exception e) {
					}

					if(status == 0) {
						payment();
					} else {
						if(tel_no != null) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							// The number is trimmed and URI-encoded, so its leading "+" becomes
							// "%2B". Without the permission, only the prompt appears, and the user
							// must tap again after granting it.
							intent.setData(Uri.parse("tel:" + Uri.encode(tel_no.trim())));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							if(ActivityCompat.checkSelfPermission(OrderActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(OrderActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL);
							} else {
								startActivity(intent);
							}
						}
					}
				}
			});
		}

		View driver_button = findViewById(R.id.driver_button);
		if(driver_button != null) {
			driver_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch(Exception e) {
					}

					if(status == 0) {
						payment();
					} else {
						// Paid orders open the merchant's account page. The merchant_id cast
						// expects an Integer in the record.
						Intent intent = new Intent(OrderActivity.this, MerchantAccountActivity.class);
						intent.putExtra("merchant_id", (Integer) another.get("merchant_id"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}
			});
		}

		View location_button = findViewById(R.id.location_button);
		if(location_button != null) {
			location_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch(Exception e) {
					}

					if(status == 0) {
						payment();
					} else {
						// The current record is wrapped in a one-element list inside a
						// SerializableObject so that it can travel as an intent extra.
						SerializableObject so = null;

						Intent intent = new Intent(OrderActivity.this, OrderAMapActivity.class);
						so = new SerializableObject();
						List<HashMap<String, Object>> list2 = new ArrayList<HashMap<String, Object>>();
						list2.add(another);
						so.object = list2;
						intent.putExtra("another", so);
						startActivity(intent);

						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}
			});
		}

		View accept_order_button = findViewById(R.id.accept_order_button);
		if(accept_order_button != null) {
			accept_order_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The lock drops repeat taps until the accept request (status=1) returns or
					// fails.
					if(isLockButton) {
						return;
					}
					isLockButton = true;

					String url = "https://www.rideorder.example/rideorder/UpdateCustomerMerchantStatusServlet?member_type=0&device_type=0&id=" + another.get("id") + "&user_id=" + another.get("user_id") + "&merchant_id=" + another.get("merchant_id") + "&status=1";
					System.out.println("url = " + url);
					Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
						@Override
						public void onSuccess(HashMap<String, Object> data) {
							try {
								if(ERROR_CODE_ORDER_CANCEL.equals((String) data.get("error_code"))) {
									new DriverCancelAlertDialog(OrderActivity.this).show();
								} else {
									// On success, the order is reloaded by id, which also switches
									// the bottom layout to the new status.
									updateOrder(false);
								}
							} catch(Exception e) {
							}

							isLockButton = false;
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);

							isLockButton = false;
						}
					});
				}
			});
		}

		View payment_button = findViewById(R.id.payment_button);
		if(payment_button != null) {
			payment_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds the same extras and request code as payment(), inline. Paid orders do
					// nothing on this button.
					int pservice_type = -1;
					try {
						pservice_type = (Integer) another.get("service_type");
					} catch(Exception e) {
					}
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch(Exception e) {
					}

					// Only unpaid orders can be paid
					if(status == 0) {
						int id = -1;
						try {
							id = (Integer) another.get("id");
						} catch(Exception e) {
						}
						int user_id = -1;
						try {
							user_id = (Integer) another.get("user_id");
						} catch(Exception e) {
						}
						int merchant_id = -1;
						try {
							merchant_id = (Integer) another.get("merchant_id");
						} catch(Exception e) {
						}
						String pmerchant_name = (String) another.get("merchant_name");
						String p_merchant_name = "";
						try {
							p_merchant_name = URLEncoder.encode(pmerchant_name, "UTF-8");
						} catch(Exception e) {
							e.printStackTrace();
						}
						String pmerchant_license = (String) another.get("merchant_license");
						String p_merchant_license = "";
						try {
							p_merchant_license = URLEncoder.encode(pmerchant_license, "UTF-8");
						} catch(Exception e) {
							e.printStackTrace();
						}
						String pfrom_region = (String) another.get("from_region");
						String pfrom_address = (String) another.get("from_address");
						String pto_region = (String) another.get("to_region");
						String pto_address = (String) another.get("to_address");
						int passenger_amount = (Integer) another.get("passenger_amount");
						String pbooking_time = (String) another.get("booking_time");
						String road_distance = (String) another.get("road_distance");
						String pcost = (String) another.get("price");

						String p_from_region = "";
						try {
							p_from_region = URLEncoder.encode(pfrom_region, "UTF-8");
						} catch(Exception e) {
							e.printStackTrace();
						}

						String p_from_address = "";
						try {
							p_from_address = URLEncoder.encode(pfrom_address, "UTF-8");
						} catch(Exception e) {
							e.printStackTrace();
						}
						String p_to_region = "";
						try {
							p_to_region = URLEncoder.encode(pto_region, "UTF-8");
						} catch(Exception e) {
							e.printStackTrace();
						}
						String p_to_address = "";
						try {
							p_to_address = URLEncoder.encode(pto_address, "UTF-8");
						} catch(Exception e) {
							e.printStackTrace();
						}

						Intent intent = new Intent(OrderActivity.this, WXPayEntryActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra("service_type", pservice_type);
						intent.putExtra("customer_id", id);
						intent.putExtra("user_id", user_id);
						intent.putExtra("merchant_id", merchant_id);
						intent.putExtra("merchant_name", p_merchant_name);
						intent.putExtra("merchant_license", p_merchant_license);
						intent.putExtra("from_region", p_from_region);
						intent.putExtra("from_address", p_from_address);
						intent.putExtra("to_region", p_to_region);
						intent.putExtra("to_address", p_to_address);
						intent.putExtra("passenger_amount", passenger_amount);
						intent.putExtra("booking_time", pbooking_time);
						intent.putExtra("price", pcost);
						intent.putExtra("road_distance", road_distance);
						startActivityForResult(intent, 1000);

						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}
			});
		}

		// Both cancel buttons, each in a different bottom layout, open the same confirmation
		// dialog.
		View cancel_button0 = findViewById(R.id.cancel_button0);
		if(cancel_button0 != null) {
			cancel_button0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CancelConfirmDialog(OrderActivity.this).show();
				}
			});
		}

		View cancel_button1 = findViewById(R.id.cancel_button1);
		if(cancel_button1 != null) {
			cancel_button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CancelConfirmDialog(OrderActivity.this).show();
				}
			});
		}

		// A fresh instance always has `another` null, so the flag is true here. It matters only
		// when customer_id is -1, where it makes updateOrder ask for mid's newest order.
		if(another == null) {
			updateOrder(true);
		} else {
			updateOrder(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(thread != null) {
			thread.start = false;
			thread.interrupt();
			thread = null;
		}

		thread = new UpdateThread();
		thread.start();
	}

	@Override
	protected void onPause() {
		// Polling stops while the activity is hidden, and onResume restarts it.
		super.onPause();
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

	// Refreshes the order every 20 seconds until stopped
	class UpdateThread extends Thread {
		/**
		 * Loop flag. Owners clear it before interrupting, and it is checked again after the sleep,
		 * so an interrupted sleep exits without a final refresh. An interrupt without clearing it
		 * only cuts the 20-second wait short.
		 */
		boolean start = true;

		@Override
		public void run() {
			while(start) {
				try {
					Thread.sleep(20000);
				} catch(Exception e) {
					e.printStackTrace();
				}
				if(!start) {
					break;
				}

				OrderActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With `another` still null, the poll asks for the newest order of mid;
						// otherwise it queries by id.
						updateOrder(another == null);
					}
				});
			}
		}
	}

	/**
	 * Message-only dialog shown when the server reports a cancelled order. OK needs no extra
	 * action.
	 */
	class DriverCancelAlertDialog extends CustomAlertDialog {

		public DriverCancelAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return getString(R.string.alert_driver_cancel_order);
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public void setOkButtonOnClick() {
		}
	}

	/**
	 * Message-only dialog shown when the gift request returns a success value other than 1.
	 */
	class UseCoinFailedAlertDialog extends CustomAlertDialog {
		public UseCoinFailedAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return getString(R.string.alert_use_coin_failed);
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public void setOkButtonOnClick() {
		}
	}

	class UseCoinSuccessAlertDialog extends CustomAlertDialog {
		/**
		 * Order id returned by the gift request, shown in the message.
		 */
		int customer_id = -1;

		public UseCoinSuccessAlertDialog(Context context, int customer_id) {
			super(context);

			this.customer_id = customer_id;
		}

		@Override
		public String getMessage() {
			// Message is the order_id label, the id, the button label, a space, then the success
			// text.
			return getString(R.string.order_id) + customer_id  + getString(R.string.use_coin0_button) + " " + getString(R.string.alert_use_coin_success);
		}

		@Override
		public void setOkButtonOnClick() {
			// After refreshMember, the interrupt ends the polling thread's sleep while its flag
			// stays set, so the order reloads at once and polling continues.
			refreshMember();
			if(thread != null) {
				thread.interrupt();
			}
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	class CancelConfirmDialog extends CustomConfirmDialog {
		/**
		 * Initialised during construction from the activity's strings.
		 */
		String message = getString(R.string.alert_cancel_order);

		public CancelConfirmDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public void setLeaveButtonOnClick() {
			dismiss();
		}

		@Override
		public void setOkButtonOnClick() {
			// While an accept or cancel request is in flight, OK only closes the dialog.
			if(isLockButton) {
				dismiss();
				return;
			}
			isLockButton = true;
			// status=91 with the order's ids requests cancellation. The dialog is dismissed right
			// after sending, and the result arrives through the callback below.
			String url = "https://www.rideorder.example/rideorder/UpdateCustomerMerchantStatusServlet?member_type=0&device_type=0&id=" + another.get("id") + "&user_id=" + another.get("user_id") + "&merchant_id=" + another.get("merchant_id") + "&status=91";
			System.out.println("url = " + url);
			Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
				@Override
				public void onSuccess(HashMap<String, Object> data) {
					try {
						if(ERROR_CODE_ORDER_CANCEL.equals((String) data.get("error_code"))) {
							new DriverCancelAlertDialog(OrderActivity.this).show();
						} else {
							updateOrder(false);
						}
					} catch(Exception e) {
					}

					isLockButton = false;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);

					isLockButton = false;
				}
			});

			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	/**
	 * Maps a checkbox to 1 when checked and 0 otherwise, the form used for numeric flags.
	 */
	public int getCheck(CheckBox checkbox) {
		if(checkbox.isChecked()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Request 1000, sent from payment() and payment_button, reloads the order by id. Request 2122
	 * copies latitude and longitude from the result extras; missing data throws and is only
	 * logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult request = " + requestCode);
		try {
			if(requestCode == 1000) {
				updateOrder(false);
			} else if(requestCode == 2122) {
				currentLatitude = data.getExtras().getString("latitude");
				currentLongitude = data.getExtras().getString("longitude");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(thread != null) {
			thread.start = false;
			thread.interrupt();
			thread = null;
		}

		Utils.storeObject(OrderActivity.this, "OrderActivity", "customer_id", null);
		Utils.storeObject(OrderActivity.this, "OrderActivity", "isKeep", "0");
	}

	@Override
	public void onBackPressed() {
		finish();

		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}
}
