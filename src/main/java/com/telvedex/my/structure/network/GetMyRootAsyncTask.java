/*
 * Fetches the service root document as JSON on the background thread, without authorization, and
 * copies its links into the SharedWorker given as the only parameter. The URL is myRootUrl, or a
 * built-in host when that is null. The myUrl written here is the path that GetMyAsyncTask appends
 * to the root for the user request, and the OAuth access point is rebuilt with the root's scheme.
 * The result is true only when the body was a JSON object holding every expected link.
 */
package com.telvedex.my.structure.network;

import android.os.AsyncTask;
import android.util.Log;

import com.telvedex.my.structure.model.SharedWorker;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetMyRootAsyncTask extends AsyncTask<Object, Void, Boolean> {

    final String TAG = "GetMyRootAsyncTask";

    public GetMyRootAsyncTask() {
        super();
    }

    @Override
    protected Boolean doInBackground(Object... params) {

        Boolean success = false;

        SharedWorker sharedWorker = (SharedWorker)params[0];

        try
        {
            String BASE_URL = null;

            if (sharedWorker.myRootUrl == null)
            {
                // Used when myRootUrl is null, which GetMyAsyncTask sets after a failed user
                // request.
                BASE_URL = "https://api.runningplan.example";
            }
            else
            {
                BASE_URL = sharedWorker.myRootUrl;
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(BASE_URL);
            httpGet.setHeader("Accept", "application/json");

            httpGet.setHeader("Accept-Language", sharedWorker.acceptLanguage);

            JSONTokener jsonTokener = null;
            try
            {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                StatusLine statusLine = httpResponse.getStatusLine();

                // Unlike GetMyAsyncTask, a non-200 reply leaves netWorkErrorFlag and myRootUrl
                // untouched and only makes the task return false.
                if(statusLine.getStatusCode() == HttpURLConnection.HTTP_OK)
                {
                    String responseString = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
                    jsonTokener = new JSONTokener(responseString);
                }
                else
                {
                    HashMap<String, String> resultInfo = new HashMap<String, String>();

                    String stringStatusCode = ((Integer) statusLine.getStatusCode()).toString();
                    resultInfo.put("StatusCode", stringStatusCode);

                    String responseString = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
                    resultInfo.put("Response", responseString);
                }

            }
            catch(Exception e)
            {
                // Connection failure
                e.printStackTrace();
            }
            finally
            {
                // Closes the client's connections whether or not the request threw; the body has
                // already been copied into a String.
                httpClient.getConnectionManager().shutdown();
            }

            if (jsonTokener != null)
            {
                // A body that is not a JSON object throws ClassCastException, and a missing key
                // throws JSONException. Both land in the outer catch and give false, and any links
                // assigned before the failure keep their new values.
                JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
                Log.i(TAG, "JSONObject = " + jsonObject.toString());

                sharedWorker.myUrl = jsonObject .getString("user_link");
                sharedWorker.registrationUrl = jsonObject.getString("registration_url");
                sharedWorker.siteUrl = jsonObject.getString("site_url");
                sharedWorker.productsLink = jsonObject.getString("products_link");
                sharedWorker.l10nTextLink = jsonObject.getString("l10n_text_link");

                String oauthAccessPointURL = jsonObject.getString("oauth_access_token_endpoint_url");

                int firstIndex = BASE_URL.indexOf(":");
                String scheme = BASE_URL.substring(0, firstIndex);
                sharedWorker.OAuthAccessPoint = String.format("%s%s", scheme, ":" + oauthAccessPointURL);

                sharedWorker.planPreviewLink  = jsonObject.getString("plan_preview_link");
                sharedWorker.coursesLink = jsonObject.getString("courses_link");
                sharedWorker.resetLink = jsonObject.getString("password_reset_link");

                success = true;
            }
            else
            {
                HashMap<String, String> resultInfo = new HashMap<String, String>();
                resultInfo.put("error", "Response json is null");
                success = false;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return success;
    }

}
