/*
 * Holds one category. Its title is what ClassifyListAdapter shows in each row. showOrder is a
 * nullable Integer, so an unset order is null rather than 0. memo can only be written.
 */
package com.cyveno.client.market.model;

/**
 * 应用分类
 */
public class Classify {
	private int id;
	private String title;
	private String icon;
	private Integer showOrder;
	private String memo;

	public Classify(int id, String title, String icon, Integer showOrder) {
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.showOrder = showOrder;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Integer getShowOrder() {
		return showOrder;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
