/*
 * Shows a map with two live markers: the device's own position, from AMap location callbacks, and
 * a merchant's position, polled from the server. initMap makes this activity the map's
 * LocationSource, so the map calls activate and deactivate, which start and stop the location
 * client. Each successful fix then reaches onLocationChanged, which uploads it, prints it and
 * moves the passenger marker. Separately, onStart launches a thread that fetches the merchant's
 * coordinates every ten seconds for the order passed in the "another" extra, and onStop interrupts
 * it. Marker changes are posted to the UI thread, and lifecycle callbacks are forwarded to the
 * MapView.
 */
package com.brisara;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.brisara.hk.R;

import common.ListHttpResponseHandler;
import common.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class OrderAMapActivity extends Activity implements ICommon, AMapLocationListener, LocationSource{
    /**
     * Formats coordinates with exactly six decimals, e.g. 22.3193039 becomes "22.319304" in the
     * status text.
     */
    public static final DecimalFormat location_df = new DecimalFormat("0.000000");
    private MapView mapView = null;
    private AMap aMap = null;

    private boolean start = true;

    private int mid = -1;
    /**
     * First order record from the "another" intent extra; it stays null when the extra is absent
     * or its list is empty, and then no merchant polling happens.
     */
    private HashMap<String, Object> another = null;
    /**
     * Most recent fix from the location client, failed ones included; the UI runnables read the
     * successful fixes from here.
     */
    private AMapLocation passenger_latLng = null;
    /**
     * Merchant position last parsed by the polling thread and read by the UI runnable that places
     * the marker.
     */
    private LatLng driver_latLng = null;
    /**
     * Becomes true after the first successful fix, so the camera is centred and zoomed only once.
     */
    private boolean initGPS = false;
    /**
     * Only the key "gps" is used, holding the single merchant marker.
     */
    private HashMap<String, Marker> merchantMarkerList = new HashMap<String, Marker>();
    /**
     * Created on the UI thread at the first successful fix and moved on later ones.
     */
    private Marker passengerMarker = null;
    private MyLocationStyle myLocationStyle = null;
    /**
     * Polling thread started in onStart; onStop interrupts it and clears this field.
     */
    Thread driverThread = null;

    /**
     * Loads the stored "me" map and turns every Double value into an int by truncation, e.g. 42.0
     * becomes 42 and 3.7 becomes 3, so callers can cast "id" to Integer. For any non-Double value
     * the cast throws, the exception is swallowed and the value stays as it was. Returns null when
     * nothing is stored.
     */
    public HashMap<String, Object> getMe(){

        HashMap<String, Object> me =(HashMap<String, Object>) Utils.loadObject(OrderAMapActivity.this, "me", "me",new HashMap<String, Object>().getClass());
        System.out.println("getMe() =  " + me);
        if(me != null){
            // stored numbers come back as Double; turn them into Integer
            for(String key : me.keySet()){
                Object obj = me.get(key);
                try{
                    double d = (Double)obj;
                    me.put(key, (int)d);
                }catch(Exception e){

                }

            }
            return me;
        }
        else{
            return me;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is read before super.onCreate, and only the first element of the wrapped list
        // is kept.
        SerializableObject so = (SerializableObject) getIntent().getSerializableExtra("another");
        if(so != null){
            List<HashMap<String, Object>> anotherList = (List<HashMap<String, Object>>)so.object;
            if(!anotherList.isEmpty()){
                another = anotherList.get(0);
            }
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_amap_activity);
        TextView titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText(R.string.title_map);

        View backButton =findViewById(R.id.back_imageview);
        if(backButton != null){
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.drawable.moveout,R.drawable.movein);

                }
            });
        }

        // If getMe returns null or "id" is not an Integer, the call throws, the exception is
        // printed and mid stays -1.
        try{
            mid = (Integer) getMe().get("id");
        }catch(Exception e){
            e.printStackTrace();
        }

        initMap(savedInstanceState);

    }

    /**
     * Must run after setContentView because it looks the MapView up in the layout. The location
     * source is registered before my-location is enabled, so the map calls activate on this
     * activity, and that starts the location client.
     */
    public void initMap(Bundle savedInstanceState){
        //获取地图控件引用
        mapView = (MapView) findViewById(R.id.map);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理

        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMapType(1);

        myLocationStyle = new MyLocationStyle();
        myLocationStyle.interval(10000); //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。

        myLocationStyle.myLocationType(2);

        aMap.setMyLocationStyle(myLocationStyle);

        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);

    }

    @Override
    protected void onStart(){
        super.onStart();
        // A new polling thread is started on every start; onStop interrupts the previous one.
        updateDriverGPS();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // The interrupt makes the thread's sleep throw, which clears its loop flag, so the thread
        // exits after that pass.
        if(driverThread != null){
            driverThread.interrupt();
            driverThread = null;
        }
    }



    /**
     *
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The null check lets a repeated activation reuse the running client; fixes are delivered
        // to onLocationChanged, which draws the passenger marker itself.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();

        }
    }
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Stopping and then destroying releases the client, and clearing the field lets a later
        // activate build a fresh one.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
        mapView.onPause();
    }
    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState);
    }


    @Override
    public void onLocationChanged(AMapLocation loc) {
        passenger_latLng = loc;
        // Error code 0 means success; on the first good fix the camera zooms to level 16 and
        // centres on it, and this happens only once.
        if(!initGPS && loc != null && loc.getErrorCode() == 0){
            LatLng initlatLng =new LatLng(passenger_latLng.getLatitude(), passenger_latLng.getLongitude());
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(initlatLng));
            initGPS = true;
        }


        if (loc != null && loc.getErrorCode() == 0) {//定位成功

            // Every successful fix is sent to the server before the UI is updated.
            updatePassengerGPS(passenger_latLng.getLatitude(), passenger_latLng.getLongitude());
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    TextView locationTextView = (TextView) findViewById(R.id.location_textview);
                    locationTextView.setText("GPS:" +  location_df.format(passenger_latLng.getLatitude()) + "," + location_df.format(passenger_latLng.getLongitude()));

                }
            });

            // The marker reference is captured now; the runnable creates a marker if it was null
            // at capture time and otherwise moves the existing one.
            final Marker mk = passengerMarker;
            final LatLng  l = new LatLng(passenger_latLng.getLatitude(), passenger_latLng.getLongitude());
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if(mk == null){
                        passengerMarker = aMap.addMarker(new MarkerOptions()
                                .position(l)
                                .title("")
                                .snippet("")
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.blue_marker)));
                    }
                    else{
                        mk.setPosition(l);
                    }
                }
            });

        } else if (loc != null) {
            // Failed fixes are only logged, and the markers and camera stay as they were.
            String errText = "定位失败," + loc.getErrorCode()+ ": " + loc.getErrorInfo();
            Log.e("AmapErr",errText);
        }

    }

    /**
     * Does nothing without an order record. Otherwise it starts a thread that asks the
     * merchant-lookup servlet every ten seconds for the merchant given by merchant_id, parses the
     * first result's latitude and longitude strings and posts a marker update to the UI thread.
     * The thread's own start flag, which is separate from the activity field, is cleared only when
     * the sleep throws, as it does after onStop's interrupt.
     */
    public void updateDriverGPS(){
        System.out.println("MapActivity:updateDriverGPS 000");
        if(another == null){
            return;
        }
        driverThread = new Thread(new Runnable(){

            boolean start = true;
            int i = 0;
            @Override
            public void run() {

                // poll the merchant position every 10 seconds
                while(start){
                    String url = "https://www.rides.example/app/SelectMerchantServlet?member_type=0&device_type=0&id="+another.get("merchant_id");

                    System.out.println("MapActivity:url = " + url);
                    List<HashMap<String, Object>> list = Utils.getData(url,OrderAMapActivity.this);
                    // An empty result skips the update but still waits ten seconds before the next
                    // request.
                    if(!list.isEmpty()){
                        HashMap<String, Object> hashMap = list.get(0);

                        try{
                            // Missing or non-numeric coordinates throw here; the exception is
                            // printed and this pass is skipped.
                            double latitude =  Double.parseDouble((String)hashMap.get("latitude"));
                            double longitude = Double.parseDouble((String)hashMap.get("longitude"));

                            driver_latLng = new LatLng(latitude, longitude); //构造一个位置

                            // Read on the worker thread; the UI runnable adds a marker if none
                            // existed then and otherwise moves it.
                            final Marker mk = merchantMarkerList.get("gps");

                            runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    String driver_name = (String) another.get("merchant_name");
                                    String driver_license = (String) another.get("merchant_license");
                                    if(mk == null){
                                        // The title joins name and licence with "|", and the info
                                        // window is opened once, when the marker is first created.
                                        Marker marker = aMap.addMarker(new MarkerOptions()
                                                .position(driver_latLng)
                                                .title(driver_name + "|" + driver_license)
                                                .snippet("")
                                                .icon(BitmapDescriptorFactory
                                                        .fromResource(R.drawable.ic_launcher_merchant_marker)));
                                        marker.showInfoWindow();

                                        merchantMarkerList.put("gps", marker);
                                    }
                                    else{
                                        mk.setPosition(driver_latLng);
                                    }
                                }

                            });
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                    try {
                        // The sleep is where the loop notices an interrupt and ends.
                        Thread.sleep( 10*1000 );
                    } catch (Exception e) {
                        e.printStackTrace();
                        start = false;
                    }
                }
            }
        });
        driverThread.start();

    }

    /**
     * Sends the given coordinates to the member-location servlet under the current user id, which
     * is read again from storage on each call and is -1 if it can't be read. The request is
     * asynchronous and its reply is ignored; e.g. id 7 at 22.3, 114.1 yields a query ending
     * id=7&latitude=22.3&longitude=114.1.
     */
    public void updatePassengerGPS(double latitude,double longitude){

        int id = -1;
        try{
            id = (Integer) getMe().get("id");
        }catch(Exception e){
            e.printStackTrace();
        }

        String url = "https://www.rides.example/app/UpdateMemberLocationServlet?member_type=0&device_type=0&id="+id
                +"&latitude="+latitude+"&longitude="+longitude;
        System.out.println("MapActivity:updateGPSPosition url = " + url);

        Utils.getDataAsync(url, new ListHttpResponseHandler("data"){

            @Override
            public void onSuccess(HashMap<String, Object> hashMap) {

            }

        });

    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        mapView.onDestroy();
    }



    @Override
    public void onBackPressed()
    {
        finish();
        // Same exit as the back button: close the screen and play the custom slide animation.
        overridePendingTransition(R.drawable.moveout,R.drawable.movein);
    }



}
