/*
 * Shows the signed-in member's coins as rows of up to five icon images, plus the gift that can be
 * bought with coins. onCreate reads the member map from getMe and builds one map per five coins.
 * It hands that list to the base list activity, which calls back into setListItemView to draw each
 * row. It also fetches the gift list asynchronously and shows the first gift's name, coin cost and
 * remark. The gift button opens ordering or login depending on whether getMe returns null, and
 * getURL builds a paged customer query from the search fields, mid, start and END.
 */
package com.brisara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisara.hk.R;

import common.ListHttpResponseHandler;
import common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GiftListActivity extends BaseListViewActivity implements ICommon, IBaseActivity, IBaseActivityListener,IBaseActivityListViewAdapter{
	
	boolean thread_start = true;
	HashMap<Integer, String> typeMap = new HashMap<Integer, String>();
	private int start = 0;
	/**
	 * Sent as the end parameter by getURL, and also the length of interval.
	 */
	private final static int END = 24;
	private ProgressAsyncTask progressTask = null;
	
	/**
	 * Member id read from getMe in onCreate; it stays -1 if that read fails, and is sent as
	 * merchant_id by getURL and as id in the member query of UseCoinSuccessAlertDialog.
	 */
	private int mid = -1;
	
	@Override
	public int getActivityLayoutXML() {
		return R.layout.gift_list_activity;
	}

	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML() {
		return R.layout.gift_list_listview;
	}

	@Override
	public int[] getListElementType() {
		return new int[]{TEXT};
	}

	@Override
	public int[] getListElementLayoutId() {
		return new int[]{R.id.name_textview};
	}

	@Override
	public String[] getListElementKey() {
		return new String[]{"name"};
	}

	int[] interval = new int[END];
	protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();
	
	// one hour ago
	long lastDate = System.currentTimeMillis() - 1000 * 3600;
	
	String search_start_date = "";
	String search_end_date = "";
	String search_key = "";
	int last = -1;
	
	HashMap<String, HashMap<String, Object>> giftMap = new HashMap<String, HashMap<String,Object>>();
	
	@Override
	public String getURL() {
		// Each non-empty search field adds one name=value& pair. For example, mid 7, search_key
		// "abc", last -1 and start 0 give ...merchant_id=7&search_key=abc&last=-1&start=0&end=24.
		String url = "";
		if(search_start_date != null && !"".equals(search_start_date)){
			url += "search_start_date=" + search_start_date + "&";
		}
		if(search_end_date != null && !"".equals(search_end_date)){
			url += "search_end_date=" + search_end_date + "&";
		}
		if(search_key != null && !"".equals(search_key)){
			url += "search_key=" + search_key + "&";
		}
		// Cleared after it is read, so a search key applies to this one URL only; the two date
		// fields stay set across calls.
		search_key = "";
		url += "last=" + last + "&";
		url = "https://www.shop.example/shop/SelectCustomerListServlet?member_type=0&device_type=0&merchant_id=" +mid+"&"+ url + "start=" + start + "&end=" +END;
		System.out.println("getURL:" + url);
		return url;
	}

	Bitmap flower = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");
		int coin0 = 0;
		// If getMe fails or a value is not an Integer, the login screen is started but onCreate
		// still finishes with zero coins. mid keeps -1 only when the id read is the one that
		// fails.
		try{
			mid = (Integer) this.getMe().get("id");
			coin0 = (Integer) this.getMe().get("coin0");
		}
		catch(Exception e){
			e.printStackTrace();
			final Intent intent = new Intent(this, LoginActivity2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			coin0 = 0;
		}
		
		// Decoded once and reused for every visible coin image in setListItemView.
		flower = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
		
		// The three callback targets are registered before super.onCreate, so they are already set
		// when the base class's onCreate runs.
		this.setBaseActivity(this);
		this.setBaseActivityListener(this);
		this.setBaseActivityListViewAdapter(this);
		
		
		super.onCreate(savedInstanceState);
		final TextView title_textview = (TextView) this.findViewById(R.id.title_textview);
		title_textview.setText(R.string.title_gift_list);
		
		// Fills interval with 0, 200, 400, ... up to 4600 for the 24 slots.
		for(int i = 0;i<END;i++){
			interval[i] = 200*i;
		}
		
		// one row per five coins, keyed by coin index, valued by column
		final List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		int i;
		// With coin0 = 12, this builds three rows with keys 0-4, 5-9 and 10-11; the guards stop
		// the last row at the coin count. Row r holds keys r*5 to r*5+4, which is what
		// setListItemView looks up for position r.
		for(i = 0;i<coin0;i+=5){
			final HashMap<String, Object> map = new HashMap<String, Object>();
			if(i  +  0 < coin0){
				map.put(String.valueOf(i  +  0), 0);
			}
			if(i  +  1 < coin0){
				map.put(String.valueOf(i  +  1), 1);
			}
			if(i  +  2 < coin0){
				map.put(String.valueOf(i  +  2), 2);
			}
			if(i  +  3 < coin0){
				map.put(String.valueOf(i  +  3), 3);
			}
			if(i  +  4 < coin0){
				map.put(String.valueOf(i  +  4), 4);
			}
			data.add(map);
		}
		// The two trailing empty maps give two rows with all five images hidden.
		data.add(new HashMap<String, Object>());
		data.add(new HashMap<String, Object>());
		
		this.updateListView(data);
		
		final View gift_button_textview = this.findViewById(R.id.gift_button_textview);
		gift_button_textview.setClickable(true);
		gift_button_textview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null member means no one is signed in, so the button leads to login instead of
				// ordering.
				if(GiftListActivity.this.getMe() != null){
					// Clears any stored customer_id for OrderActivity before opening it.
					Utils.storeObject(GiftListActivity.this, "OrderActivity", "customer_id", null);
					final Intent intent = new Intent(GiftListActivity.this, OrderActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					GiftListActivity.this.startActivity(intent);
					overridePendingTransition(R.drawable.moveout,R.drawable.movein);
				}
				else{
					final Intent intent = new Intent(GiftListActivity.this, LoginActivity2.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					GiftListActivity.this.startActivity(intent);
					overridePendingTransition(R.drawable.moveout,R.drawable.movein);
				}
			}
		});
		
		String url = "https://www.shop.example/shop/SelectGiftServlet?member_type=0&device_type=0";
		System.out.println("url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data"){
			@Override
		    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				System.out.println("refresh success 000");
				// The view updates are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							final List<HashMap<String, Object>> gift_data = Utils.getData(response, "data");
							// Only the first gift is used, and an empty list leaves
							// current_gift_id at -1 and current_gift empty. If a later cast fails,
							// the id and name are already set but the views are left unchanged,
							// because the exception is swallowed.
							if(gift_data.size() > 0){
								final HashMap<String, Object> map = gift_data.get(0);
								current_gift_id = (Integer) map.get("id");
								current_gift = (String) map.get("name");
								final String remark = (String) map.get("remark");
								final int coin = (Integer) map.get("coin");
								final TextView gift_button_textview = (TextView) findViewById(R.id.gift_button_textview);
								// For a gift named "Rose" costing 3 coins, this shows "Rose <coin0
								// string>X3".
								gift_button_textview.setText(current_gift + " " + getString(R.string.coin0) + "X" + coin);
								final TextView gift_remark_textview = (TextView) findViewById(R.id.gift_remark_textview);
								gift_remark_textview.setText(remark);
							}
						}
						catch(Exception e){}
					}

				});
				
			}
		});
	}
	
	int current_gift_id = -1;
	String current_gift = "";
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void refresh(){
		// Resets the paging offset and clears imageMap before the base refresh runs.
		col = 1;
		start = 0;
		imageMap.clear();
		super.refresh();
	}

	@Override
	public void setListItemView(View view, final HashMap<String, Object> data, final int pos) {
		// A recycled row view already carries its holder in its tag, so the findViewById lookups
		// happen only once per view.
		ViewHolder holder = (ViewHolder) view.getTag();
		if(holder == null){
			holder = new ViewHolder();
			holder.image0 = (ImageView) view.findViewById(R.id.coin0);
			holder.image1 = (ImageView) view.findViewById(R.id.coin1);
			holder.image2 = (ImageView) view.findViewById(R.id.coin2);
			holder.image3 = (ImageView) view.findViewById(R.id.coin3);
			holder.image4 = (ImageView) view.findViewById(R.id.coin4);
		}
		
		//order from left to right
		//image0   image1   image2   image3   image4
		// a missing key throws and hides that image
		try{
			((Integer) data.get(String.valueOf(pos*5 + 0))).intValue();
			// For position 2 this checks key "10". With 12 coins, rows 0 and 1 show all five
			// images and row 2 shows only image0 and image1.
			holder.image0.setImageBitmap(flower);
			holder.image0.setVisibility(View.VISIBLE);
		}
		catch(Exception e){
			// INVISIBLE keeps the image's space in the layout, so the remaining coins stay in
			// their columns.
			holder.image0.setVisibility(View.INVISIBLE);
		}
		
		try{
			((Integer) data.get(String.valueOf(pos*5 + 1))).intValue();
			holder.image1.setImageBitmap(flower);
			holder.image1.setVisibility(View.VISIBLE);
		}
		catch(Exception e){
			holder.image1.setVisibility(View.INVISIBLE);
		}
		
		try{
			((Integer) data.get(String.valueOf(pos*5 + 2))).intValue();
			holder.image2.setImageBitmap(flower);
			holder.image2.setVisibility(View.VISIBLE);
		}
		catch(Exception e){
			holder.image2.setVisibility(View.INVISIBLE);
		}
		
		try{
			((Integer) data.get(String.valueOf(pos*5 + 3))).intValue();
			holder.image3.setImageBitmap(flower);
			holder.image3.setVisibility(View.VISIBLE);
		}
		catch(Exception e){
			holder.image3.setVisibility(View.INVISIBLE);
		}
		
		try{
			((Integer) data.get(String.valueOf(pos*5 + 4))).intValue();
			holder.image4.setImageBitmap(flower);
			holder.image4.setVisibility(View.VISIBLE);
		}
		catch(Exception e){
			holder.image4.setVisibility(View.INVISIBLE);
		}
		
		// Storing the holder lets the next bind of this view skip the lookups.
		view.setTag(holder);
	}
	
	/**
	 * Caches the five coin image views of one row, ordered left to right.
	 */
	static class ViewHolder {
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
	}
	
	@Override
	public void onItemClick(View view, Activity activity, int pos,
			HashMap<String, Object> data) {}

	@Override
	public void onItemElementClick(int type, HashMap<String, Object> data) {
		
	}

	@Override
	public void updateListView(List<HashMap<String, Object>> data) {
		super.updateListView(data);
	}
	
	//lifecycle related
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
		System.out.println("onDestroy 000");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish runs after the default back handling, then the slide transition is applied.
		this.finish();
		overridePendingTransition(R.drawable.moveout,R.drawable.movein);
	}

	
	
	/**
	 * Confirmation dialog shown after coins are spent. Its OK button reloads the member record and
	 * moves on to the order form.
	 */
	class UseCoinSuccessAlertDialog extends CustomAlertDialog{
		
		public UseCoinSuccessAlertDialog(Context context, int customer_id) {
			super(context);
			this.customer_id = customer_id;
		}
		int customer_id = -1;
		
		@Override
		public String getTitle() {
			return "";
		}
		
		@Override
		public String getMessage() {
			// Joins the order_id string, the customer id, the current gift name and the success
			// string, with no separator before the gift name.
			return GiftListActivity.this.getString(R.string.order_id) + customer_id + current_gift + " " + GiftListActivity.this.getString(R.string.alert_use_coin_success); 
		}

		@Override
		public void setOkButtonOnClick() {
			// first=1 is sent with the member id to fetch this member's record again.
			String url = "https://www.shop.example/shop/SelectMemberServlet?member_type=0" + "&device_type=" + 0 + "&id=" + mid
					+"&first=1";
			Utils.getDataAsync(url, new ListHttpResponseHandler("data"){
				@Override
				public void onSuccess(List<HashMap<String, Object>> list) {
					if(!list.isEmpty()){
						final HashMap<String, Object> map = list.get(0);
						// The stored member is deleted and rewritten, so later getMe calls see the
						// updated record.
						Utils.deleteObject(GiftListActivity.this, "me", "me");
						Utils.storeObject(GiftListActivity.this, "me", "me", map);
						
						final Intent intent = new Intent(GiftListActivity.this, OrderFormActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						GiftListActivity.this.startActivity(intent);
						overridePendingTransition(R.drawable.moveout,R.drawable.movein);
					}
					else{
						// With no record returned, the stored member is removed and the screen
						// does not move on.
						Utils.deleteObject(GiftListActivity.this, "me", "me");
					}
				}
				@Override
				public void onFailure(int statusCode,
						org.apache.http.Header[] headers, Throwable throwable,
						JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
			});
		}
	}
	
	/**
	 * Background task that only sleeps for 2000 ms and then returns null; its pre and post steps
	 * do nothing beyond the superclass call.
	 */
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {

		public ProgressAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try{
				Thread.sleep(2000);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}
	
}
