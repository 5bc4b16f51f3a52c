/*
 * Fetches the signed-in user's resource as JSON on the background thread and copies the service
 * links it contains into the SharedWorker passed as the first parameter, with the bearer token as
 * the second. The request URL is the root URL, or a built-in host when myRootUrl is null, followed
 * by sharedWorker.myUrl. A non-200 reply or a missing body sets a getMyRoot error flag and clears
 * myRootUrl, so the next request falls back to the built-in host. The result is true only when
 * every link was read.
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

public class GetMyAsyncTask extends AsyncTask<Object, Void, Boolean> {

    final String TAG = "GetMyAsyncTask";

    public GetMyAsyncTask() {

        super();
    }

    @Override
    protected Boolean doInBackground(Object... params) {

        Boolean success = false;

        SharedWorker sharedWorker = (SharedWorker)params[0];

        String sessionAccessToken = (String) params[1];

        try
        {
            String BASE_URL = null;

            if (sharedWorker.myRootUrl == null)
            {
                BASE_URL = String.format("%s%s", "https://api.runningplan.example", sharedWorker.myUrl);
            }
            else
            {
                BASE_URL = String.format("%s%s", sharedWorker.myRootUrl, sharedWorker.myUrl);
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(BASE_URL);
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Authorization", String.format("Bearer %s", sessionAccessToken));
            httpGet.setHeader("Accept-Language", sharedWorker.acceptLanguage);

            JSONTokener jsonTokener = null;
            try
            {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                StatusLine statusLine = httpResponse.getStatusLine();

                // Only status 200 produces a tokener. For any other status the flag and myRootUrl
                // are set here, and again in the else branch below, because jsonTokener stays
                // null.
                if(statusLine.getStatusCode() == HttpURLConnection.HTTP_OK)
                {
                    String responseString = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");

                    jsonTokener = new JSONTokener(responseString);
                }
                else
                {
                    sharedWorker.netWorkErrorFlag.put("getMyRoot", true);

                    //Mark it as error....
                    sharedWorker.myRootUrl = null;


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
                // Runs whether or not execute threw, releasing the client's connections; the body
                // has already been read into a String by then, so parsing can go on afterwards.
                httpClient.getConnectionManager().shutdown();
            }

            if (jsonTokener != null) {

                JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();

                Log.i(TAG, "JSONObject = " + jsonObject.toString());

                // Each getString throws JSONException when its key is missing, and the outer catch
                // then returns false, but links assigned before the missing key keep their new
                // values. myUrl is replaced by user_link, so a later run requests that link under
                // the root.
                sharedWorker.myUrl  = jsonObject .getString("user_link");
                sharedWorker.registrationUrl = jsonObject.getString("registration_url");
                sharedWorker.siteUrl = jsonObject.getString("site_url");
                sharedWorker.productsLink = jsonObject.getString("products_link");
                sharedWorker.l10nTextLink = jsonObject.getString("l10n_text_link");


                String oauthAccessTokenEndPointUrl = jsonObject.getString("oauth_access_token_endpoint_url");

                int firstIndex = BASE_URL.indexOf(":");
                String scheme = BASE_URL.substring(0, firstIndex);

                sharedWorker.OAuthAccessPoint = String.format("%s:%s", scheme, oauthAccessTokenEndPointUrl);

                sharedWorker.planPreviewLink = jsonObject.getString("plan_preview_link");
                sharedWorker.coursesLink = jsonObject.getString("courses_link");
                sharedWorker.resetLink = jsonObject.getString("password_reset_link");

                success = true;

            }
            else {
                sharedWorker.netWorkErrorFlag.put("getMyRoot", true);

                //Mark it as error....
                sharedWorker.myRootUrl = null;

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
