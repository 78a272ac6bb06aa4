/*
 * Settings screen under a top bar titled from maintab_toolbar_btn_settings. Its rows open the
 * feedback and about screens, run an upgrade check, clear saved login data, or log out. Clearing
 * and logging out first ask for confirmation in an OK/Cancel MessageDialog. The choice returns to
 * onMessageDialogClick, where messageDialog.tag (20 for clearing, 10 for logout) tells the two
 * apart. The upgrade check uses its own BusinessRequest and anonymous listener, so its reply never
 * passes through this class's businessRequestDidFinish and onWaittingCancel does not cancel it.
 */
package com.cyveno.client.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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
import com.cyveno.client.market.util.ConfigHelper;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.Utily;
import com.cyveno.client.market.util.VersionUpgradeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends ParentActivity implements
		View.OnClickListener, BusinessRequestListener, WaitCancelListener,
		MessageDialogListener {
	private View viewFeedback;
	private View viewAboutMe;
	private View viewCheckUpgrade;
	private TextView txtVersionName;
	private Button btnLogout;
	private View viewCleanAccount;
	
	private WaittingDialog waittingDialog = new WaittingDialog();
	private MessageDialog messageDialog = new MessageDialog();
	private BusinessRequest busiRequest = new BusinessRequest();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = this.getString(R.string.maintab_toolbar_btn_settings);
		// setCustomContentView is used so the top bar views are found and titled; the left (close)
		// button is then hidden.
		super.setCustomContentView(R.layout.view_settings, title);
		
		super.hideTopbarLeftButton();
		super.setEnableDefaultBackClick(false);
		
		initView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView() {
		viewFeedback = findViewById(R.id.settings_layout_feedback);
		viewFeedback.setOnClickListener(this);
		
		viewAboutMe = findViewById(R.id.settings_layout_aboutme);
		viewAboutMe.setOnClickListener(this);

		viewCheckUpgrade = findViewById(R.id.settings_layout_check_upgrade);
		viewCheckUpgrade.setOnClickListener(this);
		txtVersionName = (TextView) findViewById(R.id.settings_txt_version_name);
		String versionName = Utily.getVersionName(this);
		// Shows the installed app's version name as returned by Utily.getVersionName.
		txtVersionName.setText(versionName);

		// 退出与清除帐户的数据操作
		
		btnLogout = (Button) findViewById(R.id.settings_btn_logout);
		btnLogout.setOnClickListener(this);
		
		viewCleanAccount = findViewById(R.id.settings_layout_clean_account);
		viewCleanAccount.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// ParentActivity handles the top bar ids first; the settings row ids match none of its
		// cases, so each click runs one branch below.
		super.onClick(view);
		
		switch(view.getId()){
		case R.id.settings_layout_feedback:
			Intent feedbackIntent = new Intent(this, MarketFeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.settings_layout_aboutme:
			Intent intent = new Intent(this, AboutmeActivity.class);
			startActivity(intent);
			break;
		case R.id.settings_layout_check_upgrade:
			checkUpgrade();
			break;
		case R.id.settings_layout_clean_account:
			cleanAccount();
			break;
		case R.id.settings_btn_logout:
			logout();
			break;
		default:
			break;
		}
	}

	@Override
	public void onWaittingCancel() {
		waittingDialog.dismiss();
		busiRequest.cancel();
	}

	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString) {
		// Handles replies sent through busiRequest. Network failures and non-success retcodes show
		// the OK dialog with tag -1, which the dialog click just dismisses.
		waittingDialog.dismiss();
		LogUtil.i("query installed app businessRequestDidFinish : "
				+ responseString);

		if (errorCode == BusinessRequestError.SUCCESS) {
			try {
				JSONObject data = new JSONObject(responseString);
				int retCode = data.getInt("retcode");
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					messageDialog.tag = -1;
					String message = "加载查询数据失败。";
					messageDialog.showDialogOK(this, message, this);
				} else {
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_APP_INSTALLED) {
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			messageDialog.tag = -1;
			messageDialog.showDialogOK(this, this.getResources().getString(
					R.string.get_json_fail), this);
		}
	}
	
	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which) {
		waittingDialog.dismiss();
		
		// which == 0 is treated as the confirm button; any other button leaves this branch with no
		// further action.
		if(messageDialog.tag == 10){
			// 退出操作处理
			if(which == 0){
				// 确定
				GlobalConfig.LOGIN_USER = null;
				// LOGIN_USER is cleared before quitting, so a later onStart in ParentActivity
				// finds no user and opens LoginActivity.
				Utily.quitApplication(this);
			}
		} else if(messageDialog.tag == 20){
			// 点击了清除之前登录用户信息的对话框
			if(which == 0){
				// Removes the saved username and password and both the auto-login and
				// save-password flags, so LoginActivity has nothing stored to prefill; the current
				// session in GlobalConfig.LOGIN_USER is left as is.
				ConfigHelper.remove(LoginActivity.SAVED_KEY_USERNAME);
				ConfigHelper.remove(LoginActivity.SAVED_KEY_PASSWORD);
				ConfigHelper.remove(LoginActivity.SAVED_KEY_AUTO_LOGIN);
				ConfigHelper.remove(LoginActivity.SAVED_KEY_SAVE_PASSOWRD);
				
				Toast.makeText(this, "保存的登录帐户数据成功清除", Toast.LENGTH_LONG).show();
			}
		} else {
			messageDialog.dismissMessageDialog();
		}
	}
	
	private void cleanAccount() {
		// 提供登录帐号信息的 清除
		messageDialog.tag = 20;
		String message = "确定清除当前保存的登录帐户信息吗？";
		messageDialog.showDialogOKCancel(this, message, this);
	}
	
	private void logout() {
		// 设置弹出对话框，然后退出程序
		messageDialog.tag = 10;
		String message = "确定退出当前帐号吗？";
		messageDialog.showDialogOKCancel(this, message, this);
	}

	private void checkUpgrade() {
		// The upgrade check posts an empty parameter list.
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();

		BusinessRequestListener rl = new BusinessRequestListener() {
			@Override
			public void businessRequestDidFinish(int errorCode,
					GlobalConfig.BusinessRequestCode listenerID,
					String responseString) {
				if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_CHECK_UPGRADE) {
					// A null body or a FAIL error code gives the failure toast without parsing.
					if (null == responseString || errorCode == BusinessRequestError.FAIL) {
						Toast.makeText(SettingsActivity.this, "获取应用程序升级信息失败。",
								Toast.LENGTH_LONG).show();
					} else {
						try {
							JSONObject data = new JSONObject(responseString);
							int retcode = data.getInt("retcode");
							// retcode -2 is checked before the general success test and shows the
							// same already-latest toast as an older or equal versionCode.
							if (retcode == -2) {
								Toast.makeText(SettingsActivity.this,
										"已经是最新版本，无需升级。", Toast.LENGTH_LONG)
										.show();
							} else if (retcode != GlobalConfig.RESULT_CODE_SUCCESS) {
								Toast.makeText(SettingsActivity.this,
										"获取应用程序升级信息失败。", Toast.LENGTH_LONG)
										.show();
							} else {
								data = data.getJSONObject("retdata");

								int currentVersionCode = Utily
										.getVersionCode(SettingsActivity.this);

								// Missing fields fall back to defaults. A versionCode of 0 can
								// never exceed an installed code of 0 or more, so a reply without
								// it ends in the already-latest toast.
								int versionCode = data.optInt("versionCode", 0);
								int force = data.optInt("forceUpgrade", 0);
								String downloadUrl = data.optString(
										"downloadUrl", "");
								String upgradeInfo = data.optString(
										"upgradeInfo", "");
								String versionTitle = data.optString(
										"versionTitle", "");
								long fileSize = data.optLong("fileSize", 0);

								VersionUpgradeUtils.VersionUpgradeInfo versionInfo = new VersionUpgradeUtils.VersionUpgradeInfo();
								versionInfo.setVersionCode("" + versionCode);
								versionInfo.setVersionTitle(versionTitle);
								versionInfo.setUpgradeInfo(upgradeInfo);
								versionInfo.setAppDownloadUrl(downloadUrl);
								versionInfo.setFileSize(fileSize);

								// Example: with installed code 5, a server code of 5 gives the
								// already-latest toast. A server code of 6 with forceUpgrade 1
								// marks FORCE_UPGRADE, any other forceUpgrade value marks
								// SUGGEST_UPGRADE, and then upgrade() is started.
								if (versionCode <= currentVersionCode) {
									Toast.makeText(SettingsActivity.this,
											"已经是最新版本，无需升级。", Toast.LENGTH_LONG)
											.show();
								} else {
									// 需要升级到最新的版本
									if (force == 1) {
										// 这是强制升级
										versionInfo
												.setUpgradeState(VersionUpgradeUtils.UpgradeState.FORCE_UPGRADE);
									} else {
										// 这是普通的升级操作
										versionInfo
												.setUpgradeState(VersionUpgradeUtils.UpgradeState.SUGGEST_UPGRADE);
									}

									// 开始下载升级
									VersionUpgradeUtils versionUpgradeUtils = new VersionUpgradeUtils(
											SettingsActivity.this, versionInfo,
											null);
									versionUpgradeUtils.upgrade();
								}

							}

						} catch (Exception e) {
							// Catching Exception, not only JSONException, also turns any runtime
							// failure while building or starting the upgrade into the short
							// failure toast.
							e.printStackTrace();
							Toast.makeText(SettingsActivity.this, "获取升级信息失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};

		BusinessRequest request = new BusinessRequest();

		request.request(rl,
				GlobalConfig.BusinessRequestCode.REQUEST_CHECK_UPGRADE,
				Utily.getServerUrl(GlobalConfig.URL_CHECK_UPGRADE), formparams);
	}
}
