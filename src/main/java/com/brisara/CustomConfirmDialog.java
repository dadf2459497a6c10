/*
 * Full-screen translucent confirm dialog whose text and actions come from a subclass. onCreate
 * inflates getLayoutRes and fills title_textview and message_textview from getTitle and
 * getMessage. It then wires the buttons found by getLeaveButtonRes and getOkButtonRes; a click
 * runs the matching abstract hook, then dismisses. Layout, ids and labels can be overridden but
 * are read once in onCreate, and any replacement layout still needs both text view ids.
 */
package com.brisara;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brisara.hk.R;

public abstract class CustomConfirmDialog extends Dialog{
	
	Context activity=null;
	
	public CustomConfirmDialog(Context context) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		activity=context;	
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        ((TextView)findViewById(R.id.title_textview)).setText(getTitle());
        ((TextView)findViewById(R.id.message_textview)).setText(getMessage());
        Button leave_button=(Button)findViewById(getLeaveButtonRes());
        // A null label keeps the text already set in the layout.
        if(getLeaveButtonText()!=null){
        	leave_button.setText(getLeaveButtonText());
        }
        leave_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The hook runs before dismiss, while the dialog is still showing.
				setLeaveButtonOnClick();
				dismiss();
			}
        });
        Button ok_button=(Button)findViewById(getOkButtonRes());
        if(getOkButtonText()!=null){
        	ok_button.setText(getOkButtonText());
        }
        ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setOkButtonOnClick();
				dismiss();
			}
        });
        WindowManager.LayoutParams wmlp=getWindow().getAttributes();
        // Sets the dialog's enter and exit animation style through the window's attributes.
        wmlp.windowAnimations=R.style.DialogAnimation; 
    }
	
	public int getLeaveButtonRes(){
		return R.id.leave_button;
	}
	
	public String getLeaveButtonText(){
		return null;
	}
	
	public int getOkButtonRes(){
		return R.id.ok_button;
	}
	
	public String getOkButtonText(){
		return null;
	}
	
	public int getLayoutRes(){
		return R.layout.custom_confirm_dialog;
	}
	
	public abstract String getTitle();
	
	public abstract String getMessage();
	
	public abstract void setOkButtonOnClick();
	
	public abstract void setLeaveButtonOnClick();
}
