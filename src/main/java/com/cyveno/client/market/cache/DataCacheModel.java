/*
 * Serializable record of one response that DataCache fills and CacheManager writes to disk as a
 * file.
 */
package com.cyveno.client.market.cache;

import java.io.Serializable;

public class DataCacheModel implements Serializable
{
	private static final long serialVersionUID = 1L;
	public long lastModifiedTime;
	public long saveTime;
	public long maxLifeTime;
	public StringBuffer content = new StringBuffer();
	public String lastHeader;
	public boolean needUpdate;
}
