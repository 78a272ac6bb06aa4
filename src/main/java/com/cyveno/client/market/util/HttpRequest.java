/*
 * Posts URL-encoded form parameters on a new worker thread and reports the outcome to a
 * RequestListener on the thread that built the object, through a Handler bound to that thread's
 * Looper. request stores the URL, params and actionId in fields and starts a thread running run,
 * which tries the POST up to three times. The worker sends the result back as a Message whose what
 * is a ResultStatus code, and handleMessage maps it back and calls the listener. cancel aborts the
 * in-flight post and clears the listener.
 */
package com.cyveno.client.market.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpRequest implements Runnable {
	private static final int HTTP_CONNECTION_TIMEOUT = 40 * 1000;
	/**
	 * The do-while tests ++count against this after each failed attempt. Counts 0, 1 and 2 run and
	 * 3 stops the loop, so there are three attempts in all.
	 */
	private static final int HTTP_CONNECTION_RETRY_COUNT = 2;
	public enum ResultStatus {
		fail(0),success(1),cancel(2);
		private int value;
		private ResultStatus(int value){
			this.value = value;
		}
		public int getStatusCode(){
			return this.value;
		}
		/**
		 * Inverse of getStatusCode for the codes 0 to 2; any other value throws.
		 */
		public static ResultStatus from(int value){
			if(value < 0|| value>2){
				throw new RuntimeException("value的值必须是0-2之间的整数");
			}
			return value==0?fail:(value==1?success:cancel);
		}
	}

	private List<NameValuePair> mParams = new ArrayList<NameValuePair>();

	private HttpPost mHttpPost;

	private String mRequestUrl;

	private boolean bCanceled;

	private RequestListener mRequestListener;

	private int actionId;

	private Context mContext;

	private Handler mHandler;

	public interface RequestListener {
		public void requestFinished(ResultStatus statusCode, int actionId,
				String result);
	}

	public HttpRequest(Context context, RequestListener listener) {
		mContext = context;
		mRequestListener = listener;
		bCanceled = false;
		// handleMessage reads mRequestListener and actionId when the message is delivered. So
		// after cancel() every result is dropped, and a later request's actionId is the one
		// reported.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				ResultStatus statusCode = ResultStatus.from(msg.what);
				String result = (String) msg.obj;
				if (mRequestListener != null) {
					mRequestListener.requestFinished(statusCode, actionId,
							result);
				}
				return true;
			}
		});
	}

	public void request(int actionId, String requestUrl,
			Map<String, String> params) {
		this.actionId = actionId;
		mParams.clear();

		mRequestUrl = requestUrl;
		if (params != null) {
			mParams.clear();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				mParams.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
		}

		// All threads share this instance's fields. A second request before the first ends
		// replaces its URL, params and actionId.
		// Reset here, before the thread starts, so a cancel() right after this call is kept.
		bCanceled = false;
		new Thread(this).start();
	}

	/**
	 * Aborting makes the blocked execute throw. run's catch logs it, then sees bCanceled and posts
	 * the cancel status instead of retrying.
	 */
	public void cancel() {
		bCanceled = true;
		mRequestListener = null;

		if (mHttpPost != null) {
			mHttpPost.abort();
		}
	}

	@Override
	public void run() {
		int count = 0;

		mHttpPost = new HttpPost(mRequestUrl);
		// mParams is never null, so an entity is always set; with no params it is an empty form
		// body.
		if (mParams != null) {
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mParams,
						"utf-8");
				mHttpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}

		HttpClient httpClient = new DefaultHttpClient();

		if (NetworkUtil.isDefaultWap(mContext)) {
			HttpHost proxy = new HttpHost(NetworkUtil.getDefaultWapProxy(),
					NetworkUtil.getDefaultWapPort());
			httpClient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		httpClient.getParams().setIntParameter(
				HttpConnectionParams.SO_TIMEOUT, HTTP_CONNECTION_TIMEOUT);
		httpClient.getParams().setIntParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT,
				HTTP_CONNECTION_TIMEOUT);

		do {
			Log.i("HttpRequest", "get from net retry count " + count + " "
					+ mRequestUrl);

			try {
				HttpResponse httpResp = httpClient.execute(mHttpPost);
				Log.i("HttpRequest", ">>>>>request url: "
						+ mRequestUrl
						+ ", response code: "
						+ httpResp.getStatusLine().getStatusCode());
				// Only 200 counts as success. Any other status consumes the entity to free the
				// connection and falls through to a retry.
				if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResp.getEntity(),
							"UTF-8");
					Message msg = mHandler.obtainMessage();
					msg.what = ResultStatus.success.getStatusCode();
					msg.obj = result;
					if(result==null){
						msg.what= ResultStatus.fail.getStatusCode();
					}
					mHandler.sendMessage(msg);
					httpClient.getConnectionManager().shutdown();
					return;
				}
				EntityUtils.consume(httpResp.getEntity());
			} catch (Exception e) {
				Log.i("HttpRequest", ">>>>>request url " + mRequestUrl
						+ "....exception>>>" + e.getMessage());
				e.printStackTrace();
			}

			// Checked only after an attempt that threw or returned a non-200 status. A 200 that
			// completes is posted as success even after cancel().
			if (bCanceled) {
				Message msg = mHandler.obtainMessage();
				msg.what = ResultStatus.cancel.getStatusCode();
				msg.obj = null;
				mHandler.sendMessage(msg);
				mHttpPost = null;
				httpClient.getConnectionManager().shutdown();
				return;
			}
		} while (++count <= HTTP_CONNECTION_RETRY_COUNT);
		// After the last attempt fails, fail is posted with a null result.
		httpClient.getConnectionManager().shutdown();

		Message msg = mHandler.obtainMessage();
		msg.what = ResultStatus.fail.getStatusCode();
		msg.obj = null;
		mHandler.sendMessage(msg);
		mHttpPost = null;
	}
}
