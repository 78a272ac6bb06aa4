/*
 * Keeps a static handle to the single Application instance for code that has no Context, and
 * tracks every Activity from its create callback to its destroy callback so all of them can be
 * finished at once. onCreate must run before getInstance returns anything but null. onCreate also
 * registers this object for lifecycle callbacks and purges image cache entries against the current
 * time.
 */
package com.cyveno.client.market;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cyveno.client.market.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用商店Application，提供全局Context，并记录已打开的界面以便退出程序时全部关闭
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static MainApplication sInstance;
	/** 当前未销毁的界面 */
	private List<Activity> activities = new ArrayList<Activity>();

	public static MainApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		registerActivityLifecycleCallbacks(this);
		// 清除过期的图片缓存
		CacheManager.clearImageCacheByTime(System.currentTimeMillis());
	}

	/**
	 * 关闭所有界面，退出程序
	 */
	public void finishAllActivities() {
		// Iterating over a copy keeps the loop unaffected if onActivityDestroyed removes entries
		// from activities while it runs.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		activities.add(activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		activities.remove(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
