// Stand-in for the Weibo share SDK (a share service: plain stand-in, no Weibo client here): the Weibo client's answer to a request (errCode 0 is success).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
}
