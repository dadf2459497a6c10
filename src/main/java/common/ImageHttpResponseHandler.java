/*
 * Turns a downloaded image into a Bitmap for subclasses, and drops failures and undecodable bodies
 * silently.
 */
package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Decodes the bytes of an image answer and hands the Bitmap to onSuccessLoadBitmap.
 */
public abstract class ImageHttpResponseHandler extends AsyncHttpResponseHandler {

	public abstract void onSuccessLoadBitmap(Bitmap bitmap);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] body) {
		// decodeByteArray returns null for bytes that are not an image, so onSuccessLoadBitmap
		// only ever gets a real bitmap.
		Bitmap bitmap = body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
		if (bitmap != null) {
			onSuccessLoadBitmap(bitmap);
		}
	}

	/**
	 * Failures are ignored, so the caller's view stays as it was.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
	}
}
