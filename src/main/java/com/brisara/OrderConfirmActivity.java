/*
 * Shows a booking summary built from the launching intent, fetches a distance, duration and price
 * quote from the server, and posts the order when the submit button is pressed. onCreate
 * URL-decodes each trip extra, starts the quote request through updateDistanceAndPrice, fills the
 * summary views, and needs getMe() to yield an integer id before it wires the button. The quote
 * callback writes the price, road_distance and duration fields that the submit handler reads. A
 * submit before any quote is accepted finds price still empty, parses it as zero and shows the
 * distance-failed dialog instead of posting. For the line service type the handler can post two
 * orders: the outbound trip and, when a return time is present, a reverse trip booked at the
 * return time with price 0. Each post starts a ProcessDialogAsyncTask whose spinner is kept in the
 * shared progressDialog field and is closed by a server reply or after the task's eight-second
 * sleep.
 */
package com.brisara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brisara.hk.R;

import common.ListHttpResponseHandler;
import common.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fields hold the trip as decoded text. The submit handler re-encodes each one while building the
 * order URL, so values stored here are expected in plain, decoded form.
 */
public class OrderConfirmActivity extends BaseActivity {
	/**
	 * Sent as latitude and longitude in every order URL. They stay the text -1 unless
	 * onActivityResult receives request code 2122 with a usable extras bundle.
	 */
	String currentLatitude = "-1", currentLongitude = "-1";
	ProgressDialog progressDialog;
	/**
	 * Holds the most recent progress task. Each order post replaces it, and a reply handler closes
	 * the spinner through it. That closes whatever dialog the shared progressDialog field holds,
	 * no matter which task created it.
	 */
	ProcessDialogAsyncTask processDialogAsyncTask = null; 
	
	/**
	 * Filled from getMe() in onCreate. tel_no must have at least four characters, because every
	 * order URL cuts off its last four and appends xxxx.
	 */
	String tel_no = null;
	String country_code = null;
	String email = null;
	/**
	 * The signed-in user's id from getMe(). It stays -1 only when onCreate redirects to login.
	 */
	int mid = -1;
	
	/**
	 * One of the SERVICE_TYPE constants. It selects the label, the title of the return-time row,
	 * how the quote is shown, and which submit branch runs.
	 */
	int service_type = SERVICE_TYPE_ONE_WAY;
	String from_region;
	String from_address;
	String to_region;
	String to_address;
	String via;
	String via2;
	String stop;
	/**
	 * Passenger count and times are kept decoded and are appended to both servlet URLs without
	 * re-encoding.
	 */
	String passenger_amount;
	String booking_time;
	String return_time;
	/**
	 * Quote values kept as the server's strings. They stay empty until a quote with nonzero price,
	 * distance and duration arrives, and the order URL carries them unencoded.
	 */
	String price = "";
	String road_distance = "";
	String duration = "";
	int merchant_id = -1;
	String merchant_name;
	String merchant_tel_no;
	String merchant_license;
	
	/**
	 * Sent as the coin parameter of each order. Nothing shown here changes it from 0.
	 */
	int use_coin = 0;
	
	/**
	 * Port id from the port extra, where -1 means none. With -1, onCreate asks for the quote
	 * without via2, and submit sends an empty via.
	 */
	int currentViaId = -1;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Each string extra below is URL-decoded only when present. If decoding fails, the stack
		// trace is printed and the raw extra stays in the field, because the assignment never
		// happens.
		service_type        = getIntent().getIntExtra("service_type", SERVICE_TYPE_ONE_WAY);
		from_region = getIntent().getStringExtra("from_region");
		if(from_region != null){
			try {
				from_region = URLDecoder.decode(from_region, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		from_address        = getIntent().getStringExtra("from_address");
		if(from_address != null){
			try {
				from_address = URLDecoder.decode(from_address, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		to_region = getIntent().getStringExtra("to_region");
		if(to_region != null){
			try {
				to_region = URLDecoder.decode(to_region, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		to_address        = getIntent().getStringExtra("to_address");
		if(to_address != null){
			try {
				to_address = URLDecoder.decode(to_address, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		via        = getIntent().getStringExtra("via");
		// A missing or empty via is replaced by the port99 string for display, and via2 stays
		// null, so no via parameter reaches the quote request.
		if(via == null || "".equals(via)){
			via = getString(R.string.port99);
			via2 = null;
		} else {
			try {
				via = URLDecoder.decode(via, "UTF-8");
			
				// via2 is read raw, without decoding. Because it is read inside the try, a failed
				// decode of via leaves via2 unread and null.
				via2        = getIntent().getStringExtra("via2");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		currentViaId        = getIntent().getIntExtra("port", -1);
		stop        = getIntent().getStringExtra("stop");
		if(stop != null){
			try {
				stop = URLDecoder.decode(stop, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A missing stop becomes the text 0, which is both displayed and sent.
			stop = "0";
		}
		passenger_amount        = getIntent().getStringExtra("passenger_amount");
		if(passenger_amount != null){
			try {
				passenger_amount = URLDecoder.decode(passenger_amount, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		booking_time        = getIntent().getStringExtra("booking_time");
		if(booking_time !=null){
			try {
				booking_time = URLDecoder.decode(booking_time, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return_time        = getIntent().getStringExtra("return_time");
		if(return_time !=null){
			try {
				return_time = URLDecoder.decode(return_time, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		// These encoded copies are used for the quote request only. Region and address are joined
		// with no separator, so region A and address B become encoded A followed directly by
		// encoded B. A null value makes encode throw, the local stays null, and string
		// concatenation then writes the text null.
		String from_region_encoded = null;
		try {
			from_region_encoded = URLEncoder.encode(from_region, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String from_address_encoded = null;
		try {
			from_address_encoded = URLEncoder.encode(from_address, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String to_region_encoded = null;
		try {
			to_region_encoded = URLEncoder.encode(to_region, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String to_address_encoded = null;
		try {
			to_address_encoded = URLEncoder.encode(to_address, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a port the quote is requested with no via. With a port, the encoded via2 (or
		// null when via2 is empty) and the port id are sent along.
		if(currentViaId == -1){
			// This only starts the request. Its result is written into views later, from a
			// callback that runs on the UI thread.
			updateDistanceAndPrice(service_type, from_region_encoded + from_address_encoded, to_region_encoded + to_address_encoded, booking_time, return_time, null, -1, stop, passenger_amount);
		} else {
			String via2_encoded = null;
			if(via2 != null && !"".equals(via2)){
				try {
					via2_encoded = URLEncoder.encode(via2, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			updateDistanceAndPrice(service_type, from_region_encoded + from_address_encoded, to_region_encoded + to_address_encoded, booking_time, return_time, via2_encoded, currentViaId, stop, passenger_amount);
		}
		
		// Merchant fields are decoded like the trip fields. Only the name is displayed, while
		// submit re-encodes all three for the order URL.
		merchant_id        = getIntent().getIntExtra("merchant_id", -1);
		merchant_name = getIntent().getStringExtra("merchant_name");
		if(merchant_name != null){
			try {
				merchant_name = URLDecoder.decode(merchant_name, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		merchant_tel_no = getIntent().getStringExtra("merchant_tel_no");
		if(merchant_tel_no != null){
			try {
				merchant_tel_no = URLDecoder.decode(merchant_tel_no, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		merchant_license = getIntent().getStringExtra("merchant_license");
		if(merchant_license != null){
			try {
				merchant_license = URLDecoder.decode(merchant_license, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		// The layout is set only after the quote request is under way; nothing above touches a
		// view.
		setContentView(R.layout.order_confirm_activity);
		
		((TextView)findViewById(R.id.title_textview)).setText(R.string.title_order_confirmation);
		
		// A service type that matches none of the four constants leaves the layout's own text in
		// the label.
		if(service_type == SERVICE_TYPE_ONE_WAY){
			((TextView)findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type0));
		} else if(service_type == SERVICE_TYPE_TWO_WAY){
			((TextView)findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type1));
		} else if(service_type == SERVICE_TYPE_CHARTERED){
			((TextView)findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type2));
		} else if(service_type == SERVICE_TYPE_LINE){
			((TextView)findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type3));
		}
		
		((TextView)findViewById(R.id.from_address_textview)).setText(from_region + " " + from_address);
		((TextView)findViewById(R.id.to_address_textview)).setText(to_region + " " + to_address);
		((TextView)findViewById(R.id.via_textview)).setText(via);
		((TextView)findViewById(R.id.stop_textview)).setText(stop);
		((TextView)findViewById(R.id.passenger_amount_textview)).setText(passenger_amount);
		
		((TextView)findViewById(R.id.booking_time_textview)).setText(booking_time);
		
		// Chartered trips reuse the return-time row to show booking_hour. One-way trips leave the
		// row as the layout defines it.
		if(service_type == SERVICE_TYPE_TWO_WAY){
			((TextView)findViewById(R.id.title_return_time)).setText(getString(R.string.return_time));
			((TextView)findViewById(R.id.return_time_textview)).setText(return_time);
		} else if(service_type == SERVICE_TYPE_CHARTERED){
			((TextView)findViewById(R.id.title_return_time)).setText(getString(R.string.booking_hour));
			((TextView)findViewById(R.id.return_time_textview)).setText(return_time);
		} else if(service_type == SERVICE_TYPE_LINE){
			((TextView)findViewById(R.id.title_return_time)).setText(getString(R.string.return_time));
			((TextView)findViewById(R.id.return_time_textview)).setText(return_time);
		}
		
		((TextView)findViewById(R.id.merchant_name_textview)).setText(merchant_name);
		
		
		// Any failure while reading the user id sends the user to login with CLEAR_TOP and
		// finishes before the button is wired. Failures include getMe() returning null, a missing
		// key (intValue on null) and a non-Integer value.
		try {
			mid = ((Integer)getMe().get("id")).intValue();
		} catch (Exception e1) {
			e1.printStackTrace();
			
			Intent intent = new Intent(this, LoginActivity2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		
		// Contact fields that build the masked name, user_name and user_tel_no parameters of each
		// order.
		email = (String) getMe().get("email");
		tel_no = (String) getMe().get("tel_no");
		country_code = (String) getMe().get("country_code");
		
		
		initButton();
		
		
		View view = findViewById(R.id.submit_button);
		// The click listener is attached only if the layout contains a submit_button.
		if(view != null){
			view.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// Line trips post an outbound order and possibly a return order. All other
					// types post one order that carries both times.
					if(service_type == SERVICE_TYPE_LINE){

						// Fallbacks sent when a value is missing or fails to encode or parse:
						// empty strings, stop 0, and 0 for the numbers.
						String from_region_encoded = "";
						String from_address_encoded = "";
						String to_region_encoded = "";
						String to_address_encoded = "";
						String via_encoded = "";
						String stop_encoded = "0";
						double price_double = 0.0;
						double distance_double = 0.0;
						double duration_double = 0.0;
						String booking_time_new = "";
						String return_time_new = "";
						String merchant_name_new = "";
						String merchant_tel_no_new = "";
						String merchant_license_new = "";
						
						// while(true) serves as a block that break can leave. Every path ends in
						// break or return, so it never repeats. A break only leaves this block, so
						// the return-leg block below still runs its own checks.
						while(true){
							System.out.println("register button:onClick");
							// Returning here, rather than breaking, also skips the return-leg
							// block.
							if ( price==null ) {
								return;
								
							}
							
							
							try {
								from_region_encoded = URLEncoder.encode(from_region, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								from_address_encoded = URLEncoder.encode(from_address, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								to_region_encoded = URLEncoder.encode(to_region, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								to_address_encoded = URLEncoder.encode(to_address, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							// Without a port, via_encoded stays empty, so the order carries an
							// empty via.
							if(currentViaId != -1){
								try {
									via_encoded = URLEncoder.encode(via, "UTF-8");
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
							try {
								stop_encoded = URLEncoder.encode(stop, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							
							// A price that does not parse leaves price_double at 0, which triggers
							// the check below. The empty price left by a pending or rejected quote
							// stops the order here.
							try {
								price_double = Double.parseDouble(price);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							
							// The time is sent only if its first four characters parse as an
							// integer: text starting 1234 passes, text starting ab12 fails.
							// Otherwise, or when the time is null or shorter than four characters,
							// booking_time_new stays empty.
							try {
								Integer.parseInt(booking_time.substring(0, 4));
								booking_time_new = booking_time;
								
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								return_time_new = return_time;
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								merchant_name_new = URLEncoder.encode(merchant_name, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								merchant_tel_no_new = URLEncoder.encode(merchant_tel_no, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								merchant_license_new = URLEncoder.encode(merchant_license, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								distance_double = Double.parseDouble(road_distance);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								duration_double = Double.parseDouble(duration);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Any of the three values at zero means there is no usable quote. The
							// parsed price and distance are shown, and the failure dialog appears
							// instead of the post.
							if(distance_double == 0.0 || price_double == 0.0 || duration_double == 0.0){
								((TextView)findViewById(R.id.price_textview)).setText(String.valueOf(price_double));
								((TextView)findViewById(R.id.distance_textview)).setText(String.valueOf(distance_double));
								
								new DistanceFailedAlertDialog(getString(R.string.alert_distance_calculate_failed), OrderConfirmActivity.this).show();
								break;
							}
							
							// Started before the request so the spinner covers the upload. Its
							// onPreExecute first cancels any spinner still showing.
							processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.upload_in_progress));
							processDialogAsyncTask.execute();
							
							
							// name and user_name mask the phone as country code, a space, the
							// number minus its last four characters, then xxxx: country 44 with
							// tel_no 12345678 gives 44 1234xxxx. user_tel_no joins code and number
							// with no space. A tel_no shorter than four characters throws here.
							// merchant_id is always -1.
							String url = "https://www.booking.example/app/InsertCustomerServlet?member_type=0" + "&device_type=0&user_id=" + ((Integer)getMe().get("id")).intValue() + "&service_type=" + service_type + "&country=" + country_code + "&name=" + country_code + " " + tel_no.substring(0, tel_no.length() - 4) + "xxxx&user_name=" + country_code + " " + tel_no.substring(0, tel_no.length() - 4) + "xxxx&user_tel_no=" + country_code + tel_no + "&from_region=" + from_region_encoded + "&to_region=" + to_region_encoded + "&from_address=" + from_address_encoded + "&to_address=" + to_address_encoded + "&via=" + via_encoded + "&port=" + currentViaId + "&stop=" + stop_encoded + "&latitude=" + currentLatitude + "&longitude=" + currentLongitude + "&passenger_amount=" + passenger_amount + "&booking_time=" + booking_time_new + "&merchant_id=-1&merchant_name=" + merchant_name_new + "&merchant_tel_no=" + merchant_tel_no_new + "&merchant_license=" + merchant_license_new + "&price=" + price + "&road_distance=" + road_distance + "&duration=" + duration + "&coin=" + use_coin;
							
							// Logs only the text before '?', so the query with phone and addresses
							// is not printed.
							System.out.println("url = " + url.substring(0, url.indexOf('?')));
							
							// The reply is read as a map in which success and id must be Integers.
							// The id is stored as customer_id under BaseActivity, then the spinner
							// closes. A success value of 1 shows the success dialog; anything else
							// shows the failure dialog.
							Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
								
								
								public void onSuccess(HashMap<String, Object> response) {
									
									int success = ((Integer)response.get("success")).intValue();
									System.out.println("success = " + success);
									
									int id = ((Integer)response.get("id")).intValue();
									Utils.storeObject(OrderConfirmActivity.this, "BaseActivity", "customer_id", String.valueOf(id));
									
									if(processDialogAsyncTask != null){
										processDialogAsyncTask.close();
									}
									
									if ( success == 1 ) {
										new OrderSuccessAlertDialog(OrderConfirmActivity.this).show();
									} else {
										new OrderFailedAlertDialog(OrderConfirmActivity.this).show();
									}
									
								}
							});
							
							
							break;
						}
						
						
						// Return leg: origin and destination swapped, booked at the return time
						while(true){
							
							// Skipped when return_time is the empty string. A null return_time
							// does not match and goes on.
							if("".equals(return_time)){
								break;
							}
							
							System.out.println("register button:onClick");
							// Here a null price breaks rather than returns, since nothing follows
							// this block.
							if ( price==null ) {
								break;
								
							}
							
							
							try {
								from_region_encoded = URLEncoder.encode(from_region, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								from_address_encoded = URLEncoder.encode(from_address, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								to_region_encoded = URLEncoder.encode(to_region, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								to_address_encoded = URLEncoder.encode(to_address, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							if(currentViaId != -1){
								try {
									via_encoded = URLEncoder.encode(via, "UTF-8");
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
							try {
								stop_encoded = URLEncoder.encode(stop, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							
							// The zero check below uses the outbound price even though this leg is
							// posted with price 0, so a rejected quote stops both legs.
							try {
								price_double = Double.parseDouble(price);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							
							try {
								Integer.parseInt(booking_time.substring(0, 4));
								booking_time_new = booking_time;
								
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								return_time_new = return_time;
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								merchant_name_new = URLEncoder.encode(merchant_name, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								merchant_tel_no_new = URLEncoder.encode(merchant_tel_no, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								merchant_license_new = URLEncoder.encode(merchant_license, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								distance_double = Double.parseDouble(road_distance);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								duration_double = Double.parseDouble(duration);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if(distance_double == 0.0 || price_double == 0.0 || duration_double == 0.0){
								((TextView)findViewById(R.id.price_textview)).setText(String.valueOf(price_double));
								((TextView)findViewById(R.id.distance_textview)).setText(String.valueOf(distance_double));
								
								new DistanceFailedAlertDialog(getString(R.string.alert_distance_calculate_failed), OrderConfirmActivity.this).show();
								break;
							}
							
							// Replaces processDialogAsyncTask while the outbound task may still be
							// sleeping. Both tasks share progressDialog, and this onPreExecute
							// cancels the outbound spinner. As a result there is a single spinner,
							// and the first reply or wake-up closes it.
							processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.upload_in_progress));
							processDialogAsyncTask.execute();
							
							
							// From and to are swapped in both region and address, booking_time
							// carries the return time, and price is sent as 0. The masking and
							// every other parameter match the outbound URL.
							String url = "https://www.booking.example/app/InsertCustomerServlet?member_type=0" + "&device_type=0&user_id=" + ((Integer)getMe().get("id")).intValue() + "&service_type=" + service_type + "&country=" + country_code + "&name=" + country_code + " " + tel_no.substring(0, tel_no.length() - 4) + "xxxx&user_name=" + country_code + " " + tel_no.substring(0, tel_no.length() - 4) + "xxxx&user_tel_no=" + country_code + tel_no + "&from_region=" + to_region_encoded + "&to_region=" + from_region_encoded + "&from_address=" + to_address_encoded + "&to_address=" + from_address_encoded + "&via=" + via_encoded + "&port=" + currentViaId + "&stop=" + stop_encoded + "&latitude=" + currentLatitude + "&longitude=" + currentLongitude + "&passenger_amount=" + passenger_amount + "&booking_time=" + return_time_new + "&merchant_id=-1&merchant_name=" + merchant_name_new + "&merchant_tel_no=" + merchant_tel_no_new + "&merchant_license=" + merchant_license_new + "&price=" + 0 + "&road_distance=" + road_distance + "&duration=" + duration + "&coin=" + use_coin;
							
							System.out.println("url = " + url.substring(0, url.indexOf('?')));
							
							// This reply only stores customer_id and closes the spinner; no dialog
							// is shown for this leg. If it arrives after the outbound reply, its
							// id overwrites the stored one.
							Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
								
								
								public void onSuccess(HashMap<String, Object> response) {
									
									int success = ((Integer)response.get("success")).intValue();
									System.out.println("success = " + success);
									
									int id = ((Integer)response.get("id")).intValue();
									Utils.storeObject(OrderConfirmActivity.this, "BaseActivity", "customer_id", String.valueOf(id));
									
									if(processDialogAsyncTask != null){
										processDialogAsyncTask.close();
									}
									
								}
							});
							
							
							break;
						}
					} else {

						String from_region_encoded = "";
						String from_address_encoded = "";
						String to_region_encoded = "";
						String to_address_encoded = "";
						String via_encoded = "";
						String stop_encoded = "0";
						double price_double = 0.0;
						double distance_double = 0.0;
						double duration_double = 0.0;
						String booking_time_new = "";
						String return_time_new = "";
						String merchant_name_new = "";
						String merchant_tel_no_new = "";
						String merchant_license_new = "";
						
						while(true){
							System.out.println("register button:onClick");
							// Here a null price breaks, and the block is the last statement, so
							// the handler ends.
							if ( price==null ) {
								break;
								
							}
							
							
							try {
								from_region_encoded = URLEncoder.encode(from_region, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								from_address_encoded = URLEncoder.encode(from_address, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								to_region_encoded = URLEncoder.encode(to_region, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								to_address_encoded = URLEncoder.encode(to_address, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							if(currentViaId != -1){
								try {
									via_encoded = URLEncoder.encode(via, "UTF-8");
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
							try {
								stop_encoded = URLEncoder.encode(stop, "UTF-8");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							
							try {
								price_double = Double.parseDouble(price);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							
							try {
								Integer.parseInt(booking_time.substring(0, 4));
								booking_time_new = booking_time;
								
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								return_time_new = return_time;
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								merchant_name_new = URLEncoder.encode(merchant_name, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								merchant_tel_no_new = URLEncoder.encode(merchant_tel_no, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								merchant_license_new = URLEncoder.encode(merchant_license, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								distance_double = Double.parseDouble(road_distance);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								duration_double = Double.parseDouble(duration);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if(distance_double == 0.0 || price_double == 0.0 || duration_double == 0.0){
								((TextView)findViewById(R.id.price_textview)).setText(String.valueOf(price_double));
								((TextView)findViewById(R.id.distance_textview)).setText(String.valueOf(distance_double));
								
								new DistanceFailedAlertDialog(getString(R.string.alert_distance_calculate_failed), OrderConfirmActivity.this).show();
								break;
							}
							
							processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.upload_in_progress));
							processDialogAsyncTask.execute();
							
							
							// Same as the outbound line URL plus return_time. For chartered trips,
							// return_time holds the value shown under the booking-hour title.
							String url = "https://www.booking.example/app/InsertCustomerServlet?member_type=0" + "&device_type=0&user_id=" + ((Integer)getMe().get("id")).intValue() + "&service_type=" + service_type + "&country=" + country_code + "&name=" + country_code + " " + tel_no.substring(0, tel_no.length() - 4) + "xxxx&user_name=" + country_code + " " + tel_no.substring(0, tel_no.length() - 4) + "xxxx&user_tel_no=" + country_code + tel_no + "&from_region=" + from_region_encoded + "&to_region=" + to_region_encoded + "&from_address=" + from_address_encoded + "&to_address=" + to_address_encoded + "&via=" + via_encoded + "&port=" + currentViaId + "&stop=" + stop_encoded + "&latitude=" + currentLatitude + "&longitude=" + currentLongitude + "&passenger_amount=" + passenger_amount + "&booking_time=" + booking_time_new + "&return_time=" + return_time_new + "&merchant_id=-1&merchant_name=" + merchant_name_new + "&merchant_tel_no=" + merchant_tel_no_new + "&merchant_license=" + merchant_license_new + "&price=" + price + "&road_distance=" + road_distance + "&duration=" + duration + "&coin=" + use_coin;
							
							System.out.println("url = " + url.substring(0, url.indexOf('?')));
							
							// Same reply handling as the outbound line order: store customer_id,
							// close the spinner, then show the success or failure dialog.
							Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
								
								
								public void onSuccess(HashMap<String, Object> response) {
									
									int success = ((Integer)response.get("success")).intValue();
									System.out.println("success = " + success);
									
									int id = ((Integer)response.get("id")).intValue();
									Utils.storeObject(OrderConfirmActivity.this, "BaseActivity", "customer_id", String.valueOf(id));
									
									if(processDialogAsyncTask != null){
										processDialogAsyncTask.close();
									}
									
									if ( success == 1 ) {
										new OrderSuccessAlertDialog(OrderConfirmActivity.this).show();
									} else {
										new OrderFailedAlertDialog(OrderConfirmActivity.this).show();
									}
									
								}
							});
							
							
							break;
						}
					}
				}
			});
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	
	@Override
	public void onPause() {
		
		super.onPause();
		
	}
	
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		System.out.println("UpdatePostActivity:onDestroy");
		
		
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		
	}
	
	
	/**
	 * Maps a checked box to 1 and an unchecked box to 0.
	 */
	public int getCheck(CheckBox checkbox){
		if(checkbox.isChecked()){
			return 1;
		} else {
			return 0;
		}
	}
	
	
	/**
	 * Only request code 2122 is handled, and resultCode is not checked. The two strings replace
	 * the coordinates sent with later orders. A null data or extras bundle throws inside the try,
	 * which leaves the previous values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("TransactionActivity:onActivityResult request = " + requestCode);
		
		switch (requestCode) {
			case 2122:
				try {
					currentLatitude = data.getExtras().getString("latitude");
					currentLongitude = data.getExtras().getString("longitude");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
		}
		
	}
	
	/**
	 * Asks the server for a quote. from_address and to_address must already be URL-encoded, and
	 * via is appended exactly as passed. booking_time, return_time, stop and passenger_amount go
	 * in unencoded. The service_type parameter shadows the field, and the callback uses the
	 * parameter.
	 */
	public void updateDistanceAndPrice(int service_type, String from_address, String to_address, String booking_time, String return_time, String via, int port, String stop, String passenger_amount){
		
		
		// A null via sends no via parameter at all; any other value is sent.
		if(via == null){
			String url = "https://www.booking.example/app/SelectDistanceServlet?member_type=0&device_type=0&from_address=" + from_address + "&to_address=" + to_address + "&service_type=" + service_type + "&booking_time=" + booking_time + "&return_time=" + return_time + "&port=" + port + "&stop=" + stop + "&passenger_amount=" + passenger_amount;
			System.out.println("url = " + url);
			// The work in this reply handler is moved to the UI thread, because it updates views
			// and the fields that the submit handler reads.
			Utils.getDataAsync(url, new ListHttpResponseHandler("data"){
				
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					
					System.out.println("success 000");
					
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							// Any exception in this block, such as a non-String value or a missing
							// data list, ends processing silently. Views already changed stay
							// changed.
							try {
								
								List<HashMap<String, Object>> data = Utils.getData(response,"data");
								
								// Only the first entry of the data list is used. An empty list
								// leaves the screen and the fields unchanged.
								if ( !data.isEmpty() ) {
									HashMap<String, Object> entry = data.get(0);
									
									// These locals shadow the fields of the same names, which is
									// why the fields are set below through
									// OrderConfirmActivity.this.
									String road_distance = (String) entry.get("road_distance");
									String duration = (String) entry.get("duration");
									String price_per_km = (String) entry.get("price_per_km");
									String price_per_km_night = (String) entry.get("price_per_km_night");
									String price = (String) entry.get("price");
									
									double price_double = 0.0;
									double distance_double = 0.0;
									double duration_double = 0.0;
									
									try {
										price_double = Double.parseDouble(price);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										distance_double = Double.parseDouble(road_distance);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										duration_double = Double.parseDouble(duration);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									// The quote is accepted only when price, distance and duration
									// all parse to nonzero numbers. Only then do the fields read
									// on submit change.
									if(distance_double != 0.0 && price_double != 0.0 && duration_double != 0.0){
										// Stores the accepted strings for submit, then shows
										// distance and price as received. Duration is divided by
										// 60 before duration_df formats it, so 1800 is shown as 30
										// in that format.
										OrderConfirmActivity.this.price = price;
										OrderConfirmActivity.this.duration = duration;
										OrderConfirmActivity.this.road_distance = road_distance;
										
										((TextView)findViewById(R.id.distance_textview)).setText(road_distance);
										((TextView)findViewById(R.id.duration_textview)).setText(duration_df.format(duration_double / 60));
										((TextView)findViewById(R.id.price_textview)).setText(price);
										
										TextView price_textview =  (TextView)findViewById(R.id.price_textview);				

										
										// Line trips show the RMB price and RMB rates under
										// per-each titles. The price field stored above, which the
										// order sends, keeps the base price.
										if(service_type == SERVICE_TYPE_LINE){
											((TextView)findViewById(R.id.price_currency_textview)).setText(R.string.currency_rmb);
											price_textview.setText((String) entry.get("price_rmb"));
											
											price_per_km = (String) entry.get("price_per_km_rmb");
											price_per_km_night = (String) entry.get("price_per_km_night_rmb");
											
											((TextView)findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_per_each);
											((TextView)findViewById(R.id.title_price_per_km_night_textview)).setText(R.string.price_per_each_night);
											
											((TextView)findViewById(R.id.price_per_km_textview)).setText(price_per_km);
											((TextView)findViewById(R.id.price_per_km_night_textview)).setText(price_per_km_night);
										} else {
										
											// An empty per-km rate switches the title to
											// price_changed and hides the rate and night-rate
											// views. Otherwise, chartered trips retitle the rate
											// as per hour and hide the night row.
											if("".equals(price_per_km)){
												((TextView)findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_changed);
												((TextView)findViewById(R.id.title_price_per_km_night_textview)).setVisibility(View.GONE);
												
												((TextView)findViewById(R.id.price_per_km_textview)).setVisibility(View.GONE);
												((TextView)findViewById(R.id.price_per_km_night_textview)).setVisibility(View.GONE);
											} else {
												if(service_type == SERVICE_TYPE_CHARTERED){
													((TextView)findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_per_hour);
													((TextView)findViewById(R.id.title_price_per_km_night_textview)).setVisibility(View.GONE);
													((TextView)findViewById(R.id.price_per_km_night_textview)).setVisibility(View.GONE);
												}
												
												((TextView)findViewById(R.id.price_per_km_textview)).setText(price_per_km);
												((TextView)findViewById(R.id.price_per_km_night_textview)).setText(price_per_km_night);
											}
										}
									} else {
										// On a rejected quote, a zero price still shows the raw
										// price and distance strings. The fields keep their
										// earlier values, empty at first, and the failure dialog
										// appears.
										if(price_double == 0){
											((TextView)findViewById(R.id.price_textview)).setText(price);
											((TextView)findViewById(R.id.distance_textview)).setText(road_distance);
										}
										
										new DistanceFailedAlertDialog(getString(R.string.alert_distance_calculate_failed), OrderConfirmActivity.this).show();
									}
								}
								
							} catch (Exception e) {
							}
							
						}
					});
					
					
					
				}
			});
		} else {
			// via is appended as passed; onCreate encodes it before calling.
			String via_encoded = "";
			via_encoded += via;

			
			String url = "https://www.booking.example/app/SelectDistanceServlet?member_type=0&device_type=0&from_address=" + from_address + "&to_address=" + to_address + "&service_type=" + service_type + "&booking_time=" + booking_time + "&return_time=" + return_time + "&via=" + via_encoded + "&port=" + port + "&stop=" + stop + "&passenger_amount=" + passenger_amount;
			System.out.println("url = " + url);
			// This handler follows the no-via branch step for step; a change to one should be
			// mirrored in the other.
			Utils.getDataAsync(url, new ListHttpResponseHandler("data"){
				
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					
					System.out.println("success 000");
					
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							try {
								
								List<HashMap<String, Object>> data = Utils.getData(response,"data");
								
								if ( !data.isEmpty() ) {
									HashMap<String, Object> entry = data.get(0);
									
									String road_distance = (String) entry.get("road_distance");
									String duration = (String) entry.get("duration");
									String price_per_km = (String) entry.get("price_per_km");
									String price_per_km_night = (String) entry.get("price_per_km_night");
									String price = (String) entry.get("price");
									
									double price_double = 0.0;
									double distance_double = 0.0;
									double duration_double = 0.0;
									
									try {
										price_double = Double.parseDouble(price);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										distance_double = Double.parseDouble(road_distance);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										duration_double = Double.parseDouble(duration);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									if(distance_double != 0.0 && price_double != 0.0 && duration_double != 0.0){
										OrderConfirmActivity.this.price = price;
										OrderConfirmActivity.this.duration = duration;
										OrderConfirmActivity.this.road_distance = road_distance;
										
										((TextView)findViewById(R.id.distance_textview)).setText(road_distance);
										((TextView)findViewById(R.id.duration_textview)).setText(duration_df.format(duration_double / 60));
										((TextView)findViewById(R.id.price_textview)).setText(price);
										
										TextView price_textview =  (TextView)findViewById(R.id.price_textview);				

										
										if(service_type == SERVICE_TYPE_LINE){
											((TextView)findViewById(R.id.price_currency_textview)).setText(R.string.currency_rmb);
											price_textview.setText((String) entry.get("price_rmb"));
											
											price_per_km = (String) entry.get("price_per_km_rmb");
											price_per_km_night = (String) entry.get("price_per_km_night_rmb");
											
											((TextView)findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_per_each);
											((TextView)findViewById(R.id.title_price_per_km_night_textview)).setText(R.string.price_per_each_night);
											
											((TextView)findViewById(R.id.price_per_km_textview)).setText(price_per_km);
											((TextView)findViewById(R.id.price_per_km_night_textview)).setText(price_per_km_night);
										} else {
										
											if("".equals(price_per_km)){
												((TextView)findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_changed);
												((TextView)findViewById(R.id.title_price_per_km_night_textview)).setVisibility(View.GONE);
												
												((TextView)findViewById(R.id.price_per_km_textview)).setVisibility(View.GONE);
												((TextView)findViewById(R.id.price_per_km_night_textview)).setVisibility(View.GONE);
											} else {
												if(service_type == SERVICE_TYPE_CHARTERED){
													((TextView)findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_per_hour);
													((TextView)findViewById(R.id.title_price_per_km_night_textview)).setVisibility(View.GONE);
													((TextView)findViewById(R.id.price_per_km_night_textview)).setVisibility(View.GONE);
												}
												
												((TextView)findViewById(R.id.price_per_km_textview)).setText(price_per_km);
												((TextView)findViewById(R.id.price_per_km_night_textview)).setText(price_per_km_night);
											}
										}
									} else {
										if(price_double == 0){
											((TextView)findViewById(R.id.price_textview)).setText(price);
											((TextView)findViewById(R.id.distance_textview)).setText(road_distance);
										}
										
										new DistanceFailedAlertDialog(getString(R.string.alert_distance_calculate_failed), OrderConfirmActivity.this).show();
									}
								}
								
							} catch (Exception e) {
							}
							
						}
					});
					
					
					
				}
			});
			
		}
		
	}
	
	
	/**
	 * Shows a caller-given message with an empty title. Its OK only dismisses.
	 */
	class DistanceFailedAlertDialog extends CustomAlertDialog {

		String message;
		
		public  DistanceFailedAlertDialog(String message, Context context){
			super(context);
			this.message = message;
			
		};
		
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
	
	/**
	 * Shown after a successful order. Its OK clears customer_id in the OrderActivity store and
	 * opens OrderActivity, or login when getMe() is null, both with CLEAR_TOP. The entry cleared
	 * here is under OrderActivity, separate from the BaseActivity entry that the order reply
	 * writes.
	 */
	class OrderSuccessAlertDialog extends CustomAlertDialog {

		public  OrderSuccessAlertDialog(Context context){
			super(context);
			
			
		};
		
		@Override
		public String getMessage() {
			return getString(R.string.alert_order_success);
		}
		@Override
		public void setOkButtonOnClick() {
		
			Utils.storeObject(OrderConfirmActivity.this, "OrderActivity", "customer_id", null);
			
			if(getMe() != null){
				Utils.storeObject(OrderConfirmActivity.this, "OrderActivity", "customer_id", null);
				Intent intent = new Intent(OrderConfirmActivity.this, OrderActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				Intent intent = new Intent(OrderConfirmActivity.this, LoginActivity2.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		
		
		@Override
		public String getTitle() {
			return "";
		}

	}
	
	/**
	 * Shown when the order reply's success is not 1. Its OK override does nothing.
	 */
	class OrderFailedAlertDialog extends CustomAlertDialog {

		public  OrderFailedAlertDialog(Context context){
			super(context);
			
			
		};
		
		@Override
		public String getMessage() {
			return getString(R.string.alert_order_failed);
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
	 * Its OK clears customer_id under OrderActivity and opens OrderListActivity with CLEAR_TOP and
	 * the moveout/movein transition.
	 */
	class TransactionSuccessAlertDialog extends CustomAlertDialog {

		
		public  TransactionSuccessAlertDialog(Context context){
			super(context);
			
			
		};
		
		@Override
		public String getMessage() {
			return getString(R.string.alert_transaction_success);
		}
		@Override
		public void setOkButtonOnClick() {
		
			Utils.storeObject(OrderConfirmActivity.this, "OrderActivity", "customer_id", null);
			Intent intent = new Intent(OrderConfirmActivity.this, OrderListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		}
		
		
		@Override
		public String getTitle() {
			return "";
		}
		
	}
	
	/**
	 * Shows the transaction-failed message with an empty title; its OK override does nothing.
	 */
	class TransactionFailedAlertDialog extends CustomAlertDialog {
		
		
		public  TransactionFailedAlertDialog(Context context){
			super(context);
			
			
		};
		
		@Override
		public String getMessage() {
			return getString(R.string.alert_transaction_failed);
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
	 * Shows a spinner with the given message, sleeps eight seconds off the UI thread, then closes
	 * the spinner. An order reply may call close() earlier.
	 */
	public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {

		String message = "";
		
		public ProcessDialogAsyncTask(String message){
			this.message = message;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
	    	
	    	
		    // Only one spinner exists at a time. A previous one that is still showing is cancelled
		    // before the new one is stored in the shared field.
		    if(progressDialog != null){
		    	if(progressDialog.isShowing()){
		    		progressDialog.cancel();
		    	}
		    	progressDialog = null;
		    }
		    
		    // Indeterminate and not cancelable by the user. It ends through close() or through the
		    // next task's onPreExecute.
		    progressDialog = ProgressDialog.show(OrderConfirmActivity.this, "", message, true,
                    false);
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
	    	
	    }
	   
	    @Override
	    protected Object doInBackground(String... params) {
	    	
	    	try {
				// The eight-second sleep limits how long the spinner stays if no reply arrives. An
				// interrupt just ends the wait early.
				Thread.sleep(8000);
			} catch (Exception e) {
			}
	    	
	        return null;
	        
	     }
	   
	    
	    /**
	     * Closes whichever dialog the shared field holds, even one a later task created. A second
	     * call does nothing, because the field is null by then.
	     */
	    public void close(){
	    	if(progressDialog != null){
	    		progressDialog.dismiss();
	    		
		    	if(progressDialog.isShowing()){
		    		progressDialog.cancel();
		    	}
		    	progressDialog = null;
	    	}
	    }
	    
	    @Override
	    protected void onPostExecute(Object result) {
	    	// Runs on the UI thread after the sleep and closes the spinner if a reply has not
	    	// already done so.
	    	close();
	    }
	}
	
	/**
	 * Shows a caller-given message with an empty title; OK only dismisses.
	 */
	class MessageAlertDialog extends CustomAlertDialog {

		String message;
		
		public  MessageAlertDialog(String message, Context context){
			super(context);
			this.message = message;
			
		};
		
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
	

	@Override
	public void onBackPressed() {
		// Finishes without any prompt, then plays the moveout/movein transition.
		finish();
		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}

}
