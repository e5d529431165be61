/*
 * Shrinks a button's text in 1 px steps, starting from the size the view had when built, until the
 * text's width fits inside the padding. The height limits it too, unless the height wraps its
 * content. The fit runs when the view's size changes and after setAutoText; plain setText does not
 * refit.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A button whose text shrinks until it fits on one line. The text size from the layout is the
 * largest size used.
 */
public class AutoTextSizeButton extends Button {

	private static final float MIN_TEXT_SIZE_SP = 8;

	/**
	 * Taken once in each constructor from the inflated size; fitText never writes it back, so
	 * every fit starts again from the layout's size.
	 */
	private float mMaxTextSize;
	private final TextPaint mPaint = new TextPaint();

	public AutoTextSizeButton(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
	}

	public AutoTextSizeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	public AutoTextSizeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxTextSize = getTextSize();
	}

	public void setAutoText(int resId) {
		setAutoText(getContext().getText(resId));
	}

	public void setAutoText(CharSequence text) {
		setText(text);
		// Before the first layout the width and height are 0, so fitText returns at once and
		// onSizeChanged fits the text later.
		fitText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) fitText(w, h);
	}

	/**
	 * Picks the largest size up to the layout's size at which the text fits into the space inside
	 * the padding. Nothing happens before the button has a size.
	 */
	private void fitText(int width, int height) {
		int availWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int availHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (availWidth <= 0 || availHeight <= 0) return;
		// a height that follows the text does not limit it
		boolean fitHeight = getLayoutParams() == null || getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT;

		String text = getText().toString();
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		// A copy, so the trial sizes never touch the button's own paint; the button changes only
		// when the chosen size is set below.
		mPaint.set(getPaint());
		float size = mMaxTextSize;
		while (size > minSize) {
			mPaint.setTextSize(size);
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			if (mPaint.measureText(text) <= availWidth && (!fitHeight || (fm.descent - fm.ascent) <= availHeight))
				break;
			// Clamped to minSize, so the loop also ends when the text never fits; e.g. a 40 px
			// maximum with a 16 px minimum takes at most 24 steps.
			size = Math.max(minSize, size - 1);
		}
		// Skips setTextSize when the size is unchanged, because setting it requests a new layout.
		if (size != getTextSize()) {
			if (Log._VERBOSE) Log.v(getClass(), "fitText " + text + " " + size);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
