/*
 * Renders a seven-day mask as one spannable line of day names separated by spaces, bolding each
 * day whose character is '1' and fading the others to 35% of the current text colour's alpha.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The days of a weekly alarm: all seven short day names, Monday first, the active ones in bold and
 * the others faded.
 */
public class View_Weekdays extends TextView {

	private static final int[] DAY_NAMES = { R.string.text_mon, R.string.text_tue, R.string.text_wed,
		R.string.text_thu, R.string.text_fri, R.string.text_sat, R.string.text_sun };

	public View_Weekdays(Context context) {
		super(context);
	}

	public View_Weekdays(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View_Weekdays(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** days: 7 characters '0'/'1', index 0 = Monday .. 6 = Sunday */
	public void setWeekdays(String days) {
		int color = getTextColors().getDefaultColor();
		// Faded keeps the default text colour's red, green and blue and scales only alpha, so an
		// opaque 255 becomes 255 * 35 / 100 = 89 by integer division.
		int faded = Color.argb(Color.alpha(color) * 35 / 100, Color.red(color), Color.green(color), Color.blue(color));
		SpannableStringBuilder sb = new SpannableStringBuilder();

		for (int i = 0; i < DAY_NAMES.length; i++) {
			// A null or short string leaves the missing days inactive, so "11" shows only Mon and
			// Tue in bold, and any character other than '1' counts as inactive.
			boolean active = days != null && i < days.length() && days.charAt(i) == '1';
			if (i > 0) sb.append(' ');
			// start is taken after the separating space, so the span covers only the day name.
			int start = sb.length();
			sb.append(getContext().getString(DAY_NAMES[i]));
			if (active) sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			else sb.setSpan(new ForegroundColorSpan(faded), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(sb);
	}
}
