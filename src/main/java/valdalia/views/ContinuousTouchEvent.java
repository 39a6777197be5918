/*
 * Fires onAction over and over while a view is held, from a background thread that sleeps between
 * ticks and posts each action to the view. onTouch drives the shared state: a down press starts
 * the worker, and a release or a move outside the view ends the hold through onUp. With
 * actionAfterUp set, one last action can still fire after release.
 */
package valdalia.views;

import android.view.MotionEvent;
import android.view.View;

public abstract class ContinuousTouchEvent implements View.OnTouchListener {

	/**
	 * FREE ends the worker loop, PRESSED means held, and IDLE means released while actionAfterUp
	 * is set.
	 */
	final int STATE_PRESSED = 1,
			STATE_IDLE = 2,
			STATE_FREE = 0;
	
	int state;
	
	/**
	 * Ticks since the last down press; it goes to tickTime, so only the first tick after a press
	 * gets initialTick.
	 */
	int count = 0;
	
	int initialTick = 1000;
	int continuousTick = 1000;
	
	/**
	 * A new press moves this forward, and the worker then waits a full tick from it.
	 */
	long lastDown;
	Thread bgThread;
	View v;
	
	public ContinuousTouchEvent() {
		continuousTick = 1000;
		initialTick = 1000;
	}
	
	public ContinuousTouchEvent(int continuousTick) {
		initialTick = continuousTick;
		this.continuousTick = continuousTick;
	}
	
	public ContinuousTouchEvent(int initialTick,int continuousTick) {
		this.initialTick = initialTick;
		this.continuousTick = continuousTick;
	}
	
	public ContinuousTouchEvent(int initialTick,int continuousTick,boolean actionAfterUp) {
		this.initialTick = initialTick;
		this.continuousTick = continuousTick;
		this.actionAfterUp = actionAfterUp;
	}
	
	boolean actionAfterUp = false;
	
	boolean cancel = false;
	
	private Runnable run = new Runnable() {
		
		@Override
		public void run() {
			try {
				while (state != STATE_FREE) {							
					if(actionAfterUp && state == STATE_IDLE)
						state = STATE_FREE;
					
					// After a down press, count is 0, so this calls tickTime(1), which gives
					// initialTick, and later ticks give continuousTick; a value of 0 or less stops
					// the worker.
					int ctm = tickTime(++count);
					
					if(ctm <= 0)
						break;
					
					Thread.sleep(ctm);
					// If the view was pressed again during the sleep, keep waiting until ctm after
					// that press, plus a 100 ms margin.
					while (lastDown + ctm > System.currentTimeMillis()) {
						Thread.sleep(lastDown + ctm - System.currentTimeMillis() + 100);
						count++;
					}
					
					if(state == STATE_PRESSED || actionAfterUp) {
						// Runs onAction on the view's thread, and checks cancel there, so
						// CancelAction can drop actions that are already queued.
						v.post(new Runnable() {						
							@Override
							public void run() {
								if(cancel)
									return;
								
								if (state != STATE_PRESSED)
									cancel = true;
								
								// The worker ends at its next check, unless a new press comes first and
								// it goes on for that press.
								if(cancel)
									state = STATE_FREE;
								
								onAction(v);
							}
						});
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Clearing this lets the next down press start a new worker.
			bgThread = null;
		}
	};
	
	public abstract void onDown(View v);
	public abstract void onUp(View v);
	public void onMove(View v,float x,float y) {
		
	}
	
	public abstract void onAction(View v);
	
	/**
	 * Subclasses may override this to change the delays; returning 0 or less ends the repeats.
	 */
	public int tickTime(int times) {
		//Returns in milliseconds
		return (times <= 1) ? initialTick : continuousTick;
	}
	
	public boolean isWorking() {
		return bgThread != null;
	}
	
	public boolean isPressed() {
		return state == STATE_PRESSED;
	}
	
	public void CancelAction() {
		cancel = true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Events other than a down press are ignored unless a hold is active.
		if(event.getAction() != MotionEvent.ACTION_DOWN && state != STATE_PRESSED)
			return false;
		
		onMove(v, event.getX(), event.getY());
		this.v = v;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cancel = false;
			state = STATE_PRESSED;
			count = 0;
			lastDown = System.currentTimeMillis();
			onDown(v);
			// Only one worker runs at a time; a press while it runs reuses it through the reset
			// count and lastDown.
			if (bgThread == null) {
				bgThread = new Thread(run);
				bgThread.start();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// A move outside the view falls through and is treated as a release, unless the hold
			// is cancelled.
			if(event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {		
				if(cancel)
					return false;//Dont fall through to up, its already been called
				
			}else {
				return true;
			}
		}
			// A hold cancelled by CancelAction ends here, without onUp.
			if(cancel) {
				state = STATE_FREE;
				return false;
			}
			onUp(v);

			if(!actionAfterUp)
				state = STATE_FREE;
			else
				state = STATE_IDLE;

			return false;
	}

}
