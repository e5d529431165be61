/*
 * Runs a clock made of a time TextView and a date TextView, taken from the layout or created on
 * demand, and keeps font, colour and size in step between them. Every public method calls
 * ensureViews first, so calls that come before inflation has finished still find the views.
 * displayTime keeps a copy of the calendar that showDateOrHide reuses. setFont, setSize and
 * adjustSizeOnSmallDisplay apply the font-specific margins again after a size change. The date
 * goes to the alternative view when one is set, and a replaced alternative view is hidden at the
 * next update.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The clock of the main, night and alarm screens: the time (TextView R.id.time) in the chosen
 * font and colour, with the date below it or in an alternative date view. Time and date come
 * from App.mDateFormat. Letters in the time (AM/PM) are drawn smaller and in a font that has
 * letters, because some clock fonts only have digits.
 */
public class ClockView extends LinearLayout {

	/**
	 * Size of letters (AM/PM) relative to the time digits.
	 */
	private static final float LETTER_SIZE = 0.4f;

	/**
	 * mwOldAltDate holds a replaced alternative date view until updateDate hides it.
	 */
	private TextView mwTime, mwDate, mwAltDate, mwOldAltDate;
	/**
	 * -1 until setFont; passed unchanged to the Util font metrics in applyFontSpacing.
	 */
	private int mFontId = -1;
	private Typeface mTypefaceLetters;
	private int mColor;
	private boolean mColorSet, mDateHidden;
	/**
	 * Date size divided by time size, measured from the views in ensureViews; setSize keeps it,
	 * e.g. 100 px time and 25 px date give 0.25, so setSize(80) gives a 20 px date.
	 */
	private float mDateRatio = 0.25f;
	private Calendar mCalendar;
	/**
	 * Kept so setFont can style the same text again with the new letter font.
	 */
	private String mTimeText = "";

	public ClockView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// Only this constructor builds the views at once; the inflation constructors wait for
		// onFinishInflate, so that the children given in the layout are found first.
		ensureViews();
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public ClockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ensureViews();
	}

	/**
	 * Uses a time view (R.id.time) and date view (R.id.clock_date) given as children in the
	 * layout, and adds its own otherwise.
	 */
	private void ensureViews() {
		// Runs its body once; later calls return here.
		if (mwTime != null) return;
		mwTime = (TextView) findViewById(R.id.time);
		if (mwTime == null) {
			// Inflates the default layout into this view, so its children become children of the
			// clock.
			inflate(getContext(), R.layout.clock_view, this);
			mwTime = (TextView) findViewById(R.id.time);
		}
		mwDate = (TextView) findViewById(R.id.clock_date);
		if (mwDate == null) {
			mwDate = new TextView(getContext());
			mwDate.setId(R.id.clock_date);
			// A created date view starts at the current ratio, so the ratio measured below stays
			// the same for it.
			mwDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, mwTime.getTextSize() * mDateRatio);
			addView(mwDate, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		if (mwTime.getTextSize() > 0) mDateRatio = mwDate.getTextSize() / mwTime.getTextSize();
		if (mColorSet) setColor(mColor);
	}

	public void displayTime(Calendar cal) {
		ensureViews();
		// A copy, so later changes to the caller's calendar do not change the date that
		// showDateOrHide shows.
		mCalendar = (Calendar) cal.clone();
		// A missing format, or a null result, leaves the time empty.
		mTimeText = (App.mDateFormat != null) ? App.mDateFormat.getTimeWithAmPm(cal) : "";
		if (mTimeText == null) mTimeText = "";
		mwTime.setText(styleTime(mTimeText));
		updateDate(cal);
	}

	/**
	 * Digits use the font itself; text with letters uses its alphanumeric variant.
	 */
	public void setFont(int fontId) {
		ensureViews();
		mFontId = fontId;
		mwTime.setTypeface(Util.getFont(getContext(), fontId, false));
		// true selects the variant with letters, used for the date views and the AM/PM spans.
		mTypefaceLetters = Util.getFont(getContext(), fontId, true);
		mwDate.setTypeface(mTypefaceLetters);
		if (mwAltDate != null) mwAltDate.setTypeface(mTypefaceLetters);
		// Styles the current text again so its letter spans use the new letter font.
		mwTime.setText(styleTime(mTimeText));
		applyFontSpacing();
	}

	public void setColor(int color) {
		ensureViews();
		mColor = color;
		mColorSet = true;
		mwTime.setTextColor(color);
		mwDate.setTextColor(color);
		if (mwAltDate != null) mwAltDate.setTextColor(color);
	}

	/**
	 * Sets the time text size in px; the date follows in proportion.
	 */
	public void setSize(int px) {
		ensureViews();
		mwTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		// The date follows the stored ratio, and the margins are recomputed for the new size.
		mwDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, px * mDateRatio);
		applyFontSpacing();
	}

	public float getTextSize() {
		ensureViews();
		return mwTime.getTextSize();
	}

	/**
	 * @return the laid out width of the time in px, 0 before the first layout
	 */
	public int getTimeWidth() {
		ensureViews();
		return mwTime.getWidth();
	}

	/**
	 * @return true if the time at the current size and font fits on one line of maxWidthPx
	 */
	public boolean isSingleLine(int maxWidthPx) {
		ensureViews();
		// The unwrapped width of the styled text with its spans, plus the compound padding,
		// compared with the limit.
		float width = Layout.getDesiredWidth(mwTime.getText(), mwTime.getPaint())
				+ mwTime.getCompoundPaddingLeft() + mwTime.getCompoundPaddingRight();
		boolean single = width <= maxWidthPx;
		// a layout is only present while it matches the current size
		if (single && mwTime.getLayout() != null && mwTime.getLineCount() > 1) single = false;
		return single;
	}

	/**
	 * With a view, the date is shown there instead of below the time; null shows it below the
	 * time again. Takes effect with the next showDateOrHide() or displayTime().
	 */
	public void setAlternativeDateView(TextView v) {
		ensureViews();
		// Remembers the view being replaced so updateDate can hide it; setting the same view again
		// remembers nothing.
		if (mwAltDate != null && mwAltDate != v) mwOldAltDate = mwAltDate;
		mwAltDate = v;
		if (v != null) {
			if (mColorSet) v.setTextColor(mColor);
			if (mTypefaceLetters != null) v.setTypeface(mTypefaceLetters);
		}
	}

	public void showDateOrHide() {
		ensureViews();
		// Without an earlier displayTime, the date of the current moment is used.
		updateDate(mCalendar != null ? mCalendar : Calendar.getInstance());
	}

	/**
	 * The date stays hidden for the life of this view.
	 */
	public void hideDate() {
		ensureViews();
		mDateHidden = true;
		showDateOrHide();
	}

	/**
	 * Scales time and date by the display size factor; once per inflated layout.
	 */
	public void adjustSizeOnSmallDisplay() {
		ensureViews();
		// Multiplies the current sizes, so each call scales again; e.g. factor 0.8 on 100 px gives
		// 80, then 64.
		float factor = App.getDisplaySizeFactor();
		if (factor > 0 && factor != 1.0f) {
			mwTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mwTime.getTextSize() * factor);
			mwDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, mwDate.getTextSize() * factor);
			applyFontSpacing();
		}
	}


	/**
	 * Shows the date in the active date view, unless it is hidden or the date format gives no
	 * text. The unused date view is GONE.
	 */
	private void updateDate(Calendar cal) {
		String date = (App.mDateFormat != null) ? App.mDateFormat.getDate(cal) : "";
		boolean show = !mDateHidden && date != null && date.length() > 0;
		// Hides a replaced alternative view unless it was set back as the active one.
		if (mwOldAltDate != null && mwOldAltDate != mwAltDate) mwOldAltDate.setVisibility(View.GONE);
		mwOldAltDate = null;
		TextView active = mwDate;
		if (mwAltDate != null) {
			// With an alternative view, the clock's own date view stays GONE whatever show is.
			mwDate.setVisibility(View.GONE);
			active = mwAltDate;
		}
		active.setText(date);
		active.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fonts differ in the empty space above and below their digits (Util.getFontTopOffset and
	 * getFontBottomOffset); it is taken off, so the clock sits centred and the date close to it.
	 */
	private void applyFontSpacing() {
		float ts = mwTime.getTextSize();
		mwTime.setLineSpacing(Util.getFontLinePadding(mFontId, ts, false), 1.0f);
		// Negative top margins pull the time up by the font's empty top space and the date up by
		// the time's empty bottom space.
		setTopMargin(mwTime, -Util.getFontTopOffset(mFontId, ts, false));
		setTopMargin(mwDate, -Util.getFontBottomOffset(mFontId, ts, false));
	}

	private static void setTopMargin(View v, int margin) {
		// Only margin-capable layout params are changed; with other params the view keeps its
		// position.
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			lp.topMargin = margin;
			v.setLayoutParams(lp);
		}
	}

	/**
	 * Letters in the time (e.g. AM/PM) get the letter font and a smaller size.
	 */
	private CharSequence styleTime(String time) {
		SpannableString text = new SpannableString(time);
		int len = time.length();
		int i = 0;
		while (i < len) {
			if (Character.isLetter(time.charAt(i))) {
				int start = i;
				while (i < len && Character.isLetter(time.charAt(i))) i++;
				// One span per run of letters; e.g. "7:05 PM" gets spans over "PM" only, at 0.4 of
				// the time size.
				text.setSpan(new RelativeSizeSpan(LETTER_SIZE), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Before setFont there is no letter font, so letters keep the time font and are
				// only made smaller.
				if (mTypefaceLetters != null)
					text.setSpan(new LetterSpan(mTypefaceLetters), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else i++;
		}
		return text;
	}

	/**
	 * Setting the typeface when measuring as well as when drawing makes the layout size the
	 * letters in the font they are drawn with.
	 */
	private static class LetterSpan extends MetricAffectingSpan {
		private final Typeface mTypeface;

		LetterSpan(Typeface typeface) {
			mTypeface = typeface;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setTypeface(mTypeface);
		}

		@Override
		public void updateMeasureState(TextPaint tp) {
			tp.setTypeface(mTypeface);
		}
	}
}
