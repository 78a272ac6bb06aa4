/*
 * Shows the software category screen. On creation it shows a spinner and asks the server for the
 * category list, sending the logged-in user's gid when there is one. The reply arrives in
 * businessRequestDidFinish, which checks retcode, turns the retdata array into Classify objects in
 * classifyData, sorts them by showOrder and only then builds the list adapter over that same list.
 * Tapping a row opens ClassifyAppActivity with that category's id. Transport or retcode failures
 * show an OK dialog, and its tag decides in onMessageDialogClick whether the screen or only the
 * dialog closes.
 */
package com.cyveno.client.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.adapter.ClassifyListAdapter;
import com.cyveno.client.market.custom.MessageDialog;
import com.cyveno.client.market.custom.WaittingDialog;
import com.cyveno.client.market.httprequest.BusinessRequest;
import com.cyveno.client.market.httprequest.BusinessRequestError;
import com.cyveno.client.market.listener.BusinessRequestListener;
import com.cyveno.client.market.listener.MessageDialogListener;
import com.cyveno.client.market.listener.WaitCancelListener;
import com.cyveno.client.market.model.Classify;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.Utily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找软件界面
 * 
 */
public class ClassifyActivity extends ParentActivity implements
		View.OnClickListener, BusinessRequestListener, WaitCancelListener,
		MessageDialogListener, AdapterView.OnItemClickListener {

	private ListView listClassify;
	private Button btnBack;

	// 请求UI
	private WaittingDialog waittingDialog = new WaittingDialog();

	private MessageDialog messageDialog = new MessageDialog();
	private BusinessRequest busiRequest = new BusinessRequest();

	/**
	 * Backing list shared by the adapter and onItemClick, so a row position indexes directly into
	 * it; only parseData fills it.
	 */
	private List<Classify> classifyData = new ArrayList<Classify>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getString(R.string.maintab_toolbar_btn_classify);

		// The layout must be set before initView and initListView look up views by id, otherwise
		// findViewById finds nothing to return.
		this.setCustomContentView(R.layout.view_classify, title);
		super.hideTopbarLeftButton();
		super.showTopbarRightButton();

		// 将父类的返回键功能设为无效
		super.setEnableDefaultBackClick(false);

		initView();
		initData();
	}

	/**
	 * 初始化界面相关内容
	 * 
	 */
	private void initView() {
		// 返回按钮
		btnBack = (Button) findViewById(R.id.topbar_btn_left);
		btnBack.setOnClickListener(this);
	}

	/**
	 * 初始化列表内容
	 * 
	 */
	private void initListView() {
		// A fresh adapter is built for each parsed reply and handed classifyData itself, so list
		// positions match the indices onItemClick uses.
		ClassifyListAdapter adapter = new ClassifyListAdapter(this);
		adapter.setData(classifyData);
		listClassify = (ListView) findViewById(R.id.classify_list);
		listClassify.setOnItemClickListener(this);
		listClassify.setAdapter(adapter);
	}

	/**
	 * 初始化页面数据
	 * 
	 */
	private void initData() {
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Without a logged-in user the request goes out with no parameters at all.
		if (GlobalConfig.LOGIN_USER != null) {
			params.add(new BasicNameValuePair("gid", ""
					+ GlobalConfig.LOGIN_USER.getGid()));
		}

		// This activity is passed as the listener, so the result comes back through
		// businessRequestDidFinish under the REQUEST_CLASSIFY code.
		busiRequest.request(this,
				GlobalConfig.BusinessRequestCode.REQUEST_CLASSIFY,
				Utily.getServerUrl(GlobalConfig.URL_CLASSIFY),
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
		// position maps one-to-one to classifyData because the adapter was given that same sorted
		// list.
		Classify data = classifyData.get(position);

		// 跳转分类的应用列表页面
		Intent intent = new Intent(this, ClassifyAppActivity.class);
		// ClassifyAppActivity reads this back with getInt under the same catalogId key.
		intent.putExtra("catalogId", data.getId());
		startActivity(intent);
	}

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

		LogUtil.i("change password businessRequestDidFinish : " + responseString);

		// 处理返回结果
		if (errorCode == BusinessRequestError.SUCCESS) {
			try {
				// A reply that is not a JSON object, or lacks an integer retcode, throws
				// JSONException, which is only printed; the spinner is already gone and no dialog
				// appears.
				JSONObject data = new JSONObject(responseString);
				// 处理数据
				int retCode = data.getInt("retcode");
				// 判断服务器返回的处理状态
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					// tag -1 means confirming the dialog only closes it and leaves the screen
					// open.
					messageDialog.tag = -1;
					String message = "加载分类数据失败。";
					messageDialog.showDialogOK(this, message, this);
				} else {
					// The list is built only after parseData has filled and sorted classifyData,
					// so the adapter never shows the server's unsorted order.
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_CLASSIFY) {
						// 解析bean数据
						parseData(data);
						// 更新列表界面
						initListView();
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
		// Only tag 1 closes the activity; every error path in this class sets -1.
		if (messageDialog.tag == 1) {
			this.finish();
		} else {
			dialog.dismissMessageDialog();
		}
	}

	/**
	 * 从后台返回的json数据解析成bean
	 * 
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void parseData(JSONObject jsonObj) throws JSONException {
		// getJSONArray throws if retdata is missing or not an array; an empty array adds nothing
		// but still passes through sortData.
		JSONArray jsonAry = jsonObj.getJSONArray("retdata");

		if (jsonAry.length() > 0) {
			for (int i = 0; i < jsonAry.length(); i++) {
				classifyData.add(parseClassify(jsonAry.getJSONObject(i)));
			}
		}

		// 排序数据
		sortData(classifyData);
	}

	private Classify parseClassify(JSONObject jsonObj) throws JSONException {
		// optInt and optString fall back to 0 and an empty string for missing keys, so an
		// incomplete item still yields a Classify instead of throwing.
		int id = jsonObj.optInt("id");
		String title = jsonObj.optString("title");
		String memo = jsonObj.optString("memo");
		Integer showOrder = jsonObj.optInt("showOrder");

		Classify cla = new Classify(id, title, null, showOrder);
		cla.setMemo(memo);

		return cla;
	}

	/**
	 * 排序数据
	 * 
	 * @param data
	 *            待排序的资源
	 */
	private void sortData(List<Classify> data) {
		// Sorts ascending by showOrder: for orders 3 and 1, the compare gives 1 - 3 = -2, so the
		// order-1 item comes first; Collections.sort is stable, so equal orders keep the server's
		// sequence.
		Collections.sort(data, new Comparator<Classify>() {
			@Override
			public int compare(Classify lhs, Classify rhs) {
				if (lhs != null && rhs != null) {
					return lhs.getShowOrder() - rhs.getShowOrder();
				}
				return 0;
			}
		});
	}
}
