/*
 * Posts form-encoded parameters to a URL on a background thread and delivers the response text
 * through a Handler to a BusinessRequestListener. request() stores the listener, request code and
 * URL, appends device and version fields (plus login fields when a user is set), then starts a new
 * thread running run(). run() builds an HttpPost, sets proxy and timeouts, and retries until it
 * gets a 200, is cancelled or runs out of attempts. It then sends exactly one SUCCESS, FAIL or
 * CANCELED message. cancel() may be called from another thread and shares bCanceled,
 * mRequestListener and mHttpPost with run().
 */
package com.cyveno.client.market.httprequest;

import android.os.Handler;
import android.os.Message;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MainApplication;
import com.cyveno.client.market.listener.BusinessRequestListener;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.NetworkUtil;
import com.cyveno.client.market.util.Utily;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 
 * 
 * Description: 统一调用webservice的方法，返回结果仍是JSON串
 */
public class BusinessRequest implements Runnable {
	private HttpPost mHttpPost;
	private BusinessRequestListener mRequestListener;
	private GlobalConfig.BusinessRequestCode mListenerID;
	private List<NameValuePair> mParams = new Vector<NameValuePair>();
	private boolean bCanceled = false;
	private StringBuffer mRequestUrl = new StringBuffer();

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * the listener callback runs on that thread rather than the worker thread. The constructing
	 * thread must have a Looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = (String) msg.obj;
			// After cancel() the listener is null, so a message still arriving from run() is
			// dropped here.
			if (mRequestListener != null) {
				mRequestListener.businessRequestDidFinish(msg.what, mListenerID, result);
			}
		}
	};

	public BusinessRequest() {
	}

	public void request(BusinessRequestListener listener, GlobalConfig.BusinessRequestCode requestCode,
					String requestUrl, List<NameValuePair> params) {
		// Clears the previous request's parameters so one instance can be reused. The common
		// fields below are appended to whichever list is current after this step, including a list
		// the caller passed in.
		mParams.clear();
		mRequestUrl = new StringBuffer(requestUrl);
		if (params != null) {
			mParams = params;
		}

		this.mRequestListener = listener;
		this.mListenerID = requestCode;
		// The IMEI, version code and version name are looked up only once and cached in
		// GlobalConfig for every later request.
		String imei = GlobalConfig.IMEI;
		if (imei == null) {
			imei = Utily.getDeviceIMEI(MainApplication.getInstance());
			GlobalConfig.IMEI = imei;
		}
		Integer versionCode = GlobalConfig.VERSION_CODE;
		if (versionCode == null) {
			versionCode = Utily.getVersionCode(MainApplication.getInstance());
			GlobalConfig.VERSION_CODE = versionCode;
		}
		String versionName = GlobalConfig.VERSION_NAME;
		if (versionName == null) {
			versionName = Utily.getVersionName(MainApplication.getInstance());
			GlobalConfig.VERSION_NAME = versionName;
		}

		mParams.add(new BasicNameValuePair("imei", imei));
		mParams.add(new BasicNameValuePair("versionCode", versionCode + ""));
		mParams.add(new BasicNameValuePair("versionName", versionName));

		if (GlobalConfig.LOGIN_USER != null) {
			mParams.add(new BasicNameValuePair("gid",
							GlobalConfig.LOGIN_USER.getGid()));
			mParams.add(new BasicNameValuePair("code",
							GlobalConfig.LOGIN_USER.getCode()));
		}

		// Reset here, before the thread starts, so a cancel() right after this call is kept.
		bCanceled = false;
		new Thread(this).start();
	}

	public void cancel() {
		bCanceled = true;
		mRequestListener = null;
		if (mHttpPost != null) {
			mHttpPost.abort();
		}
	}

	@Override
	public void run() {
		int retryCount;
		// The post is kept in a field so cancel() can abort it from another thread while execute()
		// blocks.
		mHttpPost = new HttpPost(mRequestUrl.toString());

		if (mParams != null) {
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mParams, "utf-8");
				mHttpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}

		HttpClient httpClient = new DefaultHttpClient();

		if (NetworkUtil.isDefaultWap(MainApplication.getInstance())) {
			HttpHost proxy = new HttpHost(NetworkUtil.getDefaultWapProxy(), NetworkUtil.getDefaultWapPort());
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		// The same value bounds both the socket read and the connect phase.
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
						GlobalConfig.HTTP_CONNECTION_TIMEOUT);
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
						GlobalConfig.HTTP_CONNECTION_TIMEOUT);

		// Makes HTTP_CONNECTION_RETRY_COUNT + 1 attempts in total, for example 3 when the count is
		// 2. A non-200 status or an exception moves on to the next attempt.
		for (retryCount = 0; retryCount <= GlobalConfig.HTTP_CONNECTION_RETRY_COUNT; retryCount++) {
			LogUtil.i("get from net retry count " + retryCount + " "
							+ mRequestUrl);

			try {
				HttpResponse httpResp = httpClient.execute(mHttpPost);

				LogUtil.i(">>>>>request url " + mRequestUrl + "....response code "
								+ httpResp.getStatusLine().getStatusCode());
				if (httpResp.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
					Message msg = mHandler.obtainMessage();
					msg.what = BusinessRequestError.SUCCESS;
					msg.obj = result;
					// A null body is reported as FAIL rather than SUCCESS.
					if (result == null) {
						msg.what = BusinessRequestError.FAIL;
					}
					mHandler.sendMessage(msg);
					httpClient.getConnectionManager().shutdown();
					return;
				}
				// The rejected response's entity is consumed so its connection is released before
				// the same client tries again.
				EntityUtils.consume(httpResp.getEntity());
			} catch (Exception e) {
				LogUtil.i(">>>>>request url " + mRequestUrl + "....exception>>>"
								+ e.getMessage());
			}

			// Cancellation is checked only after an attempt ends. An aborted execute() throws, is
			// caught above and reaches this check, so no further attempt is made.
			if (bCanceled) {
				Message msg = mHandler.obtainMessage();
				msg.what = BusinessRequestError.CANCELED;
				msg.obj = null;
				mHandler.sendMessage(msg);

				mHttpPost = null;
				httpClient.getConnectionManager().shutdown();
				return;
			}
		}
		// Reached only when every attempt failed without a cancellation being seen.
		httpClient.getConnectionManager().shutdown();

		Message msg = mHandler.obtainMessage();
		msg.what = BusinessRequestError.FAIL;
		msg.obj = null;
		mHandler.sendMessage(msg);

		mHttpPost = null;
	}
}
