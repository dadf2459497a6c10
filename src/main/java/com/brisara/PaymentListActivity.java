/*
 * Shows a paged list of the logged-in member's payment records, requested 24 at a time, with
 * product id, order id and purchase time. It plugs into BaseListViewActivity by registering itself
 * as activity, listener and list adapter. It also supplies the layouts, the three text columns and
 * a request URL built from the member id and the current offset. refresh resets the offset and
 * cached maps before the base reload; the more button advances the offset by one page and passes
 * the next URL to loadMoreListView. setListItemView turns each purchase_time from epoch
 * milliseconds into a date-time string.
 */
package com.brisara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brisara.hk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 购买信息
 * 
 */
public class PaymentListActivity extends BaseListViewActivity implements
		ICommon, IBaseActivity, IBaseActivityListener,
		IBaseActivityListViewAdapter {

	/**
	 * Page size, sent as end in every request and added to start for each further page.
	 */
	private static final int END = 24;

	public HashMap<Integer, Integer> messageCountMap = new HashMap<Integer, Integer>();

	private int start = 0;
	/**
	 * Member id from the profile; it stays -1 only when onCreate returns early to the login
	 * screen.
	 */
	private int mid = -1;

	/**
	 * Filled in onCreate with steps of 200: 0, 200, and so on up to 4600 at index 23.
	 */
	int[] interval = new int[END];

	@Override
	public void onItemElementClick(int pos, HashMap<String, Object> prof) {

	}

	protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();

	protected View mainView = null;

	/**
	 * One hour (3,600,000 ms) before the activity was created.
	 */
	long lastDate = System.currentTimeMillis() - 3600000L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("GridListActivity:onCreate 000");
		try {
			// A missing id makes the cast throw and sends the user to login. NEW_TASK with
			// CLEAR_TASK starts a fresh task holding only the login screen.
			mid = (Integer) getMe().get("id");
		} catch (Exception e) {
			e.printStackTrace();
			// To login page
			Intent intent = new Intent(PaymentListActivity.this,
					LoginActivity2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// super.onCreate is still called on this path because Android throws if an Activity's
			// onCreate skips it.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		// The three delegates are set before super.onCreate, so they are already in place when the
		// base onCreate runs.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
		super.onCreate(savedInstanceState);

		mainView = findViewById(R.id.left_drawer);
		TextView title_textview = (TextView) findViewById(R.id.title_textview);
		title_textview.setText(R.string.title_payment_history);

		for (int i = 0; i < END; i++) {
			interval[i] = i * 200;
		}

		View morebtn = findViewById(R.id.more_button);
		morebtn.setClickable(true);
		morebtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Each press moves start forward one page: the first press requests start=24
					// and the next start=48, with end always 24.
					start = start + END;
					String url = "https://www.orders.example/service/SelectMemberPaymentServlet?"
							+ "member_type=0&"
							+ "device_type=0&" + "user_id="
							+ mid + "&" + "start=" + start + "&" + "end="
							+ END;
					loadMoreListView(url);
					break;
				}
				// Returning true consumes every touch event, and only ACTION_DOWN loads, so one
				// tap loads one page.
				return true;
			}
		});

		// 刷新按钮
		View refreshbtn = findViewById(R.id.refresh_button);
		if (refreshbtn != null) {
			refreshbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refresh();
						}
					});
				}
			});
		}

		{
			refresh();
		}
	}

	/**
	 * 刷新列表
	 */
	@Override
	public void refresh() {
		// Resets to column 1 and offset 0 and clears the cached counts and images, so getURL again
		// yields start=0 for the reload.
		this.col = 1;
		this.start = 0;
		messageCountMap.clear();
		imageMap.clear();
		super.refresh();
	}

	public void refresh(int col) {
		this.col = col;
		this.start = 0;
		messageCountMap.clear();
		imageMap.clear();
		super.refresh();
	}

	@Override
	public int[] getListElementType() {
		// These three arrays are parallel by index: product_id fills product_id_textview, order_id
		// fills order_id_textview and purchase_time fills date_textview.
		return new int[] { TEXT, TEXT, TEXT };
	}

	@Override
	public int[] getListElementLayoutId() {
		return new int[] { R.id.product_id_textview, R.id.order_id_textview,
				R.id.date_textview };
	}

	@Override
	public String[] getListElementKey() {
		return new String[] { "product_id", "order_id", "purchase_time" };
	}

	@Override
	public void setListItemView(View convertView, HashMap<String, Object> map,
			int position) {
		// The holder is cached in the view tag, so a recycled row reuses its date TextView instead
		// of looking it up again.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.date = (TextView) convertView
					.findViewById(R.id.date_textview);
		}

		try {
			// purchase_time must be a string of epoch milliseconds; a missing or non-numeric value
			// throws and the date shows empty.
			long date = Long.parseLong((String) map.get("purchase_time"));
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(date);
			String cdate = c.get(Calendar.YEAR) + "/"
					+ day_df.format(c.get(Calendar.MONTH) + 1) + "/"
					+ day_df.format(c.get(Calendar.DAY_OF_MONTH)) + " "
					+ day_df.format(c.get(Calendar.HOUR_OF_DAY)) + ":"
					+ day_df.format(c.get(Calendar.MINUTE)) + ":"
					+ day_df.format(c.get(Calendar.SECOND));

			holder.date.setText(cdate);

		} catch (Exception exception) {
			holder.date.setText("");
		}
		convertView.setTag(holder);
	}

	@Override
	public String getURL() {
		// With mid 5 on the first page, the query ends user_id=5&start=0&end=24.
		return "https://www.orders.example/service/SelectMemberPaymentServlet?" + "member_type=0&"
				+ "device_type=0&"
				+ "user_id=" + mid + "&" + "start=" + start + "&" + "end="
				+ END;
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
		System.out.println("GridListActivity:onDestroy 000");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("GridListActivity:onActivityResult request = "
				+ requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Runs the base back handling, then finish and the move-out/move-in transition.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}

	class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {
		public ProgressAsyncTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Only waits two seconds; onPostExecute does nothing with the result.
				Thread.sleep(2000);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}

	/**
	 * The two add dialogs differ only in their message string; OK just dismisses them, and the
	 * title is empty.
	 */
	class AddSuccessAlertDialog extends CustomAlertDialog {
		public AddSuccessAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return getString(R.string.alert_add_success);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	class AddFailedAlertDialog extends CustomAlertDialog {
		public AddFailedAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return getString(R.string.alert_add_failed);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	static class ViewHolder {
		TextView date;
	}

	@Override
	public void onItemClick(View parent, Activity activity,
			int position, HashMap<String, Object> selectedObj) {
		
	}

	@Override
	public int getActivityLayoutXML() {
		return R.layout.payment_list_activity;
	}

	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML() {
		return R.layout.payment_list_listview;
	}
}
