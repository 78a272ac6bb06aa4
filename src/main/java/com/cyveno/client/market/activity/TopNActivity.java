/*
 * Shows a ranked list of apps in one of two orders, newest or hottest, chosen by a radio group.
 * onCreate and each radio change call requestData. requestData shows a cancellable spinner and
 * sends a request whose code tells the two orders apart. businessRequestDidFinish dismisses the
 * spinner, checks the transport result and then the body's retcode, parses the app array into
 * appData, and hands that list to the ListView through initListView. A row tap opens the detail
 * screen for the app at that position in appData.
 */
package com.cyveno.client.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.adapter.TopNListAdapter;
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
 * TopN Activity
 * 
 */
public class TopNActivity extends ParentActivity implements View.OnClickListener,
		BusinessRequestListener, WaitCancelListener, MessageDialogListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * 网络请求进度条
	 */
	private WaittingDialog waittingDialog = new WaittingDialog();
	/**
	 * 异常处理对话框
	 */
	private MessageDialog messageDialog = new MessageDialog();

	// 业务请求
	private BusinessRequest busiRequest = new BusinessRequest();

	/**
	 * 返回按钮
	 */
	private Button btnBack;
	/**
	 * 排行选择
	 */

	private RadioGroup radioGroup;

	/**
	 * ListView
	 */
	private ListView listTopn;
	/**
	 * 应用数据
	 */
	private List<App> appData = new ArrayList<App>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getString(R.string.maintab_toolbar_btn_topn);
		setCustomContentView(R.layout.view_topn, title);
		super.hideTopbarLeftButton();
		super.showTopbarRightButton();
		super.setEnableDefaultBackClick(false);

		// 初始化UI
		initView();
		// 获取应用数据
		requestData(1);
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		// btnBack is the top-bar left button; its clicks reach onClick, which passes them on to
		// ParentActivity.
		btnBack = (Button) findViewById(R.id.topbar_btn_left);
		btnBack.setOnClickListener(this);
		radioGroup = (RadioGroup) findViewById(R.id.topn_rgroup);
		radioGroup.setOnCheckedChangeListener(this);

	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		// The first successful load creates the adapter and binds it with its click listener.
		// Later loads reuse that adapter. Each reply replaces appData with a new list, so the
		// adapter must be given the new list; otherwise positions in onItemClick would not match
		// the rows shown.
		if (listTopn == null) {
			TopNListAdapter adapter = new TopNListAdapter(this);
			adapter.setData(appData);
			listTopn = (ListView) findViewById(R.id.topn_list);
			listTopn.setAdapter(adapter);
			listTopn.setOnItemClickListener(this);
		} else {
			TopNListAdapter adapter = (TopNListAdapter) listTopn.getAdapter();
			adapter.setData(appData);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 请求最热最新的应用
	 * 
	 * @param type
	 *            1 最新，其他 最热
	 */
	private void requestData(int type) {
		// 打开等待框
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		// 发送业务请求
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The gid parameter is sent only when a user is logged in; otherwise the request carries
		// no parameters.
		if (GlobalConfig.LOGIN_USER != null) {
			params.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER
					.getGid() + ""));
		}

		// Type 1 asks for the newest list and any other value asks for the hottest. The request
		// code passed here comes back as listenerID, so the reply handler can tell which list it
		// got.
		if (type == 1) {

			busiRequest.request(
					this,
					GlobalConfig.BusinessRequestCode.REQUEST_TOPN_NEW,
					Utily.getServerUrl(GlobalConfig.URL_TOPN_NEW),
					params);
		} else {
			busiRequest.request(
					this,
					GlobalConfig.BusinessRequestCode.REQUEST_TOPN_HOT,
					Utily.getServerUrl(GlobalConfig.URL_TOPN_HOT),
					params);
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Radio ids map onto the two request types, 1 and 2; any other id sends nothing.
		if (checkedId == R.id.topn_btn_new) {
			requestData(1);
		} else if (checkedId == R.id.topn_btn_hot) {
			requestData(2);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogUtil.i("position=" + position);
		// position indexes appData directly, which holds because initListView gave the adapter
		// this same list.
		App app = appData.get(position);
		Intent intent = new Intent(this, AppDetailActivity.class);
		// The app's id travels to the detail screen under the extra key "appId".
		intent.putExtra("appId", app.getId());
		startActivity(intent);
	}

	/**
	 * 等待框取消回调
	 */
	@Override
	public void onWaittingCancel() {
		// Cancelling the spinner also cancels the request in flight on busiRequest.
		waittingDialog.dismiss();
		busiRequest.cancel();
	}

	/**
	 * 业务请求回调函数.
	 * 
	 * @param errorCode
	 *            错误码
	 * @param listenerID
	 *            监听器ID
	 * @param responseString
	 *            返回结果
	 */
	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString) {
		// 关闭等待框
		waittingDialog.dismiss();
		LogUtil.i("topn businessRequestDidFinish : " + responseString);
		// SUCCESS means the request came back. A retcode of RESULT_CODE_SUCCESS inside the body means
		// the data is usable.
		if (errorCode == BusinessRequestError.SUCCESS) {
			// 数据操作
			try {
				// The body must be a JSON object with an integer retcode. Malformed text or a
				// missing field raises JSONException, which is only printed: the spinner is
				// already gone and no dialog appears.
				JSONObject data = new JSONObject(responseString);
				int retCode = data.getInt("retcode");
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					messageDialog.tag = -1;
					String message = "加载排行数据失败。";
					messageDialog.showDialogOK(TopNActivity.this, message,
							TopNActivity.this);

				} else {

					// Both list requests share one parse path: retdata.data must be a JSON array,
					// and its parsed apps replace appData wholesale before the list is refreshed.
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_TOPN_NEW
							|| listenerID == GlobalConfig.BusinessRequestCode.REQUEST_TOPN_HOT) {
						JSONArray jsonAry = data.getJSONObject("retdata")
								.getJSONArray("data");
						appData = DataParserHelper.parseAppList(jsonAry);
						initListView();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {

			// A transport failure shows a generic dialog; tag -1 means closing it only dismisses
			// the dialog.
			messageDialog.tag = -1;
			// 处理 "json解析有误"
			messageDialog.showDialogOK(this,
					getResources().getString(R.string.get_json_fail), this);
		}
	}

	/**
	 * 监听信息框按钮的点击事件
	 * 
	 * @param dialog
	 *            当前信息框对象
	 * @param which
	 *            按钮索引 0 左按钮<br>
	 *            1 右按钮 <br>
	 *            -1 返回或者取消
	 */
	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which) {
		waittingDialog.dismiss();
		// Tag 1 finishes the activity, and any other tag just dismisses the dialog; the spinner is
		// dismissed first either way.
		if (messageDialog.tag == 1) {
			finish();
		} else {
			dialog.dismissMessageDialog();
		}
	}
}
