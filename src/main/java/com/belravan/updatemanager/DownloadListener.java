/*
 * Callbacks DownloadManager makes as a download starts, advances, completes or fails an attempt.
 */
package com.belravan.updatemanager;

public interface DownloadListener
{
	public void downloadStart();
	
	public void progress(int numOfBytes);
	
	public void completed(int numOfBytes);
	
	public void downloadFailed(int retryAttemptNo, int maxRetry);
}
