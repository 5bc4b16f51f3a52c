// Stand-in for the Weibo share SDK (a share service: plain stand-in, no Weibo client here): the text of a share.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
