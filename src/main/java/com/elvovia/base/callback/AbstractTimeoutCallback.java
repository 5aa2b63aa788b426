/*
 * Runs work that must report one result to a weakly held handler method within a time limit. A
 * subclass starts the work in work() and reports through success(T) or failure(String). Those
 * calls, or the delayed post that fires when the timeout expires, all end in run(), which delivers
 * to the handler only if nothing was delivered yet. sync() blocks the caller until wake() signals
 * or the wait ends.
 */
package com.elvovia.base.callback;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

public abstract class AbstractTimeoutCallback<T> implements Runnable {
	
	private WeakCallback callback;
	private int timeout;
	
	private AjaxStatus status;
	
	private T result;
	
	protected AbstractTimeoutCallback(Class<T> type, Object handler, String method, int timeout){
		
		this.callback = new WeakCallback(handler, method, type);
		this.status = new AjaxStatus();
		this.timeout = timeout;
		
	}
	
	public void async(){
		work();
		// Posts run() after timeout ms; if work has not reported by then, run() finds a null
		// result and reports failure with code -1.
		AQUtility.postDelayed(this, timeout);
	}
	
	public void sync(){
		async();
		
		try{
			synchronized(this){
				// Waits up to timeout plus 5000 ms, unless the handler has been called already.
				// wake() ends the wait early once it is.
				if(!callback.isCalled()){
					wait(timeout + 5000);
				}
			}
		}catch(Exception e){
			AQUtility.report(e);
		}
		
	}
	
	private void wake(){
		synchronized(this){
			notifyAll();
		}
	}
	
	protected abstract void work();
	
	@Override
	public void run() {
		
		if(!callback.isCalled()){
			
			if(result == null){
				failure();
			}else{
				success();
			}
			
			// Cancels the pending timeout post once a result has been delivered.
			AQUtility.removePost(this);
		}
		
	}
	
	protected void success(T result){
		this.result = result;
		
		if(AQUtility.isUIThread()){
			run();
		}else{
			AQUtility.post(this);
		}
		
	}
	
	private void success(){
		status.done();
		callback.callback(getUrl(), result, status);
		wake();
	}
	
	protected void failure(String message){
		AQUtility.debug("fail", message);
		status.message(message);
		if(AQUtility.isUIThread()){
			run();
		}else{
			AQUtility.post(this);
		}
	}
	
	private void failure(){
		status.code(-1).done();
		callback.callback(getUrl(), null, status);
		wake();
	}
	
	protected String getUrl(){
		return "";
	}

}
