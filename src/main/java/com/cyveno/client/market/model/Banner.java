/*
 * Plain holder for an image URL and a content name and URL.
 */
package com.cyveno.client.market.model;


public class Banner {
	public String imgUrl;
	public String contentName;
	public String contentUrl;
}
