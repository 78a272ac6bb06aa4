/*
 * Hosts the market's five screens (home, ranking, classify, settings, manage) inside a TabHost,
 * switched by a row of radio buttons. The tabs are built only once a logged-in user with a gid
 * exists. Otherwise onStart opens LoginActivity, and onActivityResult acts on its outcome. When
 * another app starts it with launch-from-apk "yes" and a package name, it builds launcher
 * parameters plus a regenerated token and launches that package with them. Back must be pressed
 * twice within three seconds to clear the login and quit the application.
 */
package com.cyveno.client.market.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.model.Guest;
import com.cyveno.client.market.util.Encrypt;
import com.cyveno.client.market.util.Utily;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面activity
 *
 */
public class MainTabActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	/** 选项卡标签-首页 **/
	private static final String MAINTAB_TAG_HOME = "MAINTAB_HOME";
	/** 选项卡标签-排行 **/
	private static final String MAINTAB_TAG_TOPN = "MAINTAB_TOPN";
	/** 选项卡标签-分类 **/
	private static final String MAINTAB_TAG_CLASSIFY = "MAINTAB_CLASSIFY";
	/** 选项卡标签-设置 **/
	private static final String MAINTAB_TAG_SETTINGS = "MAINTAB_SETTINGS";
	/** 选项卡标签-管理 **/
	private static final String MAINTAB_TAG_MANAGE = "MAINTAB_MANAGE";

	/**
	 * Request code that ties the login screen's result back to the REQ_CODE_SHOW_LOGIN branch of
	 * onActivityResult.
	 */
	private static final int REQ_CODE_SHOW_LOGIN = 1;

	/** 主选项卡 **/
	private TabHost mainTabHost;
	/**
	 * Content intents for each tab, created in onCreate and handed to the TabHost only when
	 * setupIntent runs.
	 */
	private Intent homeIntent;
	private Intent topnIntent;
	private Intent classifyIntent;
	private Intent settingsIntent;
	private Intent manageIntent;

	/**
	 * These buttons act as the visible tab bar: checking one switches the TabHost by tag in
	 * onCheckedChanged.
	 */
	private RadioButton radbtnHome;
	private RadioButton radbtnTopn;
	private RadioButton radbtnClassify;
	private RadioButton radbtnSettings;
	private RadioButton radbtnManage;

	/** 返回键点击次数,为了实现点2次后才退出功能 **/
	private static int backKeyHitCount = 0;

	/**
	 * Read from the starting intent in onCreate; "yes" plus a non-empty package name means the
	 * caller's package is launched again with a token.
	 */
	private String launchFromApk;
	private String fromApkPackageName;

	/**
	 * Optional extras; only when both are non-empty does generateTokenForApp fold them into the
	 * token it returns.
	 */
	private String authCode;
	private String apiKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_main_tabs);
		mainTabHost = getTabHost();

		homeIntent = new Intent(this, HomeActivity.class);
		topnIntent = new Intent(this, TopNActivity.class);
		classifyIntent = new Intent(this, ClassifyActivity.class);
		settingsIntent = new Intent(this, SettingsActivity.class);
		manageIntent = new Intent(this, ManageActivity.class);

		radbtnHome = (RadioButton) findViewById(R.id.radio_btn_home);
		radbtnHome.setOnCheckedChangeListener(this);
		radbtnTopn = (RadioButton) findViewById(R.id.radio_btn_topn);
		radbtnTopn.setOnCheckedChangeListener(this);
		radbtnClassify = (RadioButton) findViewById(R.id.radio_btn_classify);
		radbtnClassify.setOnCheckedChangeListener(this);
		radbtnSettings = (RadioButton) findViewById(R.id.radio_btn_settings);
		radbtnSettings.setOnCheckedChangeListener(this);
		radbtnManage = (RadioButton) findViewById(R.id.radio_btn_manage);
		radbtnManage.setOnCheckedChangeListener(this);

		// Extras are stored in fields so that onActivityResult can reuse them after a later login.
		Intent intent = getIntent();
		launchFromApk = intent.getStringExtra(GlobalConfig.KEY_LAUNCH_FROM_APK);
		fromApkPackageName = intent.getStringExtra(GlobalConfig.KEY_FROM_APK_PACKAGE_NAME);
		authCode = intent.getStringExtra("authCode");
		apiKey = intent.getStringExtra("apiKey");

		// 从第三方apk启动进来的
		if (GlobalConfig.LOGIN_USER != null
				&& !TextUtils.isEmpty(GlobalConfig.LOGIN_USER.getGid())
				&& "yes".equals(launchFromApk)
				&& !TextUtils.isEmpty(fromApkPackageName)) {
			// This runs only if a user was already logged in at create time; otherwise the same
			// hand-back happens in onActivityResult after login.
			Map<String, String> params = GlobalConfig.buildLaucherAppParams();
			String newToken = generateTokenForApp();
			params.put("token", newToken);
			Utily.launchApk(this, fromApkPackageName, params);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		if (GlobalConfig.LOGIN_USER != null
				&& !TextUtils.isEmpty(GlobalConfig.LOGIN_USER.getGid())) {
			// onStart runs every time the activity becomes visible, so the tab count check keeps
			// the five tabs from being added twice.
			if (mainTabHost.getTabWidget().getTabCount() == 0) {
				setupIntent();
			}
		} else {
			// With no logged-in user no tabs are built, and the login screen's result decides
			// whether this activity stays.
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQ_CODE_SHOW_LOGIN);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_SHOW_LOGIN:
			// 登录完成
			if (resultCode != RESULT_CANCELED) {
				// Any result code other than RESULT_CANCELED closes this activity.
				finish();
			} else {
				// Under RESULT_CANCELED the returned Guest extra decides. A present guest keeps
				// the activity and may launch the calling app. A missing guest, or missing data,
				// shows a failure toast and finishes.
				Guest user = data == null ? null : (Guest) data.getSerializableExtra("guest");
				if (user != null) {
					// 登录成功
					if ("yes".equals(launchFromApk)
							&& !TextUtils.isEmpty(fromApkPackageName)) {
						Map<String, String> params = GlobalConfig
								.buildLaucherAppParams();
						String newToken = generateTokenForApp();
						params.put("token", newToken);
						Utily.launchApk(this, fromApkPackageName, params);
					}
				} else {
					Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns "" with no user. Returns the stored token unchanged when authCode, apiKey or the
	 * token is empty, or when the decrypted token does not split into exactly three comma fields.
	 * Otherwise it re-encrypts the six fields gid,logintime,random,authCode,apiKey,code. For
	 * example, plain "g,t,r" with authCode "a", apiKey "k" and code "c" becomes the encryption of
	 * "g,t,r,a,k,c".
	 */
	private String generateTokenForApp() {
		String token = "";
		if (GlobalConfig.LOGIN_USER == null)
			return token;

		token = GlobalConfig.LOGIN_USER.getToken();

		// 如果没有传递authCode和apiKey，则原样传出，不做替换
		if (TextUtils.isEmpty(authCode) || TextUtils.isEmpty(apiKey)
				|| TextUtils.isEmpty(token))
			return token;

		String tokenPlain = Encrypt.decrypt(token, null);
		String[] tmpToken = tokenPlain.split(",");
		// Any other field count, such as an already extended six-field token, is passed through as
		// it is.
		if (tmpToken.length != 3)
			return token;
		// gid,logintime,random
		String newTokenPlain = "";
		String gid = tmpToken[0];
		String logintime = tmpToken[1];
		String random = tmpToken[2];

		StringBuilder sb = new StringBuilder(gid);
		sb.append(",").append(logintime);// 登录时间
		sb.append(",").append(random);
		sb.append(",").append(authCode);// authCode
		sb.append(",").append(apiKey);// apiKey
		sb.append(",").append(GlobalConfig.LOGIN_USER.getCode());// code

		// 拼写完成后，加密
		newTokenPlain = sb.toString();
		return Encrypt.encrypt(newTokenPlain, null);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a button also calls this listener; ignoring isChecked false leaves only the
		// newly checked button to switch tabs.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_btn_home:
				mainTabHost.setCurrentTabByTag(MAINTAB_TAG_HOME);
				break;
			case R.id.radio_btn_topn:
				mainTabHost.setCurrentTabByTag(MAINTAB_TAG_TOPN);
				break;
			case R.id.radio_btn_classify:
				mainTabHost.setCurrentTabByTag(MAINTAB_TAG_CLASSIFY);
				break;
			case R.id.radio_btn_manage:
				mainTabHost.setCurrentTabByTag(MAINTAB_TAG_MANAGE);
				break;
			case R.id.radio_btn_settings:
				mainTabHost.setCurrentTabByTag(MAINTAB_TAG_SETTINGS);
				break;
			}
		}

	}

	/**
	 * Tags here must match those used in onCheckedChanged, because switching is by tag; the
	 * settings tab uses the search label and icon resources.
	 */
	private void setupIntent() {
		mainTabHost.addTab(buildTabSpec(MAINTAB_TAG_HOME,
				R.string.maintab_toolbar_btn_home, R.drawable.icon_home,
				homeIntent));
		mainTabHost.addTab(buildTabSpec(MAINTAB_TAG_TOPN,
				R.string.maintab_toolbar_btn_topn, R.drawable.icon_topn,
				topnIntent));
		mainTabHost.addTab(buildTabSpec(MAINTAB_TAG_CLASSIFY,
				R.string.maintab_toolbar_btn_classify, R.drawable.icon_classify,
				classifyIntent));
		mainTabHost.addTab(buildTabSpec(MAINTAB_TAG_SETTINGS,
				R.string.maintab_toolbar_btn_search, R.drawable.icon_search,
				settingsIntent));
		mainTabHost.addTab(buildTabSpec(MAINTAB_TAG_MANAGE,
				R.string.maintab_toolbar_btn_manage, R.drawable.icon_manage,
				manageIntent));
	}

	/**
	 * Each tab's indicator is the given label and icon, and its content is the activity started by
	 * the intent.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mainTabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 拦截返回事件
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The first press shows a prompt, counts it and starts a timer that resets the count
			// after three seconds. A second press before the reset clears LOGIN_USER, sets
			// RESULT_OK and quits the application.
			if (backKeyHitCount < 1) {
				Toast.makeText(this, "再点一次退出本程序。", Toast.LENGTH_LONG).show();
				backKeyHitCount++;
				// 开启计时器，清除点击标记
				startCleanHitCountTimer();
			} else {
				backKeyHitCount = 0;
				GlobalConfig.LOGIN_USER = null;// 清空用户登录信息
				setResult(RESULT_OK);// 设置返回结果
				Utily.quitApplication(this);
			}
			// Returning true consumes the back press, so the default handling never finishes the
			// activity.
			return true;
		}
		// Other keys, and back key-up events, go through normal dispatch.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 开启计时器，一定时间后自动清空backKeyHitCount，其实就是考验用户反应速度 ~"~
	 */
	private Timer startCleanHitCountTimer() {
		// The task fires once after 3000 ms, resets the static count and cancels its own Timer.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's thread, not the UI thread.
				backKeyHitCount = 0;
				timer.cancel();
			}
		}, 3000);
		return timer;
	}
}
