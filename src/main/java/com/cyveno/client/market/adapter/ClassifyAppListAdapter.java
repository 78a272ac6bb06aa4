/*
 * Binds App entries to rows showing an icon, title, memo and a five-star average rating. setData
 * stores the caller's list, and getCount, getItem and getView read from it. getView builds a row
 * once and keeps its child views in a ViewHolder set as the row's tag. On each call it refreshes
 * every field from the app at that position and hands the icon view to a new ImageCache.
 */
package com.cyveno.client.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveno.client.market.R;
import com.cyveno.client.market.cache.ImageCache;
import com.cyveno.client.market.model.App;
import com.cyveno.client.market.util.Utily;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用List ListAdapter
 * 
 */
public class ClassifyAppListAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * The caller's list, stored as given; it is null before setData, and getCount treats that as
	 * zero rows.
	 */
	private List<App> data;

	/**
	 * Replaced on every getView call, so it refers only to the row bound last.
	 */
	List<ImageView> starImgs;

	/**
	 * 构造函数.
	 * 
	 * @param context
	 *            上下文
	 */
	public ClassifyAppListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 数据设置.
	 * 
	 * @param data
	 *            数据
	 */
	public void setData(List<App> data) {
		this.data = data;
	}

	/**
	 * 取Item个数.
	 * 
	 * @return Item个数
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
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
		return data.get(position);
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
		// A constant 0 for every position; rows are reached by index, not by id.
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
		App app = data.get(position);
		ViewHolder viewHolder;
		// 默认初始加载
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.view_classify_app_list_item, null);
			convertView.setTag(viewHolder);
			viewHolder.imgIcon = (ImageView) convertView
					.findViewById(R.id.classify_app_img_icon);
			viewHolder.txtTitle = (TextView) convertView
					.findViewById(R.id.classify_app_txt_title);
			viewHolder.txtMemo = (TextView) convertView
					.findViewById(R.id.classify_app_txt_memo);
			viewHolder.star1 = (ImageView) convertView
					.findViewById(R.id.classify_app_img_start_1);
			viewHolder.star2 = (ImageView) convertView
					.findViewById(R.id.classify_app_img_start_2);
			viewHolder.star3 = (ImageView) convertView
					.findViewById(R.id.classify_app_img_start_3);
			viewHolder.star4 = (ImageView) convertView
					.findViewById(R.id.classify_app_img_start_4);
			viewHolder.star5 = (ImageView) convertView
					.findViewById(R.id.classify_app_img_start_5);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 当前行的星级图标
		starImgs = new ArrayList<ImageView>();
		starImgs.add(viewHolder.star1);
		starImgs.add(viewHolder.star2);
		starImgs.add(viewHolder.star3);
		starImgs.add(viewHolder.star4);
		starImgs.add(viewHolder.star5);

		// The placeholder goes in first because a recycled row may still hold another app's icon.
		// ImageCache.cacheImage is then given that view and the app's icon URL.
		viewHolder.imgIcon.setImageResource(R.drawable.maintab_icon_bg);
		ImageCache imageCache = new ImageCache();
		imageCache.cacheImage(null, viewHolder.imgIcon, app.getIconUrl());
		viewHolder.txtTitle.setText(app.getTitle());
		viewHolder.txtMemo.setText(app.getMemo());
		Utily.showStarLevel("small", starImgs, app.getAvgLevel());

		return convertView;
	}

	/**
	 * 按钮绑定的控件对象
	 * 
	 */
	static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtMemo;
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
	}
}
