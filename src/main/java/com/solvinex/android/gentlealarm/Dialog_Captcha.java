/*
 * Shows a memory puzzle on a SIZE x SIZE grid of dots: a random path of distinct dots flashes one
 * dot at a time, and the user must tap the same dots in the same order to close the dialog. The
 * constructor builds the path, binds the grid's ImageViews through showView and then starts
 * showPath. The Runnable in showPath reposts itself on mHandler to play the path and then turns
 * input on. mImageClicker checks each tap against mPath, plays the path again after a wrong tap,
 * and after the last right tap calls onSolved and dismisses. mUserActive and mUserIndex are the
 * state that the replay and the tap handler share.
 */
package com.solvinex.android.gentlealarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Random;

public class Dialog_Captcha extends Dialog implements Util.KillableDialog {
    
    private static final int        SIZE        = 4;            // Size of grid

    private final Random            mRandom     = new Random();
    
    private Context                 mContext;
    private ImageView[]             mDots;
    
    private Handler                 mHandler;
    private Vibrator                mVibrator;

    /**
     * Indices into mDots, in the order they must be tapped; every entry differs from the others,
     * so a dot never appears twice in one path.
     */
    private int[]                   mPath;

    /**
     * Milliseconds between the steps of the replay, read from preferences.
     */
    private int                     mDelay;
    /**
     * Number of dots in the path; it must be at most SIZE*SIZE (16), or the path loop below can
     * never find an unused dot and never ends.
     */
    private int                     mPathLen;

    private int                     mUserIndex;         // Point currently being verificated

    private boolean                 mUserActive;        // If false all clicks are vetoed
    
    private Runnable                mShowPathTask;      // The runnable for showing the path
    private int                     mShowIndex;         // Point currently being shown in the path

    private Runnable                mDismissTask;       // The runnable for dismissing the dialog
    

    /**
     * Toast texts shown after a wrong tap and after the whole path is finished.
     */
    private String                  mError;
    private String                  mCorrect;


    /********************************************************************************
     * 
     ********************************************************************************
     */
    public Dialog_Captcha(Context context, String title, String error, String correct) {
        super(context);
        
        setTitle(title);
        setContentView(R.layout.captcha);
        
        mError          = error;
        mCorrect        = correct;
        
        mContext        = context;
        mUserActive     = false;                                            // Defer interaction until display
        mPathLen        = Preferences.getXMLPrefPuzzleDotsPathLength(context);
        mDelay          = Preferences.getXMLPrefPuzzleDotsShowSpeed(context);
        // Used for short haptic feedback: 20 ms on a right tap and 50 ms on a wrong one.
        mVibrator       = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        mHandler        = new Handler();
        
        // Filled by showView; slot i holds the dot whose view id is later set to i.
        mDots           = new ImageView[SIZE*SIZE];
        
        // Handed to the info dialog. When it runs it asks whether to close the puzzle: confirming
        // dismisses without calling onSolved, and cancelling plays the path again after 200 ms.
        mInfoEnd        = new View.OnClickListener() {
                                                                        @Override
            public void onClick(View v) {
                
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.text_dismiss_captcha)
                       .setCancelable(false)
                       .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Dialog_Captcha.this.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // The replay starts over from a blank grid and, once it ends, sets
                                // mUserIndex back to 0, so the user begins the path again.
                                showPath(200);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        
        // Add some informational help
        // ---------------------------------------------------------------------
        if (false) {                                                        // no setting hides the help
            findViewById(R.id.help).setVisibility(View.INVISIBLE);
        }
        else {
            findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Dialog_Info infoDlg = new Dialog_Info(mContext, R.style.dialogInfo);
                    infoDlg.showInfo(R.string.info_title_captcha,
                                     R.string.info_msg_captcha,
                                     null,
                                     "captcha",
                                     false,
                                     null,
                                     mInfoEnd);
                }
            });
        }
        
        // Create the path
        // ---------------------------------------------------------------------
        mPath = new int[mPathLen];
        
        // Fills mPath by rejection sampling: for each slot a random dot is drawn until one not in
        // mPath[0..i-1] turns up. Example: if 5 and 9 are taken and 9 is drawn, point becomes -1
        // and another draw follows; a draw of 2 is stored and continue Loop moves on to the next
        // slot.
        Loop:
        for (int i=0; i<mPathLen; i++) {
            
            while (true) {
                
                int point = mRandom.nextInt(SIZE*SIZE);                 // Random from 0..SIZE*SIZE-1
                
                for (int j=0; j<i; j++) {                               // Check if already in mPath array
                    
                    // The scan does not stop at a match; once point is -1 it can no longer equal
                    // any entry, because every entry is 0 or more.
                    if (point == mPath[j]) {
                        
                       point = -1;                                      // Disregard, pick another one
                    }
                }
                
                if (point == -1) {
                    continue;
                }
                else {
                    
                    mPath[i] = point;                                   // New point
                    continue Loop;
                }
            }
        }
        
        setCancelable(true);                        // Allow immediate dismissal of dialog
        
        // showView must run before showPath, because the replay task writes to every mDots entry.
        showView();                                 // Find and remember the ImageViews for this dialog
        // A delay of 0 posts the first step at once; that step only blanks the grid, and the first
        // dot lights mDelay ms later.
        showPath(0);                                // Get going
    }
    
    
    /********************************************************************************
     * onKill()
     ********************************************************************************
     */
    public void onKill() {
        
        // Closes the dialog without calling onSolved, the same as confirming the close from the
        // help dialog.
        if (Log._INFO) Log.i(Dialog_Captcha.class, "Dialog_Captcha: onKill event received");
        
        dismiss();
    }

    
    /********************************************************************************
     * Retrieve the present ImageViews so we access directly.
     ********************************************************************************
     */
    private void showView() {
        
        ViewGroup   viewGroup   = (ViewGroup)findViewById(R.id.captcha_dots);
        
        int         dotCount    = 0;
        int         rowCount    = 0;
        
        // Rows are the direct children of captcha_dots. At most SIZE rows and SIZE cells per row
        // are read, and children that are not ImageViews are skipped, so the layout must hold 16
        // ImageViews for every mDots slot to be set.
        int         rowCountMax = viewGroup.getChildCount();
        
        
        while (rowCount < SIZE && rowCount < rowCountMax) {
            
            View xgroup = viewGroup.getChildAt(rowCount++);
            
            if (xgroup instanceof ViewGroup) {
            
                int cellCount    = 0;
                int cellCountMax = ((ViewGroup)xgroup).getChildCount();
                
                while (cellCount < SIZE && cellCount < cellCountMax) {
                    
                    View view = ((ViewGroup)xgroup).getChildAt(cellCount++);

                    if (view instanceof ImageView) {
                        // mImageClicker is a field initializer, so it is already set here; field
                        // initializers run before the constructor body.
                        mDots[dotCount] = (ImageView)view;
                        mDots[dotCount].setVisibility(View.VISIBLE);
                        mDots[dotCount].setSelected(false);
                        mDots[dotCount].setOnClickListener(mImageClicker);
                        // The view id is replaced with the dot's index, which is the value
                        // mImageClicker compares against mPath.
                        mDots[dotCount].setId(dotCount);
                        ++dotCount;
                    }
                }
            }
        }
    }

    
    /********************************************************************************
     * Initiate/schedule the display of the random path
     ********************************************************************************
     */
    private void showPath(int delay) {
        
        // Taps are ignored for the whole replay, including the one after a wrong tap, until the
        // final step sets this back to true.
        mUserActive = false;                // Disable features
        mHandler.removeCallbacks(mShowPathTask);    // A chain still running or waiting ends here
        // -1 marks the blanking step, which clears the grid before the first dot shows.
        mShowIndex  = -1;
        
        mShowPathTask = new Runnable() {
            
            @Override
            public void run() {

                // Each run does one step and then reposts itself. Trace with mPathLen 3 and a
                // start delay d: at d every dot goes off; at d+mDelay path[0] lights; at
                // d+2*mDelay path[0] goes off and path[1] lights; at d+3*mDelay path[2] takes the
                // place of path[1]; at d+4*mDelay path[2] goes off and input starts.
                if (mShowIndex == -1) {             // Turn all points off
                    
                    for (int i=0; i<SIZE*SIZE; i++) {
                        mDots[i].setImageResource(R.drawable.dot_off);
                    }
                    
                    mHandler.postDelayed(mShowPathTask, mDelay);
                    // Setting the index after posting is fine, because the posted run only happens
                    // on a later turn of the handler's thread.
                    mShowIndex = 0;
                    return;
                }
                
                if (mShowIndex < mPathLen) {
                    
                    if (mShowIndex > 0) {       // Turn off last one
                        mDots[mPath[mShowIndex-1]].setImageResource(R.drawable.dot_off);
                    }
                
                    mDots[mPath[mShowIndex++]].setImageResource(R.drawable.dot_on);
                    mHandler.postDelayed(mShowPathTask, mDelay);
                }
                else {
                    // mShowIndex equals mPathLen here, so the last lit dot is mPath[mPathLen-1].
                    // This branch does not repost, which ends the chain.
                    mDots[mPath[mPathLen-1]].setImageResource(R.drawable.dot_off);
                    mUserIndex  = 0;                // Start from beginning
                    mUserActive = true;             // Enable interaction
                    mShowPathTask = null;
                }
            }
        };
        
        mHandler.postDelayed(mShowPathTask, delay);
    }
    
    
    /********************************************************************************
     * Listen for user interaction
     ********************************************************************************
     */
    private final View.OnClickListener mImageClicker = new View.OnClickListener() {

                                                                            
        public void onClick(View v) {
            
            // mUserActive is cleared at once, so no second tap can be judged while this one is
            // handled; it is set back only when another tap is wanted.
            if (mUserActive && v instanceof ImageView) {
                
                mUserActive = false;
                
                ImageView imageView = (ImageView)v;
                int id = v.getId();
                
                // mUserIndex moves on even after a wrong tap. The replay that follows sets it back
                // to 0 when it ends.
                if (id == mPath[mUserIndex++]) {                            // Right one!
                
                    mVibrator.vibrate(20);                                  // Vibrate a short while..
                    imageView.setImageResource(R.drawable.dot_correct);
                
                    // Input stays off from here on, so no tap is judged during the 500 ms before
                    // the dialog closes.
                    if (mUserIndex >= mPathLen) {                           // That was the last one, go away.
                    
                        ToastManager.displayToast(mContext, mCorrect, true, Toast.LENGTH_LONG);
                        
                        // onSolved runs before dismiss, so a subclass reacts while the dialog is
                        // still showing.
                        mDismissTask = new Runnable() {
                        
                            @Override
                            public void run() {
                                onSolved();
                                Dialog_Captcha.this.dismiss();
                            }
                        };
                        
                        mHandler.postDelayed(mDismissTask, 500);
                    }
                    else {
                        mUserActive = true;                                 // Accept next in line
                    }
                }
                else {
                    mVibrator.vibrate(50);                                  // Vibrate a short while..
                    imageView.setImageResource(R.drawable.dot_wrong);
                    
                    ToastManager.displayToast(mContext, mError, true, Toast.LENGTH_LONG);

                    // The wrong dot keeps its marker until the replay's first step, 3000 ms later,
                    // blanks every dot.
                    showPath(3000);                                         // Display the path again after 3000 millis
                }
            }
        }
    };

    
    /**
     * Set in the constructor before the help button's click listener, which passes it on, is
     * installed.
     */
    private View.OnClickListener mInfoEnd;

    /** Runs when the path was repeated, right before the dialog goes away. */
    protected void onSolved() {
    }

}
