/*
 * Shows a translucent dialog with no title bar, whose title and message come from the subclass;
 * tapping OK runs the subclass's action and then closes the dialog.
 */
package com.brisara;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brisara.hk.R;

public abstract class CustomAlertDialog extends Dialog {
    Context activity = null;

    public abstract String getTitle();

    public abstract String getMessage();

    public abstract void setOkButtonOnClick();

    public CustomAlertDialog(Context context) {
        super( context, android.R.style.Theme_Translucent_NoTitleBar);
        activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout from getLayoutRes must contain title_textview, message_textview and the id
        // from getOkButtonRes. Otherwise findViewById returns null and the setText or
        // setOnClickListener call throws.
        setContentView(getLayoutRes());
        TextView titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText(getTitle());
        TextView messageTextView = (TextView) findViewById(R.id.message_textview);
        messageTextView.setText(getMessage());
        View okButton = findViewById(getOkButtonRes());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before dismiss, so the dialog is still showing while it runs.
                setOkButtonOnClick();
                dismiss();
            }
        });
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Sets the window's enter and exit animations to the DialogAnimation style.
        lp.windowAnimations = R.style.DialogAnimation;
    }

    public int getLayoutRes() {
        return R.layout.custom_alert_dialog;
    }
    
    public int getOkButtonRes(){
    	return R.id.ok_button;
    }
    
    /**
     * Id of a leave button in the layout; onCreate does not wire it.
     */
    public int getLeaveButtonRes() {
        return R.id.leave_button;
    }

    
}
