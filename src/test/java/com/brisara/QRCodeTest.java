/*
 * Tests the referral QR screen. The bitmap in qrcode_imageview2 is decoded with ZXing and compared
 * with the expected referral URL. The download, share and title-bar buttons are checked through
 * the file and intents they produce, and a mainland member's code carries lang=zh-CN.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.brisara.hk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class QRCodeTest extends AppTestBase {

	/**
	 * Copies the ARGB pixels row by row, with a stride equal to the width. RGBLuminanceSource
	 * turns them into luminance, HybridBinarizer thresholds them and QRCodeReader decodes the
	 * result. An image with no readable code makes decode throw, which fails the test.
	 */
	private static String decode(QRCodeActivity activity) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode_imageview2)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	@Test
	public void referralCodeSavedAndShared() throws Exception {
		signIn("852", "91234567");
		QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		// The parent value is the country code followed by the phone number: 852 and 91234567 give
		// 85291234567.
		assertEquals("https://www.booking.example/passenger.jsp?parent=85291234567", decode(qr));

		qr.findViewById(R.id.download_button).performClick();
		awaitMessage(qr.getString(R.string.alert_download_success));
		// A non-empty JPEG in the public DCIM directory shows that the download wrote the image.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "my_kua28_qrcode.jpg").length() > 0);

		qr.findViewById(R.id.share_button).performClick();
		Intent chooser = nextStarted(qr);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, whose stream Uri uses the com.brisara authority and
		// must open to readable bytes.
		Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.brisara", image.getAuthority());
		assertTrue(app.getContentResolver().openInputStream(image).available() > 0);
	}

	@Test
	public void mainlandMemberGetsChinesePage() throws Exception {
		signIn("86", "13812345678");
		assertEquals("https://www.booking.example/passenger.jsp?lang=zh-CN&parent=8613812345678",
				decode(Robolectric.buildActivity(QRCodeActivity.class).setup().get()));
	}

	@Test
	public void titleBarButtons() throws Exception {
		signIn("852", "91234567");
		QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		qr.findViewById(R.id.share_imageview).performClick();
		// The title-bar share sends text that contains the service link, not the image.
		Intent share = ((Intent) nextStarted(qr).getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.service.example"));
		qr.findViewById(R.id.account_imageview).performClick();
		assertEquals(UpdateAccountActivity.class.getName(), nextStarted(qr).getComponent().getClassName());
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		about.findViewById(R.id.qrcode_imageview).performClick();
		assertEquals(QRCodeActivity.class.getName(), nextStarted(about).getComponent().getClassName());
		about.findViewById(R.id.back_imageview).performClick();
		assertTrue(about.isFinishing());
	}
}
