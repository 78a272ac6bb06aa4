/*
 * Loads an image for a view on a background thread. It tries a process-wide pool of soft
 * references first, then CacheManager's files, then up to three HTTP GETs. cacheImage records the
 * listener, target and URL and starts run(). run sends each outcome as a Message whose what is an
 * ImageCacheError code. The Handler, bound to the creating thread, then binds a successful
 * drawable to the target and calls the listener. A download is stored both on disk and in the
 * pool.
 */
package com.cyveno.client.market.cache;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MainApplication;
import com.cyveno.client.market.listener.ImageCacheListener;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.NetworkUtil;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ImageCache implements Runnable {

	private ImageCacheListener mImageCacheListener;
	private String mImageUrl;
	private Object mTarget;
	private boolean bCanceled = false;
	/**
	 * Shared by all instances and their worker threads, so it is used only in the two synchronized
	 * methods below. Soft references can be cleared under memory pressure, so a present
	 * key can still yield null.
	 */
	private static HashMap<String, SoftReference<Drawable>> sBitampPools = new HashMap<String, SoftReference<Drawable>>();

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only SUCCESS changes the target. The class test needs an exact ImageButton or
			// ImageView class, so a subclass is not bound here and is only passed to the listener.
			if (msg.what == ImageCacheError.SUCCESS) {
				Drawable img = (Drawable) msg.obj;

				if ((mTarget != null) && (msg.obj != null)) {
					if (mTarget.getClass() == ImageButton.class) {
						ImageButton ib = (ImageButton) mTarget;
						ib.setBackgroundDrawable(img);
					} else if (mTarget.getClass() == ImageView.class) {
						ImageView ic = (ImageView) mTarget;
						// A bitmap-backed drawable is applied as its bitmap, and any other
						// drawable is applied as is.
						if (img instanceof BitmapDrawable) {
							ic.setImageBitmap(((BitmapDrawable) img)
									.getBitmap());
						} else {
							ic.setImageDrawable(img);
						}
					}
				}
			}

			// Called for every message, including FAIL and CANCELED, with msg.obj null in those
			// cases.
			if (mImageCacheListener != null) {
				mImageCacheListener.getImageFinished(msg.what, mTarget,
						(Drawable) msg.obj, ImageCache.this);
			}
		}
	};

	/**
	 * Recreates the pool when it is null; a later put for the same URL replaces the earlier
	 * reference.
	 */
	private static synchronized void addBitmapDrawable(String imgUrl, Drawable d) {
		if (sBitampPools == null) {
			sBitampPools = new HashMap<String, SoftReference<Drawable>>();
		}
		sBitampPools.put(imgUrl, new SoftReference<Drawable>(d));
	}

	private static synchronized Drawable getBitmapDrawable(String imgUrl) {
		if (sBitampPools == null) {
			return null;
		} else {
			SoftReference<Drawable> sr = sBitampPools.get(imgUrl);
			if (sr == null) {
				return null;
			}
			return sr.get();
		}
	}

	/**
	 * Only checked at the start of each download attempt; pool and disk hits ignore it.
	 */
	public void cancel() {
		bCanceled = true;
	}

	public void cacheImage(ImageCacheListener listener, Object target,
			String picUrl) {
		mImageCacheListener = listener;
		mTarget = target;
		mImageUrl = picUrl;

		bCanceled = false;
		new Thread(this).start();
	}

	public void run() {
		Message msg = mHandler.obtainMessage();
		// A null URL fails at once without touching the pool, the disk or the network.
		if (mImageUrl == null) {
			msg.what = ImageCacheError.FAIL;
			msg.obj = null;
			mHandler.sendMessage(msg);
			return;
		}

		LogUtil.i("check from bitmap pool " + mImageUrl);
		Drawable image = getBitmapDrawable(mImageUrl);
		if (image != null) {
			LogUtil.i("get from bitmap pool " + mImageUrl);
			msg.what = ImageCacheError.SUCCESS;
			msg.obj = image;
			mHandler.sendMessage(msg);
		} else {
			LogUtil.i("check from cache " + mImageUrl);
			image = CacheManager.getImage(mImageUrl);
			if (image == null) {
				int retryCount = 0;
				HttpClient httpClient = new DefaultHttpClient();
				if (NetworkUtil.isDefaultWap(MainApplication.getInstance())) {
					HttpHost proxy = new HttpHost(
							NetworkUtil.getDefaultWapProxy(),
							NetworkUtil.getDefaultWapPort());
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				}

				httpClient.getParams().setIntParameter(
						HttpConnectionParams.SO_TIMEOUT, GlobalConfig.HTTP_CONNECTION_TIMEOUT);

				httpClient.getParams().setIntParameter(
						HttpConnectionParams.CONNECTION_TIMEOUT, GlobalConfig.HTTP_CONNECTION_TIMEOUT);
				// One request object is reused for every attempt.
				HttpGet httpGet = new HttpGet(mImageUrl);
				do {
					msg = mHandler.obtainMessage();
					LogUtil.i("get from net retry count " + retryCount + " "
							+ mImageUrl);
					if (bCanceled) {
						msg.what = ImageCacheError.CANCELED;
						msg.obj = null;
						mHandler.sendMessage(msg);
						httpClient.getConnectionManager().shutdown();
						return;
					}
					msg = mHandler.obtainMessage();

					try {
						HttpResponse httpResponse = httpClient
								.execute(httpGet);
						// The body is read before the status check, so the response is consumed
						// before the next attempt.
						byte[] img = EntityUtils.toByteArray(httpResponse
								.getEntity());
						// An error status carries an error page, not the image; it fails like a
						// network error.
						if (httpResponse.getStatusLine().getStatusCode() != 200) {
							throw new IOException("HTTP " + httpResponse.getStatusLine());
						}

						CacheManager.saveImage(mImageUrl, img);
						Drawable d = new BitmapDrawable(BitmapFactory
								.decodeByteArray(img, 0, img.length));

						addBitmapDrawable(mImageUrl, d);

						msg.what = ImageCacheError.SUCCESS;
						msg.obj = d;
						mHandler.sendMessage(msg);
						httpClient.getConnectionManager().shutdown();
						return;
					} catch (OutOfMemoryError e) {
						LogUtil.i("!!!!!!!!!!OutOfMemoryError!!!!!!!!!!!!!");
						msg.what = ImageCacheError.FAIL;
						msg.obj = null;
						mHandler.sendMessage(msg);
						httpClient.getConnectionManager().shutdown();
						return;
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} catch (ClientProtocolException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} while (++retryCount < 3);
				httpClient.getConnectionManager().shutdown();
				msg.what = ImageCacheError.FAIL;
				msg.obj = null;
				mHandler.sendMessage(msg);
			} else {
				LogUtil.i("get from cache " + mImageUrl);
				msg.what = ImageCacheError.SUCCESS;
				msg.obj = image;
				mHandler.sendMessage(msg);

				// A disk hit is added to the pool only after its message is sent.
				addBitmapDrawable(mImageUrl, image);
			}
		}
	}
}
