/*
 * Callback contract whose single method receives the int index of a selected emoji.
 */
package com.cyveno.client.market.listener;

/**
 * 
 * 
 * Description: Emoji选择监听
 */
public interface EmojiSelectListener {

	public abstract void onEmojiSelected(int index);
}
