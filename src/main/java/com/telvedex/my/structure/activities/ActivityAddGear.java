/*
 * Lets the user build a set of owned gear by adding or removing catalog products, or a custom gear
 * named by the search text. Two product sections are fetched on background threads: promoted
 * products and new products, each showing at most five and filtered by the account's gender. The
 * adapter shows these sections or the search results. Plus and (x) taps change myGearArray at once
 * and record the change in addedGearsArray or removedGearsArray. Leaving the screen with changes
 * pending sends POST and DELETE requests on a worker thread, then returns myGearArray as the
 * "gears_back" result. Worker threads hand lists to the main thread only through handler posts.
 */
package com.telvedex.my.structure.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.LoadingSpinnerManager;
import com.telvedex.my.structure.model.MAGear;
import com.telvedex.my.structure.model.MAProduct;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.network.HttpDelete;
import com.umeng.analytics.MobclickAgent;
import com.dalrolio.android.webimageview.WebImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Screen for choosing owned gear; the adapter below is an inner class so it can read and change
 * the activity's lists directly.
 */
public class ActivityAddGear extends FragmentActivity{

	/**
	 * Taken from the application in onCreate; supplies the root URL, account token, gender, gear
	 * and product links and the Accept-Language value used by every request.
	 */
	private SharedWorker sharedWorker;
	/**
	 * Created by attachAdapter; background posts check it for null before notifying.
	 */
	private GearSearchAdapter adapter;
    /**
     * Built while the activity is constructed on the main thread, so posted runnables run there
     * and may touch views and the adapter.
     */
    private Handler handler = new Handler();
    
   /**
    * First list section; replaced as a whole, never edited in place, by the promoted loader's
    * main-thread post.
    */
   private ArrayList<MAGear> promotedGearArray = new ArrayList<MAGear>();
    /**
     * Gear the user owns: seeded from the "gears" extra, changed by plus and (x) taps, and
     * returned as "gears_back".
     */
    private ArrayList<MAGear> myGearArray = new ArrayList<MAGear>();
    /**
     * Results of the last search; emptied on every keystroke and replaced when a search answer
     * arrives.
     */
    private ArrayList<MAGear> searchedGearArray = new ArrayList<MAGear>();
    /**
     * Second list section, filled the same way as promotedGearArray by the new-products loader.
     */
    private ArrayList<MAGear> newGearArray = new ArrayList<MAGear>();
    
    /**
     * Changes are only appended, so one gear added and then removed sits in both lists; the adds
     * are sent before the removals.
     */
    private ArrayList<MAGear> addedGearsArray = new ArrayList<MAGear>();
    private ArrayList<MAGear> removedGearsArray = new ArrayList<MAGear>();

    /**
     * Reports the resume to the analytics agent; onPause sends the matching pause.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    // A window feature must be requested before setContentView, or Android throws; the bar is
	    // then hidden at once.
	    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		getActionBar().hide();
		
		setContentView(R.layout.activity_add_gear);
		
		// Must be set before the loaders start, because they read sharedWorker on their own
		// threads.
		if (sharedWorker == null)
			sharedWorker = ((MAApplication)(this.getApplicationContext())).sharedWorker;


		//Hide clear button
    	ImageButton searchClearButton = (ImageButton)findViewById(R.id.button_remove_search);
    	// The clear button stays hidden until the search box has text; the text watcher toggles
    	// it.
    	searchClearButton.setVisibility(View.GONE);		
		
		// The adapter is attached before the loader threads start, so their posted results are
		// drawn as soon as they arrive.
		attachAdapter();
		
		
		// Without the extra, myGearArray stays the empty list made in its field initializer.
		if(this.getIntent().getSerializableExtra("gears") != null)
			myGearArray = (ArrayList<MAGear>) this.getIntent().getSerializableExtra("gears");
		// Both loads run at the same time on separate threads; each replaces only its own list, so
		// their order of arrival does not matter.
		this.startLoadingPromotedProductList();
		this.startLoadingNewProductList();
		this.addSearchAction();
	}
	
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override    
    public void onDestroy(){    	
          super.onDestroy();     // call super implementation   
    }

	/**
	 * Takes the pending changes to the server and finishes from uploadGearInformation; with
	 * nothing pending it finishes at once without setting a result. The view argument is not read,
	 * so onBackPressed passes null.
	 */
	public void onNavLeft(View view) {
		if(addedGearsArray.size() > 0 || removedGearsArray.size() > 0)
			this.processSyncGears();
		else {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	/**
	 * Matches by product id only, so gear without a product never matches here. Example: a row for
	 * product id "12" and an owned gear whose product id is "12" gives true and the row shows (x).
	 */
	private boolean isAlreadyAddedToMyGearArray(MAGear gear) {
		
		boolean bFlag = false;
		
		if (myGearArray != null && myGearArray.size() > 0) {
			
			for (int i = 0; i < myGearArray.size(); i++) {
				
				MAGear myGear = myGearArray.get(i);
				if (gear.product != null && myGear.product != null)
					if(gear.product.id.equals(myGear.product.id)) {
						bFlag = true;
						break;
					}
			}
		} else {
			
			bFlag = false;
		}
		
		return bFlag;
	}	

	/**
	 * Matches by exact, case-sensitive name; used for the no-result row, whose gear holds only the
	 * typed text.
	 */
	private boolean isMyOwnGearAlreadyAddedToMyGearArray(MAGear gear) {
		
		boolean bFlag = false;
		
		if (myGearArray != null && myGearArray.size() > 0) {
			
			for (int i = 0; i < myGearArray.size(); i++) {
				
				MAGear myGear = myGearArray.get(i);
				if (gear.name != null && myGear.name != null)
					if(gear.name.equals(myGear.name)) {
						bFlag = true;
						break;
					}
			}
		}
		
		return bFlag;
	}
	
	
	/**
	 * Takes the stored gear that a row shows off myGearArray. The row's gear is another object, so
	 * it is matched as the check that showed the (x) matched it: by product id, or by name.
	 */
	private void removeFromMyGearArray(MAGear gear, boolean byName) {

		// Only the first match is removed, and the break stops the loop before the shifted indices
		// are read.
		for (int i = 0; i < myGearArray.size(); i++) {

			MAGear myGear = myGearArray.get(i);
			if (byName ? gear.name != null && gear.name.equals(myGear.name)
					: gear.product != null && myGear.product != null && gear.product.id.equals(myGear.product.id)) {
				myGearArray.remove(i);
				break;
			}
		}
	}

    /**
     * Network calls cannot run on the main thread, so each load gets its own thread.
     */
    private void startLoadingPromotedProductList()
    {
        new Thread(new Runnable() {
            public void run() {
                loadPromotedProductList();
            }
	      }).start();          	    	
    }

	public void onBackPressed() {
		
		// The back key takes the same path as the left navigation button, so pending changes are
		// never skipped.
		onNavLeft(null);
	}

	/**
	 * The spinner is shown on the main thread before the worker starts; uploadGearInformation's
	 * post closes it.
	 */
	private void processSyncGears() {
		
		LoadingSpinnerManager.sharedInstance().showSpinner(this);
	
		new Thread(new Runnable() {
            public void run() {
            	uploadGearInformation();
            }
	      }).start();  
	}
    
	/**
	 * Runs on the worker thread: the adds and removals go out one at a time, then the post returns
	 * to the main thread to finish. Each sync method catches its own errors, so the screen
	 * finishes and returns RESULT_OK even if a request failed.
	 */
	private void uploadGearInformation() {
		
		syncAddedGears();
		syncRemovedGears();
		handler.post(new Runnable() {
			@Override
			public void run() {
				LoadingSpinnerManager.sharedInstance().closeSpinner();

				getIntent().putExtra("gears_back", myGearArray);
				setResult(RESULT_OK, getIntent());
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
        });
	}

	/**
	 * Sends one POST per added gear to the account's gear link. On a 201 the Location header value
	 * is stored in gear.link; the same object sits in myGearArray, so the returned list carries
	 * it.
	 */
	private void syncAddedGears() {

		String serviceURL;

		for (int i = 0; i < addedGearsArray.size(); i++) {
			
			MAGear gear = addedGearsArray.get(i);

			// When myRootUrl is null a fixed host is used as the root instead.
			if (sharedWorker.myRootUrl == null)
				serviceURL = "https://api.myasics.com" + sharedWorker.account.gearLink;
			else
				serviceURL = sharedWorker.myRootUrl + sharedWorker.account.gearLink;

			Log.v("Sync Gear", serviceURL);

			try {

				// Create Apache HttpClient
				HttpClient httpclient = new DefaultHttpClient();

				// Create http post
				HttpPost httppost = new HttpPost(serviceURL);
				// Every request here carries the account's bearer token and the shared
				// Accept-Language value.
				httppost.setHeader("Accept", "application/json");
				String string = String.format("Bearer %s",
						sharedWorker.account.authToken);
				httppost.setHeader("Authorization", string);
				httppost.setHeader("Accept-Language", sharedWorker.acceptLanguage);
				httppost.setHeader("Content-Type", "application/json");

				// The body is built by hand; JSONObject.quote adds the quotes and escapes.
				// Example: a custom gear named Runner One with no product gives
				// {"gear":{"name":"Runner One"}}.
				String jsonParameter = "{\"gear\":{\"name\":" + JSONObject.quote(gear.name);
				
				// Only catalog gear carries a product link; custom gear is sent by name alone.
				if (gear.product != null)
					jsonParameter += ",\"product_link\":" + JSONObject.quote(gear.product.link);
				jsonParameter += "}}";
				
				Log.v("Parameter", jsonParameter);
				
				StringEntity se = new StringEntity(jsonParameter, "UTF-8");
				
			    // Set HTTP parameters
				se.setContentType("application/json");
				httppost.setEntity(se);
				
				try {

					// Try to 'POST" data
					HttpResponse response = httpclient.execute(httppost);
					StatusLine status = response.getStatusLine();
					// Only 201 counts as created; any other status is logged with its body.
					if(status.getStatusCode() == 201) {

						// Pull content stream from response
						String responseString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
						Log.v("Response String", responseString);

						Header location = response.getFirstHeader("Location");
						String linkString = location.getValue();

						if(linkString != null)
							gear.link = linkString;
					} else {

						String errorString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
						
						if (errorString != null)
							Log.v("Response String", errorString + " - Status code - " + status.getStatusCode());
					}
			     } catch (Exception e) {

			    	 // A failed request is only logged; the gear keeps no link and the loop goes
			    	 // on to the next gear.
			    	 e.printStackTrace();
			     } finally {

			    	 // Each gear gets its own client, and finally shuts it down whether or not the
			    	 // request succeeded.
			    	 httpclient.getConnectionManager().shutdown();
			     }
			     
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one DELETE per removed gear to the same gear link, naming the gear in a JSON body
	 * through the project's HttpDelete, which accepts an entity. Only a 200 is treated as success;
	 * the gear is already gone from myGearArray either way.
	 */
	private void syncRemovedGears() {

		String serviceURL;

		for (int i = 0; i < removedGearsArray.size(); i++) {
			
			MAGear gear = removedGearsArray.get(i);

			if (sharedWorker.myRootUrl == null)
				serviceURL = "https://api.myasics.com" + sharedWorker.account.gearLink;
			else
				serviceURL = sharedWorker.myRootUrl + sharedWorker.account.gearLink;

			Log.v("Sync Gear", serviceURL);

			try {

				// Create Apache HttpClient
				HttpClient httpclient = new DefaultHttpClient();

				// Create http delete
				HttpDelete httpdelete = new HttpDelete(serviceURL);
				httpdelete.setHeader("Accept", "application/json");
				String string = String.format("Bearer %s",
						sharedWorker.account.authToken);
				httpdelete.setHeader("Authorization", string);
				httpdelete.setHeader("Accept-Language", sharedWorker.acceptLanguage);
				httpdelete.setHeader("Content-Type", "application/json");

				String jsonParameter = "{\"gear\":{\"name\":" + JSONObject.quote(gear.name);
				
				if (gear.product != null)
					jsonParameter += ",\"product_link\":" + JSONObject.quote(gear.product.link);
				jsonParameter += "}}";
				
				Log.v("Parameter", jsonParameter);
				
				StringEntity se = new StringEntity(jsonParameter, "UTF-8");
				
			    // Set HTTP parameters
				se.setContentType("application/json");
				httpdelete.setEntity(se);
				
				try {

					// Try to 'DELETE" data
					HttpResponse response = httpclient.execute(httpdelete);
					StatusLine status = response.getStatusLine();
					if(status.getStatusCode() == 200) {

						// Pull content stream from response
						String responseString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
						Log.v("Response String", responseString);
					} else {

						String errorString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
						
						if (errorString != null)
							Log.v("Response String", errorString + " - Status code - " + status.getStatusCode());
					}
			     } catch (Exception e) {

			    	 e.printStackTrace();
			     } finally {

			    	 httpclient.getConnectionManager().shutdown();
			     }
			     
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * The adapter is kept in a field so the loaders, the search code and the row buttons can
	 * notify it.
	 */
	private void attachAdapter() {
		
		ListView listview = (ListView)findViewById(R.id.listview);
        listview.setAdapter(adapter = new GearSearchAdapter());
	}
    
    /**
     * Logs in 2000-character pieces by recursion so long JSON stays readable in the log. Example:
     * 4500 characters log as 2000, 2000 and then 500.
     */
    public void logLargeString(String tag, String string) {
        if (string.length() > 2000) {
            Log.i(tag, string.substring(0, 2000));
            logLargeString(tag, string.substring(2000));
        } else {
            Log.i(tag, string);
        }
    }
	
    /**
     * Fetches promoted products, keeps at most the first five response entries, drops any the user
     * already owns and posts the rest to promotedGearArray. Any error leaves the section as it
     * was.
     */
    private void loadPromotedProductList() {

		String urlString;
		String serviceURL;
		
		if (sharedWorker.myRootUrl == null)
			serviceURL = "https://api.myasics.com";
		else
			serviceURL = sharedWorker.myRootUrl;
		
		// Only "M" and "W" add a gender filter. Example: gender "W" gives root + productsLink +
		// "?promoted=true&gender=W"; null or any other value requests all genders.
		if (sharedWorker.account.gender == null)
			urlString = serviceURL + sharedWorker.productsLink + "?promoted=true";
		else {
			
			if(sharedWorker.account.gender.equals("M"))
				urlString = serviceURL + sharedWorker.productsLink + "?promoted=true&gender=M";
			else if(sharedWorker.account.gender.equals("W"))
				urlString = serviceURL + sharedWorker.productsLink + "?promoted=true&gender=W";
			else
				urlString = serviceURL + sharedWorker.productsLink + "?promoted=true";
		}
		
		// Create Apache HttpClient
		HttpClient httpclient = new DefaultHttpClient();

		// Create http get
		HttpGet httpget = new HttpGet(urlString);
		httpget.setHeader("Accept", "application/json");
		String string = String.format("Bearer %s", sharedWorker.account.authToken);
		httpget.setHeader("Authorization", string);
		httpget.setHeader("Accept-Language", sharedWorker.acceptLanguage);

		try {

			// Try to 'GET" data
			HttpResponse response = httpclient.execute(httpget);
			StatusLine status = response.getStatusLine();
			// On any status other than 200 the method returns without posting, so the section
			// stays hidden.
			if(status.getStatusCode() != 200) {

				HashMap<String, String> errorMap = new HashMap<String, String>();
				
				errorMap.put("StatusCode", "" + status.getStatusCode());
				
				String errorString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
				
				if (errorString != null)
					errorMap.put("Response", errorString);

				return;
			}
									
			String jsonString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
			
			JSONTokener jsonTokener = new JSONTokener(jsonString);

			
			if (jsonTokener == null)
				return;
						
			// The answer must be a JSON object with a "products" array; anything else throws
			// inside the try and nothing is posted.
			JSONObject jsonDict = (JSONObject) jsonTokener.nextValue();
			
			logLargeString("getPromotedProductList", "JSONObject = " + jsonDict.toString());
			
			final ArrayList<MAGear> loadedGearArray = new ArrayList<MAGear>();
			JSONArray productArray = jsonDict.getJSONArray("products");
			for (int i = 0; i < productArray.length(); i++) {
				
				// The cap counts response entries, not kept ones, so owned products among the
				// first five make the section shorter than five.
				if (i == 5)
					break;
				
				boolean bIsAddedGears = false;
				
				JSONObject productDict = productArray.getJSONObject(i);
				if (productDict != null) {
					
					MAProduct product = new MAProduct();
					product.name = productDict.getString("name");
					product.link = productDict.getString("link");
					String productId = productDict.getString("id");
					product.gender = productDict.getString("gender");
					
					// Every key is read with getString or getJSONObject, which throw when it is
					// missing; one incomplete product aborts the whole list.
					JSONObject imageURLDict = productDict.getJSONObject("image_urls");
					product.imageIconUrlString = imageURLDict.getString("icon");
					product.imageSmallUrlString = imageURLDict.getString("small");
					product.imageMediumUrlString = imageURLDict.getString("medium");
					product.imageLargeUrlString = imageURLDict.getString("large");

					
					// A product counts as owned only when both the name and the product link
					// match. Example: owned "Gel" at link L hides a product "Gel" at L but not a
					// "Gel" at another link.
					if (myGearArray.size() > 0) {
						
						String nameString = product.name;
						nameString = nameString.replace("'", "'");
						
						for (int j = 0; j < myGearArray.size(); j++) {
							
							MAGear gear = myGearArray.get(j);
							
							if(gear.name.equals(nameString)) {
								
								if(gear.product != null && product.link.equals(gear.product.link)) {
									bIsAddedGears = true;
									break;
								}
							}
						}
					}
					
					if (bIsAddedGears == false) {
						
						// The id is set only on kept products; isAlreadyAddedToMyGearArray later
						// compares it.
						product.id = productId;
						
						MAGear myGear = new MAGear();
						myGear.product = product;
						myGear.name = product.name;
						loadedGearArray.add(myGear);
					}
				}
			}
			
	        // The list is built on the worker thread and handed to the adapter, with the notice,
	        // only through handler on the main thread.
	        handler.post(new Runnable() {
				@Override
				public void run() {
					// The reference is swapped on the main thread, so getCount and getView never
					// see a half-built list.
					promotedGearArray = loadedGearArray;
			        if (adapter != null)
			        	adapter.notifyDataSetChanged();					}
	        	});
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {

			httpclient.getConnectionManager().shutdown();
		}
	}

    /**
     * Same threading as startLoadingPromotedProductList, for the new-products section.
     */
    private void startLoadingNewProductList()
    {
        new Thread(new Runnable() {
            public void run() {
                loadNewProductList();
            }
	      }).start();          	    	
    }

    
    /**
     * Same as loadPromotedProductList but without the promoted filter. Example: gender "M" gives
     * root + productsLink + "?gender=M".
     */
    private void loadNewProductList() {
		String serviceURL;

		if (sharedWorker.myRootUrl == null)
			serviceURL = "https://api.myasics.com";
		else
			serviceURL = sharedWorker.myRootUrl;
		
		String urlString;
	
		if (sharedWorker.account.gender == null)
			urlString = serviceURL + sharedWorker.productsLink;
		else {
			
			if(sharedWorker.account.gender.equals("M"))
				urlString = serviceURL + sharedWorker.productsLink + "?gender=M";
			else if(sharedWorker.account.gender.equals("W"))
				urlString = serviceURL + sharedWorker.productsLink + "?gender=W";
			else
				urlString = serviceURL + sharedWorker.productsLink;
		}
		
		// Create Apache HttpClient
		HttpClient httpclient = new DefaultHttpClient();

		// Create http get
		HttpGet httpget = new HttpGet(urlString);
		httpget.setHeader("Accept", "application/json");
		String string = String.format("Bearer %s",
				sharedWorker.account.authToken);
		httpget.setHeader("Authorization", string);
		httpget.setHeader("Accept-Language", sharedWorker.acceptLanguage);

		try {

			// Try to 'GET" data
			HttpResponse response = httpclient.execute(httpget);
			StatusLine status = response.getStatusLine();
			if(status.getStatusCode() != 200) {

				HashMap<String, String> errorMap = new HashMap<String, String>();
				
				errorMap.put("StatusCode", "" + status.getStatusCode());
				
				String errorString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
				
				if (errorString != null)
					errorMap.put("Response", errorString);

				return;
			}
									
			String jsonString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");

			JSONTokener jsonTokener = new JSONTokener(jsonString);

			
			if (jsonTokener == null)
				return;
						
			JSONObject jsonDict = (JSONObject) jsonTokener.nextValue();
			
			final ArrayList<MAGear> loadedGearArray = new ArrayList<MAGear>();
			JSONArray productArray = jsonDict.getJSONArray("products");
			for (int i = 0; i < productArray.length(); i++) {
				
				// Only the first five response entries are examined, as in the promoted list.
				if (i == 5)
					break;
				
				boolean bIsAddedGears = false;
				
				JSONObject productDict = productArray.getJSONObject(i);
				if (productDict != null) {
					
					MAProduct product = new MAProduct();
					product.name = productDict.getString("name");
					product.link = productDict.getString("link");
					String productId = productDict.getString("id");
					product.gender = productDict.getString("gender");
					
					JSONObject imageURLDict = productDict.getJSONObject("image_urls");
					product.imageIconUrlString = imageURLDict.getString("icon");
					product.imageSmallUrlString = imageURLDict.getString("small");
					product.imageMediumUrlString = imageURLDict.getString("medium");
					product.imageLargeUrlString = imageURLDict.getString("large");

					
					if (myGearArray.size() > 0) {
						
						String nameString = product.name;
						
						for (int j = 0; j < myGearArray.size(); j++) {
							
							MAGear gear = myGearArray.get(j);

							
							// The same name-and-link rule as the promoted list decides which
							// products are hidden.
							if(gear.name.equals(nameString)) {
								
								if(gear.product != null && product.link.equals(gear.product.link)) {
									bIsAddedGears = true;
									break;
								}
							}
						}
					}
					
					if (bIsAddedGears == false) {
						
						product.id = productId;
						
						MAGear myGear = new MAGear();
						myGear.product = product;
						myGear.name = product.name;
						loadedGearArray.add(myGear);
					}
				}
			}
			
	        // Publishes on the main thread by replacing newGearArray and redrawing.
	        handler.post(new Runnable() {
				@Override
				public void run() {
					newGearArray = loadedGearArray;
			        if (adapter != null)
			        	adapter.notifyDataSetChanged();					}
	        	});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			httpclient.getConnectionManager().shutdown();
		}
	}
 	
    /**
     * Typing only switches the list mode and the clear button; a request is sent only on the
     * keyboard's search action.
     */
    private void addSearchAction() {
    	
    	TextView searchbox = (TextView)findViewById(R.id.searchbox);
    	searchbox.addTextChangedListener(new TextWatcher(){
    	     
    		public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
            	
    	        if (adapter != null) {
    	        	
    	        	// Old results disappear on every keystroke, so with text present and no answer
    	        	// yet the list shows the two no-result rows offering the typed text as custom
    	        	// gear.
    	        	searchedGearArray.clear();
    	        	
    	        	TextView tv = (TextView)findViewById(R.id.searchbox);
    	        	// Empty text returns the list to the promoted and new sections.
    	        	if (tv.getText().toString().equals("")) {
    	        		
    	    	    	ImageButton deleteButton = (ImageButton)findViewById(R.id.button_remove_search);
    	    	    	deleteButton.setVisibility(View.GONE);
    	    	    	adapter.setIsSearchedGearsList(false);
    	        	}    	        		
    	        	else {
    	        		
    	    	    	ImageButton deleteButton = (ImageButton)findViewById(R.id.button_remove_search);
    	    	    	deleteButton.setVisibility(View.VISIBLE);
    	    	    	adapter.setIsSearchedGearsList(true);
    	        	}    	     
    	        	adapter.notifyDataSetChanged();
    	        }
            }                       
    	});
    	
    	searchbox.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the search action is consumed; returning false lets other editor actions go
		        // on to their default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	
		        	performSearch();
		            handled = true;
		        }
		        return handled;
		    }
    	});
    }
    
    /**
     * Empty text just returns to the sections; otherwise the spinner is shown and the request runs
     * on a worker thread.
     */
    private void performSearch() {
    	
    	TextView tv = (TextView)findViewById(R.id.searchbox);
    	if (tv.getText().toString().equals("")) {
    		
	    	adapter.setIsSearchedGearsList(false);
	    	adapter.notifyDataSetChanged();
    	} else {
    		
    		LoadingSpinnerManager.sharedInstance().showSpinner(this);
    	
	    	new Thread(new Runnable() {
	            public void run() {
	            	processSearch();
	            }
	        }).start();          	
    	}    	
    }
    
    /**
     * Bound from the layout to the clear button. setText fires the text watcher, which hides the
     * button; the lines after it leave the list in normal mode.
     */
    public void onRemoveSearch(View view) {
    	
    	EditText editText = (EditText)findViewById(R.id.searchbox);
    	editText.setText("");
     
    	searchedGearArray.clear();
    	adapter.setIsSearchedGearsList(false);
    	adapter.notifyDataSetChanged();    	
    }
    
    /**
     * Searches products by name and posts every match, with no cap and no filtering of owned gear;
     * owned matches show (x) when drawn. The spinner is closed whatever the outcome.
     */
    private void processSearch() {
    	
		String serviceURL;
		if (sharedWorker.myRootUrl == null)
			serviceURL = "https://api.myasics.com";
		else
			serviceURL = sharedWorker.myRootUrl;

		TextView searchbox = (TextView)findViewById(R.id.searchbox);
		String searching = searchbox.getText().toString();
    	
		String urlString;
		// Example: text "gel kayano" and gender "M" give "?name=gel kayano&gender=M", and the
		// replace below turns it into "?name=gel+kayano&gender=M".
		if (sharedWorker.account.gender == null)
			urlString = serviceURL + sharedWorker.productsLink + "?name=" + searching;
		else {
			
			if (sharedWorker.account.gender.equals("M"))
				urlString = serviceURL + sharedWorker.productsLink + "?name=" + searching + "&gender=M";
			else if (sharedWorker.account.gender.equals("W"))
				urlString = serviceURL + sharedWorker.productsLink + "?name=" + searching + "&gender=W";
			else
				urlString = serviceURL + sharedWorker.productsLink + "?name=" + searching;					
		}
		
		// The request goes to the URL built above, with the search text URL-encoded into the name
		// parameter.
		String encodedURLString = urlString.replace("?name=" + searching, "?name=" + URLEncoder.encode(searching));
		Log.v("Search Product link", encodedURLString);
		
		// Create Apache HttpClient
		HttpClient httpclient = new DefaultHttpClient();

		// Create http get
		HttpGet httpget = new HttpGet(encodedURLString);
		httpget.setHeader("Accept", "application/json");
		String string = String.format("Bearer %s",
				sharedWorker.account.authToken);
		httpget.setHeader("Authorization", string);
		httpget.setHeader("Accept-Language", sharedWorker.acceptLanguage);

		try {

			// Try to 'GET" data
			HttpResponse response = httpclient.execute(httpget);
			StatusLine status = response.getStatusLine();
			// On a refused search nothing is posted, so searchedGearArray stays empty from the
			// last keystroke and the no-result rows remain.
			if(status.getStatusCode() != 200) {

				HashMap<String, String> errorMap = new HashMap<String, String>();
				
				errorMap.put("StatusCode", "" + status.getStatusCode());
				
				String errorString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
				if (errorString != null)
					errorMap.put("Response", errorString);

				return;
			}
									
			String jsonString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");

			JSONTokener jsonTokener = new JSONTokener(jsonString);

			if (jsonTokener == null)
				return;
						
			JSONObject jsonDict = (JSONObject) jsonTokener.nextValue();
			
			final ArrayList<MAGear> foundGearArray = new ArrayList<MAGear>();
			JSONArray productArray = jsonDict.getJSONArray("products");
			for (int i = 0; i < productArray.length(); i++) {
				
				// Every product in the response is kept; ownership is shown later by the (x) on
				// its row.
				boolean bIsAddedGears = false;
				
				JSONObject productDict = productArray.getJSONObject(i);
				if (productDict != null) {
					
					MAProduct product = new MAProduct();
					product.name = productDict.getString("name");
					product.link = productDict.getString("link");
					product.gender = productDict.getString("gender");
					String productId = productDict.getString("id");
					
					JSONObject imageURLDict = productDict.getJSONObject("image_urls");
					product.imageIconUrlString = imageURLDict.getString("icon");
					product.imageSmallUrlString = imageURLDict.getString("small");
					product.imageMediumUrlString = imageURLDict.getString("medium");
					product.imageLargeUrlString = imageURLDict.getString("large");

					if (bIsAddedGears == false) {
						
						product.id = productId;
						
						MAGear myGear = new MAGear();
						myGear.product = product;
						myGear.name = product.name;
						foundGearArray.add(myGear);
					}
				}
			}
	        handler.post(new Runnable() {
				@Override
				public void run() {
					
					// An empty answer leaves the list in search mode with no results, which draws
					// the two no-result rows.
					searchedGearArray = foundGearArray;
			        if (adapter != null)
			        	adapter.notifyDataSetChanged();
			        }
	        	});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			httpclient.getConnectionManager().shutdown();
			// The spinner closes after any answer, a refused or failed search as well.
			handler.post(new Runnable() {
				@Override
				public void run() {
					LoadingSpinnerManager.sharedInstance().closeSpinner();
				}
			});
		}
    }    
	
    /**
     * Draws one of two layouts chosen by mIsSearchedGearsList. Normal mode: a header and the
     * promoted rows, then a header and the new rows, each block only when its list is non-empty.
     * Search mode: one row per result, or a header and a single custom-gear row when there are
     * none.
     */
    public class GearSearchAdapter extends BaseAdapter {
	
    	/**
    	 * View type ids must run from 0 to getViewTypeCount() minus one, as ListView requires.
    	 */
    	private static final int GS_CELL_HEADER = 0;
    	private static final int GS_CELL_GEAR = 1;
    	private static final int GS_CELL_NO_RESULT_HEADER = 2;
    	private static final int GS_CELL_NO_RESULT_GEAR = 3;
    	
    	
    	/**
    	 * Set by the text watcher, performSearch and onRemoveSearch; callers notify the adapter
    	 * after changing it.
    	 */
    	private boolean mIsSearchedGearsList = false;
    	
    	public void setIsSearchedGearsList(boolean isSearchedGearsList) {
    		
    		mIsSearchedGearsList = isSearchedGearsList;
    	}
		
		@Override
		public int getCount() {
			
			int itemCount = 0;
			
			// Example: 3 promoted and 5 new give (3 + 1) + (5 + 1) = 10 rows; a search with no
			// results gives 2.
			if (mIsSearchedGearsList)
			{
				if (searchedGearArray.size() == 0)
					itemCount = 2;
				else
					itemCount = searchedGearArray.size();
			}
			else
			{
				if (promotedGearArray != null && promotedGearArray.size() > 0)
					itemCount += promotedGearArray.size() + 1;
				
				if (newGearArray != null && newGearArray.size() > 0)
					itemCount += newGearArray.size() + 1;
			}
			
			return itemCount;
		}
		
		@Override
		public long getItemId(int position) {
			
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			
			// Rows are looked up by position inside getView, so no item object is needed.
			return null;
		}
		
		@Override
		public int getViewTypeCount()
		{
		    return 4; // header, gear, no-result header and no-result gear
		}

		@Override
		public int getItemViewType(int position)
		{
			// Example with 3 promoted and 5 new: position 0 is a header, 1 to 3 are gear, the
			// promoted block ends so separatorPosition becomes 4, position 4 is the second header
			// and 5 to 9 are gear.
			int cType = GS_CELL_GEAR;
			
			if (mIsSearchedGearsList)
			{
				if (searchedGearArray.size() == 0)
				{
					if (position == 0)
						cType = GS_CELL_NO_RESULT_HEADER;
					else
						cType = GS_CELL_NO_RESULT_GEAR;
				} else {
					
					cType = GS_CELL_GEAR;
				}
			}
			else
			{
				int separatorPosition = 0;
				
				if (promotedGearArray != null && promotedGearArray.size() > 0) {
					
					if (position == 0) {
						
						cType = GS_CELL_HEADER;
						return cType;
					} else {
						
						if (position < promotedGearArray.size() + 1) {
							
							cType = GS_CELL_GEAR;
							return cType;
						}
						else
							separatorPosition += promotedGearArray.size() + 1;
					}
				}

				if (newGearArray != null && newGearArray.size() > 0) {
					
					if (position == separatorPosition)
						cType = GS_CELL_HEADER;
				} else
					cType = GS_CELL_HEADER;
			}

			return cType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			
			// The type is worked out first because it decides the layout to inflate and which
			// holder fields exist.
			int nType = getItemViewType(position);
			
			// ListView recycles only views of the same type, so a reused view already holds a
			// holder set up for this type.
			if (v == null) {
				
				if (nType == GS_CELL_HEADER)
					v = LayoutInflater.from(ActivityAddGear.this).inflate(R.layout.cell_search_gear_header, null);
				else if (nType == GS_CELL_GEAR)
					v = LayoutInflater.from(ActivityAddGear.this).inflate(R.layout.cell_search_gear_gear, null);
				else if (nType == GS_CELL_NO_RESULT_HEADER)
					v = LayoutInflater.from(ActivityAddGear.this).inflate(R.layout.cell_search_gear_header, null);
				else if (nType == GS_CELL_NO_RESULT_GEAR)
					v = LayoutInflater.from(ActivityAddGear.this).inflate(R.layout.cell_search_gear_gear, null);
				
				ItemHolder holder = new ItemHolder();
				
				holder.init(v, nType);
			    v.setTag(holder);
			}
			
			ItemHolder holder = (ItemHolder) v.getTag();	
			
			// Header rows keep a null gear and gear rows keep an empty header; configure reads
			// only the one its type needs.
			String header = "";
			MAGear gear = null;
			
			if (mIsSearchedGearsList)
			{
				if (nType == GS_CELL_NO_RESULT_HEADER)
					;
				else if (nType == GS_CELL_NO_RESULT_GEAR)
				{
					// Built afresh on every draw from the typed text; it has no product, so only
					// the name match applies to it.
					gear = new MAGear();
					TextView searchbox = (TextView)findViewById(R.id.searchbox);
					String searchText = searchbox.getText().toString();
					gear.name = searchText;
				} else {

					// Search results have no header, so the position is the list index.
					gear = searchedGearArray.get(position);
				}
			}
			else
			{
				int separatorPosition = 0;
				
				if (promotedGearArray != null && promotedGearArray.size() > 0)
				{
					if (position == 0) {
						
						header = ActivityAddGear.this.getResources().getString(R.string.POPULAR_GEAR);
					} else {
						if (position < promotedGearArray.size() + 1) {
							
							// Minus one skips the header at position 0.
							gear = promotedGearArray.get(position-1);
						}
					}
					// Example: 3 promoted rows put the second header at 4, and position 5 reads
					// newGearArray[5 - 4 - 1], index 0.
					separatorPosition += promotedGearArray.size() + 1;
				}
					
				// newGearArray starts as an empty list and is only replaced by a
				// non-empty-or-empty list, never by null.
				if (newGearArray.size() > 0)
				{
					if (position == separatorPosition)
						header = ActivityAddGear.this.getResources().getString(R.string.New_from_ASICS);
					else if (position > separatorPosition) {
						
						gear = newGearArray.get(position-separatorPosition-1);
					}
				}
			}
	
			holder.configure(nType, header, gear);		
			return v;
		}

		/**
		 * Caches a row's subviews so rebinding a recycled view needs no lookups; only the fields
		 * for the row's type are set.
		 */
		private class ItemHolder {
		
			private ImageButton plusButton;
			private ImageButton deleteButton;
			private WebImageView webImageViewGearPhoto;	
			private TextView textViewGearName;	
			private TextView headerCaption;
			
			private void init(View view, int nType) {

				// Both gear types share one layout, so the same ids are looked up.
				if (nType == GS_CELL_GEAR || nType == GS_CELL_NO_RESULT_GEAR) {

					plusButton = (ImageButton)view.findViewById(R.id.gear_select_add_button);
					deleteButton = (ImageButton)view.findViewById(R.id.gear_select_delete_button);
					webImageViewGearPhoto = (WebImageView)view.findViewById(R.id.imageview_gear_photo);
					textViewGearName = (TextView)view.findViewById(R.id.textview_gear_name);
				}
				else if (nType == GS_CELL_HEADER || nType == GS_CELL_NO_RESULT_HEADER)
					headerCaption = (TextView)view.findViewById(R.id.textview_caption);
			}
	
			/**
			 * Listeners are set on every bind because a recycled view may now show another gear;
			 * each closure captures the gear of this bind.
			 */
			private void configure(int type, String header, final MAGear gear) {
				
				if (type == GS_CELL_GEAR) {
					
					if (isAlreadyAddedToMyGearArray(gear)) {
					
						plusButton.setVisibility(View.GONE);
						deleteButton.setVisibility(View.VISIBLE);
						deleteButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// Recorded for the DELETE, taken off the owned list, then redrawn
								// so the row flips back to plus. The row's gear is another object
								// than the stored one, hence the match by product id.
								removedGearsArray.add(gear);
								removeFromMyGearArray(gear, false);
								adapter.notifyDataSetChanged();
							}
						});

					} else {
						
						plusButton.setVisibility(View.VISIBLE);
						deleteButton.setVisibility(View.GONE);
						plusButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// The same object goes into both lists, so a link set by the POST
								// later shows in the returned myGearArray.
								addedGearsArray.add(gear);
								myGearArray.add(gear);
								adapter.notifyDataSetChanged();
							}
						});
					}

					if (gear != null) {
						
						// The placeholder is set before the URL so it shows while the image
						// downloads.
						webImageViewGearPhoto.setLoadingDrawable(ActivityAddGear.this.getResources().getDrawable(R.drawable.gear_default_pic));

						if (gear.product != null) {

							if (gear.product.imageIconUrlString != null) {
								
								webImageViewGearPhoto.setImageUrl(gear.product.imageIconUrlString);
								webImageViewGearPhoto.setLoadingDrawable(ActivityAddGear.this.getResources().getDrawable(R.drawable.gear_default_pic));
							} else {
								
								webImageViewGearPhoto.setImageDrawable(ActivityAddGear.this.getResources().getDrawable(R.drawable.gear_default_pic));
							}
						} else {
							
							webImageViewGearPhoto.setImageDrawable(ActivityAddGear.this.getResources().getDrawable(R.drawable.gear_default_pic));
						}
						textViewGearName.setText(gear.name);
					} else {
						
						webImageViewGearPhoto.setImageDrawable(ActivityAddGear.this.getResources().getDrawable(R.drawable.gear_default_pic));
					}
				}
				else if (type == GS_CELL_NO_RESULT_GEAR) {

					// Matched by name, so typing the exact name of an owned custom gear shows (x)
					// on the no-result row.
					if (isMyOwnGearAlreadyAddedToMyGearArray(gear)) {
						
						plusButton.setVisibility(View.GONE);
						deleteButton.setVisibility(View.VISIBLE);
						deleteButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								removedGearsArray.add(gear);
								// Removed by name, matching how
								// isMyOwnGearAlreadyAddedToMyGearArray found it.
								removeFromMyGearArray(gear, true);
								adapter.notifyDataSetChanged();
							}
						});

					} else {
						
						plusButton.setVisibility(View.VISIBLE);
						deleteButton.setVisibility(View.GONE);
						plusButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								addedGearsArray.add(gear);
								myGearArray.add(gear);
								adapter.notifyDataSetChanged();
							}
						});
					}
					textViewGearName.setText(gear.name);
					// Custom gear has no product, so its row always shows the placeholder picture.
					webImageViewGearPhoto.setImageDrawable(ActivityAddGear.this.getResources().getDrawable(R.drawable.gear_default_pic));
				}
				else if (type == GS_CELL_HEADER || type == GS_CELL_NO_RESULT_HEADER) {
					
					// getView never sets a header in search mode, so the no-result header's
					// caption is always hidden.
					if (header != null && !"".equals(header)) {

						headerCaption.setText(header);
						headerCaption.setVisibility(View.VISIBLE);
					} else {
						
						headerCaption.setVisibility(View.GONE);
					}
				}
			}
		}
    }
}
