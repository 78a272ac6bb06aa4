/*
 * Shows the market home screen with two grids, the newest apps and the apps installed on the
 * device, once a user is logged in. onStart sends the user to LoginActivity when
 * GlobalConfig.LOGIN_USER has no gid. Otherwise it joins the local package names and posts them
 * with the gid to the home URL. One BusinessRequest reports back through businessRequestDidFinish,
 * which tells a home load from an app launch by its request code. Tapping an installed app stores
 * it in the app field and asks the server for launch credentials. The package is then started with
 * a token rebuilt from the login token.
 */
package com.cyveno.client.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.adapter.HomeGridViewAdapter;
import com.cyveno.client.market.custom.MessageDialog;
import com.cyveno.client.market.custom.WaittingDialog;
import com.cyveno.client.market.helper.DataParserHelper;
import com.cyveno.client.market.httprequest.BusinessRequest;
import com.cyveno.client.market.httprequest.BusinessRequestError;
import com.cyveno.client.market.listener.BusinessRequestListener;
import com.cyveno.client.market.listener.MessageDialogListener;
import com.cyveno.client.market.listener.WaitCancelListener;
import com.cyveno.client.market.model.App;
import com.cyveno.client.market.model.Guest;
import com.cyveno.client.market.util.Encrypt;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.Utily;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements View.OnClickListener, BusinessRequestListener,
		WaitCancelListener, MessageDialogListener, AdapterView.OnItemClickListener
{
	// 弹出把登陆对话框
	private static final int REQ_CODE_SHOW_LOGIN = 1;

	private WaittingDialog waittingDialog = new WaittingDialog();
	private MessageDialog messageDialog = new MessageDialog();
	/**
	 * One request object serves both the home load and app launches, so onWaittingCancel calls
	 * cancel on it for whichever request the spinner belongs to.
	 */
	private BusinessRequest busiRequest = new BusinessRequest();
	// 已安装应用的包名，多个包名之间用“，”分隔
	private String installedPackageName;
	private GridView gridViewNew;
	private GridView gridViewInstalled;

	/**
	 * Both lists start empty so initView can bind the adapters before any data arrives.
	 * businessRequestDidFinish later replaces them with newly parsed lists and hands those to the
	 * adapters again.
	 */
	private List<App> newAppData = new ArrayList<App>();
	private List<App> installedAppData = new ArrayList<App>();
	/**
	 * The installed app last tapped. laucherApp reads its id and the launch reply reads its
	 * package name, so it must be set before laucherApp runs.
	 */
	private App app;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_home);
		initView();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// 判断用户是否登陆
		if (null == GlobalConfig.LOGIN_USER || TextUtils.isEmpty(GlobalConfig.LOGIN_USER.getGid()))
		{
			// 弹出登陆对话框, 等待登陆成功后再初始化其他组件
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQ_CODE_SHOW_LOGIN);
		} else
		{
			// This branch runs on every onStart, including the return from LoginActivity, so the
			// package list and the home data are reloaded each time the screen comes back.
			installedPackageName = loadInstalledAppPackageNames();
			initData();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE_SHOW_LOGIN)
		{
			// LoginActivity answers with RESULT_CANCELED plus a "guest" extra on success, and with
			// RESULT_OK when the user backs out twice. Any code other than RESULT_CANCELED
			// therefore quits the app.
			if (resultCode != RESULT_CANCELED)
			{
				// 返回 -1，表示用户登出或直接退出
				Utily.quitApplication(this);
			} else
			{
				// A cancelled result without a guest counts as a failed login. With a guest
				// nothing more is done here, because LoginActivity has already set
				// GlobalConfig.LOGIN_USER, which onStart checks.
				Guest guest = (Guest) data.getSerializableExtra("guest");
				if (null == guest)
				{
					Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
					Utily.quitApplication(this);
				}
			}
		}
	}

	/**
	 * 加载所有已经安装应用的报名。
	 * 
	 * @return
	 */
	private String loadInstalledAppPackageNames()
	{
		// Passes false as the include-system-apps flag to Utily.queryInstalledPackages.
		boolean includeSysApps = false;
		StringBuilder sb = new StringBuilder();
		List<Map<String, Object>> apps = Utily.queryInstalledPackages(this, includeSysApps);
		for (Map<String, Object> map : apps)
		{
			String packageName = (String) map.get("packageName");
			// Every name is followed by a comma, so packages a and b build "a,b,".
			sb.append(packageName + ",");
		}
		String installedPackageNames = sb.toString();
		// The trailing comma is cut, so "a,b," becomes "a,b". With no packages nothing is appended
		// and nothing is cut.
		if (installedPackageNames.endsWith(","))
		{
			installedPackageNames = installedPackageNames.substring(0,
					installedPackageNames.length() - 1);
		}
		return installedPackageNames;
	}

	/**
	 * Binds each grid to its own HomeGridViewAdapter over the still-empty lists. Taps from both
	 * grids go to onItemClick, which tells them apart by view id.
	 */
	private void initView()
	{
		
		// 初始化。
		HomeGridViewAdapter adapterNew = new HomeGridViewAdapter(this);
		adapterNew.setData(newAppData); //List<App>
		gridViewNew = (GridView) findViewById(R.id.home_gridview_new);
		gridViewNew.setAdapter(adapterNew);
		gridViewNew.setOnItemClickListener(this);

		HomeGridViewAdapter adapter = new HomeGridViewAdapter(this);
		adapter.setData(installedAppData);
		gridViewInstalled = (GridView) findViewById(R.id.home_gridview_installed);
		gridViewInstalled.setAdapter(adapter);
		gridViewInstalled.setOnItemClickListener(this);
	}

	/**
	 * Shows a cancellable spinner, then posts the gid (when a user exists) and the comma-joined
	 * package names to the home URL. installedPackageName must be loaded first, as onStart does.
	 */
	private void initData()
	{
		// 弹出等待对话框
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		// 发送HTTP请求
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (null != GlobalConfig.LOGIN_USER)
		{
			params.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER.getGid() + ""));
		}
		params.add(new BasicNameValuePair("installedPackageNames", installedPackageName));// 发送已经安装应用的报名
		busiRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_HOME,
				Utily.getServerUrl(GlobalConfig.URL_HOME), params);
	}

	/**
	 * 运行一个应用：获取登陆用户信息
	 */
	private void laucherApp()
	{
		// 弹出等待对话框
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		// 发送HTTP请求
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (null != GlobalConfig.LOGIN_USER)
		{
			params.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER.getGid() + ""));
		}
		// Uses the id of the app stored by onItemClick. The reply is handled in
		// businessRequestDidFinish under REQUEST_APP_LAUCHER.
		params.add(new BasicNameValuePair("appId", String.valueOf(app.getId())));
		busiRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_APP_LAUCHER,
				Utily.getServerUrl(GlobalConfig.URL_APP_LAUCHER), params);
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public void onWaittingCancel()
	{
		// Closing the spinner also cancels the pending request.
		waittingDialog.dismiss();
		busiRequest.cancel();
	}

	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString)
	{
		// The spinner is dismissed first for every outcome, success or failure.
		waittingDialog.dismiss();
		LogUtil.i("init home businessRequestDidFinish : " + listenerID + ", errorCode : " + errorCode);
		if (errorCode == BusinessRequestError.SUCCESS)
		{
			try
			{
				JSONObject data = new JSONObject(responseString);
				int retCode = data.getInt("retcode");
				// Any non-success retcode shows the home-load failure text, whichever request it
				// answers.
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS)
				{
					// A tag of -1 makes onMessageDialogClick just dismiss the dialog instead of
					// finishing.
					messageDialog.tag = -1;
					String message = "加载首页数据失败。";
					messageDialog.showDialogOK(this, message, this);
				} else
				{

					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_HOME)
					{
						JSONObject retdata = data.getJSONObject("retdata");
						JSONArray mostNewApps = retdata.getJSONArray("mostNewApps");// 最新应用
						//解析远程应用数据
						newAppData = DataParserHelper.parseAppList(mostNewApps);
						// The field now holds a new list, so the adapter is given it again before
						// notifyDataSetChanged. onItemClick indexes this same list by position.
						HomeGridViewAdapter adapter = (HomeGridViewAdapter) gridViewNew.getAdapter();
						adapter.setData(newAppData);
						adapter.notifyDataSetChanged();

						JSONArray installedApps = retdata.getJSONArray("installedApps");// 已经安装的应用。
						//解析本地应用数据
						installedAppData = DataParserHelper.parseAppList(installedApps);
						HomeGridViewAdapter adapter2 = (HomeGridViewAdapter) gridViewInstalled
								.getAdapter();
						adapter2.setData(installedAppData);
						adapter2.notifyDataSetChanged();
					}else if(listenerID == GlobalConfig.BusinessRequestCode.REQUEST_APP_LAUCHER){//启动应用
						// The package comes from the app stored when the installed grid was
						// tapped. An empty name skips the launch without any message.
						String packageName = app.getPackageName();
						if(!TextUtils.isEmpty(packageName)){
							Map<String, String> params = GlobalConfig.buildLaucherAppParams();
							JSONObject retdata = data.getJSONObject("retdata");//token:{apiKey:xx ,authCode:xx }
							String authCode = retdata.getString("authCode");
							String apiKey = retdata.getString("apiKey");
							// 将token,authCode,apiKey 加密为一个新的token，并重新传给应用。
							String newToken = generateTokenForApp(authCode, apiKey);
							params.put("token", newToken);
							// The launch parameters from GlobalConfig carry the rebuilt token
							// under "token".
							Utily.launchApk(this, packageName, params);
						}
					}
				}
			} catch (JSONException e)
			{
				// A malformed reply is only logged. The spinner is already gone and no dialog is
				// shown.
				e.printStackTrace();
			}
		} else
		{
			messageDialog.tag = -1;
			messageDialog.showDialogOK(this, getResources().getString(R.string.get_json_fail), this);
		}
	}

	/**
	 * 生成应用使用的token
	 * 
	 * @param authCode
	 * @param apiKey
	 * @return
	 */
	private String generateTokenForApp(String authCode, String apiKey)
	{
		// Stays empty when no user is logged in.
		String newToken = "";
		if(null != GlobalConfig.LOGIN_USER){
			String token = GlobalConfig.LOGIN_USER.getToken();
			// 无法生成新token时，返回原token
			newToken = token;
			if(!TextUtils.isEmpty(authCode) && !TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(token))
			{
				// The login token is decrypted and split on commas. Only exactly three parts (gid,
				// login time, random) lead to a new token; otherwise the unchanged login token is
				// returned.
				String[] data = Encrypt.decrypt(token, null).split(",");
				if(data.length == 3){
					// 将token,authCode,apiKey 加密为一个新的token，并重新传给应用。
					// (gid+","+time+","+intRandom+","+authCode+","+"+apiKey+","+code) 加密为新的token。
					String gid = data[0];
					String loginTime = data[1];
					String random = data[2];
					StringBuilder sb = new StringBuilder(gid);
					sb.append(",").append(loginTime);
					sb.append(",").append(random);
					sb.append(",").append(authCode);
					sb.append(",").append(apiKey);
					sb.append(",").append(GlobalConfig.LOGIN_USER.getCode());
					// Six comma-joined fields, for example g,t,r,A,K,C, are encrypted into the
					// token handed to the launched app.
					newToken = Encrypt.encrypt(sb.toString(), null);
				}
			}
		}
		return newToken;
	}

	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which)
	{
		waittingDialog.dismiss();
		// Only a tag of 1 closes the screen. Every dialog raised in this class sets -1, so it is
		// just dismissed.
		if (messageDialog.tag == 1)
		{
			this.finish();
		} else
		{
			dialog.dismissMessageDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Both grids share this listener, so the parent's id picks the list. A new app opens
		// AppDetailActivity with its id, while an installed app is stored in the field and
		// launched through the server.
		if(parent.getId() == R.id.home_gridview_new){
			App app = newAppData.get(position);
			Intent intent = new Intent(this, AppDetailActivity.class);
			intent.putExtra("appId", app.getId());
			startActivity(intent);
		}else if(parent.getId() == R.id.home_gridview_installed){
			this.app = installedAppData.get(position);
			laucherApp();
		}

	}
}
