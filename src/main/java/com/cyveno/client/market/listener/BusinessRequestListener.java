/*
 * Receives BusinessRequest outcomes: a BusinessRequestError code, the caller's request code, and
 * the response text or null.
 */
package com.cyveno.client.market.listener;

import com.cyveno.client.market.GlobalConfig;

/**
 * 
 * 
 * Description: webservice请求监听
 */
public interface BusinessRequestListener {
	public abstract void businessRequestDidFinish(int requestError,
			GlobalConfig.BusinessRequestCode requestCode, String data);
}
