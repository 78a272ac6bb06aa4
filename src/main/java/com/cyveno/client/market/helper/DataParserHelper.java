/*
 * Turns server JSON into App and Feedback model objects. parseAppList walks a JSONArray and hands
 * each element to parseApp, while parseFeedbackList builds each Feedback inline. Every text field
 * goes through getString, so an absent, blank or literal "null" value becomes an empty string.
 * Numeric fields read through optInt or optLong fall back to 0 when missing.
 */
package com.cyveno.client.market.helper;

import android.text.format.DateFormat;

import com.cyveno.client.market.model.App;
import com.cyveno.client.market.model.Feedback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * Description: 将JSONArray对象解析成实体对象集合
 */
public class DataParserHelper {
	public static App parseApp(JSONObject jsonObj) throws JSONException {
		// 应用id
		int id = jsonObj.optInt("id");
		// 名称
		String name = getString("name", jsonObj);
		// 简介
		String shortmemo = getString("shortmemo", jsonObj);

		App app = new App(id, name, shortmemo);
		// 开发人员
		app.setDev(getString("appdev", jsonObj));
		// 平均评价
		app.setAvgLevel(jsonObj.optInt("avgLevel"));
		// 下载次数
		app.setDownCount(jsonObj.optInt("downCount"));

		// 栏目名称
		JSONObject catalog = jsonObj.optJSONObject("catalog");
		if (catalog != null) {
			app.setCatalogName(getString("title", catalog));
		}

		// Unlike catalog, extension is required: getJSONObject throws JSONException when it is
		// absent, and that exception also aborts the whole parseAppList call.
		JSONObject ext = jsonObj.getJSONObject("extension");
		app.setIconUrl(getString("icon", ext));
		app.setScreenshot1(getString("screenshot1", ext));
		app.setScreenshot2(getString("screenshot2", ext));
		app.setMemo(getString("memo", ext));
		app.setFileSize(ext.optLong("fileSize"));
		app.setRunRequire(getString("runRequire", ext));
		app.setDownUrl(getString("downUrl", ext));
		app.setPackageName(getString("packageName", ext));
		app.setVersionName(getString("versionName", ext));
		app.setVersionCode(ext.optInt("versionCode"));

		return app;
	}

	public static List<App> parseAppList(JSONArray jsonAry) throws JSONException {
		List<App> retlist = new ArrayList<App>();
		// 判断JSONArray是否为空
		if (jsonAry == null || jsonAry.length() == 0) {
			return retlist;
		}

		if (jsonAry.length() > 0) {
			for (int i = 0; i < jsonAry.length(); i++) {
				JSONObject jsonObj = jsonAry.getJSONObject(i);
				retlist.add(DataParserHelper.parseApp(jsonObj));
			}
		}

		return retlist;
	}

	public static List<Feedback> parseFeedbackList(JSONArray jsonAry)
			throws JSONException {
		List<Feedback> retlist = new ArrayList<Feedback>();
		// 判断JSONArray是否为空
		if (jsonAry == null || jsonAry.length() == 0) {
			return retlist;
		}

		if (jsonAry.length() > 0) {
			for (int i = 0; i < jsonAry.length(); i++) {
				JSONObject jsonObj = jsonAry.getJSONObject(i);
				Feedback fb = new Feedback();
				fb.setId(jsonObj.optInt("id"));
				fb.setFeedGid(getString("feedGid", jsonObj));
				fb.setFeedName(getString("feedName", jsonObj));
				fb.setFeedinfo(getString("feedinfo", jsonObj));
				fb.setFeedLevel(jsonObj.optInt("feedLevel", 0));

				// submitTime
				long submitTime = jsonObj.optLong("submitTime", 0);
				// A missing or non-positive timestamp leaves submitTime unset. A positive one is
				// read as epoch milliseconds; for example, 86400000 formats as 1970-01-02 in a UTC
				// time zone.
				if (submitTime > 0) {
					Date date = new Date(submitTime);
					fb.setSubmitTime(DateFormat.format("yyyy-MM-dd", date).toString());
				}

				retlist.add(fb);
			}
		}

		return retlist;
	}

	private static String getString(String key, JSONObject jsonObj)
			throws JSONException {
		String str = jsonObj.optString(key);
		// optString gives the text "null" for a JSON null, so that text is treated like blank
		// input. For example, "NULL" and "  " both return "", while " abc " comes back with its
		// spaces because trim only feeds the test.
		if (str == null || str.trim().length() == 0 || str.equalsIgnoreCase("null")) {
			return "";
		}

		return str;
	}
}
