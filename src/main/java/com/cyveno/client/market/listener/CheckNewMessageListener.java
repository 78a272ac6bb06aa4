/*
 * Callback contract whose single method takes an arbitrary Object to start a message check.
 */
package com.cyveno.client.market.listener;

/**
 * 
 * 
 * Description: 检查新消息监听
 */
public interface CheckNewMessageListener {

	public abstract void startCheckNewMessage(Object object);
}
