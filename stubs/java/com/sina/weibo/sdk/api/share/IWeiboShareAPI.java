// Stand-in for the Weibo share SDK (a share service: plain stand-in, no Weibo client here): the share API.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

    boolean registerApp();

    // Calls back only when the intent carries a share response; returns whether it did.
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    // Returns whether the request reached a Weibo client.
    boolean sendRequest(Activity activity, BaseRequest request);
}
