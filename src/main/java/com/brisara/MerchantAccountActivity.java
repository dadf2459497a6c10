/*
 * Shows one driver's account, looked up by the merchant_id extra. onCreate sets up the layout and
 * title bar, then asks the server for the driver. When the first record arrives, the text fields
 * are filled and a second request fetches the photo, which appears only if it decodes.
 */
package com.brisara;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisara.hk.R;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.HashMap;

/**
 * The driver's account: name, licence, car type, scores and photo (int extra merchant_id).
 */
public class MerchantAccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_account_activity);
		((TextView) findViewById(R.id.title_textview)).setText(R.string.driver);
		initButton();
		// Without the extra, the id sent is -1.
		String url = "https://www.rideorder.example/rideorder/SelectMerchantServlet?member_type=0&device_type=0&id="
				+ getIntent().getIntExtra("merchant_id", -1);
		// The handler passes on only the first item of the answer's data list, so an empty list or
		// a failed request leaves the fields blank.
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(HashMap<String, Object> data) {
				((TextView) findViewById(R.id.driver_name_textview)).setText((String) data.get("name"));
				((TextView) findViewById(R.id.license_textview)).setText((String) data.get("license"));
				((TextView) findViewById(R.id.car_type_textview)).setText((String) data.get("car_type"));
				// View i shows the value under key "score" + i, from score0 to score4.
				int[] scoreViews = { R.id.score0_textview, R.id.score1_textview, R.id.score2_textview,
						R.id.score3_textview, R.id.score4_textview };
				for (int i = 0; i < scoreViews.length; i++) {
					((TextView) findViewById(scoreViews[i])).setText(String.valueOf(data.get("score" + i)));
				}
				// icon_path is appended straight after the site root, with no separator added.
				Utils.getImageAsync("https://www.rideorder.example/rideorder" + data.get("icon_path"),
						new ImageHttpResponseHandler() {
							@Override
							public void onSuccessLoadBitmap(Bitmap bitmap) {
								ImageView driverImageView = (ImageView) findViewById(R.id.driver_imageview);
								// The photo view stays hidden until a bitmap decodes, and the crop
								// keeps the centred square of the picture.
								driverImageView.setImageBitmap(Utils.getCircularBitmap(bitmap));
								driverImageView.setVisibility(View.VISIBLE);
							}
						});
			}
		});
	}
}
