/*
 * Result codes ImageCache puts in Message.what and passes to getImageFinished.
 */
package com.cyveno.client.market.cache;

public class ImageCacheError {
	public static final int FAIL = 0;
	public static final int SUCCESS = 1;
	public static final int CANCELED = 2;
}
