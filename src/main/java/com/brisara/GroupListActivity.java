/*
 * Shows a paged list of customer orders for the signed-in member, fetched from a list servlet, and
 * binds each row by hand. onCreate reads the member id, falling back to login if it cannot, and
 * registers this activity as the base list class's layout source, listener and row binder. It then
 * wires the header buttons and calls refresh. setListItemView fills a recycled row from its data
 * map and sends status updates through the row's cancel and sold buttons. It loads the row's icon
 * through a staggered worker thread, sharing the imageMap bitmap cache and the image view's id
 * field to drop stale results.
 */
package com.brisara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.brisara.hk.R;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class GroupListActivity extends BaseListViewActivity implements
		ICommon, IBaseActivity, IBaseActivityListener,
		IBaseActivityListViewAdapter {
	/**
	 * Fixed page size sent as the end parameter of the list query and also the length of the
	 * interval delay table, so row positions wrap every 24 when a delay is picked.
	 */
	private final static int END = 24;
	/**
	 * Paging offset sent as the start parameter; refresh resets it to 0.
	 */
	private int start = 0;
	private ProgressAsyncTask progressTask = null;
	/**
	 * Signed-in member's id, read in onCreate; stays -1 until then.
	 */
	private int mid = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");
		try {
			// Any failure here sends the user to login instead, such as having no member map, a
			// missing id (unboxing null) or a non-Integer value.
			mid = (Integer) getMe().get("id");
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(GroupListActivity.this,
					LoginActivity2.class);
			// NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back cannot return
			// to this list without a member.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// super.onCreate is still needed before finishing, since Android throws if an
			// activity's onCreate never calls through to its superclass.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		// The three callbacks are registered before super.onCreate, so they are in place when the
		// base class's onCreate runs.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);

		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.title_textview))
				.setText(R.string.title_group);
		// Fills the stagger table with 0, 200, 400 ... 4600 ms; for example, row 3 waits 600 ms
		// before fetching its icon.
		for (int i = 0 ; i < END ; i++){
			interval[i] = i * 200;
		}

		System.out.println("onCreate 001");

		View add_button = findViewById(R.id.add_button);
		add_button.setClickable(true);
		// Returning true consumes every touch on the add button without acting on it.
		add_button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v,
					MotionEvent event) {
				event.getAction();
				return true;
			}
		});

		View back_imageview = findViewById(R.id.back_imageview);
		if (back_imageview != null) {
			back_imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupListActivity.this,
							OrderFormActivity.class);
					// CLEAR_TOP reuses an order form already on the stack and closes the
					// activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);
				}
			});
		}

		View refresh_button = findViewById(R.id.refresh_button);
		if (refresh_button != null) {
			refresh_button.setOnClickListener(new View.OnClickListener() {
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

		View search_button = findViewById(R.id.search_button);
		if (search_button != null) {
			search_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupListActivity.this,
							OrderSearchActivity.class);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);
				}
			});
		}

		// Loads the first page as soon as the screen is built.
		refresh();
	}

	/**
	 * Resets paging to the first page and empties the bitmap cache so every icon is fetched again,
	 * then lets the base class reload.
	 */
	public void refresh() {
		this.col = 1;
		start = 0;
		imageMap.clear();
		super.refresh();
	}

	@Override
	public void setListItemView(final View v,
			final HashMap<String, Object> listData, final int position) {
		// Rows are recycled: the holder saved as the view's tag at the end of this method is
		// reused, so the findViewById lookups run once per row view.
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.image = (SquareImageView) v.findViewById(R.id.imageview);
			holder.merchant_status = (TextView) v.findViewById(R.id.merchant_status_textview);
			holder.customer_status = (TextView) v.findViewById(R.id.customer_status_textview);
			holder.id = (TextView) v.findViewById(R.id.id_textview);
			holder.from_region = (TextView) v.findViewById(R.id.from_region_textview);
			holder.to_region = (TextView) v.findViewById(R.id.to_region_textview);
			holder.from_address = (TextView) v.findViewById(R.id.from_address_textview);
			holder.to_address = (TextView) v.findViewById(R.id.to_address_textview);
			holder.user_name = (TextView) v.findViewById(R.id.user_name_textview);
			holder.date = (TextView) v.findViewById(R.id.date_textview);
			holder.status_cancelled_button = v.findViewById(R.id.status_cancelled_button);
			holder.status_sold_button = v.findViewById(R.id.status_sold_button);
			holder.booking_time = (TextView) v.findViewById(R.id.booking_time_textview);
			holder.price = (TextView) v.findViewById(R.id.price_textview);
		} 

		// id, merchant_status, status and create_date must be present as Integer or Long values; a
		// missing one fails on unboxing.
		final int id = (Integer) listData.get("id");
		holder.id.setText(String.valueOf(id));
		int merchant_status = (Integer)listData.get("merchant_status");
		if (merchant_status == MERCHANT_STATUS_WAITING) {
			holder.merchant_status.setText(getString(R.string.merchant_status_waiting_driver));
		} else if (merchant_status == MERCHANT_STATUS_DRIVER_ORDER_ACCEPT) {
			holder.merchant_status.setText(getString(R.string.merchant_status_driver_order_accepted));
		} else if (merchant_status == MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT) {
			holder.merchant_status.setText(getString(R.string.merchant_status_passenger_order_accepted));
		} else if (merchant_status == MERCHANT_STATUS_FIND_PASSENGER) {
			holder.merchant_status.setText(getString(R.string.merchant_status_find_passenger));
		} else if (merchant_status == MERCHANT_STATUS_DRIVING) {
			holder.merchant_status.setText(getString(R.string.merchant_status_driving));
		} else if (merchant_status == MERCHANT_STATUS_FINISH) {
			holder.merchant_status.setText(getString(R.string.merchant_status_finish));
		} else if (merchant_status == MERCHANT_STATUS_DRIVER_CANCEL) {
			holder.merchant_status.setText(getString(R.string.merchant_status_driver_cancel));
		} else if (merchant_status == MERCHANT_STATUS_PASSENGER_CANCEL) {
			holder.merchant_status.setText(getString(R.string.merchant_status_passenger_cancel));
		} 
		int status = (Integer)listData.get("status");
		// Any status other than not-paid is shown as paid.
		if (status == CUSTOMER_STATUS_NOT_PAID) {
			holder.customer_status.setText(getString(R.string.status_not_paid));
		} else {
			holder.customer_status.setText(getString(R.string.status_paid));
		}
		final String from_region = (String) listData.get("from_region");
		holder.from_region.setText(from_region);
		final String to_region = (String) listData.get("to_region");
		holder.to_region.setText(to_region);
		String from_address = (String)listData.get("from_address");
		holder.from_address.setText(from_address);
		String to_address = (String)listData.get("to_address");
		holder.to_address.setText(to_address);
		final String booking_time = (String)listData.get("booking_time");
		// A null booking time is shown with the real_time string instead of a time.
		if (booking_time == null) {
			holder.booking_time.setText(getString(R.string.real_time));
		} else {
			holder.booking_time.setText(booking_time);
		}
		// Final copy so the anonymous callbacks below can reach this row's views.
		final ViewHolder finalHolder = holder;
		// Buttons are re-enabled and shown on every bind because a recycled row may carry the
		// disabled or hidden state left by an earlier status update.
		holder.status_cancelled_button.setEnabled(true);
		holder.status_cancelled_button.setVisibility(View.VISIBLE);
		holder.status_sold_button.setEnabled(true);
		holder.status_sold_button.setVisibility(View.VISIBLE);
		
		holder.status_cancelled_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Cancel sends status=0 for this customer id; when success is 1, both buttons are
				// disabled and the sold button is hidden, leaving only cancel visible.
				String url = PREFIX_URL_HTTPS + "/UpdateCustomerStatusServlet?member_type=0"
						+ "&device_type=0"
						+ "&id=" + id 
						+ "&status=0";
				System.out.println("CustomListActivity:refresh url = " + url);
				Utils.getDataAsync(url, new ListHttpResponseHandler(
						"data") {

					@Override
					public void onSuccess(
							HashMap<String, Object> result) {
						int success = (Integer) result
								.get("success");
						System.out
								.println("AddPropertyActivity:register button:onClick success = "
										+ success);
						if (success == 1) {
							finalHolder.status_cancelled_button.setBackgroundResource(R.drawable.button_selector2);
							finalHolder.status_cancelled_button.setEnabled(false);
							finalHolder.status_sold_button.setBackgroundResource(R.drawable.button_selector2);
							finalHolder.status_sold_button.setEnabled(false);
							finalHolder.status_sold_button.setVisibility(View.GONE);
						}
					}

				});
			}
			
		});

		holder.status_sold_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Sold sends status=2; on success both buttons are disabled in the same way, but
				// here the cancel button is hidden.
				String url = PREFIX_URL_HTTPS + "/UpdateCustomerStatusServlet?member_type=0"
						+ "&device_type=0"
						+ "&id=" + id 
						+ "&status=2";
				System.out.println("CustomListActivity:refresh url = " + url);
				Utils.getDataAsync(url, new ListHttpResponseHandler(
						"data") {

					@Override
					public void onSuccess(
							HashMap<String, Object> result) {
						int success = (Integer) result
								.get("success");
						System.out
								.println("AddPropertyActivity:register button:onClick success = "
										+ success);
						if (success == 1) {
							finalHolder.status_cancelled_button.setBackgroundResource(R.drawable.button_selector2);
							finalHolder.status_cancelled_button.setEnabled(false);
							finalHolder.status_sold_button.setBackgroundResource(R.drawable.button_selector2);
							finalHolder.status_sold_button.setEnabled(false);
							finalHolder.status_cancelled_button.setVisibility(View.GONE);
						}
					}

				});
			}
			
		});

		// Tapping the row opens the order screen for this customer id.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(GroupListActivity.this,
						OrderActivity.class);
				intent.putExtra("customer_id", id);
				startActivity(intent);
				overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			}
		});
		long date = (Long) listData.get("create_date");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		// Calendar.MONTH is zero-based, hence the +1: a March timestamp gives 2 + 1 = 3.
		String sDate = calendar.get(Calendar.YEAR) + "/"
				+ day_df.format(calendar.get(Calendar.MONTH) + 1) + "/"
				+ day_df.format(calendar.get(Calendar.DAY_OF_MONTH)) + " "
				+ day_df.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
				+ day_df.format(calendar.get(Calendar.MINUTE)) + ":"
				+ day_df.format(calendar.get(Calendar.SECOND));
		holder.date.setText(sDate);
		
		try{
			// The price arrives as a string; null or non-numeric text throws, and the price label
			// is blanked instead.
			String sPrice = (String)listData.get("price");
			double price = Double.parseDouble(sPrice);
			String priceText = price_df.format(price * 1.0);
			holder.price.setText(priceText);
		} catch (Exception e) {
			e.printStackTrace();
			holder.price.setText("");
		}

		holder.date.setText(sDate);

		// image.id records which row id this image view last showed; if the recycled view already
		// belongs to this id, its image is left as it is.
		if (holder.image.id != id) {
			holder.image.id = id;
			// imageMap caches bitmaps keyed by the id as a string; downloads fill it and refresh
			// clears it.
			Object bitmapObject = imageMap.get(String.valueOf(id));
			if (bitmapObject != null) {
				Bitmap bitmap = (Bitmap) bitmapObject;
				holder.image.setImageBitmap(bitmap);
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						System.out.println("setListItemView: listData = " + listData.toString());

					}
				});
			} else {
				// Blanks and hides the view so a recycled row does not show the previous row's
				// picture while the icon loads.
				holder.image.setImageDrawable(null);
				holder.image.setVisibility(View.INVISIBLE);

				final String iconUrl = PREFIX_URL_HTTPS
						+ (String) listData.get("icon_path");
				System.out.println("CustomListActivity:refresh url = " + iconUrl);

				new Thread(new Runnable() {

					@Override
					public void run() {
						// stagger image requests by list position
						try{
							// The delay grows with position modulo END, so a burst of binds
							// spreads its requests out: position 30 waits interval[6] = 1200 ms.
							Thread.sleep(interval[position % END]);
						} catch (Exception e) {
							
						}
						// If the view was rebound to another row during the sleep, this fetch is
						// abandoned.
						if (id != finalHolder.image.id) {
							return;
						}
						view.post(new Runnable() {

							@Override
							public void run() {
								Utils.getImageAsync(iconUrl,
										new ImageHttpResponseHandler() {

											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap) {
												try {
													// The bitmap is cached even when the row has moved
													// on, so a later bind of this id finds it in the
													// cache.
													imageMap.put(
															String.valueOf(id),
															bitmap);
												} catch (Exception e) {

												}
												// Skips display if the view now shows another id or
												// idList already marks this id as shown, so one
												// bitmap is not set and animated twice.
												if (id != finalHolder.image.id
														|| finalHolder.image.idList
																.get(id) != null) {
													return;
												}
												finalHolder.image.idList.put(
														id, id);

												finalHolder.image
														.setImageBitmap(bitmap);
												finalHolder.image
														.setVisibility(View.VISIBLE);
												Utils.addAnimation(
														finalHolder.image,
														new Animation.AnimationListener() {

															@Override
															public void onAnimationStart(
																	Animation animation) {

															}

															@Override
															public void onAnimationRepeat(
																	Animation animation) {

															}

															@Override
															public void onAnimationEnd(
																	Animation animation) {
																// The click handler is attached only if the view
																// still shows this id when the animation ends.
																if (id == finalHolder.image.id) {
																	finalHolder.image
																			.setOnClickListener(new View.OnClickListener() {
																				public void onClick(
																						View view) {
																					System.out.println("setListItemView: listData = " + listData.toString());
																				}
																			});
																}
															}
														});
											}
										});
							}
						});
					}
				}).start();

			}
		}
		// Stored last, so the next bind of this recycled view finds the holder.
		v.setTag(holder);
	}

	@Override
	public void updateListView(List<HashMap<String, Object>> replyArrays) {
		super.updateListView(replyArrays);
	}

	@Override
	public String getURL() {
		// With mid 7 this yields
		// .../SelectCustomerListServlet?member_type=0&device_type=0&user_id=7&start=0&end=24.
		String url = PREFIX_URL_HTTPS + "/SelectCustomerListServlet?" + "member_type=0"
				+ "&device_type=0" + "&user_id=" + mid  
				+ "&start=" + start + "&end=" + END;
		System.out.println("getURL:" + url);
		return url;
	}

	@Override
	public int[] getListElementType() {
		// Returns an empty array because rows are bound in setListItemView rather than through
		// per-element type, layout and key tables.
		return new int[0];
	}

	@Override
	public int[] getListElementLayoutId() {
		return new int[0];
	}

	@Override
	public String[] getListElementKey() {
		return new String[0];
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
		Intent intent = new Intent(GroupListActivity.this,
				OrderFormActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		finish();
	}

	/**
	 * Alert with an empty title and the add-success message; OK only dismisses it.
	 */
	class AddSuccessAlertDialog extends CustomAlertDialog {

		public AddSuccessAlertDialog(Context context) {
			super(context);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public String getMessage() {
			return GroupListActivity.this.getString(R.string.alert_add_success);
		}

	}

	/**
	 * Alert with an empty title and the add-failed message; OK only dismisses it.
	 */
	class AddFailedAlertDialog extends CustomAlertDialog {

		public AddFailedAlertDialog(Context context) {
			super(context);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public String getMessage() {
			return GroupListActivity.this.getString(R.string.alert_add_failed);
		}

	}

	@Override
	public int getActivityLayoutXML() {
		return R.layout.order_list_activity;
	}

	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML() {
		return R.layout.order_list_listview;
	}

	@Override
	public void onItemClick(View view, Activity context, int position,
			HashMap<String, Object> listData) {

	}

	@Override
	public void onItemElementClick(int position, HashMap<String, Object> listData) {

	}

	

	/**
	 * Cached child views of one row, kept as the row view's tag.
	 */
	static class ViewHolder {
		TextView merchant_status;
		TextView customer_status;
		TextView id;
		TextView from_region;
		TextView to_region;
		TextView from_address;
		TextView to_address;
		TextView booking_time;
		TextView user_name;
		TextView date;
		View status_cancelled_button;
		View status_sold_button;
		TextView price;
		SquareImageView image;
	}

	/**
	 * Per-position fetch delays in milliseconds, filled in onCreate.
	 */
	int [] interval = new int[END];


	/**
	 * Background task that only sleeps two seconds and returns null, with no work before or after.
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

			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		}

	}

}
