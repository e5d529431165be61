/*
 * Shows a color chooser in an AlertDialog: a hue wheel plus two seek bars for saturation and
 * brightness, with the current hue, saturation and value shown as numbers. The starting color is
 * split into HSV and kept in mHSV as whole degrees and percents, which set up both the seek bars
 * and the wheel. Moving a seek bar runs update, which recomputes saturation and value and pushes
 * them to the wheel. The wheel reports hue changes back through hsvChanged. OK hands the wheel's
 * color to the listener and dismisses, and each seek bar draws its label with TextSeekBarDrawable,
 * which slides the label away from the thumb using ScrollAnimation.
 */
package com.solvinex.android.gentlealarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;

public class Dialog_ColorPicker extends AlertDialog implements  SeekBar.OnSeekBarChangeListener,
                                                                View_ColorPickerWheel.OnColorChangedListener {

    public interface OnClickListener {
        public void onClick(int color);
    }

    /**
     * May be null; the OK handler then only dismisses the dialog.
     */
    private final View_ColorPickerWheel.OnColorChangedListener mSelectedColorListener;
    
    private SeekBar         mSaturation;
    private SeekBar         mValue;
    
    private TextView        mH;
    private TextView        mS;
    private TextView        mV;
    
    /**
     * Three entries: hue in whole degrees, then saturation and value as whole percents from 0 to
     * 100.
     */
    private int[]           mHSV;
    
    private Context         mContext;
    private View_ColorPickerWheel mwWheel;
    
    
    /**
     * State sets that TextSeekBarDrawable matches against, to show its label at full strength
     * while the bar is focused or pressed.
     */
    static final int[] STATE_FOCUSED = { android.R.attr.state_focused };
    static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    

    /********************************************************************************
     *
     ********************************************************************************
     */
    public Dialog_ColorPicker(Context context, View_ColorPickerWheel.OnColorChangedListener listener, int color) {
        super(context);
        
        mContext                    = context;
        mSelectedColorListener      = listener;

        LayoutInflater inflater     = LayoutInflater.from(mContext);
        // Inflated without a parent; setView then makes it the dialog's content.
        View view                   = inflater.inflate(R.layout.color_picker, null);
        setView(view);

        mwWheel = (View_ColorPickerWheel)view.findViewById(R.id.wheel);
        mwWheel.setOnColorChangedListener(this);

        // Install OK listener
        // ---------------------------------------------------------------------
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                if (mSelectedColorListener != null) {
                    // Reports the wheel's own color, not one rebuilt from mHSV, so the result is
                    // whatever the wheel holds after the last setColorHSV or setColorSV.
                    mSelectedColorListener.colorChanged(mwWheel.getColor());
                }
                Dialog_ColorPicker.this.dismiss();
            }
        });

        mSaturation = (SeekBar)view.findViewById(R.id.saturation);
        mValue      = (SeekBar)view.findViewById(R.id.value);
        
        mH          = (TextView)view.findViewById(R.id.h);
        mS          = (TextView)view.findViewById(R.id.s);
        mV          = (TextView)view.findViewById(R.id.v);
        
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Example: a color with hsv {200.4, 0.503, 0.8} becomes mHSV {200, 50, 80}.
        mHSV = new int[] {
                            Math.round(hsv[0]),
                            Math.round(hsv[1]*100),
                            Math.round(hsv[2]*100)
                         };
        
        // Progress is scaled by each bar's own max. With a max of 255, saturation 0.5 gives
        // round(127.5) = 128, which update later turns back into round(12800/255) = 50 percent.
        setupSeekBar(mSaturation, R.string.text_saturation, Math.round(hsv[1] * mSaturation.getMax()), mContext.getResources());
        setupSeekBar(mValue, R.string.text_brightness, Math.round(hsv[2] * mValue.getMax()), mContext.getResources());
        
        mwWheel.setColorHSV(mHSV[0], mHSV[1], mHSV[2]);
        
        displayHSV();
    }

    
    /********************************************************************************
     * Initializes seek bars.
     ********************************************************************************
     */
    private void setupSeekBar(SeekBar bar, int stringResId, int progress, Resources res) {
        
        // The label starts on the right when the thumb sits in the left half and on the left
        // otherwise, so it begins away from the thumb.
        bar.setProgressDrawable(new TextSeekBarDrawable(res, stringResId, progress < bar.getMax() / 2));
        bar.setProgress(progress);
        // The listener is attached after setProgress, so the first progress set here does not call
        // update before the wheel gets its starting color.
        bar.setOnSeekBarChangeListener(this);
    }
    

    /********************************************************************************
     * 
     ********************************************************************************
     */
    private void displayHSV() {
        
        // %3d pads to three characters, so 7 shows as two spaces and a 7, and the three fields
        // keep their width.
        mH.setText(String.format("%3d", mHSV[0]));
        mS.setText(String.format("%3d", mHSV[1]));
        mV.setText(String.format("%3d", mHSV[2]));
    }


    /********************************************************************************
     * 
     ********************************************************************************
     */
    private void update() {

        // Both bars are read on every change, whichever one moved. The float division keeps the
        // fraction until rounding: progress 37 of max 64 gives round(57.8) = 58.
        mHSV[1] = Math.round((float)(100 * mSaturation.getProgress()) / mSaturation.getMax());
        mHSV[2] = Math.round((float)(100 * mValue.getProgress()) / mValue.getMax());
        
        // Only saturation and value are sent, so the wheel keeps the hue it already has.
        mwWheel.setColorSV(mHSV[1], mHSV[2]);
        
        displayHSV();
    }
    
    
    /********************************************************************************
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     ********************************************************************************
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        
        // Runs for user drags and for changes made in code alike.
        update();
    }


    /********************************************************************************
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
     ********************************************************************************
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    /********************************************************************************
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
     ********************************************************************************
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    /********************************************************************************
     * @see com.solvinex.android.gentlealarm.View_ColorPickerWheel.OnColorChangedListener#colorChanged(int)
     ********************************************************************************
     */
    public void colorChanged(int color) {
    }


    /********************************************************************************
     * @see com.solvinex.android.gentlealarm.View_ColorPickerWheel.OnColorChangedListener#hsvChanged(int[])
     ********************************************************************************
     */
    public void hsvChanged(int[] hsv) {

        // Only the hue comes from the wheel; saturation and value stay under the seek bars'
        // control.
        mHSV[0] = hsv[0];

        displayHSV();
    }

    
    /********************************************************************************
     * Animation that scrolls the seek bar label between left and right.
     ********************************************************************************
     */
    static class ScrollAnimation extends Animation {
        
        /**
         * Start and end of the scroll in the same 0..1 units as TextSeekBarDrawable's mTextXScale,
         * plus the latest position between them.
         */
        private float mFrom;
        private float mTo;
        private float mCurrent;
        
        public ScrollAnimation() {
            // Each scroll lasts 750 ms and slows toward its end.
            setDuration(DURATION);
            setInterpolator(new DecelerateInterpolator());
        }
        
        public void startScrolling(float from, float to) {
            mFrom = from;
            mTo = to;
            // startNow starts timing from the current moment, so a call made mid-scroll begins a
            // fresh 750 ms scroll from the given from value.
            startNow();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // A linear blend over the interpolated time: from 0.2 to 1 at interpolatedTime 0.5
            // gives 0.6. It only changes when getTransformation is called, which
            // TextSeekBarDrawable does from draw and run.
            mCurrent = mFrom + (mTo - mFrom) * interpolatedTime;
        }
        
        public float getCurrent() {
            return mCurrent;
        }
        
        private static final long DURATION = 750;
    }

    /********************************************************************************
     * A progress bar which smoothly adjusts its text's position as the mProgress
     * drawable's thumb nears it.
     ********************************************************************************
     */
    static class TextSeekBarDrawable extends Drawable implements Runnable {

        /**
         * The platform horizontal progress drawable, which draws the bar itself; bounds and level
         * are passed on to it.
         */
        private Drawable        mProgress;
        private Paint           mPaint;
        private Paint           mOutlinePaint;
        private String          mText;
        private float           mTextWidth;
        private float           mTextXScale;                    // 0 is left-aligned, 1 is right-aligned
        /**
         * True while the bar is focused or pressed; the label is then drawn fully opaque instead
         * of at half alpha.
         */
        private boolean         mActive;
        private ScrollAnimation mAnimation;
        /**
         * Direction of the last scroll started: 1 toward the right, -1 toward the left, 0 before
         * any scroll. It stops onLevelChange from restarting a scroll that is already heading that
         * way.
         */
        private int             mDelta;

        /********************************************************************************
         * 
         ********************************************************************************
         */
        public TextSeekBarDrawable(Resources res, int textResId, boolean alignRight) {
            
            mText           = res.getString(textResId);
            mProgress       = res.getDrawable(android.R.drawable.progress_horizontal);
            
            mPaint          = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setTextSize(16.0f);
            mPaint.setColor(Color.BLACK);
            
            // Copies the typeface, size and color of mPaint, then becomes a blurred stroke drawn
            // under the text as a halo.
            mOutlinePaint   = new Paint(mPaint);
            
            mOutlinePaint.setStyle(Paint.Style.STROKE);
            mOutlinePaint.setStrokeWidth(3.0f);
            mOutlinePaint.setColor(0xbbffc300);
            mOutlinePaint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL));
            // Measured once, because the label text never changes.
            mTextWidth      = mOutlinePaint.measureText(mText);
            mTextXScale     = alignRight ? 1 : 0;
            mAnimation      = new ScrollAnimation();
        }

        
        /********************************************************************************
         * @see android.graphics.drawable.Drawable#onBoundsChange(android.graphics.Rect)
         ********************************************************************************
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            mProgress.setBounds(bounds);
        }

        
        /********************************************************************************
         * @see android.graphics.drawable.Drawable#onStateChange(int[])
         ********************************************************************************
         */
        @Override
        protected boolean onStateChange(int[] state) {
            // invalidateSelf asks for the redraw here, since the method returns false whether or
            // not mActive changed.
            mActive = StateSet.stateSetMatches(STATE_FOCUSED, state) | StateSet.stateSetMatches(STATE_PRESSED, state);
            invalidateSelf();
            return false;
        }

        
        /********************************************************************************
         * @see android.graphics.drawable.Drawable#isStateful()
         ********************************************************************************
         */
        @Override
        public boolean isStateful() {
            // Must be true for the framework to pass pressed and focused states on to
            // onStateChange.
            return true;
        }

        
        /********************************************************************************
         * @see android.graphics.drawable.Drawable#onLevelChange(int)
         ********************************************************************************
         */
        @Override
        protected boolean onLevelChange(int level) {
            // Thresholds within the 0..10000 level range where the text moves away from the thumb.
            if (level < 4000 && mDelta <= 0) {
                // Scroll text to the right.
                mDelta = 1;
                // Each scroll starts from the current mTextXScale, so a reversal in mid-scroll
                // carries on from where the label is.
                mAnimation.startScrolling(mTextXScale, 1);
                // run is then called every DELAY ms to step the animation and redraw, until the
                // scroll ends.
                scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
            }
            else if (level > 6000 && mDelta >= 0) {
                // Scroll text to the left.
                mDelta = -1;
                // Levels from 4000 to 6000 start nothing, so a thumb near the middle does not flip
                // the label back and forth.
                mAnimation.startScrolling(mTextXScale, 0);
                scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
            }
            // The inner drawable's result tells the bar whether the filled part changed and needs
            // a redraw.
            return mProgress.setLevel(level);
        }

        
        /********************************************************************************
         * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
         ********************************************************************************
         */
        @Override
        public void draw(Canvas canvas) {
            mProgress.draw(canvas);
            // Brings the animation up to date on any redraw, besides the scheduled runs.
            if (mAnimation.hasStarted() && !mAnimation.hasEnded()) {
                mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
                mTextXScale = mAnimation.getCurrent();
            }
            final Rect bounds = getBounds();
            // Keeps a 6 px margin on both sides. With width 300, text width 80 and scale 1, textX
            // = 6 + 1 * 208 = 214, so the text ends at 294, 6 px from the right edge; scale 0 puts
            // it at 6.
            final float textX = 6 + mTextXScale * (bounds.width() - mTextWidth - 6 - 6);
            // Places the baseline half the text size below the vertical middle: height 40 with
            // size 16 gives 28.
            final float textY = (bounds.height() + mPaint.getTextSize()) / 2;
            mOutlinePaint.setAlpha(mActive ? 0xff : 0x7f);
            mPaint.setAlpha(mActive ? 0xff : 0x7f);
            // The halo is drawn first, so the solid text lands on top of it.
            canvas.drawText(mText, textX, textY, mOutlinePaint);
            canvas.drawText(mText, textX, textY, mPaint);
        }

        
        /********************************************************************************
         * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
         ********************************************************************************
         */
        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        
        /********************************************************************************
         * @see android.graphics.drawable.Drawable#setAlpha(int)
         ********************************************************************************
         */
        @Override
        public void setAlpha(int alpha) {
        }

        /********************************************************************************
         * @see android.graphics.drawable.Drawable#getOpacity()
         ********************************************************************************
         */
        @Override
        public int getOpacity() {
            // Translucent because the label is drawn at partial alpha and with a blurred outline.
            return PixelFormat.TRANSLUCENT;
        }

        
        /********************************************************************************
         * @see java.lang.Runnable#run()
         ********************************************************************************
         */
        @Override
        public void run() {
            // Moves the animation to the current time. Rescheduling stops once it has ended, and a
            // final invalidate still draws the last position.
            mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
            mTextXScale = mAnimation.getCurrent();
            if (!mAnimation.hasEnded()) {
                scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
            }
            invalidateSelf();
        }

        /**
         * About 20 steps per second during a scroll.
         */
        private static final long DELAY = 50;
    }

}
