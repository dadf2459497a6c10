/*
 * Loads a JSON payload from a URL and shows its "data" array in a ListView or GridView. Subclasses
 * supply the URL and plug-in objects that control the layout, the rows and item clicks. onCreate
 * sets the content view and finds the list view through baseActivity, so those plug-ins must be
 * assigned before it runs. Responses reach loadListView (replace), loadMoreListView (append) or
 * attachMoreListView (prepend); without baseActivityAdapter these change the shared data list that
 * the single adapter from updateListView reads, then notify it. Item clicks record
 * currentPosition, which init() uses to restore the selection, and onDestroy recycles bitmaps held
 * in imageMap.
 */
package com.brisara;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import common.Common;
import common.ListHttpResponseHandler;
import common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Base activity that loads JSON data and shows it in a ListView or GridView.
 */
public abstract class BaseListViewActivity extends BaseActivity {
    /**
     * Row height in pixels, set in onCreate from the value 79 converted by Common.getPixels.
     */
    protected double columnHeight;
    /**
     * A quarter of the display width in pixels, set in onCreate; for example, a 1080-pixel-wide
     * screen gives 270.0.
     */
    protected double columnWidth;
    /**
     * Rows behind the adapter that updateListView builds. The adapter keeps a reference to this
     * exact list instance, so loads clear and refill it rather than replacing it.
     */
    protected List<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
    /**
     * Images cached by key; recycleBitmap recycles the Bitmap values and empties the map when the
     * activity is destroyed.
     */
    public HashMap<String,Object> imageMap = new HashMap<String,Object>();
    public HashMap<String,Animation> animationMap = new HashMap<String,Animation>();
    /**
     * Supplies the activity layout, the id of the list view, and the row layout with its
     * key-to-view mapping; onCreate skips the layout or the lookup when the value is -1.
     */
    protected IBaseActivity baseActivity = null;
    /**
     * Receives item clicks from every click listener installed in this class; clicks do nothing
     * while it is null.
     */
    protected IBaseActivityListener baseActivityListener = null;
    /**
     * When set, each JSON response builds its own adapter through this object, and the data list
     * is not used.
     */
    protected IBaseActivityAdapter baseActivityAdapter = null;
    /**
     * Optional hook that adjusts each row view after SimpleAdapter has bound its values.
     */
    protected IBaseActivityListViewAdapter baseActivityListViewAdapter = null;
    protected IBaseActivityLogoSize baseActivityLogoSize = null;
    /**
     * The ListView or GridView found in onCreate; if it is any other type, the binding methods
     * wire nothing.
     */
    protected View view = null;
    /**
     * Created once by updateListView, or replaced on every response when baseActivityAdapter is
     * set. loadMoreListView and attachMoreListView call notifyDataSetChanged on it, so it must
     * exist before their non-adapter branch runs.
     */
    protected SimpleAdapter adapter = null;
    /**
     * Map passed in the launching intent under the "Object" extra and read in onCreate.
     */
    protected HashMap<String,Object> item = null;
    protected int[] listElementType = null;
    /**
     * Target view ids in the row layout, paired by index with listElementKey: the value stored
     * under listElementKey[i] is shown in the view listElementLayoutId[i].
     */
    protected int[] listElementLayoutId = null;
    protected String[] listElementKey = null;
    protected int listViewLayoutXML = 0;
    protected boolean isShowAdvertisment = false;
    /**
     * Position of the last clicked item, restored by init().
     */
    int currentPosition = 0;
    /**
     * onCreate sets these decode options to read only image bounds, not pixels.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Column count, applied to a GridView only in loadListView's adapter branch.
     */
    int col = 1;

    /**
     * Recycles every Bitmap value in imageMap and skips any other value. An exception on one entry
     * is printed and the loop goes on. The map is then cleared so no recycled bitmap can be
     * fetched from it again, and a collection is requested.
     */
    public void recycleBitmap(){
        Iterator iterator = imageMap.keySet().iterator();
        while(iterator.hasNext()){
            try{
               Object image = imageMap.get(iterator.next());
               if(image instanceof Bitmap){
                   ((Bitmap)image).recycle();
               }
            }catch(Exception e){
               e.printStackTrace();
            }
        }
        imageMap.clear();
        System.gc();
    }

    public HashMap<String, Object> getItem() {
        return item;
    }

    public void setItem(HashMap<String, Object> item) {
        this.item = item;
    }

    @Override
    public String getName() {
        // Simple class name of the concrete subclass, used as the log tag.
        return getClass().getSimpleName();
    }

    public List<HashMap<String, Object>> getData() {
        return data;
    }
    public void setData(List<HashMap<String, Object>> data) {
        this.data = data;
    }

    /**
     * Endpoint fetched by refresh(); its response must carry the list under the "data" key.
     */
    public abstract String getURL();
    public SimpleAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(SimpleAdapter adapter) {
        this.adapter = adapter;
    }

    public IBaseActivity getBaseActivity() {
        return baseActivity;
    }

    public void setBaseActivity(IBaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public IBaseActivityAdapter getBaseActivityAdapter() {
        return baseActivityAdapter;
    }

    public void setBaseActivityAdapter(IBaseActivityAdapter baseActivityAdapter) {
        this.baseActivityAdapter = baseActivityAdapter;
    }

    public IBaseActivityListViewAdapter getBaseActivityListViewAdapter() {
        return baseActivityListViewAdapter;
    }

    public void setBaseActivityListViewAdapter(IBaseActivityListViewAdapter baseActivityListViewAdapter) {
        this.baseActivityListViewAdapter = baseActivityListViewAdapter;
    }

    public IBaseActivityListener getBaseActivityListener() {
        return baseActivityListener;
    }

    public void setBaseActivityListener(IBaseActivityListener baseActivityListener) {
        this.baseActivityListener = baseActivityListener;
    }

    public IBaseActivityLogoSize getBaseActivityLogoSize() {
        return baseActivityLogoSize;
    }

    public void setBaseActivityLogoSize(IBaseActivityLogoSize baseActivityLogoSize) {
        this.baseActivityLogoSize = baseActivityLogoSize;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(getName(), "BaseListViewActivity oncreate:");
        options.inJustDecodeBounds = true;
        // Read before super.onCreate, so item is already set while the superclass creates the
        // activity.
        item = (HashMap<String, Object>) getIntent().getSerializableExtra("Object");
        setShowAdvertisment(false);
        getName();
        super.onCreate(savedInstanceState);
        // Display width split into four columns; dividing by 4.0 keeps the fraction.
        columnWidth = getWindowManager().getDefaultDisplay().getWidth() / 4.0;
        columnHeight = Common.getPixels(79, this);
        // baseActivity must be assigned before this method runs. Otherwise neither the layout nor
        // the list view is set, and view stays null.
        if (baseActivity != null && baseActivity.getActivityLayoutXML() != -1) {
            setContentView(baseActivity.getActivityLayoutXML());
        }
        if (baseActivity != null && baseActivity.getIdInActivityLayoutXML() != -1) {
            view = findViewById(baseActivity.getIdInActivityLayoutXML());
        }
            // Calls the superclass's initButton explicitly, because this class overrides
            // initButton with an empty body.
            super.initButton();
    }

    /**
     * Loads the list asynchronously from getURL().
     */
    public void refresh() {
        // Asynchronous load: the handler receives the parsed response and passes it to
        // loadListView, which replaces the list. Errors while binding are printed, not rethrown.
        Utils.getDataAsync(getURL(), new ListHttpResponseHandler("data") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jSONObject) {
			    try {
                    BaseListViewActivity.this.loadListView(jSONObject);
				} catch (Exception e) {
                    e.printStackTrace();
                }
			}
        });
    }

    /**
     * Re-notifies the adapter and scrolls back to currentPosition, the row last clicked through
     * the listeners that updateListView installs.
     */
    public void init(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
        }
        if(view instanceof ListView){
            ((ListView)view).setSelection(currentPosition);
        } else if(view instanceof GridView){
            ((GridView)view).setSelection(currentPosition);
        }
    }
    /**
     * Fetches url on a new thread and appends the items on the UI thread. Only a 200 response with
     * a body is used, and only its first line is parsed, so the JSON must arrive on a single line.
     * Any other status or an exception leaves the list unchanged.
     */
    public void loadMoreListView(final String url) {
        new Thread(new Runnable() {
            public void run() {
                HttpResponse httpResponse = Common.httpGetConnection(url, BaseListViewActivity.this);
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    try {
                        if (httpResponse.getEntity() != null) {
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                            String line = bufferedReader.readLine();
                            bufferedReader.close();
                            final JSONObject jSONObject = new JSONObject(line);
                            // Views and the adapter may only be touched on the UI thread, so the
                            // parsed object is posted there.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        loadMoreListView(jSONObject);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Same fetch as loadMoreListView(String), but the items are inserted at the top through
     * attachMoreListView(JSONObject).
     */
    public void attachMoreListView(final String url) {
        new Thread(new Runnable() {
            public void run() {
                HttpResponse httpResponse = Common.httpGetConnection(url, BaseListViewActivity.this);
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    try {
                        if (httpResponse.getEntity() != null) {
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                            String line = bufferedReader.readLine();
                            bufferedReader.close();
                            final JSONObject jSONObject = new JSONObject(line);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        attachMoreListView(jSONObject);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Loads the list synchronously from the given URI.
     *
     * @param URI
     * @return true if the server answered with status 200
     */
    protected boolean refresh(String URI) {
        // The list is emptied before the request, so a failed request leaves it empty; the adapter
        // is not notified in this method.
        data.clear();
        // The request runs on the calling thread, which blocks until the response arrives.
        HttpResponse httpResponse = Common.httpGetConnection(URI, this);
        if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
            try {
                if (httpResponse.getEntity() != null) {
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                    String line = bufferedReader.readLine();
                    bufferedReader.close();
                    JSONObject jSONObject = new JSONObject(line);
                    loadListView(jSONObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(getName(), e.toString());
            }
            // The result reflects only the 200 status: a parse or binding error is logged and the
            // method still returns true.
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param jSONObject
     * @throws Exception
     */
    public void loadListView(JSONObject jSONObject) throws Exception {
        System.out.println("BaseListViewActivity:loadListView jSONObject = " + jSONObject.toString());
        // Two modes: with baseActivityAdapter, a new adapter is built from the response and
        // installed; otherwise the "data" array is copied into the data list and bound by
        // updateListView.
        if(baseActivityAdapter != null){
            adapter = baseActivityAdapter.getAdapter(jSONObject);
            if(view instanceof ListView){
                ListView listView = (ListView) view;
                listView.setFocusable(true);
                listView.setClickable(true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(baseActivityListener != null){
                            // Clicks in this mode do not update currentPosition, so init() keeps
                            // using the last position stored by updateListView's listeners.
                            baseActivityListener.onItemClick(view, BaseListViewActivity.this, position, (HashMap<String,Object>)adapter.getItem(position));
                        }
                    }
                });
                listView.setAdapter(adapter);

            } else if(view instanceof GridView){
                GridView gridView = (GridView) view;
                // The column count comes from col, which is 1 unless a subclass changes it.
                gridView.setNumColumns(col);
                gridView.setFocusable(true);
                gridView.setClickable(true);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(baseActivityListener != null){
                            baseActivityListener.onItemClick(view, BaseListViewActivity.this, position, (HashMap<String,Object>)adapter.getItem(position));
                        }
                    }
                });
                gridView.setAdapter(adapter);

            }
        } else {
            // A null list, as after setData(null), gets a fresh list. Otherwise the list is
            // cleared and refilled in place, so an existing adapter, which holds this same
            // instance, sees the new rows.
            if (data == null) {
                data = Utils.getData(jSONObject, "data"); 
            } else {
                data.clear();
                data.addAll(Utils.getData(jSONObject, "data"));
            }
            
            updateListView(data);
        }
    }

    /**
     * Inserts newly fetched items at the top of the list.
     *
     * @param jSONObject
     * @throws Exception
     */
    public void attachMoreListView(JSONObject jSONObject) throws Exception {
        System.out.println("BaseListViewActivity:loadListView jSONObject = "
                + jSONObject.toString());
        // The adapter mode matches loadListView, except that the GridView column count is left as
        // it is.
        if(baseActivityAdapter != null){
            adapter = baseActivityAdapter.getAdapter(jSONObject);
            if(view instanceof ListView){
                ListView listView = (ListView) view;
                listView.setFocusable(true);
                listView.setClickable(true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(baseActivityListener != null){
                            baseActivityListener.onItemClick(view, BaseListViewActivity.this, position, (HashMap<String,Object>)adapter.getItem(position));
                        }
                    }
                });
                listView.setAdapter(adapter);
            } else if(view instanceof GridView){
                GridView gridView = (GridView) view;
                gridView.setFocusable(true);
                gridView.setClickable(true);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(baseActivityListener != null){
                            baseActivityListener.onItemClick(view, BaseListViewActivity.this, position, (HashMap<String,Object>)adapter.getItem(position));
                        }
                    }
                });
                gridView.setAdapter(adapter);
            }
        } else {
            // An empty "data" array does nothing: no sound plays and the list stays unchanged.
            if (!Utils.getData(jSONObject, "data").isEmpty()) {
                try {
                    // Plays the default notification sound for new items; a failure here is
                    // printed and the insertion still happens.
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(BaseListViewActivity.this, uri);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<HashMap<String, Object>> newData = Utils.getData(jSONObject, "data");
                // New items go in front of the existing ones and keep their own order: existing
                // [a, b] plus new [x, y] becomes [x, y, a, b].
                data.addAll(0, newData); 
                if(view instanceof ListView){
                    final ListView lv = (ListView) view;
                    // runOnUiThread runs the block at once when already on the UI thread, as it is
                    // when reached from attachMoreListView(String).
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Shifts the selection by the number of inserted rows so the row that
                            // was on top stays on top: first visible position 5 with 3 new items
                            // gives 8, where the old row 5 now sits.
                            int currentPosition = lv.getFirstVisiblePosition() + newData.size();
                            // Requires the adapter already created by updateListView.
                            adapter.notifyDataSetChanged();
                            lv.setSelection(currentPosition);

                        }
                    });
                }
            }
        }
    }
    /**
     * Appends newly fetched items to the end of the list.
     *
     * @param jSONObject
     * @throws Exception
     */
    public void loadMoreListView(JSONObject jSONObject) throws Exception {
        System.out.println("BaseListViewActivity:loadListView jSONObject = "
                + jSONObject.toString());
        if(baseActivityAdapter != null){
            adapter = baseActivityAdapter.getAdapter(jSONObject);
            if(view instanceof ListView){
                ListView listView = (ListView) view;
                listView.setFocusable(true);
                listView.setClickable(true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(baseActivityListener != null){
                            baseActivityListener.onItemClick(view, BaseListViewActivity.this, position, (HashMap<String,Object>)adapter.getItem(position));
                        }
                    }
                });
                listView.setAdapter(adapter);
            } else if(view instanceof GridView){
                GridView gridView = (GridView) view;
                gridView.setFocusable(true);
                gridView.setClickable(true);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(baseActivityListener != null){
                            baseActivityListener.onItemClick(view, BaseListViewActivity.this, position, (HashMap<String,Object>)adapter.getItem(position));
                        }
                    }
                });
                gridView.setAdapter(adapter);
            }
        } else {
            // Only a non-empty "data" array triggers the sound and the append; new rows go after
            // the existing ones.
            if (!Utils.getData(jSONObject, "data").isEmpty()) {
                try {
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(BaseListViewActivity.this, uri);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data.addAll(Utils.getData(jSONObject, "data"));
                // Requires the adapter built by an earlier updateListView call.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only stores the flag; onCreate resets it to false.
     */
    public void setShowAdvertisment(boolean b){
        isShowAdvertisment = b;
    }
    /**
     * Binds the data to the list view, creating the adapter on first use.
     */
    public void updateListView(List<HashMap<String,Object>> data) {
        System.out.println("BaseListViewActivity:loadListView 000 baseActivity = " + baseActivity);
        // A null list is ignored, and the current adapter stays unchanged.
        if (data == null) {
            return;
        }
        // Row configuration is read again from baseActivity on every call, but it only takes
        // effect when the adapter is first created below.
        if(baseActivity != null){
        
           listElementType = baseActivity.getListElementType();
           listElementLayoutId = baseActivity.getListElementLayoutId();
           listElementKey = baseActivity.getListElementKey();
           listViewLayoutXML = baseActivity.getListViewLayoutXML();
        }
        // The adapter is built once. Later calls keep it and only replace the click listener and
        // notify, so the list passed in must be the instance the adapter already holds.
        if ((adapter == null)) {
            // SimpleAdapter subclass that binds values by key and then lets
            // baseActivityListViewAdapter adjust the row.
            class Adapter extends SimpleAdapter {

                public Adapter(Context context,
                               List<? extends Map<String, ?>> data, int resource,
                               String[] from, int[] to) {

                    super(context, data, resource, from, to);
                }

                @Override public View getView(int position, View convertView,
                                              ViewGroup parent) {
                    System.out.println("BaseListViewActivity:updateListView getView");
                    View view = super.getView(position, convertView, parent);

                    if(baseActivityListViewAdapter != null){
                        // Here data is this method's parameter, the same list the adapter was
                        // built with, so position indexes the row being drawn.
                        baseActivityListViewAdapter.setListItemView(view, data.get(position), position);
                    }

                    return view;
                }
            }

            adapter = new Adapter(BaseListViewActivity.this, data,
                    listViewLayoutXML, listElementKey, listElementLayoutId);

            System.out.println("BaseListViewActivity:updateListView 000 view=" + view);
            if (view instanceof ListView) {
                ListView listView = (ListView) view;
                listView.setFocusable(true);
                listView.setClickable(true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int currentPosition, long id) {
                        // Stored so that init() can scroll back to this row.
                        BaseListViewActivity.this.currentPosition = currentPosition;
                        if (baseActivityListener != null) {
                            baseActivityListener.onItemClick(view, BaseListViewActivity.this, currentPosition, (HashMap<String, Object>) adapter.getItem(currentPosition));
                        }
                    }
                });

                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                // Registers the list for a long-press context menu.
                registerForContextMenu(listView);
            } else if (view instanceof GridView) {
                GridView gridView = (GridView) view;
                gridView.setFocusable(true);
                gridView.setClickable(true);
                System.out.println("BaseListViewActivity:updateListView 001 view=" + view);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int currentPosition, long id) {
                        // Stored so that init() can scroll back to this cell.
                        BaseListViewActivity.this.currentPosition = currentPosition;
                        if (baseActivityListener != null) {
                            baseActivityListener.onItemClick(view, BaseListViewActivity.this, currentPosition, (HashMap<String, Object>) adapter.getItem(currentPosition));
                        }
                    }
                });
                System.out.println("BaseListViewActivity:updateListView 002 view=" + view);
                adapter.notifyDataSetChanged();
                gridView.setAdapter(adapter);
                registerForContextMenu(gridView);
            }
        } else {

        // The adapter is already installed on the view: only the listener is replaced and the
        // adapter is told the data changed.
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            listView.setFocusable(true);
            listView.setClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int currentPosition, long id) {
                    BaseListViewActivity.this.currentPosition = currentPosition;
                    if (baseActivityListener != null) {
                        baseActivityListener.onItemClick(view, BaseListViewActivity.this, currentPosition, (HashMap<String, Object>) adapter.getItem(currentPosition));
                    }
                }
            });
            adapter.notifyDataSetChanged();
        } else if (view instanceof GridView) {
            GridView gridView = (GridView) view;
            gridView.setFocusable(true);
            gridView.setClickable(true);
            System.out.println("BaseListViewActivity:updateListView 001 view=" + view);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int currentPosition, long id) {
                    BaseListViewActivity.this.currentPosition = currentPosition;
                    if (baseActivityListener != null) {
                        baseActivityListener.onItemClick(view, BaseListViewActivity.this, currentPosition, (HashMap<String, Object>) adapter.getItem(currentPosition));
                    }
                }
            });
            System.out.println("BaseListViewActivity:updateListView 002 view=" + view);
            adapter.notifyDataSetChanged();
        }

       }
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.e("BaseListViewActivity","onNewIntent");
        super.onNewIntent(intent);
    }
    @Override
    protected void onPause()
    {
        Log.e("BaseListViewActivity", "Alex 20130128 onPause");
        super.onPause();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Log.e("BaseListViewActivity","onPostCreate");
    }
    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        Log.e("BaseListViewActivity","onPostResume");
    }
    @Override
    protected void onRestart()
    {
        Log.e("BaseListViewActivity","onRestart");
        super.onRestart();
    }
    @Override
    protected void onResume()
    {
        Log.e("BaseListViewActivity","onResume");
        super.onResume();
    }
    @Override
    protected void onStart()
    {
        Log.e("BaseListViewActivity","onStart");
        super.onStart();
    }
    @Override
    protected void onStop()
    {
        Log.e("BaseListViewActivity","onStop");
        super.onStop();
    }
    /**
     * Calls onDestroy directly, which also recycles the cached bitmaps; this method does not
     * finish the activity.
     */
    public void destory(){
       onDestroy();
    }
    @Override
    protected void onDestroy()
    {
        Log.e("BaseListViewActivity", "Alex 20130128 onDestory");
        // Bitmap recycling runs after the superclass teardown.
        super.onDestroy();
        recycleBitmap();
    }

    /**
     * Empty override; onCreate reaches the superclass version through super.initButton().
     */
    @Override
    public void initButton() {}

}
