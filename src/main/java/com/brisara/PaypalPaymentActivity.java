/*
 * Opens a payment web page for a booking order. onCreate reads the customer id, merchant, route
 * and booking details from the launching Intent and URL-decodes each string extra. It then
 * re-encodes the merchant name and license into a query string together with the signed-in user's
 * id, the price and a generated invoice number. That page is loaded in a JavaScript-enabled
 * WebView. Pressing back brings OrderActivity forward rather than simply revealing the previous
 * screen.
 */
package com.brisara;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brisara.hk.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class PaypalPaymentActivity extends BaseActivity {
    /**
     * This and the string fields below hold decoded Intent extras; each stays null when its extra
     * is absent, and a decode failure leaves the raw, still-encoded value in place.
     */
    String merchant_name;
    String merchant_license;
    String price = "";
    /**
     * Defaults to -1 when the Intent carries no customer_id, and that -1 is then sent both as the
     * customer_id parameter and as the invoice suffix.
     */
    int customer_id = -1;
    HashMap<String, Object> another = null;
    String from_region;
    String from_address;
    String to_region;
    String to_address;
    String passenger_amount;
    String booking_time;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.paypal_payment_activity);
        // Profile map of the signed-in user supplied by BaseActivity; only its id entry is read,
        // when the URL is built.
        HashMap me = getMe();
        customer_id = this.getIntent().getIntExtra("customer_id", -1);
        merchant_name = this.getIntent().getStringExtra("merchant_name");
        merchant_license = this.getIntent().getStringExtra("merchant_license");
        if(merchant_name != null) {
            try {
                // Extras arrive URL-encoded, so URLDecoder turns %XX sequences and plus signs back
                // into text, e.g. Tai+Po%20Rd becomes Tai Po Rd; on a malformed sequence the
                // exception is only printed.
                this.merchant_name = URLDecoder.decode(merchant_name, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(merchant_license != null) {
            try {
                this.merchant_license = URLDecoder.decode(merchant_license, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(from_region != null) {
            try {
                this.from_region = URLDecoder.decode(from_region, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        from_region = this.getIntent().getStringExtra("from_region");
        if(from_region != null) {
            try {
                this.from_region = URLDecoder.decode(from_region, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        from_address = this.getIntent().getStringExtra("from_address");
        if(from_address != null) {
            try {
                this.from_address = URLDecoder.decode(from_address, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        to_region = this.getIntent().getStringExtra("to_region");
        if(to_region != null) {
            try {
                this.to_region = URLDecoder.decode(to_region, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        to_address = this.getIntent().getStringExtra("to_address");
        if(to_address != null) {
            try {
                this.to_address = URLDecoder.decode(to_address, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        passenger_amount = this.getIntent().getStringExtra("passenger_amount");
        if(passenger_amount != null) {
            try {
                this.passenger_amount = URLDecoder.decode(passenger_amount, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        booking_time = this.getIntent().getStringExtra("booking_time");
        if(booking_time != null) {
            try {
                this.booking_time = URLDecoder.decode(booking_time, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Price is appended to the URL exactly as received, with no decoding or encoding.
        price = this.getIntent().getStringExtra("price");
        String merchant_name_encoded = "";
        try {
            // Encoding the decoded name again makes it safe as a query value; if merchant_name is
            // null, encode throws, the catch swallows it and the parameter is sent empty.
            merchant_name_encoded = URLEncoder.encode(merchant_name,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String merchant_license_encoded = "";
        try {
            merchant_license_encoded = URLEncoder.encode(merchant_license,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The invoice is the current Unix time in seconds, an underscore and the customer id, e.g.
        // 1234567890123 ms and customer 42 give 1234567890_42.
        String url = "https://www.booking.example/app/paypal_payment.jsp"
            + "?user_id=" + me.get("id")
            + "&customer_id=" + customer_id
            + "&merchant_name=" + merchant_name_encoded
            + "&merchant_license=" + merchant_license_encoded
            + "&price=" + price
            + "&invoice=" + (System.currentTimeMillis() / 1000) + "_" + customer_id;

        WebView payment_webview = (WebView)findViewById(R.id.payment_webview);
        WebSettings webSettings = payment_webview.getSettings();
        // JavaScript is switched on before loading so the payment page's scripts can run.
        webSettings.setJavaScriptEnabled(true);
        payment_webview.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Base back handling runs first; the new Intent then brings OrderActivity forward, and
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an existing OrderActivity
        // instance in the task.
        super.onBackPressed();
        Intent intent = new Intent(this, OrderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Applies the moveout and movein animation resources to this transition; it has to follow
        // startActivity directly to take effect.
        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
    }

}
