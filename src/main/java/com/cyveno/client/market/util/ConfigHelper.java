/*
 * Reads and writes single values in one private SharedPreferences file, fetched from the
 * Application on every call, so MainApplication.onCreate must have run first. Missing keys read as
 * false or as the empty string, so an absent string and a saved empty one look the same. Writes
 * use commit, which blocks until the value is stored.
 */
package com.cyveno.client.market.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyveno.client.market.MainApplication;

/**
 * 应用配置的读写(SharedPreferences)
 */
public class ConfigHelper {
	private static final String CONFIG_NAME = "market_config";

	private static SharedPreferences getPreferences() {
		return MainApplication.getInstance().getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public static String getString(String key) {
		return getPreferences().getString(key, "");
	}

	public static void saveString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public static void saveBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static void remove(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
