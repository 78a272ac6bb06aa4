/*
 * Lets the user type market feedback of up to 500 characters and submit it to the server. A
 * TextWatcher keeps a label showing how many characters remain. doSubmit checks that the text is
 * non-empty and within the limit, then posts it as "feedback" to the feedback URL. The reply sets
 * messageDialog.tag to 1 on success or -1 on failure, and onMessageDialogClick uses that tag to
 * either close the screen or just close the dialog.
 */
package com.cyveno.client.market.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.Utily;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketFeedbackActivity extends ParentActivity implements
		View.OnClickListener, BusinessRequestListener, WaitCancelListener,
		MessageDialogListener {

	/**
	 * The limit is enforced only at submit time; the label can go negative, for example 503 typed
	 * characters shows -3.
	 */
	private static final int MAX_WORD_COUNT = 500;

	Button btnSubmit;
	EditText txtFeedInfo;
	TextView tvWordCount;

	/** 进度对话框 **/
	private WaittingDialog waittingDialog = new WaittingDialog();
	/** 消息提示框 **/
	private MessageDialog messageDialog = new MessageDialog();
	/** 服务端请求辅助类 **/
	private BusinessRequest busiRequest = new BusinessRequest();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getString(R.string.view_title_market_feedback);
		setCustomContentView(R.layout.view_market_feedback, title);
		initView();
	}

	private void initView() {
		btnSubmit = (Button) findViewById(R.id.market_feedback_btn_submit);
		btnSubmit.setOnClickListener(this);
		btnSubmit.setBackgroundDrawable(Utily.getStateDrawable(
				R.drawable.app_btn_feedback_submit,
				R.drawable.app_btn_feedback_submit_press, -1));

		txtFeedInfo = (EditText) findViewById(R.id.market_feedback_txt_info);
		tvWordCount = (TextView) findViewById(R.id.market_feedback_txt_word_count);

		// Before any typing the label shows the full 500.
		String wordCount = getString(R.string.feedback_txt_word_count,
				MAX_WORD_COUNT);
		tvWordCount.setText(wordCount);
		txtFeedInfo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Remaining count is the limit minus the current length, recomputed on every text
				// change.
				int num = MAX_WORD_COUNT - s.length();
				String wordCount = getString(R.string.feedback_txt_word_count,
						num);
				tvWordCount.setText(wordCount);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void doSubmit() {
		String feedinfo = txtFeedInfo.getText().toString();

		if (TextUtils.isEmpty(feedinfo)) {
			Toast.makeText(this, "请输入建议反馈的内容", Toast.LENGTH_LONG).show();
			return;
		}

		// Over-long text is rejected with a toast and never sent.
		if (feedinfo.length() > MAX_WORD_COUNT) {
			Toast.makeText(this, "建议反馈内容不能超过" + MAX_WORD_COUNT + "个字",
					Toast.LENGTH_LONG).show();
			return;
		}

		// Stays up until businessRequestDidFinish or onWaittingCancel dismisses it.
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("feedback", feedinfo));
		busiRequest
				.request(this, GlobalConfig.BusinessRequestCode.REQUEST_SUBMIT_MARKET_FEEDBACK,
						Utily.getServerUrl(GlobalConfig.URL_SUBMIT_MARKET_FEEDBACK),
						params);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.market_feedback_btn_submit:
			doSubmit();
			break;
		}
	}

	@Override
	public void onWaittingCancel() {
		waittingDialog.dismiss();
		busiRequest.cancel();
	}

	// RequestTask数据返回处理
	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString) {
		waittingDialog.dismiss();
		LogUtil.i("submit market feedback businessRequestDidFinish : "
				+ responseString);
		if (errorCode == BusinessRequestError.SUCCESS) {
			// 请求成功
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				int retCode = jsonObj.getInt("retcode");
				// A retcode other than RESULT_CODE_SUCCESS gets tag -1, so the dialog click only
				// closes the dialog and the text stays for a retry.
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					messageDialog.tag = -1;
					String message = "提交建议反馈失败。";
					messageDialog.showDialogOK(this, message, this);
				} else {
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_SUBMIT_MARKET_FEEDBACK) {
						// 反馈提交成功
						messageDialog.tag = 1;
						messageDialog.showDialogOK(this, "建议反馈提交成功，感谢您的参与！",
								this);
					}
				}
			} catch (JSONException e) {
				// A malformed reply is only printed; the wait dialog is already gone and no
				// message is shown.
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
		waittingDialog.dismiss();
		// Tag 1 is set only after a successful submit; every other value just closes the dialog.
		if (messageDialog.tag == 1) {
			finish();
		} else {
			dialog.dismissMessageDialog();
		}
	}
}
