package com.dalrolio.android.webimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows the image at a URL, loaded in the background by ImageLoader, and a
 * loading drawable until it arrives.
 */
public class WebImageView extends ImageView {

	private String imageUrl;
	private Drawable loadingDrawable;
	private boolean loaded;
	/**
	 * This flag is set around the class's own setImageDrawable and setImageBitmap calls
	 * (setImageBitmap goes through setImageDrawable), so those calls keep imageUrl.
	 */
	private boolean applying;
	private boolean followCrossRedirects = true;
	private long priority;

	public WebImageView(Context context) {
		this(context, null);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// This runs for every view; only the first call builds the pool and cache.
		ImageLoader.initialize(context, null);
		if (attrs == null) {
			return;
		}
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebImageView);
		try {
			loadingDrawable = a.getDrawable(R.styleable.WebImageView_loading);
			followCrossRedirects = a.getBoolean(R.styleable.WebImageView_followCrossRedirects, true);
			priority = a.getInt(R.styleable.WebImageView_image_priority, 0);
			String url = a.getString(R.styleable.WebImageView_imageUrl);
			if (url != null && a.getBoolean(R.styleable.WebImageView_autoload, true)) {
				setImageUrl(url);
			}
		} catch (RuntimeException e) {
			// attributes of another type under these ids: keep the defaults
		} finally {
			a.recycle();
		}
	}

	public void setImageUrl(String url) {
		imageUrl = url;
		loaded = false;
		// A null URL starts no load and leaves imageUrl null.
		if (url == null) {
			show(loadingDrawable);
			return;
		}
		Bitmap cached = ImageLoader.cachedImage(url);
		if (cached != null) {
			// applying keeps imageUrl while the cached bitmap is set.
			applying = true;
			setImageBitmap(cached);
			applying = false;
			loaded = true;
			return;
		}
		show(loadingDrawable);
		// Each request gets its own handler. A result for an older URL is dropped by the URL check
		// in Loaded.
		Loaded handler = new Loaded(this, url);
		handler.priority = priority;
		ImageLoader.start(url, handler, followCrossRedirects);
	}

	public void setLoadingDrawable(Drawable drawable) {
		loadingDrawable = drawable;
		// The drawable is only swapped in while a URL is still waiting for its image.
		if (imageUrl != null && !loaded) {
			show(drawable);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (!applying) {
			// a picture set from outside replaces the pending URL
			imageUrl = null;
		}
	}

	private void show(Drawable drawable) {
		// A null drawable leaves the current image as it is.
		if (drawable != null) {
			applying = true;
			setImageDrawable(drawable);
			applying = false;
		}
	}

	/** Applies a loaded image only while its URL is still the view's current one (recycled rows). */
	static class Loaded extends ImageLoaderHandler<WebImageView> {
		private final String url;

		Loaded(WebImageView view, String url) {
			super(view);
			this.url = url;
		}

		@Override
		public void handleMessage(Message msg) {
			WebImageView view = getImageView();
			// The image is dropped when there is no view, or when the view has moved on to another
			// URL.
			if (view == null || !url.equals(view.imageUrl)) {
				return;
			}
			view.applying = true;
			// applying keeps imageUrl set through whatever super.handleMessage puts on the view.
			super.handleMessage(msg);
			view.applying = false;
			view.loaded = true;
		}
	}
}
