/*
 * Turns raw touch events on a view into onClick calls, keeping its state in view tags and the hash
 * of the last touched view. When click delivers a click, it stamps the touch_click tag, so later
 * events of that gesture are ignored until the next ACTION_DOWN clears the stamp. Besides a plain
 * ACTION_UP, three other events count as a click: a move more than 300 ms after the press, a
 * second press on the same view within 1000 ms without a shift over 100 px, and a cancel while the
 * view has not moved.
 */
package com.elvovia.ui;

import android.view.MotionEvent;
import android.view.View;

import com.androidquery.util.AQUtility;

public class SensitiveTouchListener implements View.OnTouchListener{
	
	private View.OnClickListener listener;
	/**
	 * hashCode of the view that got the last ACTION_DOWN; -1 until the first press.
	 */
	private long lastTouchView = -1;
	public SensitiveTouchListener(View.OnClickListener listener){
		this.listener = listener;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// An exception is logged, and the event is still reported as consumed.
		boolean handled = true;
		try {
			handled = handleTouch(v, event);
		}catch(Exception e){
			AQUtility.debug(e);
		}
		return handled;
	}
	
	private boolean handleTouch(final View v, MotionEvent event){
		int action = event.getAction();
		long lastDown = event.getDownTime();
		long eventTime = event.getEventTime();
		
		//click() sets this to mark the touch as consumed
		Long lastClick = (Long) v.getTag(R.id.touch_click);
		
		
		// Only a press, or an event in a gesture with no click yet, is examined.
		if(action == MotionEvent.ACTION_DOWN || lastClick == null){
			
			int[] win = new int[2];			
			v.getLocationInWindow(win);
			
			if(action == MotionEvent.ACTION_DOWN){
				v.setTag(R.id.touch_click, null);
				
				Long previousDown = (Long) v.getTag(R.id.touch_time);
				v.setTag(R.id.touch_time, eventTime);
				
				if(previousDown != null){
					
					boolean movedAway = false;
					int[] lastWin = (int[]) v.getTag(R.id.touch_coord);
					if(lastWin != null){
						int diffx = Math.abs(win[0] - lastWin[0]);
						int diffy = Math.abs(win[1] - lastWin[1]);
						
						// A window position that changed by more than 100 px on either axis since
						// the previous press means the view itself moved, so the two presses are
						// not a double tap.
						if(diffx > 100 || diffy > 100){
							movedAway = true;
						}	
					}
					
					long diff = eventTime - previousDown;
					long viewHash = v.hashCode();
					
					// Example: presses at 0 ms and 600 ms on the same unmoved view fire a click on
					// the second press, and its stamp then swallows that gesture's ACTION_UP.
					if(!movedAway && viewHash == lastTouchView && diff < 1000){
						AQUtility.debug("double click");
						click(v, event);
					}
					
				}
				
				v.setTag(R.id.touch_coord, win);
				lastTouchView = v.hashCode();				
											
			}else if(action == MotionEvent.ACTION_UP){
				click(v, event);
				
			}else if(action == MotionEvent.ACTION_MOVE){
				
				// getDownTime is when the gesture began, so this measures how long the finger has
				// been held.
				if(eventTime - lastDown > 300){
					AQUtility.debug("long click");
					click(v, event);
				}
			}else if(action == MotionEvent.ACTION_CANCEL){
				
				int[] lastWin = (int[]) v.getTag(R.id.touch_coord);
				if(lastWin != null){
					int diffx = win[0] - lastWin[0];
					int diffy = win[1] - lastWin[1];
					
					// A cancel with the view at the same window position as at the press is
					// treated as a tap. onClick is posted 100 ms later, and the tag is not
					// stamped.
					if(diffx == 0 && diffy == 0){
						AQUtility.debug("cancel but click");
						
						AQUtility.postDelayed(new Runnable() {							
							@Override
							public void run() {
								if(listener != null){
									listener.onClick(v);
								}								
							}
						}, 100L);
						
						
					}
				}								
			}
		}			
		
		return true;
	}
	
	private void click(View v, MotionEvent event){
		v.setTag(R.id.touch_click, event.getEventTime());
		
		if(listener != null){
			listener.onClick(v);
		}
	}
	
}
