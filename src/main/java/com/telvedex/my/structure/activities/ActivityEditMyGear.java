/*
 * Lets the user strike gears from a list passed in through the intent, then deletes the struck
 * gears on the server when the screen is left. A row's delete button moves its gear from gearArray
 * to removedGearsArray and refreshes the adapter, which reads gearArray live. Back and the left
 * nav button either finish at once, when nothing was removed, or show a spinner and send one
 * DELETE per removed gear on a worker thread. The handler then brings control back to the main
 * thread to restore failed gears, close the spinner and return the remaining list as the result.
 */
package com.telvedex.my.structure.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.LoadingSpinnerManager;
import com.telvedex.my.structure.model.MAGear;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.network.HttpDelete;
import com.umeng.analytics.MobclickAgent;
import com.dalrolio.android.webimageview.WebImageView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActivityEditMyGear extends FragmentActivity{

	private SharedWorker sharedWorker;
	/**
	 * Built on the main thread when the activity is constructed, so every Runnable the worker
	 * thread posts here runs on the UI thread.
	 */
	private Handler handler = new Handler();
	
	private ArrayList<MAGear> gearArray = new ArrayList<MAGear>();
	/**
	 * Filled by row delete clicks; it being non-empty is the only thing that makes leaving the
	 * screen start the server sync.
	 */
	private ArrayList<MAGear> removedGearsArray = new ArrayList<MAGear>();
	
	private GearSearchAdapter adapter;
	
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws at runtime.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		getActionBar().hide();
		setContentView(R.layout.activity_edit_my_gear);
		
		if (sharedWorker == null)
			sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;
		
		// Attaching before gearArray is replaced still shows the intent's gears, because the
		// adapter reads the field on every call rather than keeping its own list.
		attachAdapter();
		
		if (getIntent().getSerializableExtra("gears") != null){
			gearArray = (ArrayList<MAGear>) getIntent().getSerializableExtra("gears");
		}
		
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
	@Override
	public void onDestroy(){
		super.onDestroy();
		
	}
	public void onNavLeft(View view){
		// With no removals the activity finishes without setResult, so the caller gets the default
		// canceled result and no gears_back extra.
		if (removedGearsArray.size() > 0){
			processSyncGears();
		}else{
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	public void onBackPressed() {
		onNavLeft(null);
	}
	

	private void processSyncGears(){
		LoadingSpinnerManager.sharedInstance().showSpinner(this);
		
		// The network calls run off the main thread; only the UI steps are posted back through the
		// handler.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				uploadGearInformation();
			}
		});
		thread.start();
	}
	
	private void uploadGearInformation(){
		syncRemovedGears();
		
		// This post is queued after any re-add posts made inside the loop, so the main thread
		// restores failed gears before this Runnable builds the result.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				LoadingSpinnerManager.sharedInstance().closeSpinner();
				
				// The result carries only the gears still listed, with any the server kept. The
				// caller gets the remaining set, not the removed ones.
				getIntent().putExtra("gears_back", gearArray);
				setResult(Activity.RESULT_OK, getIntent());
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void syncRemovedGears()
	{
		// Each removed gear gets its own DELETE request. A failure is logged, the gear goes back
		// into gearArray (on the main thread, ahead of the result), and the loop goes on.
		for (int i=0; i < removedGearsArray.size(); i++){
			final MAGear gearObj = removedGearsArray.get(i);
			boolean deleted = false;
			
			String finalUrlString;
			// A null root URL falls back to the fixed default host; either way the gear's link is
			// appended as the path.
			if (sharedWorker.myRootUrl == null){
				finalUrlString = "https://api.myasics.com" + gearObj.link;
			}else{
				finalUrlString = sharedWorker.myRootUrl + gearObj.link;
			}
			
			Log.v("Sync Gear", finalUrlString);
			
			try {
				
				// Each gear gets a fresh client, and the inner finally shuts its connections down
				// whether the request succeeded or threw.
				HttpClient client = new DefaultHttpClient();
				
				HttpDelete delete = new HttpDelete(finalUrlString);
				
				delete.setHeader("Accept", "application/json");
				delete.setHeader("Authorization", String.format("Bearer %s", sharedWorker.account.authToken));
				delete.setHeader("Accept-Language", sharedWorker.acceptLanguage);
				delete.setHeader("Content-Type", "application/json");
				
				// For a gear named Trail 5 with a product, the body becomes {"gear":{"name":"Trail
				// 5","product_link":"..."}}; JSONObject.quote escapes and quotes each value.
				String paramStr = "{\"gear\":{\"name\":" + JSONObject.quote(String.valueOf(gearObj.name));
				if (gearObj.product != null){
					paramStr += ",\"product_link\":" + JSONObject.quote(String.valueOf(gearObj.product.link));
				}
				paramStr += "}}";
				
				Log.v("Parameter", paramStr);
				StringEntity se = new StringEntity(paramStr, HTTP.UTF_8);
				se.setContentType("application/json");
				delete.setEntity(se);
				
				try{
					HttpResponse response = client.execute(delete);
				
					StatusLine status = response.getStatusLine();
					// Only exactly 200 counts as deleted; a 204 or any other code leaves deleted
					// false, so that gear is put back.
					if (status.getStatusCode() == 200){
						String s = new String(EntityUtils.toByteArray(response.getEntity()), HTTP.UTF_8);
						Log.v("Response String", s);
						deleted = true;
					}else{
						String s = new String(EntityUtils.toByteArray(response.getEntity()), HTTP.UTF_8);
						if (s != null){
							Log.v("Response String", s + " - Status code - " + status.getStatusCode());
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					
				}finally{
					client.getConnectionManager().shutdown();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!deleted){
				handler.post(new Runnable() {
					@Override
					public void run() {
						gearArray.add(gearObj);
					}
				});
			}
		}
	}
	
	private void attachAdapter(){
		ListView listView = (ListView)findViewById(R.id.listview);
		adapter = new GearSearchAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Splits the text into 2000-character log lines by recursion; a 4500-character string logs as
	 * 2000, 2000 and 500.
	 */
	public void logLargeString(String tag, String str) {
		if(str.length() > 2000) {
			Log.i(tag, str.substring(0, 2000));
			logLargeString(tag, str.substring(2000));
		} else {
			Log.i(tag, str);
		}
	}
	
	public class GearSearchAdapter extends BaseAdapter{

		private static final int GS_CELL_HEADER = 0;
		private static final int GS_CELL_GEAR = 1;
		
		@Override
		public int getCount() {
			// Read from the current field, so removals and restored gears change the row count
			// after notifyDataSetChanged.
			return gearArray.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ItemHolder holder;
			
			if (v == null){
				v = LayoutInflater.from(ActivityEditMyGear.this).inflate(R.layout.cell_edit_my_gear, null);
				holder = new ItemHolder();
				holder.init(v);
				v.setTag(holder);
			}else{
				holder = (ItemHolder)v.getTag();
			}
			
			String headerCaption = "";
			MAGear gear = null;
			
			// getView is only reached for positions below getCount, so this guard just keeps an
			// empty list from indexing.
			if (gearArray.size() > 0){
				gear = gearArray.get(position);
			}
			
			holder.configure(headerCaption, gear);
			
			return v;
		}
	
		private class ItemHolder{
			private ImageView deleteButton;
			
			private WebImageView webImageViewGearPhoto;
			private TextView textViewGearName;
			
			
			private void init(View v){
				deleteButton = (ImageView)v.findViewById(R.id.button_delete);
				
				webImageViewGearPhoto = (WebImageView)v.findViewById(R.id.imageview_gear_photo);
				textViewGearName = (TextView)v.findViewById(R.id.textview_gear_name);
			}
			
			@SuppressWarnings("deprecation")
			private void configure(String headerCaptionString, final MAGear gear){
				deleteButton.setVisibility(View.VISIBLE);
				
				// Removed gears are only deleted on the server when leaving the screen
				deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						removedGearsArray.add(gear);
						// ArrayList.remove(Object) drops the first element equal to gear, so with
						// duplicates only one entry goes per click.
						gearArray.remove(gear);
						adapter.notifyDataSetChanged();
						
					}
				});
				
				if(gear != null){
					webImageViewGearPhoto.setLoadingDrawable(getResources().getDrawable(R.drawable.gear_default_pic));
					
					// Without a product icon URL the default gear picture is set directly instead
					// of loading from the web.
					if (gear.product != null && gear.product.imageIconUrlString != null){
						webImageViewGearPhoto.setImageUrl(gear.product.imageIconUrlString);
						webImageViewGearPhoto.setLoadingDrawable(getResources().getDrawable(R.drawable.gear_default_pic));
					}else{
						webImageViewGearPhoto.setImageDrawable(getResources().getDrawable(R.drawable.gear_default_pic));
					}
					
					textViewGearName.setText(gear.name);
				}
			}
			
		}
	}

}
