/*
 * Callbacks through which a DownloadTask gets its byte range and reports file info, data blocks
 * and end states with status codes.
 */
package com.example.downloads;

public interface DownloadTaskListener
{
    public void onFileInfo(long totalSize, String etag,
    		String contentType, boolean supportsRanges);

    public void onData(int taskId, long offset, byte[] data, int len) throws DownloadException;

    public DownloadTaskBase.ByteRange getRangeInfo(int taskId);
    
    public void onError(int taskId, int state, int errorCode, String errorMsg);
}
