/*
 * Downloads one FTP file on its own looper thread, driven by numeric messages that other threads
 * send through sendMessage. A fetch message probes the file's size and whether a transfer can
 * restart at an offset, and a download message pulls one byte range. Results go back through the
 * callback as file info, data chunks with absolute offsets, or onError calls carrying the thread
 * index. One FTPClient is shared by both jobs; it connects lazily and is closed and dropped on
 * pause or kill. setUrl must run before fetch or download messages, since connecting and
 * retrieving use its host and path.
 */
package com.example.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * ftp task thread that download a task.
 * 
 */
public class FtpDownloadThread extends DownloadTaskBase {
	private static final String TAG = FtpDownloadThread.class.getSimpleName();

	/**
	 * Sent as the etag by probeFileInfo when a restarted transfer could be opened.
	 */
	private final String noEtagMarker = "ftpFileHasNoEtag";
	/**
	 * Fixed content type reported for every FTP file.
	 */
	private final String ftpContentType = "ftpFile";

	private final Context context;
	/**
	 * Created by run() on this thread; volatile so sendMessage on other threads sees it once set.
	 */
	private volatile Handler handler;

	private int threadIndex;
	private DownloadTaskListener callback;

	private String resolvedUrl = "";
	private String host;
	private String path;
	/**
	 * Range state: download() fills startOffset and fileSize from the callback's ByteRange,
	 * replacing any setFileSize value, and bytesDone counts bytes delivered within it.
	 */
	private long startOffset = 0;
	private long fileSize = 0;
	private long bytesDone;

	/**
	 * Volatile because sendMessage sets it on the caller's thread while readStream reads it on
	 * this thread.
	 */
	private volatile boolean paused = false;
	/**
	 * Set to null on pause or kill; fetchFileInfo and download recreate and reconnect it on the
	 * next request.
	 */
	FTPClient ftp = null;

	/**
	 * <p>
	 * Construct ftp task object with downloader callback.
	 * 
	 * @param callback
	 *            downloader callback
	 * @param index
	 *            index of task
	 * @param context
	 *            context of calling
	 */
	public FtpDownloadThread(Context context, DownloadTaskListener callback, int index) {
		this.threadIndex = index;
		this.callback = callback;
		this.context = context;
		ftp = new FTPClient();
	}
	
	/**
	 * Milliseconds, applied in connectFtp before connecting.
	 */
	private static int connectTimeoutMs = 5000;

	/**
	 * Milliseconds, bounding waits on the data connection during transfers.
	 */
	private static int dataTimeoutMs = 8000;

	/**
	 * set the url of file for this task.
	 * 
	 * @param url
	 */
	@Override
	public void setUrl(String url) {
		int startidx = url.indexOf("//") >= 0 ? url.indexOf("//") + 2 : 0;
		resolvedUrl = url.substring(startidx);

		int slash = resolvedUrl.indexOf("/") < 0
				? resolvedUrl.length() : resolvedUrl.indexOf("/");
		this.host = resolvedUrl.substring(0, slash);
		this.path = resolvedUrl.substring(slash + 1);
		this.path = Uri.decode(this.path);
	}
	
	/**
	 * Not used for ftp.
	 * 
	 * @param referer
	 */
	@Override
	public void setReferer(String referer) {

	}
	
	/**
	 * set expect size for ftp file
	 * 
	 * @param fileSize
	 */
	@Override
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	public void sendMessage(int msgId, Object param0, Object param1) {
		// Polls every 10 ms until run() has created the handler, so messages sent right after
		// start() are not lost.
		while (handler == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// 4 pauses the task
		if (msgId == 4) {
			// Set on the caller's thread: while download() runs the handler thread is busy and
			// cannot take message 4 until readStream sees this flag and returns.
			paused = true;
		}

		Message msg = new Message();
		msg.what = msgId;
		handler.sendMessage(msg);
	}

	@Override
	public void run() {
		// Gives this thread its own message queue, so the handler below runs here, not on the
		// sender's thread.
		Looper.prepare();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Messages are handled one at a time, so a fetch and a download never run at once.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				/* start a fetchTask and do certain precedure. */
				switch (msg.what) {
				case 1: // fetch file info
					// Fetch requests still queued after a pause are skipped.
					if (!paused) {
						fetchFileInfo();
					}
					break;
				case 4: // pause
					// callback to downloader that current thread is paused.
					callback.onError(threadIndex, 6, 193, "download paused by owner");

					// Closing and nulling the client makes the next fetch or download build and
					// connect a new one.
					if (ftp != null && ftp.isConnected()) {
						try {
							ftp.logout();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						try {
							ftp.disconnect();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						ftp = null;
					}
					break;
				case 3: // download
					if (!paused) {
						download();
					}
					break;
				case 8: // kill the thread
					if (ftp != null && ftp.isConnected()) {
						try {
							ftp.logout();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						try {
							ftp.disconnect();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						ftp = null;
					}
					// Quitting the looper ends Looper.loop() and so the thread.
					this.getLooper().quit();
					break;
				default:
					break;
				}
			}
		};

		Looper.loop();
	}

	private void download() {
		InputStream is = null;
		byte buff[] = new byte[4096];

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = null;
		try {
			// A partial wake lock keeps the CPU running for the transfer and is released in
			// finally.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wl.acquire();
			if (ftp == null) {
				ftp = new FTPClient();
			}
			if (!ftp.isConnected()) {
				connectFtp(ftp);
			}
			
			// A null range makes the same completion report as a finished range.
			ByteRange byteRange = callback.getRangeInfo(threadIndex);
			if (byteRange == null) {
				// already done.
				callback.onError(threadIndex, 5, 200, null);
				return;
			}
			startOffset = byteRange.start;
			fileSize = byteRange.length;
			bytesDone = 0;

			// Makes the server start sending at this range's first byte.
			ftp.setRestartOffset(startOffset);
			try {
				is = ftp.retrieveFileStream(path);
				
				if (is == null) {
					// ftp server issue
					throw new DownloadException(495, "retrieve file stream error. thread:" + threadIndex);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new DownloadException(495, "retrieve file stream error. thread: "
						+ threadIndex);
			}
			
			readStream(buff, is);
			// download data successfully.
		} catch (DownloadException e) {
			String msg = e.getMessage();
			int statusCode = e.errorCode;
			// Download failures report with 7 and the exception's code; any other throwable
			// reports 491.
			callback.onError(threadIndex, 7, statusCode, msg);
		} catch (Throwable t) {
			String msg = t.getMessage();
			String emsg = "Exception when getting file info :" + msg;
			Log.w(TAG, emsg, t);
			callback.onError(threadIndex, 7, 491, msg);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// only an opened transfer has a reply to wait for
			if (is != null && ftp != null && ftp.isConnected()) {
				try {
					// Called after the stream is closed, to read the server's final reply for the
					// transfer and free the control connection.
					ftp.completePendingCommand();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (wl != null) {
				wl.release();
			}
		}

	}

	private void readStream(byte[] buff, InputStream is) throws DownloadException {
		while (true) {
			int nbytes;
			try {
				nbytes = is.read(buff);
			} catch (IOException e) {
				throw new DownloadException(495, "while reading response: "
						+ e.toString(), e);
			}
			// End of stream from the server.
			if (nbytes == -1) {
				// finish when the whole range was fetched or its size is unknown;
				// a transfer that ends short of a known range fails.
				if (fileSize > 0 && bytesDone < fileSize) {
					throw new DownloadException(495, "closed socket before end of range");
				}
				callback.onError(threadIndex, 5, 200, null);
				break;
			}

			// download data until the end of range.
			nbytes = bytesDone + nbytes >= fileSize ? (int) (fileSize - bytesDone) : nbytes;

			// onData gets the absolute file position, not the offset within the range.
			long cursor = startOffset + bytesDone;
			callback.onData(threadIndex, cursor, buff, nbytes);

			bytesDone += nbytes;
			if (bytesDone >= fileSize) {
				callback.onError(threadIndex, 5, 200, null);
				break;
			}
			// Pausing stops after the current chunk without a completion report.
			if (paused) {
				break;
			}
		}
	}

	/**
	 * Same wake lock and lazy connect as download(), but failures report with 2.
	 */
	private void fetchFileInfo() {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = null;
		
		try {
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wl.acquire();
			if (ftp == null) {
				ftp = new FTPClient();
			}
			if (!ftp.isConnected()) {
				connectFtp(ftp);
			}
			probeFileInfo(ftp);
		} catch (DownloadException e) {
			String msg = e.getMessage();
			int statusCode = e.errorCode;
			callback.onError(threadIndex, 2, statusCode, msg);
		} catch (Throwable t) {
			String msg = t.getMessage();
			callback.onError(threadIndex, 2, 491, msg);
		} finally {
			if (wl != null) {
				wl.release();
			}
		}

	}

	private void connectFtp(FTPClient ftp) throws DownloadException {
		try {
			// Encoding and timeouts are set before connect so they apply to this connection.
			ftp.setControlEncoding("UTF-8");
			ftp.setConnectTimeout(connectTimeoutMs);
			ftp.setDataTimeout(dataTimeoutMs);
			ftp.connect(InetAddress.getByName(host));
			int reply = ftp.getReplyCode();

			if (FTPReply.isPositiveCompletion(reply)) {
				// Anonymous login with an empty password; a refused login disconnects and fails
				// with 400.
				ftp.login("anonymous", "");
				reply = ftp.getReplyCode();

				if (!FTPReply.isPositiveCompletion(reply)) {
					ftp.disconnect();
					throw new DownloadException(400, "connect fail: " + reply);
				} else {
					String systemType = ftp.getSystemType();
					// The listing parser is configured from the first word of the SYST reply; the
					// language code selects the month names used to parse dates.
					FTPClientConfig config = new FTPClientConfig(
							systemType.split(" ")[0]);
					config.setServerLanguageCode("zh");
					ftp.configure(config);
					// Set after connecting because connect returns the client to active mode;
					// passive mode makes the client open each data connection.
					ftp.enterLocalPassiveMode();
					// Binary mode transfers bytes unchanged.
					ftp.setFileType(FTP.BINARY_FILE_TYPE);
				}
			} else {
				throw new DownloadException(400, "connect fail: " + reply);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Drops a half-open connection before wrapping the error as 400.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			throw new DownloadException(400, "connect fail: " + e.getMessage());
		}
	}

	// ftp probe: file size and whether a restarted transfer can be opened.
	private void probeFileInfo(FTPClient ftp) throws DownloadException {
		try {
		    String etag = noEtagMarker;
		    String contentType = ftpContentType;
		    // The size comes from the first listing entry for the path; an empty listing fails
		    // with 495.
		    FTPFile[] ffs = ftp.listFiles(path);
		    if (ffs == null || ffs.length < 1) {
		    	throw new DownloadException(495, "get file info error.");
		    }
		    FTPFile f = ffs[0];
			long contentLength = f.getSize();

			// Asks the server to start at byte 1: if the transfer opens, etag keeps the marker,
			// and otherwise it becomes an empty string.
			ftp.setRestartOffset(1);
			InputStream is = null;
			try {
				is = ftp.retrieveFileStream(path);
				if (is == null) {
					etag = "";
				}
			} catch (IOException e) {
				e.printStackTrace();
				etag = "";
			} finally {
				if(is !=null){
					// Closed before completePendingCommand, which reads the transfer's final
					// reply.
					is.close();
					try {
						ftp.completePendingCommand();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// Passes the listed size, the etag showing whether the restarted transfer opened, and
			// the fixed content type.
			callback.onFileInfo(contentLength, etag, contentType, true);
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new DownloadException(495, "get file info error.");
		}

	}

	
}
