// Stand-in for the Weibo share SDK (a share service: plain stand-in, no Weibo client here): makes the share API; with no Weibo client on this host nothing is sent, and the caller gets a failure answer.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WeiboShareSDK {
    static final String EXTRA_ERRCODE = "_weibo_resp_errcode";   // the extra a share response carries
    static final int ERR_NO_CLIENT = 2;   // a failure: no client took the request

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            // Always false here; the SDK registers with an installed Weibo client.
            public boolean registerApp() {
                return false;   // there is no client to register with
            }

            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                    return false;
                }
                BaseResponse r = new BaseResponse();
                r.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
                handler.onResponse(r);
                return true;
            }

            public boolean sendRequest(Activity activity, BaseRequest request) {
                Log.i("WeiboShareSDK", "no Weibo client installed: nothing shared");
                // The calling activity hears the failure as it hears a client's answer.
                if (activity instanceof IWeiboHandler.Response) {
                    handleWeiboResponse(new Intent().putExtra(EXTRA_ERRCODE, ERR_NO_CLIENT), (IWeiboHandler.Response) activity);
                }
                return false;
            }
        };
    }
}
