/*
 * Downloads a URL into a local file, resuming from the byte count already written and retrying
 * failed attempts. run is the entry point, either queued on a shared single-thread executor by
 * resume or called directly by sync. It prepares the file, then calls fetch until the file reaches
 * length or attempts run out, and finally posts onDone or onError. fetch opens the connection
 * through open and connect, which send a Range header and fall back from the proxy to a direct
 * connection. Lifecycle events go through AQUtility.post by method name, so subclasses override
 * onStart, onDone, onError and onPrebuffered with matching signatures.
 */
package com.elvovia.util;

import com.elvovia.ui.ProgressBarWrapper;
import com.androidquery.util.AQUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Download implements Serializable, Runnable {

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Recreated by checkCreateFile unless its size is already length - 1 or length.
	 */
	private File target;
	/**
	 * Expected size in bytes; it stops the read loop, sets the progress bar maximum and decides
	 * completion.
	 */
	private long length;
	private String url;
	private boolean cancel;
	
	private boolean downloading;
	
	private ProgressBarWrapper sbar;
	
	private RandomAccessFile raf;
	private String phost;
	private int pport;
	private int maxRetry;
	private int connTimeout;
	private int retry;
	
	/**
	 * Bytes written through this object; it is both the file write offset and the Range start of
	 * the next attempt.
	 */
	private long current;
	
	/**
	 * Byte threshold for the one-time onPrebuffered event; at the default of 0, isBuffering is
	 * never true.
	 */
	private int prebuffer;
	private boolean prebufferGC;
	private boolean prebufferCalled;
	private boolean simulatedError;
	
	/**
	 * Kept so the finally block in fetch can disconnect whichever connection open ended up using,
	 * proxy or direct.
	 */
	private HttpURLConnection openConn;
	
	public static int ERROR_SERVER_DOWN = 2;
	
	/**
	 * Speed of the last fetch attempt, in bytes per millisecond divided by 1000, which equals
	 * MB/s.
	 */
	private double rate = 0;
	
	/**
	 * Shared by all instances: raised by checkStart, lowered by checkDone and checkError, and
	 * reset to 0 by abortAll.
	 */
	private static int actives = 0;

	/**
	 * Created lazily by execute; abortAll clears it so the next execute builds a new pool.
	 */
	private static ExecutorService fetchExe;

	
	
	public long getCurrent() {
		return current;
	}

	public Download(File target, long length, String url){
		this(target, length, url, null, 0);
	}
	
	public Download(File target, long length, String url, String phost, int pport){
		this.url = url;
		this.target = target;
		this.length = length;
		
		this.phost = phost;
		this.pport = pport;
		
		this.maxRetry = 3;
		this.connTimeout = 5000;
		
	}
	
	public void setMaxRetry(int count){
		this.maxRetry = count;
	}
	
	public void setConnTimeout(int conn){
		this.connTimeout = conn;
	}
	
	public boolean isBuffering(){
		return current < prebuffer;
	}
	
	public void setProgress(ProgressBarWrapper sbar){
		this.sbar = sbar;
		resetBar();
	}
	
	public long getLength() {
		return length;
	}

	public Download(){
		
	}
	
	public String getUrl() {
		return url;
	}

	public File getTarget() {
		return target;
	}

	private void resetBar(){
		if(sbar != null){
			sbar.setProgress(0);
			sbar.setMax((int)length);
			sbar.setSecondaryProgress(0);
			sbar.setProgress(0);
		}
	}
	
	public void setPrebufferGC(boolean prebufferGC){
		this.prebufferGC = prebufferGC;
	}
	
	/**
	 * Fires once, on the first write that takes current to prebuffer or beyond. fetch writes
	 * through the field, so assigning this.raf redirects the following writes to the reopened
	 * handle, and seek(current) keeps them at the same offset.
	 */
	private boolean checkPrebuffer(RandomAccessFile raf) throws IOException{
		boolean ok = false;
		if(!prebufferCalled && current >= prebuffer){
			
			//reopen the file once the prebuffer threshold is reached
			raf.close();
			raf = new RandomAccessFile(target, "rw");
			this.raf = raf;
			raf.seek(current);
			
			prebufferCalled = true;
			AQUtility.post(this, "onPrebuffered", new Class[0]);
			ok = true;
		}
		
		return ok;
	}
	
	
	
	public double getRate() {
		return rate;
	}

	/**
	 * Events are posted by method name and parameter types, so an override with a different
	 * signature is not the one called.
	 */
	private void checkDone(){
		
		AQUtility.debug("transfer done");
		
		actives--;
		AQUtility.post(this, "onDone", new Class[0]);
		AQUtility.debug("total actives", actives);
		
		
	}
	
	/**
	 * Code 1 covers exhausted retries, postProcess failure and general exceptions;
	 * ERROR_SERVER_DOWN covers a socket timeout.
	 */
	private void checkError(int code){
		actives--;
		AQUtility.post(this, "onError", new Class[]{int.class}, code);
		AQUtility.debug("total actives", actives);		
	}
	
	private void checkStart(){
		actives++;
		AQUtility.post(this, "onStart", new Class[0]);
		AQUtility.debug("total actives", actives);
	}
	
	public void onStart(){
		
	}
	
	public void onDone(){
		AQUtility.debug("default on done!");
	}
	
	public void onPrebuffered(){
		
	}
	
	public void onError(int code){
		
	}
	
	/**
	 * A file of 999 or 1000 bytes for a length of 1000 is kept; any other size, such as 500, is
	 * deleted and recreated.
	 */
	private void checkCreateFile() throws IOException{

		//only need a simple check because we assume file will not be tampered(hopefully)
		//check if we have enough size, if not enough, restart download
		
		if(!target.exists() || target.length() < length - 1 || target.length() > length){
			target.delete();
		}
		
		FileUtility.checkCreateFile(target);
		raf = new RandomAccessFile(target, "rw");
		
		// Presizing to length - 1 means the file reaches length only once the final byte is
		// written, which is the test fetch uses to report completion.
		if(raf.length() == 0){
			raf.setLength(length - 1);
		}
		
	}
	
	public String toString(){
		JSONObject jo = new JSONObject();
		try{
			jo.put("url", url);
			jo.put("file", target.getAbsolutePath());
			
			jo.put("attempts", retry);
			
			
			jo.put("current", current);
			jo.put("length", length);
			
			
			// For example, 250 of 1000 bytes gives 25.
			int percent = (int)(((double)current) * 100.0 / length);
			
			jo.put("percent", percent);
			
		}catch(Exception e){
			AQUtility.report(e);
		}
		return jo.toString();
	}
	
	/**
	 * abortAll shuts down the shared executor, which stops every queued or running download, not
	 * only this one.
	 */
	public void abort(){
		cancel = true;
		abortAll();
	}
	
	/**
	 * The downloading flag stops a second queueing while a run is pending; run clears it in its
	 * finally block.
	 */
	public synchronized void resume(){
		AQUtility.debug("start redume");
		if(!downloading){
			downloading = true;
			execute(this);
		}
	}

	/**
	 * Runs the download on the calling thread and blocks until it ends.
	 */
	public void sync(){
		run();
	}
	
	@Override
	public void run(){
		
		AQUtility.debug("download run", url);
		
		
		try{
			
			checkStart();
			
			checkCreateFile();
			
			while (true){
				
				// A cancel returns without posting onDone or onError; the finally block still
				// closes the file.
				if(cancel) return;
				
				// The post-increment allows maxRetry + 1 attempts: with maxRetry 3, fetch is
				// called with 1, 2, 3 and 4 before checkError(1).
				if(retry++ <= maxRetry){
					
					AQUtility.debug("download attemptx", retry);
					boolean done = fetch(retry);
					
					if(done && !cancel){
						// The handle is closed before postProcess, so postProcess gets the file
						// with no handle open on it.
						AQUtility.close(raf);
						if(postProcess(target)){
							checkDone();
						}else{
							checkError(1);
						}
						break;
					}
					
				}else{
					checkError(1);
					break;
				}
			}
			
		}catch (SocketTimeoutException e) {
			AQUtility.debug(e);
			checkError(ERROR_SERVER_DOWN);
		}catch(Exception e){
			AQUtility.debug(e);
			checkError(1);
		}finally{
			
			AQUtility.close(raf);
			downloading = false;
			
			// Wakes threads waiting on this object's monitor for the run to finish.
			synchronized(this){
				this.notifyAll();
			}
			
		}
		
	}
	
	/**
	 * Hook run after a complete transfer; returning false turns success into onError(1).
	 */
	protected boolean postProcess(File target) {
		return true;
	}

	private InputStream open() throws SocketTimeoutException, IOException{
		
		InputStream is = null;
		Proxy proxy = null;
	
		// With a proxy set, a failed response code or stream leaves is null, and the same request
		// is then opened directly.
		if(phost != null){
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(phost, pport));	
		}
		

		URL u = new URL(url);
		
		AQUtility.debug("open", url);
		AQUtility.debug("expected length", length);
		
		HttpURLConnection conn;
		if(proxy == null){
			conn = connect(u, null);
			
			AQUtility.debug("code", conn.getResponseCode());
			
			is = conn.getInputStream();
			
		}else{
			AQUtility.debug("using proxy", phost + ":" + pport);
			conn = connect(u, proxy);
			
			try{
				AQUtility.debug("code", conn.getResponseCode());
				is = conn.getInputStream();
			}catch(Exception e){
				AQUtility.debug("proxy failed falling back");
				conn.disconnect();
			}
			// If the proxy request failed, the same range is requested directly.
			if(is == null){
				conn = connect(u, null);
				is = conn.getInputStream();
			}
		}
		
		return is;
	}
	
	/**
	 * Opens a connection, directly when proxy is null, with the connect timeout and the range from
	 * current, and keeps it for fetch to disconnect.
	 */
	private HttpURLConnection connect(URL u, Proxy proxy) throws IOException{
		HttpURLConnection conn = (HttpURLConnection)(proxy == null ? u.openConnection() : u.openConnection(proxy));
		conn.setConnectTimeout(connTimeout);
		openConn = conn;
		setRange(conn, current, length);
		return conn;
	}
	
	
	
	/**
	 * Returns whether the file has reached length, judged by the file size rather than by current.
	 * Timeouts propagate to run; any other exception is logged and swallowed, so run moves on to
	 * the next attempt.
	 */
	private boolean fetch(int round) throws SocketTimeoutException{
		InputStream is = null;
		OutputStream os = null;
		
		long before = System.currentTimeMillis();
		long beforeByte = current;
		
		try{
			
			is = open();
			
			// A server that ignores Range answers 200 with the whole body, which then starts over
			// at the beginning of the file.
			if(current != 0 && openConn.getResponseCode() == HttpURLConnection.HTTP_OK){
				current = 0;
				raf.seek(0);
				resetBar();
			}
			
			is = new BufferedInputStream(is);
			
			int read = 0;
			
			
			
			byte[] buffer = new byte[16384];
			
			boolean stream = false;
			
			while(true){
				
				// A cancel is checked only between reads, so a read already blocked runs until it
				// returns or times out.
				if(cancel) break;
				
				read = is.read(buffer);
						
				if(read == -1) break;
				
				if(stream){
					
					os.write(buffer, 0, read);
					os.flush();
					
				}else{
					raf.write(buffer, 0, read);
				}
				
				current += read;
				
				if(sbar != null){
					sbar.incrementDownloadProgressBy(read);			
				}
				
				checkPrebuffer(raf);
				
				if(current >= length) break;
			}
			
		}catch(SocketTimeoutException e){
			throw e;
		}catch(Exception e){
			AQUtility.debug(e);
		}finally{
			AQUtility.close(is);
			AQUtility.close(os);
			
			if(openConn != null){
				try {
					openConn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				openConn = null;
			}
		}
		
		// For example, 5,000,000 bytes in 2000 ms gives 2500 / 1000 = 2.5.
		long diff = current - beforeByte;
		long duration = System.currentTimeMillis() - before;
		double speed = diff;
		speed /= duration;
		speed /= 1000;
		rate = speed;
		
		
		
		AQUtility.debug("session", retry);
		AQUtility.debug("duration", duration + "ms");
		AQUtility.debug("rate", speed + "MB/s");
		
		
		long fileLength = 0;
		try{
			fileLength = raf.length();
		}catch(Exception e){}
		
		AQUtility.debug("file", fileLength);
		
		return fileLength >= length;
	}
	
	/**
	 * Same formula as rate: size in bytes, duration in milliseconds, result in MB/s.
	 */
	public static double calculateSpeed(long duration, long size){
		double speed = size;
		speed /= duration;
		speed /= 1000;
		return speed;
	}
	
	public boolean isDownloading() {
		return downloading;
	}

	/**
	 * No header is sent when starting from 0; with current 4096 and length 10000 the header is
	 * "bytes=4096-10000".
	 */
	private void setRange(URLConnection conn, long start, long end){
		if(start != 0){
			String range = "bytes=" + start + "-" + end;
			conn.setRequestProperty("Range", range);
			AQUtility.debug("range header", range);
		}
		
	}
	
	/**
	 * A single-thread pool is shared by all downloads, so queued jobs run one at a time in
	 * submission order.
	 */
	public static void execute(Runnable job){
		if(fetchExe == null){
			fetchExe = Executors.newFixedThreadPool(1);
		}
		fetchExe.execute(job);
	}
	
	public static void abortAll(){
		// The field is cleared before shutdown, so an execute that races with this call gets a new
		// pool rather than the dying one.
		ExecutorService exe = fetchExe;
		fetchExe = null;
		try{
			if(exe != null) exe.shutdownNow();
			AQUtility.debug("SHUT DOWN");
		}catch(Exception e){
			e.printStackTrace();
		}
		actives = 0;
	}
	
	public static int getActivesDownload(){
		return actives;
	}

	public int getPrebuffer() {
		return prebuffer;
	}

	public void setPrebuffer(int prebuffer) {
		this.prebuffer = prebuffer;
	}
	
	
}
