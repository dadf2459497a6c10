/*
 * Robolectric tests of the account screen against the server stub. updateWithPickedPhoto seeds a
 * member, picks a rotated gallery picture and saves changed fields. It checks that the server
 * stored every value and both images, and that the screen moves on to the order form.
 * nicknameAndWechatChecks walks through each length and empty-field rule and checks that nothing
 * is saved.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brisara.hk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import common.Utils;

public class AccountTest extends AppTestBase {

	/** The gallery: one picture, whose file a test writes. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, because the provider instance is made by Robolectric; the test sets this before
		 * registering it.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets one row whose _data column holds the test's file path.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The screen masks the last four characters of the name: "852 91234567 & Co" shows as "852
	 * 91234567 xxxx". Waiting for that text means the member record has loaded.
	 */
	private UpdateAccountActivity open(HashMap<String, Object> me) throws Exception {
		final UpdateAccountActivity account = Robolectric.buildActivity(UpdateAccountActivity.class).setup().get();
		String name = (String) me.get("name");
		String masked = name.substring(0, name.length() - 4) + "xxxx";
		await(() -> masked.equals(text(account, R.id.name_textview)));
		return account;
	}

	/**
	 * Pressing upload submits whatever the other fields hold at that moment.
	 */
	private void fill(Activity account, String nickname, String wechat) {
		((TextView) account.findViewById(R.id.nickname_textview)).setText(nickname);
		((TextView) account.findViewById(R.id.wechat_textview)).setText(wechat);
		account.findViewById(R.id.upload_button).performClick();
	}

	@Test
	public void updateWithPickedPhoto() throws Exception {
		HashMap<String, Object> me = signIn("852", "91234567");
		// The name is percent-encoded with a space (%20) and an ampersand (%26), so the server
		// stores "852 91234567 & Co".
		call("/app/UpdateMemberServlet?id=" + me.get("id") + "&email=ada%40mail.example&wechat=ada_hk&nickname=Ada&description=Hi"
				+ "&name=852%2091234567%20%26%20Co");
		// Kept in step with the server so that open() waits for the right masked name.
		me.put("name", "852 91234567 & Co");
		UpdateAccountActivity account = open(me);
		assertEquals("ada@mail.example", text(account, R.id.email_textview));
		assertEquals("ada_hk", text(account, R.id.wechat_textview));
		assertEquals("Ada", text(account, R.id.nickname_textview));
		assertEquals("Hi", text(account, R.id.description_textview));

		// A 40 by 20 picture, tagged to be rotated 90 degrees, must load as 20 wide and 40 high.
		Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = new File(app.getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Gallery.path = file.getPath();
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		account.findViewById(R.id.image_button0).performClick();
		clickInDialog(R.id.gallery_button);
		// The click must start a pick for a result from the shared image store.
		Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the user's photos
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/1")));
		assertEquals(View.VISIBLE, account.findViewById(R.id.imageview0).getVisibility());
		assertEquals(20, account.photoBitmap.getWidth());
		assertEquals(40, account.photoBitmap.getHeight());

		((TextView) account.findViewById(R.id.email_textview)).setText("mei.ling+rides@example.hk");
		((TextView) account.findViewById(R.id.description_textview)).setText("Window seat & quiet ride = 100% 安靜");
		fill(account, "Ada Lovelace", "ada_lovelace");
		// The success dialog appears only after the server has answered the upload.
		awaitMessage(account.getString(R.string.alert_add_item_success));
		HashMap<String, Object> stored = call("/app/SelectMemberServlet?id=" + me.get("id")).get(0);
		assertEquals("mei.ling+rides@example.hk", stored.get("email"));
		assertEquals("Window seat & quiet ride = 100% 安靜", stored.get("description"));
		assertEquals("Ada Lovelace", stored.get("nickname"));
		assertEquals("ada_lovelace", stored.get("wechat"));
		// The name is not edited on screen, so it must come back with its space and ampersand
		// intact.
		assertEquals("852 91234567 & Co", stored.get("name")); // sent back as it was
		String iconPath = (String) stored.get("icon_path");
		// The stored icon path ends in 0.png, and the file named with 1.png in its place must also
		// exist with a body over 100 characters.
		assertTrue(fetch("/app" + iconPath.replace("0.png", "1.png")).length() > 100);
		// The stored icon must be PNG data.
		assertTrue(fetch("/app" + iconPath).startsWith("\u0089PNG") || fetch("/app" + iconPath).contains("PNG"));

		// Dismissing the success dialog must update the locally stored member and then open the
		// order form.
		clickInDialog(R.id.ok_button);
		await(() -> "Ada Lovelace".equals(Utils.loadObject(account, "me", "me", HashMap.class).get("nickname")));
		assertEquals(OrderFormActivity.class.getName(), nextStarted(account).getComponent().getClassName());
	}

	@Test
	public void nicknameAndWechatChecks() throws Exception {
		UpdateAccountActivity account = open(signIn("852", "91234567"));
		// 201 characters, one past the longest nickname this case expects to be accepted.
		String longNickname = new String(new char[201]).replace('\0', 'n');
		// Each row holds a nickname, a WeChat id and the name of the string resource for the alert
		// that the pair must raise.
		String[][] cases = { { "", "ada_hk", "alert_nickname_empty" }, { "A", "ada_hk", "alert_nickname_short" },
				{ longNickname, "ada_hk", "alert_nickname_long" }, { "Ada", "", "alert_wechat_empty" },
				{ "Ada", "ada", "alert_wechat_short" }, { "Ada", "ada_hk_ada_hk_ada_hk_1", "alert_wechat_long" } };
		for (String[] c : cases) {
			fill(account, c[0], c[1]);
			// The resource is found by name in the com.brisara.hk package.
			awaitMessage(account.getString(account.getResources().getIdentifier(c[2], "string", "com.brisara.hk")));
			// Each alert is dismissed so the next case's dialog becomes the latest one.
			clickInDialog(R.id.ok_button);
		}
		// No case was valid, so the member's nickname must still be empty on the server.
		assertEquals("", call("/app/SelectMemberServlet?country_code=852&tel_no=91234567").get(0).get("nickname"));
	}
}
