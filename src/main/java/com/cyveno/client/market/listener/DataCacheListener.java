/*
 * Callback contract whose single method takes a result code, a request code, a JSON object and a
 * DataCache.
 */
package com.cyveno.client.market.listener;

import com.cyveno.client.market.cache.DataCache;

import org.json.JSONObject;

/**
 * 
 * 
 * Description: 设置回调
 */
public interface DataCacheListener {
	public abstract void getDataFinished(int result, int requestCode,
			JSONObject responseData, DataCache dataCache);
}
