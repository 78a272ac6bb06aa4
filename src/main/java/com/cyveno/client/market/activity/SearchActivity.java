/*
 * Keyword search screen. The search button validates the typed keyword, shows a waiting spinner
 * and posts the keyword to the search URL through BusinessRequest, with the logged-in gid when
 * there is one. The reply arrives in businessRequestDidFinish, which parses the retdata.data array
 * into appData and rebuilds the list; tapping a row opens AppDetailActivity for that App's id.
 * Cancelling the spinner cancels the pending request, and server or network failures are shown in
 * an OK dialog.
 */
package com.cyveno.client.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.adapter.SearchListAdapter;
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

public class SearchActivity extends ParentActivity implements
		View.OnClickListener, BusinessRequestListener, WaitCancelListener,
		MessageDialogListener, AdapterView.OnItemClickListener {
	private Button btnSearch;
	private EditText txtKeyword;

	private WaittingDialog waittingDialog = new WaittingDialog();
	private MessageDialog messageDialog = new MessageDialog();
	private BusinessRequest busiRequest = new BusinessRequest();

	private ListView listSearch;
	/**
	 * Replaced wholesale by each successful search; onItemClick indexes this list, so it must be
	 * the same list handed to the adapter.
	 */
	private List<App> appData = new ArrayList<App>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set with plain setContentView, so ParentActivity does not look up its top
		// bar fields here, and the hide call below finds no button to change.
		setContentView(R.layout.view_search);

		super.hideTopbarLeftButton();

		super.setEnableDefaultBackClick(false);
		
		init();
	}

	private void init() {
		btnSearch = (Button) findViewById(R.id.search_btn_search);
		btnSearch.setOnClickListener(this);
		txtKeyword = (EditText) findViewById(R.id.search_txt_keyword);
	}

	/**
	 * Builds a new adapter over the current appData each time a result arrives, instead of
	 * updating an existing one, so the list always shows the latest search.
	 */
	private void initListView() {
		SearchListAdapter adapter = new SearchListAdapter(this);
		adapter.setData(appData);

		listSearch = (ListView) findViewById(R.id.search_list);
		listSearch.setAdapter(adapter);
		listSearch.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The click goes to ParentActivity first so the shared top bar handling still runs; the
		// search button id matches none of its cases.
		super.onClick(view);

		switch (view.getId()) {
		case R.id.search_btn_search:
			if (checkData()) {
				doSubmit();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogUtil.i("position=" + position);
		App app = appData.get(position);
		Intent intent = new Intent(this, AppDetailActivity.class);
		intent.putExtra("appId", app.getId());
		startActivity(intent);
	}

	private boolean checkData() {
		boolean isOk = true;
		String keyword = txtKeyword.getText().toString();
		// Utily.isStringEmpty decides what counts as empty; when it rejects the keyword, a toast
		// asks for a name or description keyword and no request is sent.
		if (Utily.isStringEmpty(keyword)) {
			Toast.makeText(this, "请输入应用的名称或描述的关键字信息",Toast.LENGTH_LONG).show();
			isOk = false;
		}
		
		return isOk;
	}
	
	private void doSubmit() {
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// gid is sent only when a user is logged in; the keyword is always sent as typed, without
		// trimming.
		if (GlobalConfig.LOGIN_USER != null) {
			params.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER
					.getGid() + ""));
		}
		params.add(new BasicNameValuePair("keyword", txtKeyword.getText()
				.toString()));
		busiRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_SEARCH,
				Utily.getServerUrl(GlobalConfig.URL_SEARCH), params);
	}

	@Override
	public void onWaittingCancel() {
		waittingDialog.dismiss();
		busiRequest.cancel();
	}

	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString) {
		// The spinner is closed first on every outcome, including a JSON parse error, which is
		// only printed and leaves the previous list in place.
		waittingDialog.dismiss();
		LogUtil.i("search app businessRequestDidFinish : " + responseString);

		if (errorCode == BusinessRequestError.SUCCESS) {
			try {
				JSONObject data = new JSONObject(responseString);
				int retCode = data.getInt("retcode");
				// A reply whose retcode is not RESULT_CODE_SUCCESS shows the load-failure dialog;
				// tag -1 makes the dialog click just close the dialog.
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					messageDialog.tag = -1;
					String message = "加载查询数据失败。";
					messageDialog.showDialogOK(this, message, this);
				} else {
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_SEARCH) {
						JSONObject jo = data.getJSONObject("retdata");
						JSONArray jsonAry = jo.getJSONArray("data");
						appData = DataParserHelper.parseAppList(jsonAry);

						initListView();
						// An empty data array still rebuilds the list, which clears earlier
						// results, and adds a nothing-found toast.
						if(appData.isEmpty()){
							Toast.makeText(this, "没有搜索到指定的内容", Toast.LENGTH_LONG).show();
						}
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
		if (messageDialog.tag == 1) {
			finish();
		} else {
			dialog.dismissMessageDialog();
		}
	}
}
