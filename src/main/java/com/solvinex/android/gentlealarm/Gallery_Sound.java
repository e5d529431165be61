/*
 * A horizontally scrolling picker of alarm sound images that drives a MediaSwitcher. The
 * constructors load the sound names and install the image adapter. initGallery must then be called
 * to attach the switcher and caption view, select the alarm's current sound and register the
 * selection listener. Selecting an item shows the sound's name and starts it, or shows a download
 * prompt when not all sounds are available. mInitializing stays true until the first selection
 * event, so opening the screen does not restart a sound that is already playing.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class Gallery_Sound extends Gallery {

    /**
     * True from construction until the first onItemSelected call, which is the one triggered by
     * initGallery's setSelection.
     */
    private boolean mInitializing;
    private boolean mAllSoundsAvailable;
    private MediaSwitcher mMediaSwitcher;
    private TextView mwText;
    
    /**
     * Set once by the first click after setup and never reset.
     */
    private boolean mHintSwitchTrackDisplayed;
    
    public Gallery_Sound(Context context) {
        super(context);
        init(context);
    }

    public Gallery_Sound(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Gallery_Sound(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
	}

    private CharSequence[] mImageDesc;
    private void init(Context context) {
    	// onItemSelected indexes this array by gallery position, so it needs an entry for every
    	// image the adapter provides.
    	mImageDesc = getResources().getTextArray(R.array.sounds);
    	
    	mInitializing = true;
    	setFocusableInTouchMode(true);

        setAdapter(new ImageAdapter(context));
        
        // This listener only gives focus to the tapped view. initGallery later replaces it,
        // because a gallery holds a single click listener.
        setOnItemClickListener(new OnItemClickListener() { 
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		if (isEnabled()) {
        			v.requestFocus();
        		}
        	}
        }); 
	}

	public void initGallery(MediaSwitcher mediaSwitcher, TextView wText, int alarmGid, boolean allSoundsAvailable, boolean hintSwitchTrackDisplayed) {
    	if (Log._VERBOSE) Log.d(getClass(), "initGallery id=" + alarmGid);
    	
    	mAllSoundsAvailable = allSoundsAvailable;
    	
        mMediaSwitcher = mediaSwitcher;
        // The switcher's sound is set first, so the selection below reads the sound back from the
        // switcher.
        mediaSwitcher.setCurrentSound(alarmGid);
        
        // set sound and show text
        setSelection((int)mMediaSwitcher.getCurrentSound());
        
        mwText = wText;
        
        setOnItemClickListener(new OnItemClickListener() { 
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		if (!mInitializing && !mHintSwitchTrackDisplayed) {
                	mHintSwitchTrackDisplayed  = true;
        		}
        	}
        }); 

        
        setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (Log._VERBOSE) Log.d(Gallery_Sound.class, "onImageSelected " + position);
				if (isEnabled()) {
					if (mAllSoundsAvailable) {
			        	mwText.setText(mImageDesc[position]);
			        	
			        	// on startup do not restart a sound that is already playing
			        	if (!mInitializing || !mMediaSwitcher.isPlaying()) {
			        		mMediaSwitcher.newSound(position);
			        	}
					}
					else {
			        	mwText.setText(R.string.msg_available_download);
					}
				}
	        	// Cleared after every selection, whether or not the gallery is enabled, so only
	        	// the first event counts as startup.
	        	mInitializing = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
	}
	
	/**
	 * Wraps around: from position 0 it jumps to the last item, for example index 11 with twelve
	 * images.
	 */
	public void selectPrev() {
		int gallerySelectedItemPos = getSelectedItemPosition();
		setSelection(gallerySelectedItemPos == 0 ? getAdapter().getCount() - 1 : gallerySelectedItemPos - 1);
	}
	
	/**
	 * From the last item it wraps back to position 0.
	 */
	public void selectNext() {
		int gallerySelectedItemPos = getSelectedItemPosition();
		setSelection(gallerySelectedItemPos == getAdapter().getCount() - 1 ? 0 : gallerySelectedItemPos + 1);
	}

	private class ImageAdapter extends BaseAdapter {

    	private Context mContext;
		/**
		 * The resource id of the SoundGallery styleable's first attribute, or 0 when that
		 * attribute is unset.
		 */
		int mGalleryItemBackground;
		private Integer[] mImageIds = {
    		R.drawable.snd_0,
    		R.drawable.snd_1,
    		R.drawable.snd_2,  
    		R.drawable.snd_3,
    		R.drawable.snd_4,
    		R.drawable.snd_5,
    		R.drawable.snd_6,
    		R.drawable.snd_7,
    		R.drawable.snd_8,
    		R.drawable.snd_9,
    		R.drawable.snd_10,
    		R.drawable.snd_11
    	};
	    	
	    public ImageAdapter(Context c) {
	    	mContext = c;
	    	TypedArray a = c.obtainStyledAttributes(R.styleable.SoundGallery);
	    	mGalleryItemBackground = a.getResourceId(0, 0);
	    	a.recycle();
	    }
	
		@Override
		public int getCount() {
			return mImageIds.length;
		}
	
		@Override
		public Object getItem(int position) {
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		/**
		 * A new ImageView is built on every call and convertView is not reused. An out-of-range
		 * position yields an empty view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	    	ImageView imageView = new ImageView(mContext);
	    	if (position < 0 || position >= mImageIds.length) {
	    		Log.w(getClass(), "getView position=" + position);
	    	}
	    	else {
	    		imageView.setImageResource(mImageIds[position]);
	    		
	    		// Scales the 100×82 base size by the smaller display dimension relative to 320,
	    		// capped at 1.5. At 480 the scale is 1.5, giving 150×123; at 240 it is 0.75,
	    		// giving 75×61.
	    		float scale = Math.min(1.5f, App.mDisplayMinSize / 320f);
		    	imageView.setLayoutParams(new Gallery.LayoutParams((int)(100 * scale), (int)(82 * scale)));
	    		
	    		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    		
	    		imageView.setBackgroundResource(mGalleryItemBackground);
	    	}
	    	return imageView;
		}
	}
}
