/*
 * Base screen for the market activities. It wires a shared top bar: the left area and left button
 * close the screen, and the right button opens SearchActivity. On every start it sends the user to
 * LoginActivity when GlobalConfig.LOGIN_USER has no gid. Subclasses call setCustomContentView so
 * the top bar views are found and listened to. The show, hide and title helpers act only on views
 * found there, and do nothing when a layout lacks them. The login result comes back through
 * onActivityResult, which may end the whole application.
 */
package com.cyveno.client.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.model.Guest;
import com.cyveno.client.market.util.Utily;

public class ParentActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code that ties the LoginActivity launched in onStart to its branch in
	 * onActivityResult.
	 */
	private static final int REQ_CODE_SHOW_LOGIN = 1;
	View leftLayout;
	Button topbarLeftButton;
	Button topbarRightButton;
	TextView topbarTitleText;
	boolean enableDefaultBackClick = true;
	
	public void setCustomContentView(int layoutId, String topbartitle) {
		setContentView(layoutId);

		leftLayout = findViewById(R.id.topbar_layout_left);
		if (null != leftLayout) {
			leftLayout.setOnClickListener(this);
		}

		topbarLeftButton = (Button) findViewById(R.id.topbar_btn_left);
		if (null != topbarLeftButton) {
			topbarLeftButton.setVisibility(View.VISIBLE);
			topbarLeftButton.setOnClickListener(this);
		}

		// A non-empty "topbar_title" extra in the launching Intent wins over the argument, so a
		// caller can retitle a screen without subclassing; an empty or absent extra keeps
		// topbartitle.
		String topbar_title = topbartitle;
		topbarTitleText = (TextView) findViewById(R.id.topbar_title);
		if (null != topbarTitleText) {
			Intent intent = getIntent();
			if (null != intent) {
				String str = intent.getStringExtra("topbar_title");
				if (!TextUtils.isEmpty(str)) {
					topbar_title = str;
				}
			}
			topbarTitleText.setText(topbar_title);
		}

		topbarRightButton = (Button) findViewById(R.id.topbar_btn_right);
		if (null != topbarRightButton) {
			// The right (search) button starts hidden; a subclass calls showTopbarRightButton to
			// reveal it.
			topbarRightButton.setVisibility(View.GONE);
			topbarRightButton.setOnClickListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every onStart, including returns from other screens, so the login check repeats
		// until a user with a non-empty gid is set.
		if (GlobalConfig.LOGIN_USER == null
				|| TextUtils.isEmpty(GlobalConfig.LOGIN_USER.getGid())) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQ_CODE_SHOW_LOGIN);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_CODE_SHOW_LOGIN) {
			// Any result other than RESULT_CANCELED quits the application; a canceled result quits
			// only when no Guest arrives in the "guest" extra, after a failure toast.
			if (resultCode != RESULT_CANCELED) {
				Utily.quitApplication(this);
			} else {
				Guest loginUser = data == null ? null : (Guest) data.getSerializableExtra("guest");
				if (null == loginUser) {
					Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
					Utily.quitApplication(this);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.topbar_layout_left:
		case R.id.topbar_btn_left:
			finish();
			break;
		case R.id.topbar_btn_right:
			// 点击搜索按钮
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void hideTopbarRightButton() {
		if (topbarRightButton != null) {
			topbarRightButton.setVisibility(View.GONE);
		}
	}

	public void hideTopbarLeftButton() {
		if (topbarLeftButton != null) {
			topbarLeftButton.setVisibility(View.GONE);
		}
	}

	public void showTopbarRightButton() {
		if (topbarRightButton != null) {
			topbarRightButton.setVisibility(View.VISIBLE);
		}
	}

	public void showTopbarLeftButton() {
		if (topbarLeftButton != null) {
			topbarLeftButton.setVisibility(View.VISIBLE);
		}
	}

	public void setTopbarTitleCenterHorizontal() {
		if (topbarTitleText != null) {
			ViewGroup.LayoutParams layoutParams = topbarTitleText.getLayoutParams();
			
			// Centering applies only when the title sits in a RelativeLayout; other layout params
			// are left unchanged.
			if (layoutParams instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.RIGHT_OF, -1);
			}
		}
	}
	
	public void setEnableDefaultBackClick(boolean enableDefaultBackClick) {
		this.enableDefaultBackClick = enableDefaultBackClick;
	}
}
