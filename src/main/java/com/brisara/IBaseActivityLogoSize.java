/*
 * Contract for computing a logo's width and height from its bitmap.
 */
package com.brisara;

import android.graphics.Bitmap;

public interface IBaseActivityLogoSize {
	public double getLogoWidth(Bitmap bitmap);
	public double getLogoHeight(Bitmap bitmap);
}
