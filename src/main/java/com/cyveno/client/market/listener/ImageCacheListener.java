/*
 * Callback contract whose single method receives a result code, a caller-supplied tag, a Drawable
 * and an ImageCache.
 */
package com.cyveno.client.market.listener;

import android.graphics.drawable.Drawable;

import com.cyveno.client.market.cache.ImageCache;

/**
 *
 * 
 * Description: ImageCache回调接口
 */
public interface ImageCacheListener {
	public abstract void getImageFinished(int result, Object tag,
					Drawable drawable, ImageCache imageCache);
}
