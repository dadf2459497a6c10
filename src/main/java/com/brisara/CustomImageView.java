/*
 * ImageView that scales its drawable to cover the view and lets the caller pick which part of the
 * overflow is shown. setup switches to matrix scaling, and each setFrame call rebuilds the image
 * matrix from size, padding, drawable and the two offset fractions. setOffset only stores them, so
 * they take effect at the next frame change.
 */
package com.brisara;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
	float mWidthPercent = 0F;
	float mHeightPercent = 0F;
	public CustomImageView(Context context) {
		super(context);	
		AlphaAnimation animation = new AlphaAnimation(0.8f, 1f);
		animation.setDuration(1000L);
		animation.setFillAfter(true);
		setup();
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		AlphaAnimation animation = new AlphaAnimation(0.8f, 1f);
		animation.setDuration(1000L);
		animation.setFillAfter(true);
		setup();
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		AlphaAnimation animation = new AlphaAnimation(0.8f, 1f);
		animation.setDuration(1000L);
		animation.setFillAfter(true);
		setup();
	}
	
	/**
	 * Fractions of the overflow to skip: 0 shows the left or top edge, 1 the right or bottom edge,
	 * and 0.5 centers the image.
	 */
	public void setOffset(float width,float height) {
		mWidthPercent = width;
		mHeightPercent = height;
	}
	
	private void setup() {
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		Matrix mMatrix = getImageMatrix();
		int mViewWidth = (r - l) - getPaddingLeft() - getPaddingRight();
		int mViewHeight = (b - t) - getPaddingTop() - getPaddingBottom();
		int mDrawableWidth = 0;
		int mDrawableHeight = 0;
		float mScale;

		if(null != getDrawable()) {
			mDrawableWidth = getDrawable().getIntrinsicWidth();
			mDrawableHeight = getDrawable().getIntrinsicHeight();
		}

		// Cross-multiplying compares aspect ratios without division: a relatively wider drawable
		// is scaled by height so its width overflows, otherwise by width. For example, a 200x100
		// drawable in a 100x100 view gives 20000 > 10000, so the scale is 1.
		if(mDrawableWidth * mViewHeight > mDrawableHeight * mViewWidth) {
			mScale = (float)mViewHeight / (float)mDrawableHeight;
		} else {
			mScale = (float)mViewWidth / (float)mDrawableWidth;
		}

		float mOriginalRectWidth = (float)mViewWidth / mScale;
		float mOriginalRectHeight = (float)mViewHeight / mScale;

		// X Offset
		float mXOffset = (mDrawableWidth - mOriginalRectWidth) * mWidthPercent;

		// Y Offset
		float mYOffset = (mDrawableHeight - mOriginalRectHeight) * mHeightPercent;

		// Source Rect
		RectF mOriginalRect = new RectF(
				mXOffset,
				mYOffset,
				mXOffset + mOriginalRectWidth,
				mYOffset + mOriginalRectHeight);

		// Dest Rect
		RectF mNewRect = new RectF(0, 0, mViewWidth, mViewHeight);
		// In that example with offset 0.5, drawable x 50 to 150 fills the whole view.
		mMatrix.setRectToRect(mOriginalRect, mNewRect, Matrix.ScaleToFit.FILL);
		setImageMatrix(mMatrix);
		return super.setFrame(l, t, r, b);
	}
	
}
