/*
 * Recharge screen offering three coin packs. Each button calls paypalPayment with 1000, 5000 or
 * 10000. That method builds a payment URL from the user's id, the amount and an invoice number,
 * and loads it in a WebView that it makes visible. The nested task shows a spinner with a message
 * for eight seconds and then dismisses it, sharing the progressDialog field with the activity.
 */
package com.brisara;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.brisara.hk.R;

import java.util.HashMap;

public class ShopActivity extends BaseActivity implements ICommon {
    /**
     * Single progress dialog shared by every ProcessDialogAsyncTask; a new task replaces any
     * dialog already showing.
     */
    ProgressDialog progressDialog;

    public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
        String message = "";

        public ProcessDialogAsyncTask(String message) {
            super();
            this.message = message;
        }

        /**
         * Runs on the UI thread before the background work: cancels any earlier dialog, then shows
         * a new indeterminate spinner that the user cannot cancel, since the last argument is
         * false.
         */
        protected void onPreExecute() {
            System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
            if(progressDialog != null) {
                if(progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                progressDialog = null;
            }
            progressDialog = ProgressDialog.show(ShopActivity.this, "", message, true, false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
        }

        protected Object doInBackground(final String... args) {
            System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
            try {
                // The 8000 ms sleep is the whole background job; an interrupt cuts it short and is
                // ignored.
                Thread.sleep(8000);
            } catch (Exception e) {

            }
            this.close();
            return null;
        }
        /**
         * Dismisses and clears the shared dialog; when none exists the call does nothing, so a
         * second call has no effect.
         */
        public void close() {
            if(progressDialog != null) {
                progressDialog.dismiss();
                if(progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                progressDialog = null;
                System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
            }
        }
        protected void onPostExecute(final Object result) {

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.shop_activity);
        super.onCreate(savedInstanceState);
        int user_id = (Integer)getMe().get("id");
        TextView title_textview = (TextView)findViewById(R.id.title_textview);
        title_textview.setText(R.string.title_recharge);

        View buy_1000_coin_button = findViewById(R.id.buy_1000_coin_button);
        buy_1000_coin_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paypalPayment(1000);
            }
        });
        View buy_5000_coin_button = findViewById(R.id.buy_5000_coin_button);
        buy_5000_coin_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paypalPayment(5000);
            }
        });
        View buy_10000_coin_button = findViewById(R.id.buy_10000_coin_button);
        buy_10000_coin_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paypalPayment(10000);
            }
        });
    }
    /**
     * Price is the coin amount from the button; the invoice is seconds since the epoch, an
     * underscore and the user id, e.g. user 7 at 1234567890500 ms gives 1234567890_7. Each call
     * reloads the same WebView, so a second tap replaces the first page.
     */
    public void paypalPayment(int price) {
        HashMap me = getMe();
        String url = "https://203.0.113.10/app/paypal_payment.jsp"
                + "?user_id=" + me.get("id")
                + "&price=" + price
                + "&invoice=" + (System.currentTimeMillis() / 1000) + "_" + me.get("id");
        WebView payment_webview = (WebView)findViewById(R.id.payment_webview);
        // The WebView is made visible whatever state the layout gave it.
        payment_webview.setVisibility(View.VISIBLE);
        WebSettings webSettings = payment_webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        payment_webview.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Base back handling runs, then finish closes the activity and the exit animations are
        // applied.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
