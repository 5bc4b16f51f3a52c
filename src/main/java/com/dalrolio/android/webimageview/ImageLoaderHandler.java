package com.dalrolio.android.webimageview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageLoaderHandler<T extends ImageView> extends Handler {
	
	/**
	 * Held weakly so a pending message does not keep a discarded view and its context alive.
	 */
	private final WeakReference<T> mWeakImageView;
	protected long priority;
	
	public ImageLoaderHandler(T imageView) {
		mWeakImageView = new WeakReference<T>(imageView);
		priority = 0;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Only what == 0 carries a bitmap; other codes are ignored.
		if (msg.what == 0) {
			// A missing bitmap extra gives null, which is passed on to the view.
			Bitmap bitmap = msg.getData().getParcelable("droidfu:extra_bitmap");
			// The view may have been collected after the message was posted, so a null reference
			// is skipped. It is read once, so it cannot go between the check and the call.
			T imageView = mWeakImageView.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
	
	T getImageView() {
		return mWeakImageView.get();
	}
}
