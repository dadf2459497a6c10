/*
 * Shows the user's order history as a paged list built on BaseListViewActivity, which this class
 * feeds through the layout, URL and row-binding hooks it registers on itself. onCreate loads the
 * saved search filters and the user id. getURL turns them and the paging offset into the list
 * request, refresh sets the offset back to zero, and the "more" button advances it by one page of
 * 24. setListItemView fills each recycled row from an order map and wires two row buttons that
 * post a new customer status to the server and disable themselves on success. Back navigation
 * returns to the order form.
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

import common.ListHttpResponseHandler;
import common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class OrderListActivity extends BaseListViewActivity implements ICommon,IBaseActivity,IBaseActivityListener,IBaseActivityListViewAdapter {

    /**
     * Page size: it is sent as the end parameter and added to start on each "more" press.
     */
    private static final int END = 24;
    /**
     * Offset of the next page: 0 after refresh, then 24, 48 and so on.
     */
    private int start = 0;

    private ProgressAsyncTask progressTask = null;

    private int mid = -1;
    /**
     * Filled in onCreate with multiples of 200: interval[0] is 0 and interval[23] is 4600.
     */
    int[] interval = new int[END];
    protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String,Object>>();
    protected View mainView = null;

    /**
     * One hour (3,600,000 ms) before the activity was created.
     */
    long lastDate = System.currentTimeMillis() - 3600000;

    /**
     * Filters loaded from storage in onCreate and applied by getURL; getURL leaves null or empty
     * values out of the request.
     */
    String search_start_date = "";
    String search_end_date = "";
    String search_key = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate 000");

        search_start_date = Utils.loadObject(OrderListActivity.this, "search_start_date", "search_start_date",String.class);
        search_end_date = Utils.loadObject(OrderListActivity.this, "search_end_date", "search_end_date",String.class);
        search_key = Utils.loadObject(OrderListActivity.this, "search_key", "search_key",String.class);

        try{
            // If the stored user can't be read, the login screen is started in a new task that
            // clears this one; the rest of onCreate still runs, with mid at -1.
            mid = (Integer) getMe().get("id");
        }catch(Exception e){
            e.printStackTrace();

            Intent intent = new Intent(this,LoginActivity2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // The hooks are set before super.onCreate so they are already in place when the base
        // class's onCreate runs.
        setBaseActivity(this);
        setBaseActivityListener(this);
        setBaseActivityListViewAdapter(this);


        super.onCreate(savedInstanceState);


        mainView = findViewById(R.id.left_drawer);

        TextView titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText(R.string.title_order_history);


        for(int i = 0 ; i < END; i++){
            interval[i] = i * 200;
        }

        System.out.println("onCreate 001");

        View button = findViewById(R.id.more_button);
        button.setClickable(true);
        // Loads the next page on the press itself (ACTION_DOWN), and returning true consumes the
        // whole gesture, so each press loads once. For example, the second press moves start from
        // 24 to 48 and requests start=48&end=24.
        button.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN ){
                    start = start + END;
                    String url = getURL();
                    loadMoreListView(url);
                }


                return true;
            }

        });


        View backButton =findViewById(R.id.back_imageview);
        if(backButton != null){
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderListActivity.this,OrderFormActivity.class);
                    // CLEAR_TOP brings an order form that is already in the back stack forward and
                    // closes the activities above it, this list included.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout,R.drawable.movein);

                }
            });
        }

        View refreshButton =findViewById(R.id.refresh_button);
        if(refreshButton != null){
            refreshButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // onClick already runs on the UI thread, so runOnUiThread calls refresh at
                    // once.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refresh();
                        }
                    });
                }
            });
        }

        View searchButton =findViewById(R.id.search_button);
        if(searchButton != null){
            searchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderListActivity.this,OrderSearchActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout,R.drawable.movein);

                }
            });
        }

        // Loads the first page as soon as the screen is built.
        refresh();

    }

    /**
     * Sets col back to 1, the paging offset to 0 and empties imageMap before delegating, so the
     * base refresh starts again from the first page.
     */
    public void refresh(){
        col = 1;
        start = 0;
        imageMap.clear();
        super.refresh();

    }

    /**
     * Holds a row's views in the row's tag, so binding a recycled row again skips the findViewById
     * lookups.
     */
    static class ViewHolder{
        TextView merchant_status;
        TextView customer_status;
        TextView from_region;
        TextView to_region;
        TextView from_address;
        TextView to_address;
        TextView user_name;
        TextView date;
        View status_cancelled_button;
        View status_sold_button;
        TextView booking_time;
        TextView price;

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

    /**
     * Binds one order map to a row, reusing the holder from the row's tag or building one on first
     * use. The keys id, merchant_status, status and create_date must hold Integer or Long values,
     * or the casts throw; a bad or missing price only blanks that field.
     */
    @Override
    public void setListItemView(View rowView,final HashMap<String, Object> data,int position) {
        ViewHolder holder = (ViewHolder) rowView.getTag();
        if(holder == null){
            holder = new ViewHolder();
            holder.merchant_status = (TextView) rowView.findViewById(R.id.merchant_status_textview);
            holder.customer_status = (TextView) rowView.findViewById(R.id.customer_status_textview);
            holder.from_region = (TextView) rowView.findViewById(R.id.from_region_textview);
            holder.to_region = (TextView) rowView.findViewById(R.id.to_region_textview);
            holder.from_address = (TextView) rowView.findViewById(R.id.from_address_textview);
            holder.to_address = (TextView) rowView.findViewById(R.id.to_address_textview);
            holder.user_name = (TextView) rowView.findViewById(R.id.user_name_textview);
            holder.date = (TextView) rowView.findViewById(R.id.date_textview);
            holder.status_cancelled_button = rowView.findViewById(R.id.status_cancelled_button);
            holder.status_sold_button = rowView.findViewById(R.id.status_sold_button);
            holder.booking_time = (TextView) rowView.findViewById(R.id.booking_time_textview);
            holder.price = (TextView) rowView.findViewById(R.id.price_textview);

        }

        final int id = (Integer) data.get("id");
        int merchant_status = (Integer)data.get("merchant_status");
        // Each known merchant status code picks one label; any other code leaves the label's text
        // unchanged.
        if(merchant_status  == MERCHANT_STATUS_WAITING){
            holder.merchant_status.setText(getString(R.string.merchant_status_waiting_driver));
        }
        else if(merchant_status == MERCHANT_STATUS_DRIVER_ORDER_ACCEPT){
            holder.merchant_status.setText(getString(R.string.merchant_status_driver_order_accepted));
        }
        else if(merchant_status == MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT){
            holder.merchant_status.setText(getString(R.string.merchant_status_passenger_order_accepted));
        }
        else if(merchant_status == MERCHANT_STATUS_FIND_PASSENGER){
            holder.merchant_status.setText(getString(R.string.merchant_status_find_passenger));
        }
        else if(merchant_status == MERCHANT_STATUS_DRIVING){
            holder.merchant_status.setText(getString(R.string.merchant_status_driving));
        }
        else if(merchant_status == MERCHANT_STATUS_FINISH){
            holder.merchant_status.setText(getString(R.string.merchant_status_finish));
        }
        else if(merchant_status == MERCHANT_STATUS_DRIVER_CANCEL){
            holder.merchant_status.setText(getString(R.string.merchant_status_driver_cancel));
        }
        else if(merchant_status == MERCHANT_STATUS_PASSENGER_CANCEL){
            holder.merchant_status.setText(getString(R.string.merchant_status_passenger_cancel));
        }



        int status = (Integer)data.get("status");
        // Only 0 counts as unpaid; any other status shows as paid.
        if(status == 0){
            holder.customer_status.setText(getString(R.string.status_not_paid));
        }
        else{
            holder.customer_status.setText(getString(R.string.status_paid));
        }

        String from_region =  (String) data.get("from_region");
        holder.from_region.setText(from_region);

        String to_region =  (String) data.get("to_region");
        holder.to_region.setText(to_region);

        String from_address =  (String) data.get("from_address");
        holder.from_address.setText(from_address);

        String to_address =  (String) data.get("to_address");
        holder.to_address.setText(to_address);

        String booking_time=  (String) data.get("booking_time");
        // A missing booking time marks a real-time order.
        if(booking_time == null){
            holder.booking_time.setText(getString(R.string.real_time));
        }
        else{
            holder.booking_time.setText(booking_time);
        }

        final ViewHolder finalHolder = holder;
        // Rows are recycled, so both buttons are enabled and shown again on every bind, undoing
        // the state left by an earlier order.
        holder.status_cancelled_button.setEnabled(true);
        holder.status_cancelled_button.setVisibility(View.VISIBLE);
        holder.status_sold_button.setEnabled(true);
        holder.status_sold_button.setVisibility(View.VISIBLE);


        // Sends status 0 for this order id. When the server replies success 1, both buttons are
        // restyled and disabled and the sold button is hidden, so only the cancelled one stays
        // visible.
        holder.status_cancelled_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String url = "https://www.rides.example/app/UpdateCustomerStatusServlet?member_type=0&device_type=0&id="+ id +"&status=0";
                System.out.println("CustomListActivity:refresh url = "+ url);

                Utils.getDataAsync(url, new ListHttpResponseHandler("data"){

                    @Override
                    public void onSuccess(HashMap<String, Object> hashMap) {

                        int success =(Integer) hashMap.get("success");
                        System.out.println("AddPropertyActivity:register button:onClick success = " + success);

                        if(success == 1){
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

        // Same flow with status 2; on success the cancelled button is hidden instead, leaving the
        // sold one visible.
        holder.status_sold_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String url = "https://www.rides.example/app/UpdateCustomerStatusServlet?member_type=0&device_type=0&id="+ id +"&status=2";

                Utils.getDataAsync(url, new ListHttpResponseHandler("data"){

                    @Override
                    public void onSuccess(HashMap<String, Object> hashMap) {
                        int success =(Integer) hashMap.get("success");
                        if(success == 1){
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

        // Tapping the row opens the order screen, passing the order id as customer_id.
        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderListActivity.this,OrderActivity.class);
                intent.putExtra("customer_id", id);
                startActivity(intent);
                overridePendingTransition(R.drawable.moveout,R.drawable.movein);

            }
        });


        // create_date is in epoch milliseconds and is shown in the device's default time zone as
        // year/month/day hour:minute:second. Calendar months start at 0, hence the +1, so January
        // prints as month 1.
        long date = (Long)data.get("create_date");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        String date_short = calendar.get(Calendar.YEAR) + "/" + day_df.format(calendar.get(Calendar.MONTH)+1) + "/"
                + day_df.format(calendar.get(Calendar.DAY_OF_MONTH)) +" "+ day_df.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                + day_df.format(calendar.get(Calendar.MINUTE)) + ":" + day_df.format(calendar.get(Calendar.SECOND));
        holder.date.setText(date_short);


        try{
            // The price arrives as a string; a missing or non-numeric value throws, and the price
            // is left blank.
            double priceDouble = Double.parseDouble((String)data.get("price"));
            String price = price_df.format(priceDouble * 1);
            holder.price.setText(price);
        }catch(Exception e){
            e.printStackTrace();
            holder.price.setText("");
        }




        holder.date.setText(date_short);


        // Storing the holder lets the next bind of this row skip the lookups.
        rowView.setTag(holder);



    }


    /**
     * Builds the list request from the user id, any non-empty filters, the current offset and the
     * page size. Each filter adds "name=value&", so with only search_key "abc", mid 7 and start 24
     * the query ends user_id=7&search_key=abc&start=24&end=24, and with no filters it ends
     * user_id=7&start=0&end=24. Because the key is cleared here, later "more" presses and
     * refreshes page without it while the date filters still apply.
     */
    @Override
    public String getURL() {

        String search_params = "";
        if(search_start_date != null && !"".equals(search_start_date)){
            search_params += "search_start_date=" + search_start_date + "&";
        }

        if(search_end_date != null && ! "".equals(search_end_date)){
            search_params += "search_end_date=" + search_end_date + "&";
        }

        if(search_key != null && !"".equals(search_key)){
            search_params += "search_key=" + search_key + "&";
        }

        // the search key applies to one request only
        search_key = "";

        String url = "https://www.rides.example/app/SelectCustomerListServlet?member_type=0&device_type=0&user_id="+mid + "&" +  search_params + "start="+start + "&end="  + END;
        System.out.println("getURL:" + url);
        return url;
    }

    /**
     * No per-element types, layouts or keys are declared, because setListItemView binds each row
     * entirely.
     */
    @Override
    public int[] getListElementType() {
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
    public void updateListView(List<HashMap<String, Object>> list) {
        super.updateListView(list);
    }

    /**
     * Row taps are handled by the listener that setListItemView sets, so these callbacks do
     * nothing.
     */
    @Override
    public void onItemClick(View view,Activity a, int position, HashMap<String, Object> data) {


    }

    @Override
    public void onItemElementClick(int position,HashMap<String, Object> data) {

    }

    /**
     * Alert with the add-failed message and an empty title; OK only dismisses it.
     */
    class AddFailedAlertDialog extends CustomAlertDialog{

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

    /**
     * Alert with the add-success message and an empty title; OK only dismisses it.
     */
    class AddSuccessAlertDialog extends CustomAlertDialog{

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

    /**
     * Waits two seconds in the background and returns null; the pre-execute step only calls the
     * superclass and the post-execute step does nothing.
     */
    class ProgressAsyncTask extends AsyncTask<Object, Void, Object>{

        public ProgressAsyncTask(){
            super();
        }

        @Override
        protected void onPreExecute(){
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
        protected void onPostExecute(Object result){

        }



    }



    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        System.out.println("GridListActivity:onDestroy 000");


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        System.out.println("GridListActivity:onActivityResult request = " + requestCode);


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back goes to the order form, brought forward with CLEAR_TOP, and then finishes this list.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this,OrderFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.drawable.moveout,R.drawable.movein);
        finish();

    }



}
