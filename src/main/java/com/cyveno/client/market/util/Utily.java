/*
 * Static helpers over the Android platform: server URLs, device and package details, starting
 * other apps and the system installer, state drawables and star display, number formatting, and
 * external storage checks. Several of them use MainApplication.getInstance, so the Application
 * must have been created first. UpdateDownloader relies on getSDPath and checkSDStorageAvailable
 * before it writes a file.
 */
package com.cyveno.client.market.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MainApplication;
import com.cyveno.client.market.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用工具类
 */
public class Utily {

	/** 服务器请求地址 */
	public static String getServerUrl(String path) {
		// No separator is added, so the result is exactly SERVER_DOMAIN followed by path.
		return GlobalConfig.SERVER_DOMAIN + path;
	}

	public static boolean isStringEmpty(String str) {
		// Whitespace counts as empty; for example, "  " returns true.
		return str == null || str.trim().length() == 0;
	}

	/** 设备IMEI，无法读取时返回空字符串 */
	public static String getDeviceIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null service or a refused permission throws here and is caught, giving the same
			// empty result as a null id.
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			LogUtil.i("get imei fail : " + e.getMessage());
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 退出程序：关闭所有界面 */
	public static void quitApplication(Activity context) {
		MainApplication.getInstance().finishAllActivities();
	}

	/**
	 * 启动已安装的应用
	 * 
	 * @param extras 传给应用的参数
	 */
	public static void launchApk(Context context, String packageName, Map<String, String> extras) {
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity. In that case nothing starts and only a log line is written.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			LogUtil.i("no launch intent for " + packageName);
			return;
		}
		// extras must not be null; each entry becomes a string extra.
		for (Map.Entry<String, String> entry : extras.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		// NEW_TASK is needed because context may be a non-Activity context such as the
		// Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 查询已安装的应用
	 * 
	 * @param includeSysApps 是否包括系统应用
	 * @return 每项含packageName(String)和versionCode(Integer)
	 */
	public static List<Map<String, Object>> queryInstalledPackages(Context context, boolean includeSysApps) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			// A package with no applicationInfo is treated as non-system and kept.
			boolean sysApp = info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (sysApp && !includeSysApps) {
				continue;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("packageName", info.packageName);
			map.put("versionCode", Integer.valueOf(info.versionCode));
			list.add(map);
		}
		return list;
	}

	/** 安装apk文件 */
	public static void installApk(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This MIME type is what makes the system package installer handle the file URI.
		intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 卸载应用 */
	public static void uninstallApk(Context context, String packageName) {
		// ACTION_DELETE with a package: URI asks the system to uninstall that package, and the
		// system shows its own confirmation.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 按钮各状态的背景图
	 * 
	 * @param normal 普通状态
	 * @param pressed 按下状态，-1表示没有
	 * @param focused 获得焦点状态，-1表示没有
	 */
	public static StateListDrawable getStateDrawable(int normal, int pressed, int focused) {
		Resources res = MainApplication.getInstance().getResources();
		StateListDrawable drawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, and an empty set matches every
		// state, so pressed and focused must be added before normal. For example, a view that is
		// both pressed and focused shows the pressed image.
		if (pressed != -1) {
			drawable.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(pressed));
		}
		if (focused != -1) {
			drawable.addState(new int[] { android.R.attr.state_focused }, res.getDrawable(focused));
		}
		if (normal != -1) {
			drawable.addState(new int[] {}, res.getDrawable(normal));
		}
		return drawable;
	}

	/**
	 * 显示星级
	 * 
	 * @param size "small"或"middle"
	 * @param stars 星级图标，按顺序
	 * @param level 点亮的星数
	 */
	public static void showStarLevel(String size, List<ImageView> stars, int level) {
		int lit = R.drawable.level_star_yellow;
		int unlit = R.drawable.level_star_gray;
		// Any size other than "middle", including null, uses the small images.
		if ("middle".equals(size)) {
			lit = R.drawable.level_star_yellow_mid;
			unlit = R.drawable.level_star_grey_mid;
		}
		// For example, level 3 with five stars lights indices 0 to 2 and greys 3 and 4. A level of
		// 0 or less greys all of them, and a level above the list size lights all of them.
		for (int i = 0; i < stars.size(); i++) {
			stars.get(i).setImageResource(i < level ? lit : unlit);
		}
	}

	/** 保留digits位小数(四舍五入) */
	public static String formatNumber(double number, int digits) {
		// For example, formatNumber(2.5, 0) gives "3" and formatNumber(3.14159, 2) gives "3.14".
		// The double enters BigDecimal with its exact binary value before rounding.
		return new BigDecimal(number).setScale(digits, BigDecimal.ROUND_HALF_UP).toString();
	}

	/** SD卡根目录(以"/"结尾)，没有SD卡时返回null */
	public static String getSDPath() {
		// Only the MEDIA_MOUNTED state counts, so a read-only mount or a removed card returns
		// null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/** SD卡是否还有size字节的剩余空间 */
	public static boolean checkSDStorageAvailable(long size) {
		String path = getSDPath();
		if (path == null) {
			return false;
		}
		StatFs stat = new StatFs(path);
		// The long cast comes before the multiply so that large cards do not overflow int; for
		// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is past the int limit.
		// The comparison is strict, so having exactly size bytes free returns false.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() > size;
	}
}
