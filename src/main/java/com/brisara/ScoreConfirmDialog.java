/*
 * Base class for a rating dialog with five selectable star images and two buttons. Subclasses
 * supply the title and the actions for the OK and leave buttons, and may override the layout, the
 * button ids and the button labels. Tapping star n, from 0 to 4, stores n in score and moves a
 * single visible tick mark to that star. The OK action can therefore read the chosen score before
 * the dialog dismisses itself.
 */
package com.brisara;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisara.hk.R;

public abstract class ScoreConfirmDialog extends Dialog {
    /**
     * Chosen star index from 0 to 4; it stays 0 when no star is tapped, so OK without a choice
     * reports the same value as the first star.
     */
    int score = 0;
    /**
     * Tick currently shown, kept so the next star tap can hide it and leave only one tick visible.
     */
    ImageView last_tick_imageview = null;
    Context activity = null;
    public abstract String getTitle();
    public abstract String getMessage();
    public abstract void setOkButtonOnClick();
    public abstract void setLeaveButtonOnClick();
    public ScoreConfirmDialog(Context context) {
        // Uses a translucent theme without a title bar, so the layout supplies everything visible.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = context;
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutRes is read here, so an override replaces the whole layout; that layout must
        // still contain title_textview, both button ids and all five star and tick views, since
        // each lookup is used without a null check.
        setContentView(getLayoutRes());
        TextView title_textview = (TextView)findViewById(R.id.title_textview);
        title_textview.setText(getTitle());
        Button cancelButton = (Button)findViewById(getLeaveButtonRes());
        // A null label keeps the text set in the layout; both label hooks return null by default.
        if(getLeaveButtonText() != null) cancelButton.setText(getLeaveButtonText());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subclass callback runs before dismiss, so it still sees the dialog's state.
                setLeaveButtonOnClick();
                ScoreConfirmDialog.this.dismiss();
            }
        });

        Button okButton = (Button)findViewById(getOkButtonRes());
        if(getOkButtonText() != null) okButton.setText(getOkButtonText());
        ((ImageView)findViewById(R.id.star0_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each star handler repeats the same steps with its own index and tick view:
                // record the score, hide the previous tick, show this one. Tapping the same star
                // twice hides and reshows one tick.
                score = 0;
                if(last_tick_imageview != null) {
                    last_tick_imageview.setVisibility(View.GONE);
                }
                ImageView tick_imageview = (ImageView)findViewById(R.id.star0_tick_imageview);
                tick_imageview.setVisibility(View.VISIBLE);
                last_tick_imageview = tick_imageview;
            }
        });
        ((ImageView)findViewById(R.id.star1_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                score = 1;
                if(last_tick_imageview != null) {
                    last_tick_imageview.setVisibility(View.GONE);
                }
                ImageView tick_imageview = (ImageView)findViewById(R.id.star1_tick_imageview);
                tick_imageview.setVisibility(View.VISIBLE);
                last_tick_imageview = tick_imageview;
            }
        });
        ((ImageView)findViewById(R.id.star2_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                score = 2;
                if(last_tick_imageview != null) {
                    last_tick_imageview.setVisibility(View.GONE);
                }
                ImageView tick_imageview = (ImageView)findViewById(R.id.star2_tick_imageview);
                tick_imageview.setVisibility(View.VISIBLE);
                last_tick_imageview = tick_imageview;
            }
        });
        ((ImageView)findViewById(R.id.star3_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                score = 3;
                if(last_tick_imageview != null) {
                    last_tick_imageview.setVisibility(View.GONE);
                }
                ImageView tick_imageview = (ImageView)findViewById(R.id.star3_tick_imageview);
                tick_imageview.setVisibility(View.VISIBLE);
                last_tick_imageview = tick_imageview;
            }
        });
        ((ImageView)findViewById(R.id.star4_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                score = 4;
                if(last_tick_imageview != null) {
                    last_tick_imageview.setVisibility(View.GONE);
                }
                ImageView tick_imageview = (ImageView)findViewById(R.id.star4_tick_imageview);
                tick_imageview.setVisibility(View.VISIBLE);
                last_tick_imageview = tick_imageview;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The subclass reads score inside this callback; the dialog closes right after it
                // returns.
                setOkButtonOnClick();
                ScoreConfirmDialog.this.dismiss();
            }

        });
    }
    /**
     * Hooks with default values; override them to change labels, button ids or the layout.
     */
    public String getOkButtonText() {
        return null;
    }
    public String getLeaveButtonText() {
        return null;
    }
    public int getLeaveButtonRes() {
        return R.id.leave_button;
    }
    public int getOkButtonRes() {
        return R.id.ok_button;
    }
    public int getLayoutRes() {
        return R.layout.score_confirm_dialog;
    }

}
