/*
 * Full-screen translucent dialog for choosing a photo source, filled in by a subclass. onCreate
 * inflates getLayoutRes, sets title_textview and message_textview from getTitle and getMessage,
 * and wires camera_button and gallery_button. Each click runs setCameraButtonOnClick or
 * setGalleryButtonOnClick and then dismisses. The button ids are fixed here, so a replacement
 * layout must use those exact ids.
 */
package com.brisara;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brisara.hk.R;

public abstract class CustomSelectPhotoDialog extends Dialog{
	
	Context activity=null;
	
	public CustomSelectPhotoDialog(Context context) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		activity=context;	
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        ((TextView)findViewById(R.id.title_textview)).setText(getTitle());
        ((TextView)findViewById(R.id.message_textview)).setText(getMessage());
        View camera_button=findViewById(R.id.camera_button);
        
        camera_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The hook runs before dismiss, while the dialog is still showing.
				setCameraButtonOnClick();
				dismiss();
			}
        });
        View gallery_button=findViewById(R.id.gallery_button);

        gallery_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setGalleryButtonOnClick();
				dismiss();
			}
        });
        WindowManager.LayoutParams wmlp=getWindow().getAttributes();
        wmlp.windowAnimations=R.style.DialogAnimation; 
    }
	
	public String getLeaveButtonText(){
		return null;
	}
	

	public String getOkButtonText(){
		return null;
	}
	
	public int getLayoutRes(){
		return R.layout.custom_select_photo_dialog;
	}
	
	public abstract String getTitle();
	
	public abstract String getMessage();
	
	public abstract void setCameraButtonOnClick();
	
	public abstract void setGalleryButtonOnClick();
}
