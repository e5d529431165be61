/*
 * Turns touches on one view into calls on two callback interfaces: move events are fed to a
 * GestureDetector and also measured directly, while other events reach the callbacks only through
 * the detector's hooks. onDown records the view size and start point that later moves are measured
 * against, so setListener must run before any touch.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
{
	public interface OnGestureEvent
	{
		public void onHorizontalFling (boolean aNext);
		public void onVerticalMove (int aDif);
	}

	public interface OnTouchEvent
	{
		public boolean excludeLeftEdge ();
		public void onTouch (int aDimming);
		public void onSingleTap ();
	}

	private GestureDetector mGestureDetector;
	private View mViewTouch;
	private int mTouchX, mTouchY;

	private OnGestureEvent mOnGestureEventCallback;
	private OnTouchEvent mOnTouchEventCallback;
	
	private int mWidth, mHeight;

	GestureListener (Context aContext)
	{
		if (Log._VERBOSE)
		{
			Log.d (getClass(), "constructor");
		}
		mGestureDetector = new GestureDetector (aContext, this);
	}

	public void setListener (View aViewTouch, OnGestureEvent aOnGestureEventCallback, OnTouchEvent aOnTouchEventCallback)
	{
		mViewTouch = aViewTouch;
		mViewTouch.setOnTouchListener (this);
		mOnGestureEventCallback = aOnGestureEventCallback;
		mOnTouchEventCallback = aOnTouchEventCallback;
	}

	public boolean onTouch (View aView, MotionEvent aEvent)
	{
		if (Log._VERBOSE)
		{
			Log.v (getClass(), "GestureListener: onTouch");
		}

		boolean bConsumed = true;
		if (aEvent.getAction() == MotionEvent.ACTION_MOVE)	// User moving finger
		{
			if (Log._VERBOSE)
			{
				Log.v (getClass(), "onTouch move");
			}
			mGestureDetector.onTouchEvent (aEvent);	// the detector tells taps from drags and flings by the moves
			if (aEvent.getX() / mWidth < 0.15)	// TODO: what percentage seems best to detect touch from screen edge?
			{
				// Touching in the left-most part of the screen: vertical movements are reported to the gesture callback
				int y = (int)aEvent.getY();
				// Scales the step to the view height and makes it positive when the finger moves
				// up: with a height of 800, moving up 64 pixels gives round(50 * 64 / 800) = 4.
				int dif = Math.round (50.0F * (mTouchY - y) / mHeight);
				dif = Math.min (20, Math.max (-20, dif));	// Limit the amount of change
				if (mOnGestureEventCallback != null)
				{
					mOnGestureEventCallback.onVerticalMove (dif);
				}
				mTouchY = y;
			}
			// Manhattan distance since the last recorded point; on the left edge mTouchY was
			// already updated above, so only horizontal motion counts there.
			int motion = Math.abs ((int)aEvent.getX() - mTouchX) + Math.abs ((int)aEvent.getY() - mTouchY);
			mTouchX = (int)aEvent.getX();
			mTouchY = (int)aEvent.getY();
			// Activity is reported as half the distance, and left-edge moves are skipped when the
			// callback excludes that edge.
			if (mOnTouchEventCallback != null && (!mOnTouchEventCallback.excludeLeftEdge() || (float)mTouchX / mWidth > 0.15))
			{
				mOnTouchEventCallback.onTouch (motion / 2);
			}
		}
		else
		{
			// Only these events decide whether the view consumes the touch; the detector calls
			// onDown and onSingleTapConfirmed below.
			bConsumed = mGestureDetector.onTouchEvent (aEvent);
		}
		return bConsumed;
	}

	@Override
	public boolean onSingleTapConfirmed (MotionEvent e)
	{
		if (mOnTouchEventCallback != null)
		{
			mOnTouchEventCallback.onSingleTap();
		}
		return true;
	}

	@Override
	public boolean onDown (MotionEvent aEvent)
	{
		if (Log._VERBOSE)
		{
			Log.v (getClass(), "GestureListener: onDown");
		}		
		// Re-read on every down, so the edge test and vertical scale follow the current layout.
		mWidth = mViewTouch.getWidth();
		mHeight = mViewTouch.getHeight();
		mTouchX = (int)aEvent.getX();
		mTouchY = (int)aEvent.getY();
		if (mOnTouchEventCallback != null && (!mOnTouchEventCallback.excludeLeftEdge() || (float)mTouchX / mWidth > 0.15))
		{
			mOnTouchEventCallback.onTouch (100);
		}
		return true;
	}
}
