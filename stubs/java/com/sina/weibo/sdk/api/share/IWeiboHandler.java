// Stand-in for the Weibo share SDK (a share service: plain stand-in, no Weibo client here): what an activity implements to hear from the Weibo client.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Request {
        void onRequest(BaseRequest request);
    }

    interface Response {
        void onResponse(BaseResponse response);
    }
}
