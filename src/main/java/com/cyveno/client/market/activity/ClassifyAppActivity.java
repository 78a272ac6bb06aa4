/*
 * Lists the apps in one category. The category id arrives as the catalogId extra and is sent with
 * the optional gid in an app-list request, and businessRequestDidFinish handles the reply. On a
 * successful retcode, DataParserHelper parses retdata.data into appData, which replaces the
 * earlier list before a new adapter is built over it; an empty result still builds the list and
 * also shows a toast. Tapping a row opens AppDetailActivity with that app's id. Error replies show
 * an OK dialog whose tag decides in onMessageDialogClick whether the activity closes.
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
import com.cyveno.client.market.adapter.ClassifyAppListAdapter;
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类型下的应用列表
 * 
 */
public class ClassifyAppActivity extends ParentActivity implements
		View.OnClickListener, BusinessRequestListener, WaitCancelListener,
		MessageDialogListener, AdapterView.OnItemClickListener {

	private Button btnBack;
	private ListView listApp;

	// 请求UI
	private WaittingDialog waittingDialog = new WaittingDialog();
	private MessageDialog messageDialog = new MessageDialog();

	// 网络请求
	private BusinessRequest busiRequest = new BusinessRequest();

	// 上一页面传递过来的参数
	private Integer catalogId;
	// app列表
	private List<App> appData = new ArrayList<App>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getString(R.string.view_title_app_list);

		this.setCustomContentView(R.layout.view_classify_app_list, title);

		// 获取传递来的数据
		Bundle datas = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, so a missing extra requests category 0
		// instead of failing here.
		catalogId = datas.getInt("catalogId");

		// init runs after setCustomContentView so its findViewById can find the top bar button.
		init();
		initData();
	}

	/**
	 * 初始化界面相关内容
	 * 
	 */
	private void init() {
		btnBack = (Button) findViewById(R.id.topbar_btn_left);
		btnBack.setOnClickListener(this);
	}

	/**
	 * 初始化列表内容
	 * 
	 */
	private void initListView() {
		// This must run after appData is reassigned, because the adapter receives whichever list
		// object appData holds at this moment.
		ClassifyAppListAdapter adapter = new ClassifyAppListAdapter(this);
		// 设置要显示的数据
		adapter.setData(appData);

		listApp = (ListView) findViewById(R.id.topn_list);
		listApp.setAdapter(adapter);
		listApp.setOnItemClickListener(this);
	}

	/**
	 * 初始化页面数据
	 * 
	 */
	private void initData() {
		// 发起请求
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 用户信息
		if (GlobalConfig.LOGIN_USER != null) {
			params.add(new BasicNameValuePair("gid", ""
					+ GlobalConfig.LOGIN_USER.getGid()));
		}

		// 当前分类ID
		params.add(new BasicNameValuePair("catalogId", "" + catalogId));

		// catalogId is always sent as a string, while gid is added only for a logged-in user; the
		// reply returns through businessRequestDidFinish under REQUEST_APP_LIST.
		busiRequest.request(this,
				GlobalConfig.BusinessRequestCode.REQUEST_APP_LIST, Utily
						.getServerUrl(GlobalConfig.URL_APP_LIST),
				params);
	}

	@Override
	public void onClick(View view) {
		// 模拟点击效果
		super.onClick(view);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogUtil.i("position=" + position);
		// The index matches appData because the adapter was built over that list.
		App app = appData.get(position);

		// 跳转APP的详细页面
		Intent intent = new Intent(this, AppDetailActivity.class);
		intent.putExtra("appId", app.getId());
		startActivity(intent);
	}

	// 请求过程界面

	@Override
	public void onWaittingCancel() {
		waittingDialog.dismiss();
		// Closing the spinner also abandons the pending request through busiRequest.
		busiRequest.cancel();
	}

	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString) {

		// 停止请求状态提示框
		waittingDialog.dismiss();

		LogUtil.i("classify app businessRequestDidFinish : " + responseString);

		// 处理返回结果
		if (errorCode == BusinessRequestError.SUCCESS) {
			try {
				// A reply that is not a JSON object, or lacks retcode, throws JSONException, which
				// is only printed; the spinner is already dismissed.
				JSONObject data = new JSONObject(responseString);
				// 处理数据
				int retCode = data.getInt("retcode");
				// 判断服务器返回的处理状态
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					// tag -1 keeps the activity open when the user confirms the dialog.
					messageDialog.tag = -1;
					String message = "加载分类的APP数据失败。";
					messageDialog.showDialogOK(this, message, this);
				} else {
					// 如果是加载分类的APP列表数据
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_APP_LIST) {
						// Apps sit one level deeper than in the category reply: retdata is an
						// object whose data field holds the array, and a missing level throws
						// JSONException.
						JSONObject retData = data.getJSONObject("retdata");
						JSONArray jsonAry = retData.getJSONArray("data");
						// 解析app列表对象
						appData = DataParserHelper.parseAppList(jsonAry);
						// 更新列表界面
						initListView();
						// 判断数据是否为空
						if (appData.isEmpty()) {
							// The toast follows initListView, so an empty category still shows an
							// empty list before the notice.
							Toast.makeText(this, "分类下无内容", Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			messageDialog.tag = -1;
			messageDialog.showDialogOK(this,
					getResources().getString(R.string.get_json_fail), this);
		}
	}

	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which) {
		waittingDialog.dismiss();
		// Only tag 1 finishes the activity; this class sets only -1, so confirming a dialog just
		// closes it.
		if (messageDialog.tag == 1) {
			this.finish();
		} else {
			dialog.dismissMessageDialog();
		}
	}

}
