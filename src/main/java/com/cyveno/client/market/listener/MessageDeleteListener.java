/*
 * Callback contract receiving a deleted message's text and its position in a list.
 */
package com.cyveno.client.market.listener;

/**
 * 
 * 
 * Description: 删除MessageItem事件监听
 */
public interface MessageDeleteListener {
	public void onMessageItemDeleted(String message, int position);

}
