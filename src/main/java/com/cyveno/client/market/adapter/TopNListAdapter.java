/*
 * Binds a list of App records to list rows, each showing an icon, a title, a memo and a five-star
 * rating. Callers supply the list through setData. getCount treats a null list as empty, but
 * getItem and getView index into it directly. getView reuses recycled rows through the ViewHolder
 * kept in the row's tag, shows a placeholder icon, and starts an ImageCache load that replaces it
 * later. It then hands the five star views to Utily.showStarLevel.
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

public class TopNListAdapter extends BaseAdapter {
	/**
	 * Holds the row's child views so a recycled row is bound without repeating findViewById;
	 * getView stores it as the row view's tag.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle, txtMemo;
		ImageView star1, star2, star3, star4, star5;
	}

	private Context mContext;
	private List<App> appData;

	public TopNListAdapter(Context context) {
		this.mContext = context;

	}

	public void setData(List<App> data) {
		this.appData = data;
	}

	public int getCount() {
		return appData == null ? 0 : appData.size();
	}

	public Object getItem(int position) {
		return appData.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Rebuilt on each getView call from the holder being bound, so it only ever holds the current
	 * row's five stars.
	 */
	List<ImageView> starImgs;

	public View getView(int position, View convertView, ViewGroup parent) {
		App app=appData.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.view_topn_list_item, null);
			// The tag is set before the fields are filled, which works because the same holder
			// object is stored and then populated.
			convertView.setTag(holder);
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.topn_img_icon);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.topn_txt_title);
			holder.txtMemo = (TextView) convertView
					.findViewById(R.id.topn_txt_memo);

			holder.star1 = (ImageView) convertView
					.findViewById(R.id.topn_img_start_1);
			holder.star2 = (ImageView) convertView
					.findViewById(R.id.topn_img_start_2);
			holder.star3 = (ImageView) convertView
					.findViewById(R.id.topn_img_start_3);
			holder.star4 = (ImageView) convertView
					.findViewById(R.id.topn_img_start_4);
			holder.star5 = (ImageView) convertView
					.findViewById(R.id.topn_img_start_5);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// star views of the row being bound, also for recycled rows
		starImgs = new ArrayList<ImageView>();
		starImgs.add(holder.star1);
		starImgs.add(holder.star2);
		starImgs.add(holder.star3);
		starImgs.add(holder.star4);
		starImgs.add(holder.star5);

		// The placeholder goes in first so a recycled row does not keep showing the previous app's
		// icon while the new one loads.
		holder.imgIcon.setImageResource(R.drawable.maintab_icon_bg);
		// A new ImageCache per bind with no listener; when the load succeeds, its handler sets the
		// image itself, and only if the view's class is exactly ImageView.
		new ImageCache().cacheImage(null, holder.imgIcon, app.getIconUrl());

		holder.txtTitle.setText(app.getTitle());
		holder.txtMemo.setText(app.getMemo());

		Utily.showStarLevel("small", starImgs, app.getAvgLevel());
		return convertView;
	}
}
