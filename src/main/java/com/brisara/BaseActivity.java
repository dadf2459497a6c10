/*
 * A base activity that the app's screens extend. On creation it registers itself with the
 * application object and shows a dialog when no network is active. It then wires whichever header
 * icons the layout contains and starts AMap high-accuracy location once both location permissions
 * are granted or the permission prompt returns. Each successful fix updates the shared latLng,
 * calls the no-argument onLocationChanged hook, and, when isUpdateLocation is set, uploads the
 * member's id and coordinates. The signed-in member is cached in me: getMe lazily loads it from
 * local storage, and refreshMember replaces the stored copy from the server and clears the cache
 * so the next getMe reloads it.
 */
package com.brisara;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.brisara.hk.R;

import common.ListHttpResponseHandler;
import common.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;

public class BaseActivity extends Activity implements ICommon, AMapLocationListener
{
	/**
	 * Six decimal places for coordinates, so 22.3 formats as "22.300000" in the upload URL.
	 */
	public static final DecimalFormat location_df = new DecimalFormat("0.000000");
	/**
	 * Pads to two digits, so 7 becomes "07".
	 */
	public static final DecimalFormat day_df = new DecimalFormat("00");
	public static final DecimalFormat price_df = new DecimalFormat("0.0");
	public static final DecimalFormat distance_df = new DecimalFormat("0.00");
	public static final DecimalFormat duration_df = new DecimalFormat("0.0");
	/**
	 * Cached member record; null until getMe finds a stored one, and reset to null after
	 * refreshMember stores a fresh copy.
	 */
	private HashMap<String, Object> me = null;
	/**
	 * Gate for updateGPSPosition; false by default, so fixes are kept locally but not uploaded
	 * until set to true.
	 */
	boolean isUpdateLocation = false;
	/**
	 * Static, so every BaseActivity instance shares the last successful fix; null until the first
	 * one arrives.
	 */
	public static LatLng latLng = null;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	/**
	 * Assigned when mServiceConnection connects; null before that.
	 */
	public OrderNotificationService.MyBinder myBinder;
	public boolean isUpdateLocation()
	{
		return isUpdateLocation;
	}

	public void setUpdateLocation(boolean isUpdateLocation)
	{
		this.isUpdateLocation = isUpdateLocation;
	}

	/**
	 * Loads from storage only while the cache is null, so later calls return the same map. Stored
	 * numbers come back as Double, so an id of 42.0 is replaced by the Integer 42, which lets
	 * callers cast with (Integer). Replacing the value of an existing key is not a structural
	 * change to a HashMap, so the key iterator stays valid. Returns null when nothing is stored.
	 */
	public HashMap<String, Object> getMe()
	{
		if (me == null)
		{
			me = (HashMap<String, Object>) Utils
					.loadObject(this, "me", "me", new HashMap<String, Object>().getClass());
			if (me != null)
			{
				// stored numbers come back as Double; convert them to int
				Iterator<String> keyIter = me.keySet().iterator();
				while (keyIter.hasNext())
				{
					String key = keyIter.next();
					Object value = me.get(key);
					int newValue = 0;
					if (value instanceof Double)
					{
						try
						{
							newValue = (int) ((Double) value).doubleValue();
							me.put(key, newValue);
						} catch (Exception ex)
						{

						}
					}
				}
				return me;
			} else
			{
				return me;
			}
		} else
		{
			return me;
		}
	}

	public String getName()
	{
		return this.getClass().getSimpleName();
	}

	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		((Base)getApplication()).setActivity(this);
		// The (Integer) cast throws when no member is stored or no id is present; the exception is
		// caught and printed, so creation continues.
		try
		{
			int id = (Integer)getMe().get("id");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		// The dialog's OK button dismisses it and finishes this activity.
		if (!isOnline())
		{
			NoNetworkDialog noNetworkDialog = new NoNetworkDialog(this);
			noNetworkDialog.show();
		}

		// Each view lookup can return null when the current layout lacks that icon, and its
		// handler is then skipped.
		initButton();
		// Both coarse and fine location must be granted; otherwise they are requested with code
		// 1001, which onRequestPermissionsResult handles.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
				) {
			// Permission has already been granted
			activate();
		} else {
			// Permission is not granted, request it
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
					1001);
		}
	}

	/**
	 * Matches by fully qualified class name against every running service the system reports.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops and releases the location client so it delivers no more fixes to this activity.
		deactivate();
	}

	/**
	 * Titleless alert whose message comes from a string resource; OK closes the activity as well
	 * as the dialog.
	 */
	class NoNetworkDialog extends CustomAlertDialog
	{

		public NoNetworkDialog(Context context)
		{
			super(context);
		}

		@Override
		public String getMessage()
		{
			return getString(R.string.alert_no_network_title);
		}

		@Override
		public String getTitle()
		{
			return "";
		}

		@Override
		public void setOkButtonOnClick()
		{
			dismiss();
			finish();
		}
	}
	
	public void initButton()
	{
		View backView = findViewById(R.id.back_imageview);
		if(backView!=null)
		{
		  backView.setOnClickListener(new View.OnClickListener()
		  {

			@Override
			public void onClick(View v)
			{
				finish();
				// Plays the slide transition after closing the screen.
				overridePendingTransition(R.drawable.moveout,R.drawable.movein);
			}
		  });
		}
		View qrcodeView = findViewById(R.id.qrcode_imageview);
		if(qrcodeView!=null)
		{
			qrcodeView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(BaseActivity.this,QRCodeActivity.class);
					// CLEAR_TOP brings an existing instance of the target to the front and removes
					// the activities above it, rather than stacking a second copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,R.drawable.movein);
				}
			  });
		}
		View shareView = findViewById(R.id.share_imageview);
		if(shareView!=null)
		{
			shareView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Shares the app's link as text through a chooser titled with the app name.
					String content = "\n"+"https://www.service.example\n";
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
					intent.putExtra(Intent.EXTRA_TITLE,getString(R.string.app_name_title));
					intent.putExtra(Intent.EXTRA_TEXT,content);
					startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
				}
			  });
		}
		View accountView = findViewById(R.id.account_imageview);
		if(accountView!=null)
		{
			accountView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(BaseActivity.this,UpdateAccountActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,R.drawable.movein);
				}
			  });
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode)
		{		
		// Request 1001 is the one made in onCreate; grantResults is not read here, and the null
		// check in activate stops a repeat call from creating a second client.
		case 1001:
		{
			activate();
		}
		break;
		}
	}
	

	/**
	 * Does nothing unless isUpdateLocation is set. The id stays -1 when no member is stored or the
	 * cast fails, and then no request is sent. For id 7 at 22.3 and 114.1, the query ends
	 * "id=7&latitude=22.300000&longitude=114.100000". The response is ignored.
	 */
	public void updateGPSPosition(double latitude, double longitude)
	{
		if(!isUpdateLocation())
		{
			return;
		}
		String latitude_str = BaseActivity.location_df.format(latitude);
		String longitude_str = BaseActivity.location_df.format(longitude);
		int id = -1;
		try
		{
			id = (Integer) getMe().get("id");
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (id != -1)
		{
			String url = "https://www.service.example/app/" + "UpdateMemberLocationServlet?member_type=0&device_type=0&";
			url += "id" + "=" + id + "&";
			url += "latitude" + "=" + latitude_str + "&";
			url += "longitude" + "=" + longitude_str;
			System.out.println("BaseActivity:updateGPSPosition url = " + url);
			Utils.getDataAsync(url, new ListHttpResponseHandler("data")
			{
				@Override
				public void onSuccess(final HashMap<String, Object> response)
				{
				}
			});
		}
	}
	/**
	 * Empty hook that subclasses override to react after latLng has been updated.
	 */
	public void onLocationChanged()
	{

	}
	/**
	 * amap location update
	 * @param amapLocation
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation)
	{
		// Only error code 0 counts as a fix; failed fixes leave latLng at its previous value.
		if (amapLocation != null && amapLocation.getErrorCode()==0)
		{
			latLng = new LatLng(amapLocation.getLatitude(),amapLocation.getLongitude());
			onLocationChanged();
			updateGPSPosition(amapLocation.getLatitude(),amapLocation.getLongitude());
		}
	}
	/**
	 * obtain GPS
	 */
	public void activate()
	{
		// The null check means only the first call after creation or deactivate builds and starts
		// a client.
		if (mlocationClient == null)
		{
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听  
			mlocationClient.setLocationListener(this);
			// 设置为高精度定位模式  
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

			// 设置定位参数  
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	public void deactivate()
	{
		if (mlocationClient != null)
		{
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		// Clearing the reference lets a later activate build a fresh client.
		mlocationClient = null;
	}

	/**
	 * Records connection state in a flag that the connect and disconnect callbacks flip.
	 */
	public class ExtendedServiceConnection implements ServiceConnection
	{
		private boolean isServiceConnected = false;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isServiceConnected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isServiceConnected = false;
		}

		public boolean isServiceConnected() {
			return isServiceConnected;
		}
		
	}
	/**
	 * Calls super first so the connected flag is set, then keeps the binder as myBinder and starts
	 * it.
	 */
	public ExtendedServiceConnection mServiceConnection = new ExtendedServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			super.onServiceConnected(name, service);
			myBinder = (OrderNotificationService.MyBinder)service;
			myBinder.start();
		}
		
		public void onServiceDisconnected(ComponentName name) {
			super.onServiceDisconnected(name);
		}
		
	};
	/**
	 * Queries the server with the cached member's id. A non-empty reply replaces the stored record
	 * with its first item and clears me, so the next getMe reloads it and converts its numbers. An
	 * empty reply deletes the stored record, but an already cached me stays in memory. Any
	 * exception thrown while building the request is caught and ignored.
	 */
	public void refreshMember()
	{
		try
		{
			me = getMe();
			if(me!=null)
			{
				String url = "https://www.service.example/app/" + "SelectMemberServlet?member_type=0&device_type=0&";
				url+="id"+"="+me.get("id");
				System.out.println("url = "+url);
				Utils.getDataAsync(url, new ListHttpResponseHandler("data")
				{
					@Override
					public void onSuccess(List<HashMap<String, Object>> response)
					{
						if(!response.isEmpty())
						{
							HashMap<String, Object> item = response.get(0);
							Utils.deleteObject(BaseActivity.this, "me", "me");
							Utils.storeObject(BaseActivity.this, "me", "me", item);
							me = null;
						}
						else
						{
							Utils.deleteObject(BaseActivity.this, "me", "me");
						}
					}
					public void onFailure(int statusCode,	Header[] headers, Throwable throwable, JSONArray errorResponse)
					{
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
				});
			}
		}
		catch(Exception e)
		{
			
		}
	}
	public String getToken()
	{
		return "";
	}
}
