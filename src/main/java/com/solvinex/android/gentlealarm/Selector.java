/*
 * Ties a button to a seekbar dialog for picking either a volume percentage or a time taken from a
 * fixed table of seconds. A button click only calls the listener's onStart, while getDialog builds
 * a fresh dialog with new controls each time it is called. Moving the bar updates mNewValue and
 * the label and calls onChange, but only the done button commits mNewValue to mValue and the
 * button text. For TIME, mMinIndex hides table entries below a minimum, and a none-text adds a
 * slot at progress 0 meaning value 0.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

class Selector
{
    // selectable time values in seconds
    private static final int[] TIME_VAL = {
         0,    2,    5,   10,   20,   30,   45,   60,   90,  
       120,  180,  210,  240,  300,  360,  420,  480,  540,  600,
       900, 1200, 1800, 2400, 3000, 3600};
	
    private SelectorListener mListener;

    static public enum SelectorType { VOLUME, TIME };

    private String mTitle;
    private SelectorType mType;

    private SeekBar mSeekbar;
	private TextView mValueLabel;
	private Button mValueButton;
	private int mValue;
	private int mNewValue;
	private int mMinIndex;
	private String mTextNone;
	
	private Context mContext;
	private Dialog mDialog;

    public interface SelectorListener
    {
        public void onStart(Selector selector);
        public void onChange(Selector selector, int val);
        public void onEnd(Selector selector);
    }

    /**
     * True only when a none-text exists and entries were skipped, because then the table's own 0
     * is no longer reachable and the bar needs an extra slot at progress 0 for it, shifting every
     * other entry up by one.
     */
    private boolean addedNullValue() { return (mTextNone != null && mMinIndex > 0); }

    Selector(Activity context, String title, int resId, SelectorType type, int minVal, String textNone, SelectorListener listener)
	{
		// save
    	mContext = context;
    	mTitle = title;
    	mType = type;
    	mTextNone = textNone;
    	mListener = listener;

		// default initialization of form elements
		mValueButton = (Button) context.findViewById(resId);
    	mValueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mListener.onStart(Selector.this);
			}
		});
    	
    	if (mType == SelectorType.TIME)
    	{
    		// determine min value 
    		for (mMinIndex = 0; TIME_VAL[mMinIndex] < minVal && mMinIndex < TIME_VAL.length-3; mMinIndex++);
    	}
	}
	
	public Dialog getDialog()
	{
		// create a new dialog
		mDialog = new Dialog(mContext);
		// Volume keys step the bar by one while the dialog has focus and are consumed on key-down;
		// other keys fall through by returning false.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				switch (event.getAction())
				{
					case KeyEvent.ACTION_DOWN:
					{
						int progress = mSeekbar.getProgress();
				        switch (keyCode)
				        {
				            case KeyEvent.KEYCODE_VOLUME_UP:
				                if (progress < mSeekbar.getMax()) {
				                    mSeekbar.setProgress(progress + 1);
				                }
				                return true;
				
				            case KeyEvent.KEYCODE_VOLUME_DOWN:
				                if (progress > 0) {
				                    mSeekbar.setProgress(progress - 1);
				                }
				                return true;
				        }
					}
				}

				return false;
			}
		});
		
		// set content view (creates the controls)
		mDialog.setContentView(R.layout.dialog_seekbar);
		
		// set the title
		mDialog.setTitle(mTitle);

		// initialize controls
		mSeekbar = (SeekBar) mDialog.findViewById(R.id.seekbar);
		mValueLabel = (TextView) mDialog.findViewById(R.id.label);

		View done = mDialog.findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Only this button commits the value; dismissing the dialog any other way keeps
				// the old mValue and button text.
				mValue = mNewValue;

				updateButtonText(getValueText(mValue));

				mDialog.dismiss();
			}
		});

		// initialization of seek bar 
		switch (mType)
		{
			case VOLUME:
				// Progress 0 to 19 maps to 5 to 100 percent through 5 * (1 + progress).
				mSeekbar.setMax(19);
				break;

			case TIME:
				// One slot per remaining table entry, plus the none slot; for example mMinIndex 9
				// gives 24 - 9 = 15, and 16 with the none slot.
				int max = TIME_VAL.length - 1 - mMinIndex;
				
				if (addedNullValue())
					max++;
					
				mSeekbar.setMax(max);
				break;
		}
		
		mSeekbar.setKeyProgressIncrement(1);
		mSeekbar.setOnSeekBarChangeListener(mSeekbarListener);

		setProgressFromValue();
		getValueFromProgress();		// no progress callback comes when the bar stays at 0
		updateLabelText(getValueText(mValue));

		// return dialog
		return mDialog;
	}

	private void updateLabelText(String text)
	{
		mValueLabel.setText(text);
	}

	private void updateButtonText(String text)
	{
		mValueButton.setText(text);
	}

	private SeekBar.OnSeekBarChangeListener mSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {}
        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            seekBar.setFocusableInTouchMode(true);
            seekBar.requestFocus();

            getValueFromProgress();
            updateLabelText(getValueText(mNewValue));
            
            // The listener receives the uncommitted value on every change, including programmatic
            // ones from setProgressFromValue and the volume keys.
            mListener.onChange(Selector.this, mNewValue);
        }
    };
    
    private String getValueText(int value)
    {
    	String valueText;

    	if (mType == SelectorType.VOLUME)
    	{
    		valueText = value + "%";
    	}
    	else
    	{
    		Resources res = mContext.getResources(); 
    		String min = res.getString(R.string.text_min);
    		String sec = res.getString(R.string.text_sec);

    		valueText = Util.timeToStringMinSec(value, mTextNone, min, sec);
    	}
    	
    	return valueText;
    }

	public void setValue(int value)
	{
		mValue = value;

    	// A TIME value below the minimum is raised to TIME_VAL[mMinIndex], except that 0 is kept
    	// when a none-text exists; for example mMinIndex 9 turns 60 into 120.
    	if (mType == SelectorType.TIME && mValue < TIME_VAL[mMinIndex])
    	{
    		if (value == 0 && mTextNone != null)
    			mValue = 0;
    		else
    			mValue = TIME_VAL[mMinIndex];
    	}

    	updateButtonText(getValueText(mValue));
	}
	
	public int getValue()
	{
		return mValue;
	}
	
    private void setProgressFromValue()
    {
        if (mType == SelectorType.VOLUME)
        {
            // Inverse of the volume mapping, so 50 percent gives progress 9; values that are not
            // multiples of 5 round down through integer division.
            mSeekbar.setProgress(mValue / 5 - 1);
        }
        else
        {
        	if (mValue == 0)
        	{
        		mSeekbar.setProgress(0);
        	}
        	else
        	{
	        	// look for the index of the current value
	        	int i = mMinIndex;
	        	
	        	// Scans to the first entry not below mValue, so a value between entries rounds up;
	        	// for example 100 with mMinIndex 0 stops at index 9 (120 seconds).
	        	while (mValue > TIME_VAL[i] && i < TIME_VAL.length-1)
	        	{
	        		i++;
	        	}
	
	        	if (addedNullValue())
	        		i++;
	
	        	mSeekbar.setProgress(i - mMinIndex);
        	}
        }
    }

    private void getValueFromProgress()
    {
        if (mType == SelectorType.VOLUME)
        {
            mNewValue = 5 * (1 + mSeekbar.getProgress());
        }
        else
        {
        	// With a none-text, progress 0 means 0; without one, it means the smallest selectable
        	// entry.
        	if (mSeekbar.getProgress() == 0)
        	{
        		if (mTextNone == null)
        			mNewValue = TIME_VAL[mSeekbar.getProgress() + mMinIndex];
        		else
        			mNewValue = 0;
        	}
        	else
        	{
        		// The none slot shifts the mapping down by one, so with mMinIndex 9, progress 1
        		// gives TIME_VAL[9], which is 120 seconds.
        		if (addedNullValue())
        			mNewValue = TIME_VAL[mSeekbar.getProgress() + mMinIndex - 1];
        		else
        			mNewValue = TIME_VAL[mSeekbar.getProgress() + mMinIndex];
        	}
        }
    }
}
