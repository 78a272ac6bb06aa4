/*
 * Holds process-wide settings for the market client: server addresses, paging and HTTP timing
 * constants, result codes, the business request enum and the relative endpoint paths. The mutable
 * static fields (version, device id, logged-in user) are shared by every caller and stay null
 * until something assigns them. buildLaucherAppParams reads LOGIN_USER at call time, so it
 * reflects whichever user was stored last. SERVER_DOMAIN ends with a slash and the URL_ paths have
 * no leading slash, so joining the two needs no extra separator.
 */
package com.cyveno.client.market;

import com.cyveno.client.market.model.Guest;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用商店全局配置类<br>
 * 约定:<b><br>
 * 1.HTTP请求响应retCode=0表示正确 <br>
 * 2.如果HTTP请求响应retCode=-1,表明HTTP响应出现错误,例如解析JSON出现错误 <br>
 *
 */
public class GlobalConfig {
	/**
	 * Not initialised here, so it is null until assigned; being static, one value is shared across
	 * the whole process.
	 */
	public static String VERSION_NAME;
	public static Integer VERSION_CODE;
	public static String IMEI;
	/** 商店下载服务器域名ip */
	public static final String SERVER_IP = "http://m.university.example";
	/**
	 * Currently holds the same host as SERVER_IP, but it is a separate constant so the two can be
	 * changed independently.
	 */
	public static final String VIEW_SERVER_IP = "http://m.university.example";
	/** 商店服务器域名URL路径 */
	public static final String DOCUMENT_SERVER_DOMAIN = "http://m.university.example/docview/";
	public static final String SERVER_DOMAIN = "http://m.university.example/cyveno/core/";
		
	/** 分页查询时,每页大小 */
	public static final int PAGE_SIZE = 10;
	/** 登陆用户 */
	public static Guest LOGIN_USER = null;
	/** 登陆查询时，交互协议CODE */
	public static final int RESULT_CODE_SUCCESS = 0;
	/**
	 * Only RESULT_CODE_SUCCESS means success; AboutmeActivity treats any other retcode, this one
	 * included, as a failure.
	 */
	public static final int RESULT_CODE_TAIL_UNKNOW = -1;

	public static final String KEY_LAUNCH_FROM_APK = "launchFromApk";
	public static final String KEY_FROM_APK_PACKAGE_NAME = "fromApkPackageName";
	/**
	 * 构建启动应用参数<br>
	 * 主要是当前登陆用户信息:<br>
	 * 1.编码<br>
	 * 1.名称<br>
	 * 1.单位编码<br>
	 * 1.单位名称</br>
	 */
	public static Map<String, String> buildLaucherAppParams() {
		// A new map is built on each call, so a caller that changes it does not affect later
		// calls.
		Map<String, String> map = new HashMap<String, String>();
		// With no logged-in user, the method returns an empty map rather than null, so callers can
		// iterate without a null check.
		if (GlobalConfig.LOGIN_USER != null) {
			// This fixed marker entry is added only when a user is logged in, alongside the user
			// fields.
			map.put("laucheredBy", "examplemarket");
			// Values are copied straight from the Guest getters; a null getter result is stored as
			// a null value, which HashMap accepts.
			map.put("gid", GlobalConfig.LOGIN_USER.getGid());
			map.put("name", GlobalConfig.LOGIN_USER.getName());
			map.put("code", GlobalConfig.LOGIN_USER.getCode());
			map.put("deptName", GlobalConfig.LOGIN_USER.getDeptName());
			map.put("deptShortName", GlobalConfig.LOGIN_USER.getDeptShortName());
			map.put("email", GlobalConfig.LOGIN_USER.getEmail());
			map.put("mobile", GlobalConfig.LOGIN_USER.getMobile());
			map.put("job", GlobalConfig.LOGIN_USER.getJob());
			map.put("jobTitle", GlobalConfig.LOGIN_USER.getJobTitle());
			map.put("role", GlobalConfig.LOGIN_USER.getRole());
			// The session token goes into the same map, so any receiver of these parameters also
			// gets the user's credential.
			map.put("token", GlobalConfig.LOGIN_USER.getToken());
		}

		return map;
	}

	/**
	 * HTTP请求超时时间
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 40000;
	/**
	 * HTTP请求重新尝试次数,如果为0,则只请求一次
	 */
	public static final int HTTP_CONNECTION_RETRY_COUNT = 3;

	/** isCommunicate超时时间，CHECK_DATE_INTERVAL+HTTP_CONNECTION_TIMEOUT */
	public static final int COMMUNICATE_CHECK_DATE_INTERVAL = 15000;

	/** 业务请求CODE */
	public enum BusinessRequestCode {
		/**
		 * Each constant matches a URL_ path below by name; for example, REQUEST_APP_INSTALLED goes
		 * with URL_APP_INSTALLED.
		 */
		REQUEST_LOGIN,                       //人员登录
		REQUEST_CHECK_UPGRADE,               //升级检查
		REQUEST_HOME,                        //商店首页信息
		REQUEST_CLASSIFY,                    //分类条目
		REQUEST_TOPN_NEW,                    //排行最新应用
		REQUEST_TOPN_HOT,                    //排行最热应用
		REQUEST_SEARCH,                      //应用搜索
		REQUEST_MANAGE,                      //管理条目
		REQUEST_APP_LIST,                    //app列表条目
		REQUEST_APP_DETAIL,                  //app详细信息
		REQUEST_APP_INSTALLED,               //app是否已安装
		REQUEST_APP_FEEDBACK,                //app评论信息
		REQUEST_APP_SUBMIT_FEEDBACK,         //app提交评论
		REQUEST_APP_DOWNLOAD,                //app下载
		REQUEST_APP_LAUCHER,                 //app启动
		REQUEST_SUBMIT_MARKET_FEEDBACK       //商店应用反馈
	}

	/** 商店应用分类URL */
	public static final String URL_CLASSIFY="android/market/classify/initdata";
	/** 商店登陆URL */
	public static final String URL_LOGIN="android/market/login";
	/** 商店升级检测URL */
	public static final String URL_CHECK_UPGRADE="android/market/upgrade";
	/** 商店首页URL */
	public static final String URL_HOME="android/market/home/initdata";
	/** 商店搜索URL */
	public static final String URL_SEARCH="android/market/search/applist";
	/** 应用管理URL */
	public static final String URL_MANAGE="android/market/manage/applist";
	/** 商店排行最新应用URL */
	public static final String URL_TOPN_NEW="android/market/topn/query/mostnew";
	/** 商店排行最热应用URL */
	public static final String URL_TOPN_HOT="android/market/topn/query/mosthot";
	/** 商店按分类条目查询URL */
	public static final String URL_APP_LIST="android/market/app/query/bycatalog";
	/** 应用详细信息URL */
	public static final String URL_APP_DETAIL="android/market/app/query/detail";
	/** 应用是否安装URL */
	public static final String URL_APP_INSTALLED="android/market/app/query/installed";
	/** 应用评论URL */
	public static final String URL_APP_FEEDBACK="android/market/app/query/feedbacks";
	/** 提交应用评论URL */
	public static final String URL_APP_SUBMIT_FEEDBACK="android/market/app/submit/feedback";
	/** 应用下载URL */
	public static final String URL_APP_DOWNLOAD="android/market/app/download";
	/** 应用启动URL */
	public static final String URL_APP_LAUCHER="android/market/app/laucher";
	/** 商店应用评价URL */
	public static final String URL_SUBMIT_MARKET_FEEDBACK="android/market/submit/feedback";
}
