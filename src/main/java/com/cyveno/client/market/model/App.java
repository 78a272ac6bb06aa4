/*
 * Holds the fields of one app listing. id, title and shortmemo are fixed at construction and have
 * no setters. Every other field keeps its default (null or 0) until its setter runs, so readers
 * must handle missing values.
 */
package com.cyveno.client.market.model;

/**
 * 应用信息
 */
public class App {
	private int id;
	private String title;
	private String shortmemo;
	private String dev;
	private int avgLevel;
	private int downCount;
	private String catalogName;
	private String iconUrl;
	private String screenshot1;
	private String screenshot2;
	private String memo;
	/**
	 * Stored as a long, so sizes beyond the int range fit.
	 */
	private long fileSize;
	private String runRequire;
	private String downUrl;
	/**
	 * This is the kind of name that Utily's launchApk, uninstallApk and queryInstalledPackages
	 * work with.
	 */
	private String packageName;
	private String versionName;
	/**
	 * versionCode is the number that queryInstalledPackages reports for an installed package;
	 * versionName is only display text.
	 */
	private int versionCode;

	public App(int id, String title, String shortmemo) {
		this.id = id;
		this.title = title;
		this.shortmemo = shortmemo;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getShortmemo() {
		return shortmemo;
	}

	public String getDev() {
		return dev;
	}

	public void setDev(String dev) {
		this.dev = dev;
	}

	public int getAvgLevel() {
		return avgLevel;
	}

	public void setAvgLevel(int avgLevel) {
		this.avgLevel = avgLevel;
	}

	public void setDownCount(int downCount) {
		this.downCount = downCount;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getScreenshot1() {
		return screenshot1;
	}

	public void setScreenshot1(String screenshot1) {
		this.screenshot1 = screenshot1;
	}

	public String getScreenshot2() {
		return screenshot2;
	}

	public void setScreenshot2(String screenshot2) {
		this.screenshot2 = screenshot2;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getRunRequire() {
		return runRequire;
	}

	public void setRunRequire(String runRequire) {
		this.runRequire = runRequire;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
