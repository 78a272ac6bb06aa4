/*
 * Checks ImageCache's three sources in turn: network, then disk copy, then memory pool. It also
 * checks failure reporting and the age at which CacheManager deletes disk copies. load() drives
 * each request by resetting the shared result field, calling cacheImage with a callback that fills
 * it, and polling until it is set. It then checks the code and that the target comes back
 * unchanged. Fresh nanoTime values in the URLs keep answers cached by earlier runs from affecting
 * a test.
 */
package com.cyveno.client.market.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MarketTestSupport;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest extends MarketTestSupport {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The L suffix makes the product a
	 * long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private static final String FILES = GlobalConfig.SERVER_IP + "/cyveno/files/";
	/**
	 * Filled by the cacheImage callback as {code, tag, drawable}; null means no answer has come
	 * yet.
	 */
	private Object[] result;

	private Drawable load(String url, Object target, int expected) {
		result = null;
		new ImageCache().cacheImage((code, tag, drawable, cache) -> result = new Object[] { code, tag, drawable }, target, url);
		waitFor(() -> result != null);
		assertEquals(expected, result[0]);
		assertSame(target, result[1]);
		return (Drawable) result[2];
	}

	private static Bitmap bitmap(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	@Test
	public void loadsFromNetworkThenDiskThenMemory() throws Exception {
		// The nanoTime query string makes the URL new on every run, so only the network can answer
		// it.
		String url = FILES + "icon_mail.png?" + System.nanoTime();
		ImageView view = new ImageView(context());
		Drawable fetched = load(url, view, ImageCacheError.SUCCESS);
		assertTrue(bitmap(fetched).getWidth() > 0);
		// The callback's bitmap is also the one on the ImageView, so the cache sets the drawable
		// on an ImageView target itself.
		assertSame(bitmap(fetched), bitmap(view.getDrawable()));
		// A successful fetch leaves a disk copy under the URL.
		assertNotNull(CacheManager.getImage(url));

		// saved bytes under a host that does not exist can only come from the disk
		String offline = "http://nohost.invalid/" + System.nanoTime() + ".png";
		CacheManager.saveImage(offline, Files.readAllBytes(Paths.get("stubs/files/icon_mail.png")));
		view = new ImageView(context());
		Drawable fromDisk = load(offline, view, ImageCacheError.SUCCESS);
		assertEquals(bitmap(fetched).getWidth(), bitmap(fromDisk).getWidth());
		assertSame(bitmap(fromDisk), bitmap(view.getDrawable()));

		// with the disk copies gone the very same drawables come from the memory pool
		CacheManager.clearImageCacheByTime(System.currentTimeMillis() + 7 * DAY);
		assertNull(CacheManager.getImage(url));
		// With no disk copy and a null target, getting back the same instance can only come from
		// memory.
		assertSame(fetched, load(url, null, ImageCacheError.SUCCESS));
		assertSame(fromDisk, load(offline, null, ImageCacheError.SUCCESS));
	}

	@Test
	public void failedFetchReportsFail() {
		ImageView view = new ImageView(context());
		assertNull(load("http://nohost.invalid/icon.png", view, ImageCacheError.FAIL));
		assertNull(view.getDrawable());

		// the server's error page for a missing image is neither shown nor kept
		String missing = FILES + "icon_none.png?" + System.nanoTime();
		view = new ImageView(context());
		assertNull(load(missing, view, ImageCacheError.FAIL));
		assertNull(view.getDrawable());
		// A failed fetch writes nothing to disk.
		assertNull(CacheManager.getImage(missing));
	}

	@Test
	public void clearDeletesImagesSixWholeDaysOld() {
		String url = "http://nohost.invalid/" + System.nanoTime() + ".png";
		long before = System.currentTimeMillis();
		CacheManager.saveImage(url, new byte[] { 1 });
		long after = System.currentTimeMillis();
		// The save happened between before and after. A cutoff under six days from it keeps the
		// copy, and six days after the latest possible save time deletes it.
		CacheManager.clearImageCacheByTime(before + (long) (5.9 * DAY));
		assertNotNull(CacheManager.getImage(url));
		CacheManager.clearImageCacheByTime(after + 6 * DAY);
		assertNull(CacheManager.getImage(url));
	}
}
