package com.cyveno.client.market.listener;

/**
 * 
 * 
 * Description: 设置广告条相关事件
 */
public interface BannerEventListener {

	/**
	 * 广告条Item点击时触发
	 * 
	 * @param position
	 */
	void OnBannerItemClick(int position);

	/**
	 * 广告条Item改变时触发
	 * 
	 * @param position
	 */
	void OnBannerItemChanged(int position);
}
