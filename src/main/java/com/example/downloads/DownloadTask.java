/*
 * Runs one download on its own Looper thread: other threads post numbered commands through
 * sendMessage, and the Handler built in run carries them out on that thread. Command 1 probes the
 * URL with a HEAD request, or a GET when HEAD is refused, and passes size, ETag, content type and
 * range support to listener.onFileInfo. Command 3 asks the listener for a byte range, requests it
 * and streams the bytes to listener.onData, reporting the end through onError with a state and
 * status code. Command 4 marks the task paused and command 8 shuts the HTTP client down and ends
 * the loop; httpClient, the paused flag and the offsets are shared between these steps.
 */
package com.example.downloads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadTask extends DownloadTaskBase{
	private final static String TAG = DownloadTask.class.getSimpleName();
	private final Context context;
	private DownloadTaskListener listener;
	private int taskId;
	/**
	 * Timeouts in milliseconds for each client created here: 5 s to connect, 8 s of silence while
	 * reading; being static, they are shared by all tasks.
	 */
	private static int connectTimeout = 5000;
    private static int socketTimeout = 8000;
	/**
	 * Created by whichever of fetchFileInfo or download runs first, then reused between commands;
	 * only command 8 clears it.
	 */
	private org.apache.http.client.HttpClient httpClient = null;
	/**
	 * volatile because sendMessage sets it on the caller's thread while readStream checks it on
	 * the task thread.
	 */
	private volatile boolean paused = false;
	private String url = "";
	private String etag;
	private String referer;
	/**
	 * Assigned by run on the task thread; sendMessage waits until it is non-null, so commands sent
	 * before run starts are delayed rather than lost.
	 */
	private volatile android.os.Handler handler = null;
	/**
	 * Position in the file of the first requested byte; totalSize is the number of bytes to pass
	 * on and bytesWritten counts those already passed on.
	 */
	private long startOffset = 0;
    private long totalSize = 0;
    private long bytesWritten;
    
    /**
     * taskId is handed back in onData, getRangeInfo and onError so one listener can tell tasks
     * apart.
     */
    public DownloadTask(Context context,DownloadTaskListener listener,int taskId){
    	this.taskId = taskId;
    	this.listener = listener;
    	this.context = context;
    }
    
    
    @Override
    public void setUrl(String url){
    	this.url = url;
    }
    
    @Override
	public void setFileSize(long totalSize){
		this.totalSize = totalSize;
	}
    
    @Override
	public void setReferer(String referer){
		this.referer = referer;
	}
    
	public void setEtag(String etag){
		this.etag = etag;
	}
    
    /**
     * Sleeps in 10 ms steps until run has created the handler; an interrupt is printed and the
     * wait goes on. Command 4 sets paused here before queuing, so a readStream loop already busy
     * on the task thread stops after its current block instead of waiting for the message. arg1
     * and arg2 are not placed in the message.
     */
    @Override
	public void sendMessage(int msgWhat, Object arg1, Object arg2){
		while (null == handler) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e){
				e.printStackTrace();
			}
		}
		if(msgWhat == 4){
			paused = true;
		}
		Message msg = new Message();
		msg.what = msgWhat;
		handler.sendMessage(msg);
	}
    
    
    @Override
    public void run(){
    	// prepare must come before the Handler is built, since the Handler binds to this thread's
    	// looper; loop then blocks until command 8 quits it.
    	Looper.prepare();
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		handler = new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what) {
				case 4:
					listener.onError(taskId, 6, 193, "download paused by owner");
					break;
				case 8:
					if (null != httpClient){
						// Closes the connections the client holds before the loop ends.
						httpClient.getConnectionManager().shutdown();
						httpClient = null;
					}
					this.getLooper().quit();
					break;
				case 1:
					// Once paused is set, commands 1 and 3 are dropped; nothing in this class
					// clears the flag.
					if (!paused) {
						fetchFileInfo();
					}
					break;
				case 3:
					if (!paused) {
						download();
					}
					
					break;
				default:
					break;
				}
			}
		};
		Looper.loop();
    }
    
    private void download(){
    	HttpPost httpPost = null;
		HttpGet httpGet = null;
		HttpResponse response;
		android.os.PowerManager.WakeLock wakeLock;
		byte[] buf = new byte[4096];
		PowerManager mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = null;
		try {
			// A partial wake lock keeps the CPU running while the screen may
			// turn off; the finally block always releases it.
			wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.acquire();
			// When fetchFileInfo has not run first, the client is built here with the same
			// timeouts, and a POST to the URL is executed and aborted before the ranged GET.
			if (null == httpClient){
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						connectTimeout);
				HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
				httpClient = new org.apache.http.impl.client.DefaultHttpClient(
					httpParams);
			    httpPost = new HttpPost(url);
			    httpClient.execute(httpPost);
			    if (null != httpPost){
			    	httpPost.abort();
			    	httpPost = null;
			    }
			}
			
			// The listener decides which part of the file to fetch; a null range ends at once with
			// state 5 and code 200, the same report as a finished download.
			ByteRange range = listener.getRangeInfo(taskId);
			if (range != null){
				this.startOffset = range.start;
				// range.length is kept as the byte count to read, not as an offset; readStream stops
				// once that many bytes have been passed on.
				this.totalSize = range.length;
				this.bytesWritten = 0;
				httpGet = new HttpGet(url);
				if (referer != null) {
					httpGet.addHeader("Referer", referer);
				}
				// With start 1000 and length 500 the header reads "bytes=1000-1500"; readStream
				// still passes on at most 500 bytes.
				addBoundedRangeHeader(httpGet);
				response = executeGet(httpClient, httpGet);
				checkStatus(response);
				readStream(buf, getStream(response));
			} else {
				listener.onError(taskId, 5, 200, null);
			}
		}
		catch (DownloadException e) {
			String str = e.getMessage();
			int errorStatusCode = e.errorCode;
			listener.onError(taskId, 7, errorStatusCode, str);
		} catch (Throwable t){
			String s = t.getMessage();
			listener.onError(taskId, 7, 491, s);
		} finally {
			// Aborting frees the request's connection whether the transfer finished or failed.
			if (httpPost != null) {
				httpPost.abort();
			}
			if (httpGet != null) {
				httpGet.abort();
			}
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
    }
    
    /**
     * With an ETag set, If-Match makes a changed file answer with a status other than 200 or 206,
     * which checkStatus rejects.
     */
    private void addRangeHeader(HttpGet httpGet){
    	if(etag != null){
    		httpGet.addHeader("If-Match", etag);
    	}
    	// A Range header is sent only for offset 0. "bytes=0-" asks for the whole file, so a 206
    	// reply shows that ranges are supported and its Content-Length is the file's size.
    	if (startOffset==0){
    		httpGet.addHeader("Range", (new StringBuilder()).append("bytes=").append(startOffset).append("-").toString());
    	}
    }

    private void addBoundedRangeHeader(HttpGet httpGet){
    	if(etag != null){
    		httpGet.addHeader("If-Match", etag);
    	}
    	long endOffset =startOffset + totalSize;
    	httpGet.addHeader("Range", (new StringBuilder()).append("bytes=").append(startOffset).append("-").append(endOffset).toString());
    }
    /**
     * Passes blocks of up to buffer.length bytes to the listener and trims the last one. With
     * totalSize 10000 and 8192 bytes already passed on, a 4096-byte read is cut to 1808,
     * bytesWritten reaches 10000 and state 5 is reported. A pause returns without any report here,
     * since command 4 reports it.
     */
    private void readStream(byte[] buffer, InputStream inputStream) throws DownloadException {
		int len = 0;
		int bytesToRead =0;
		while (true) {
			try {
				len = inputStream.read(buffer);
				if(len == -1){
					// The end of the stream counts as completion (state 5, code 200) only when
					// totalSize bytes arrived or the size is unknown (0 or less).
					if (totalSize > 0 && bytesWritten < totalSize) {
						throw new DownloadException(495, "closed socket before end of range");
					}
					listener.onError(taskId, 5, 200, null);
					return;
				}
				bytesToRead = len;
				if (bytesWritten + len >= totalSize) {
					// This is the last block.
					bytesToRead = (int) (totalSize - bytesWritten); 
				}
				// The offset given to onData is absolute in the file: startOffset plus the bytes
				// already passed on.
				listener.onData(taskId, startOffset + bytesWritten, buffer, bytesToRead);
				bytesWritten += bytesToRead;
				if(bytesWritten >= totalSize){
					listener.onError(taskId, 5, 200, null);
					return;
				}
				if(this.paused == true){
					return;
				}
			} catch (IOException e) {
				throw new DownloadException(495, (new StringBuilder())
						.append("while reading response: ").append(e.toString())
						.toString(), e);
			}
			
		}
	}
    
    /**
     * A failure to open the body is reported as 495, like a read failure.
     */
    private java.io.InputStream getStream(HttpResponse httpResponse){
		try {
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			throw new DownloadException(495, (new StringBuilder())
					.append("while getting entity: ").append(e.toString())
					.toString(), e);
		}
	}
    /**
     * An empty key store is loaded and given to TlsSocketFactory, which is then registered for
     * https on port 443; the probe's own failures are reported with state 2, success through
     * onFileInfo.
     */
    private void fetchFileInfo(){
    	HttpGet httpGet = null;
		HttpResponse response;

    	android.os.PowerManager.WakeLock wakeLock = null;
		PowerManager mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		
		try {
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        trustStore.load(null, null);
	        TlsSocketFactory sf = new TlsSocketFactory(trustStore);
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					connectTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
			if (null == this.httpClient){
				this.httpClient = new org.apache.http.impl.client.DefaultHttpClient(httpParams);
			}
	        // Registering again replaces the https scheme set by any earlier probe on the same
	        // client.
	        this.httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
			
			
			HttpHead httpHead = new HttpHead(this.url);
			// "bytes=0-" asks for the whole file; a 206 reply is what reportFileInfo takes as
			// range support.
			httpHead.addHeader("Range", "bytes=0-");
			response = this.executeHead(httpClient, httpHead);
			int status = response.getStatusLine().getStatusCode();
			boolean needFallback;
        	// Any status other than 200, 206 or 405 goes straight to checkStatus and fails.
        	needFallback = (status != 206 && status != 200);
        	// Retry with GET when the server rejects HEAD (405)
        	if (needFallback
                	&& status == 405){
        		httpGet = new HttpGet(this.url);
        		addRangeHeader(httpGet);
        		response = executeGet(httpClient, httpGet);
        	}
			checkStatus(response);
			reportFileInfo(response);
		}catch (DownloadException e) {
			String str = e.getMessage();
			int errorStatusCode = e.errorCode;
			listener.onError(taskId, 2, errorStatusCode, str);
		}catch (Throwable t){
			String s = t.getMessage();
			listener.onError(taskId, 2, 491, s);
		} finally {
			if (httpGet != null) {
				httpGet.abort();
			}
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
    }
    
    /**
     * Every other status becomes code 400, with the real status only in the message: a 404 gives
     * code 400 and "http error 404".
     */
    private void checkStatus(HttpResponse httpResponse){
    	int status = httpResponse.getStatusLine().getStatusCode();
    	if(status != 206 && status != 200){
    		throw new DownloadException(400, (new StringBuilder())
                    .append("http error ")
                    .append(status)
                    .toString());
    	}
    	
    }
    
    /**
     * The size stays 0 when Transfer-Encoding is present or Content-Length is missing; a missing
     * ETag or Content-Type is reported as an empty string. A non-numeric Content-Length throws
     * NumberFormatException, which fetchFileInfo reports as 491.
     */
    private void reportFileInfo(HttpResponse httpResponse){
    	long totalSize = 0;
		String contentType = "";
		String etag = "";
		boolean supportsRanges=true;
		Header header = httpResponse.getFirstHeader("Content-Type");
	    if (header != null) {
	        contentType = normalizeContentType(header.getValue());
	    }
	    
	    header = httpResponse.getFirstHeader("ETag");
	    if (header != null) {
	        etag = header.getValue();
	    }

	    Header headerTransferEncoding = null;
	    headerTransferEncoding = httpResponse.getFirstHeader("Transfer-Encoding");
	    String transferEncoding = headerTransferEncoding == null ? null : headerTransferEncoding.getValue();
	    if (transferEncoding == null) {
	        header = httpResponse.getFirstHeader("Content-Length");
	        if (header != null) {
	            totalSize = Long.parseLong(header.getValue());
	        }
	    }
		
		supportsRanges = (httpResponse.getStatusLine().getStatusCode() == 206);
	    listener.onFileInfo(totalSize, etag, contentType, supportsRanges);
    }
    
    /**
     * " Text/HTML; charset=UTF-8" becomes "text/html"; a null type gives null through the caught
     * NullPointerException.
     */
    private static String normalizeContentType(String type) {
    	int charsetStart;
        String lowercaseType;
		try {
			lowercaseType = type.trim().toLowerCase(Locale.ENGLISH);
			charsetStart = lowercaseType.indexOf(';');
            if (charsetStart != -1) { 
                return lowercaseType.substring(0, charsetStart);
            } else {
                return lowercaseType;
            }
		} catch (NullPointerException npe) {
            return null;
        }
       
    }
    
    /**
     * Both IllegalArgumentException and IOException from execute become code 400 with the cause
     * kept.
     */
    private HttpResponse executeGet(org.apache.http.client.HttpClient httpClient, HttpGet httpGet){
    	try {
            return httpClient.execute(httpGet);
        } catch (java.lang.IllegalArgumentException iae){
        	throw new DownloadException(400, (new StringBuilder())
                    .append("while trying to execute request: ")
                    .append(iae.toString())
                    .toString(), iae);
        }
        catch (IOException e) {
            throw new DownloadException(400, (new StringBuilder())
                .append("while trying to execute request: ")
                .append(e.toString())
                .toString(), e
                );
        }
    }
    /**
     * Same mapping as executeGet, for the HEAD probe.
     */
    private HttpResponse executeHead(org.apache.http.client.HttpClient httpClient, HttpHead httpHead){
    	try {
            return httpClient.execute(httpHead);
        } catch (java.lang.IllegalArgumentException iae){
        	throw new DownloadException(400, (new StringBuilder())
                    .append("while trying to execute request: ")
                    .append(iae.toString())
                    .toString(), iae);
        }
        catch (IOException e) {
            throw new DownloadException(400, (new StringBuilder())
                .append("while trying to execute request: ")
                .append(e.toString())
                .toString(), e
                );
        }
    }
    
    /**
     * Both createSocket overloads take sockets from this class's own SSLContext instead of the
     * superclass's; as an inner class it needs an enclosing DownloadTask.
     */
    public class TlsSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // Use the platform's default trust managers
            sslContext.init(null, null, null);
        }

	@Override
         public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
         SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
         // The verifier fetchFileInfo set checks the host on the layered socket before it is
         // returned; a mismatch surfaces as an IOException from verify.
         getHostnameVerifier().verify(host, sslSocket);
         return sslSocket;
         }
	@Override
         public Socket createSocket() throws IOException {
         return sslContext.getSocketFactory().createSocket();
         }

    }
}
