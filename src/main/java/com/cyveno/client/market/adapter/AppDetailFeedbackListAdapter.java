/*
 * Binds a list of Feedback entries to rows that show author, submit time, text and a five-star
 * rating. setData stores the caller's list, and getCount, getItem and getView all read from it. A
 * change to that list shows up only after the owner has the list view redraw. getView inflates a
 * row once, keeps its child views in a ViewHolder set as the view's tag, and refills text and
 * stars from the entry at that position on every bind.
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
import com.cyveno.client.market.model.Feedback;
import com.cyveno.client.market.util.Utily;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用评论列表Adapter
 * 
 */
public class AppDetailFeedbackListAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Holds the caller's list itself, not a copy. It is null until setData is called, and getCount
	 * reports that as zero rows.
	 */
	private List<Feedback> feedbackData;
	 /**
	  * Rebuilt on every getView call, so it holds only the star views of the row bound last.
	  */
	 List<ImageView> starImgs;

	/**
	 * 构造函数.
	 * 
	 * @param context
	 *            上下文
	 */
	public AppDetailFeedbackListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 数据设置.
	 * 
	 * @param data
	 *            数据
	 */
	public void setData(List<Feedback> data) {
		feedbackData = data;
	}

	/**
	 * 取Item个数.
	 * 
	 * @return Item个数
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return feedbackData == null ? 0 : feedbackData.size();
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
		return feedbackData.get(position);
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
		// Every row reports id 0, so ids cannot tell rows apart.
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
		Feedback data = feedbackData.get(position);
		ViewHolder viewHolder;
		// 默认初始加载
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.view_app_detail_feedback_list_item, null);
			convertView.setTag(viewHolder);

			viewHolder.txtAuther = (TextView) convertView
					.findViewById(R.id.app_detail_feedback_txt_auther);
			viewHolder.txtTime = (TextView) convertView
					.findViewById(R.id.app_detail_feedback_txt_time);
			viewHolder.txtMemo = (TextView) convertView
					.findViewById(R.id.app_detail_feedback_txt_memo);
			viewHolder.star1 = (ImageView) convertView
					.findViewById(R.id.app_detail_feedback_img_start_1);
			viewHolder.star2 = (ImageView) convertView
					.findViewById(R.id.app_detail_feedback_img_start_2);
			viewHolder.star3 = (ImageView) convertView
					.findViewById(R.id.app_detail_feedback_img_start_3);
			viewHolder.star4 = (ImageView) convertView
					.findViewById(R.id.app_detail_feedback_img_start_4);
			viewHolder.star5 = (ImageView) convertView
					.findViewById(R.id.app_detail_feedback_img_start_5);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 当前行的星级图标
		 starImgs=new ArrayList<ImageView>();
		 starImgs.add(viewHolder.star1);
		 starImgs.add(viewHolder.star2);
		 starImgs.add(viewHolder.star3);
		 starImgs.add(viewHolder.star4);
		 starImgs.add(viewHolder.star5);

		// 设置数据
		viewHolder.txtAuther.setText(data.getFeedName());
		viewHolder.txtTime.setText(data.getSubmitTime());
		viewHolder.txtMemo.setText(data.getFeedinfo());
		Utily.showStarLevel("small",starImgs, data.getFeedLevel());

		return convertView;
	}

	/**
	 * 按钮绑定的控件对象
	 * 
	 */
	public static class ViewHolder {
		TextView txtAuther;
		TextView txtTime;
		TextView txtMemo;
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
	
		
	}
}
