/*
 * Answers questions about the active network through ConnectivityManager. A missing service or no
 * active network counts as neither wifi nor wap. A wap network here means an active mobile network
 * for which the system reports a default proxy host. UpdateDownloader uses that host and port to
 * route its connection.
 */
package com.cyveno.client.market.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

/**
 * 网络状态工具
 */
public class NetworkUtil {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 当前是否为需要代理的移动网络(wap接入点)
	 */
	public static boolean isDefaultWap(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& !TextUtils.isEmpty(getDefaultWapProxy());
	}

	/** 接入点设置的代理地址 */
	public static String getDefaultWapProxy() {
		return Proxy.getDefaultHost();
	}

	/** 接入点设置的代理端口 */
	public static int getDefaultWapPort() {
		return Proxy.getDefaultPort();
	}

	/**
	 * 当前是否为wifi网络
	 */
	public static boolean isDefaultWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
