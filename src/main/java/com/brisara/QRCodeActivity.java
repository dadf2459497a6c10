/*
 * Builds a shareable poster for the signed-in user and lets them save or share it. onCreate paints
 * an 800 by 1000 ARGB bitmap in layers: a background scaled to the full height, then a QR code for
 * a passenger page link carrying the user's name as the parent parameter. A logo and the app name
 * go above the code and a second logo below it. The finished bitmap is kept in bmOverlay and shown
 * in an ImageView. The download and share buttons read it later and write it as a JPEG, either to
 * the public DCIM folder or to the cache for a share Intent.
 */
package com.brisara;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.brisara.hk.R;

import common.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class QRCodeActivity extends BaseActivity implements ICommon {
    /**
     * Composed poster; it is non-null after onCreate even if QR encoding fails, in which case it
     * holds only the background.
     */
    Bitmap bmOverlay = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.qrcode_activity);
        TextView title_textview = (TextView)findViewById(R.id.title_textview);
        title_textview.setText(R.string.title_qrcode);
        initButton();
        View qrcode_imageview = findViewById(R.id.qrcode_imageview);
        if(qrcode_imageview != null) {
            // The plain QR view is hidden; only the composed poster in qrcode_imageview2 is shown.
            qrcode_imageview.setVisibility(View.GONE);
        }
        String name = null;
        try {
            // Any failure reading the profile is swallowed and leaves name null before it is
            // percent-encoded into the link.
            name = (String)getMe().get("name");
        } catch (Exception e) {

        }
        bmOverlay = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.background0);
        // Scales the background to height 1000 keeping its aspect ratio, e.g. 600x1200 becomes
        // 500x1000, then centres it at x = (800 - 500) / 2 = 150; a wider image gets a negative
        // offset and is cropped on both sides.
        background = Common.createScaledBitmap(background, background.getWidth() * 1000 / background.getHeight(), 1000, true);
        canvas.drawBitmap(background, (bmOverlay.getWidth() - background.getWidth()) / 2, (bmOverlay.getHeight() - background.getHeight()) / 2, null);
        QRCodeWriter writer = new QRCodeWriter();
        String country_code = null;
        try {
            try {
                country_code = (String) getMe().get("country_code");
            } catch (Exception e) {
            }
            // A country code of exactly 86 selects the zh-CN page; any other value, including null
            // after a failed profile read, uses the default link. The name is percent-encoded so
            // spaces or ampersands cannot break the query.
            BitMatrix bitMatrix = writer.encode(
                    "86".equals(country_code) ?
                    "https://www.booking.example/passenger.jsp?lang=zh-CN&parent=" + Uri.encode(name)
                    : "https://www.booking.example/passenger.jsp?parent=" + Uri.encode(name),
                    BarcodeFormat.QR_CODE, 512, 512);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            // Copies the matrix pixel by pixel, black for set modules and white elsewhere; RGB_565
            // is enough because no transparency is needed.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            // With a 512-pixel matrix, the code is centred in a 420 square at offset (420 - 512) /
            // 2 = -46, so 46 pixels are clipped from each edge; the square then lands on the
            // poster at (800 - 420) / 2 = 190 and (1000 - 420) / 2 = 290.
            Bitmap qrcodeBitmap = Bitmap.createBitmap(420, 420, Bitmap.Config.ARGB_8888);
            Canvas qrcodeCanvas = new Canvas(qrcodeBitmap);
            qrcodeCanvas.drawBitmap(bitmap, (qrcodeBitmap.getWidth() - bitmap.getWidth()) / 2, (qrcodeBitmap.getHeight() - bitmap.getHeight()) / 2, null);

            canvas.drawBitmap(qrcodeBitmap, (bmOverlay.getWidth() - qrcodeBitmap.getWidth()) / 2, (bmOverlay.getHeight() - qrcodeBitmap.getHeight()) / 2, null);
            Bitmap app_logo = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
            app_logo = Common.createScaledBitmap(app_logo, 80, 80, true);
            // Positions from here on use bitmap, the unclipped 512 matrix, not the 420 square: its
            // nominal top is (1000 - 512) / 2 = 244, so the 80-pixel logo sits at 244 - 80 - 120 =
            // 44.
            canvas.drawBitmap(app_logo, (bmOverlay.getWidth() - app_logo.getWidth()) / 2, (bmOverlay.getHeight() - bitmap.getHeight()) / 2 - app_logo.getHeight() - 120, null);



            String app_name = (String) getResources().getText(R.string.app_name2);
            TextPaint textPaint = new TextPaint();

            textPaint.setAntiAlias(true);
            float sp = 28;
            // Text size scales with screen density, so 28 on a density-2 screen draws 56-pixel
            // text into this fixed-size bitmap; the width measured with the same paint centres it,
            // and the baseline sits at 244 - 10 = 234.
            textPaint.setTextSize(getResources().getDisplayMetrics().density * sp);
            textPaint.setColor(getResources().getColor(R.color.red));
            int app_name_width = (int) textPaint.measureText(app_name);
            canvas.drawText((String) getResources().getText(R.string.app_name2)
                    , (bmOverlay.getWidth() - app_name_width) / 2
                    , (bmOverlay.getHeight() - bitmap.getHeight()) / 2 - 10, textPaint);

            Bitmap app_logo2 = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo2);
            // Scaled to 80 pixels high keeping its aspect ratio, and placed 60 pixels below the
            // nominal bottom of the code, at 244 + 512 + 60 = 816.
            app_logo2 = Common.createScaledBitmap(app_logo2, app_logo2.getWidth() * 80 / app_logo2.getHeight(), 80, true);
            canvas.drawBitmap(app_logo2, (bmOverlay.getWidth() - app_logo2.getWidth()) / 2,
                    (bmOverlay.getHeight() - bitmap.getHeight()) / 2 + bitmap.getHeight() + 60, null);
        } catch (WriterException wex) {
            // Only WriterException is caught here; the poster is then shown with the background
            // alone.
            wex.printStackTrace();
        }
        ((ImageView)findViewById(R.id.qrcode_imageview2)).setImageBitmap(bmOverlay);

        View download_button = findViewById(R.id.download_button);
        download_button.setClickable(true);
        download_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The success dialog appears only when saveToInternalStorage returns true; a
                // failed save shows nothing.
                if(bmOverlay != null) {
                    if (saveToInternalStorage(bmOverlay)) {
                        DownloadSuccessAlertDialog alert = new DownloadSuccessAlertDialog(QRCodeActivity.this);
                        alert.show();
                    }
                }
            }
        });

        View share_button = findViewById(R.id.share_button);
        share_button.setClickable(true);
        share_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(bmOverlay != null) {
                    shareFromInternalStorage(bmOverlay);
                }
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to a fixed file name in the public DCIM
     * directory, replacing any earlier save, then inserts it through MediaStore so it shows in the
     * gallery. Any exception, such as a missing storage permission, returns false.
     */
    private boolean saveToInternalStorage(Bitmap bitmapImage){
        try {
            String save_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

            File mypath = new File(save_path, "my_kua28_qrcode.jpg");

            FileOutputStream fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            MediaStore.Images.Media.insertImage(
                    getContentResolver(),
                    mypath.getAbsolutePath(),
                    mypath.getName(),
                    mypath.getName()
            );
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Confirmation shown after a successful save: empty title, the download-success string as its
     * message, and no extra action on OK.
     */
    class DownloadSuccessAlertDialog extends CustomAlertDialog {
        public DownloadSuccessAlertDialog(Context context) {
            super(context);
        }

        @Override
        public String getMessage() {
            return QRCodeActivity.this.getString(R.string.alert_download_success);
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public void setOkButtonOnClick() {
        }
    }
    /**
     * Writes the bitmap to images/image<millis>.jpg under the cache directory, then wraps that
     * same path in a FileProvider content Uri; reusing millisInString keeps the written file and
     * the shared Uri in step. A write failure is only printed and the share still goes ahead.
     */
    public void shareFromInternalStorage(Bitmap bm) {
        String millisInString  = String.valueOf(System.currentTimeMillis());
        try {
            File file = new File(this.getCacheDir(), "images");
            file.mkdirs();
            FileOutputStream outputStream = new FileOutputStream(file + "/image" + millisInString + ".jpg");
            bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File imagePath = new File(this.getCacheDir(), "images");

        // The authority com.brisara must match a FileProvider declared in the manifest whose paths
        // cover the cache images folder, otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.brisara", new File(imagePath, "image" + millisInString + ".jpg"));
        if(uri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The receiving app gets temporary read access to the content Uri through this flag,
            // and the MIME type is taken from the provider.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(uri, getContentResolver().getType(uri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            this.startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }
    @Override
    public void onBackPressed() {
        // Finishes directly without calling the base back handling, then applies the slide
        // animations.
        finish();
        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
    }
}
