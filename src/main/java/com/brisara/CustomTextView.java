package com.brisara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that flags text changes with a red border. start turns true when the text changes and
 * is cleared about one second later, unless the border is fixed; the border shows while start is true.
 */
public class CustomTextView extends TextView {
	boolean start = true;
	String lastText = null;
	boolean isFixedBorder = false;

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}
	
	public boolean isFixedBorder() {
		return isFixedBorder;
	}

	public void setFixedBorder(boolean isFixedBorder) {
		this.isFixedBorder = isFixedBorder;
		// A fixed border keeps start true; clearing it sets start false at once.
		if(isFixedBorder){
			start=true;
			invalidate();
		}else{
			start=false;
			invalidate();
		}
	}



	public CustomTextView(Context context) {
		super(context); 
	    setWillNotDraw(false);
	}

	public CustomTextView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        setWillNotDraw(false);
    }  
	
	public CustomTextView(Context context, AttributeSet attrs,int defStyle) {  
        super(context, attrs,defStyle);  
        setWillNotDraw(false);
    }  
	
	
    public void setText(final String str) {  
		super.setText(str);
		if(this.isFixedBorder){
			start=true;
			invalidate();
		}else{
			// != compares references, so an equal but new String counts as a change. The first
			// call never flags, because lastText is still null.
			if(lastText != null && lastText!=str){
				start=true;
				invalidate();
				// The wait happens off the UI thread. Clearing the flag and the redraw are posted back
				// because views must be changed and invalidated on the UI thread.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							Thread.sleep(1000);
						}catch(Exception ex){
							ex.printStackTrace();
						}
						post(new Runnable(){
							@Override
							public void run() {
								// a fixed border or a later change keeps the flag
								if(!isFixedBorder && lastText == str){
									start=false;
								}
								invalidate();
							}
						});		
					}								
				}).start();
			}	
		}
		lastText=str;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        System.out.println("onDraw=");
        if(start){
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawRect(1,1,getWidth()-1,getHeight()-1,paint);
        }
    }
	  
}
