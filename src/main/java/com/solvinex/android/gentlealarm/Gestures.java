/*
 * Turns the raw touch stream of one view into app-level gesture callbacks. enable(true) installs a
 * touch listener that feeds every event to a GestureDetector, which uses this object as its
 * gesture listener and mDoubleTapListener for taps. onDown records the start position, time and
 * view size that the listener later compares against. Handled events are throttled to one every
 * 100 ms; vertical drags in the left 15% strip become onVerticalMove steps, and other movement is
 * reported as onTouch distances. Callbacks are optional and are checked for null before each call.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class Gestures extends android.view.GestureDetector.SimpleOnGestureListener {

	private GestureDetector mGestureDetector = null;
	private OnGestureEvent mGestureEvent = null;
	private OnTapEvent mTapEventCallback = null;
	
	private View mViewTouch;
	private int mTouchX, mTouchY;
	private long mTouchTime;
	private int mWidth, mHeight;
	private boolean mEnabled;

	Gestures(Context context, View viewTouch) {
		if (Log._VERBOSE) Log.d(getClass(), "constructor");
		mGestureDetector = new GestureDetector(context,this); 
		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
		mViewTouch = viewTouch;
		enable(true);
	}
 
	
	// OnGestureEvent
	
	public interface OnGestureEvent {
		public void onVerticalMove(int nDiff);
		public void onHorizontalFling(boolean fClockwize);		
	}
	public void setOnGestureEventListener(OnGestureEvent gestureEventCallback) {
		mGestureEvent = gestureEventCallback;
	}
	

	// OnTapEvent
	
	public interface OnTapEvent {
		public boolean excludeLeftEdge();
		public void onTouch(int nMove);
		public void onSingleTap();
		public void onDoubleTap();
		public void onLongPress();
	}
	
	public void setOnTapEventListener(OnTapEvent tapEventCallback) {
		mTapEventCallback = tapEventCallback;
	}

	
	// Gestures...
	
	@Override
	public boolean onDown(MotionEvent event) {		
		Log.d(getClass(), "onDown");
		
		// When disabled, no size or position is captured and no callback fires for this down.
		if (!mEnabled) return false;
		
		mWidth = mViewTouch.getWidth();
		mHeight = mViewTouch.getHeight();
		mTouchX = (int) event.getX();
		mTouchY = (int) event.getY();
		mTouchTime = event.getEventTime();
		if (mTapEventCallback != null) {
			// When the callback asks for it, a down in the left 15% of the width, where drags
			// drive onVerticalMove, gives no onTouch; e.g. width 1000 and x 100 gives 0.10, so it
			// is skipped.
			if (mTapEventCallback.excludeLeftEdge()) {
				double fLeftEdge = 0.15;			
				float fPos = (float) mTouchX / (float) mWidth;
				if (fPos > fLeftEdge) mTapEventCallback.onTouch(100);
			} else {
				mTapEventCallback.onTouch(100);
			}
		}
		return true;
	}
	@Override
	public void onLongPress(MotionEvent event) {
		Log.d(getClass(), "onLongPress");
		if (mTapEventCallback != null) mTapEventCallback.onLongPress(); 
	}

	@SuppressWarnings("unused")
	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		  @Override
		  public boolean onSingleTapConfirmed(MotionEvent event) {
			  	Log.d(Gestures.class, "onSingleTapConfirmed");
				if (mTapEventCallback != null) mTapEventCallback.onSingleTap(); 
			    return true;
		  }
		  @Override
		  public boolean onDoubleTapEvent(MotionEvent event) {
		    return true;
		  }
		  @Override
		  public boolean onDoubleTap(MotionEvent event) {
			    // Long press stays off only until the next event reaches the touch listener, which
			    // turns it back on first thing.
			    mGestureDetector.setIsLongpressEnabled(false);
			    Log.d(Gestures.class, "onDoubleTap");
				if (mTapEventCallback != null) mTapEventCallback.onDoubleTap(); 
			    return true;
		  }
	};

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() { 
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.setIsLongpressEnabled(true);
			// mHeight is 0 until the first onDown, so before that events go straight to the
			// detector with no move handling, which also keeps the integer division below from
			// dividing by zero.
			if (!mEnabled || (mHeight == 0)) {
				return mGestureDetector.onTouchEvent(event);
			} else {
				// onDown also stamps mTouchTime, so any event within 100 ms of the down or of the
				// last handled event skips this block and leaves the stored position unchanged.
				if ((event.getEventTime() - mTouchTime) > 100) {	// 100 milliseconds between moves
					mTouchTime = event.getEventTime(); 
					if (Log._VERBOSE) Log.v(Gestures.class, "onTouch");
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (Log._VERBOSE) Log.v(Gestures.class, "onTouch move");
						double fLeftEdge = 0.15;			
						float fPos = event.getX() / (float) mWidth;
						if (fPos < fLeftEdge) {
							int nY = (int) event.getY();
							// Integer math scales the drag to the view height and then clamps it:
							// moving up 100 px on a 1000 px view gives 100*50/1000 = 5, while
							// moving up 600 px gives 30, clamped to 20. Upward drags are positive.
							int nVolDiff = Math.round(((mTouchY - nY) * 50) / mHeight);
							nVolDiff = Math.min(20, Math.max(-20, nVolDiff));	// max change per move
							Log.i(Gestures.class, "onTouch move "+mTouchY+" "+nY);
							if (mGestureEvent != null) mGestureEvent.onVerticalMove(nVolDiff);
							mTouchY = nY;
						}
						// For a left-strip move mTouchY was just updated, so only the horizontal
						// part counts here.
						int nTouchDiff = Math.abs((int)event.getX()-mTouchX) + Math.abs((int)event.getY()-mTouchY);
						if (mTapEventCallback != null) mTapEventCallback.onTouch(nTouchDiff / 2); 
					}
					mTouchX = (int)event.getX();
					mTouchY = (int)event.getY();
				}
				return mGestureDetector.onTouchEvent(event);
			}
		} 
	};

	/**
	 * Removing the listener when disabled cuts off every event, so the detector gets nothing at
	 * all until this is called with true.
	 */
	public void enable(boolean fEnable) {
		mEnabled = fEnable;
		mViewTouch.setOnTouchListener(mEnabled ? mTouchListener : null);
	}

}
