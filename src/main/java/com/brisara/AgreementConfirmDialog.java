/*
 * A full-screen translucent dialog that shows a title, an HTML-formatted message and two buttons;
 * subclasses supply the texts and the button actions, and may override the layout, button ids and
 * labels. onCreate loads the layout and sets the title at once. It then loads the message on a
 * background thread and posts it back through the owning activity's UI thread. The leave button
 * runs its action and then dismisses the dialog, while the ok button only runs its action.
 */
package com.brisara;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brisara.hk.R;

public abstract class AgreementConfirmDialog extends Dialog {

    /**
     * Kept so the background thread in onCreate can reach runOnUiThread.
     */
    Activity activity = null;

    public AgreementConfirmDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
    }

    abstract public String getTitle();

    /**
     * Called off the UI thread, so an implementation may block but must not touch views.
     */
    abstract public String getMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(this.getLayoutRes());

        ((TextView)findViewById(R.id.title_textview)).setText(getTitle());

        final Activity dialogActivity = this.activity;

        // The message is fetched off the UI thread, then shown on it.
        Thread processThread = new Thread(new Runnable() {
            public void run() {
                final String message = getMessage();

                // Views may only be changed on the UI thread, so the HTML is parsed and set there.
                dialogActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView)findViewById(R.id.message0_textview)).setText(Html.fromHtml(message));
                    }
                });
            }
        });

        processThread.start();

        Button leave_button = (Button)findViewById(this.getLeaveButtonRes());
        // The default null keeps whatever label the layout defines.
        if (this.getLeaveButtonText() != null) {
            leave_button.setText(this.getLeaveButtonText());
        }

        leave_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLeaveButtonOnClick();

                AgreementConfirmDialog.this.dismiss();
            }
        });

        Button ok_button = (Button)findViewById(this.getOkButtonRes());
        if (this.getOkButtonText() != null) {
            ok_button.setText(this.getOkButtonText());
        }

        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOkButtonOnClick();
            }
        });
    }

    abstract public void setLeaveButtonOnClick();

    abstract public void setOkButtonOnClick();

    /**
     * An overriding layout must still contain title_textview and message0_textview, because
     * onCreate looks those ids up directly.
     */
    public int getLayoutRes() {
        return R.layout.agreement_confirm_dialog;
    }

    public int getLeaveButtonRes() {
        return R.id.leave_button;
    }

    public String getLeaveButtonText() {
        return null;
    }

    public int getOkButtonRes() {
        return R.id.ok_button;
    }

    public String getOkButtonText() {
        return null;
    }
}
