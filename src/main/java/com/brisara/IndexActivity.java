/*
 * Launch screen that clears saved search filters, warns when offline, then runs an update check.
 * Only when no update is needed does it arm both a one-second timer and a tap on the main view,
 * and either of them routes the user onward. The isStart flag, guarded by the activity's monitor,
 * lets only the first trigger proceed. Routing loads the stored "me" map. Without it the login
 * screen opens; with it, login() refetches the member by id, replaces the stored map, starts the
 * service and Firebase setup, and opens the order form. A failed request resets isStart so another
 * tap can retry.
 */
package com.brisara;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brisara.hk.R;

import common.AutoUpdate;
import common.Common;
import common.IAutoUpdate;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;

public class IndexActivity extends Activity implements ICommon, IAutoUpdate{
    ProgressAsyncTask progressAsyncTask = null;
	boolean isStart = false;
	ProcessDialogAsyncTask processDialogAsyncTask = null;
	/**
	 * A null active network (no connection at all) and a disconnected one both yield false.
	 */
	public boolean isOnline() { 
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) { 
	        return true; 
	    } 
	    return false; 
	}  
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each saved search filter is removed on launch, so later screens start without the
        // previous dates or keyword.
        Utils.deleteObject(this, "search_start_date", "search_start_date");
        Utils.deleteObject(this, "search_end_date", "search_end_date");
        Utils.deleteObject(this, "search_key", "search_key");
        setContentView(R.layout.index_activity);
        // The dialog does not stop onCreate, so the update check below still runs; its OK button
        // finishes the activity.
        if (!isOnline()){
        	new NoNetworkDialog(this).show();
        }
        StringBuffer test = new StringBuffer("");
        TextView test_textview = (TextView)findViewById(R.id.test_textview);
        test_textview.setText(test.substring(0).replace("_", ""));
        // The result comes back through updateDialogOnClick or noUpdate, both implemented here.
        new AutoUpdate(this, this).checkUpdate();
    }
    
	@Override
	public void updateDialogOnClick(boolean isUpdate) {
		// Declining the offered update closes the launch screen.
		if (!isUpdate) {
			finish();
		}
	}
	
	@Override
	public void noUpdate() {
        // Started before the tap listener is set; after a one-second sleep its onPostExecute
        // performs the same routing as a tap.
        progressAsyncTask = new ProgressAsyncTask();
        progressAsyncTask.execute();
        View view = findViewById(R.id.view);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap and timer both check and set isStart under this lock, so whichever comes
                // first routes and the other finds isStart true and does nothing.
                synchronized(IndexActivity.this){
                    if (!isStart) {
                        isStart = true;
                        // A null result means no member was saved, so the user goes to the login
                        // screen.
                        Object obj = Utils.loadObject(IndexActivity.this, "me", "me", new HashMap().getClass());
                        if (obj == null) {
                            Intent intent = new Intent(IndexActivity.this, LoginActivity2.class);
                            // With CLEAR_TOP, if LoginActivity2 is already in the task, the
                            // activities above it are closed instead of stacking a new copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                        } else {
                            login((HashMap<String, Object>) obj);
                        }
                    }
                }
            }
        });
	}

	public void login(HashMap<String, Object> obj){
		processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.loading_in_progress));
    	processDialogAsyncTask.execute();
        // Stored numbers are loaded as Double; turn them back into int
        for(String key:obj.keySet()){
            Object value = obj.get(key);
            // The cast truncates, so 42.0 becomes 42 and 3.7 becomes 3. Values that are not Double
            // throw ClassCastException, which is caught, so strings stay unchanged.
            try{
                obj.put(key, (int)((Double)value).doubleValue());
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
		// The id is appended as text, so after the conversion above a stored 42.0 is sent as 42.
		String url = "https://www.orderapp.example/orderapp/SelectMemberServlet"
				+ "?member_type=0"
				+ "&device_type=0"
				+ "&id=" + obj.get("id")
                + "&first=1";
		System.out.println("url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(List<HashMap<String, Object>> list) {
				if (!list.isEmpty()) {
                    HashMap<String, Object> obj = list.get(0);
					// The stored record is replaced by the first row the server returned.
					Utils.deleteObject(IndexActivity.this, "me", "me");
					Utils.storeObject(IndexActivity.this, "me", "me", obj);
                    Common.createService(IndexActivity.this);
                    // Firebase setup is keyed by the member id in string form.
                    Common.createFirebase(IndexActivity.this, String.valueOf(obj.get("id")));
					Intent intent = new Intent(IndexActivity.this, OrderFormActivity.class);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				} else {
					// An empty list drops the stored record, so the next launch also takes the
					// no-record path to login.
					Utils.deleteObject(IndexActivity.this, "me", "me");
					Intent intent = new Intent(IndexActivity.this, LoginActivity2.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
		    	if (processDialogAsyncTask != null) {
		    		processDialogAsyncTask.close();
		    	}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray data) {
				super.onFailure(statusCode, headers, throwable, data);
				// Resetting isStart lets a later tap start routing again; the success path leaves
				// it true.
				isStart = false;
		    	if (processDialogAsyncTask != null) {
		    		processDialogAsyncTask.close();
		    	}
			}
		});
	}
	
    /**
     * Shows the no-network text from resources with an empty title; OK closes both the dialog and
     * the activity.
     */
    class NoNetworkDialog extends CustomAlertDialog{

		public NoNetworkDialog(Context context) {
			super(context);
		}
		public String getMessage() {
			return getString(R.string.alert_no_network_title);
		}
		public void setOkButtonOnClick() {
			dismiss();
			finish();
		}
		@Override
		public String getTitle() {
	    	return "";
		}
    }
    
    /**
     * Waits one second off the main thread, then routes in onPostExecute on the main thread unless
     * a tap already did.
     */
    class ProgressAsyncTask extends AsyncTask<Object, Void, Object>{
        public ProgressAsyncTask(){
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try{
                Thread.sleep(1000);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            synchronized(IndexActivity.this){
                if (!isStart) {
                    isStart = true;
                    Object obj = Utils.loadObject(IndexActivity.this, "me", "me", new HashMap().getClass());
                    if (obj == null) {
                        Intent intent = new Intent(IndexActivity.this, LoginActivity2.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                    } else {
                        login((HashMap<String, Object>) obj);
                    }
                }
            }
        }
    }

    /**
     * Built with the loading text; login() executes it and both request callbacks call close.
     */
    public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object>{
        String message= "";
        public ProcessDialogAsyncTask(String message){
            this.message = message;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Object doInBackground(String... args) {
            try{
                Thread.sleep(1000);
            }catch(Exception ex){
            }
            close();
            return null;
        }
        protected void onPostExecute(Object result) {
        }
        public void close(){
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Returns the first account of type "com.google", or null when the device has none.
     */
    private static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0] : null;
    }
}
