/*
 * Mutable bean for one feedback record: an id, the feedback text, a level, two more strings and a
 * submit time, each with a plain getter and setter and no checks. The id and level are boxed
 * Integers, so they are null until set and callers must check before unboxing.
 */
package com.cyveno.client.market.model;


public class Feedback {

	private Integer id;
	private String feedinfo;
	private Integer feedLevel;
	private String feedGid;
	private String feedName;
	private String submitTime;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getFeedinfo() {
		return feedinfo;
	}

	public void setFeedinfo(String feedinfo) {
		this.feedinfo = feedinfo;
	}

	public Integer getFeedLevel() {
		return feedLevel;
	}

	public void setFeedLevel(Integer feedLevel) {
		this.feedLevel = feedLevel;
	}

	public String getFeedGid() {
		return feedGid;
	}

	public void setFeedGid(String feedGid) {
		this.feedGid = feedGid;
	}

	public String getFeedName() {
		return feedName;
	}

	public void setFeedName(String feedName) {
		this.feedName = feedName;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}
}
