/*
 * Result codes DataCache puts in Message.what and passes to getDataFinished.
 */
package com.cyveno.client.market.cache;

public class DataCacheError {
	public static final int FAIL = 0;
	public static final int SUCCESS = 1;
	public static final int CANCELED = 2;
}
