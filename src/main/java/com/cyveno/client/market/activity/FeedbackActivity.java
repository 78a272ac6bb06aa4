/*
 * Collects a star rating and a comment of up to 100 characters for one app, whose id comes in as
 * the appId extra, and submits them. The rating bar listener stores the rating in feedLevel, and a
 * text watcher keeps the remaining-character label current. doSubmit checks both inputs before it
 * shows a spinner and sends the request. businessRequestDidFinish handles the reply: success sets
 * the message dialog tag to 1 so that confirming it closes the screen, while any failure sets -1
 * so that confirming only closes the dialog and the user can retry.
 */
package com.cyveno.client.market.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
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

/**
 * APP提交反馈页面
 * 
 * 
 */
public class FeedbackActivity extends ParentActivity implements
		View.OnClickListener, BusinessRequestListener, WaitCancelListener,
		MessageDialogListener, RatingBar.OnRatingBarChangeListener {

	// 返回按钮
	Button btnBack;
	// 提交按钮
	Button btnSubmit;
	// 评分按钮
	RatingBar ratingBar;
	// 评价输入内容
	EditText txtFeedInfo;
	// 总共评论的文字数
	TextView tvWordCount;

	// UI处理
	private WaittingDialog waittingDialog = new WaittingDialog();
	private MessageDialog messageDialog = new MessageDialog();

	// 网络请求处理
	private BusinessRequest busiRequest = new BusinessRequest();

	// 上级界面传递参数
	// App ID
	Integer appId;

	// 页面逻辑数据
	// 评论等级
	Integer feedLevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getString(R.string.top_title_feedback);

		this.setCustomContentView(R.layout.view_feedback, title);

		// 获取传递的数据
		Bundle datas = getIntent().getExtras();
		// Read with Bundle.getInt, which yields 0 if the caller put no appId.
		appId = datas.getInt("appId");

		initView();
	}

	/**
	 * 初始化界面相关内容
	 * 
	 */
	private void initView() {
		btnBack = (Button) findViewById(R.id.topbar_btn_left);
		btnBack.setOnClickListener(this);

		btnSubmit = (Button) findViewById(R.id.feedback_btn_submit);
		btnSubmit.setOnClickListener(this);
		// 设置按钮的样式颜色
		btnSubmit.setBackgroundDrawable(Utily.getStateDrawable(
				R.drawable.app_btn_feedback_submit,
				R.drawable.app_btn_feedback_submit_press,
				-1));

		ratingBar = (RatingBar) findViewById(R.id.feedback_ratingbar);
		ratingBar.setOnRatingBarChangeListener(this);
		
		txtFeedInfo = (EditText) findViewById(R.id.feedback_txt_info);
		tvWordCount = (TextView) findViewById(R.id.feedback_txt_word_count);

		// 设置评论的文字计数
		String wordCount = getString(R.string.feedback_txt_word_count, 100);
		// The label starts at the full 100 because the box is empty; the text watcher updates it
		// from then on.
		tvWordCount.setText(wordCount);

		// 添加评论输入框文字变化监听事件
		txtFeedInfo.addTextChangedListener(new TextWatcher() {
			// 可输入的总数
			int maxWordCount = 100;

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Remaining count is 100 minus the current length, so 37 characters gives 63; past
				// 100 it goes negative instead of blocking input, and doSubmit does the rejecting.
				int num = maxWordCount - s.length();
				String wordCount = FeedbackActivity.this.getString(
						R.string.feedback_txt_word_count, num);
				
				// 设置剩余输入的文字信息
				tvWordCount.setText(wordCount);
 			}
		});
	}

	/**
	 * 开始提交数据
	 */
	private void doSubmit() {
		// feedLevel stays null until the bar first reports a change, and 0 covers a bar set below
		// one whole star, so both cases mean no rating.
		if (feedLevel == null || feedLevel == 0) {
			// 提示信息
			Toast.makeText(this, "请轻划星形给个评分", Toast.LENGTH_LONG).show();
			return;
		}
		String feedinfo = txtFeedInfo.getText().toString();
		// Whitespace-only text passes this check, since TextUtils.isEmpty tests only for null or
		// zero length.
		if (TextUtils.isEmpty(feedinfo)) {
			Toast.makeText(this, "请输入评论的内容", Toast.LENGTH_LONG).show();
			return;
		}
		// This counts chars the same way as the s.length() behind the remaining-count label, so
		// the two limits agree.
		if(feedinfo.length() > 100){
			Toast.makeText(this, "评论内容不能超过100个字", Toast.LENGTH_LONG).show();
			return;
		}
		
		// 显示等待提示框
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);

		// 开始提交数据
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// gid and feedGid both carry the user's gid; without a logged-in user none of the three
		// user fields are sent, only the content, level and app id.
		if (GlobalConfig.LOGIN_USER != null) {
			params.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER
					.getGid() + ""));
			// 用户的ID是Gid
			params.add(new BasicNameValuePair("feedGid",
					GlobalConfig.LOGIN_USER.getGid() + ""));
			// 用户名称传的是用户的名字
			params.add(new BasicNameValuePair("feedName",
					GlobalConfig.LOGIN_USER.getName() + ""));
		}

		// 评论内容
		params.add(new BasicNameValuePair("feedinfo", feedinfo));
		// 评论等级
		params.add(new BasicNameValuePair("feedLevel", feedLevel + ""));
		// APP ID
		params.add(new BasicNameValuePair("app.id", appId + ""));

		// 异步请求
		busiRequest.request(this,
				GlobalConfig.BusinessRequestCode.REQUEST_APP_SUBMIT_FEEDBACK,
				Utily.getServerUrl(GlobalConfig.URL_APP_SUBMIT_FEEDBACK),
				params);
	}

	@Override
	public void onClick(View view) {
		// 模拟点击效果
		super.onClick(view);

		// Only the submit button has its own handling here; other clicks, including back, go only
		// through the parent's onClick.
		int id = view.getId();

		// 提交评论
		if (id == R.id.feedback_btn_submit) {
			doSubmit();
		}
	}

	// 请求过程界面

	@Override
	public void onWaittingCancel() {
		// Closing the spinner abandons the pending submit through busiRequest; the form stays
		// filled so the user can try again.
		waittingDialog.dismiss();
		busiRequest.cancel();
	}

	@Override
	public void businessRequestDidFinish(int errorCode,
			GlobalConfig.BusinessRequestCode listenerID, String responseString) {
		// 停止请求状态提示框
		waittingDialog.dismiss();

		LogUtil.i("submit feedback businessRequestDidFinish : "
				+ responseString);

		// 处理返回结果
		if (errorCode == BusinessRequestError.SUCCESS) {
			try {
				// A reply that is not a JSON object, or lacks retcode, throws JSONException, which
				// is only printed, so no dialog follows.
				JSONObject data = new JSONObject(responseString);
				// 得到服务器端返回的处理码
				int retCode = data.getInt("retcode");
				// 判断服务器返回的处理状态
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					messageDialog.tag = -1;
					String message = "提交评论数据失败。";
					messageDialog.showDialogOK(this, message, this);
				} else {
					if (listenerID == GlobalConfig.BusinessRequestCode.REQUEST_APP_SUBMIT_FEEDBACK) {
						// tag 1 makes onMessageDialogClick finish the activity once the user
						// confirms the success message.
						messageDialog.tag = 1;
						messageDialog.showDialogOK(this, "评论数据提交成功，感谢您的参与！", this);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Transport errors also use -1, which keeps the form open for another attempt.
			messageDialog.tag = -1;
			messageDialog.showDialogOK(this,
					getResources().getString(R.string.get_json_fail), this);
		}
	}

	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which) {
		waittingDialog.dismiss();
		// The screen closes only after a successful submit; otherwise only the dialog goes away.
		if (messageDialog.tag == 1) {
			this.finish();
		} else {
			dialog.dismissMessageDialog();
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// The cast drops the fraction, so 3.5 stars becomes 3 and 0.5 becomes 0, which doSubmit
		// then treats as no rating; fromUser is not checked, so changes made in code count too.
		feedLevel = (int)rating;
	}
}
