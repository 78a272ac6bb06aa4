/*
 * Callback contract with one no-argument method signalling that a wait was cancelled.
 */
package com.cyveno.client.market.listener;

/**
 * 
 * 
 * Description: 网络请求取消监听
 */
public interface WaitCancelListener {
	public void onWaittingCancel();
}
