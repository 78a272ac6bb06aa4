/*
 * Collects an account and a password, logs in against the server, and hands the resulting Guest
 * back to the caller through the activity result. init prefills the fields and checkboxes from
 * ConfigHelper and may start an automatic login at once. onCreate sends an upgrade check straight
 * after. On a successful reply the Guest goes into GlobalConfig.LOGIN_USER, the settings are
 * saved, and the activity finishes with RESULT_CANCELED plus a "guest" extra. A double back press
 * instead clears the user and finishes with RESULT_OK. The two checkboxes are kept linked so that
 * auto login goes together with a saved password.
 */
package com.cyveno.client.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.custom.MessageDialog;
import com.cyveno.client.market.custom.WaittingDialog;
import com.cyveno.client.market.httprequest.BusinessRequest;
import com.cyveno.client.market.httprequest.BusinessRequestError;
import com.cyveno.client.market.listener.BusinessRequestListener;
import com.cyveno.client.market.listener.MessageDialogListener;
import com.cyveno.client.market.listener.WaitCancelListener;
import com.cyveno.client.market.model.Guest;
import com.cyveno.client.market.util.ConfigHelper;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.Utily;
import com.cyveno.client.market.util.VersionUpgradeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener,
		BusinessRequestListener, WaitCancelListener, MessageDialogListener,
		CompoundButton.OnCheckedChangeListener
{
	//是否保存用户名和密码的键。
	public static final String SAVED_KEY_USERNAME = "login_user_name";
	/**
	 * Key for the stored password. Its value is written as an empty string whenever save-password
	 * is off at login.
	 */
	public static final String SAVED_KEY_PASSWORD = "login_password";
	public static final String SAVED_KEY_SAVE_PASSOWRD = "login_save_password";
	//是否自动登录的键。
	public static final String SAVED_KEY_AUTO_LOGIN = "login_auto_login";
	
	
	// 记录返回键点击次数，第二次点击时退出程序。
	private static int backKeyHitCount = 0;

	private EditText etCode;
	private EditText etPwd;
	private Button btnLogin;
	private CheckBox cbxAutoLogin;
	private CheckBox cbxSavePassword;
	private WaittingDialog waittingDialog = new WaittingDialog();
	private MessageDialog messageDialog = new MessageDialog();
	/**
	 * Used for both manual and automatic login. The upgrade check makes its own BusinessRequest,
	 * so a cancel here does not touch it.
	 */
	private BusinessRequest viewRequest = new BusinessRequest();
	
	//是否自动登录
	private boolean autoLoginChecked = false;
	//是否保存密码。
	private boolean savePasswordChecked = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_login);
		// init runs before checkUpgrade, so an auto login request may already be pending when the
		// upgrade check is sent.
		init();
		//检查升级
		checkUpgrade();
	}



	private void init(){
		//获取控件。
		etCode = (EditText) findViewById(R.id.login_et_code);
		etPwd = (EditText) findViewById(R.id.login_et_pwd);
		btnLogin = (Button) findViewById(R.id.login_btn_login);
		btnLogin.setOnClickListener(this);
		//获取保存的用户名和密码，是否自动登录。
		cbxAutoLogin = (CheckBox) findViewById(R.id.login_cbx_auto_login);
		// The listeners are attached before the saved states are restored below, so each
		// setChecked also runs onCheckedChanged and its cross-updates between the two boxes.
		cbxAutoLogin.setOnCheckedChangeListener(this);
		cbxSavePassword = (CheckBox) findViewById(R.id.login_cbx_save_password);
		cbxSavePassword.setOnCheckedChangeListener(this);
		//自动登陆。
		autoLoginChecked =  ConfigHelper.getBoolean(SAVED_KEY_AUTO_LOGIN);
		cbxAutoLogin.setChecked(autoLoginChecked);
		//是否保存密码。
		savePasswordChecked =  ConfigHelper.getBoolean(SAVED_KEY_SAVE_PASSOWRD);
		cbxSavePassword.setChecked(savePasswordChecked);
		//用户名方法文本框
		String username = ConfigHelper.getString(SAVED_KEY_USERNAME);
		if (!TextUtils.isEmpty(username))
		{
			etCode.setText(username);
		}
		//密码放入文本框
		String password = ConfigHelper.getString(SAVED_KEY_PASSWORD);
		// The saved password is filled in only when save-password is on. doAutoLogin then needs
		// both fields to be non-empty.
		if (savePasswordChecked && !TextUtils.isEmpty(password))
		{
			etPwd.setText(password);
		}
		//如果自动登录，则登录。
		if(autoLoginChecked){
			// Auto login reads the text fields filled just above, so this call must stay after
			// them.
			doAutoLogin();
		}
	}
	
	
	
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// checkData must pass before doLogin sends anything.
		case R.id.login_btn_login:
			//判断帐号和密码。
			if (checkData())
			{
				//执行登录。
				doLogin();
			}
			break;
		default:
			break;
		}
	}

	private void doLogin()
	{
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		// Manual login sends the device IMEI; doAutoLogin sends only the name and password.
		String imei = Utily.getDeviceIMEI(this);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", etCode.getText()
				.toString()));
		params.add(new BasicNameValuePair("userPassword", etPwd.getText()
				.toString()));
		params.add(new BasicNameValuePair("imei", imei));
		viewRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_LOGIN,
				Utily.getServerUrl(GlobalConfig.URL_LOGIN), params);
	}
	/**
	 * 自动登录
	 */
	private void doAutoLogin(){
		// Rechecks the flag. If either field is empty it does nothing and shows nothing, for
		// example when auto login is on but no password was saved.
		if(autoLoginChecked){
			String code = etCode.getText().toString();
			String password = etPwd.getText().toString();
			if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(password))
			{
				waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userName", code));
				params.add(new BasicNameValuePair("userPassword", password));
				viewRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_LOGIN,
						Utily.getServerUrl(GlobalConfig.URL_LOGIN), params);
			}
		}
		
	}

	private boolean checkData()
	{
		boolean flag = false;
		String code = etCode.getText().toString();
		String pwd = etPwd.getText().toString();

		// The account is checked first, so with both fields empty only the account prompt appears.
		if (Utily.isStringEmpty(code))
		{
			Toast.makeText(this, "请输入登录帐号", Toast.LENGTH_LONG).show();
		} else if (Utily.isStringEmpty(pwd))
		{
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_LONG).show();
		} else
		{
			flag = true;
		}

		return flag;
	}

	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString)
	{
		// The spinner is dismissed before any result handling, including errors.
		waittingDialog.dismiss();
		LogUtil.i("login businessRequestDidFinish, errorCode : " + errorCode);
		if (errorCode == BusinessRequestError.SUCCESS)
		{
			try
			{
				JSONObject data = new JSONObject(responseString);
				int retCode = data.getInt("retcode");
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS)
				{
					messageDialog.tag = -1;
					// The server's retmsg is shown. If it is missing, getString throws and the
					// catch below shows the communication error instead.
					String message = data.getString("retmsg");
					messageDialog.showDialogOK(this, message, this);
				} else
				{
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_LOGIN)
					{
						JSONObject retdata = data.getJSONObject("retdata");
						Guest guest = parseGuest(retdata);
						// Set before finish so that HomeActivity's onStart finds a logged-in user.
						GlobalConfig.LOGIN_USER = guest;
						// 将登陆帐号信息、是否记住密码等信息保存到配置文件中
						ConfigHelper.saveString(SAVED_KEY_USERNAME, etCode
								.getText().toString());
						// The password is stored only when save-password is checked. Otherwise an
						// empty string overwrites any earlier one.
						ConfigHelper.saveString(SAVED_KEY_PASSWORD, savePasswordChecked ? etPwd.getText()
								.toString() : "");
						ConfigHelper.saveBoolean(SAVED_KEY_AUTO_LOGIN, autoLoginChecked);
						ConfigHelper.saveBoolean(SAVED_KEY_SAVE_PASSOWRD, savePasswordChecked);

						Intent intent = new Intent();
						intent.putExtra("guest", guest);
						// 返回 0 表示登录成功
						setResult(Activity.RESULT_CANCELED, intent);
						finish();
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				messageDialog.tag = -1;
				// Malformed JSON or a missing retcode or retdata ends up here.
				messageDialog.showDialogOK(this, "系统通信发生错误。", this);
			}
		} else
		{
			messageDialog.tag = -1;
			messageDialog.showDialogOK(this, getResources().getString(R.string.get_json_fail), this);
		}
	}

	@Override
	public void onWaittingCancel()
	{
		waittingDialog.dismiss();
		// Closing the spinner also cancels the login request.
		viewRequest.cancel();
	}

	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which)
	{
		waittingDialog.dismiss();
		dialog.dismissMessageDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		// Only back-key presses are counted. Every other key goes to the default handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			// backKeyHitCount is static, so the count is shared by all instances of this screen.
			// The first press shows a hint and counts 1. A second press within 3 seconds clears
			// the user and finishes with RESULT_OK, which HomeActivity treats as quit.
			if (backKeyHitCount < 1)
			{
				Toast.makeText(this, "再点一次退出本程序。", Toast.LENGTH_LONG).show();
				backKeyHitCount++;
				// 启动定时器，3秒后没有再次点击时，将按键次数重新计数为0。
				startCleanHitCountTimer();
			} else
			{
				backKeyHitCount = 0;
				GlobalConfig.LOGIN_USER = null;//退出当前用户。
				// 返回 -1 表示用户登出或直接退出
				setResult(Activity.RESULT_OK);
				finish();
			}
		}else
		{
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * 启动定时器，3秒后没有再次点击时，将按键次数重新计数为0。
	 */
	private Timer startCleanHitCountTimer()
	{
		// Each first press creates a new Timer. Its task resets the count after 3000 ms on the
		// timer's own thread, then cancels the timer.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				backKeyHitCount = 0;
				timer.cancel();
			}
		}, 3000);
		return timer;
	}
	
	
	/**
	 * Missing fields become empty strings. The token is read with the one-argument optString.
	 */
	private Guest parseGuest(JSONObject  jsonObj) throws JSONException{
		Guest g = new Guest();
		g.setGid(jsonObj.optString("gid", ""));
		g.setName(jsonObj.optString("name", ""));
		g.setCode(jsonObj.optString("code",""));
		g.setDeptCode(jsonObj.optString("deptCode", ""));
		g.setDeptName(jsonObj.optString("deptName",""));
		g.setDeptShortName(jsonObj.optString("deptShortName", ""));
		g.setEmail(jsonObj.optString("email",""));
		g.setMobile(jsonObj.optString("mobile",""));
		g.setRole(jsonObj.optString("role", ""));
		g.setJob(jsonObj.optString("job",""));
		g.setJobTitle(jsonObj.optString("jobTitle",""));
		g.setToken(jsonObj.optString("token"));
		return g;
	}
	
	
	/**
	 * 调用服务端接口，检查是否需要升级。
	 */
	private void checkUpgrade(){
		// The check is sent with no form parameters.
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		BusinessRequest request = new BusinessRequest();
		request.request(new BusinessRequestListener() {
			
			@Override
			public void businessRequestDidFinish(int errorCode,
					GlobalConfig.BusinessRequestCode listenerID, String responseString) {
				if(listenerID == GlobalConfig.BusinessRequestCode.REQUEST_CHECK_UPGRADE){
					// A null reply or a FAIL code shows the failure toast.
					if(responseString != null && errorCode != BusinessRequestError.FAIL){
						try {
							JSONObject data = new JSONObject(responseString);
							int retcode = data.getInt("retcode");
							// A retcode of -2 is ignored with no message. Success compares
							// versions, and any other code shows the failure toast.
							if(retcode != -2){
								if(retcode == GlobalConfig.RESULT_CODE_SUCCESS){
									data = data.getJSONObject("retdata");
									int currentVersionCode = Utily.getVersionCode(LoginActivity.this);
									int versionCode = data.optInt("versionCode", 0);
									int force = data.optInt("forceUpgrade", 0);
									String downloadUrl = data.optString("downloadUrl", "");
									String upgradeInfo = data.optString("upgradeInfo", ""); 
									String versionTitle = data.optString("versionTitle", ""); 
									long fileSize = data.optLong("fileSize", 0L);
									VersionUpgradeUtils.VersionUpgradeInfo info = new VersionUpgradeUtils.VersionUpgradeInfo();
									info.setVersionCode(versionCode+"");
									info.setVersionTitle(versionTitle);
									info.setUpgradeInfo(upgradeInfo);
									info.setAppDownloadUrl(downloadUrl);
									info.setFileSize(fileSize);
									// Only a higher server versionCode starts an upgrade, for
									// example server 5 against installed 4. A forceUpgrade of 1
									// makes it forced; any other value makes it a suggestion.
									if(versionCode > currentVersionCode){
										if(force == 1){
											info.setUpgradeState(VersionUpgradeUtils.UpgradeState.FORCE_UPGRADE);
										}else{
											info.setUpgradeState(VersionUpgradeUtils.UpgradeState.SUGGEST_UPGRADE);
										}
										VersionUpgradeUtils util = new VersionUpgradeUtils(LoginActivity.this, info, null);
										util.upgrade();
									}
								}else{
									Toast.makeText(LoginActivity.this, "获取应用程序升级信息失败。", Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(LoginActivity.this, "获取升级信息失败", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(LoginActivity.this, "获取应用程序升级信息失败。", Toast.LENGTH_LONG).show();
					}
				}
			}
		}, GlobalConfig.BusinessRequestCode.REQUEST_CHECK_UPGRADE, Utily.getServerUrl(GlobalConfig.URL_CHECK_UPGRADE), formparams);
	}



	/**
	 * Ticking auto login also ticks save-password, and unticking save-password also unticks auto
	 * login. The nested setChecked calls re-enter this method and update the other flag.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		int viewId = buttonView.getId();
		if(viewId == R.id.login_cbx_auto_login){
			this.autoLoginChecked = isChecked;
			if(isChecked){
				cbxSavePassword.setChecked(true);
			}
		}else if(viewId == R.id.login_cbx_save_password){
			this.savePasswordChecked = isChecked;
			if(!isChecked){
				cbxAutoLogin.setChecked(false);
			}
		}
	}
	
}
