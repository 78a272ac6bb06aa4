/*
 * Callback contract receiving a MessageDialog and an int identifying which of its choices was
 * clicked.
 */
package com.cyveno.client.market.listener;

import com.cyveno.client.market.custom.MessageDialog;

/**
 * 
 * 
 * Description: 消息提示框点击事件监听
 */
public interface MessageDialogListener {
	public void onMessageDialogClick(MessageDialog dialog, int which);
}
