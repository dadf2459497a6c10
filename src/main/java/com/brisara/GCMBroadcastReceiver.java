/*
 * Builds a system notification from a push broadcast. onReceive hands the intent to
 * processNotification, which stores the context in ctx before calling sendNotification(Intent);
 * both sendNotification variants read ctx, so it must be set first. The extras name, type and
 * message choose the text. Tapping opens OrderListActivity, and the intent path also plays the
 * default notification sound. All notifications share NOTIFICATION_ID, so a new one replaces the
 * one still shown.
 */
package com.brisara;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.brisara.hk.R;

public class GCMBroadcastReceiver extends BroadcastReceiver implements ICommon{
	int count=0;
	
	/**
	 * Context of the broadcast being handled, replaced on every onReceive.
	 */
	Context ctx;     
	
	NotificationCompat.Builder builder;
	static final String TAG = "GCMDemo";
	public static final int NOTIFICATION_ID = 1;
	/**
	 * The type strings that sendNotification compares.
	 */
	public static final String GCM_INSERT_CUSTOMER="0";
	public static final String GCM_UPDATE_CUSTOMER="1";
	public static final String GCM_UPDATE_MERCHANT_STATUS="2";
	public static final String GCM_TEST="test";

	private NotificationManager mNotificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("GCMBroadcastReceiver:onReceive");
		processNotification(context,intent);
	}
	
	/**
	 * Does nothing unless the name extra is present, and nothing for a type outside the four
	 * constants. Types 0 and 1 build identical text, type 2 spells out an order status, and the
	 * test type shows the message as is.
	 */
	private void sendNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        String name = extras.getString("name");
        String type = extras.getString("type");
        String message = extras.getString("message");
        
        if(name!=null){
            System.out.println("GCMBroadcastReceiver:sendNotification name = "+name);     
            System.out.println("GCMBroadcastReceiver:sendNotification type = "+type);     
            System.out.println("GCMBroadcastReceiver:sendNotification message = "+message);     
            
            if(GCM_INSERT_CUSTOMER.equals(type)){
	            // message must hold at least one '&'. For example, "Tea&2" splits to [Tea, 2], and
	            // the text reads "TeaX2" followed by two spaces, the merchant label and the name.
	            String[] slices = message.split("&");
	            // The manager is looked up from ctx in every branch rather than kept across
	            // broadcasts.
	            mNotificationManager = (NotificationManager)ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		        // With request code 0 and the same target activity, every branch yields the same
		        // PendingIntent to OrderListActivity.
		        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,new Intent(ctx, OrderListActivity.class), 0);
	
		        NotificationCompat.Builder mBuilder =
		                new NotificationCompat.Builder(ctx)
		                .setSmallIcon(R.drawable.ic_launcher)
		                .setContentTitle(ctx.getString(R.string.app_name))
		        	    .setContentText(slices[0]+"X"+slices[1]+"  "+ctx.getString(R.string.merchant_name)+":"+name);
	
		        mBuilder.setContentIntent(contentIntent);
		        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		        // A sound failure is only logged; the notification has already been posted.
		        try{
		            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		            Ringtone r = RingtoneManager.getRingtone(ctx, notification);
		            r.play();
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }	        
            }else if(GCM_UPDATE_CUSTOMER.equals(type)){
	            // Builds the same text as type 0, so both types look alike to the user.
	            String[] slices = message.split("&");
	            mNotificationManager = (NotificationManager)ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,new Intent(ctx, OrderListActivity.class), 0);
	
		        NotificationCompat.Builder mBuilder =
		                new NotificationCompat.Builder(ctx)
		                .setSmallIcon(R.drawable.ic_launcher)
		                .setContentTitle(ctx.getString(R.string.app_name))
		        	    .setContentText(slices[0]+"X"+slices[1]+"  "+ctx.getString(R.string.merchant_name)+":"+name);
	
		        mBuilder.setContentIntent(contentIntent);
		        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		        try{
		            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		            Ringtone r = RingtoneManager.getRingtone(ctx, notification);
		            r.play();
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }	        
            }else if(GCM_UPDATE_MERCHANT_STATUS.equals(type)){
	            // The expected layout is order id, a second field, then the status, e.g. "15&x&s".
	            // Each index is read in its own try, so a shorter message yields null for the
	            // missing parts instead of aborting.
	            String[] slices = message.split("&");
	            
	            String order_id;
	            try{
	            	order_id=slices[0];
	            }catch(Exception ex){
	                ex.printStackTrace();
	                order_id=null;
	            }
	            try{
	            	String slices1=slices[1];
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }
	            String order_status;
	            try{
	            	order_status=slices[2];
	            }catch(Exception ex){
	                ex.printStackTrace();
	                order_status=null;
	            }
	            String status="";
	            // String.valueOf turns each MERCHANT_STATUS constant into text for comparison.
	            // equals with a null order_status is false, so a null or unmatched status leaves
	            // status empty.
	            if(String.valueOf(MERCHANT_STATUS_WAITING).equals(order_status)){
	            	status=ctx.getString(R.string.merchant_status_waiting_driver);
	            }else if(String.valueOf(MERCHANT_STATUS_DRIVER_ORDER_ACCEPT).equals(order_status)){
	            	status=ctx.getString(R.string.merchant_status_driver_order_accepted);
	            }else if(String.valueOf(MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT).equals(order_status)){
	            	status=ctx.getString(R.string.merchant_status_passenger_order_accepted);     
	            }else if(String.valueOf(MERCHANT_STATUS_FIND_PASSENGER).equals(order_status)){
	            	status=ctx.getString(R.string.merchant_status_find_passenger);
	            }else if(String.valueOf(MERCHANT_STATUS_DRIVING).equals(order_status)){
	            	status=ctx.getString(R.string.merchant_status_driving);
	            }else if(String.valueOf(MERCHANT_STATUS_FINISH).equals(order_status)){
	            	status=ctx.getString(R.string.merchant_status_finish);
	            }else if(String.valueOf(MERCHANT_STATUS_DRIVER_CANCEL).equals(order_status)){
	            	status=ctx.getString(R.string.merchant_status_driver_cancel);
	            }else if(String.valueOf(MERCHANT_STATUS_PASSENGER_CANCEL).equals(order_status)){
	            	status=ctx.getString(R.string.merchant_status_passenger_cancel);
	            }
	            mNotificationManager = (NotificationManager)ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
	            Intent i=new Intent(ctx, OrderListActivity.class);
		        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,i, 0);
	
		        // The text is the order label, id, accept label and status name; a null order_id
		        // appears as the word null through string concatenation.
		        NotificationCompat.Builder mBuilder =
		                new NotificationCompat.Builder(ctx)
		                .setSmallIcon(R.drawable.ic_launcher)
		                .setContentTitle(ctx.getString(R.string.app_name))
		        	    .setContentText(ctx.getString(R.string.order_id)+order_id+" "+ctx.getString(R.string.order_accept)+" "+status);
	
		        mBuilder.setContentIntent(contentIntent);
		        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		        try{
		            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		            Ringtone r = RingtoneManager.getRingtone(ctx, notification);
		            r.play();
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }	        
            }else if(GCM_TEST.equals(type)){//testing
	            // The test type skips splitting and shows the raw message with the merchant name.
	            mNotificationManager = (NotificationManager)ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,new Intent(ctx, OrderListActivity.class), 0);
	
		        NotificationCompat.Builder mBuilder =
		                new NotificationCompat.Builder(ctx)
		                .setSmallIcon(R.drawable.ic_launcher)
		                .setContentTitle(ctx.getString(R.string.app_name))
		        	    .setContentText(message+"  "+ctx.getString(R.string.merchant_name)+":"+name);
	
		        mBuilder.setContentIntent(contentIntent);
		        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		        try{
		            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		            Ringtone r = RingtoneManager.getRingtone(ctx, notification);
		            r.play();
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }	        
            }
        }
    }

	/**
	 * Posts the given text under a fixed title with an expandable big-text style; it neither reads
	 * extras nor plays a sound.
	 */
	private void sendNotification(String msg) {
		System.out.println("GCMBroadcastReceiver:sendNotification msg = "+msg);
		mNotificationManager = (NotificationManager)ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,new Intent(ctx, OrderListActivity.class), 0);

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle("GCM Notification")
		        .setStyle(new NotificationCompat.BigTextStyle()
		        .bigText(msg))
		        .setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

	private void processNotification(Context context,Intent intent) {
		ctx = context;
		sendNotification(intent);
	}
}
