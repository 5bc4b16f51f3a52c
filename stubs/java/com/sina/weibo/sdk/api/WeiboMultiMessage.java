// Stand-in for the Weibo share SDK (a share service: plain stand-in, no Weibo client here): a share made of a text and an image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
