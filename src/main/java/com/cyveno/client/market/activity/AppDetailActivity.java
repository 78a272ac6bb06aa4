/*
 * Shows one market app's detail screen and lets the user download, upgrade, open or review it. The
 * app id from the launching intent drives a detail request, whose JSON reply fills the header and
 * the info tab, and a feedback tab built on first use fetches its own list. Every server call goes
 * through one BusinessRequest with this activity as listener, and businessRequestDidFinish
 * dispatches the reply by request code. Download replies hand the URL to DownloadManager, whose
 * status callbacks move the progress bar and start the install. Installed package names and
 * version codes are re-read on create and resume to choose between the Download, Open and Upgrade
 * buttons.
 */
package com.cyveno.client.market.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.adapter.AppDetailFeedbackListAdapter;
import com.cyveno.client.market.cache.ImageCache;
import com.cyveno.client.market.custom.MessageDialog;
import com.cyveno.client.market.custom.WaittingDialog;
import com.cyveno.client.market.download.DownloadListener;
import com.cyveno.client.market.download.DownloadManager;
import com.cyveno.client.market.helper.DataParserHelper;
import com.cyveno.client.market.httprequest.BusinessRequest;
import com.cyveno.client.market.httprequest.BusinessRequestError;
import com.cyveno.client.market.listener.BusinessRequestListener;
import com.cyveno.client.market.listener.MessageDialogListener;
import com.cyveno.client.market.listener.WaitCancelListener;
import com.cyveno.client.market.model.App;
import com.cyveno.client.market.model.Feedback;
import com.cyveno.client.market.util.Encrypt;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.NetworkUtil;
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

public class AppDetailActivity  extends ParentActivity implements View.OnClickListener,BusinessRequestListener,WaitCancelListener,MessageDialogListener,DownloadListener{
	
	/**
	 * Read from the intent extra "appId" in onCreate and sent with every request; it is also
	 * forwarded to FeedbackActivity. Bundle.getInt yields 0 when the key is absent.
	 */
	Integer appId;
	private WaittingDialog waittingDialog=new WaittingDialog();	
	private MessageDialog messageDialog=new MessageDialog();	
	/**
	 * One request object serves all four calls, so onWaittingCancel can cancel whichever is in
	 * flight; replies come back in businessRequestDidFinish tagged with their request code.
	 */
	private BusinessRequest busiRequest=new BusinessRequest();
	Button btnDown,btnOpen, btnUpgrade, btnBack;
	View appInfoView,feedbackView;
	ImageView imgIcon,imgScreenshot1,imgScreenshot2;
	ImageView imgAppInfoUnderline,imgFeedbackUnderline;
	TextView txtName,txtShortMemo,txtSize,txtMemo,txtVersionName,txtSize2,txtLabelInfo,txtLabelFeedback,
					 txtDev, txtRunRequire, txtCatalogName;
	ProgressBar downProBar;
	TextView txtPercent;
	LinearLayout infoContainerLayout;
	/**
	 * Null until the detail reply is parsed; onResume, downloadApp and the star setup check for
	 * null, while the download and launcher reply branches use it directly.
	 */
	App app;
	boolean appInstalled=false;
	/**
	 * Comma-joined installed package names from loadInstalledAppPackageNames, searched by
	 * checkCurrentAppIsInstalled.
	 */
	String installedPackageName;
	/**
	 * Remembers the active tab so that onStart re-shows the info tab only when it was the one
	 * selected; returning to the screen keeps the feedback tab otherwise.
	 */
	boolean appInfoLabelSelected=true;
	
	ImageView imgFeedbackStarLevel1,imgFeedbackStarLevel2,imgFeedbackStarLevel3,
		imgFeedbackStarLevel4,imgFeedbackStarLevel5;
	List<ImageView> starImgs;
	Button btnFeedback;
	List<Feedback> feedbackData;
	AppDetailFeedbackListAdapter feedbackListAdapter;	
	ListView feedbackList;
	LinearLayout layoutNodata;
	
	/**
	 * Installed package name mapped to its installed versionCode, refilled together with
	 * installedPackageName and compared with the server's version to decide on Upgrade.
	 */
	Map<String, Integer> appVersionCodeMap = new HashMap<String, Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title=getString(R.string.view_title_app_detail);
		setCustomContentView(R.layout.view_app_detail, title);
		
		Intent i = getIntent();
		appId = i.getExtras().getInt("appId");
		
		// Views are looked up before the package list is loaded; the first detail request starts
		// from onStart, after this method returns.
		initView();
		/*取得安装的APP*/
		installedPackageName = loadInstalledAppPackageNames();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if(appInfoLabelSelected){
			// Runs on every start, but initAppInfoView inflates the tab and requests details only
			// the first time; later calls just re-attach the kept view.
			initAppInfoView();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Before the first detail reply there is nothing to compare, and that reply runs the check
		// itself; after it, resume refreshes the buttons for installs or removals made while away,
		// such as after installApk.
		if(app!=null) {
			/*取得安装的APP*/
			installedPackageName = loadInstalledAppPackageNames();
			checkCurrentAppIsInstalled(app);
		}
	}
	
	/*获得当前安装的APP包名，以逗号分隔*/
	private String loadInstalledAppPackageNames(){
		boolean queryFlag = false;
		StringBuilder sb = new StringBuilder();
		// Cleared first so packages removed since the last call do not keep an old version code.
		appVersionCodeMap.clear();
		List<Map<String, Object>> dataList = Utily.queryInstalledPackages(this, queryFlag);
		
		for(Map<String, Object> map:dataList){
			
			// Each entry must hold a String under "packageName" and an Integer under
			// "versionCode"; other types fail these casts.
			String packageName = (String)map.get("packageName");
			sb.append(packageName + ",");
			
			appVersionCodeMap.put(packageName, (Integer)map.get("versionCode"));
		}
		
		String pkgNames = sb.toString();
		
		// Drops the trailing separator, e.g. "com.a,com.b," becomes "com.a,com.b"; with no
		// packages the result is the empty string.
		if(pkgNames.endsWith(",")){
			pkgNames = pkgNames.substring(0, pkgNames.length()-1);
		}
		
		return pkgNames;
	}
	
	
	private void initView(){
		btnBack=(Button)findViewById(R.id.topbar_btn_left);
		btnBack.setOnClickListener(this);
		
		btnDown=(Button)findViewById(R.id.app_btn_down);
		btnDown.setOnClickListener(this);
		// Download, Open and Upgrade each get a state drawable built from their normal and pressed
		// images.
		btnDown.setBackgroundDrawable(Utily.getStateDrawable(R.drawable.app_btn_down, R.drawable.app_btn_down_press, -1));
		
		btnOpen=(Button)findViewById(R.id.app_btn_open);
		btnOpen.setOnClickListener(this);
		btnOpen.setBackgroundDrawable(Utily.getStateDrawable(R.drawable.app_btn_open, R.drawable.app_btn_open_press, -1));
		
		
		btnUpgrade=(Button)findViewById(R.id.app_btn_upgrade);
		btnUpgrade.setOnClickListener(this);
		btnUpgrade.setBackgroundDrawable(Utily.getStateDrawable(R.drawable.app_btn_upgrade, R.drawable.app_btn_upgrade_press, -1));
		
		imgIcon=(ImageView)findViewById(R.id.app_img_icon);
		imgAppInfoUnderline=(ImageView)findViewById(R.id.app_detail_img_appinfo_underline);
		imgFeedbackUnderline=(ImageView)findViewById(R.id.app_detail_img_feedback_underline);
		
		txtName=(TextView)findViewById(R.id.app_txt_name);
		txtShortMemo=(TextView)findViewById(R.id.app_txt_shortmemo);
		txtSize=(TextView)findViewById(R.id.app_txt_size);
		txtLabelInfo=(TextView)findViewById(R.id.app_txt_info);
		txtLabelInfo.setOnClickListener(this);
		
		txtLabelFeedback=(TextView)findViewById(R.id.app_txt_feedback);
		txtLabelFeedback.setOnClickListener(this);
		
		downProBar=(ProgressBar)findViewById(R.id.app_detail_probar);
		txtPercent=(TextView)findViewById(R.id.app_detail_txt_percent);
		
		// Both stay hidden until downloadApp shows them for the first download.
		downProBar.setVisibility(View.GONE);
		txtPercent.setVisibility(View.GONE);
		
		infoContainerLayout=(LinearLayout)findViewById(R.id.app_detail_info_container);
	}
	
	private void initAppInfoView(){
		
		// The inflated tab is kept after the first build, so switching tabs neither re-inflates
		// nor re-requests the details.
		if(appInfoView==null){
			/*创建视图*/
			appInfoView = LayoutInflater.from(this).inflate(R.layout.view_app_detail_appinfo, null);
			
			imgScreenshot1 = (ImageView) appInfoView.findViewById(R.id.app_screenshort1);
			imgScreenshot2 = (ImageView) appInfoView.findViewById(R.id.app_screenshort2);
			txtMemo = (TextView) appInfoView.findViewById(R.id.app_txt_memo);
			txtVersionName = (TextView) appInfoView.findViewById(R.id.app_txt_version_name);
			txtCatalogName = (TextView) appInfoView.findViewById(R.id.app_txt_catalog);
			txtSize2=(TextView)appInfoView.findViewById(R.id.app_txt_size2);
			/*应用开发商*/
			txtDev = (TextView) appInfoView.findViewById(R.id.app_txt_appdev);
			/*运行环境*/
			txtRunRequire = (TextView) appInfoView.findViewById(R.id.app_txt_run_require);
			
			/*获取应用详细信息*/
			requestAppInfoData();
		}
	
		imgAppInfoUnderline.setVisibility(View.VISIBLE);
		imgFeedbackUnderline.setVisibility(View.GONE);

		// The container shows one tab at a time; the kept view must be detached before re-adding,
		// because adding a view that still has a parent throws IllegalStateException.
		infoContainerLayout.removeAllViews();
		infoContainerLayout.addView(appInfoView);
	}
	
	private void initFeedbackView(){
		if(feedbackView==null){
			feedbackView = LayoutInflater.from(this).inflate(R.layout.view_app_detail_feedback, null);
			
			/*反馈星级视图*/
			imgFeedbackStarLevel1 = (ImageView) feedbackView.findViewById(R.id.app_detail_feedback_img_start1);
			imgFeedbackStarLevel2 = (ImageView) feedbackView.findViewById(R.id.app_detail_feedback_img_start2);
			imgFeedbackStarLevel3 = (ImageView) feedbackView.findViewById(R.id.app_detail_feedback_img_start3);
			imgFeedbackStarLevel4 = (ImageView) feedbackView.findViewById(R.id.app_detail_feedback_img_start4);
			imgFeedbackStarLevel5 = (ImageView) feedbackView.findViewById(R.id.app_detail_feedback_img_start5);
			starImgs = new ArrayList<ImageView>();
			starImgs.add(imgFeedbackStarLevel1);
			starImgs.add(imgFeedbackStarLevel2);
			starImgs.add(imgFeedbackStarLevel3);
			starImgs.add(imgFeedbackStarLevel4);
			starImgs.add(imgFeedbackStarLevel5);
			// Stars are set once when the tab is built, from the average level or 0 if the detail
			// reply has not arrived; they are not refreshed later.
			Utily.showStarLevel("middle",starImgs,app==null ? 0 : app.getAvgLevel());
			
			/*我的反馈*/
			btnFeedback = (Button) feedbackView.findViewById(R.id.app_detail_feedbak_btn_feedback);
			btnFeedback.setOnClickListener(this);
			
			layoutNodata=(LinearLayout)feedbackView.findViewById(R.id.app_detail_feedback_layout_nodata);
			
			feedbackListAdapter=new AppDetailFeedbackListAdapter(this);
			// feedbackData is normally still null here; the rows appear once the feedback reply
			// sets it and showFeedbackData passes it to the adapter again.
			feedbackListAdapter.setData(feedbackData);
			
			feedbackList=(ListView)feedbackView.findViewById(R.id.app_detail_feedback_list);
			feedbackList.setAdapter(feedbackListAdapter);
			
			// Feedback is requested only once per activity instance, so it is not reloaded when
			// returning from FeedbackActivity.
			requestFeedbackData();
		}
		
		infoContainerLayout.removeAllViews();
		infoContainerLayout.addView(feedbackView);
		
		imgAppInfoUnderline.setVisibility(View.GONE);
		imgFeedbackUnderline.setVisibility(View.VISIBLE);
	}
	
	private void requestAppInfoData(){
		// Shared request pattern: a cancellable spinner with this activity as cancel listener,
		// "gid" only for a logged-in user, "appId" always; businessRequestDidFinish dismisses the
		// spinner.
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		List<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
		/*用户id*/
		if (GlobalConfig.LOGIN_USER != null) {
			requestParameters.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER.getGid() + ""));
		}
		/*应用id*/
		requestParameters.add(new BasicNameValuePair("appId", String.valueOf(appId)));
		this.busiRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_APP_DETAIL, Utily.getServerUrl(GlobalConfig.URL_APP_DETAIL), requestParameters);
	}
	
	private void requestFeedbackData(){
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		List<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
		/*用户id*/
		if (GlobalConfig.LOGIN_USER != null) {
			requestParameters.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER.getGid() + ""));
		}
		/*应用id*/
		requestParameters.add(new BasicNameValuePair("appId", String.valueOf(appId)));
		this.busiRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_APP_FEEDBACK, Utily.getServerUrl(GlobalConfig.URL_APP_FEEDBACK), requestParameters);
	}
	
	private void downloadApp(){
		// Progress strictly between 0 and 100 means a transfer is under way, so further taps are
		// ignored; 0 after a reset or 100 when finished allows a new download.
		if (downProBar.getProgress() > 0 && downProBar.getProgress() < 100) {
			return;
		} else {
			// The URL is checked before contacting the server because the later file transfer uses
			// app.getDownUrl(), not anything from the download reply.
			if(app==null || TextUtils.isEmpty(app.getDownUrl())){
				Toast.makeText(this, "APP下载地址无效", Toast.LENGTH_LONG).show();
				return;
			}
			waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
			downProBar.setVisibility(View.VISIBLE);
			txtPercent.setVisibility(View.VISIBLE);
			List<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
			/*用户id*/
			if (GlobalConfig.LOGIN_USER != null) {
				requestParameters.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER.getGid() + ""));
			}
			/*应用id*/
			requestParameters.add(new BasicNameValuePair("appId", String.valueOf(appId)));
			// This only calls the download endpoint; the file transfer starts in the
			// REQUEST_APP_DOWNLOAD branch of businessRequestDidFinish.
			this.busiRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_APP_DOWNLOAD, Utily.getServerUrl(GlobalConfig.URL_APP_DOWNLOAD), requestParameters);
		}
	}
	/**
	 * 启动APP，获得eda token
	 */
	private void laucherApp(){
		waittingDialog.show(this, this, WaittingDialog.STYLE_SPINNER);
		List<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
		/*用户id*/
		if (GlobalConfig.LOGIN_USER != null) {
			requestParameters.add(new BasicNameValuePair("gid", GlobalConfig.LOGIN_USER.getGid() + ""));
		}
		/*应用id*/
		requestParameters.add(new BasicNameValuePair("appId", String.valueOf(appId)));
		// The reply carries the authCode and apiKey that generateTokenForApp combines with the
		// user's token before launching.
		this.busiRequest.request(this, GlobalConfig.BusinessRequestCode.REQUEST_APP_LAUCHER, Utily.getServerUrl(GlobalConfig.URL_APP_LAUCHER), requestParameters);
	}
	
	private void showAppInfoData(App app){
		if(app!=null){
			double fileSize=app.getFileSize();
			// Bytes to megabytes, e.g. 5242880 bytes gives 5.0 before formatting with two as the
			// digits argument.
			fileSize=fileSize/1024/1024;//转换为MB
			String strFileSize=Utily.formatNumber(fileSize,2)+" MB";
			
			txtName.setText(app.getTitle());
			txtShortMemo.setText(app.getShortmemo());
			txtMemo.setText(app.getMemo());
			txtSize.setText("大小：" + strFileSize);
			txtSize2.setText(strFileSize);
			txtVersionName.setText(app.getVersionName());
			txtDev.setText(app.getDev());
			txtRunRequire.setText(app.getRunRequire());
			txtCatalogName.setText(app.getCatalogName());
			if(!TextUtils.isEmpty(app.getIconUrl())){
				// A new ImageCache loads each image; an empty URL skips the call and the view
				// keeps whatever image it already has.
				new ImageCache().cacheImage(null, imgIcon, app.getIconUrl());
			}
			if(!TextUtils.isEmpty(app.getScreenshot1())){
				new ImageCache().cacheImage(null, imgScreenshot1, app.getScreenshot1());
			}
			if(!TextUtils.isEmpty(app.getScreenshot2())){
				new ImageCache().cacheImage(null, imgScreenshot2, app.getScreenshot2());
			}
			checkCurrentAppIsInstalled(app);
		}
	}
	
	private void checkCurrentAppIsInstalled(App app) {
		
		if(installedPackageName==null){
			this.appInstalled=false;
		}else{
			String currentAppPackageName=app.getPackageName();
			// Wrapping both sides in commas makes the match exact per entry: in "com.a.bc,com.x",
			// ",com.a.bc," is found but ",com.a.b," is not, so a name that is a prefix of another
			// does not match.
			this.appInstalled=(","+installedPackageName+",").contains(","+currentAppPackageName+",");
			if(this.appInstalled){
				btnOpen.setVisibility(View.VISIBLE);
				btnDown.setVisibility(View.GONE);
				
			}else{
				btnOpen.setVisibility(View.GONE);
				btnDown.setVisibility(View.VISIBLE);
			}
			
			/*服务器返回的VersionCode值 */
			int versionCode = app.getVersionCode();
			/*安装版本小于服务器返回的版本时显示【更新】按钮*/
			Integer vcode = appVersionCodeMap.get(app.getPackageName());
			// Upgrade appears only when the package is installed and its code is lower, e.g.
			// installed 3 and server 5; an equal code or a missing entry hides it. It is shown
			// alongside Open.
			if(vcode!=null && vcode<versionCode){
				btnUpgrade.setVisibility(View.VISIBLE);
			}else{
				btnUpgrade.setVisibility(View.GONE);
			}
		}
	}
	
	private void showFeedbackData(){
		// Called right after feedbackData is assigned, so the list is non-null here; an empty list
		// shows the no-data layout.
		if(feedbackData.size()>0){
			layoutNodata.setVisibility(View.GONE);
		}else{
			layoutNodata.setVisibility(View.VISIBLE);
		}
		
		feedbackListAdapter.setData(feedbackData);
		feedbackListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onWaittingCancel() {
		this.waittingDialog.dismiss();
		// Dismissing the spinner alone would leave the request running, so the shared request is
		// cancelled too.
		busiRequest.cancel();
	}

	@Override
	public void businessRequestDidFinish(int errorCode, GlobalConfig.BusinessRequestCode listenerID, String responseString) {
		waittingDialog.dismiss();
		LogUtil.i("app detail businessRequestDidFinish : " + responseString);
		if (errorCode == BusinessRequestError.SUCCESS) {
			JSONObject data;
			try {
				data = new JSONObject(responseString);
				int retCode = data.getInt("retcode");
				// Any non-success retcode shows the same message whatever the request was; tag -1
				// makes the dialog click just dismiss it.
				if (retCode != GlobalConfig.RESULT_CODE_SUCCESS) {
					messageDialog.tag=-1;
					String message = "加载APP数据失败。";
					messageDialog.showDialogOK(this, message, this);
				} else {
					if(listenerID==GlobalConfig.BusinessRequestCode.REQUEST_APP_DETAIL){
						JSONObject jsondata = data.getJSONObject("retdata");
						if (jsondata != null) {
							// Each detail reply replaces app and refreshes every header and info
							// field and the buttons.
							app = DataParserHelper.parseApp(jsondata);
							showAppInfoData(app);
						}
					}else if(listenerID==GlobalConfig.BusinessRequestCode.REQUEST_APP_FEEDBACK){
						JSONObject pagingInfo = data.getJSONObject("retdata");
						if (pagingInfo != null) {
							// Feedback replies nest the list as retdata.data; the parsed list
							// replaces the previous one.
							JSONArray jsonAry = pagingInfo.getJSONArray("data");
							feedbackData = DataParserHelper.parseFeedbackList(jsonAry);
							showFeedbackData();
						}
					}else if(listenerID==GlobalConfig.BusinessRequestCode.REQUEST_APP_DOWNLOAD){
						// The bar is reset so downloadApp's in-progress guard is clear, the
						// manager is set up with this activity as listener, and the current
						// millisecond time makes each saved file name distinct.
						downProBar.setProgress(0);
						DownloadManager.initDownloadinfo(this);
						DownloadManager.setDownloadListener(this);
						String filename = System.currentTimeMillis() + ".apk";
						DownloadManager.addTask(app.getDownUrl(), filename);
					}else if(listenerID==GlobalConfig.BusinessRequestCode.REQUEST_APP_LAUCHER){
						// Launching needs a package name; the base parameters from
						// buildLaucherAppParams get a "token" built from the reply's authCode and
						// apiKey.
						String packageName = this.app.getPackageName();
						if(!TextUtils.isEmpty(packageName)){
							Map<String, String> params = GlobalConfig.buildLaucherAppParams();
							JSONObject retdata = data.getJSONObject("retdata");
							String authCode = retdata.getString("authCode");
							String apiKey = retdata.getString("apiKey");
							String newToken = generateTokenForApp(authCode, apiKey);
							
							params.put("token", newToken);
							Utily.launchApk(this, packageName, params);
						}
					}
				}
			} catch (JSONException e) {
				// Parse errors are only printed; the spinner is already dismissed, so the screen
				// stays as it was.
				e.printStackTrace();
			}
		} else {
			messageDialog.tag=-1;
			// A transport failure shows the generic fetch-failure message with tag -1.
			messageDialog.showDialogOK(this, getResources().getString(R.string.get_json_fail), this);
		}
		
	}
	/** 生成新的eda token，用于启动APP */
	 private String generateTokenForApp(String authCode, String apiKey){
		// Returns "" when nobody is logged in. The stored token is returned unchanged when
		// authCode, apiKey or the token is empty, or when the decrypted token does not split into
		// exactly three fields; otherwise "g,t,r" becomes "g,t,r,authCode,apiKey,userCode" and is
		// encrypted again.
		String newToken = "";
		if(GlobalConfig.LOGIN_USER==null){
			/*未登录用户，返回空token*/
			newToken = "";
		}else{
			newToken = GlobalConfig.LOGIN_USER.getToken();
			if(!TextUtils.isEmpty(authCode)
					&& !TextUtils.isEmpty(apiKey)
					&& !TextUtils.isEmpty(newToken)){
				String tokenInfo = Encrypt.decrypt(newToken, null);
				String[] data = tokenInfo.split(",");
				if(data.length==3){
					String gid = data[0];
					String loginTime = data[1];
					String random = data[2];
					StringBuilder sb = new StringBuilder(gid);
					sb.append(",").append(loginTime);
					sb.append(",").append(random);
					sb.append(",").append(authCode);
					sb.append(",").append(apiKey);
					sb.append(",").append(GlobalConfig.LOGIN_USER.getCode());
					newToken = Encrypt.encrypt(sb.toString(), null);
				}
			}
		}
		return newToken;
	 }

	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which) {
		waittingDialog.dismiss();
		// Tag 1 finishes the activity, tag 100 is the mobile-network confirmation, where which 0
		// proceeds with downloadApp, and any other tag only dismisses the dialog.
		if(messageDialog.tag==1){
			finish();
		}else if(messageDialog.tag==100){
			/*使用移动网络下载确认对话框按钮*/
			if(which==0){
				//which==0表示Positive按钮，即确定下载
				downloadApp();
			}
		}else{
			dialog.dismissMessageDialog();
		}	
	}
	
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.app_btn_down:
		case R.id.app_btn_upgrade:
			/*移动网络弹出提示窗*/
			if(!NetworkUtil.isDefaultWifi(this)){
				messageDialog.tag=100;
				String message="";
				if(v.getId()==R.id.app_btn_down){
					message="将使用移动网络下载，需要消耗较大流量，请确认";
				}else if(v.getId()==R.id.app_btn_upgrade){
					message="将使用移动网络升级，需要消耗较大流量，请确认";
				}
				messageDialog.showDialogOKCancel(this, message, this);
			}else{
				downloadApp();
			}
		break;
		/*启动APP*/
		case R.id.app_btn_open:
			laucherApp();
		break;
		/*APP详情*/
		case R.id.app_txt_info:
			appInfoLabelSelected=true;
			initAppInfoView();
		break;
		/*反馈*/
		case R.id.app_txt_feedback:
			appInfoLabelSelected=false;
			initFeedbackView();
			break;
		/*添加反馈*/
		case R.id.app_detail_feedbak_btn_feedback:
			Intent intent = new Intent(this, FeedbackActivity.class);
			// FeedbackActivity receives the same app id so the new feedback is tied to this app.
			intent.putExtra("appId", appId);
			startActivity(intent);
		break;
	  }
	}
	
	@Override
	public void onDownloadStatusChanged(Object tag,int index,int status,int percent,String filePath) {
	
		// Status 10 resets the bar, 3 shows the percent, 5 passes filePath to installApk, and 1, 0
		// or 6 show a storage failure dialog; other statuses are ignored.
		if(status==10){
			
			downProBar.setProgress(0);
			
		}else if(status==3){
			
			downProBar.setProgress(percent);
			txtPercent.setText(""+percent+"%");
			
		}else if(status==5){
			Utily.installApk(this, filePath);
			
		}else if ((status == 1) || (status == 0) || (status == 6)) {
			// The dialog cannot be closed by an outside touch or the back key, and its click
			// listener does nothing.
			MessageDialog msgDialog = new MessageDialog();
			msgDialog.setCanTouchOutside(false);
			msgDialog.showDialogOK(this, "下载失败，请确认是否安装SD卡或SD卡是否还有剩余存储空间", new MessageDialogListener() {
				@Override
				public void onMessageDialogClick(MessageDialog dialog, int which) {
				}
			});
			msgDialog.setDialogOKOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {//禁用返回键
						return true;
					} else {
						return false;
					}
				}
			});
		}
		
	}
	
	@Override
	public void onStop() {
		// Downloads are stopped whenever the activity stops, for example when another activity
		// covers it, before the superclass handles onStop.
		DownloadManager.quitAllDownload();
		super.onStop();
	}

}
