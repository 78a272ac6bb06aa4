/*
 * Sends info messages under a single fixed tag, gated by BuildConfig.DEBUG.
 */
package com.cyveno.client.market.util;

import android.util.Log;

import com.cyveno.client.market.BuildConfig;

/**
 * 日志工具，只在调试版本输出
 */
public class LogUtil {
	private static final String TAG = "market";

	public static void i(String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(TAG, msg);
		}
	}
}
