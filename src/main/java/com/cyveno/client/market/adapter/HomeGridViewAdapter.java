/*
 * Feeds a grid of apps, each cell showing a title and an icon. The icon starts as a placeholder
 * and is then handed to ImageCache with the app's icon URL. setData swaps in the caller's list.
 * getView inflates a cell once and reuses it through a ViewHolder stored as the view's tag.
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

import java.util.ArrayList;
import java.util.List;

/**
 * GridView的ListAdapter
 *
 */
public class HomeGridViewAdapter extends BaseAdapter {

	/**
	 * Starts as an empty list, so getCount returns 0 before setData is called.
	 */
	private List<App> appData=new ArrayList<App>();
	private Context context;

	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public HomeGridViewAdapter(Context context) {
		this.context = context;
	}


	/**
	 * 设置数据
	 * @param data
	 */
	public void setData(List<App> data) {
		this.appData = data;
	}

	/**
	 * 取得Item数量.
	 *
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return appData.size();
	}

	/**
	 * 取得Item
	 *
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * 取得Item ID
	 *
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 取得View
	 *
	 * @see android.widget.Adapter#getView(int,
	 *      android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// New cells are inflated and their two child views looked up once; recycled cells return
		// them from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_home_menu_item, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.home_gridview_item_img_icon);
			viewHolder.title = (TextView) convertView.findViewById(R.id.home_gridview_item_item_txt_title);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		App app = appData.get(position);

		viewHolder.title.setText(app.getTitle());

		// Resetting to the placeholder stops a recycled cell from keeping the previous app's icon.
		viewHolder.icon.setImageResource(R.drawable.maintab_icon_bg);
		ImageCache imageCache = new ImageCache();
		imageCache.cacheImage(null, viewHolder.icon, app.getIconUrl());

		return convertView;
	}

	/**
	 * 绑定的控件
	 *
	 */
	private class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
