/*
 * LinearLayout that outlines itself with a small upward arrow on its top edge. Turning off
 * will-not-draw lets onDraw run for this layout, and the path is rebuilt from the current size on
 * each draw.
 */
package com.brisara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
	int arrawHeight=20;
	int arrawX=30;
	int arrawHalfWidth=20;
	int arrawWidth=40;
	public CustomLinearLayout(Context context) {
        super(context);  
        setWillNotDraw(false);
    }  
  
    public CustomLinearLayout(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        setWillNotDraw(false);
    }  
  
	@Override
    protected void onDraw(Canvas canvas) {
  
        Paint p = new Paint();
        p.setAntiAlias(true);// 设置画笔的锯齿效果  
        
        //draw border
        p.setColor(0xffffEA98);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        int borderWidth=getWidth();
        int borderHeight=getHeight();
        p.setColor(0xffffEA98);
        
        Path path = new Path();
        path.reset();
        // The top edge sits at y=arrawHeight and the tip rises to y=1 at arrawX+arrawHalfWidth, so
        // the defaults give an arrow from x 30 to 70 tipped at 50. The 1-pixel inset keeps the
        // stroke inside the view.
        path.moveTo(1, arrawHeight);
        path.lineTo(arrawX, arrawHeight);
        path.lineTo(arrawX+arrawHalfWidth, 1);
        path.lineTo(arrawX+arrawWidth, arrawHeight);
        path.lineTo(borderWidth-1, arrawHeight);
        path.lineTo(borderWidth-1, borderHeight-1);
        path.lineTo(1, borderHeight-1);
        path.lineTo(1, arrawHeight);
        
        canvas.drawPath( path, p);// 画线  
    }  
}
