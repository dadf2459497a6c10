/*
 * Turns each incoming push data message into a local notification. onMessageReceived reads title,
 * body and customer_id from the data map, where an absent key yields null, and passes them to
 * Common.showNotification. Any exception is swallowed and the message is dropped.
 */
package com.brisara;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import common.Common;

public class FcmMessageService extends FirebaseMessagingService implements ICommon{
	
	public static String TAG="FCM"; 

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
      try{
          System.out.println("onMessageReceived from = "+remoteMessage.getFrom());

          String title = remoteMessage.getData().get("title");
          System.out.println("onMessageReceived title = "+title);
          
          String body = remoteMessage.getData().get("body");
          System.out.println("onMessageReceived body = "+body);	  
   		
          String customer_id = remoteMessage.getData().get("customer_id");
          System.out.println("onMessageReceived customer_id = "+customer_id);	  
          
          Common.showNotification(getApplicationContext(),title,body,customer_id,true);
      }catch(Exception ex){
    	    
      }
    }
}
