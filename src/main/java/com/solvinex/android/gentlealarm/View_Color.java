/*
 * Draws one ARGB colour as a filled rectangle inside the padding; setColor stores the colour and
 * requests a redraw. Measuring asks for a 40 dp square unless the parent's measure spec dictates
 * otherwise. onDraw first paints a checkerboard when alpha is below 255 so transparency shows,
 * then the colour over it, then a grey border.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch. A grey checkerboard behind it shows how transparent the colour is, and a border
 * marks its edge.
 */
public class View_Color extends View {

	private static final int DEFAULT_SIZE_DP = 40;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private int mColor = Color.BLACK;

	public View_Color(Context context) {
		this(context, null);
	}

	public View_Color(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public View_Color(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void setColor(int argb) {
		mColor = argb;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = Math.round(DEFAULT_SIZE_DP * mDensity);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int l = getPaddingLeft(), t = getPaddingTop();
		int r = getWidth() - getPaddingRight(), b = getHeight() - getPaddingBottom();
		// Nothing is drawn when the padding leaves no area.
		if (r <= l || b <= t) return;

		// checkerboard, visible only where the colour is not opaque
		mPaint.setStyle(Paint.Style.FILL);
		if (Color.alpha(mColor) < 0xFF) {
			// Cells are 6 dp and at least 1 px; at density 2 each cell is 12 px, and whether the
			// column index plus the row index is even picks grey or white.
			int cell = Math.max(1, Math.round(6 * mDensity));
			for (int y = t; y < b; y += cell) {
				for (int x = l; x < r; x += cell) {
					mPaint.setColor((((x - l) / cell + (y - t) / cell) & 1) == 0 ? Color.LTGRAY : Color.WHITE);
					canvas.drawRect(x, y, Math.min(x + cell, r), Math.min(y + cell, b), mPaint);
				}
			}
		}
		mPaint.setColor(mColor);
		canvas.drawRect(l, t, r, b, mPaint);

		// border
		float w = Math.max(1, mDensity);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(w);
		mPaint.setColor(Color.GRAY);
		canvas.drawRect(l + w / 2, t + w / 2, r - w / 2, b - w / 2, mPaint);
	}
}
