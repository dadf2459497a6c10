/*
 * Checks off the main thread whether the server's version file names a higher versionCode than the
 * installed app, then reports back on the main thread. A higher version opens a confirm dialog,
 * and anything else calls noUpdate. Accepting the dialog tells the listener and starts a second
 * background thread that saves the apk to the cache and opens the installer.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.brisara.CustomConfirmDialog;
import com.brisara.ICommon;
import com.brisara.hk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the versionCode of the server's version file with the installed app's and offers the
 * newer apk.
 */
public class AutoUpdate {
	private final Context context;
	private final IAutoUpdate listener;
	/**
	 * Both background threads post their results here, so the dialog, the listener and
	 * startActivity all run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AutoUpdate(Context context, IAutoUpdate listener) {
		this.context = context;
		this.listener = listener;
	}

	public void checkUpdate() {
		new Thread(new Runnable() {
			public void run() {
				// A failed fetch yields "", which parses as -1, and a failed lookup of the
				// installed version yields Integer.MAX_VALUE, so either failure reports no update.
				final boolean newer = serverVersion(Utils.getHtmlString(ICommon.VERSION_XML_PREFIX_URL)) > installedVersion();
				handler.post(new Runnable() {
					public void run() {
						if (newer) {
							new UpdateConfirmDialog().show();
						} else {
							listener.noUpdate();
						}
					}
				});
			}
		}).start();
	}

	private int serverVersion(String xml) {
		// Only the first versionCode element counts, and spaces inside it are allowed:
		// "<versionCode> 12 </versionCode>" gives 12.
		Matcher m = Pattern.compile("<versionCode>\\s*(\\d+)\\s*</versionCode>").matcher(xml);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	private int installedVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// No parsed server version can exceed this, so an unreadable install never triggers an
			// update.
			return Integer.MAX_VALUE;
		}
	}

	/** Downloads the apk into the cache and hands it to the package installer. */
	private void download() {
		new Thread(new Runnable() {
			public void run() {
				try {
					File dir = new File(context.getCacheDir(), "apk");
					dir.mkdirs();
					File apk = new File(dir, "app.apk");
					FileOutputStream out = new FileOutputStream(apk);
					// httpGetConnection returns null on failure, and the call on it then throws
					// into the catch below, so no installer opens.
					Common.httpGetConnection(ICommon.APK_PREFIX_URL, context).getEntity().writeTo(out);
					out.close();
					// The file is handed out as a content Uri under the "com.brisara" authority
					// rather than as a raw file path.
					Uri uri = FileProvider.getUriForFile(context, "com.brisara", apk);
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					// The read grant lets the installer open the Uri, and NEW_TASK is set because
					// the context may not be an activity.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
					handler.post(new Runnable() {
						public void run() {
							context.startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * An inner class, so the buttons reach the outer listener and download().
	 */
	class UpdateConfirmDialog extends CustomConfirmDialog {
		UpdateConfirmDialog() {
			super(context);
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public String getMessage() {
			return context.getString(R.string.update_message);
		}

		@Override
		public void setOkButtonOnClick() {
			// The listener hears the choice before the download starts.
			listener.updateDialogOnClick(true);
			download();
		}

		@Override
		public void setLeaveButtonOnClick() {
			listener.updateDialogOnClick(false);
		}
	}
}
