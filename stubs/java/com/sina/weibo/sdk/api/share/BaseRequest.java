// Stand-in for the Weibo share SDK (a share service: plain stand-in, no Weibo client here): a request sent to the Weibo client.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
