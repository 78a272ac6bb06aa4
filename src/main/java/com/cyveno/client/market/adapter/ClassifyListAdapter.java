/*
 * Binds a list of Classify items to rows that show only each item's title. Inflated rows are
 * reused through a ViewHolder kept in the view's tag. setData swaps in the list reference without
 * notifying observers.
 */
package com.cyveno.client.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyveno.client.market.R;
import com.cyveno.client.market.model.Classify;

import java.util.List;

/**
 * 分类列表 ListAdapter
 * 
 */
public class ClassifyListAdapter extends BaseAdapter {

	private Context mContext;

	private List<Classify> data;

	/**
	 * 构造函数.
	 * 
	 * @param context
	 *            上下文
	 */
	public ClassifyListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 数据设置.
	 * 
	 * @param data
	 *            数据
	 */
	public void setData(List<Classify> data) {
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
		// A null list, as before setData is called, counts as zero rows, so the list view asks for
		// no items.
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
		ViewHolder viewHolder;
		// A null convertView means there is no recycled row, so one is inflated and its TextView
		// is cached in a ViewHolder on the tag. A recycled row reuses that holder, which saves a
		// findViewById on every bind.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.view_classify_list_item, null);
			convertView.setTag(viewHolder);
			viewHolder.txtTitle = (TextView) convertView
					.findViewById(R.id.classify_list_txt_title);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The row shows only the title; other Classify fields are not bound.
		viewHolder.txtTitle.setText(data.get(position).getTitle());
		return convertView;
	}

	/**
	 * 按钮绑定的控件对象
	 * 
	 */
	static class ViewHolder {
		TextView txtTitle;
	}
}
