/*
 * Draws a ring of hues as a sweep gradient at the stored saturation and brightness, a marker at
 * the chosen hue, and a disc in the chosen colour. Touching or dragging sets the hue from the
 * touch angle and tells the listener; setColorHSV and setColorSV set the state from outside
 * without notifying. onDraw rebuilds the gradient shader only when mRingDirty is set. Saturation,
 * brightness and size changes set it, because the shader's colours and centre depend on them.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue wheel: a ring of all hues at the current saturation and brightness, with the chosen colour
 * in the middle. A touch picks the hue at its angle. Saturation and brightness (percent) come from
 * outside, through setColorSV/setColorHSV.
 */
public class View_ColorPickerWheel extends View {

	public interface OnColorChangedListener {
		void colorChanged(int color);
		/** {hue 0-360, saturation 0-100, value 0-100} */
		void hsvChanged(int[] hsv);
	}

	private static final int DEFAULT_SIZE_DP = 200;

	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	private OnColorChangedListener mListener;
	private int mHue;
	private int mSat = 100;
	private int mVal = 100;
	/**
	 * Starts true so the first draw builds the shader.
	 */
	private boolean mRingDirty = true;

	public View_ColorPickerWheel(Context context) {
		this(context, null);
	}

	public View_ColorPickerWheel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public View_ColorPickerWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = context.getResources().getDisplayMetrics().density;
		mRingPaint.setStyle(Paint.Style.STROKE);
	}

	public void setOnColorChangedListener(OnColorChangedListener l) {
		mListener = l;
	}

	/** opaque colour of the wheel's hue with the saturation and brightness set last */
	public int getColor() {
		// setColorHSV allows a hue of 360; the modulo maps it to 0, the same red.
		return Color.HSVToColor(new float[] { mHue % 360, mSat / 100f, mVal / 100f });
	}

	/** hue 0-360, saturation and value 0-100 */
	public void setColorHSV(int hue, int sat, int val) {
		mHue = clamp(hue, 0, 360);
		setColorSV(sat, val);
	}

	/** saturation and value 0-100; the hue stays */
	public void setColorSV(int sat, int val) {
		mSat = clamp(sat, 0, 100);
		mVal = clamp(val, 0, 100);
		mRingDirty = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int def = Math.round(DEFAULT_SIZE_DP * mDensity);
		int w = resolveSize(def, widthMeasureSpec);
		int h = resolveSize(def, heightMeasureSpec);
		// The smaller side wins, so the wheel is always a square.
		int size = Math.min(w, h);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRingDirty = true;
	}

	private float ringWidth() {
		// The ring is 30% of half the shorter side; a 400 px view has a 60 px ring.
		return Math.min(getWidth(), getHeight()) / 2f * 0.3f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float ring = ringWidth();
		// Radius of the ring's centre line: with 400 px it is 200 - 30 = 170, so the ring spans
		// 140 to 200 px from the centre.
		float radius = Math.min(cx, cy) - ring / 2;
		if (radius <= 0) return;

		if (mRingDirty) {
			int[] colors = new int[13];
			for (int i = 0; i < colors.length; i++) {
				// Thirteen stops 30 degrees apart run from 0 to 360, and the last equals the
				// first, so the gradient closes without a seam.
				colors[i] = Color.HSVToColor(new float[] { (i * 30) % 360, mSat / 100f, mVal / 100f });
			}
			// A null positions array spreads the colours evenly around the circle, starting at 3
			// o'clock.
			mRingPaint.setShader(new SweepGradient(cx, cy, colors, null));
			mRingDirty = false;
		}
		mRingPaint.setStrokeWidth(ring);
		canvas.drawCircle(cx, cy, radius, mRingPaint);

		// marker on the ring at the chosen hue
		double a = Math.toRadians(mHue);
		// Uses the same angle convention as the touch handling, so the marker sits where the user
		// touched.
		float mx = cx + (float)(radius * Math.cos(a)), my = cy + (float)(radius * Math.sin(a));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Math.max(2, 2 * mDensity));
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(mx, my, ring / 2, mPaint);
		mPaint.setColor(Color.BLACK);
		// A black ring just outside the white one keeps the marker visible on both light and dark
		// hues.
		canvas.drawCircle(mx, my, ring / 2 + mPaint.getStrokeWidth(), mPaint);

		// the resulting colour in the middle
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(getColor());
		// The disc fills 80% of the space inside the ring; at 400 px its radius is (170 - 30) *
		// 0.8 = 112 px.
		canvas.drawCircle(cx, cy, (radius - ring / 2) * 0.8f, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking over the gesture while the user drags
				// around the ring.
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				// fall through
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
				// At the exact centre the angle is undefined, so the touch is consumed without a
				// change.
				if (dx == 0 && dy == 0) return true;
				// clockwise from 3 o'clock, as the sweep gradient runs
				int hue = (int)Math.round(Math.toDegrees(Math.atan2(dy, dx)));
				// atan2 gives -180 to 180 with y growing downwards. A touch straight above the
				// centre gives -90, which becomes 270, and a rounded 360 wraps to 0.
				hue = (hue + 360) % 360;
				if (hue != mHue) {
					mHue = hue;
					invalidate();
					if (mListener != null) {
						// The listener hears only real changes: first the HSV triple, then the
						// packed colour.
						mListener.hsvChanged(new int[] { mHue, mSat, mVal });
						mListener.colorChanged(getColor());
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
				return true;
		}
		return super.onTouchEvent(event);
	}

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}
}
