/*
 * Delivers a result by reflection to a named method on a handler that is held only weakly, so a
 * pending callback does not keep the handler alive.
 */
package com.elvovia.base.callback;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.lang.ref.WeakReference;

public class WeakCallback {
	
	private WeakReference<Object> handler;
	private String method;
	private Class<?> type;
	
	private boolean called;
	
	public WeakCallback(Object handler, String method, Class<?> type){
		this.handler = new WeakReference<Object>(handler);
		this.method = method;
		this.type = type;
		
	}
	
	
	public void callback(String url, Object result, AjaxStatus status){		
	
		// Set before the handler check, so isCalled() turns true even when the handler was
		// collected and nothing is invoked.
		this.called = true;
		
		Object h = handler.get();
		
		if(h != null){
		
			final Class<?>[] SIG = new Class<?>[]{String.class, type, AjaxStatus.class};
			
			AQUtility.invokeHandler(h, method, false, true, SIG, url, result, status);
		
		}
		
	}
	
	public boolean isCalled(){
		return called;
	}
	

}
