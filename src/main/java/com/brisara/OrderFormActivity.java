/*
 * Runs the booking form screen: it checks agreement, login and call permission, lays out four
 * service-type tabs, wires every form control, and passes the filled form to OrderConfirmActivity,
 * after a merchant lookup when a merchant name is given. A map shows the first location fix and
 * nearby merchants. Choosing regions and a via port runs calcPath, which geocodes both ends in
 * parallel and, once both coordinates are back, requests a driving route through the via point
 * that onDriveRouteSearched draws. currentServiceType decides which rows show and which time
 * picker opens. currentViaId and currentViaPoint hold the chosen port until a mode change resets
 * them. Drawer clicks only record a position, and the navigation runs in onDrawerClosed.
 */
package com.brisara;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.brisara.hk.R;

import common.GoogleAPI;
import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import overlay.DrivingRouteOverlay;

/**
 * Implements LocationSource so the map's location layer is bound to this activity, and
 * OnRouteSearchListener so results from routeSearch arrive in onDriveRouteSearched; only drive
 * routes are requested, so the bus, ride and walk callbacks stay empty.
 */
public class OrderFormActivity extends BaseActivity implements ICommon, LocationSource, RouteSearch.OnRouteSearchListener {

	/**
	 * Request code sent with the CALL_PHONE permission request in onCreate.
	 */
	public static final int PERMISSION_CALL = 1000;

	/**
	 * Spinner shared with ProcessDialogAsyncTask, which cancels any earlier one before showing a
	 * new one and sets this field back to null when it closes.
	 */
	ProgressDialog progressDialog;

	private MapView mapView = null;

	private AMap aMap = null;
	
	private MyLocationStyle myLocationStyle = null;
	
	/**
	 * Flipped on the first non-null fix in onLocationChanged, so camera placement, the
	 * own-position marker and the merchant list request happen once per activity instance.
	 */
	private boolean initGPS = false;
	
	private ProcessDialogAsyncTask processDialogAsyncTask = null;
	
	private DrawerLayout mDrawerLayout = null;
	
	private ListView mDrawerList = null;
	
	/**
	 * Drawer panel passed to closeDrawer; mDrawerList is the list inside it, and its width sets
	 * how far the content slides.
	 */
	private View mDrawer    = null;
	
	/**
	 * Previous slide offset in pixels, used only below API 11 as the start of the next
	 * TranslateAnimation, so the content moves on from where it last stopped.
	 */
	private float    lastTranslate = 0.0f;

	/**
	 * Pending drawer action, read in onDrawerClosed and reset to -1 there: 0 to 6 are menu rows,
	 * 98 comes from the login button and 99 from the logout button.
	 */
	private int position = -1;

	/**
	 * Index of the chosen port in the six-entry port arrays, or -1 for none; calcPath does nothing
	 * and submit refuses the form while it is -1.
	 */
	int currentViaId = -1;

    /**
     * Coordinates parsed from currentViaPoint by getPoint and used as the only waypoint in
     * searchRoute; resetting the via leaves this value as it was.
     */
    LatLng currentViaLng = null;
	/**
	 * Coordinate string of the chosen port, in the longitude-comma-latitude form that getPoint
	 * splits; null when no port is chosen.
	 */
	private String currentViaPoint = null;
	
	/**
	 * One of the SERVICE_TYPE constants; it picks which time rows are visible, which booking and
	 * return time dialogs open, and which value submit sends as return_time.
	 */
	int currentServiceType = SERVICE_TYPE_ONE_WAY;
	
	/**
	 * Route searcher created in initMap; its results come back to onDriveRouteSearched.
	 */
	RouteSearch routeSearch = null;

	/**
	 * Replaced on each call to getFromLonLat and getToLonLat, so it holds only the most recent
	 * searcher; each earlier request still reports to its own listener.
	 */
	GeocodeSearch geocodeSearch = null;

	/**
	 * Geocoded start point, cleared at the start of getFromLonLat and filled by its callback; the
	 * route search starts from whichever geocode callback finds both this and endLatLng set.
	 */
	LatLonPoint startLatLng = null;

	/**
	 * Geocoded destination, cleared and filled by getToLonLat in the same way as startLatLng.
	 */
	LatLonPoint endLatLng = null;

	/**
	 * Merchant rows from the latest merchant list response, each with latitude and longitude as
	 * strings; onDriveRouteSearched puts them back on the map after clearing it.
	 */
	List<HashMap<String, Object>> markerData = null;
	
	/**
	 * Reads the four address fields and starts the route calculation only when all are non-empty
	 * and a port with a non-empty coordinate string is chosen; otherwise it returns without
	 * touching the map. The work continues asynchronously through getPoint, the two geocode
	 * callbacks, searchRoute and onDriveRouteSearched.
	 */
	public void calcPath() {
		System.out.println("OrderFormActivity calcPath");

		TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
		String fromRegion = fromRegionTextView.getText().toString();
		System.out.println("OrderFormActivity from_region_textview =  " + fromRegion);
		
		TextView fromAddressTextView = (TextView)findViewById(R.id.from_address_textview);
		String fromAddress = fromAddressTextView.getText().toString();
		System.out.println("OrderFormActivity from_address_textview =  " + fromAddress);
		
		TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
		String toRegion = toRegionTextView.getText().toString();
		System.out.println("OrderFormActivity to_region_textview =  " + toRegion);
		
		TextView toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
		String toAddress = toAddressTextView.getText().toString();
		System.out.println("OrderFormActivity to_address_textview =  " + toAddress);
		
		// Every field must hold text: for example a filled start side with an empty destination
		// address skips the route, and whatever route was drawn before stays on the map.
		if (!("".equals(fromRegion) || "".equals(fromAddress) || "".equals(toRegion) || "".equals(toAddress))) {
			if (currentViaId != -1) {
				if (currentViaPoint != null) {
					if (!"".equals(currentViaPoint)) {
						getPoint(currentViaPoint, fromRegion, fromAddress, toRegion, toAddress);
					}
				}
			}			
		}
	}
	
	/**
	 * Builds the screen in a fixed order: agreement and permission prompts, login check,
	 * setContentView, header and member details, service-type tab layout, listeners for each
	 * control, then drawer, map and the news request. findViewById only finds views after
	 * setContentView, so anything touching views must stay below that call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		// A missing stored agreement flag shows the agreement dialog; its OK button stores "1"
		// under the same keys, so later launches skip it, and its leave button finishes this
		// activity.
		String agree = Utils.loadObject(OrderFormActivity.this, "agree", "agree", String.class);
		if (agree == null) {
			AgreementConfirmDialog dialog = new CustomAgreementConfirmDialog(OrderFormActivity.this);
			dialog.show();
		}

		// Asks for CALL_PHONE only when it is not already granted; the answer arrives
		// asynchronously, and onCreate carries on without waiting.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(OrderFormActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL);
		}

		
		// admin stays 0 when member data is missing, which keeps the form2 section hidden further
		// down.
		int admin = 0;
		// A null getMe(), or an id or admin entry that is absent or not an Integer, throws during
		// unboxing or casting here; the catch starts LoginActivity2.
		try {
			int id = (Integer)getMe().get("id");
			admin = (Integer)getMe().get("admin");
		}
		catch (Exception e) {
			Intent intent = new Intent(OrderFormActivity.this, LoginActivity2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		// startActivity does not stop onCreate, so after a login redirect the layout is still
		// inflated and the rest of the setup still runs.
		setContentView(R.layout.order_form_activity);

		// A stored isKeep of "1" forwards straight to OrderActivity; any other value, including
		// null, stays on the form.
		String isKeep = Utils.loadObject(OrderFormActivity.this, "OrderActivity", "isKeep", String.class);
		if ("1".equals(isKeep)) {
			Intent intent = new Intent(OrderFormActivity.this, OrderActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}		
		
		TextView titleTextView = (TextView)findViewById(R.id.title_textview);
		titleTextView.setText(R.string.title_order_form);
		
		
		try {
			// Unboxing an absent id throws here, so a missing member skips the whole header block
			// before any view is filled; the catch only prints the stack trace, and the header
			// views keep their layout defaults.
			int id = (Integer)getMe().get("id");
			
			TextView accountTextView = (TextView)findViewById(R.id.account_textview);
			String account = (String)getMe().get("name");
			// Masks the last four characters of names longer than four: "98765432" becomes
			// "9876xxxx". A name of four characters or fewer is shown unchanged.
			if (account != null && account.length() > 4 ) {
				account = account.substring(0, account.length() -4) + "xxxx";
			}
			accountTextView.setText(account);
			
			
			// A coin value that is not an Integer throws ClassCastException into the catch below
			// and skips the rest of the header; a missing value is shown as the text "null".
			TextView coinTextView = (TextView)findViewById(R.id.coin_textview);
			coinTextView.setText(String.valueOf((Integer)getMe().get("coin")));
			coinTextView.setClickable(true);
			// Reacts on ACTION_DOWN instead of waiting for a click, and returning true consumes
			// every touch event on the view, so the click flag set above has no listener to call.
			coinTextView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
		            if (event.getAction() == MotionEvent.ACTION_DOWN) {					
				        Intent intent = new Intent(OrderFormActivity.this, GiftListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
				        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
					return true;
				}
			});

			TextView coin0TextView = (TextView)findViewById(R.id.coin0_textview);
			coin0TextView.setText(String.valueOf((Integer)getMe().get("coin0")));
			coin0TextView.setClickable(true);
			coin0TextView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
		            if (event.getAction() == MotionEvent.ACTION_DOWN) {					
				        Intent intent = new Intent(OrderFormActivity.this, GiftListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
				        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
					return true;
				}
			});
			
			
			// icon_path is appended to a fixed base, so a missing path leaves the text "null" at
			// the end of the URL.
			String picUrl = "https://www.booking.example/app" + (String)getMe().get("icon_path");
			System.out.println("setListItemView url = " + picUrl);
			
			// The view update is posted through runOnUiThread so it runs on the main thread
			// whichever thread delivers the bitmap; the image view becomes visible only once a
			// bitmap has loaded.
			Utils.getImageAsync(picUrl, new ImageHttpResponseHandler() {
				@Override
				public void onSuccessLoadBitmap(final Bitmap b) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.member_imageview).setVisibility(View.VISIBLE);
							ImageView memberImageView = (ImageView)findViewById(R.id.member_imageview);
							memberImageView.setImageBitmap(Utils.getCircularBitmap(b));
						}
					});
				}
			});
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
			
		// Set outside the try so the profile image still opens UpdateAccountActivity when the
		// member details failed to load.
		ImageView memberImageView = (ImageView)findViewById(R.id.member_imageview);
		memberImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(OrderFormActivity.this, UpdateAccountActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});		
				
		
		initButton();
		
		
		// country_code stays null when member data is missing, which leads to the else branch and
		// the default tab order.
		String countryCode = null;
		try {
			countryCode = (String)getMe().get("country_code");
		}
		catch (Exception e) {
			
		}
		
		// Country code "86" places the line-service tab first, followed by tabs 1, 2 and 0; any
		// other code keeps the order 0, 1, 2, 3. Both branches use the same spacing formula, and
		// only the order differs.
		if ("86".equals(countryCode)) {
			currentServiceType = SERVICE_TYPE_ONE_WAY;
			
			TextView serviceType3View = (TextView)findViewById(R.id.service_type3_textview);
			serviceType3View.setTextColor(getResources().getColor(R.color.red));
			// Each label is underlined over its whole length and then measured with its own paint;
			// these pixel widths drive the spacing below.
			SpannableString spanString = new SpannableString(serviceType3View.getText().toString());
			spanString.setSpan(new UnderlineSpan(), 0, serviceType3View.getText().toString().length(), 0);
			serviceType3View.setText(spanString);
			
			Rect textRect3 = new Rect();
			serviceType3View.getPaint().getTextBounds(serviceType3View.getText().toString(), 0, serviceType3View.getText().toString().length(), textRect3);
			int textWidth3 = textRect3.width();
			
			TextView serviceType1View = (TextView)findViewById(R.id.service_type1_textview);
			serviceType1View.setTextColor(getResources().getColor(R.color.black));
			SpannableString spanString1 = new SpannableString(serviceType1View.getText().toString());
			spanString1.setSpan(new UnderlineSpan(), 0, serviceType1View.getText().toString().length(), 0);
			serviceType1View.setText(spanString1);
			
			Rect textRect1 = new Rect();
			serviceType1View.getPaint().getTextBounds(serviceType1View.getText().toString(), 0, serviceType1View.getText().toString().length(), textRect1);
			int textWidth1 = textRect1.width();
			
			TextView serviceType2View = (TextView)findViewById(R.id.service_type2_textview);
			serviceType2View.setTextColor(getResources().getColor(R.color.black));
			SpannableString spanString2 = new SpannableString(serviceType2View.getText().toString());
			spanString2.setSpan(new UnderlineSpan(), 0, serviceType2View.getText().toString().length(), 0);
			serviceType2View.setText(spanString2);
			
			Rect textRect2 = new Rect();
			serviceType2View.getPaint().getTextBounds(serviceType2View.getText().toString(), 0, serviceType2View.getText().toString().length(), textRect2);
			int textWidth2 = textRect2.width();
			
			TextView serviceType0View = (TextView)findViewById(R.id.service_type0_textview);
			serviceType0View.setTextColor(getResources().getColor(R.color.black));
			SpannableString spanString0 = new SpannableString(serviceType0View.getText().toString());
			spanString0.setSpan(new UnderlineSpan(), 0, serviceType0View.getText().toString().length(), 0);
			serviceType0View.setText(spanString0);
			
			Rect textRect0 = new Rect();
			serviceType0View.getPaint().getTextBounds(serviceType0View.getText().toString(), 0, serviceType0View.getText().toString().length(), textRect0);
			int textWidth0 = textRect0.width();
			
			// Space left after a fixed 100 dp block, 22 dp of margins and the four text widths is
			// shared out as gaps. Example: a 1080 px screen at 3 px per dp has 300 + 66 = 366 px
			// fixed; with text widths summing to 400 px, usedWidth is 766 and each gap is (1080 −
			// 766) / 3 ≈ 104.7 px.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			float width = Utils.convertDpToPixel(100, OrderFormActivity.this);
			float screenWidth = size.x;
			float margin = Utils.convertDpToPixel(12, OrderFormActivity.this) + Utils.convertDpToPixel(8, OrderFormActivity.this) + Utils.convertDpToPixel(2, OrderFormActivity.this);

			float usedWidth = width + margin + textWidth0 + textWidth1 + textWidth2 + textWidth3;
			
			// Divided by three because four tabs have three gaps between them.
			float serviceTypeLayoutWidth = (screenWidth - usedWidth) / 3.0f;
			
			System.out.println("service_type_layout width = " + serviceTypeLayoutWidth);
			
			// Tabs are placed by left margin only: tab k starts at 4 dp plus the widths of the
			// tabs before it plus k gaps. Continuing the example, with 4 dp = 12 px and a first
			// tab 100 px wide, the second tab starts at (int)(12 + 100 + 104.7) = 216 px.
			int startPos = (int)Utils.convertDpToPixel(4, OrderFormActivity.this);
			
			int pos = startPos;
			TextView serviceType3Layout = (TextView)findViewById(R.id.service_type3_textview);			
			RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params3.setMargins(pos, params3.topMargin, 0, 0);
			serviceType3Layout.setLayoutParams(params3);
			
			// pos adds up only the text widths of tabs already placed; the gap multiple is added
			// per tab when each margin is set.
			pos += textWidth3;
			TextView serviceType1Layout = (TextView)findViewById(R.id.service_type1_textview);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params1.setMargins((int)(pos + serviceTypeLayoutWidth), params1.topMargin, 0, 0);
			serviceType1Layout.setLayoutParams(params1);
			
			pos += textWidth1;
			TextView serviceType2Layout = (TextView)findViewById(R.id.service_type2_textview);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params2.setMargins((int)(pos + serviceTypeLayoutWidth * 2), params2.topMargin, 0, 0);
			serviceType2Layout.setLayoutParams(params2);
			
			pos += textWidth2;
			TextView serviceType0Layout = (TextView)findViewById(R.id.service_type0_textview);
			RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params0.setMargins((int)(pos + serviceTypeLayoutWidth * 3), params0.topMargin, 0, 0);
			serviceType0Layout.setLayoutParams(params0);

			// After layout, the highlight moves to the one-way tab so the red label matches
			// currentServiceType, replacing the red set on the line-service tab above.
			currentServiceType = SERVICE_TYPE_ONE_WAY;
			((TextView)findViewById(R.id.service_type0_textview)).setTextColor(getResources().getColor(R.color.red));
			((TextView)findViewById(R.id.service_type1_textview)).setTextColor(getResources().getColor(R.color.black));
			((TextView)findViewById(R.id.service_type2_textview)).setTextColor(getResources().getColor(R.color.black));
			((TextView)findViewById(R.id.service_type3_textview)).setTextColor(getResources().getColor(R.color.black));

			// Return time and booking hour rows belong to the two-way and chartered modes, so the
			// one-way start hides them.
			findViewById(R.id.return_time_linearlayout).setVisibility(View.GONE);
			findViewById(R.id.return_time_relativelayout).setVisibility(View.GONE);
			
			findViewById(R.id.booking_hour_linearlayout).setVisibility(View.GONE);
			findViewById(R.id.booking_hour_relativelayout).setVisibility(View.GONE);

			// The address and via fields are emptied and enabled, which is the same reset the mode
			// listeners perform, leaving a known one-way state.
			TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
			fromRegionTextView.setText("");  
			fromRegionTextView.setEnabled(true);  
			
			TextView fromAddressTextView = (TextView)findViewById(R.id.from_address_textview);
			fromAddressTextView.setText("");  
			fromAddressTextView.setEnabled(true);  
			
			TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
			toRegionTextView.setText("");  
			toRegionTextView.setEnabled(true);  
			
			TextView toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
			toAddressTextView.setText("");  
			toAddressTextView.setEnabled(true);  
			
			((TextView)findViewById(R.id.title_via)).setEnabled(true);  			
			TextView viaTextView = (TextView)findViewById(R.id.via_textview);
			viaTextView.setText("");  
			viaTextView.setEnabled(true);  

			findViewById(R.id.remove_from_address_button).setEnabled(true);
			findViewById(R.id.from_address_voice_button).setEnabled(true);
			findViewById(R.id.remove_to_address_button).setEnabled(true);
			findViewById(R.id.to_address_voice_button).setEnabled(true);
			findViewById(R.id.remove_via_button).setEnabled(true);
			currentViaId = -1;
			currentViaPoint = null;			
		}
		else {	
			// Default order with the one-way tab highlighted; unlike the "86" branch, this path
			// does not clear the address fields.
			currentServiceType = SERVICE_TYPE_ONE_WAY;
			TextView serviceType0View = (TextView)findViewById(R.id.service_type0_textview);
			serviceType0View.setTextColor(getResources().getColor(R.color.red));
			SpannableString spanString0 = new SpannableString(serviceType0View.getText().toString());
			spanString0.setSpan(new UnderlineSpan(), 0, serviceType0View.getText().toString().length(), 0);
			serviceType0View.setText(spanString0);
			
			Rect textRect0 = new Rect();
			serviceType0View.getPaint().getTextBounds(serviceType0View.getText().toString(), 0, serviceType0View.getText().toString().length(), textRect0);
			int textWidth0 = textRect0.width();
			
			TextView serviceType1View = (TextView)findViewById(R.id.service_type1_textview);
			serviceType1View.setTextColor(getResources().getColor(R.color.black));
			SpannableString spanString1 = new SpannableString(serviceType1View.getText().toString());
			spanString1.setSpan(new UnderlineSpan(), 0, serviceType1View.getText().toString().length(), 0);
			serviceType1View.setText(spanString1);
			
			Rect textRect1 = new Rect();
			serviceType1View.getPaint().getTextBounds(serviceType1View.getText().toString(), 0, serviceType1View.getText().toString().length(), textRect1);
			int textWidth1 = textRect1.width();
			
			TextView serviceType2View = (TextView)findViewById(R.id.service_type2_textview);
			serviceType2View.setTextColor(getResources().getColor(R.color.black));
			SpannableString spanString2 = new SpannableString(serviceType2View.getText().toString());
			spanString2.setSpan(new UnderlineSpan(), 0, serviceType2View.getText().toString().length(), 0);
			serviceType2View.setText(spanString2);
			
			Rect textRect2 = new Rect();
			serviceType2View.getPaint().getTextBounds(serviceType2View.getText().toString(), 0, serviceType2View.getText().toString().length(), textRect2);
			int textWidth2 = textRect2.width();
			
			TextView serviceType3View = (TextView)findViewById(R.id.service_type3_textview);
			serviceType3View.setTextColor(getResources().getColor(R.color.black));
			SpannableString spanString3 = new SpannableString(serviceType3View.getText().toString());
			spanString3.setSpan(new UnderlineSpan(), 0, serviceType3View.getText().toString().length(), 0);
			serviceType3View.setText(spanString3);
			
			Rect textRect3 = new Rect();
			serviceType3View.getPaint().getTextBounds(serviceType3View.getText().toString(), 0, serviceType3View.getText().toString().length(), textRect3);
			int textWidth3 = textRect3.width();
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			float width = Utils.convertDpToPixel(100, OrderFormActivity.this);
			float screenWidth = size.x;
			float margin = Utils.convertDpToPixel(12, OrderFormActivity.this) + Utils.convertDpToPixel(8, OrderFormActivity.this) + Utils.convertDpToPixel(2, OrderFormActivity.this);

			float usedWidth = width + margin + textWidth0 + textWidth1 + textWidth2 + textWidth3;
			
			float serviceTypeLayoutWidth = (screenWidth - usedWidth) / 3.0f;
			
			System.out.println("service_type_layout width = " + serviceTypeLayoutWidth);
			
			int startPos = (int)Utils.convertDpToPixel(4, OrderFormActivity.this);
			
			int pos = startPos;
			// Tab 0 sits at 4 dp, and tabs 1, 2 and 3 follow, each after the widths before it plus
			// one more gap.
			TextView serviceType0Layout = (TextView)findViewById(R.id.service_type0_textview);			
			RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params0.setMargins(pos, params0.topMargin, 0, 0);
			serviceType0Layout.setLayoutParams(params0);
			
			pos += textWidth0;
			TextView serviceType1Layout = (TextView)findViewById(R.id.service_type1_textview);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params1.setMargins((int)(pos + serviceTypeLayoutWidth), params1.topMargin, 0, 0);
			serviceType1Layout.setLayoutParams(params1);
			
			pos += textWidth1;
			TextView serviceType2Layout = (TextView)findViewById(R.id.service_type2_textview);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params2.setMargins((int)(pos + serviceTypeLayoutWidth * 2), params2.topMargin, 0, 0);
			serviceType2Layout.setLayoutParams(params2);
			
			pos += textWidth2;
			TextView serviceType3Layout = (TextView)findViewById(R.id.service_type3_textview);
			RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params3.setMargins((int)(pos + serviceTypeLayoutWidth * 3), params3.topMargin, 0, 0);
			serviceType3Layout.setLayoutParams(params3);
		}

		
		// Both optional rows start hidden because every start path leaves the form in one-way
		// mode.
		findViewById(R.id.return_time_linearlayout).setVisibility(View.GONE);
		findViewById(R.id.return_time_relativelayout).setVisibility(View.GONE);
		
		findViewById(R.id.booking_hour_linearlayout).setVisibility(View.GONE);
		findViewById(R.id.booking_hour_relativelayout).setVisibility(View.GONE);
		
		
		
		// Only an admin value of 1 shows form2_linearlayout; any other value, including the
		// default 0 after a failed member lookup, hides it.
		if (admin == 1) {
			findViewById(R.id.form2_linearlayout).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.form2_linearlayout).setVisibility(View.GONE);
		}
		
		// The tab listeners share one pattern: remember the previous type, set the new one,
		// recolour the four labels, toggle the time rows, then either clear the locked
		// line-service fields or just re-enable them, and finally drop the via selection.
		View serviceType0View = findViewById(R.id.service_type0_textview);
		if (serviceType0View != null) {
			serviceType0View.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// prev is read before the change so the listener can tell whether the fields
					// hold a locked line-service route.
					int prev = currentServiceType;
										
					currentServiceType = SERVICE_TYPE_ONE_WAY;
					((TextView)findViewById(R.id.service_type0_textview)).setTextColor(getResources().getColor(R.color.red));
					((TextView)findViewById(R.id.service_type1_textview)).setTextColor(getResources().getColor(R.color.black));
					((TextView)findViewById(R.id.service_type2_textview)).setTextColor(getResources().getColor(R.color.black));
					((TextView)findViewById(R.id.service_type3_textview)).setTextColor(getResources().getColor(R.color.black));
	
	
					findViewById(R.id.return_time_linearlayout).setVisibility(View.GONE);
					findViewById(R.id.return_time_relativelayout).setVisibility(View.GONE);

					findViewById(R.id.booking_hour_linearlayout).setVisibility(View.GONE);
					findViewById(R.id.booking_hour_relativelayout).setVisibility(View.GONE);
					

					// In the line service the address and via fields hold a fixed route and are
					// disabled, so leaving it clears them and re-enables the stop buttons it
					// turned off; from any other type the existing text is kept.
					if (prev == SERVICE_TYPE_LINE) {
						TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
						fromRegionTextView.setText("");  
						fromRegionTextView.setEnabled(true);  
						
						TextView fromAddressTextView = (TextView)findViewById(R.id.from_address_textview);
						fromAddressTextView.setText("");  
						fromAddressTextView.setEnabled(true);  
						
						TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
						toRegionTextView.setText("");  
						toRegionTextView.setEnabled(true);  
						
						TextView toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
						toAddressTextView.setText("");  
						toAddressTextView.setEnabled(true);  

						((TextView)findViewById(R.id.title_via)).setEnabled(true);  			
						TextView viaTextView = (TextView)findViewById(R.id.via_textview);
						viaTextView.setText("");  
						viaTextView.setEnabled(true);  
						
						// Only the line service disables the stop buttons, so only this path turns
						// them back on.
						findViewById(R.id.stop_minus_button).setEnabled(true);
						findViewById(R.id.stop_plus_button).setEnabled(true); 
					}
					else {
						((TextView)findViewById(R.id.from_region_textview)).setEnabled(true);
						((TextView)findViewById(R.id.from_address_textview)).setEnabled(true);
						((TextView)findViewById(R.id.to_region_textview)).setEnabled(true);
						((TextView)findViewById(R.id.to_address_textview)).setEnabled(true);
						((TextView)findViewById(R.id.title_via)).setEnabled(true);
						((TextView)findViewById(R.id.via_textview)).setEnabled(true);
					}
					

					// These buttons are enabled in every case because the line service disables
					// them when it locks a route.
					findViewById(R.id.remove_from_address_button).setEnabled(true);
					findViewById(R.id.from_address_voice_button).setEnabled(true);
					findViewById(R.id.remove_to_address_button).setEnabled(true);
					findViewById(R.id.to_address_voice_button).setEnabled(true);
					findViewById(R.id.remove_via_button).setEnabled(true);
								
					// The via choice is dropped on every mode change, so submit accepts the form
					// only after a port is picked again.
					currentViaId = -1;
					currentViaPoint = null;
				}
			});
		}
		
		View serviceType1View = findViewById(R.id.service_type1_textview);
		if (serviceType1View != null) {
			serviceType1View.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int prev = currentServiceType;

					
					// Two-way shows the return time row together with its required star, and
					// submit enforces a return time for this type.
					currentServiceType = SERVICE_TYPE_TWO_WAY;
					((TextView)findViewById(R.id.service_type1_textview)).setTextColor(getResources().getColor(R.color.red));
					((TextView)findViewById(R.id.service_type0_textview)).setTextColor(getResources().getColor(R.color.black));
					((TextView)findViewById(R.id.service_type2_textview)).setTextColor(getResources().getColor(R.color.black));
					((TextView)findViewById(R.id.service_type3_textview)).setTextColor(getResources().getColor(R.color.black));


					findViewById(R.id.return_time_linearlayout).setVisibility(View.VISIBLE);
					findViewById(R.id.return_time_relativelayout).setVisibility(View.VISIBLE);
					// The star marks the return time as required; the line service shows the same
					// row without it.
					findViewById(R.id.return_time_star).setVisibility(View.VISIBLE);
					findViewById(R.id.booking_hour_linearlayout).setVisibility(View.GONE);
					findViewById(R.id.booking_hour_relativelayout).setVisibility(View.GONE);


					// Same rule as the one-way tab: the locked route is cleared only when leaving
					// the line service.
					if (prev == SERVICE_TYPE_LINE) {
						TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
						fromRegionTextView.setText("");  
						fromRegionTextView.setEnabled(true);  
						
						TextView fromAddressTextView = (TextView)findViewById(R.id.from_address_textview);
						fromAddressTextView.setText("");  
						fromAddressTextView.setEnabled(true);  
						
						TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
						toRegionTextView.setText("");  
						toRegionTextView.setEnabled(true);  
						
						TextView toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
						toAddressTextView.setText("");  
						toAddressTextView.setEnabled(true);  

						((TextView)findViewById(R.id.title_via)).setEnabled(true);  			
						TextView viaTextView = (TextView)findViewById(R.id.via_textview);
						viaTextView.setText("");  
						viaTextView.setEnabled(true);  						

						findViewById(R.id.stop_minus_button).setEnabled(true);
						findViewById(R.id.stop_plus_button).setEnabled(true); 
					}
					else {
						((TextView)findViewById(R.id.from_region_textview)).setEnabled(true);
						((TextView)findViewById(R.id.from_address_textview)).setEnabled(true);
						((TextView)findViewById(R.id.to_region_textview)).setEnabled(true);
						((TextView)findViewById(R.id.to_address_textview)).setEnabled(true);
						((TextView)findViewById(R.id.title_via)).setEnabled(true);
						((TextView)findViewById(R.id.via_textview)).setEnabled(true);
					}
					

					findViewById(R.id.remove_from_address_button).setEnabled(true);
					findViewById(R.id.from_address_voice_button).setEnabled(true);
					findViewById(R.id.remove_to_address_button).setEnabled(true);
					findViewById(R.id.to_address_voice_button).setEnabled(true);
					findViewById(R.id.remove_via_button).setEnabled(true);
								
					currentViaId = -1;
					currentViaPoint = null;
				}
			});
		}
		
		View serviceType2View = findViewById(R.id.service_type2_textview);
		if (serviceType2View != null) {
			serviceType2View.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int prev = currentServiceType;
					
					
					// Chartered shows the booking hour row instead of return time, and submit
					// sends its hour count in the return_time extra.
					currentServiceType = SERVICE_TYPE_CHARTERED;
					((TextView)findViewById(R.id.service_type2_textview)).setTextColor(getResources().getColor(R.color.red));
					((TextView)findViewById(R.id.service_type0_textview)).setTextColor(getResources().getColor(R.color.black));
					((TextView)findViewById(R.id.service_type1_textview)).setTextColor(getResources().getColor(R.color.black));
					((TextView)findViewById(R.id.service_type3_textview)).setTextColor(getResources().getColor(R.color.black));

					
					findViewById(R.id.return_time_linearlayout).setVisibility(View.GONE);
					findViewById(R.id.return_time_relativelayout).setVisibility(View.GONE);
					
					findViewById(R.id.booking_hour_linearlayout).setVisibility(View.VISIBLE);
					findViewById(R.id.booking_hour_relativelayout).setVisibility(View.VISIBLE);
					

					// Same clearing rule as the other tabs when the previous mode was the line
					// service.
					if (prev == SERVICE_TYPE_LINE) {
						TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
						fromRegionTextView.setText("");  
						fromRegionTextView.setEnabled(true);  
						
						TextView fromAddressTextView = (TextView)findViewById(R.id.from_address_textview);
						fromAddressTextView.setText("");  
						fromAddressTextView.setEnabled(true);  
						
						TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
						toRegionTextView.setText("");  
						toRegionTextView.setEnabled(true);  
						
						TextView toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
						toAddressTextView.setText("");  
						toAddressTextView.setEnabled(true);  

						((TextView)findViewById(R.id.title_via)).setEnabled(true);  			
						TextView viaTextView = (TextView)findViewById(R.id.via_textview);
						viaTextView.setText("");  
						viaTextView.setEnabled(true);  						

						findViewById(R.id.stop_minus_button).setEnabled(true);
						findViewById(R.id.stop_plus_button).setEnabled(true); 
					}
					else {
						((TextView)findViewById(R.id.from_region_textview)).setEnabled(true);
						((TextView)findViewById(R.id.from_address_textview)).setEnabled(true);
						((TextView)findViewById(R.id.to_region_textview)).setEnabled(true);
						((TextView)findViewById(R.id.to_address_textview)).setEnabled(true);
						((TextView)findViewById(R.id.title_via)).setEnabled(true);
						((TextView)findViewById(R.id.via_textview)).setEnabled(true);
					}
					

					findViewById(R.id.remove_from_address_button).setEnabled(true);
					findViewById(R.id.from_address_voice_button).setEnabled(true);
					findViewById(R.id.remove_to_address_button).setEnabled(true);
					findViewById(R.id.to_address_voice_button).setEnabled(true);
					findViewById(R.id.remove_via_button).setEnabled(true);
								
					currentViaId = -1;
					currentViaPoint = null;
				}
			});
		}
		
		// The line tab does not change the mode at once: service3Dialog first loads the route
		// list, and the mode switches only when a route is picked.
		View serviceType3View = findViewById(R.id.service_type3_textview);
		if (serviceType3View != null) {
			serviceType3View.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					service3Dialog();
				}
			});
		}
		
		// Resets to one-way and clears every address and via field whatever the previous type was;
		// it leaves the stop buttons' enabled state unchanged.
		View removeServiceTypeButton = findViewById(R.id.remove_service_type_button);
		if (removeServiceTypeButton != null) {
			removeServiceTypeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Unlike the tab listeners, this one does not look at the previous type.
					currentServiceType = SERVICE_TYPE_ONE_WAY;
					((TextView)findViewById(R.id.service_type0_textview)).setTextColor(getResources().getColor(R.color.red));
					((TextView)findViewById(R.id.service_type1_textview)).setTextColor(getResources().getColor(R.color.black));
					((TextView)findViewById(R.id.service_type2_textview)).setTextColor(getResources().getColor(R.color.black));
					((TextView)findViewById(R.id.service_type3_textview)).setTextColor(getResources().getColor(R.color.black));
	
	
					findViewById(R.id.return_time_linearlayout).setVisibility(View.GONE);
					findViewById(R.id.return_time_relativelayout).setVisibility(View.GONE);
					
					
					findViewById(R.id.booking_hour_linearlayout).setVisibility(View.GONE);
					findViewById(R.id.booking_hour_relativelayout).setVisibility(View.GONE);
					

					TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
					fromRegionTextView.setText("");  
					fromRegionTextView.setEnabled(true);  
					
					TextView fromAddressTextView = (TextView)findViewById(R.id.from_address_textview);
					fromAddressTextView.setText("");  
					fromAddressTextView.setEnabled(true);  
					
					TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
					toRegionTextView.setText("");  
					toRegionTextView.setEnabled(true);  
					
					TextView toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
					toAddressTextView.setText("");  
					toAddressTextView.setEnabled(true);  

					((TextView)findViewById(R.id.title_via)).setEnabled(true);  			
					TextView viaTextView = (TextView)findViewById(R.id.via_textview);
					viaTextView.setText("");  
					viaTextView.setEnabled(true);  

					findViewById(R.id.remove_from_address_button).setEnabled(true);
					findViewById(R.id.from_address_voice_button).setEnabled(true);
					findViewById(R.id.remove_to_address_button).setEnabled(true);
					findViewById(R.id.to_address_voice_button).setEnabled(true);
					findViewById(R.id.remove_via_button).setEnabled(true);
								
					currentViaId = -1;
					currentViaPoint = null;
				}
			});
		}
					
		// Region fields open a picker instead of taking typed text.
		View fromRegionTextView = findViewById(R.id.from_region_textview);
		if (fromRegionTextView != null) {
			fromRegionTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					fromRegionDialog();
				}
			});
		}

		// Request code 10000 marks voice input for the start address and 10001 for the
		// destination; onActivityResult passes both on to GoogleAPI.onActivityResult.
		View fromAddressVoiceButton = findViewById(R.id.from_address_voice_button);
		if (fromAddressVoiceButton != null) {
			fromAddressVoiceButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					GoogleAPI.startVoiceInput(OrderFormActivity.this, 10000, getString(R.string.from_address));
				}
			});
		}
		
		// A view keeps only its latest OnClickListener, so this replaces the identical one set a
		// few lines above.
		View fromRegionTextView2 = findViewById(R.id.from_region_textview);
		if (fromRegionTextView2 != null) {
			fromRegionTextView2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					fromRegionDialog();
				}
			});
		}

		// Destination region picker; like the start picker, it refuses a region equal to the other
		// side.
		View toRegionTextView = findViewById(R.id.to_region_textview);
		if (toRegionTextView != null) {
			toRegionTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toRegionDialog();
				}
			});
		}

		// The via title and the via field both open the port picker.
		View viaTextView = findViewById(R.id.title_via);
		if (viaTextView != null) {
			viaTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					viaDialog();
				}
			});
		}
		
		View viaTextView2 = findViewById(R.id.via_textview);
		if (viaTextView2 != null) {
			viaTextView2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					viaDialog();
				}
			});
		}
		
		View toAddressVoiceButton = findViewById(R.id.to_address_voice_button);
		if (toAddressVoiceButton != null) {
			toAddressVoiceButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					GoogleAPI.startVoiceInput(OrderFormActivity.this, 10001, getString(R.string.to_address));
				}
			});
		}

		// Tapping an address title focuses the editable address field below it and forces the soft
		// keyboard to stay visible.
		View fromAddressTextView = findViewById(R.id.title_from_address);
		if (fromAddressTextView != null) {
			fromAddressTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					EditText editText = (EditText)findViewById(R.id.from_address_textview);
					// requestFocus returns false when the field cannot take focus, and then
					// nothing else happens.
					if (editText.requestFocus()) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, 1);
					}
				}
			});
		}

		// Same focus-and-keyboard behaviour for the destination address field.
		View toAddressTextView = findViewById(R.id.title_to_address);
		if (toAddressTextView != null) {
			toAddressTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					EditText editText = (EditText)findViewById(R.id.to_address_textview);
					if (editText.requestFocus()) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, 1);
					}
				}
			});
		}
		
		// The line service uses the fixed-slot pickers; every other type uses the rolling
		// half-hour list that starts from now.
		View bookingTimeTextView = findViewById(R.id.title_booking_time);
		if (bookingTimeTextView != null) {
			bookingTimeTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (currentServiceType != SERVICE_TYPE_LINE) {
						bookingTimeDialog();
					}
					else {
						bookingTimeServiceType3Dialog();
					}
				}
			});
		}

		// The same type switch is bound to both the title and the value field of the booking time
		// row.
		View bookingTimeTextView2 = findViewById(R.id.booking_time_textview);
		if (bookingTimeTextView2 != null) {
			bookingTimeTextView2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (currentServiceType != SERVICE_TYPE_LINE) {
						bookingTimeDialog();
					}
					else {
						bookingTimeServiceType3Dialog();
					}
				}
			});
		}

		// Return time follows the same split as booking time: fixed slots for the line service,
		// rolling half-hours otherwise.
		View returnTimeTextView = findViewById(R.id.title_return_time);
		if (returnTimeTextView != null) {
			returnTimeTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (currentServiceType != SERVICE_TYPE_LINE) {
						returnTimeDialog();
					}
					else {
						returnTimeServiceType3Dialog();
					}
				}
			});
		}

		
		// The value field of the return time row gets the same switch as its title.
		View returnTimeTextView2 = findViewById(R.id.return_time_textview);
		if (returnTimeTextView2 != null) {
			returnTimeTextView2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (currentServiceType != SERVICE_TYPE_LINE) {
						returnTimeDialog();
					}
					else {
						returnTimeServiceType3Dialog();
					}
				}
			});
		}
		
		// The hour picker writes into hour_textview; the remove-return-time button clears it
		// together with the return time.
		View hourTextView = findViewById(R.id.hour_textview);
		if (hourTextView != null) {
			hourTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					hourDialog();
				}
			});
		}
		
		// Checks and URL-encodes each field in turn and stops at the first empty one. Empty
		// address, via, booking time and two-way return time show an alert; an empty stop count,
		// passenger count or charter hour count returns without a message. URLEncoder turns "A B"
		// into "A+B", and these encoded strings are what the intent extras carry.
		View submitButton = findViewById(R.id.submit_button);
		if (submitButton != null) {
			submitButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String fromRegion = ((TextView)findViewById(R.id.from_region_textview)).getText().toString();
					if (fromRegion == null || "".equals(fromRegion)) {
						new MessageAlertDialog(getString(R.string.alert_region_not_empty), OrderFormActivity.this).show();
						return;
					}			
					
					// UTF-8 is a charset every Java platform must support, so this catch only
					// satisfies the checked exception.
					try {
						fromRegion = URLEncoder.encode(fromRegion, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}						
					
					
					String fromAddress = ((TextView)findViewById(R.id.from_address_textview)).getText().toString();
					if (fromAddress == null || "".equals(fromAddress)) {
						new MessageAlertDialog(getString(R.string.alert_address2_not_empty), OrderFormActivity.this).show();
						return;
					}			
					
					try {
						fromAddress = URLEncoder.encode(fromAddress, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}						

					
					String toRegion = ((TextView)findViewById(R.id.to_region_textview)).getText().toString();
					if (toRegion == null || "".equals(toRegion)) {
						new MessageAlertDialog(getString(R.string.alert_region_not_empty), OrderFormActivity.this).show();
						return;
					}			
					
					try {
						toRegion = URLEncoder.encode(toRegion, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}								

					
					String toAddress = ((TextView)findViewById(R.id.to_address_textview)).getText().toString();
					if (toAddress == null || "".equals(toAddress)) {
						new MessageAlertDialog(getString(R.string.alert_address2_not_empty), OrderFormActivity.this).show();
						return;
					}			
					
					try {
						toAddress = URLEncoder.encode(toAddress, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}						

					
					String via = ((TextView)findViewById(R.id.via_textview)).getText().toString();
					// A via needs both visible text and a currentViaId other than -1, which also
					// catches text left over after a mode change reset the id.
					if (via == null || "".equals(via) || currentViaId == -1) {
						new MessageAlertDialog(getString(R.string.alert_via_not_empty), OrderFormActivity.this).show();
						return;
					}		

					try {
						via = URLEncoder.encode(via, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}	
					
					
					// Stop and passenger counts come from the stepper fields; if either is empty,
					// submit returns without an alert.
					String stop = ((TextView)findViewById(R.id.stop_textview)).getText().toString();					
					if (stop == null || "".equals(stop)) {
						return;
					}			
					
					try {
						stop = URLEncoder.encode(stop, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}	
					
					String passengerAmount = ((TextView)findViewById(R.id.passenger_amount_textview)).getText().toString();
					if (passengerAmount == null || "".equals(passengerAmount)) {
						return;
					}			
					
					try {
						passengerAmount = URLEncoder.encode(passengerAmount, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}	
					
					
					// The "now" label counts as a valid booking time; only an empty field is
					// refused.
					String bookingTime = ((TextView)findViewById(R.id.booking_time_textview)).getText().toString();
					if (bookingTime == null || "".equals(bookingTime)) {
						new MessageAlertDialog(getString(R.string.alert_booking_time_not_empty), OrderFormActivity.this).show();
						return;
					}			
					
					try {
						bookingTime = URLEncoder.encode(bookingTime, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}	
					
					
					// returnTime carries a different value per type: the required return time for
					// two-way, the required hour count for chartered, the optional return time for
					// the line service, and null for one-way, which is never put into the intent.
					String returnTime = null;
					
					if (currentServiceType == SERVICE_TYPE_TWO_WAY) {
						returnTime = ((TextView)findViewById(R.id.return_time_textview)).getText().toString();
						if (returnTime == null || "".equals(returnTime)) {
							new MessageAlertDialog(getString(R.string.alert_return_time_not_empty), OrderFormActivity.this).show();
							return;
						}			
						
						try {
							returnTime = URLEncoder.encode(returnTime, "UTF-8");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					else if (currentServiceType == SERVICE_TYPE_CHARTERED) {
						// For chartered the booking hour count is sent in place of a return time.
						returnTime = ((TextView)findViewById(R.id.booking_hour_textview)).getText().toString();
						if (returnTime == null || "".equals(returnTime)) {
							return;
						}			
						
						try {
							returnTime = URLEncoder.encode(returnTime, "UTF-8");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					else if (currentServiceType == SERVICE_TYPE_LINE) {
						
						returnTime = ((TextView)findViewById(R.id.return_time_textview)).getText().toString();
						// For the line service an empty return time is allowed and is passed on as
						// the empty string.
						if (!(returnTime == null || "".equals(returnTime))) {
							try {
								returnTime = URLEncoder.encode(returnTime, "UTF-8");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}					
					}									
					
					
					// An empty merchant name skips the lookup and goes straight to
					// OrderConfirmActivity; a non-empty one is first resolved on the server, and
					// its details are added to the extras.
					String merchantName = ((TextView)findViewById(R.id.merchant_name_textview)).getText().toString();
					if (merchantName != null && !"".equals(merchantName)) {
						try {
							merchantName = URLEncoder.encode(merchantName, "UTF-8");
						} catch (Exception e1) {
							e1.printStackTrace();
						}	
					}
					
					// merchantName is already encoded here, and "" marks the path without a
					// merchant.
					if ("".equals(merchantName)) {
						Intent intent = new Intent(OrderFormActivity.this, OrderConfirmActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra("service_type", currentServiceType);
						
						// Every address extra is the URL-encoded form built above.
						intent.putExtra("from_region", fromRegion);
						intent.putExtra("from_address", fromAddress);
						intent.putExtra("to_region", toRegion);
						intent.putExtra("to_address", toAddress);
						// via2 carries currentViaPoint as it is, unlike the other string extras,
						// which are URL-encoded.
						if (currentViaId == -1) {
							intent.putExtra("via", "");
							intent.putExtra("via2", "");
						}
						else {
							intent.putExtra("via", via);
							intent.putExtra("via2", currentViaPoint);
						}
						// port carries the via index, 0 to 5.
						intent.putExtra("port", currentViaId);
						
						intent.putExtra("stop", stop);						
						intent.putExtra("passenger_amount", passengerAmount);						
						intent.putExtra("booking_time", bookingTime);						
						// return_time is left out for one-way; for the other types it is the
						// encoded return time, the hour count or an empty string.
						if (currentServiceType != SERVICE_TYPE_ONE_WAY) {
							intent.putExtra("return_time", returnTime);						
						}
						
						intent.putExtra("merchant_name", merchantName);
						
						startActivity(intent);
				        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
					else {
						// The name is already URL-encoded, so it goes into the query string
						// unchanged.
						String url = "https://www.booking.example/app/SelectMerchantServlet?member_type=0&device_type=0&name=" + merchantName;
        				System.out.println("url = " + url);
        				// The anonymous handler below can only read final locals, so the
        				// reassigned strings are copied here; they hold the encoded values from
        				// the checks above.
        				final String from_region = fromRegion;
        				final String from_address = fromAddress;
        				final String toRegionStr = toRegion;
        				final String toAddressStr = toAddress;
        				final String viaStr = via;
        				final String stopStr = stop;
        				final String passengerAmountStr = passengerAmount;
        				final String bookingTimeStr = bookingTime;
        				final String returnTimeStr = returnTime;

        				
        				// The lookup is asynchronous and nothing blocks the form meanwhile, so the
        				// user can still edit it while the request is out.
        				Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
                			@Override
                			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                				System.out.println("refresh success 000");
                				runOnUiThread(new Runnable() {
                					public void run() {
                						
                						try {
                							// Service type and via fields are read when the
                							// response arrives, not when submit was tapped, so
                							// changes made during the request are what get sent.
                							List<HashMap<String,Object>> data = Utils.getData(response, "data");
                			    			if (data.isEmpty()) {
                								new MessageAlertDialog(getString(R.string.alert_merchant_name_not_exist), OrderFormActivity.this).show();
                			    				return;
                			    			}
                			    			
                			    			// Only the first row is used when several merchants
                			    			// match the name.
                			    			HashMap<String,Object> map = data.get(0);
                			    			
                			    			// An id that is missing or not an Integer throws, and
                			    			// the empty catch below ends the tap with no message.
                			    			int id = (Integer)map.get("id");
                			    			
                			    			String name = (String)map.get("name");                			    			
                							String license = (String)map.get("license");
                							
                			    			Intent intent = new Intent(OrderFormActivity.this, OrderConfirmActivity.class);
                							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                							intent.putExtra("service_type", currentServiceType);
                							
                							intent.putExtra("from_region", from_region);
                							intent.putExtra("from_address", from_address);
                							intent.putExtra("to_region", toRegionStr);
                							intent.putExtra("to_address", toAddressStr);
                							if (currentViaId == -1) {
                								intent.putExtra("via", "");
                								intent.putExtra("via2", "");
                							}
                							else {
                								intent.putExtra("via", viaStr);
                								intent.putExtra("via2", currentViaPoint);
                							}
                							intent.putExtra("port", currentViaId);

                							intent.putExtra("stop", stopStr);						
                							intent.putExtra("passenger_amount", passengerAmountStr);						
                							intent.putExtra("booking_time", bookingTimeStr);
               								if (currentServiceType != SERVICE_TYPE_ONE_WAY) {
               									intent.putExtra("return_time", returnTimeStr);
                							}
                							
                							// merchant_id is an int extra from the response; the
                							// other merchant fields are strings.
                							intent.putExtra("merchant_id", id);
                							intent.putExtra("merchant_name", name);
                							// The telephone extra is country_code and tel_no
                							// joined as text, so "852" and "12345678" give
                							// "85212345678"; a missing part becomes the text
                							// "null".
                							intent.putExtra("merchant_tel_no", "" + map.get("country_code") + map.get("tel_no"));
                							intent.putExtra("merchant_license", license);
               								
                							startActivity(intent);
               				        		overridePendingTransition(R.drawable.moveout, R.drawable.movein);

                						}
                						catch (Exception e) {
                							
                						}
                					}
                				});
                    		}
                			
                			// A failed lookup shows the same alert as an empty result.
                			@Override
                			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                				super.onFailure(statusCode, headers, throwable, errorResponse);
                				new MessageAlertDialog(getString(R.string.alert_merchant_name_not_exist), OrderFormActivity.this).show();
                			}
                		});			
					}
				}
			});
		}


		// Clearing only empties the text; it does not call calcPath or change the map.
		View removeFromAddressTextView = findViewById(R.id.remove_from_address_button);
		if (removeFromAddressTextView != null) {
			removeFromAddressTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((TextView)findViewById(R.id.from_region_textview)).setText("");
					((TextView)findViewById(R.id.from_address_textview)).setText("");					
				}
			});
		}

		View removeToAddressTextView = findViewById(R.id.remove_to_address_button);
		if (removeToAddressTextView != null) {
			removeToAddressTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((TextView)findViewById(R.id.to_region_textview)).setText("");					
					((TextView)findViewById(R.id.to_address_textview)).setText("");					
				}
			});
		}
		
		// Clears only the via text; currentViaId and currentViaPoint keep their values, and submit
		// then stops at the empty-via alert.
		View removeViaTextView = findViewById(R.id.remove_via_button);
		if (removeViaTextView != null) {
			removeViaTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((TextView)findViewById(R.id.via_textview)).setText("");					
				}
			});
		}
		
		// Clears the passenger count, so submit returns without a message until a count is set
		// again.
		View removePassengerCountTextView = findViewById(R.id.remove_passenger_amount_button);
		if (removePassengerCountTextView != null) {
			removePassengerCountTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((TextView)findViewById(R.id.passenger_amount_textview)).setText("");					
				}
			});
		}

		View removeBookingTimeTextView = findViewById(R.id.remove_booking_time_button);
		if (removeBookingTimeTextView != null) {
			removeBookingTimeTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((TextView)findViewById(R.id.booking_time_textview)).setText("");					
				}
			});
		}

		// Clears both the return time and the hour picked in hourDialog.
		View removeReturnTimeTextView = findViewById(R.id.remove_return_time_button);
		if (removeReturnTimeTextView != null) {
			removeReturnTimeTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((TextView)findViewById(R.id.return_time_textview)).setText("");					
					((TextView)findViewById(R.id.hour_textview)).setText("");					
				}
			});
		}
		
		
		// An empty merchant name sends submit down the direct path with no lookup.
		View removeMerchantNameTextView = findViewById(R.id.remove_merchant_name_button);
		if (removeMerchantNameTextView != null) {
			removeMerchantNameTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((TextView)findViewById(R.id.merchant_name_textview)).setText("");					
				}
			});
		}
				
		// The stop count ranges from 0 to 10: minus does nothing at 0 and plus does nothing at 10.
		View stopMinusButton = findViewById(R.id.stop_minus_button);
		if (stopMinusButton != null) {
			stopMinusButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TextView stopTextView = (TextView)findViewById(R.id.stop_textview);
					// Integer.parseInt expects the view to hold a plain integer and throws
					// NumberFormatException otherwise.
					int stop = Integer.parseInt(stopTextView.getText().toString());
					if (stop > 0) {
						stop--;
						stopTextView.setText(String.valueOf(stop));
					}
				}
			});
		}
		
		View stopPlusButton = findViewById(R.id.stop_plus_button);
		if (stopPlusButton != null) {
			stopPlusButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TextView stopTextView = (TextView)findViewById(R.id.stop_textview);
					int stop = Integer.parseInt(stopTextView.getText().toString());
					if (stop < 10) {
						stop++;
						stopTextView.setText(String.valueOf(stop));
					}
				}
			});
		}

		
		// The passenger count ranges from 1 to 7; for example, at 7 the plus button leaves the
		// text unchanged.
		View passengerAmountMinusButton = findViewById(R.id.passenger_amount_minus_button);
		if (passengerAmountMinusButton != null) {
			passengerAmountMinusButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TextView passengerAmountView = (TextView)findViewById(R.id.passenger_amount_textview);
					int passengerAmount = Integer.parseInt(passengerAmountView.getText().toString());
					if (passengerAmount > 1) {
						passengerAmount--;
						passengerAmountView.setText(String.valueOf(passengerAmount));
					}
				}
			});
		}
		
		View passengerAmountPlusButton = findViewById(R.id.passenger_amount_plus_button);
		if (passengerAmountPlusButton != null) {
			passengerAmountPlusButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TextView passengerAmountView = (TextView)findViewById(R.id.passenger_amount_textview);
					int passengerAmount = Integer.parseInt(passengerAmountView.getText().toString());
					if (passengerAmount < 7) {
						passengerAmount++;
						passengerAmountView.setText(String.valueOf(passengerAmount));
					}
				}
			});
		}

		
		// Charter hours range from 6 to 12.
		View bookingHourMinusButton = findViewById(R.id.booking_hour_minus_button);
		if (bookingHourMinusButton != null) {
			bookingHourMinusButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TextView bookingHourView = (TextView)findViewById(R.id.booking_hour_textview);
					int bookingHour = Integer.parseInt(bookingHourView.getText().toString());
					if (bookingHour > 6) {
						bookingHour--;
						bookingHourView.setText(String.valueOf(bookingHour));
					}
				}
			});
		}
		
		View bookingHourPlusButton = findViewById(R.id.booking_hour_plus_button);
		if (bookingHourPlusButton != null) {
			bookingHourPlusButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TextView bookingHourView = (TextView)findViewById(R.id.booking_hour_textview);
					int bookingHour = Integer.parseInt(bookingHourView.getText().toString());
					if (bookingHour < 12) {
						bookingHour++;
						bookingHourView.setText(String.valueOf(bookingHour));
					}
				}
			});
		}
		
				
		// The drawer and map are set up after all form listeners; initMap must run before any
		// location or route callback uses aMap.
		initMenu();
		
		// initMap needs the inflated layout and the saved state passed into onCreate.
		initMap(savedInstanceState);
		
		// Requests one news item (start 0, end 1) and shows its content in news_textview;
		// setSelected(true) is what lets a TextView set to marquee start scrolling. An empty list
		// or any parse error leaves the ticker unchanged.
		final String url = "https://www.booking.example/app/SelectNewsServlet?member_type=0&device_type=0&start=0&end=1";
		System.out.println("url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							List<HashMap<String,Object>> data = Utils.getData(response, "data");
							if (data.isEmpty()) {
								return;
							}
							
							HashMap<String,Object> map = data.get(0);
							final String content = (String)map.get("content");
							
							// This code is already on the main thread, and runOnUiThread runs the
							// action at once in that case.
							runOnUiThread(new Runnable() {
								public void run() {
									TextView newsTextView = (TextView)findViewById(R.id.news_textview);
									newsTextView.setText(content);
									newsTextView.setSelected(true);
								}
							});
						}
						catch (Exception e) {
							
						}
					}
				});
			}
		});
		// The screen ends onCreate with no port chosen, whichever branch ran above.
		currentViaId = -1;
		currentViaPoint = null;	
	}

	/**
	 * Fills the drawer with seven menu titles whose row index becomes the position code handled in
	 * onDrawerClosed, attaches a toggle that slides the content frame with the drawer, and shows
	 * either the logout or the login button depending on whether member data is stored.
	 */
	public void initMenu() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer_list);
		mDrawer     = findViewById(R.id.left_drawer);
		
		final View frame = findViewById(R.id.content_frame);
		
		// This array's order must match the checks in onDrawerClosed: 0 order form, 1 latest
		// order, 2 history, 3 account, 4 about us, 5 contact us, 6 agreement.
		String[] menuArray = { getString(R.string.title_order_form), getString(R.string.title_latest_order), getString(R.string.title_order_history), getString(R.string.title_account), getString(R.string.title_about_us), getString(R.string.title_contact_us), getString(R.string.agreement1) };
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_drawer_listview, R.id.name_textview, menuArray);
		mDrawerList.setAdapter(adapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		// Toggle subclass: the slide callback moves the content frame, and the close callback
		// carries out the pending position.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_launcher_menu, R.string.ok, R.string.ok) {
			@SuppressLint("NewApi") public void onDrawerSlide(View drawerView, float slideOffset) {
				// The content follows the drawer: at slideOffset 0.5 with a 600 px list, it is
				// shifted 300 px to the right.
				float moveFactor = (mDrawerList.getWidth() * slideOffset);
		        if (Build.VERSION.SDK_INT >= 11) {
		            frame.setTranslationX(moveFactor);
		        }
		        else {
		            // setTranslationX exists only from API 11, so older devices get a zero-length
		            // animation with fillAfter that jumps the frame from lastTranslate to the new
		            // offset and holds it there.
		            TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
		            anim.setDuration(0);
		            anim.setFillAfter(true);
		            frame.startAnimation(anim);

		            lastTranslate = moveFactor;
		        }				
			}
			
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				
				// Runs the action recorded by a drawer row or by the login or logout button once
				// the drawer has finished closing; -1 means it closed without a choice.
				if (position != -1) {
					if (position == 0) {
						Intent intent = new Intent(OrderFormActivity.this, OrderFormActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					else if (position == 1) {
						// Positions 1 and 2 need member data and fall back to the login screen;
						// before opening, the stored customer_id under OrderActivity is set to
						// null.
						if (getMe() != null) {
							Utils.storeObject(OrderFormActivity.this, "OrderActivity", "customer_id", null);
							Intent intent = new Intent(OrderFormActivity.this, OrderActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						else {
							Intent intent = new Intent(OrderFormActivity.this, LoginActivity2.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
					else if (position == 2) {
						if (getMe() != null) {
							Utils.storeObject(OrderFormActivity.this, "OrderActivity", "customer_id", null);
							Intent intent = new Intent(OrderFormActivity.this, OrderListActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						else {
							Intent intent = new Intent(OrderFormActivity.this, LoginActivity2.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}						
					}
					else if (position == 3) {
						Intent intent = new Intent(OrderFormActivity.this, UpdateAccountActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);						
					}
					else if (position == 4) {
						Intent intent = new Intent(OrderFormActivity.this, AboutUsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);						
					}
					else if (position == 5) {
						Intent intent = new Intent(OrderFormActivity.this, ContactUsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);				
					}
					else if (position == 6) {
						// Opens the agreement page in an external viewer through ACTION_VIEW.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.booking.example/agreement.html"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					else if (position == 98) {
						// 98 and 99 both delete the stored member data; 98 then opens the login
						// screen, while 99 reopens this form.
						Utils.deleteObject(OrderFormActivity.this, "me", "me");
						
						Intent intent = new Intent(OrderFormActivity.this, LoginActivity2.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					else if (position == 99) {
						Utils.deleteObject(OrderFormActivity.this, "me", "me");

						Intent intent = new Intent(OrderFormActivity.this, OrderFormActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					// Reset so that a later close without a choice does nothing.
					position = -1;
				}
			}
			
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		// setDrawerListener replaces any earlier listener, so this toggle alone receives the slide
		// and close events.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		
		View openMenuImageView = findViewById(R.id.open_menu_imageview);
        if (openMenuImageView != null) {
    		openMenuImageView.setVisibility(View.VISIBLE);
            openMenuImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Opening is posted 200 ms later through a Handler created on the main thread,
                	// so it runs on the main looper.
                	new Handler().postDelayed(openDrawerRunnable(), 200);
                }
            });
        }
		
		View closeMenuImageView = findViewById(R.id.close_menu_imageview);
        if (closeMenuImageView != null) {
            closeMenuImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			mDrawerLayout.closeDrawer(mDrawer);
                }
            });
        }
        
        findViewById(R.id.back_imageview).setVisibility(View.GONE);
        
        View logoutButton = findViewById(R.id.logout_button);
        if (logoutButton != null) {
        	logoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			position = 99;
        			mDrawerLayout.closeDrawer(mDrawer);
                }
            });
        }
        
        View loginButton = findViewById(R.id.login_button);
        if (loginButton != null) {
        	loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			position = 98;
        			mDrawerLayout.closeDrawer(mDrawer);
                }
            });
        }
               
        // Exactly one of the two buttons is visible, chosen by whether getMe() returns member data
        // at setup time.
        if (getMe() != null) {
        	findViewById(R.id.logout_button).setVisibility(View.VISIBLE);
	        findViewById(R.id.login_button).setVisibility(View.GONE);
        }
        else {
        	findViewById(R.id.logout_button).setVisibility(View.GONE);
	        findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Wraps openDrawer(Gravity.LEFT) so the open button can post it with a delay.
	 */
	private Runnable openDrawerRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		};
	}	
	
	/**
	 * Creates the map and its route searcher. mapView.onCreate must receive the saved state before
	 * getMap is called, and the activity's later lifecycle methods forward the rest. The location
	 * layer is enabled with this activity as its LocationSource.
	 */
	public void initMap(Bundle savedInstanceState) {
		mapView = (MapView) findViewById(R.id.map);  

		mapView.onCreate(savedInstanceState);// 此方法必须重写
 
		aMap = mapView.getMap(); 

		aMap.setMapType(AMap.MAP_TYPE_NORMAL);  
		
		myLocationStyle = new MyLocationStyle();
		// The location layer refreshes every 2000 ms.
		myLocationStyle.interval(2000);
		myLocationStyle.myLocationType(2);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		// Returning true consumes marker taps, so the map skips its default marker handling.
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return true;
			}
		});

		// routeSearch must exist before calcPath can reach searchRoute, so it is created here,
		// right after the map.
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);		
	}

	/**
	 * Parses the via string as longitude,latitude: "114.1,22.3" gives latitude 22.3 and longitude
	 * 114.1. It stores the point in currentViaLng and then starts both geocode lookups. A string
	 * without a comma throws ArrayIndexOutOfBoundsException, and a non-number throws
	 * NumberFormatException; neither is caught here.
	 */
	private void getPoint(String viaPoint, final String fromRegion, final String fromAddress,
								 final String toRegion, final String toAddress) {

		String[] lngLat = viaPoint.split(",");
		double latitude = Double.parseDouble(lngLat[1]);
		double longitude = Double.parseDouble(lngLat[0]);
		System.out.println("via latitude=" + latitude + ",longitude=" + longitude);

		// LatLng takes latitude first, the reverse of the string's order.
		currentViaLng = new LatLng(latitude, longitude);

		// Each lookup clears its own field before its request is sent; the route search starts
		// once both fields have been filled again.
		getFromLonLat(fromRegion, fromAddress);

		getToLonLat(toRegion, toAddress);

	}

	/**
	 * Reverse-geocodes a point and writes a shortened street part into the destination address
	 * field; the query uses a 500 m radius and the AMAP coordinate type.
	 */
	private void getAddressByLatlng(LatLng latLng) {
		LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
		RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 500, GeocodeSearch.AMAP);
		GeocodeSearch geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.getFromLocationAsyn(regeocodeQuery);
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int i) {
				// drop the leading part of the address up to the district name
				String address = result.getRegeocodeAddress().getFormatAddress().substring(7);
				// After the fixed cut, the text after the first 區 is kept and then the text after
				// the first 区, each only when found past position 0, so "AB區CD" becomes "CD".
				int index = address.indexOf("區");
				if (index > 0) {
					address = address.substring(index+1);
				}
				index = address.indexOf("区");
				if (index > 0) {
					address = address.substring(index+1);
				}

				// Copied to a final local for the main-thread runnable; the result goes into the
				// destination address, not the start address.
				final String simpleAddress = address;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
						toAddressTextView.setText(simpleAddress);
					}
				});
			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

			}
		});
	}

	/**
	 * Builds a driving query between the two geocoded points, with currentViaLng as the only
	 * waypoint when it is set; the query passes mode value 19, no avoid areas and an empty avoid
	 * road. The result arrives in onDriveRouteSearched.
	 */
	public void searchRoute(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
		System.out.println("OrderFormActivity searchRoute");

		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
				new LatLonPoint(fromLatitude, fromLongitude), new LatLonPoint(toLatitude, toLongitude));

		// points stays null when there is no via, which asks for a direct route.
		List<LatLonPoint> points = null;
		if (currentViaLng != null) {
			points = new ArrayList<LatLonPoint>();
			points.add(new LatLonPoint(currentViaLng.latitude, currentViaLng.longitude));
		}


		//定义 Route 搜索为驾车模式
		RouteSearch.DriveRouteQuery routeQuery = new RouteSearch.DriveRouteQuery(
				fromAndTo, 19, points, null, "");
		//发出驾车模式的路径查询
		routeSearch.calculateDriveRouteAsyn(routeQuery);
	}
	
	/**
	 * Clears the map, puts the merchant markers from markerData back, then draws the first
	 * returned path. aMap.clear also removes the own-position marker from the first fix, and only
	 * merchant markers are put back, each with ic_launcher_merchant_marker.
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		System.out.println("onDriveRouteSearched");

		// clear removes the previous route overlay together with every marker before anything is
		// redrawn.
		aMap.clear();

		if (markerData != null) {
			for (int i=0; i < markerData.size(); i++) {
				HashMap<String,Object> data = markerData.get(i);
				String latitude = (String)data.get("latitude");
				String longitude = (String)data.get("longitude");
				if (latitude != null && longitude != null) {
					LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

					aMap.addMarker(new MarkerOptions()
							.position(latLng)
							.title("")
							.snippet("")
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_launcher_merchant_marker)));
				}
			}
		}

		// no route found
		if (result == null || result.getPaths() == null || result.getPaths().isEmpty()) {
			return;
		}

		// Only the first path is drawn, even when several are returned.
		DrivePath path = result.getPaths().get(0);

		DrivingRouteOverlay routeOverlay = new DrivingRouteOverlay(OrderFormActivity.this, aMap, path, result.getStartPos(),
				result.getTargetPos(), null);
		// Node icons are hidden and the line is drawn in colours; the overlay spans the result's
		// start and target positions.
		routeOverlay.setNodeIconVisibility(false);
		routeOverlay.setIsColorfulline(true);
		routeOverlay.removeFromMap();
		routeOverlay.addToMap();

	}	

	/**
	 * Forward-geocodes the start address within its region. The first returned address becomes
	 * startLatLng, and if endLatLng is already set the route search starts at once.
	 */
	public void getFromLonLat(String fromRegion, String fromAddress) {
		// Cleared first, so a point from an earlier run cannot pair with the new destination.
		startLatLng = null;
		//初始化GeocodeSearch对象
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
				//对获取经纬度后操作
				if (i == 1000) {
					// Only code 1000 with a non-empty address list is acted on; in every other
					// case startLatLng stays null and no route search starts from this side.
					if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null &&
							geocodeResult.getGeocodeAddressList().size() > 0) {
						GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
						startLatLng = address.getLatLonPoint();

						// Whichever callback arrives second finds both ends set and calls
						// searchRoute; the first finds its partner still null and waits.
						if (startLatLng != null && endLatLng != null) {

							searchRoute(startLatLng.getLatitude(), startLatLng.getLongitude(),
									endLatLng.getLatitude(), endLatLng.getLongitude());
						}

					}
				}
			}

			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

			}
		});

		//查询条件
		GeocodeQuery geoQuery = new GeocodeQuery(fromAddress, fromRegion);

		// 地址查询
		geocodeSearch.getFromLocationNameAsyn(geoQuery);
	}
	
	/**
	 * Mirror of getFromLonLat for the destination: it clears and fills endLatLng and starts the
	 * route search when startLatLng is already present.
	 */
	public void getToLonLat(String toRegion, String toAddress) {
		endLatLng = null;
		//初始化GeocodeSearch对象
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
				//对获取经纬度后操作
				if (i == 1000) {
					if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null &&
							geocodeResult.getGeocodeAddressList().size() > 0) {
						GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
						endLatLng = address.getLatLonPoint();

						if (startLatLng != null && endLatLng != null) {

							searchRoute(startLatLng.getLatitude(), startLatLng.getLongitude(),
									endLatLng.getLatitude(), endLatLng.getLongitude());
						}

					}
				}
			}

			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
			}
		});
		//查询条件
		GeocodeQuery geoQuery = new GeocodeQuery(toAddress, toRegion);

		// 地址查询
		geocodeSearch.getFromLocationNameAsyn(geoQuery);	
	}
	

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The map view follows the activity lifecycle, so resume, pause, destroy and state saving
		// are each forwarded after the superclass call.
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy");
		// Releases the map view, after which aMap must not be used.
		mapView.onDestroy();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the map view store its own state in the bundle that initMap later passes back to
		// mapView.onCreate.
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * The listener passed in is not stored, so nothing is pushed back to the map's location layer
	 * through it.
	 */
	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
	}
	
	/**
	 * Required by OnRouteSearchListener; only drive routes are requested here, so this and the
	 * next two callbacks stay empty.
	 */
	public void onBusRouteSearched(BusRouteResult result, int errorCode) {
	}

	public void onRideRouteSearched(RideRouteResult result, int errorCode) {
	
	}

	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
		
	}	

	/**
	 * Maps a checkbox to 1 when checked and 0 otherwise.
	 */
	public int getCheck(CheckBox checkBox) {
		if (checkBox.isChecked()) {
			return 1;
		}
		else {
			return 0;
		}
	}	

	/**
	 * Every result, including the voice requests 10000 and 10001, goes to
	 * GoogleAPI.onActivityResult with this activity.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		GoogleAPI.onActivityResult(OrderFormActivity.this, requestCode, resultCode, data);
	}
	
	/**
	 * Offers "now" plus 168 half-hour steps, reaching 84 hours ahead. The calendar itself is never
	 * rounded: each label is the current time plus 30·i minutes with the minutes floored to 00 or
	 * 30. At 10:47 the first entries are now, 11:00 (from 11:17) and 11:30 (from 11:47).
	 */
	private void bookingTimeDialog() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		// 169 entries: one "now" label plus 168 steps.
		final String[] listStr = new String[169];
		listStr[0] = getString(R.string.now);
		
		for (int i = 1; i < listStr.length; i++) {
			// The calendar moves in exact 30-minute steps from the current time, so flooring
			// changes only the label.
			now.add(Calendar.MINUTE, 30);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			// Calendar months count from zero, hence the +1; day_df formats each part before they
			// are joined with / and :.
			listStr[i] = year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute);
		}
		
		TextView bookingTimeTextView = (TextView)findViewById(R.id.booking_time_textview);
		// Presetting "now" fills the field even if the dialog is then cancelled.
		bookingTimeTextView.setText(listStr[0]);  
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
		builder.setTitle(getString(R.string.booking_time));
		DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	TextView bookingTimeTextView = (TextView)findViewById(R.id.booking_time_textview);
		    	bookingTimeTextView.setText(listStr[item]);  
		    }
		};
		DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {}
		};
		builder.setItems(listStr, listenItem);
		builder.setNeutralButton(getString(R.string.cancel), listenCancel);

		builder.show();
	}	
	
	/**
	 * Builds fixed slots for today and tomorrow from today's midnight: 27 per day and 54 in total,
	 * including slots already past. The counter i tracks hours: two-hour steps to 08:00, half-hour
	 * steps to 11:00, hourly to 16:00, half-hour steps to 20:00, then hourly to the next midnight.
	 */
	private void bookingTimeServiceType3Dialog() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		
		// Starting at today's midnight makes the first slot 02:00 today, whatever the current
		// time.
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		
		int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
		
		List<String> list = new ArrayList<String>();

		int i = 0;
		// Each pass adds one entry and two hours to i: 02:00, 04:00, 06:00, 08:00, leaving i at 8.
		while (i < 8) {
			now.add(Calendar.MINUTE, 120);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			// minute/120*120 is 0 for every minute value from 0 to 59, so these labels show :00.
			minute = minute/120*120;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			i += 2;
		} 
		
		// Each pass adds two half-hour entries and one hour to i: 08:30 and 09:00 up to 10:30 and
		// 11:00, six entries, ending at i = 11.
		while (i < 11) {
			now.add(Calendar.MINUTE, 30);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			

			now.add(Calendar.MINUTE, 30);

			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			i++;
		}
		
		// Hourly slots 12:00 to 16:00: five entries, and i reaches 16.
		while (i < 16) {
			now.add(Calendar.MINUTE, 60);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/60*60;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			i++;
		}
		
		// Half-hour pairs from 16:30 to 20:00: eight entries, and i reaches 20.
		while (i < 20) {
			now.add(Calendar.MINUTE, 30);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			now.add(Calendar.MINUTE, 30);

			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			i++;
		}
		
		// Hourly slots 21:00, 22:00, 23:00 and 00:00 of the next day: four entries, completing the
		// first day's 27.
		while (i < 24) {
			now.add(Calendar.MINUTE, 60);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/60*60;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
		
			i++;
		}

		// i is reset while the calendar keeps its place, so the same five runs repeat from the
		// next midnight and give the second day's 27 entries.
		i = 0;
		while (i < 8) {
			now.add(Calendar.MINUTE, 120);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/120*120;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			i += 2;
		} 
		
		while (i < 11) {
			now.add(Calendar.MINUTE, 30);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			

			now.add(Calendar.MINUTE, 30);

			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			i++;
		}
		
		while (i < 16) {
			now.add(Calendar.MINUTE, 60);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/60*60;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			i++;
		}
		
		while (i < 20) {
			now.add(Calendar.MINUTE, 30);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			now.add(Calendar.MINUTE, 30);

			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
			i++;
		}
		
		while (i < 24) {
			now.add(Calendar.MINUTE, 60);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/60*60;
			list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
		
			i++;
		}
	    
		
		// Unlike bookingTimeDialog, the field is not preset, so cancelling keeps its previous
		// text.
		final String[] listStr = list.toArray(new String[list.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
		builder.setTitle(getString(R.string.booking_time));
		DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	TextView bookingTimeTextView = (TextView)findViewById(R.id.booking_time_textview);
		    	bookingTimeTextView.setText(listStr[item]);  
		    }
		};
		DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {}
		};
		// The item index maps straight into listStr, so the label shown is the value stored.
		builder.setItems(listStr, listenItem);
		builder.setNeutralButton(getString(R.string.cancel), listenCancel);

		builder.show();
	}	
	
	/**
	 * Same rolling 169-entry list as bookingTimeDialog, written to return_time_textview.
	 */
	private void returnTimeDialog() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		final String[] listStr = new String[169];
		listStr[0] = getString(R.string.now);
		
		for (int i = 1; i < listStr.length; i++) {
			now.add(Calendar.MINUTE, 30);

			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			minute = minute/30*30;
			listStr[i] = year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute);
		}
		
		TextView returnTimeTextView = (TextView)findViewById(R.id.return_time_textview);
		// Preset like the booking time field, so cancelling keeps "now".
		returnTimeTextView.setText(listStr[0]);  
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
		builder.setTitle(getString(R.string.return_time));
		DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	TextView returnTimeTextView = (TextView)findViewById(R.id.return_time_textview);
		    	returnTimeTextView.setText(listStr[item]);  
		    }
		};
		DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {}
		};
		builder.setItems(listStr, listenItem);
		builder.setNeutralButton(getString(R.string.cancel), listenCancel);

		builder.show();
	}
	
	/**
	 * Same fixed slot pattern as bookingTimeServiceType3Dialog, repeated for four days: 4 × 27 =
	 * 108 entries starting with today's 02:00.
	 */
	private void returnTimeServiceType3Dialog() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		
		int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
		
		List<String> list = new ArrayList<String>();
		
		// four days of time slots
		for (int dayIndex = 0; dayIndex < 4; dayIndex++) {
			// i restarts at 0 for each day while the calendar keeps advancing, so each pass begins
			// right after the previous day's midnight entry.
			int i = 0;
			while (i < 8) {
				now.add(Calendar.MINUTE, 120);

				int year = now.get(Calendar.YEAR);
				int month = now.get(Calendar.MONTH);
				int day = now.get(Calendar.DAY_OF_MONTH);
				hourOfDay = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
				minute = minute/120*120;
				list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
				
				i += 2;
			} 
			
			while (i < 11) {
				now.add(Calendar.MINUTE, 30);

				int year = now.get(Calendar.YEAR);
				int month = now.get(Calendar.MONTH);
				int day = now.get(Calendar.DAY_OF_MONTH);
				hourOfDay = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
				minute = minute/30*30;
				list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
				

				now.add(Calendar.MINUTE, 30);

				year = now.get(Calendar.YEAR);
				month = now.get(Calendar.MONTH);
				day = now.get(Calendar.DAY_OF_MONTH);
				hourOfDay = now.get(Calendar.HOUR_OF_DAY);
				minute = now.get(Calendar.MINUTE);
				minute = minute/30*30;
				list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
				
				i++;
			}
			
			while (i < 16) {
				now.add(Calendar.MINUTE, 60);

				int year = now.get(Calendar.YEAR);
				int month = now.get(Calendar.MONTH);
				int day = now.get(Calendar.DAY_OF_MONTH);
				hourOfDay = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
				minute = minute/60*60;
				list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
				
				i++;
			}
			
			while (i < 20) {
				now.add(Calendar.MINUTE, 30);

				int year = now.get(Calendar.YEAR);
				int month = now.get(Calendar.MONTH);
				int day = now.get(Calendar.DAY_OF_MONTH);
				hourOfDay = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
				minute = minute/30*30;
				list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
				
				now.add(Calendar.MINUTE, 30);

				year = now.get(Calendar.YEAR);
				month = now.get(Calendar.MONTH);
				day = now.get(Calendar.DAY_OF_MONTH);
				hourOfDay = now.get(Calendar.HOUR_OF_DAY);
				minute = now.get(Calendar.MINUTE);
				minute = minute/30*30;
				list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
				
				i++;
			}
			
			while (i < 24) {
				now.add(Calendar.MINUTE, 60);

				int year = now.get(Calendar.YEAR);
				int month = now.get(Calendar.MONTH);
				int day = now.get(Calendar.DAY_OF_MONTH);
				hourOfDay = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
				minute = minute/60*60;
				list.add(year + "/" + day_df.format((month+1)) + "/" + day_df.format(day) + " " + day_df.format(hourOfDay) + ":" + day_df.format(minute));
			
				i++;
			}
		}

	    
		final String[] listStr = list.toArray(new String[list.size()]);
		
		TextView returnTimeTextView = (TextView)findViewById(R.id.return_time_textview);
		// The list always has 108 entries, so listStr[0], today's 02:00 slot, exists and becomes
		// the preset value.
		returnTimeTextView.setText(listStr[0]);  
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
		builder.setTitle(getString(R.string.return_time));
		DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	TextView returnTimeTextView = (TextView)findViewById(R.id.return_time_textview);
		    	returnTimeTextView.setText(listStr[item]);  
		    }
		};
		DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {}
		};
		builder.setItems(listStr, listenItem);
		builder.setNeutralButton(getString(R.string.cancel), listenCancel);

		builder.show();
	}	
	
	/**
	 * Offers the 24 two-digit hours 00 to 23 and writes the chosen one into hour_textview; cancel
	 * leaves it unchanged.
	 */
	private void hourDialog() {
		final String[] listStr = {"00", "01", "02", "03", "04",
								  "05", "06", "07", "08", "09",
								  "10", "11", "12", "13", "14",
								  "15", "16", "17", "18", "19",
								  "20", "21", "22", "23"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
		builder.setTitle(getString(R.string.hour));
		DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	TextView hourTextView = (TextView)findViewById(R.id.hour_textview);
		    	hourTextView.setText(listStr[item]);  
		    }
		};
		DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {}
		};
		builder.setItems(listStr, listenItem);
		builder.setNeutralButton(getString(R.string.cancel), listenCancel);

		builder.show();
	}	
	
	/**
	 * Lists the 14 region names; a valid choice fills the start region and reruns calcPath.
	 */
	private void fromRegionDialog() {
		final String[] listStr = {
								getString(R.string.hk), 
								getString(R.string.zh), 
								getString(R.string.mc),
								getString(R.string.zs), 
								getString(R.string.sz), 
								getString(R.string.hz), 
								getString(R.string.dg),
								getString(R.string.gzh), 
								getString(R.string.gz), 
								getString(R.string.jm),
								getString(R.string.zq),
								getString(R.string.sd),
								getString(R.string.py),
								getString(R.string.fs)
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
		builder.setTitle(getString(R.string.region));
		DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
		    	String toRegion = toRegionTextView.getText().toString();
		    	// Picking the region already shown as the destination does nothing; the dialog
		    	// still closes and the start region stays as it was.
		    	if (listStr[item].equals(toRegion)) {
		    		return;
		    	}
		    	
		    	TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
		    	fromRegionTextView.setText(listStr[item]);

		    	// calcPath acts only when all four address fields and a via are set, so a region
		    	// change alone may draw nothing.
		    	calcPath();
		    }
		};
		DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {}
		};
		builder.setItems(listStr, listenItem);
		builder.setNeutralButton(getString(R.string.cancel), listenCancel);

		builder.show();
	}	
		
	/**
	 * Mirror of fromRegionDialog: the chosen region is refused when it equals the current start
	 * region, and otherwise is written to the destination and followed by calcPath. Both dialogs
	 * build the same list, so the comparison is between matching labels.
	 */
	private void toRegionDialog() {
		final String[] listStr = {
								getString(R.string.hk), 
								getString(R.string.zh), 
								getString(R.string.mc),
								getString(R.string.zs), 
								getString(R.string.sz), 
								getString(R.string.hz), 
								getString(R.string.dg),
								getString(R.string.gzh), 
								getString(R.string.gz), 
								getString(R.string.jm),
								getString(R.string.zq),
								getString(R.string.sd),
								getString(R.string.py),
								getString(R.string.fs)
								};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
		builder.setTitle(getString(R.string.region));
		DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {

		    	TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
		    	String fromRegion = fromRegionTextView.getText().toString();
		    	if (listStr[item].equals(fromRegion)) {
		    		return;
		    	}

		    	TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
		    	toRegionTextView.setText(listStr[item]);

				calcPath();
		    }
		};
		DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {}
		};
		builder.setItems(listStr, listenItem);
		builder.setNeutralButton(getString(R.string.cancel), listenCancel);

		builder.show();
	}	
	
	/**
	 * Two parallel six-entry arrays, linked by index: the label shown and its coordinate string.
	 * Picking a row stores the index in currentViaId and the coordinates in currentViaPoint, shows
	 * the label and reruns calcPath.
	 */
	private void viaDialog() {
		final String[] listStr = {getString(R.string.port0), 
							      getString(R.string.port1), 
							      getString(R.string.port2),
							      getString(R.string.port3), 
							      getString(R.string.port4), 
							      getString(R.string.port5)};
		
		// Entries here must use the longitude,latitude form that getPoint splits on the comma.
		final String[] portPointStr = {getString(R.string.port00), 
			      						getString(R.string.port01), 
			      						getString(R.string.port02),
			      						getString(R.string.port03), 
			      						getString(R.string.port04), 
			      						getString(R.string.port05)};		
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
		builder.setTitle(getString(R.string.via));
		DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {	    	
		    	// The index and point are stored before calcPath so the route search uses the new
		    	// via.
		    	currentViaPoint = portPointStr[item];
		    	currentViaId = item;
		    	
		    	TextView viaTextView = (TextView)findViewById(R.id.via_textview);
		    	viaTextView.setText(listStr[item]);

		    	calcPath();
		    }
		};
		DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {}
		};		
		builder.setItems(listStr, listenItem);
		builder.setNeutralButton(getString(R.string.cancel), listenCancel);

		builder.show();

	}	

	/**
	 * Fetches the route list and shows each route in both directions. A pick switches to the line
	 * service and then fills and locks the address, via and stop fields from the chosen route;
	 * until a row is picked, nothing on the form changes.
	 */
	private void service3Dialog() {
		
		final String[] portStr = {getString(R.string.port0), 
								  getString(R.string.port1), 
								  getString(R.string.port2), 
								  getString(R.string.port3), 
								  getString(R.string.port4),						
								  getString(R.string.port5)};		
		
		final String[] portPointStr = {getString(R.string.port00), 
				  					   getString(R.string.port01), 
				  					   getString(R.string.port02),
				  					   getString(R.string.port03), 
				  					   getString(R.string.port04), 
				  					   getString(R.string.port05)};						
		
        // The route list is loaded again each time the line tab is tapped.
        String url = "https://www.booking.example/app/SelectRouteServlet";
		System.out.println("url = " + url);
		
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// An empty data list still builds and shows a dialog, with no rows to
							// pick.
							List<HashMap<String,Object>> data = Utils.getData(response, "data");
							
							List<String> addressList = new ArrayList<String>();
							List<String> routeList = new ArrayList<String>();
							if (!data.isEmpty()) {
								for (int i = 0; i < data.size(); i++) {
									HashMap<String,Object> map = data.get(i);
									
									String fromRegion = (String)map.get("from_region");
									String fromAddress = (String)map.get("from_address");
									
									String toRegion = (String)map.get("to_region");
									String toAddress = (String)map.get("to_address");
									
									Integer port = (Integer)map.get("port");
									
									String dayPrice = (String)map.get("day_price");
									String nightPrice = (String)map.get("night_price");

									// Entries are added in pairs: index 2k is route k as stored
									// and 2k+1 is its reverse. routeList keeps the same order, so
									// the picked index selects the matching record.
									addressList.add(fromAddress + "-" + toAddress);
									addressList.add(toAddress + "-" + fromAddress);
									
									// Seven fields joined by hyphens and read back by position
									// when a row is picked: start region, start address,
									// destination region, destination address, port label, port
									// coordinates, port index. The split lines up only when none
									// of the joined values contains a hyphen. port indexes the
									// six-entry arrays, so it must be 0 to 5; any other value
									// throws, and the empty catch below then shows no dialog.
									routeList.add(fromRegion + "-" + fromAddress + "-" + toRegion + "-" + toAddress 
											+ "-" + portStr[port] + "-" + portPointStr[port] + "-" + port);

									routeList.add(toRegion + "-" + toAddress + "-" + fromRegion + "-" + fromAddress
											+ "-" + portStr[port] + "-" + portPointStr[port] + "-" + port);
								}
							}
														
							// Kept as final arrays so the dialog listener can read them after this
							// runnable has returned.
							final String[] addressListStr = addressList.toArray(new String[addressList.size()]);
							final String[] routeListStr = routeList.toArray(new String[routeList.size()]);
							
							
							
							AlertDialog.Builder builder = new AlertDialog.Builder(OrderFormActivity.this);
							builder.setTitle(getString(R.string.service_type3));
							DialogInterface.OnClickListener listenItem = new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int item) {
							    	// The screen is first reset as for any mode change, then
							    	// filled from the route; the reset also clears currentViaId,
							    	// which is set again from the route at the end.
							    	currentServiceType = SERVICE_TYPE_LINE;

							    	((TextView)findViewById(R.id.service_type0_textview)).setTextColor(getResources().getColor(R.color.black));
							    	((TextView)findViewById(R.id.service_type1_textview)).setTextColor(getResources().getColor(R.color.black));
							    	((TextView)findViewById(R.id.service_type2_textview)).setTextColor(getResources().getColor(R.color.black));
							    	((TextView)findViewById(R.id.service_type3_textview)).setTextColor(getResources().getColor(R.color.red));
							    	
							    	findViewById(R.id.return_time_linearlayout).setVisibility(View.VISIBLE);
									findViewById(R.id.return_time_relativelayout).setVisibility(View.VISIBLE);
									// Return time is shown without its star because submit treats
									// it as optional for the line service.
									findViewById(R.id.return_time_star).setVisibility(View.GONE);
									findViewById(R.id.booking_hour_linearlayout).setVisibility(View.GONE);
									findViewById(R.id.booking_hour_relativelayout).setVisibility(View.GONE);
									
									TextView fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
									fromRegionTextView.setText("");  
									fromRegionTextView.setEnabled(true);  
									
									TextView fromAddressTextView = (TextView)findViewById(R.id.from_address_textview);
									fromAddressTextView.setText("");  
									fromAddressTextView.setEnabled(true);  
									
									TextView toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
									toRegionTextView.setText("");  
									toRegionTextView.setEnabled(true);  
									
									TextView toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
									toAddressTextView.setText("");  
									toAddressTextView.setEnabled(true);  

									((TextView)findViewById(R.id.title_via)).setEnabled(true);  			
									TextView viaTextView = (TextView)findViewById(R.id.via_textview);
									viaTextView.setText("");  
									viaTextView.setEnabled(true);  

									findViewById(R.id.remove_from_address_button).setEnabled(true);
									findViewById(R.id.from_address_voice_button).setEnabled(true);
									findViewById(R.id.remove_to_address_button).setEnabled(true);
									findViewById(R.id.to_address_voice_button).setEnabled(true);
									findViewById(R.id.remove_via_button).setEnabled(true);
												
									currentViaId = -1;
									currentViaPoint = null;

									// The reset above blanked these views, and they are now filled
									// with the route values.
									String[] values = routeListStr[item].split("-");

							    	fromRegionTextView = (TextView)findViewById(R.id.from_region_textview);
							    	fromRegionTextView.setText(values[0]);  
							    	fromRegionTextView.setEnabled(false);  

							    	fromAddressTextView = (TextView)findViewById(R.id.from_address_textview);
							    	fromAddressTextView.setText(values[1]);
							    	fromAddressTextView.setEnabled(false);  
							    	
									toRegionTextView = (TextView)findViewById(R.id.to_region_textview);
									toRegionTextView.setText(values[2]);
									toRegionTextView.setEnabled(false);  
									
									toAddressTextView = (TextView)findViewById(R.id.to_address_textview);
									toAddressTextView.setText(values[3]);  
									toAddressTextView.setEnabled(false);  

							    	((TextView)findViewById(R.id.title_via)).setEnabled(false);  			
									viaTextView = (TextView)findViewById(R.id.via_textview);
									viaTextView.setText(values[4]); 
									viaTextView.setEnabled(false);  

									((TextView)findViewById(R.id.stop_textview)).setText("0");
									findViewById(R.id.stop_minus_button).setEnabled(false);
									findViewById(R.id.stop_plus_button).setEnabled(false); 

									findViewById(R.id.remove_from_address_button).setEnabled(false);
									findViewById(R.id.from_address_voice_button).setEnabled(false);
									findViewById(R.id.remove_to_address_button).setEnabled(false);
									findViewById(R.id.to_address_voice_button).setEnabled(false);
									findViewById(R.id.remove_via_button).setEnabled(false);		
									
									currentViaPoint = values[5];
									// values[6] is the numeric port index written into the route
									// string above.
									currentViaId = Integer.parseInt(values[6]);
							    } 
							};
							DialogInterface.OnClickListener listenCancel = new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int item) {}
							};
							
							// The dialog shows the short address pairs, while the picked index
							// reads the full record from routeListStr.
							builder.setItems(addressListStr, listenItem);
							builder.setNeutralButton(getString(R.string.cancel), listenCancel);

							builder.show();
							
						}
						catch (Exception e) {
							
						}
					}
				});
			}			
		});

	}	
	
	/**
	 * Finishes this screen with the app's slide transition instead of the default back handling.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}

	/**
	 * Called for each location update. Only the first non-null fix, guarded by initGPS, positions
	 * the camera, adds the own-position marker and requests nearby merchants; every fix updates
	 * the GPS text.
	 */
	@Override
	public void onLocationChanged() {
		System.out.println("onLocationChanged 000");
	  	// A null position skips all first-fix work, and the GPS text runnable below then leaves
	  	// the text unchanged.
	  	if (latLng != null) {
	  		System.out.println("onLocationChanged latLng=" + latLng.latitude + "," + latLng.longitude);
	  		if (!initGPS) {
	  	  		// Zoom 12 is applied before the move, so the camera centres the fix at that zoom.
	  	  		aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
	  	  		
	  	  		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
	  	  		
	  	  		// setPointToCenter moves the map's anchor down the screen: on a 1920 px tall
	  	  		// display, two thirds is 1280 and y = 1280 × 3.54 / 4 ≈ 1132, so the fix sits at
	  	  		// about 59% of the height and is centred horizontally.
	  	  		Display display = getWindowManager().getDefaultDisplay();
	  	  		int screenWidth = display.getWidth();
	  	  		int screenHeight = (int)(display.getHeight()*2.0/3.0);
	  			
	  	  		int x = screenWidth / 2;
	  			int y = (int)(screenHeight*3.54/4);
	  			aMap.setPointToCenter(x, y);
	  			
	  			aMap.addMarker(new MarkerOptions()
				.position(latLng)
				.title("")
				.snippet("")
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.blue_marker))
				);	
	  			
	  			// initGPS is set before the merchant request, so a second fix arriving while the
	  			// request is out does not repeat it.
	  			initGPS = true;	  	  		
	  		
				// account stays "" when getMe() fails.
				String account = "";
				try {
					account = (String)getMe().get("name");
				}
				catch (Exception e) {
					
				}
				
				// A null name is not encoded; an empty name stays empty.
				if (account != null) {
					try {
						account = URLEncoder.encode(account, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
				// The request sends the encoded member name and the fix's coordinates.
				String url = "https://www.booking.example/app/SelectMerchantListServlet?member_type=0&device_type=0&member_name=" + account  + "&latitude=" + latLng.latitude + "&longitude=" + latLng.longitude;
				System.out.println("refresh url = " + url);
				Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
					@Override
					public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
						System.out.println("refresh success 000");
						runOnUiThread(new Runnable() {
							public void run() {
								try {								
									// markerData keeps the response so onDriveRouteSearched can
									// redraw the merchants after clearing the map.
									markerData = Utils.getData(response, "data");
									
									// The two icons are created once per response and shared by
									// every marker added below.
									BitmapDescriptor taxiBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher_merchant_marker);
									BitmapDescriptor trainBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher_merchant_marker2);
									
									int count = markerData.size();
									for (int i=0; i < count; i++) {
										HashMap<String,Object> data = markerData.get(i);
										String latitude = (String)data.get("latitude");
										String longitude = (String)data.get("longitude");

										// service_type falls back to -1 when it is missing or not
										// an Integer.
										int serviceType = -1;
										try {
											serviceType = (Integer)data.get("service_type");
										}
										catch (Exception e) {

										}

										if (latitude != null && longitude != null) {
											// This local latLng shadows the field, so inside the
											// loop latLng is the merchant position, not the own
											// fix.
											LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

											// Line-service merchants get trainBitmap; all others,
											// including the -1 fallback, get taxiBitmap.
											if (serviceType == SERVICE_TYPE_LINE) {
												aMap.addMarker(new MarkerOptions().
														position(latLng).
														snippet(""). 
														icon(trainBitmap));
											}
											else {

												aMap.addMarker(new MarkerOptions().
														position(latLng).
														snippet("").
														icon(taxiBitmap));
											}
										}
									}
								}
								catch (Exception e) {				
									
								}
					        }
						});
					}
				});	  
	  		}
		}
		
		// Runs on every call, not only the first; location_df formats each coordinate for the GPS
		// text.
		runOnUiThread(new Runnable() {
			public void run() {
		        TextView locationTextView = (TextView)findViewById(R.id.location_textview);
		        if (latLng != null) {
					locationTextView.setText("GPS:" + location_df.format(latLng.latitude) + "," + location_df.format(latLng.longitude));
		        }	
	        }
		});			
	}

	/**
	 * Records the tapped row as the pending position and closes the drawer, leaving the navigation
	 * to onDrawerClosed.
	 */
	class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        	// pos is the row index into menuArray, 0 to 6.
        	position = pos;
        	
        	mDrawerLayout.closeDrawer(mDrawer);
        }
    }
	
	
	/**
	 * Alert with an empty title whose OK button only dismisses it; every alert on this screen uses
	 * it.
	 */
	class MessageAlertDialog extends CustomAlertDialog {
		String message = null;

		public MessageAlertDialog(String message, Context context) {
			super(context);
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public String getTitle() {
			return "";
		}

		/**
		 * OK only dismisses, because each caller has already returned after show().
		 */
		public void setOkButtonOnClick() {
			this.dismiss();
		}
	}


    /**
     * Agreement prompt shown from onCreate when no agreement flag is stored.
     */
    class CustomAgreementConfirmDialog extends AgreementConfirmDialog {
        String message;

        public CustomAgreementConfirmDialog(Activity activity) {
            super(activity);
        }

        @Override
        public String getMessage() {
            // The message is built from the agreement page's HTML each time getMessage is called.
            message = Utils.getHtmlString("https://www.booking.example/agreement.html");
			return message;
        }

        @Override
        public void setLeaveButtonOnClick() {
        	// Leaving closes this activity without storing the flag, so the prompt appears again
        	// the next time onCreate runs.
        	OrderFormActivity.this.finish();
            overridePendingTransition(R.drawable.moveout, R.drawable.movein);
        }

        @Override
        public void setOkButtonOnClick() {
        	// Stores "1", and onCreate only checks the flag for non-null, so the dialog does not
        	// show again.
        	Utils.storeObject(OrderFormActivity.this, "agree", "agree", "1");
            this.dismiss();
        }

        @Override
        public String getTitle() {
            return "";
        }
    }


	/**
	 * Shows a modal spinner for about eight seconds: onPreExecute replaces any spinner already
	 * showing, and doInBackground sleeps 8000 ms and then closes it.
	 */
	public class ProcessDialogAsyncTask extends AsyncTask<String,Void,Object> {	
		String message = "";
		
		public ProcessDialogAsyncTask(String message) {			
			this.message = message;
		}
		
		protected void onPreExecute() {
			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
			// Any previous spinner is cancelled and dropped first, so only one is tracked.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				
				progressDialog = null;
			}
			// Indeterminate and not cancelable, so the back key cannot dismiss the spinner.
			progressDialog = ProgressDialog.show(OrderFormActivity.this, "", message, true, false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				// An interrupt only cuts the wait short; close still runs afterwards.
				Thread.sleep(8000);
			}
			catch (Exception e) {}
			
			close();
			
			return null;
		}
		
		protected void onPostExecute(Object result) {
		}
		
		/**
		 * Dismisses the shared dialog if there is one, cancels it if it is still showing, and
		 * nulls the field so the next onPreExecute starts clean.
		 */
		public void close() {
			if (progressDialog != null) {
				progressDialog.dismiss();	
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				
				progressDialog = null;	
			}
		}
	}

}
