package com.telvedex.my.structure.utility;

import android.app.Activity;
import android.util.Log;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;

public final class ShareUtil {

	private ShareUtil() {
	}

	/**
	 * Shares the text and the image (either may be null) through the Weibo client, in message
	 * when given or in a new one. Returns whether the request reached the client; never throws.
	 */
	public static boolean sendWeiboMultiMessage(Activity activity, IWeiboShareAPI api, TextObject text, ImageObject image, WeiboMultiMessage message) {
		// A passed message is changed in place. Its text and image are replaced only by non-null
		// arguments, so null keeps what is already set.
		WeiboMultiMessage m = message != null ? message : new WeiboMultiMessage();
		if (text != null) {
			m.textObject = text;
		}
		if (image != null) {
			m.imageObject = image;
		}
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The transaction id is the current time in milliseconds, so two requests in the same
		// millisecond share one.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = m;
		try {
			// A null api returns false without building any request to the client.
			return api != null && api.sendRequest(activity, request);
		} catch (RuntimeException e) {
			Log.e("ShareUtil", "share failed", e);
			return false;
		}
	}
}
