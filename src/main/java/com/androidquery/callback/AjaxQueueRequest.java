/*
 * Holds the parts of an ajax call that can be written to preferences: url, params, cookies,
 * headers and account handle. copyFrom pulls them out of a callback when a request is queued, and
 * copyTo puts them back into a fresh callback each time it is resent.
 */
package com.androidquery.callback;

import com.androidquery.auth.AccountHandle;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * A Serializable class for persistent ajax.
 * 
 * Enables general Ajax request to be saved to the queue.
 * 
 * @hide
 */
public class AjaxQueueRequest implements Serializable{
	
	
	private static final long serialVersionUID = 1L;

	
	private String url;
	private Map<String, Object> params;
	private Map<String, String> cookies;
	private Map<String, String> headers;
	private AccountHandle ah;
		
	
	public AjaxQueueRequest(){
		
	}
	
	public AjaxQueueRequest url(String s){
		url = s;
		return this;
	}
	
	public AjaxQueueRequest params(Map<String ,Object> map){
		params = map;
		return this;			
	}
	
	public AjaxQueueRequest cookies(Map<String ,String> map){
		cookies = map;
		return this;			
	}
	
	public AjaxQueueRequest headers(Map<String ,String> map){
		headers = map;
		return this;			
	}
	
	public AjaxQueueRequest auth(AccountHandle handle){
		this.ah = handle;
		return this;			
	}
	
	
	protected void copyFrom(AjaxCallback<?> cb){
		
		// Passing null to field only reads the private map; nothing is written back to the
		// callback.
		cookies = (Map<String, String>) field(cb, "cookies", null);
		headers = (Map<String, String>) field(cb, "headers", null);
		params = (Map<String, Object>) field(cb, "params", null);
		this.ah = (AccountHandle) field(cb, "ah", null);
						
		this.url = cb.getUrl();
				
	}
	
	
	protected void copyTo(AjaxCallback<?> cb){
		
		// Cookies and headers go through reflection; a null map skips the write and leaves the
		// callback's own value in place.
		cb.url(url).params(params).auth(ah);
		field(cb, "cookies", cookies);
		field(cb, "headers", headers);
		
	}
	
	/**
	 * AbstractAjaxCallback keeps these maps private: reads the field, and sets it first when a
	 * value is given.
	 */
	private static Object field(AjaxCallback<?> cb, String name, Object value){
		// Any reflection failure, such as a renamed field, is rethrown as an unchecked
		// IllegalStateException.
		try{
			Field f = AbstractAjaxCallback.class.getDeclaredField(name);
			f.setAccessible(true);
			if(value != null){
				f.set(cb, value);
			}
			return f.get(cb);
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}

	public String getUrl() {
		return url;
	}
	
	public Map<String, Object> getParams() {
		return params;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public AccountHandle getAuth() {
		return ah;
	}	
	
}
