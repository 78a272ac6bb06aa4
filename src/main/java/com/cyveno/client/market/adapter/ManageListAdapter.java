/*
 * Lists apps with an icon, title, memo, five stars, a new-version label and a remove button.
 * Before the list draws, the owner must call setData and setAppVersionCodeMap, because getView
 * reads both. The map is keyed by package name and supplies a version code to compare with each
 * app's getVersionCode. Each bind gives the remove button a new RemoveButtonClickListener holding
 * that row's app. The listener asks for confirmation, calls Utily.uninstallApk, then drops the app
 * from appData, the same list the owner passed in.
 */
package com.cyveno.client.market.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveno.client.market.R;
import com.cyveno.client.market.activity.ManageActivity;
import com.cyveno.client.market.cache.ImageCache;
import com.cyveno.client.market.custom.MessageDialog;
import com.cyveno.client.market.listener.MessageDialogListener;
import com.cyveno.client.market.model.App;
import com.cyveno.client.market.util.Utily;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用List ListAdapter
 * 
 */
public class ManageListAdapter extends BaseAdapter {

	private ManageActivity mContext;

	/**
	 * The owner's list, shared by reference, so the remove listener deletes from it directly. It
	 * is null before setData, which counts as zero rows.
	 */
	private List<App> appData;

	 List<ImageView> starImgs;
	 
	 /**
	  * Maps package name to version code for the comparison in getView. A row whose package has no
	  * entry shows no label.
	  */
	 Map<String, Integer> appVersionCodeMap;
	 
	 
	 /**
	  * Holds the app of whichever row getView bound last.
	  */
	 App currentApp;

	/**
	 * 构造函数.
	 * 
	 * @param context
	 *            上下文
	 */
	public ManageListAdapter(ManageActivity context) {
		mContext = context;
	}

	/**
	 * 数据设置.
	 * 
	 * @param data
	 *            数据
	 */
	public void setData(List<App> data) {
		this.appData = data;
	}

	/**
	 * 取Item个数.
	 * 
	 * @return Item个数
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return appData == null ? 0 : appData.size();
	}

	/**
	 * 取Item.
	 * 
	 * @param position
	 *            位置
	 * @return Item位置
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return appData.get(position);
	}

	/**
	 * 取Item ID
	 * 
	 * @param position
	 *            位置
	 * @return Item ID
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 取View
	 * 
	 * @param position
	 *            位置
	 * @param convertView
	 *            View
	 * @param parent
	 *            ViewGroup
	 * @return View
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		App app = appData.get(position);
		currentApp = app;
		ViewHolder viewHolder;
		// 默认初始加载
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.view_manage_list_item, null);
			convertView.setTag(viewHolder);
			viewHolder.imgIcon = (ImageView) convertView
					.findViewById(R.id.manage_img_icon);
			viewHolder.txtTitle = (TextView) convertView
					.findViewById(R.id.manage_txt_title);
			viewHolder.txtMemo = (TextView) convertView
					.findViewById(R.id.manage_txt_memo);
			viewHolder.btnRemove = (Button) convertView
					.findViewById(R.id.manage_btn_remove);
			// The pressed-state background is built once per inflated view, because it does not
			// depend on the row's app.
			viewHolder.btnRemove.setBackgroundDrawable(Utily.getStateDrawable(
					R.drawable.manage_btn_remove_bg,
					R.drawable.manage_btn_remove_bg_press, -1));

			viewHolder.star1 = (ImageView) convertView
					.findViewById(R.id.manage_img_start_1);
			viewHolder.star2 = (ImageView) convertView
					.findViewById(R.id.manage_img_start_2);
			viewHolder.star3 = (ImageView) convertView
					.findViewById(R.id.manage_img_start_3);
			viewHolder.star4 = (ImageView) convertView
					.findViewById(R.id.manage_img_start_4);
			viewHolder.star5 = (ImageView) convertView
					.findViewById(R.id.manage_img_start_5);

			viewHolder.txtNewVersion=(TextView)convertView.findViewById(R.id.manage_txt_new_version);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 卸载按钮绑定当前行的应用
		viewHolder.btnRemove
				.setOnClickListener(new RemoveButtonClickListener(app));

		// 当前行的星级图标
		starImgs = new ArrayList<ImageView>();
		starImgs.add(viewHolder.star1);
		starImgs.add(viewHolder.star2);
		starImgs.add(viewHolder.star3);
		starImgs.add(viewHolder.star4);
		starImgs.add(viewHolder.star5);

		viewHolder.imgIcon.setImageResource(R.drawable.maintab_icon_bg);
		ImageCache imageCache = new ImageCache();
		imageCache.cacheImage(null, viewHolder.imgIcon, app.getIconUrl());
		viewHolder.txtTitle.setText(app.getTitle());
		viewHolder.txtMemo.setText(app.getMemo());
		Utily.showStarLevel("small", starImgs, app.getAvgLevel());
		
		
		// The label shows only when the map has the package and its code is lower than the listed
		// one. With 3 installed and 5 listed it is VISIBLE; equal codes, or a package missing from
		// the map, set it to GONE.
		int versionCode=app.getVersionCode();
		Integer vcode=appVersionCodeMap.get(app.getPackageName());
		if(vcode!=null && vcode<versionCode){
			viewHolder.txtNewVersion.setVisibility(View.VISIBLE);
		}else{
			viewHolder.txtNewVersion.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	/**
	 * Must be called before the list is drawn, since getView reads the map for every row.
	 */
	public void setAppVersionCodeMap(Map<String, Integer> appVersionCodeMap){
		this.appVersionCodeMap=appVersionCodeMap;
	}
	/**
	 * 按钮绑定的控件对象
	 * 
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtMemo;
		TextView txtNewVersion;

		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;

		Button btnRemove;
	}

	/**
	 * 卸载按钮的监听器
	 * 
	 */
	private class RemoveButtonClickListener implements View.OnClickListener,
			MessageDialogListener {

		/**
		 * MessageDialog
		 */
		private MessageDialog messageDialog = new MessageDialog();

		private App app;

		/**
		 * Each listener owns its row's app and its own MessageDialog, so confirmations for
		 * different rows share no state.
		 */
		RemoveButtonClickListener(App app) {
			this.app = app;
		}

		/**
		 * OnCLick事件
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.manage_btn_remove:
				// 弹出check的对话框
				messageDialog.tag = 10;
				String message = "确定卸载当前APP吗？";
				// Tag 10 marks the dialog as the uninstall confirmation, and onMessageDialogClick
				// checks it before acting.
				messageDialog.showDialogOKCancel(mContext, message, this);
				break;

			}
		}

		/**
		 * 信息框的点击事件
		 * 
		 * @param dialog
		 *            信息框
		 * @param which
		 *            点击的按钮
		 */
		@Override
		public void onMessageDialogClick(MessageDialog dialog, int which) {

			// Only the confirmation dialog is handled. which 0 is the left OK button; any other
			// value, such as cancel or back, does nothing.
			if (messageDialog.tag == 10) {
				// 卸载确认
				// 左按钮 OK
				if (which == 0) {

					// 卸载应用并从列表中移除
					String packageName = app.getPackageName();
					// The uninstall starts first. Then rows whose package name matches are removed
					// from appData, and the list is notified after each removal.
					Utily.uninstallApk(mContext, packageName);
					
					for(int i=0;i<appData.size();i++){
						App ap=appData.get(i);
						if(ap.getPackageName().equals(packageName)){
							appData.remove(i);
							notifyDataSetChanged();
							
						}
					}
				} else {

					return;
				}
			} 
		}
	}
}
