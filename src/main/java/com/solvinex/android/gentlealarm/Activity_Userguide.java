/*
 * Shows the user guide one page at a time from two parallel arrays of string resources. showPage
 * is the only place that sets the page: it clamps the index and updates the title, the text, the
 * page counter, the enabled state of both buttons and the scroll position. The previous and next
 * buttons call it with the current page minus or plus one. The page survives recreation through
 * onSaveInstanceState, whose value takes priority over the "page" extra.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The user guide: a few pages of plain text, opened at the page given by the "page" extra
 * (0 = overview, 1 = alarm list), with previous/next buttons.
 */
public class Activity_Userguide extends Activity {

	/**
	 * PAGE_TITLE and PAGE_TEXT must stay the same length: showPage bounds the index by PAGE_TEXT
	 * and then indexes both arrays.
	 */
	private static final int[] PAGE_TITLE = {
		R.string.userguide_title_0, R.string.userguide_title_1, R.string.userguide_title_2,
		R.string.userguide_title_3, R.string.userguide_title_4, R.string.userguide_title_5 };
	private static final int[] PAGE_TEXT = {
		R.string.userguide_text_0, R.string.userguide_text_1, R.string.userguide_text_2,
		R.string.userguide_text_3, R.string.userguide_text_4, R.string.userguide_text_5 };

	private int mPage;
	private TextView mwTitle;
	private TextView mwText;
	private TextView mwPageNo;
	private ScrollView mwScroll;
	private Button mwPrev;
	private Button mwNext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		setContentView(R.layout.userguide);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		// opened from the dark night display: keep its brightness
		int brightness = getIntent().getIntExtra("brightness", 0);
		if (brightness > 0) {
			App.setDisplayHardwareBrightness(brightness, getWindow());
		}

		mwTitle = (TextView)findViewById(R.id.userguide_title);
		mwText = (TextView)findViewById(R.id.userguide_text);
		mwPageNo = (TextView)findViewById(R.id.userguide_page);
		mwScroll = (ScrollView)findViewById(R.id.userguide_scroll);
		mwPrev = (Button)findViewById(R.id.userguide_prev);
		mwNext = (Button)findViewById(R.id.userguide_next);

		mwPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(mPage - 1);
			}
		});
		mwNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(mPage + 1);
			}
		});

		int page = getIntent().getIntExtra("page", 0);
		if (savedInstanceState != null) {
			// The saved page wins over the extra, so after a rotation the user stays on the page
			// they had reached.
			page = savedInstanceState.getInt("page", page);
		}
		showPage(page);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("page", mPage);
	}

	/**
	 * Shows the given page, clamped to the existing pages.
	 */
	private void showPage(int page) {
		// Out-of-range requests are clamped: 9 becomes 5 and -1 becomes 0.
		mPage = Math.max(0, Math.min(PAGE_TEXT.length - 1, page));

		mwTitle.setText(PAGE_TITLE[mPage]);
		mwText.setText(PAGE_TEXT[mPage]);
		// The counter is one-based: index 0 shows as page 1 of 6.
		mwPageNo.setText(getString(R.string.userguide_page, mPage + 1, PAGE_TEXT.length));
		mwPrev.setEnabled(mPage > 0);
		mwNext.setEnabled(mPage < PAGE_TEXT.length - 1);
		// Scrolls back to the top, because the new text would otherwise keep the previous page's
		// scroll position.
		mwScroll.scrollTo(0, 0);
	}
}
