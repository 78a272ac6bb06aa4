/*
 * Shows the user's installed non-system apps as the server describes them. Each onStart gathers
 * installed package names and version codes, then posts the comma-joined names with the user's gid
 * to the installed-apps URL. A successful reply is parsed from retdata.data into App objects, and
 * the list adapter is rebuilt with both those apps and the local version-code map. Tapping a row
 * opens AppDetailActivity for that app's id, and cancelling the wait dialog cancels the request.
 */
package com.cyveno.client.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.adapter.ManageListAdapter;
import com.cyveno.client.market.custom.MessageDialog;
import com.cyveno.client.market.custom.WaittingDialog;
import com.cyveno.client.market.helper.DataParserHelper;
import com.cyveno.client.market.httprequest.BusinessRequest;
import com.cyveno.client.market.httprequest.BusinessRequestError;
import com.cyveno.client.market.listener.BusinessRequestListener;
import com.cyveno.client.market.listener.MessageDialogListener;
import com.cyveno.client.market.listener.WaitCancelListener;
import com.cyveno.client.market.model.App;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.Utily;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理界面
 * 
 */
public class ManageActivity extends ParentActivity implements View.OnClickListener,
		BusinessRequestListener, WaitCancelListener, MessageDialogListener,
		AdapterView.OnItemClickListener {

	/**
	 * Comma-joined package names, rebuilt by loadInstalledAppPackageNames before each request.
	 */
	private String installedPackageNames;
	/** 进度对话框 **/
	private WaittingDialog waittingDialog = new WaittingDialog();
	/** 消息提示框 **/
	private MessageDialog messageDialog = new MessageDialog();
	/** 服务端请求辅助类 **/
	private BusinessRequest busiRequest = new BusinessRequest();
	/** 已安装的软件数据 **/
	private List<App> appData = new ArrayList<App>();

	/**
	 * Package name to locally installed versionCode; its keys are the same names sent in
	 * installedPackageNames, and it goes to the adapter next to the server's data.
	 */
	private Map<String, Integer> appVersionCodeMap = new HashMap<String, Integer>();

	/** ListView **/
	private ListView listManage;

	private Button btnBack;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getString(R.string.maintab_toolbar_btn_manage);
		setCustomContentView(R.layout.view_manage, title);

		// Hides the topbar left button and turns off its default back click, while init still
		// routes that button to onClick.
		super.hideTopbarLeftButton();
		super.showTopbarRightButton();
		super.setEnableDefaultBackClick(false);
		init();
	}

	@Override
	public void onStart() {
		super.onStart();

		// 加载已经安装的apk的包名，准备请求服务端获取更新情况
		loadInstalledAppPackageNames();
		// Called on every onStart, so coming back from AppDetailActivity fetches the list again
		// with fresh package names.
		requestData();
	}

	private void init() {
		btnBack = (Button) findViewById(R.id.topbar_btn_left);
		btnBack.setOnClickListener(this);
	}

	/**
	 * A new adapter is built for each successful reply, so the list shows the latest appData list
	 * and version map.
	 */
	private void initListView() {
		ManageListAdapter adapter = new ManageListAdapter(this);
		adapter.setData(appData);
		adapter.setAppVersionCodeMap(appVersionCodeMap);
		listManage = (ListView) findViewById(R.id.manage_list);
		listManage.setAdapter(adapter);
		listManage.setOnItemClickListener(this);
	}

	/**
	 * 请求数据
	 */
	private void requestData() {
		// 已安装软件查询
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Without a logged-in user the gid parameter is left out, and only package names are sent.
		if (GlobalConfig.LOGIN_USER != null)
			params.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER
					.getGid() + ""));
		params.add(new BasicNameValuePair("installedPackageNames",
				installedPackageNames));
		busiRequest
				.request(this, GlobalConfig.BusinessRequestCode.REQUEST_APP_INSTALLED, Utily
						.getServerUrl(GlobalConfig.URL_APP_INSTALLED),
						params);
	}

	/**
	 * Packages a.b (versionCode 3) and c.d (versionCode 5) give "a.b,c.d" after the trailing comma
	 * is trimmed, and add a.b=3 and c.d=5 to the map. With no packages the result is an empty
	 * string.
	 */
	private void loadInstalledAppPackageNames() {
		// 加载非系统软件包名
		boolean includeSysApps = false;
		StringBuilder sb = new StringBuilder();
		List<Map<String, Object>> packages = Utily.queryInstalledPackages(this,
				includeSysApps);
		for (Map<String, Object> map : packages) {
			String packageName = (String) map.get("packageName");
			sb.append(packageName + ",");
			appVersionCodeMap.put(packageName,
					(Integer) map.get("versionCode"));
		}

		installedPackageNames = sb.toString();
		if (installedPackageNames.endsWith(",")) {
			installedPackageNames = installedPackageNames.substring(0,
					installedPackageNames.length() - 1);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 打开软件详情
		LogUtil.i("position=" + position);
		// The position indexes appData directly, which matches the adapter built from this same
		// list in initListView.
		App app = appData.get(position);

		Intent intent = new Intent(this, AppDetailActivity.class);
		intent.putExtra("appId", app.getId());
		startActivity(intent);
	}

	@Override
	public void onWaittingCancel() {
		waittingDialog.dismiss();
		// Dismisses the dialog and cancels the outstanding request together.
		busiRequest.cancel();
	}

	// RequestTask数据返回处理
	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString) {
		waittingDialog.dismiss();
		LogUtil.i("query installed app businessRequestDidFinish : "
				+ responseString);
		if (errorCode == BusinessRequestError.SUCCESS) {
			// 请求成功
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				int retCode = jsonObj.getInt("retcode");
				// A retcode other than RESULT_CODE_SUCCESS shows a message. A JSON problem, such
				// as a missing retcode, retdata or data, is only printed, and the list keeps its
				// previous contents.
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					// 加载查询数据失败
					messageDialog.tag = -1;
					String message = "加载查询数据失败。";
					messageDialog.showDialogOK(this, message, this);
				} else {
					// Only the installed-apps reply is acted on here; other listener ids fall
					// through with no effect.
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_APP_INSTALLED) {
						// 加载已安装数据的返回
						JSONArray jsonAry = jsonObj.getJSONObject("retdata")
								.getJSONArray("data");
						appData = DataParserHelper.parseAppList(jsonAry);
						initListView();
						// An empty result still replaces the adapter, clearing old rows, before
						// the toast appears.
						if (appData.isEmpty()) {
							// 没找到符合条件的内容
							Toast.makeText(this, "没有搜索到指定的内容",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// 请求失败
			messageDialog.tag = -1;
			messageDialog.showDialogOK(this, getResources().getString(
					R.string.get_json_fail), this);
		}
	}

	// --------------MessageDialogListener 消息提示框按钮监听------------------
	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which) {
		// Every dialog button, whatever the tag, only dismisses the wait dialog here.
		waittingDialog.dismiss();
	}

}
