/*
 * Static helpers for starting the order service, registering the push token, posting order
 * notifications, and making plain HTTP GETs. createService both starts and binds the service. A
 * screen that is a BaseActivity supplies its own connection, and any other context gets one that
 * calls start() on the binder once it connects. httpGetConnection sends requests through the
 * client from Utils.getHttpClient().
 */
package common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.brisara.BaseActivity;
import com.brisara.OrderActivity;
import com.brisara.OrderNotificationService;
import com.brisara.hk.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Service, push and notification helpers.
 */
public class Common {

	/** Starts OrderNotificationService and binds it, so that its binder starts the polling. */
	public static void createService(Context context) {
		// Starting the service before binding lets it keep running once the binding goes away.
		Intent intent = new Intent(context, OrderNotificationService.class);
		context.startService(intent);
		// A BaseActivity supplies its own mServiceConnection, and any other context gets this one,
		// which only starts the polling.
		ServiceConnection connection = context instanceof BaseActivity ? ((BaseActivity) context).mServiceConnection
				: new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						((OrderNotificationService.MyBinder) service).start();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				};
		// The binding is made on the application context, so it is tied to the app rather than to
		// the calling screen.
		context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/** Sends this install's push token to the server for the member. */
	public static void createFirebase(Context context, String memberId) {
		// The token goes into the URL as returned, without encoding, and the answer is ignored.
		String token = FirebaseInstanceId.getInstance().getToken();
		String url = "https://www.merchant-app.example/app/UpdateMerchantRegistrationIdServlet?member_type=0&device_type=0&id="
				+ memberId + "&registration_id=" + token;
		Utils.getDataAsync(url, new ListHttpResponseHandler("data"));
	}

	/** A status-bar notification that opens the order customer_id; flag adds the sound. */
	public static void showNotification(Context context, String title, String body, String customer_id, boolean flag) {
		// customer_id must be a decimal integer, or this throws NumberFormatException. Its value
		// is used as the PendingIntent request code and as the notification id, so a second notice
		// for the same order replaces the first.
		int id = Integer.parseInt(customer_id);
		Intent intent = new Intent(context, OrderActivity.class);
		intent.putExtra("customer_id", id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT makes an existing PendingIntent for this id carry the new extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		// Without the flag, the notification is silent.
		if (flag) {
			builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}

	public static int getPixels(int dp, Context context) {
		return (int) Utils.convertDpToPixel(dp, context);
	}

	public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
		return Bitmap.createScaledBitmap(bitmap, width, height, filter);
	}

	/** A GET through Utils.getHttpClient(), or null when it fails. */
	public static HttpResponse httpGetConnection(String url, Context context) {
		try {
			// The URL is escaped here, and the client's execute passes it through toServer again
			// before sending.
			return Utils.getHttpClient().execute(new HttpGet(Utils.escape(url)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
