/*
 * Checks the app's small helpers without the app's test base. Crypt.main runs with its output
 * captured and compared with Crypt.cipher. Each custom view is drawn into a white bitmap by draw,
 * so single pixels or the image matrix can be checked.
 */
package com.brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void cryptMainRoundTrip() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a throwing main cannot
		// leave later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Crypt.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The printed text must match a fresh cipher("test"), so cipher must give the same result
		// for the same input; below, it must also differ from the plain text.
		assertTrue(printed.toString().contains("encryptedData: " + Crypt.cipher("test")));
		assertTrue(printed.toString().contains("decryptedData: test"));
		assertNotEquals("test", Crypt.cipher("test"));
	}

	/**
	 * Untouched pixels read Color.WHITE because the bitmap is erased white before the view paints.
	 */
	private static Bitmap draw(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void customViewsDraw() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Bitmap arrow = draw(new ArrawDrawView(context), 200, 100);
		// The arrow must paint 0xff408f4d near the top centre and leave the bottom centre white.
		assertEquals(0xff408f4d, arrow.getPixel(100, 1));
		assertEquals(Color.WHITE, arrow.getPixel(100, 90));

		CustomTextView text = new CustomTextView(context);
		text.setText("driver");
		text.setFixedBorder(true);
		Bitmap flagged = draw(text, 300, 100);
		// With the border on, the left edge is red and the middle stays white; with it off, the
		// edge stays white too.
		assertEquals(Color.RED, flagged.getPixel(0, 50)); // the border
		assertEquals(Color.WHITE, flagged.getPixel(150, 50)); // not filled
		text.setFixedBorder(false);
		assertEquals(Color.WHITE, draw(text, 300, 100).getPixel(0, 50));

		Bitmap layout = draw(new CustomLinearLayout(context), 200, 100);
		// The layout must paint near its left edge but not at its centre.
		assertNotEquals(Color.WHITE, layout.getPixel(1, 60));
		assertEquals(Color.WHITE, layout.getPixel(100, 60));

		SquareImageView square = new SquareImageView(context);
		square.setImageDrawable(new ColorDrawable(Color.BLUE));
		assertEquals(Color.BLUE, draw(square, 50, 50).getPixel(25, 25));

		CustomImageView image = new CustomImageView(context);
		Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.GREEN);
		image.setImageBitmap(wide);
		// Offset 0.5 on a 200x100 bitmap in a 100x100 view: the expected scale of 1 keeps the 100
		// px height, leaving 100 px of extra width, and half of that gives the -50 shift.
		image.setOffset(0.5f, 0f);
		draw(image, 100, 100); // one layout pass: the matrix is built from the new frame
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertEquals(1f, values[Matrix.MSCALE_X], 0.001f);
		assertEquals(-50f, values[Matrix.MTRANS_X], 0.001f);
	}
}
