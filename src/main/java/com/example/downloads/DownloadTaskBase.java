/*
 * Worker thread contract: setters for URL, referer and size, a message entry point, and ByteRange
 * holding start and length.
 */
package com.example.downloads;

public abstract class DownloadTaskBase extends Thread{
	public static class ByteRange {
        long start;
        long length;
	}
	
	public abstract void setUrl(String url);
	public abstract void setReferer(String referer);
	
	public abstract void setFileSize(long fileSize);
	
	public abstract void sendMessage(int what, Object param0, Object param1);
	
}
