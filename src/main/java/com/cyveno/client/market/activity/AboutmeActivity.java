/*
 * Shows the about screen with the app's version name and handles the callbacks for a business
 * request, a waiting dialog and a message dialog. These callbacks share three fields: the request
 * object and the two dialogs. Cancelling the wait closes the dialog and cancels the request. A
 * finished request closes the wait, then reports a failure through the message dialog.
 */
package com.cyveno.client.market.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.custom.MessageDialog;
import com.cyveno.client.market.custom.WaittingDialog;
import com.cyveno.client.market.httprequest.BusinessRequest;
import com.cyveno.client.market.httprequest.BusinessRequestError;
import com.cyveno.client.market.listener.BusinessRequestListener;
import com.cyveno.client.market.listener.MessageDialogListener;
import com.cyveno.client.market.listener.WaitCancelListener;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.Utily;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于我们界面
 */

public class AboutmeActivity extends ParentActivity implements View.OnClickListener,
		BusinessRequestListener, WaitCancelListener, MessageDialogListener {
	private WaittingDialog waittingDialog = new WaittingDialog();
	private MessageDialog messageDialog = new MessageDialog();
	private BusinessRequest busiRequest = new BusinessRequest();

	/** 当前版本 */
	private TextView txtVersionName;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is resolved first because setCustomContentView takes it together with the
		// layout.
		String title = getString(R.string.view_title_aboutme);
		setCustomContentView(R.layout.view_aboutme, title);

		// This must run after setCustomContentView, because findViewById needs the layout to be in
		// place.
		initView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView() {
		txtVersionName = (TextView) findViewById(R.id.aboutme_txt_version_name);
		// The version is read at runtime through Utily, not from GlobalConfig.VERSION_NAME.
		String versionName = Utily.getVersionName(this);
		txtVersionName.setText(versionName);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	/** 等待对话框取消 */
	@Override
	public void onWaittingCancel() {
		waittingDialog.dismiss();
		// Closing the wait also stops the pending request held in busiRequest.
		busiRequest.cancel();
	}

	/** HTTP约定 */
	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString) {
		waittingDialog.dismiss();
		LogUtil.i("query installed app businessRequestDidFinish : "
				+ responseString);
		// Only SUCCESS counts as reachable; any other value shows the get_json_fail message.
		if (errorCode == BusinessRequestError.SUCCESS) { // 网络访问可用
			try {
				JSONObject json = new JSONObject(responseString);
				// getInt throws JSONException when "retcode" is missing or not numeric; that case
				// and malformed JSON are only logged, and no dialog is shown.
				int retCode = json.getInt("retcode");
				// A retcode of 0 shows nothing; any other value, for example -1, shows the failure
				// dialog.
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) { // retcode!=0
					// 向用户展示错误信息
					messageDialog.tag = -1;
					messageDialog.showDialogOK(
							AboutmeActivity.this, "加载查询数据失败。", this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			messageDialog.tag = -1;
			messageDialog.showDialogOK(AboutmeActivity.this,
					getResources().getString(R.string.get_json_fail), this);
		}
	}

	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which) {
		// The waiting dialog is dismissed on every click, whatever the message dialog's tag.
		waittingDialog.dismiss();
		if (messageDialog.tag != 10) { // tag为10时不关闭消息框,其余全部关闭
			messageDialog.dismissMessageDialog();
		}
	}

}
