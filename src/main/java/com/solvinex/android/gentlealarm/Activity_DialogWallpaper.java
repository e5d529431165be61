/*
 * Lets the user choose the display background and its intensity, then either stores the choice in
 * Preferences or hands it back to the calling activity. The background is kept as one string in
 * mState.background: "wallpaper", "internal", "#" plus a hex colour, or otherwise an image path
 * from the media picker. The radio buttons, the colour picker result and the image picker result
 * change mState, through updateDisplay or directly. OK reads mState and the two seek bars. mState
 * is returned from onRetainNonConfigurationInstance and taken back in onCreate, so a pending
 * choice survives a configuration change.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.SeekBar;

public class Activity_DialogWallpaper extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the image picker result from the colour
     * picker result.
     */
    private static final int ACTIVITY_SELECT_IMG = 0;
    private static final int ACTIVITY_SELECT_COLOR = 1;

    /**
     * Dialog ids passed to Util.showMyDialog and matched in onCreateDialog.
     */
    private final int DIALOG_NO_IMG_PICKER = 0;
    private final int DIALOG_IMG_NOT_FOUND = 1;
    
    /**
     * Pending selection, held in its own object so it can be handed over across a configuration
     * change.
     */
    private StateInfo mState;
    
    private class StateInfo {
        String background;
        int color;
    }

    /**
     * Intent extras read in onCreate: caller ordinal, background string and the two intensities;
     * the ALARMDETAIL result intent uses the same key strings.
     */
    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_BG = "bg";
    public static final String EXTRA_BGINT = "bgint";
    public static final String EXTRA_UIINT = "uiint";
    
    private View_Color mwColor;
    private View mwGroupUI;
    private View mwGroupWallpaper;
    private SeekBar mwWallpaperTransparency;
    private SeekBar mwUITransparency;
    
    /**
     * NIGHT changes the fallback colour and keeps the UI group hidden; ALARMDETAIL gets a result
     * instead of preference writes.
     */
    private CallerDialogWallpaper mCaller;
    public enum CallerDialogWallpaper {
        MAIN,
        NIGHT,
        ALARMDETAIL
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_NO_IMG_PICKER:
            dialog = createDialog(new Dialog_Info(this, R.style.dialogError)
                    .setMsg(R.string.info_title_no_img_picker, R.string.info_msg_no_img_picker), id);
            break;
        case DIALOG_IMG_NOT_FOUND:
            dialog = createDialog(new AlertDialog.Builder(this)
                                        .setTitle(R.string.error_title)
                                        .setMessage(R.string.msg_image_not_found)
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.button_ok, null)
                                        .create(), id);
            break;
        }
        return dialog;
    }
    /**
     * Each dialog removes itself on dismiss, so the activity's managed-dialog cache does not keep
     * it and the next show builds it again through onCreateDialog.
     */
    private Dialog createDialog(final Dialog dlg, final int id) {
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                removeDialog(id);
            }
        });
        return dlg;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.updateConfigLang(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wallpaper);
        setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

        
        mState = new StateInfo();
        // The caller extra indexes values(), so it must be an ordinal from 0 to 2; MAIN is used
        // when it is absent.
        mCaller = CallerDialogWallpaper.values()[getIntent().getIntExtra(EXTRA_CALLER, CallerDialogWallpaper.MAIN.ordinal())];        
        mState.background = getIntent().getStringExtra(EXTRA_BG);
        // Intensities default to 6 for the background and 10 for the UI when the caller passes
        // none.
        int bgInt = getIntent().getIntExtra(EXTRA_BGINT, 6);
        int uiInt = getIntent().getIntExtra(EXTRA_UIINT, 10);
        
        // A retained StateInfo from a configuration change replaces the intent's background, so
        // the user's pending choice is kept.
        if (getLastNonConfigurationInstance() != null) {
            mState = (StateInfo)getLastNonConfigurationInstance();
        }

        // A missing or one-character background string falls back to the transparent wallpaper
        // option.
        if (mState.background == null || mState.background.length() < 2) {
            mState.background = "wallpaper";
        }
        // The fallback colour is black for the night display and the app's background colour
        // otherwise. The plain value "solid" is then rewritten as a hex string; for example colour
        // 0xFF000000 becomes "#ff000000".
        mState.color = Background.getColorFromStr(mState.background, mCaller == CallerDialogWallpaper.NIGHT ? Color.BLACK : getResources().getColor(R.color.background));
        if ("solid".equals(mState.background)) {
            mState.background = "#" + Integer.toHexString(mState.color);
        }

        mwColor = (View_Color) findViewById(R.id.color);
        mwColor.setColor(mState.color);
        mwColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent intent = new Intent(Activity_DialogWallpaper.this, Activity_DialogColorPicker.class);
                intent.putExtra("caller", Activity_DialogColorPicker.CallerDialogColorPicker.WALLPAPER_DIALOG.ordinal());
                intent.putExtra("col", mState.color);
                startActivityForResult(intent, ACTIVITY_SELECT_COLOR);
            }
        });
        
        mwGroupWallpaper = findViewById(R.id.group_wallpaper_transparency);
        mwWallpaperTransparency = (SeekBar)findViewById(R.id.wallpaper_transparency);
        // The seek bars run opposite to intensity: progress is 10 minus the value, so intensity 6
        // shows as 4, and OK turns progress 4 back into 6.
        mwWallpaperTransparency.setProgress(10-bgInt);
        mwUITransparency= (SeekBar)findViewById(R.id.ui_transparency);
        mwUITransparency.setProgress(10-uiInt);
        mwGroupUI = findViewById(R.id.ui_group);
        // The UI transparency controls are made visible for every caller except the night display.
        if (mCaller != CallerDialogWallpaper.NIGHT) {
            mwGroupUI.setVisibility(View.VISIBLE);
        }

        // API < 5
        if (Util.getSDKVersion() < Build.VERSION_CODES.ECLAIR) {
            findViewById(R.id.transparent).setVisibility(View.GONE);
        }
        
        // Each option only records its string in mState; nothing is saved until OK.
        findViewById(R.id.transparent).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                updateDisplay("wallpaper");
            }
        });

        findViewById(R.id.internal).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                updateDisplay("internal");
            }
        });

        findViewById(R.id.solid).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Solid uses the colour already in mState, so a colour picked earlier is kept when
                // switching back to it.
                updateDisplay("#" + Integer.toHexString(mState.color));
            }
        });

        findViewById(R.id.custom).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // If no activity handles ACTION_PICK for images, starting it throws. The error
                // dialog is then shown and the choice falls back to the internal background.
                try {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI), ACTIVITY_SELECT_IMG);
                } catch (Exception e) {
                    Util.showMyDialog(Activity_DialogWallpaper.this, DIALOG_NO_IMG_PICKER);
                    updateDisplay("internal");
                }
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // ALARMDETAIL receives the choice as result extras, and nothing is written to
                // Preferences here.
                if (mCaller == CallerDialogWallpaper.ALARMDETAIL) {
                    Intent intent = new Intent();
                    intent.putExtra("bg", mState.background);
                    intent.putExtra("bgint", 10 - mwWallpaperTransparency.getProgress());
                    intent.putExtra("uiint", 10 - mwUITransparency.getProgress());
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    // Otherwise the choice is saved for the current activity. The UI intensity is
                    // saved and applied only while the main display is showing, and the display
                    // then redraws its background.
                    Preferences.setPrefBg(Activity_DialogWallpaper.this, App.getCurrentActivity(), mState.background);
                    Preferences.setPrefBgIntensity(Activity_DialogWallpaper.this, App.getCurrentActivity(), 10 - mwWallpaperTransparency.getProgress());
                    if (App.mDisplay.getDisplayID() == Display.DisplayID.MAIN) {
                        Preferences.setPrefUiIntensity(Activity_DialogWallpaper.this, 10 - mwUITransparency.getProgress());
                        App.mDisplay.onColorChanged(0);
                    }
                    App.mDisplay.onBackgroundChanged(0);
                }
                finish();
            }
        });

        // The solid test must come first: a hex string matches neither named value and would
        // otherwise fall into the custom image case.
        if (isBackgroundSolid()) {
            ((RadioButton)findViewById(R.id.solid)).setChecked(true);
        } else if ("wallpaper".equals(mState.background)) {
            ((RadioButton)findViewById(R.id.transparent)).setChecked(true);
        } else if ("internal".equals(mState.background)) {
            ((RadioButton)findViewById(R.id.internal)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.custom)).setChecked(true);
        }
        // Sets the visibility of the colour swatch and the wallpaper intensity group for the
        // starting choice.
        updateDisplay(mState.background);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (Log._VERBOSE) { Log.d(getClass(), "onRetainNonConfigurationInstance"); }
        // Returning mState lets onCreate recover the pending background and colour after a
        // configuration change.
        return mState;
    }
    
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case ACTIVITY_SELECT_IMG:
            // Cancelling the picker, or getting no URI back, leaves the previous choice in place.
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null && resultCode == Activity.RESULT_OK) {
                    // Asks the media provider for the image's DATA column, which holds its file
                    // path.
                    Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
                    // No cursor or no row means the image cannot be located, so the not-found
                    // dialog is shown and the previous choice is kept.
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (cursor != null) cursor.close();
                        Util.showMyDialog(this, DIALOG_IMG_NOT_FOUND);
                        return;
                    }
                    String img = cursor.getString(0);
                    // The image path is only the pending choice; OK stores or returns it as the others.
                    cursor.close();
                    updateDisplay(img);
                }
            }
            break;
        case ACTIVITY_SELECT_COLOR:
            if (resultCode == Activity.RESULT_OK) {
                // A returned colour becomes both the swatch colour and the background string, e.g.
                // 0xFF336699 gives "#ff336699". The swatch is visible only while a solid
                // background is chosen, so the solid option is already checked.
                int color = data.getIntExtra("col", Color.BLACK);
                mwColor.setColor(color);
                mState.color = color;
                mState.background = "#" + Integer.toHexString(color);
            }
            break;
        default:
            break;
        }
    }

    /**
     * True for the plain value "solid", or for any string of at least two characters that starts
     * with '#'; a bare "#" is not solid.
     */
    private boolean isBackgroundSolid() {
        return "solid".equals(mState.background) || (mState.background != null && mState.background.length() > 1 && mState.background.charAt(0) == '#');
    }
    /**
     * Records the choice, then shows the colour swatch for a solid background or the wallpaper
     * intensity group for any other.
     */
    private void updateDisplay(final String pref) {
        mState.background = pref;
        if (isBackgroundSolid()) {
            mwColor.setVisibility(View.VISIBLE);
            mwGroupWallpaper.setVisibility(View.GONE);
        } else {
            mwColor.setVisibility(View.GONE);
            mwGroupWallpaper.setVisibility(View.VISIBLE);
        }
    }
}
