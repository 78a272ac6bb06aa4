/*
 * An enum type that declares no constants.
 */
package com.cyveno.client.market.cache;

public enum DataCacheCode {
	;
}
