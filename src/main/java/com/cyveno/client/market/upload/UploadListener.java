/*
 * Callback given the HTTP status and the response body once DataUploader.upload reads them.
 */
package com.cyveno.client.market.upload;

public interface UploadListener {
	public void onUploadFinished(int statusCode, String response);
}
