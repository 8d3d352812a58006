/*
 * Callback receiving the DownloadResult of a ContentDownloadTask on its worker thread.
 */
package com.obleno.sdk.util;

public interface DownloadListener {

	public void onResult(ContentDownloadTask.DownloadResult downloadResult);
}
