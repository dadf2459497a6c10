package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage, HTTP and bitmap helpers shared by the screens.
 */
public class Utils {
	private static final Gson gson = new Gson();
	private static final AsyncHttpClient client = new AsyncHttpClient() {
		/** Each request gets its own context over the client's shared one: loopj hands all of them the
		 * same HttpContext, and concurrent requests then take each other's connection from it. */
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	static {
		client.setURLEncodingEnabled(false);
	}

	/**
	 * Sends a URL to the server named by the system property brisara.server (scheme, host and
	 * port replaced, path and query kept); unset, the URL is returned as written. Either way it is
	 * escaped as escape() does.
	 */
	static String toServer(String url) {
		String server = System.getProperty("brisara.server");
		int host = url == null ? -1 : url.indexOf("://");
		if (server == null || server.isEmpty() || host < 0) {
			return escape(url);
		}
		int path = url.indexOf('/', host + 3);
		return escape(server + (path < 0 ? "/" : url.substring(path)));
	}

	/**
	 * The URL as the screens built it, its escapes, &, = and + kept; only what may not stand raw in
	 * a URI (a space, a non-ASCII letter, a % that starts no escape) is percent-encoded as UTF-8.
	 */
	static String escape(String url) {
		if (url == null) {
			return null;
		}
		byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			boolean escaped = c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			if (escaped || c < 0x80 && (Character.isLetterOrDigit(c) || "-._~:/?#[]@!$&'()*+,;=".indexOf(c) >= 0)) {
				out.append((char) c);
			} else {
				out.append('%').append(String.format("%02X", c));
			}
		}
		return out.toString();
	}

	private static boolean isHex(byte b) {
		return Character.digit(b, 16) >= 0;
	}

	public static void storeObject(Context context, String name, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, gson.toJson(value));
		}
		editor.commit();
	}

	public static <T> T loadObject(Context context, String name, String key, Class<T> type) {
		String json = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
		return json == null ? null : gson.fromJson(json, type);
	}

	public static void deleteObject(Context context, String name, String key) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).commit();
	}

	public static void getDataAsync(String url, AsyncHttpResponseHandler handler) {
		client.get(toServer(url), handler);
	}

	public static void getDataSync(String url, AsyncHttpResponseHandler handler) {
		SyncHttpClient sync = new SyncHttpClient();
		sync.setURLEncodingEnabled(false);
		sync.get(toServer(url), handler);
	}

	public static void getImageAsync(String url, ImageHttpResponseHandler handler) {
		client.get(toServer(url), handler);
	}

	/** The array under key, each item a map of org.json's own value types. */
	public static List<HashMap<String, Object>> getData(JSONObject response, String key) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		JSONArray array = response == null ? null : response.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = item.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				Object value = item.opt(name);
				map.put(name, value == JSONObject.NULL ? null : value);
			}
			list.add(map);
		}
		return list;
	}

	public static List<HashMap<String, Object>> getData(String url, Context context) {
		return getData(Common.httpGetConnection(url, context));
	}

	public static List<HashMap<String, Object>> getData(HttpResponse response) {
		try {
			return getData(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")), "data");
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<HashMap<String, Object>>();
		}
	}

	/** A client whose requests go where toServer sends them. */
	public static HttpClient getHttpClient() {
		HttpClient base = client.getHttpClient();
		return new DefaultHttpClient(base.getConnectionManager(), base.getParams()) {
			@Override
			public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
					throws IOException, ClientProtocolException {
				if (request instanceof HttpRequestBase) {
					((HttpRequestBase) request).setURI(URI.create(toServer(request.getURI().toString())));
				}
				return super.execute(request, context);
			}
		};
	}

	/** The body of a GET as text, or "" when it fails. */
	public static String getHtmlString(String url) {
		try {
			return EntityUtils.toString(Common.httpGetConnection(url, null).getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	public static Bitmap getCircularBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/** Scales the bitmap to the screen's width less bound dp on each side. */
	public static Bitmap resizeBitmap(Bitmap bitmap, Context context, int bound) {
		int width = context.getResources().getDisplayMetrics().widthPixels - 2 * (int) convertDpToPixel(bound, context);
		int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** A thumbnail of at most 120 pixels a side. */
	public static Bitmap resizeIcon(Bitmap bitmap) {
		float scale = 120f / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/** Decodes the file, sampled down by a power of two to no less than width x height. */
	public static Bitmap decodeSampledBitmapFromResource(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Fades the view in. */
	public static void addAnimation(View view, Animation.AnimationListener listener) {
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(500);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
