/*
 * Sends the device's refreshed push token to the server for the logged-in member. onTokenRefresh
 * fetches the token and reads the member id through getMe, then issues a request carrying both. It
 * stops early when the token is null or no id is found. getMe loads the saved member map once and
 * caches it in the field.
 */
package com.brisara;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import common.ListHttpResponseHandler;
import common.Utils;

import java.util.HashMap;
import java.util.List;

public class FcmInstancelIDService extends FirebaseInstanceIdService implements ICommon{
	
	public static String TAG="FCM"; 

	private HashMap<String,Object> me=null;

	public HashMap<String,Object> getMe(){
		if(me==null){
			me=(HashMap<String,Object>)Utils.loadObject(this,"me","me",new HashMap<String,Object>().getClass());
			if(me!=null){
				HashMap<String,Object> map=me;
				for (String key: map.keySet()) { 
		           	Object object=map.get(key);
		           	try{
						// Whole-number values stored as Double become Integer so the later (int)
						// cast on id succeeds; a non-Double or null value throws here and is left
						// unchanged.
						int value=((Double)object).intValue();		
						me.put(key,value);
		           	}catch(Exception ex){
		         		   	
		           	}
		   		}
			}
		}
		return me;
	}
	

   @Override
   public void onTokenRefresh() {
       // Get updated InstanceID token.
       String refreshedToken = FirebaseInstanceId.getInstance().getToken();
       System.out.println("onTokenRefresh token = "+refreshedToken);
       if(refreshedToken==null)return;
       
		int mid=-1;
		try{
			// A missing or non-Integer id throws, leaving mid at -1, which ends the method.
			mid=(int)getMe().get("id");
		}catch(Exception ex){
			ex.printStackTrace();
		}
       System.out.println("onTokenRefresh mid = "+mid);	
		if(mid==-1)return;
       
		String url="https://www.merchant-app.example/app/UpdateMerchantRegistrationIdServlet?member_type=0&device_type=0&id="+mid+"&registration_id="+refreshedToken;
		System.out.println("onTokenRefresh url = "+url);
		Utils.getDataSync(url, new ListHttpResponseHandler("data"){
			@Override
			public void onSuccess(List<HashMap<String, Object>> data) {
				System.out.println("LoginActivity: data = "+data);
				if(!data.isEmpty()){
					int success=(int)data.get(0).get("success");
				}
			}
		});
		
   }
}
