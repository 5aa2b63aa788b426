/*
 * Keeps a named, saved list of ajax requests and resends them until they succeed. getQueue hands
 * out one instance per name from a static map. add copies a callback into an AjaxQueueRequest,
 * appends it, saves the whole list to preferences and sends it at once. Each response reaches the
 * callback built in run, which drops the request on success or on a 401 with no account handle,
 * then checks the timer again. While requests remain and the queue is not stopped, a timer task
 * resends the head of the list every interval.
 */
package com.androidquery.callback;

import android.app.Activity;
import android.content.Context;

import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An Ajax queue mainly used for offline/background ajax.
 * Ajax queue saves an ajax request to device, automatically retry the request 
 * every once in a while until a success response is returned.
 * 
 * To stop and resume the queue use AjaxQueue.stop()/start().
 * 
 * @hide 
 *
 */
public class AjaxQueue {
	
	/**
	 * Delay and period of the retry timer in milliseconds; 30000 means the first retry comes 30 s
	 * after scheduling and then one every 30 s.
	 */
	private int interval = 30000;
	
	private String name;
	
	private Context context;
	
	private List<AjaxQueueRequest> queue;
	
	
	private TimerTask task;
	
	private boolean stopped;
	
	private Timer timer;
	
	/**
	 * One queue per name for the whole process; a repeated name returns the existing instance and
	 * ignores the context passed that time.
	 */
	private static Map<String, AjaxQueue> queues = new HashMap<String, AjaxQueue>();
	
	private AjaxQueue(Context context, String name){
		
		// Instances stay in the static map, so an Activity stored here would be held past the life
		// of its screen; only non-Activity contexts are accepted.
		if(context instanceof Activity){
			throw new IllegalStateException("please use application context");
		}
		this.context = context;
		this.name = name;
		this.timer = new Timer();
		this.queue = new ArrayList<AjaxQueueRequest>();
	}
	
	public synchronized int getInterval() {
		return interval;
	}

	public synchronized void setInterval(int interval) {
		this.interval = interval;
	}

	public static AjaxQueue getQueue(Context context, String name){
		
		AjaxQueue result = queues.get(name);
		
		if(result == null){
			result = new AjaxQueue(context, name);
			queues.put(name, result);
		}
		return result;
	}
	
	public static AjaxQueue startQueue(Context context, String name){
		AjaxQueue queue = getQueue(context, name);
		queue.start();
		return queue;
	}
	
	public boolean isTimerRunning(){
		return task != null;
	}
	
	private String getPrefKey(){
		return "aq.queue."+name;
	}
	
	private void store(){			
		PrefUtility.put(getPrefKey(), (Serializable) queue);
	}
	
	private void load(){
		
		List<AjaxQueueRequest> list = PrefUtility.getObject(List.class, getPrefKey());
		
		if(list == null){
			list = new ArrayList<AjaxQueueRequest>();
		}
		
		this.queue = list;
		
	}
	
	public synchronized int getActive(){
		return queue == null ? 0 : queue.size();
	}
		
	public synchronized void start(){
		
		// Cancelling first drops any old task and timer, so the reload and the rescheduling start
		// from a clean state.
		cancel();
		load();
		
		stopped = false;
		checkAndRunTimer();
		
		AQUtility.debug("started queue " + name + " with actives " + getActive());
	}
	
	
	public synchronized void stop(){
		
		stopped = true;
		AQUtility.debug("stopped");
		
		cancel();
		wake();
		
	}
	
	private void cancel(){
		
		if(task != null){
			task.cancel();			
			task = null;
		}
		
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	private synchronized void checkAndRunTimer(){
		
		if(stopped){
			return;
		}
		
		// An empty queue releases the timer thread; a later non-empty check creates a new Timer.
		if(getActive() == 0){			
			cancel();
		}
		else if(task == null){
			
			if(timer == null){
				timer = new Timer();
			}
			
			task = new TimerTask(){

				@Override
				public void run() {
					try{
						poll();
					}catch(Exception e){
						AQUtility.report(e);
					}
				}
				
			};
			
			timer.scheduleAtFixedRate(task, interval, interval);
		}		
	}
	
	
	private synchronized void poll(){
		
		AQUtility.debug("polling", getActive());
		
		if(getActive() == 0){
			return;
		}		
		
		// Only the head is resent, and it stays in the list until its own response removes it, so
		// a failing head keeps later entries waiting.
		AjaxQueueRequest req = queue.get(0);		
		run(req);		
	}
	
		
	public synchronized void add(final AjaxCallback<?> callback){
		
		final AjaxQueueRequest req = new AjaxQueueRequest();
		req.copyFrom(callback);
		
		queue.add(req);
		store();
		
		// The request is saved before it is sent, so it is still in preferences if the process
		// ends before the response.
		run(req);
		
	}
	
	private synchronized void remove(final AjaxQueueRequest req){
		
		queue.remove(req);
		store();
		
	}
	
	
	private void run(final AjaxQueueRequest req){
		
		final AjaxCallback<byte[]> realCb = new AjaxCallback<byte[]>(){
			
			
			public void callback(String url, byte[] data, AjaxStatus status){
				
				AQUtility.debug("done cb", data);
				AQUtility.debug("handle", req.getAuth());
				
				// Success needs both a body and HTTP 200; any other result leaves the request for
				// the next poll.
				if(data != null && status.getCode() == 200){
					remove(req);
					AQUtility.debug("ajax ok, will remove from queue");
				}
				else if(status.getCode() == 401 && req.getAuth() == null){
					remove(req);
					AQUtility.debug("ajax auth failed without auth handle, will remove from queue");
				}
				else{
					AQUtility.debug("ajax failed, will retry in " + interval + "ms");
				}
				
				checkAndRunTimer();
				wake();
				
			}
			
		};
		
		
		req.copyTo(realCb);
		
		realCb.type(byte[].class).async(context);
				
	}
	
	
	private void wake(){
		synchronized(this){
			notifyAll();
		}
	}

}
