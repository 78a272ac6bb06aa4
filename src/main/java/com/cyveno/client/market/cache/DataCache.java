/*
 * Fetches a JSON document by form POST on a background thread, keeps a copy on disk through
 * CacheManager, and reports to a DataCacheListener through a Handler bound to the thread that
 * created the instance. cacheData stores the request fields and starts run(). With bFromCache set
 * and a stored copy present, run delivers that copy at once, then checks a "cache-header" response
 * header with a GET and silently refreshes the stored copy if the header changed. Otherwise run
 * POSTs through updateCache, saves the reply if it parses and delivers it. cancel() drops the
 * listener and aborts the POST that is in progress.
 */
package com.cyveno.client.market.cache;

import android.os.Handler;
import android.os.Message;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MainApplication;
import com.cyveno.client.market.listener.DataCacheListener;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.NetworkUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCache implements Runnable {
	private DataCacheListener mDataCacheListener;
	private String mDataUrl;
	private List<NameValuePair> mParams;
	private int mListenerID;
	/**
	 * Set by cancel(). The worker reads it after each POST attempt and before delivering a network
	 * result.
	 */
	private boolean bCanceled;
	private boolean bFromCache;
	/**
	 * Kept only so cancel() can abort it; it is non-null only while updateCache is running.
	 */
	private HttpPost mHttpPost;

	/**
	 * msg.what carries a DataCacheError code and msg.obj carries a JSONObject or null. After
	 * cancel() the listener is null, so later messages are dropped here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mDataCacheListener != null) {
				mDataCacheListener.getDataFinished(msg.what, mListenerID,
						(JSONObject) msg.obj, DataCache.this);
			}
		}
	};

	/**
	 * With no stored header it always asks for a refresh. Otherwise it GETs the URL and compares
	 * the whole header line from Header.toString, name included, with the stored one. A failed
	 * request, a non-200 status or a missing header leaves nowHeader null, which never equals the
	 * stored string, so those cases also ask for a refresh.
	 */
	private boolean checkCacheNeedUpdate(DataCacheModel dcm) {
		if (dcm.lastHeader == null) {
			return true;
		} else {
			String nowHeader = null;

			HttpClient httpClient = new DefaultHttpClient();
			// On a default WAP connection, requests go through the proxy host and port that
			// NetworkUtil reports.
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

			HttpGet httpGet = new HttpGet(mDataUrl);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					Header header = httpResponse.getFirstHeader("cache-header");
					if (header != null) {
						nowHeader = header.toString();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Releases the client's connections; the client is not reused.
			httpClient.getConnectionManager().shutdown();
			if (dcm.lastHeader.equals(nowHeader)) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Sends mParams as a UTF-8 form POST. It makes up to 3 attempts while the body is empty. A 304
	 * returns the stored model dcm (an empty model when there is none) with needUpdate false.
	 */
	private DataCacheModel updateCache(String dataUrl, DataCacheModel dcm) {
		// Returned as is when every attempt fails: its content is empty and needUpdate is false,
		// so nothing gets saved.
		DataCacheModel dataCacheModel = new DataCacheModel();

		int retryCount = 0;

		String jsonStr = null;

		HttpClient httpClient = new DefaultHttpClient();
		if (NetworkUtil.isDefaultWap(MainApplication.getInstance())) {
			HttpHost proxy = new HttpHost(NetworkUtil.getDefaultWapProxy(),
					NetworkUtil.getDefaultWapPort());
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}

		httpClient.getParams().setIntParameter(
				HttpConnectionParams.SO_TIMEOUT, GlobalConfig.HTTP_CONNECTION_TIMEOUT);
		httpClient.getParams().setIntParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT, GlobalConfig.HTTP_CONNECTION_TIMEOUT);

		mHttpPost = new HttpPost(dataUrl);
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mParams,
					"utf-8");
			mHttpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		do {
			LogUtil.i("update from net retry count " + (retryCount + 1) + " "
					+ dataUrl);
			try {
				if (dcm != null) {
					// setHeader replaces any earlier value, so retries do not stack this header.
					mHttpPost.setHeader("Last-Modified", new Date(
							dcm.lastModifiedTime).toGMTString());
				}
				HttpResponse httpResponse = httpClient.execute(mHttpPost);
				int responseCode=httpResponse.getStatusLine().getStatusCode();
				LogUtil.i(">>>>>http response code: "+responseCode);
				if (responseCode == 304) {
					//未修改时沿用缓存的数据
					if (dcm != null) {
						dataCacheModel = dcm;
					}
					dataCacheModel.needUpdate = false;
					httpClient = null;
					mHttpPost = null;
					return dataCacheModel;
				}

				// The body is decoded as UTF-8 when the response declares no charset.
				jsonStr = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);

				if (jsonStr == null) {
					jsonStr = "";
				}

				dataCacheModel.content.append(jsonStr);

				Header lastModifiedTime = httpResponse
						.getFirstHeader("Last-Modified");

				Header cacheHeader = httpResponse
						.getFirstHeader("cache-header");

				if (lastModifiedTime != null) {
					dataCacheModel.lastModifiedTime = Date.parse(lastModifiedTime
							.getValue());
				}

				if (cacheHeader != null) {
					// Stored in the same Header.toString form that checkCacheNeedUpdate compares
					// against.
					dataCacheModel.lastHeader = cacheHeader.toString();
				}

				// Tells the caller the content is new and should be written to disk.
				dataCacheModel.needUpdate = true;
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Reached after cancel() aborts the request (the blocked execute then fails into a
			// catch), so run can report CANCELED without further retries.
			if (bCanceled) {
				mHttpPost = null;
				return dataCacheModel;
			}
		} while (((jsonStr == null) || (jsonStr.length() <= 0))
				&& (++retryCount < 3));

		mHttpPost = null;
		return dataCacheModel;
	}

	/**
	 * Runs on the worker after the cached copy has already been delivered; the listener is never
	 * told about this refresh.
	 */
	private void updateCacheSilence(String url, DataCacheModel dcm) {
		DataCacheModel ret = updateCache(url, dcm);
		try {
			LogUtil.i(">>>>updateCacheSilence<<<");
			if (ret.needUpdate && ret != null) {
				// only valid JSON is saved
				new JSONObject(ret.content.toString());
				LogUtil.i(">>>>updateCacheSilence save update<<<");
				// The save time is recorded on the model as it is written.
				ret.saveTime = new Date().getTime();
				CacheManager.saveData(url, ret);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * May be called from the caller's thread while run is blocked in a request.
	 */
	public void cancel() {
		LogUtil.i(">>>>>>>data cache cancel.....");
		bCanceled = true;
		mDataCacheListener = null;
		if (mHttpPost != null) {
			mHttpPost.abort();
		}
	}

	public void cacheData(DataCacheListener listener, int listenerID,
			boolean bFromCache, String dataUrl, List<NameValuePair> params) {
		mDataCacheListener = listener;
		this.bFromCache = bFromCache;
		mDataUrl = dataUrl;
		mListenerID = listenerID;
		mParams=params;

		// Reset here, before the thread starts, so a cancel() right after this call is kept.
		bCanceled = false;
		// Each call starts a new thread that reads the fields set above from this instance.
		new Thread(this).start();
	}

	public void run() {
		DataCacheModel ret = CacheManager.getData(mDataUrl);

		// A stored copy whose JSON does not parse is delivered as FAIL, and the refresh check
		// below still runs.
		if (bFromCache && (ret != null) && (ret.content != null)) {
			LogUtil.i("get from cache " + mDataUrl);

			Message msg = mHandler.obtainMessage();
			msg.what = DataCacheError.SUCCESS;
			try {
				msg.obj = new JSONObject(ret.content.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = DataCacheError.FAIL;
			}
			mHandler.sendMessage(msg);

			// The check comes after delivery, so the listener never waits for the network on this
			// path.
			if (checkCacheNeedUpdate(ret)) {
				updateCacheSilence(mDataUrl, ret);
			}
		} else {
			LogUtil.i("get from net " + mDataUrl);
			LogUtil.i("json data string:");
			Message msg = mHandler.obtainMessage();

			// A 304 reply yields the stored data, which is delivered and not saved again.
			ret = updateCache(mDataUrl, ret);

			if (bCanceled) {
				msg.what = DataCacheError.CANCELED;
				mHandler.sendMessage(msg);
				return;
			}

			// A missing body becomes an empty string, which JSONObject rejects, so an unreachable
			// server is reported as FAIL.
			if ((ret == null) || (ret.content == null)) {
				ret = new DataCacheModel();
				ret.content.append("");
			}

			msg.what = DataCacheError.SUCCESS;
			msg.obj = null;

			try {
				msg.obj = new JSONObject(ret.content.toString());

				// The reply is saved only if it parsed, because the save comes after the
				// JSONObject constructor in the same try block.
				if (ret.needUpdate) {
					LogUtil.i(">>>>get from net success<<<<<<<");
					ret.saveTime = new Date().getTime();
					CacheManager.saveData(mDataUrl, ret);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = DataCacheError.FAIL;
			}

			mHandler.sendMessage(msg);
		}
	}
}
