/*
 * Shows one IconFile as a horizontal row holding its icon and its name, centred vertically. The
 * icon and text are read once at construction. Later changes go through the setters, which update
 * the child views directly, since the row keeps no reference to the IconFile.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconFileView extends LinearLayout {
	
	private ImageView mIcon;
	private TextView  mText;

	public IconFileView(Context context, IconFile aIconifiedText) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mIcon = new ImageView(context);
		// A null icon, as extractMediaFiles gives, leaves the image empty.
		mIcon.setImageDrawable(aIconifiedText.getIcon());
		mIcon.setPadding(10, 15, 15, 15);
		addView(mIcon, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mText = new TextView(context);
		mText.setText(aIconifiedText.getText());
		addView(mText, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}
	
	public void setText(String words) {
		mText.setText(words);
	}
	
	public void setTextColor(int nColor) {
		mText.setTextColor(nColor);
	}
	
	public void setIcon(Drawable bullet) { 
		mIcon.setImageDrawable(bullet);
	}
	
}
