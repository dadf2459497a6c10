/*
 * Polls the server every ten seconds for the signed-in customer's order status and posts a
 * notification when that status changes. A bound client calls MyBinder.start, which replaces any
 * earlier CustomThread with a new one. On each pass the thread reads the saved customer_id and
 * calls updateOrder. updateOrder's response handler compares the first record's merchant_status
 * with the last value saved for that customer. A changed status is always saved, and it is shown
 * only for the accept, find-passenger, driving, finish and driver-cancel statuses. onDestroy stops
 * the thread by clearing its flag and interrupting it.
 */
package com.brisara;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brisara.hk.R;

import common.Common;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrderNotificationService extends Service implements ICommon {
	private static final String TAG = "OrderNotificationService";

	/**
	 * The service keeps a reference only to the latest polling thread; MyBinder.start replaces it
	 * and onDestroy clears it.
	 */
	CustomThread thread = null;

	/**
	 * 定时器
	 */
	class CustomThread extends Thread {
		/**
		 * Volatile so that a false written by the binder or onDestroy is seen by the loop on its
		 * next check; the interrupt ends the sleep early, so the loop exits without waiting out
		 * the ten seconds.
		 */
		public volatile boolean start = true;

		public CustomThread() {
		}

		@Override
		public void run() {
			while (start) {
				String customer_id = Utils.loadObject(OrderNotificationService.this, "BaseActivity", "customer_id", String.class);
				// Without a saved customer_id the pass makes no request but still sleeps before
				// checking again.
				if (customer_id != null) {
					updateOrder(Integer.parseInt(customer_id));
				}
				try {
					Thread.sleep(10000L);
				} catch (Exception e) {
				}
			}
		}
	}
	
	public void updateOrder(final int customer_id){
		String url = "https://www.orders.example/service/SelectCustomerServlet?member_type=0&device_type=0&id="
				+ customer_id;
		System.out.println("url = " + url);
		Utils.getDataSync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					List<HashMap<String, Object>> dataList = Utils
							.getData(response, "data");
					if (!dataList.isEmpty()) {
						HashMap<String, Object> map = dataList.get(0);
							
						// Only the first record is read; merchant_status must be an Integer,
						// otherwise the cast throws and the catch below drops this response.
						int driver_status = (Integer) map.get("merchant_status");
						String last_status = Utils.loadObject(OrderNotificationService.this, "last_driver_status_"+customer_id, "last_driver_status_"+customer_id, String.class);
						System.out.println("url last_driver_status = " + last_status + ",driver_status = " + driver_status);
						// The last status is kept as a string under a per-customer name, so
						// customer 7 uses last_driver_status_7. A missing or different value
						// counts as a change; an equal value sends nothing, so each new status
						// notifies once.
						if(last_status == null || ! last_status.equals(String.valueOf(driver_status))){
							Utils.deleteObject(OrderNotificationService.this, "last_driver_status_"+customer_id, "last_driver_status_"+customer_id);
							Utils.storeObject(OrderNotificationService.this, "last_driver_status_"+customer_id, "last_driver_status_"+customer_id, String.valueOf(driver_status));
							
							String driver_name = (String)map.get("merchant_name");
							// Masks the tail of the name: the 7-character ABCDEFG becomes ABCxxxx,
							// while names of 4 or fewer characters are shown unchanged.
							if(driver_name != null && driver_name.length() > 4){
								driver_name = driver_name.substring(0, driver_name.length()- 4) + "xxxx";
							}
							
							// A status that matches no branch is still saved above but produces no
							// notification.
							if(driver_status == MERCHANT_STATUS_WAITING){
								// no notification for this status
							}else if(driver_status == MERCHANT_STATUS_DRIVER_ORDER_ACCEPT){
								// 司机接受订单
								Common.showNotification(OrderNotificationService.this,
										getString(R.string.driver) + ":" + driver_name,
										getString(R.string.merchant_status_driver_order_accepted), String.valueOf(customer_id), false);
							}else if(driver_status == MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT){
								// no notification for this status
							}else if(driver_status == MERCHANT_STATUS_FIND_PASSENGER){
								Common.showNotification(OrderNotificationService.this,
										getString(R.string.driver) + ":" + driver_name,
										getString(R.string.merchant_status_find_passenger), String.valueOf(customer_id), false);
							}else if(driver_status == MERCHANT_STATUS_DRIVING){
								Common.showNotification(OrderNotificationService.this,
										getString(R.string.driver) + ":" + driver_name,
										getString(R.string.merchant_status_driving), String.valueOf(customer_id), false);
							}else if(driver_status == MERCHANT_STATUS_FINISH){
								Common.showNotification(OrderNotificationService.this,
										getString(R.string.driver) + ":" + driver_name,
										getString(R.string.merchant_status_finish), String.valueOf(customer_id), false);
							}else if(driver_status == MERCHANT_STATUS_DRIVER_CANCEL){
								Common.showNotification(OrderNotificationService.this,
										getString(R.string.driver) + ":" + driver_name,
										getString(R.string.merchant_status_driver_cancel), String.valueOf(customer_id), false);
							}
						}
					}
				} catch (Exception exception) {
				}
			}
		});

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public MyBinder mBinder = new MyBinder();

	public class MyBinder extends Binder {
		/**
		 * Stops the previous thread before starting a new one, so calling start repeatedly does
		 * not stack polling loops.
		 */
		public void start() {
			if (thread != null) {
				thread.start = false;
				thread.interrupt();
				thread = null;
			}
			thread = new CustomThread();
			thread.start();
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the polling
		// thread still starts only through MyBinder.start.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (thread != null) {
			thread.start = false;
			thread.interrupt();
			thread = null;
		}
	}

}
