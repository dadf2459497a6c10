/*
 * A view that fills a thin band across its top with one fixed colour and draws a downward-pointing
 * triangle beneath it. Each constructor converts the sizes from dp to pixels with
 * Utils.convertDpToPixel, so the shape scales with screen density. onDraw passes the full canvas
 * width and a height of 15 dp to fillArraw, which builds a single closed path and fills it.
 */
package com.brisara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import common.Utils;

public class ArrawDrawView extends View implements ICommon {
    private Paint paint = new Paint();

    /**
     * These pixel defaults are replaced in every constructor by 9, 13 and 6 dp. arrawWidth is half
     * the triangle's base, which spans apex x minus and plus arrawWidth.
     */
    int arrawWidth = 24;
    int arrawHeight = 26;
    int arrawHalfHeight = 13;

    int bound;
    int messageDateOffsetY;
    int imageDateOffsetY;

    public ArrawDrawView(Context context) {
        super(context);
        arrawWidth = (int)Utils.convertDpToPixel(9, context);
        arrawHeight = (int)Utils.convertDpToPixel(13, context);
        arrawHalfHeight = (int)Utils.convertDpToPixel(6, context);
        bound = (int)Utils.convertDpToPixel(BOUND, context);
        messageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        imageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        paint.setAntiAlias(true);
        System.out.println("ChatroomDrawView 006");
        // Requests a draw pass so onDraw runs once the view is attached.
        invalidate();
    }

    public ArrawDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrawWidth = (int)Utils.convertDpToPixel(9, context);
        arrawHeight = (int)Utils.convertDpToPixel(13, context);
        arrawHalfHeight = (int)Utils.convertDpToPixel(6, context);
        bound = (int)Utils.convertDpToPixel(BOUND, context);
        messageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        imageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        paint.setAntiAlias(true);
        System.out.println("ChatroomDrawView 006");
        invalidate();
    }

    public ArrawDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        arrawWidth = (int)Utils.convertDpToPixel(9, context);
        arrawHeight = (int)Utils.convertDpToPixel(13, context);
        arrawHalfHeight = (int)Utils.convertDpToPixel(6, context);
        bound = (int)Utils.convertDpToPixel(BOUND, context);
        messageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        imageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        paint.setAntiAlias(true);
        System.out.println("ChatroomDrawView 006");
        invalidate();
    }

    /**
     * 显示对话框小箭头
     */
    private void fillArraw(boolean isLeft, Canvas canvas, int color, Paint.Style style, Paint paint, int begin, int end, int top, int bottom) {

        // The view's shared Paint is passed in, so the colour and style set here remain after the
        // call.
        paint.setColor(color);
        paint.setStyle(style);
        Path path = new Path();

        // Path traced at density 1 with width 100: band corners at (0,0), (100,0), (100,2);
        // triangle base from x=54 down to an apex at x=45, y=15 (integer division of 91/2), then
        // back up to x=36, y=2; closes at (0,2) and (0,0).
        path.moveTo(begin, top);
        path.lineTo(end, top);
        path.lineTo(end, bottom - arrawHeight);
        path.lineTo((end - arrawWidth) / 2 + arrawWidth, bottom - arrawHeight);
        path.lineTo((end - arrawWidth) / 2, bottom);
        path.lineTo((end - arrawWidth) / 2 - arrawWidth, bottom - arrawHeight);
        path.lineTo(begin, bottom - arrawHeight);
        path.lineTo(begin, top);

        canvas.drawPath(path, paint);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A bottom of 15 dp minus the 13 dp arrow height leaves a 2 dp band above the triangle.
        fillArraw(true, canvas, 0xff408f4d, Paint.Style.FILL, paint, 0, canvas.getWidth(), 0, (int)Utils.convertDpToPixel(15, getContext()));

    }

    /**
     * Uses the runtime class, so a subclass reports its own simple name.
     */
    public String getName() {
        return getClass().getSimpleName();
    }
}
