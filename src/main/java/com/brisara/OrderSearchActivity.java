/*
 * Collects a date range and a keyword, saves them locally under fixed keys and opens
 * OrderListActivity. onCreate first requires a profile with an id, otherwise it redirects to
 * LoginActivity2. It then restores the previously saved start date, end date and key into their
 * fields and wires the search, date-picker and clear buttons. The pickers set start_date and
 * end_date and the remove buttons clear them. The search button persists the dates as millisecond
 * strings and the key URL-encoded. ProcessDialogAsyncTask shows a spinner that cannot be cancelled
 * and closes it after eight seconds.
 */
package com.brisara;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.brisara.hk.R;

import common.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * 订单搜索界面
 * 
 */
public class OrderSearchActivity extends BaseActivity implements ICommon {

	/**
	 * The spinner shown by ProcessDialogAsyncTask; a new task cancels any earlier one before
	 * showing its own.
	 */
	ProgressDialog progressDialog;

	ProcessDialogAsyncTask processDialogAsyncTask = null;

	/**
	 * Chosen search bounds, null when unset; start is set to 00:00:00 and end to 23:59:59 of the
	 * picked day, so the range covers both whole days.
	 */
	Calendar start_date = null;
	Calendar end_date = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Casting to int throws when the id is missing (unboxing null), which sends the user
			// to the login screen instead of building the form.
			@SuppressWarnings("unused")
			int id = (Integer) getMe().get("id");
		} catch (Exception e) {
			e.printStackTrace();
			// To login page
			Intent intent = new Intent(OrderSearchActivity.this,
					LoginActivity2.class);
			// If a LoginActivity2 is already in the task, CLEAR_TOP closes the activities above
			// it. finish plus return stop this screen before setContentView runs.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.order_search_activity);
		TextView title_textview = (TextView) findViewById(R.id.title_textview);
		title_textview.setText(R.string.title_search);

		try {
			// Prefills name_textview with the profile email; a failure here is only logged and the
			// form still loads.
			EditText edittext = (EditText) findViewById(R.id.name_textview);
			edittext.setText((String) getMe().get("email"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		initButton();

		View submitbtn = findViewById(R.id.search_button);
		if (submitbtn != null) {
			submitbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("register button:onClick");

					
					TextView edittextview = (TextView) findViewById(R.id.key_textview);
					String key = edittextview.getText().toString();
					// The key is URL-encoded before saving, so a space becomes + and non-ASCII
					// text becomes %XX sequences; the restore in onCreate decodes it back.
					if (key != null && ! "".equals(key)) {
						try {
							key = URLEncoder.encode(key, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// save in local
					if (start_date != null) {
						Utils.storeObject(OrderSearchActivity.this,
								"search_start_date", "search_start_date",
								String.valueOf(start_date.getTimeInMillis()));
					}
					
					if (end_date != null) {
						Utils.storeObject(OrderSearchActivity.this,
								"search_end_date", "search_end_date",
								String.valueOf(end_date.getTimeInMillis()));
					}
					if (key != null) {
						Utils.storeObject(OrderSearchActivity.this,
								"search_key", "search_key",
								key);
					}
					// key is read from the view's text and is never null, so this test passes on
					// every click, including an empty key that was stored as an empty string
					// above.
					if (start_date != null || end_date != null || key != null) {
						Intent intent = new Intent(OrderSearchActivity.this,
								OrderListActivity.class);
						// If an OrderListActivity is already in the task, CLEAR_TOP closes the
						// activities above it, this screen included, instead of stacking a second
						// list.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.drawable.moveout,
								R.drawable.movein);
					}
				}
			});
		}

		{
			// Restores the saved start date from its epoch-millisecond string and shows it as
			// year/month/day, adding one to the 0-based month, so January (0) displays as 1.
			String search_start_date = Utils.loadObject(
					OrderSearchActivity.this, "search_start_date",
					"search_start_date", String.class);
			if (search_start_date != null) {
				long date = Long.parseLong(search_start_date);
				start_date = Calendar.getInstance();
				start_date.setTimeInMillis(date);
				TextView edittextview = (TextView) findViewById(R.id.start_date_textview);
				edittextview
						.setText(start_date.get(Calendar.YEAR)
								+ "/"
								+ day_df.format(start_date
										.get(Calendar.MONTH) + 1)
								+ "/"
								+ day_df.format(start_date
										.get(Calendar.DAY_OF_MONTH)));
			}
		}

		{
			// Same restore for the end date, which keeps the 23:59:59 time set when it was picked.
			String search_end_date = Utils.loadObject(OrderSearchActivity.this,
					"search_end_date", "search_end_date", String.class);
			if (search_end_date != null) {
				long date = Long.parseLong(search_end_date);
				end_date = Calendar.getInstance();
				end_date.setTimeInMillis(date);
				TextView edittextview = (TextView) findViewById(R.id.end_date_textview);
				edittextview.setText(end_date.get(Calendar.YEAR)
						+ "/"
						+ day_df.format(end_date.get(Calendar.MONTH) + 1)
						+ "/"
						+ day_df.format(end_date.get(Calendar.DAY_OF_MONTH)));
			}
		}

		{
			String search_key = Utils.loadObject(OrderSearchActivity.this,
					"search_key", "search_key", String.class);
			if (search_key != null) {
				try {
					// Undoes the encoding done on search, so the field shows the text as typed; if
					// decoding fails, the raw stored string is shown.
					search_key = URLDecoder.decode(search_key, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				TextView edittextview = (TextView) findViewById(R.id.key_textview);
				edittextview.setText(search_key);
			}
		}

		View start_dateview = findViewById(R.id.start_date_textview);
		if (start_dateview != null) {
			start_dateview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker always opens on today's date, not on the currently chosen start
					// date.
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog datePickerDialog = new DatePickerDialog(
							OrderSearchActivity.this,
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view,
										int myear, int monthOfYear,
										int dayOfMonth) {
									// Month is 0 based so add 1
									TextView edittextview = (TextView) findViewById(R.id.start_date_textview);
									edittextview.setText(myear + "/"
											+ day_df.format(monthOfYear + 1)
											+ "/" + day_df.format(dayOfMonth));
									// Builds the bound from the current time and then overwrites
									// date, hour, minute and second. The millisecond field keeps
									// the current time's value, so the bound falls within the
									// first second of the day.
									Calendar c = Calendar.getInstance();
									c.setTimeInMillis(System
											.currentTimeMillis());
									c.set(Calendar.YEAR, myear);
									c.set(Calendar.MONTH, monthOfYear);
									c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
									c.set(Calendar.HOUR_OF_DAY, 0);
									c.set(Calendar.MINUTE, 0);
									c.set(Calendar.SECOND, 0);
									start_date = c;
								}
							}, mYear, mMonth, mDay);
					datePickerDialog.show();
				}
			});
		}
		View end_dateview = findViewById(R.id.end_date_textview);
		if (end_dateview != null) {
			end_dateview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog datePickerDialog = new DatePickerDialog(
							OrderSearchActivity.this,
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view,
										int myear, int monthOfYear,
										int dayOfMonth) {
									// Month is 0 based so add 1
									TextView edittextview = (TextView) findViewById(R.id.end_date_textview);
									edittextview.setText(myear + "/"
											+ day_df.format(monthOfYear + 1)
											+ "/" + day_df.format(dayOfMonth));
									Calendar c = Calendar.getInstance();
									c.setTimeInMillis(System
											.currentTimeMillis());
									c.set(Calendar.YEAR, myear);
									c.set(Calendar.MONTH, monthOfYear);
									c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
									// The end bound is the last second of the chosen day, so
									// picking the same day for both bounds covers 00:00:00 to
									// 23:59:59 of it.
									c.set(Calendar.HOUR_OF_DAY, 23);
									c.set(Calendar.MINUTE, 59);
									c.set(Calendar.SECOND, 59);
									end_date = c;
								}
							}, mYear, mMonth, mDay);
					datePickerDialog.show();
				}
			});
		}

		View remove_start_datebtn = findViewById(R.id.remove_start_date_button);
		if (remove_start_datebtn != null) {
			remove_start_datebtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears both the saved value and the in-memory date, so the next search
					// stores no start bound and the restore in onCreate finds nothing.
					Utils.deleteObject(OrderSearchActivity.this,
							"search_start_date", "search_start_date");
					start_date = null;
					TextView edittextview = (TextView) findViewById(R.id.start_date_textview);
					edittextview.setText("");
				}
			});
		}
		View remove_end_datebtn = findViewById(R.id.remove_end_date_button);
		if (remove_end_datebtn != null) {
			remove_end_datebtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.deleteObject(OrderSearchActivity.this,
							"search_end_date", "search_end_date");
					end_date = null;
					TextView edittextview = (TextView) findViewById(R.id.end_date_textview);
					edittextview.setText("");
				}
			});
		}
		View remove_keybtn = findViewById(R.id.remove_key_button);
		if (remove_keybtn != null) {
			remove_keybtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Only the saved key and the field are cleared; no key member exists to reset,
					// because the search reads the key from the view each time.
					Utils.deleteObject(OrderSearchActivity.this,
							"search_key", "search_key");
					TextView edittextview = (TextView) findViewById(R.id.key_textview);
					edittextview.setText("");
				}
			});
		}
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Maps a checkbox to 1 when checked and 0 otherwise.
	 */
	public int getCheck(CheckBox cb) {
		if (cb.isChecked()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Shows a spinner with the given message, waits eight seconds in the background and then
	 * closes it; onPostExecute does nothing.
	 */
	public class ProcessDialogAsyncTask extends
			AsyncTask<String, Void, Object> {

		String message = "";

		public ProcessDialogAsyncTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			System.out
					.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
			// Круг загрузки
			if (progressDialog != null) {
				// An earlier dialog still on screen is cancelled first, so progressDialog refers
				// only to the new one.
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = null;
			}

			// Shown as indeterminate and not cancelable, so Back does not close it; only close()
			// removes it.
			progressDialog = ProgressDialog.show(OrderSearchActivity.this, "",
					message, true, false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			System.out
					.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
		}

		@Override
		protected Object doInBackground(String... params) {
			System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
			try {
				Thread.sleep(8000);
			} catch (Exception exception) {
			}
			// close() runs from doInBackground once the sleep ends or is interrupted.
			close();
			return null;
		}

		public void close() {
			System.out
					.println("[log][ProgressDialogAsyncTask][doInBackground] 001");
			// The null check makes a second close() do nothing; cancel follows dismiss only if the
			// dialog still reports showing.
			if (progressDialog != null) {
				System.out
						.println("[log][ProgressDialogAsyncTask][doInBackground] 002");
				progressDialog.dismiss();
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = null;
				System.out
						.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
			}
		}

		@Override
		protected void onPostExecute(Object object) {
		}
	}

	@Override
	public void onBackPressed() {
		// Calls finish() without super.onBackPressed, then replaces the closing animation with the
		// move-out/move-in pair.
		finish();

		this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}

}
