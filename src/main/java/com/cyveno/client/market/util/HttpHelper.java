/*
 * Fetches an image with a new Apache DefaultHttpClient on each call, reads the whole body into
 * memory and decodes it. A status other than 200, any exception, or bytes that BitmapFactory
 * cannot decode all give null. The call blocks, so it belongs off the main thread.
 */
package com.cyveno.client.market.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP工具
 */
public class HttpHelper {
	/**
	 * 下载图片，失败时返回null
	 */
	public static Bitmap getBitmap(String url) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			LogUtil.i("get bitmap fail " + url + " : " + e.getMessage());
			return null;
		}
	}
}
