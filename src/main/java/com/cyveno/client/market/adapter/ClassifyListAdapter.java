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
 * 分类列表Adapter
 * 
 */
public class ClassifyListAdapter extends BaseAdapter {

	private Context mContext;

	private List<Classify> data;

	public ClassifyListAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<Classify> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txtTitle;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_classify_list_item, null);
			txtTitle = (TextView) convertView.findViewById(R.id.classify_list_txt_title);
			convertView.setTag(txtTitle);
		} else {
			txtTitle = (TextView) convertView.getTag();
		}
		txtTitle.setText(data.get(position).getTitle());
		return convertView;
	}
}
