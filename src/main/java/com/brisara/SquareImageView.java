/*
 * ImageView subclass providing the three standard view constructors, so it can be created in code
 * or inflated from XML layouts with attributes and a default style.
 */
package com.brisara;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;

public class SquareImageView extends ImageView {
    int id = -1;
    HashMap<Integer, Integer> idList = new HashMap<Integer, Integer>();

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
